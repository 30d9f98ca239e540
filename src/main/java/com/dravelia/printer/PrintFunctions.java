package com.dravelia.printer;

/**
 * This class builds and returns label objects to be included with industrial
 * labels printed by Zebra printers.
 */
public final class PrintFunctions {

	private PrintFunctions() {
		// do nothing
	}

	/**
	 * Prints the printer configuration commands for queued labels.
	 *
	 * @param d The print darkness offset.
	 * @param pr The rate at with a printer will print a label.
	 * @param pw The print width in dots.
	 * @param pm The print mode of the final label to use, e.g. 'T' or 'C'.
	 *
	 * @return String the configuration commands to send to the printer.
	 */
	static String getPrinterSettings(final int d, final int pr, final int pw, final char pm) {
		// The values are emitted in the order ^MD, ^PR, ^PW, ^MM. For example, (0, 4, 600, 'T')
		// gives "^MD0^PR4^PW600^MMT".
		return "^MD" + d + "^PR" + pr + "^PW" + pw + "^MM" + pm;
	}

	/**
	 * Adds a QR code to a current label.
	 *
	 * @param x The x position of the top left corner of the QR code to print.
	 * @param y The y position of the top left corner of the QR code to print.
	 * @param code The value to encode in the QR code.
	 * @param scale The scale of encoded QR code.
	 *
	 * @return String the label object to send to the printer.
	 */
	static String getQRcode(final int x, final int y, final String code, final int scale) {
		// For example, (50, 275, "abc", 10) gives "^FO50,275^B0N,10^FDabc^FS". The code is
		// inserted verbatim between ^FD and ^FS.
		return "^FO" + x + "," + y + "^B0N," + scale + "^FD" + code + "^FS";
	}

	/**
	 * Add a text object to a label.
	 *
	 * @param x The x position of the upper left corner of the text to add.
	 * @param y The y position of the upper left corner of the text to add.
	 * @param font The type of font to use.
	 * @param fontScale The scale of font to use.
	 * @param text The text to add to the label.
	 *
	 * @return String the label object to send to the printer.
	 */
	static String getText(final int x, final int y, final char font, final double fontScale, final String text) {
        // Sizes are doubles, so they print with a decimal point. For example, font 'B' at scale
        // 2.0 gives "^ABN,22.0,14.0".
        FontSize size = new FontSize(font, fontScale);
		return "^FO" + x + "," + y + "^A" + font + "N," + size.fontHeight + "," + size.fontWidth + "^FD" + text + "^FS";
	}

	/**
	 * Add a logo to the current label.
	 *
	 * @param x The x position of the upper left corner of the logo to add.
	 * @param y The y position of the upper left corner of the logo to add.
	 * @param mX The x scale of the logo to add.
	 * @param mY The y scale of the logo to add.
	 *
	 * @return String the label object to send to the printer.
	 */
	static String getPaLogo(final int x, final int y, final int mX, final int mY) {
		String logo = "";
		// A fixed inline ^GFA image. The data must stay consistent with the byte counts in its
		// header, so editing either one alone breaks the graphic.
		logo += "^FO" + x + "," + y + "^GFA,1710,1710,18,V01IF8,V0KF,U07KFE,T01MF8,T07MFE,T0OF,S03OFC,S07OFE,S0QF,R01QF8,R03QFC";
		logo += ",R07QFE,R0SF,:Q01SF8,Q03SFC,Q03KF801KFC,Q07JFCI03JFE,Q07JFK0KF,N01LFCK03JF,N0MF8K01JF,M03MFM0JF8,M0MFEM07IF8";
		logo += ",L01MFCM03IF8,L03MF8M01IFC,L07MF8M01IFC,L0NFO0IFC,K01NFO0JFE,K03MFEO07KF,K03MFEO07KFE,K07MFCO03LF8,K07MFCO03LFE";
		logo += ",K0NF8O03MF8,K0KF00FP03MFC,K0JFCS01MFE,J01JF8S01NF,J01JFT01NF8,J01IFET01NFC,J07IFEU0NFE,I01JFEU07NF,I07JFCX0LF8";
		logo += ",I0KFCX01KFC,003KFCY07JFC,007KFCY01JFE,00LFCg0KF,01LF8g07JF,01LFgG03JF8,03KFCgG01JF8,07JFEgI0JF8,07JF8gI07IFC,";
		logo += "0KFgJ07IFC,1JFEgJ03IFC,1JFCgJ03IFE,3JF8gJ01IFE,3JFgK01IFE,3IFEgK01IFE,7IFEgK01IFE,7IFCgK01JF,7IFCgL0JF,::JF8gL0JF";
		logo += ",:JF8gK01JF,:JF8gK01IFE,:JFCgK03IFE,:7IFCgK03IFE,7IFEgK07IFC,:7IFEgK0JFC,7JFgJ01JF8,3JF8gI03JF8,3JF8gI07JF,";
		logo += "1JFEgI0KF,1KFgH01JFE,1KF8gG07JFE,0KFCgG0KFC,07KF8Y07KF8,07MFEQ03QF8,03gQF,01gPFE,00gPFC,00gPF8,007gOF,001gNFE,";
		logo += "I0gNF8,I07gMF,I01gLFC,J07gKF,J01gJFC,K03gHFE,N0UFE,^FS";
		return logo;
	}

