package com.dravelia.sensormonitor;

import java.awt.Desktop;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class Utils
{
	private Utils() {}

	public static void openLink(String aLink) throws Exception
	{
		Desktop.getDesktop().browse(new URI(aLink));
	}

	public static String listToString(List<String> aList)
	{
		if(aList == null)
			return "";

		StringBuilder ss = new StringBuilder();
		for(String s : aList)
			ss.append(s).append('\n');
		// trim also strips leading and trailing whitespace of the first and last entries.
		return ss.toString().trim();
	}

	/**
	 * If the floor of rows,cols can't fit all items, tries combinations with the ceil
	 * of rows,cols based on the container ratio
	 * @param numberOfImages number of items to fit into a container
	 * @param width of container
	 * @param height of container
	 * @return array of the number of rows and columns needed or null if can't find
	 */
	static int[] calculateRowsAndColumnsNeeded(int numberOfImages, double width, double height) {
		if(numberOfImages == 0) {
			return new int[] {0,0};
		}

		int colsAttempt=0;
		int rowsAttempt=0;

		double containerArea = height * width;
		double singleCellArea = containerArea / numberOfImages;
		double cellSideLength = Math.sqrt(singleCellArea);
		colsAttempt = (int)Math.floor((width / cellSideLength));
		rowsAttempt = (int)Math.floor((height / cellSideLength));
		// Returns {rows, cols}. For example, 5 items in 300x200 gives a side of about 109.5.
		// Floors give 2x1 and fall through. Height <= width then tries 3x1 and 2x2, and finally
		// ceil both gives {2,3}.
		if(colsAttempt * rowsAttempt >= numberOfImages) {
			return new int[] {rowsAttempt,colsAttempt};
		}

		if(height <= width) {
			return getSquareOrBiggerHorizontally(numberOfImages, width, height, cellSideLength);
		}
		else
		{
			return getBiggerVertically(numberOfImages, width, height, cellSideLength);
		}
	}

	/**
	 * Tries floor/ceil combinations of cols,rows, rounding rows up first;
	 * returns null if none fits all items
	 */
	static int[] getBiggerVertically(int numberOfImages, double width, double height, double cellSideLength)
	{
		int colsAttempt;
		int rowsAttempt;

		colsAttempt = (int)Math.floor((width / cellSideLength));
		rowsAttempt = (int)Math.ceil((height / cellSideLength));
		if(colsAttempt * rowsAttempt >= numberOfImages) {
			return new int[] {rowsAttempt,colsAttempt};
		}

		colsAttempt = (int)Math.ceil((width / cellSideLength));
		rowsAttempt = (int)Math.floor((height / cellSideLength));
		if(colsAttempt * rowsAttempt >= numberOfImages) {
			return new int[] {rowsAttempt,colsAttempt};
		}

		colsAttempt = (int)Math.ceil((width / cellSideLength));
		rowsAttempt = (int)Math.ceil((height / cellSideLength));
		if(colsAttempt * rowsAttempt >= numberOfImages) {
			return new int[] {rowsAttempt,colsAttempt};
		}

		return null;
	}

	/**
	 * Tries floor/ceil combinations of cols,rows, rounding cols up first;
	 * returns null if none fits all items
	 */

	static int[] getSquareOrBiggerHorizontally(int numberOfImages, double width, double height, double cellSideLength)
	{
		int colsAttempt;
		int rowsAttempt;

		colsAttempt = (int)Math.ceil((width / cellSideLength));
		rowsAttempt = (int)Math.floor((height / cellSideLength));
		if(colsAttempt * rowsAttempt >= numberOfImages) {
			return new int[] {rowsAttempt,colsAttempt};
		}

		colsAttempt = (int)Math.floor((width / cellSideLength));
		rowsAttempt = (int)Math.ceil((height / cellSideLength));
		if(colsAttempt * rowsAttempt >= numberOfImages) {
			return new int[] {rowsAttempt,colsAttempt};
		}

		colsAttempt = (int)Math.ceil((width / cellSideLength));
		rowsAttempt = (int)Math.ceil((height / cellSideLength));
		if(colsAttempt * rowsAttempt >= numberOfImages) {
			return new int[] {rowsAttempt,colsAttempt};
		}

		return null;
	}

	/**
	 * Rounds to 0 to 3 decimal places
	 */

	static double roundTo(double d, int dec0)
	{
		int dec = dec0;
		if(dec == 0)
			dec = 1;
		else
		if(dec == 1)
			dec = 10;
		else
		if(dec == 2)
			dec = 100;
		else
		if(dec == 3)
			dec = 1000;
		// Any other dec0 is used directly as the multiplier. For example, 5 rounds to steps of
		// 0.2.
		return (Math.round(d * dec) / (double)dec);
	}

	public static String roundToStr(double d, int dec)
	{
		if(dec == 0)
			return String.format("%.0f", d);
		if(dec == 1)
			return String.format("%.1f", d);
		if(dec == 2)
			return String.format("%.2f", d);
		if(dec == 3)
			return String.format("%.3f", d);

		// Values of dec outside 0-3 give six decimals.
		return String.format("%f", d);
	}
	
	public static long getTimeFromString(String aDateTimeString) throws Exception 
	{
		DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
		// Slashes become dashes and letters are uppercased so the ISO parser accepts them. Seconds
		// and an offset are required, and milliseconds are rejected.
		DateTime utcDateTime = DateTime.parse(aDateTimeString.toUpperCase(Locale.US).replace('/', '-'), fmt);

		return utcDateTime.getMillis();
	}
	
	public static String getTimeString(long aMillis)
	{
		String pattern = "HH:mm:ss";

		// A new formatter per call, since SimpleDateFormat is not thread-safe. The output uses the
		// default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
		return simpleDateFormat.format(new Date(aMillis));		
	}

	public static String getTimeDateString(long aMillis)
	{
		String pattern = "d MMMM, yyyy\nHH:mm:ss";

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
		return simpleDateFormat.format(new Date(aMillis));		
	}

	public static double map(double aVal, double aInmin, double aInmax, double aOutmin, double aOutmax)
	{
		// Linear rescale, for example map(5,0,10,0,100)=50. Equal aInmin and aInmax divide by
		// zero.
		return (aVal - aInmin) * (aOutmax - aOutmin) / (aInmax - aInmin) + aOutmin;
	}

	/**
	 * Accepts "-0", "12.5", "1E5". Rejects a leading '+', leading zeros like "01", ".5", lowercase
	 * 'e' and negative exponents.
	 */
	private static final Pattern PATTERN = Pattern.compile("^(-?0|-?[1-9]\\d*)(\\.\\d+)?(E\\d+)?$");   
	public static boolean isNumeric(final String value)
	{
		return value != null && PATTERN.matcher(value).matches();
	}
	
	public static Double getDouble(String aInput)
	{
		if(isNumeric(aInput))
			return Double.parseDouble(aInput);
		
		return Double.NaN;
	}

	public static Integer getInt(String aInput)
	{
		try {
			if(isNumeric(aInput))
				return Integer.parseInt(aInput);
		} catch(NumberFormatException e) {
			// Decimals, exponents and values beyond int range pass isNumeric but are no int.
		}
		
		return null;
	}

	/**
	 * Returns 'B' or 'A' when the marker contains the respective channel marker, otherwise 'U'
	 */
	public static char getChannelId(String aMarker, String aA, String aB)
	{
		// B is checked first, so a marker containing both yields 'B'.
		if(aMarker.indexOf(aB) > -1)
			return 'B';
		else
		if(aMarker.indexOf(aA) > -1)
			return 'A';
		else
			return 'U';
	}
}
