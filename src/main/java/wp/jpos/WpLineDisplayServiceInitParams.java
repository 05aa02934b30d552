/*
 * Holds the serial settings for the display, 9600 baud, 8 data bits, 1 stop bit and no parity by
 * default, which are passed on to LineDisplayServiceImpl.
 */
package wp.jpos;

import gnu.io.SerialPort;

class WpLineDisplayServiceInitParams {
	
	public String portName;
	public int baudRate = 9600;
	public int dataBits = SerialPort.DATABITS_8;
	public int stopBits = SerialPort.STOPBITS_1;
	public int parity = SerialPort.PARITY_NONE;

	/**
	 * These three arrays are matched by position, for example 437 maps to code 0 and IBM437.
	 */
	public int [] characterSetList = {437, 897, 850, 860, 863, 865, 852, 866, 737, 775, 864, 857, 858, 1252};
	public int [] characterSetCodeList = {0,   1,  2,  3,  4,  5,  6,  7, 12, 13, 14, 15, 19, 16};
	public String [] codePageName = {"IBM437", "JIS_X0201", "IBM850", "IBM860", "IBM863", "IBM865", "IBM852", "IBM866", "x-IBM737", "IBM775", "IBM864", "IBM857", "IBM00858", "windows-1252"};


}