	/**
	 * Add a file format graphic to a label to print.
	 *
	 * @param x The x position of the upper left corner of the graphic to add.
	 * @param y The y position of the upper left corner of the graphic to add.
	 * @param name The name of the graphic to use. The graphic must be stored in
	 * the printer.
	 * @param mX The x scale of the graphic to add.
	 * @param mY The y scale of the graphic to add.
	 *
	 * @return String the label object to send to the printer.
	 */
	static String getGraphic(final int x, final int y, final String name, final int mX, final int mY) {
		// Recalls a graphic stored on drive E: by name, with ".GRF" appended. The printer must
		// already hold that file.
		return "^FO" + x + "," + y + "^XGE:" + name + ".GRF," + mX + "," + mY + "^FS";
	}

	/**
	 * Add a box suitable to contain text to print.
	 *
	 * @param x The x position of the upper left corner of the box to add.
	 * @param y The y position of the upper left corner of the box to add.
	 * @param w The width of the box to add.
	 * @param h The height of the box to add.
	 * @param t The line thickness of the box to add.
	 * @param r The rounding of box corners.
	 *
	 * @return String the label object to send to the printer.
	 */
	static String getBox(final int x, final int y, final int w, final int h, final int t, final int r) {
		// ^GB draws a w by h box with border thickness t, colour B and corner rounding r. For
		// example, (5, 2, 550, 310, 5, 2) gives "^FO5,2^GB550,310,5,B,2^FS".
		return "^FO" + x + "," + y + "^GB" + w + "," + h + "," + t + ",B," + r + "^FS";
	}

	/**
	 * Add a bar code to a queued label.
	 *
	 * @param x The x position of the upper left corner of the bar code to add.
	 * @param y The y position of the upper left corner of the bar code to add.
	 * @param h The height of the bars on the bar code.
	 * @param code The code to embed in the bar code.
	 * @param font The type of font to use to print the text under the bar code.
	 * @param fontScale The scale of the font to use to print the text under the
	 * bar code; when not positive, no text line is printed.
	 * @param rotation The rotation code to use on the bar code.
	 * @param width The bar code width.
	 *
	 * @return String the label object to send to the printer.
	 */
	static String getBarCode(final int x, final int y, final int h, final String code, final char font, final double fontScale, final String rotation, final int width) {
        // The size is computed before the check, so both branches emit the ^A font command.
        FontSize size = new FontSize(font, fontScale);
		// A zero or negative scale takes the second branch, whose ^A then carries zero sizes; for
		// example, font '0' at 0.0 gives "^A0N,0.0,0.0". The branches differ only in the text
		// after the bar height.
		if(fontScale > 0d) {
			return "^FO" + x + "," + y + "^A" + font + "N," + size.fontHeight + "," + size.fontWidth + "^BY" + width + "^BC" + rotation + "," + h + "^FD" + code + "^FS";
		} else {
			return "^FO" + x + "," + y + "^A" + font + "N," + size.fontHeight + "," + size.fontWidth + "^BY" + width + "^BC" + rotation + "," + h + ",N,^FD" + code + "^FS";
		}
	}
}
