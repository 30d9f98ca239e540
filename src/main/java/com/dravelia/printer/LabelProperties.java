package com.dravelia.printer;

/**
 * A class to hold label properties to send to a printer. 
 *  website = web address to print.  
 *  name = name to print
 *  fontSize = font size to print
 *  qRcode = QR code to print
 *  qRtext = QR code text to print
 *  macAddress = bar code address to print
 *  type = the printer type to use 
 */
public class LabelProperties {
	/**
	 * Plain holder filled by LabelPrinter.getLabelProperties. Type 0, 1 or 2 selects both the
	 * printer queue and the layout built by Labels.
	 */
	public String website; 
	public String name; 
	public double fontSize;
	public String qRcode; 
	public String qRtext; 
	public String macAddress; 
	public int type;
}
