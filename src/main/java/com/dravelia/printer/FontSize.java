/*
 * Derives text height and width by scaling base sizes picked by the font code.
 */
package com.dravelia.printer;

public class FontSize {
	public double fontHeight;
	public double fontWidth;

	public FontSize(final char font, final double fontScale) {
		// scale the font size
		if (font == 'S') {
			this.fontHeight = 40 * fontScale;
			this.fontWidth = 35 * fontScale;
		} else if (font == 'B') {
			this.fontHeight = 11 * fontScale;
			this.fontWidth = 7 * fontScale;
		} else {
			// default font 0
			this.fontHeight = 20 * fontScale;
			// Any code other than 'S' or 'B' lands here; scale 2.0 gives height 40.0 and width
			// 30.0.
			this.fontWidth = 15 * fontScale;
		}
	}
}
