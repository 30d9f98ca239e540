package com.dravelia.printer;

/**
 * This class builds label instructions to send to the label printer.
 *
 */
public final class Labels {

	private Labels() {
		// do nothing
	}

	/**
	 * Builds the short sensors row label
	 *
	 * @param properties The sensor names to use, one per line.
	 *
	 * @return String The ZPL commands for the new label. To be sent to a printer.
	 */
	public static String getSensorlabel(final String properties) {
		// Each name becomes a barcode, each one 130 dots to the right of the last: x = 60, 190,
		// 320, and so on.
		int height = 25;
		int left = 60;
		final String settings = PrintFunctions.getPrinterSettings(0, 4, 600, 'T');

		// Every line, including an empty one, yields its own barcode. A trailing newline adds
		// none, because split drops trailing empty strings.
		String[] names = properties.split("\n");
		StringBuilder barCodes = new StringBuilder();
		for (String name : names) {
			barCodes.append(PrintFunctions.getBarCode(left, height, 50, name.replace("PLX003-PA", "")
					.replace("PMS5003-", ""), '0', 2.0, "R", 2));
			left += 130;
		}
		// ^XA opens and ^XZ closes the label, so everything between them prints as one label.
		return "^XA" + settings + barCodes + "^XZ";
	}

	/**
	 * Builds a sensor package label.
	 *
	 * @param properties The sensor properties to use.
	 *
	 * @return String The ZPL commands for the new label. To be sent to a printer.
	 */
	public static String get2x4label(final LabelProperties properties) {
		String settings, qrCode, qrText, logo;
		String box, website, name, deviceId, barCode;

		// Only type 0 carries the QR code and its caption. Type 2 and every other type reuse the
		// same field positions shifted left and up by px and py, with a narrower print width.
		if (properties.type == 0) {
			// 4x2 poly label, with registration QR code

			settings = PrintFunctions.getPrinterSettings(0, 4, 1200, 'C');

			qrCode = PrintFunctions.getQRcode(50, 275, properties.qRcode, 10);
			qrText = PrintFunctions.getText(50, 235, 'S', 1.00, properties.qRtext);
			logo = PrintFunctions.getPaLogo(480, 260, 1, 1);
			box = PrintFunctions.getBox(470, 240, 550, 310, 5, 2);
			website = PrintFunctions.getText(625, 310, '0', 2.9, properties.website);
			name = PrintFunctions.getText(620, 270, '0', properties.fontSize, properties.name);
			deviceId = PrintFunctions.getText(505, 380, 'B', 2.0, "Device-ID " + properties.macAddress);
			barCode = PrintFunctions.getBarCode(520, 420, 100, properties.macAddress, '0', 0.0, "N", 2);

			return "^XA" + settings + website + name + logo + qrCode + qrText + deviceId + box + barCode + "^XZ";
		} else if (properties.type == 2) {
			// 3x2 paper label
			int px = 325, py = 185;

			settings = PrintFunctions.getPrinterSettings(0, 4, 900, 'T');

			// For example, the logo at (480, 260) in the 4x2 layout lands at (155, 75) here.
			logo = PrintFunctions.getPaLogo(480 - px, 260 - py, 1, 1);
			// Only the position is shifted; the box keeps the 550 by 310 size of the 4x2 layout.
			box = PrintFunctions.getBox(470 - px, 240 - py, 550, 310, 5, 2);
			website = PrintFunctions.getText(625 - px, 310 - py, '0', 2.9, properties.website);
			name = PrintFunctions.getText(620 - px, 270 - py, '0', properties.fontSize, properties.name);
			deviceId = PrintFunctions.getText(505 - px, 380 - py, 'B', 2.0, "Device-ID " + properties.macAddress);
			barCode = PrintFunctions.getBarCode(520 - px, 420 - py, 100, properties.macAddress, '0', 0.0, "N", 2);

			return "^XA" + settings + website + name + logo + deviceId + box + barCode + "^XZ";
		} else {
			// 2x1.25 poly label
			int px = 447, py = 185;

			settings = PrintFunctions.getPrinterSettings(0, 4, 600, 'T');

			// With px = 447, the logo moves to (33, 75).
			logo = PrintFunctions.getPaLogo(480 - px, 260 - py, 1, 1);
			box = PrintFunctions.getBox(470 - px, 240 - py, 550, 310, 5, 2);
			website = PrintFunctions.getText(625 - px, 310 - py, '0', 2.9, properties.website);
			name = PrintFunctions.getText(620 - px, 270 - py, '0', properties.fontSize, properties.name);
			deviceId = PrintFunctions.getText(505 - px, 380 - py, 'B', 2.0, "Device-ID " + properties.macAddress);
			barCode = PrintFunctions.getBarCode(520 - px, 420 - py, 100, properties.macAddress, '0', 0.0, "N", 2);

			return "^XA" + settings + website + name + logo + deviceId + box + barCode + "^XZ";
		}
	}
}
