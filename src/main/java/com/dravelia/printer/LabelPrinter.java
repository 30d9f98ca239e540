package com.dravelia.printer;

import com.dravelia.desktop.StreamLogPump;
import com.dravelia.sensor.SensorProperties;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the Zebra printer system. The methods in this file are
 * used to find an appropriate printer to handle queued labels and send them
 * to the proper printer for processing.
 *
 */
public final class LabelPrinter {
	private static final Logger LOG = LoggerFactory.getLogger(LabelPrinter.class);

	private LabelPrinter() {
		// do nothing
	}

	/**
	 * Search for and return a list of installed printers.
	 *
	 * @return List the list of installed printer names.
	 */
	public static List<String> getListOfPrinters() {
		// Passing null for both flavor and attributes returns every installed print service.
		PrintService[] printServices = PrintServiceLookup
				.lookupPrintServices(null, null);
		List<String> list = new ArrayList<>();
		// Index 0 is a prompt rather than a printer, so printer names start at index 1.
		list.add("Select a label printer");
		for (PrintService printer : printServices) {
			list.add(printer.getName());
		}
		return list;
	}

	/**
	 * Searches for and returns a printer by name.
	 *
	 * @param name the printer name.
	 *
	 * @return PrintService the matching printer service if found.
	 */
	public static PrintService getPrinter(final String name) {
		// This is an exact, case-sensitive match. The first service with that name wins, and null
		// is returned when none matches.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printer : printServices) {
			String sPrinterName = printer.getName();
			if (sPrinterName.equals(name)) {
				return printer;
			}
		}
		return null;
	}

	/**
	 * Returns a printer with a name that closely matches the input value.
	 *
	 * @param search the printer name to search for.
	 *
	 * @return PrintService the matching printer as found.
	 */
	public static PrintService getPrinterLike(final String search) {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printer : printServices) {
			// Only the printer name is lowercased; the search text is used as given, so uppercase
			// letters in it never match. The first service whose name contains the text wins, and
			// an empty search matches the first installed service.
			String sPrinterName = printer.getName().toLowerCase(Locale.US);
			if (sPrinterName.indexOf(search) > -1) {
				return printer;
			}
		}
		return null;
	}

	/**
	 * Builds the fields shared by every label; the QR link ends with the MAC. Type 1 is set for a
	 * sensor type containing "PA-I-" or equal to "PA-I", otherwise type 0; for example "PA-II"
	 * gives 0.
	 */
	static LabelProperties getLabelProperties(final SensorProperties sensorProp) {
		LabelProperties prop = new LabelProperties();
		prop.website = "www.acme-sensors.example";
		prop.name = sensorProp.getType() + " AIR QUALITY SENSOR";
		prop.fontSize = 1.8;
		String mac = sensorProp.getMac();
		prop.qRcode = "www.acme-sensors.example/install?qr=" + mac;
		prop.qRtext = "Sensor Registration";
		prop.macAddress = mac;
		if (sensorProp.getType().indexOf("PA-I-") > -1 || "PA-I".equals(sensorProp.getType())) {
			prop.type = 1;
		} else {
			prop.type = 0;
		}
		return prop;
	}

	/**
	 * Prints a device label for the sensor.
	 */
	public static void print1(final SensorProperties sensorProp, final PrinterCallback callback) {
		LOG.info("Printing sensor label...");
		LabelPrinter.print(getLabelProperties(sensorProp), callback);
	}

	/**
	 * Prints a sensor package label for the system. This function can only be
	 * used with paper label supporting printer.
	 */
	public static void print2(final SensorProperties sensorProp, final PrinterCallback callback) {
		LOG.info("Printing package label...");
		LabelProperties prop = getLabelProperties(sensorProp);
		// The type is overridden after the shared fields are built, so print() picks the paper
		// queue and the paper layout.
		prop.type = 2;
		LabelPrinter.print(prop, callback);
	}

	/**
	 * Sends print commands to a printer.
	 *
	 * @param zPL The print commands to send to the printer.
	 * @param service The printer to send the commands to.
	 * @param callback The console callback.
	 *
	 * @return boolean True if the print job was successfully sent to the
	 * printer.
	 */
	public static boolean print(final String zPL, final PrintService service, final PrinterCallback callback) {
		// ensure the printer exists
		if (service == null) {
			return false;
		}
		// Commands go out as US-ASCII, so any character outside that set is replaced with '?'.
		byte[] data = zPL.getBytes(StandardCharsets.US_ASCII);
		// AUTOSENSE leaves the format of the raw byte array to the print service to detect.
		Doc doc = new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
		boolean result = false;
		try {
			// True only means the job was handed to the service without a PrintException.
			service.createPrintJob().print(doc, null);
			result = true;
		} catch (PrintException e) {
			LOG.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Sends print commands to the appropriate printer.
	 *
	 * @param properties The label properties to print.
	 * @param callback The console callback.
	 */
	public static void print(final LabelProperties properties, final PrinterCallback callback) {
		// create the print output
		String zPLcommands = Labels.get2x4label(properties);
		// find the correct printer label
		String printerLike = "";
		// The type picks the queue by a name fragment that must appear in lowercase in the queue
		// name. Any other type leaves the fragment empty, which matches the first installed
		// printer.
		if (properties.type == 0) {
			printerLike = "4x2-poly-label";
		} else if (properties.type == 1) {
			printerLike = "2x1.25-poly-label";
		} else if (properties.type == 2) {
			printerLike = "3x2-paper-label";
		}
		// find the printer
		PrintService service = LabelPrinter.getPrinterLike(printerLike);
		if (service == null) {
			callback.console("No printer queue like " + printerLike + " found...", StreamLogPump.StreamType.ERROR );
		} else {
			if (print(zPLcommands, service, callback)) {
				callback.console("Queued label on printer " + service.getName(), StreamLogPump.StreamType.INFO);
			} else {
				callback.console("Cannot queue label on printer " + service.getName(), StreamLogPump.StreamType.ERROR);
			}
		}
	}

	/**
	 * Prints one row label from newline-separated sensor names, always on the 2x1.25 poly queue.
	 */
	public static void printSensorLabel(final String properties, final PrinterCallback callback ) {
		// create the print output
		String zPLcommands = Labels.getSensorlabel(properties);
		// find the correct printer label
		String printerLike = "2x1.25-poly-label";
		// find the printer
		PrintService service = LabelPrinter.getPrinterLike(printerLike);
		if (service == null) {
			callback.console( "No printer queue like " + printerLike + " found...", StreamLogPump.StreamType.ERROR  );
		} else {
			if (print(zPLcommands, service, callback)) {
				callback.console( "Queued label on printer " + service.getName(), StreamLogPump.StreamType.INFO  );
			} else {
				callback.console( "Cannot queue label on printer " + service.getName(), StreamLogPump.StreamType.ERROR  );
			}
		}
	}

}
