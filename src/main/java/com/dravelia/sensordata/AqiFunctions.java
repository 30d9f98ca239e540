/*
 * Turns a particle concentration into an AQI by straight-line interpolation inside fixed
 * breakpoint bands, maps an AQI to its band color, and blends the colors of neighbouring bands
 * into a CSS rgba string. Text color comes either from the AQI band or from the perceived
 * brightness of an rgba string. All methods are static and keep no state.
 */
package com.dravelia.sensordata;

public final class AqiFunctions {
	
	private AqiFunctions() {
	}

	/**
	 * Blends the color of the 50-wide band holding aqi toward the next band, using a squared
	 * weight. For aqi 75 the bands start at 51 (yellow) and 101 (orange), pc = 25*2 = 50, squaring
	 * gives 25, so the weight is 0.25 and the result is rgba(255, 223, 0, alpha).
	 */
	public static String getAqiColorGradedRgba(int aqi, double alpha) {
		if (aqi < 0)
			return "#fff";
		// there is one tricky thing here... what functions should be used to
		// grade the color between two color bands.
		int[] color1 = getAqiColorRgb((int) ((Math.floor(aqi / 50.0) * 50) + 1));
		int[] color2 = getAqiColorRgb((int) (((Math.floor(aqi / 50.0) + 1) * 50)) + 1);
		double pc = ((aqi - (Math.floor(aqi / 50.0) * 50)) * 2);
		pc = (pc * pc) / 100;
		return pickRgba(color2, color1, pc / 100, alpha);
	}

	/**
	 * Bands start at 1, 51, 101, 151, 201, 301 and 401. Everything from 301 up shares one color,
	 * and 0 falls in the green band.
	 */
	public static int[] getAqiColorRgb(int aqi) {
		if (aqi < 0) {
			return new int[] { 255, 255, 255 };
		} else if (aqi >= 401) {
			return new int[] { 126, 0, 35 }; // 'Maroon' #7E0023
		} else if (aqi >= 301) {
			return new int[] { 126, 0, 35 }; // 'Maroon' #7E0023
		} else if (aqi >= 201) {
			return new int[] { 153, 0, 76 }; // 'Purple' #99004C
		} else if (aqi >= 151) {
			return new int[] { 255, 0, 0 }; // 'Red' #FF0000
		} else if (aqi >= 101) {
			return new int[] { 255, 126, 0 }; // 'Orange' #FF7E00
		} else if (aqi >= 51) {
			return new int[] { 255, 255, 0 }; // 'Yellow' #FFFF00
		} else {
			return new int[] { 0, 228, 0 }; // 'Green' #00E400
		}
	}

	/**
	 * Text is white on the bands from 101 up and black from 0 to 100. Negative input gives "#000".
	 */
	public static String getAqiTextColor(int aqi) {
		if (aqi < 0)
			return "#000";
		String aqiColor;
		if (aqi >= 401) {
			aqiColor = rgb2Html(255, 255, 255); // 'Maroon' #7E0023
		} else if (aqi >= 301) {
			aqiColor = rgb2Html(255, 255, 255); // 'Maroon' #7E0023
		} else if (aqi >= 201) {
			aqiColor = rgb2Html(255, 255, 255); // 'Purple' #99004C
		} else if (aqi >= 151) {
			aqiColor = rgb2Html(255, 255, 255); // 'Red' #FF0000
		} else if (aqi >= 101) {
			aqiColor = rgb2Html(255, 255, 255); // 'Orange' #FF7E00
		} else if (aqi >= 51) {
			aqiColor = rgb2Html(0, 0, 0); // 'Yellow' #FFFF00
		} else {
			aqiColor = rgb2Html(0, 0, 0); // 'Green' #00E400
		}
		return aqiColor;
	}

	/**
	 * Reads the first three integers between the first '(' and the next ')', so the input must be
	 * rgb(...) or rgba(...) text with integer channels. Any alpha value is ignored.
	 */
	public static String getAqiTextColor(String rgba) {
		String rgb = rgba.substring(rgba.indexOf('(') + 1);
		rgb = rgb.substring(0, rgb.indexOf(')'));
		String[] ss = rgb.split(",");
		int[] rgbColor = new int[] { 0, 0, 0 };
		rgbColor[0] = Integer.parseInt(ss[0].trim());
		rgbColor[1] = Integer.parseInt(ss[1].trim());
		rgbColor[2] = Integer.parseInt(ss[2].trim());
		// For rgba(255, 223, 0, ...) the brightness is 207, which is not below 123, so the text is
		// black.
		int brightness = (rgbColor[0] * 299 + rgbColor[1] * 587 + rgbColor[2] * 114) / 1000;
		if (brightness < 123) {
			return "white";
		} else {
			return "black";
		}
	}

	public static String rgb2Html(int r, int g, int b) {
		return String.format("#%02x%02x%02x", r, g, b);
	}

	public static String rgb2Rgba(int red, int green, int blue, float opacity) {
		return "rgba(" + red + "," + green + "," + blue + "," + opacity + ")";
	}

	public static String pickRgba(int[] color1, int[] color2, double weight, double alpha) {
		int[] c = pickRgb(color1, color2, weight);
		return "rgba(" + c[0] + ", " + c[1] + ", " + c[2] + ", " + alpha + ")";
	}

	/**
	 * w1 works out equal to weight, so weight 0 returns color2 and weight 1 returns color1. The
	 * weight is not clamped.
	 */
	public static int[] pickRgb(int[] color1, int[] color2, double weight) {
		double w = weight * 2 - 1;
		double w1 = (w + 1) / 2;
		double w2 = 1 - w1;
		return new int[] { (int) Math.round(color1[0] * w1 + color2[0] * w2), (int) Math.round(color1[1] * w1 + color2[1] * w2), (int) Math.round(color1[2] * w1 + color2[2] * w2) };
	}
	/**
	 * Maps cp linearly from [bPl, bPh] onto [il, ih] and rounds the result.
	 */
	private static int calcAqi(double cp, double ih, double il, double bPh, double bPl) {
		double a = ih - il;
		double b = bPh - bPl;
		double c = cp - bPl;
		return (int) Math.round(((a / b) * c) + il);
	}

	/**
	 * For pm 20: (100-51)/(35.4-12.1)*(20-12.1)+51 = 67.6, which rounds to 68. Above 350.5 the top
	 * band extrapolates, so the AQI can pass 500.
	 */
	public static int aqiFromPm(double pm) {
		// The AQI is defined for particle pollution concentrations up to 500
		// μg/m3.
		
		if (pm<0) {
			// A negative input is passed back truncated; for example, -1.7 gives -1.
			return (int)pm;
		} else if (pm > 350.5) {
			return calcAqi(pm, 500.0, 401.0, 500.0, 350.5);
		} else if (pm > 250.5) {
			return calcAqi(pm, 400.0, 301.0, 350.4, 250.5);
		} else if (pm > 150.5) {
			return calcAqi(pm, 300.0, 201.0, 250.4, 150.5);
		} else if (pm > 55.5) {
			return calcAqi(pm, 200.0, 151.0, 150.4, 55.5);
		} else if (pm > 35.5) {
			return calcAqi(pm, 150.0, 101.0, 55.4, 35.5);
		} else if (pm > 12.1) {
			return calcAqi(pm, 100.0, 51.0, 35.4, 12.1);
		} else if (pm >= 0) {
			return calcAqi(pm, 50.0, 0, 12.0, 0.0);
		} else {
			// Only NaN reaches this branch, because NaN fails every comparison above.
			return -1;
		}
	}
}
