/*
 * Drives one sensor's serial link. connect opens the named port, and a StreamLogPump feeds each
 * incoming byte to data(int, ...). handleData builds lines from those bytes and passes each one to
 * the callback. If more than 5000 characters arrive without a line end, the first time disconnects
 * the port and the next time starts a firmware flash. While FlashTools is set, a flash or erase is
 * running, and isConnected reports true.
 */
package com.dravelia.sensor;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.dravelia.desktop.DataCallback;
import com.dravelia.desktop.FlashTools;
import com.dravelia.desktop.Flasher;
import com.dravelia.desktop.GuiCallback;
import com.dravelia.desktop.StreamLogPump;
import com.dravelia.desktop.Utils;
import com.dravelia.sensormonitor.Options;
import com.dravelia.sensormonitor.PaFileUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorConnector implements DataCallback, GuiCallback {

    private static final Logger LOG = LoggerFactory.getLogger(SensorConnector.class);

    /**Callback for sending data back*/
    private final SensorConnectorCallback callback;
    /**Name of the serial port*/
    private final String portName;
    /**The serial port when connected*/
    private SerialPort port;
    /**Used for building an incoming message*/
    private StringWriter dataString = new StringWriter();
    /**Current status line out of dataString*/
    private String status;
    /**
     * The previous byte, so that a '\r' followed by any byte also counts as a line end.
     */
    private int lastChar;
    /**
     * Counts characters since the last line end; the watchdog in data(int, ...) reads it.
     */
    private int count = 0;
    FlashTools flashTools;
    /**
     * Set when a received line contains the RTS reset text; cleared by softReset and
     * startFlashing.
     */
    boolean flashSuccess = false;
    boolean erasing = false;
    /**
     * Records that one overlong stretch already caused a disconnect. Any complete line clears it.
     */
    boolean shouldAbort = false;
    /**
     * Sensor.handleConnected increments this; flasherDone sets it back to 0.
     */
    public int resetCount = 0;

    public SensorConnector(String portName, SensorConnectorCallback callback) {
        this.portName = portName;
        this.callback = callback;
    }

    public boolean isConnected() {
        // True during a flash even though the port is then closed.
        return port != null || flashTools != null;
    }

    /**
     * Connect (open) the serial port
     */
    public void connect() {
        // Closing first gives a fresh line buffer; it also fires callback.disconnected, which
        // makes Sensor soft-reset its properties.
        disconnect();

        callback.console("Open port " + this.portName, StreamLogPump.StreamType.ACTION);
        try {
            port = createPort(portName);
        } catch (SerialPortInvalidPortException e) {
            // The port is gone, for example the sensor was unplugged.
            port = null;
        }

            if (port != null && port.openPort()){

                if (Options.isResetOnConnect()) {
                    // pulse DTR to reset the sensor
                    port.clearDTR();
                    port.setDTR();
                }

                // connect data
                StreamLogPump dataPumpIn = new StreamLogPump(port.getInputStream(), StreamLogPump.StreamType.DATA, this);
                dataPumpIn.start();

                callback.console("Connected to " + portName, StreamLogPump.StreamType.INFO);
            } else {
                callback.console("Cannot open port " + this.portName, StreamLogPump.StreamType.ERROR);
                // Also reached when the port exists but would not open, so it is closed and
                // nulled.
                disconnect();
            }

    }

    /**
     * Disconnects a serial port
     */
    public void disconnect() {
        if (port != null)
            port.closePort();
        port = null;
        softReset();
        callback.disconnected();
    }

    /**
     * Creates a new serial port with specified parameters
     *
     * @param name name of serial port
     * @return new serial port
     */
    public static SerialPort createPort(String name) {
        SerialPort port = SerialPort.getCommPort(name);
        // 115200 baud, 8 data bits, one stop bit, no parity.
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        // In jSerialComm, semi-blocking with a 0 timeout makes a read wait until at least one byte
        // is available.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        return port;
    }

    /**
     * Data callback
     *
     * @param data        data point
     * @param streamType  stream type
     */
    @Override
    public void data(int data, StreamLogPump.StreamType streamType) {
        handleData(data);
        // Example: 5001 bytes without a newline cause a disconnect; if another 5001 follow before
        // any complete line, abort starts a flash.
        if (count > 5000) {
            count = 0;
            if (shouldAbort) {
                abort();
            } else {
                disconnect();
                shouldAbort = true;
            }
        }
    }

    @Override
    public void error(IOException e) {
        if (LOG.isErrorEnabled()) LOG.error(e.getMessage(), e);
        disconnect();
    }

    @Override
    public void streamDisconnected(StreamLogPump.StreamType streamType) {
        disconnect();
    }

    void logData(String data) {
        if (Options.isFileWrite())
            PaFileUtils.logToFile(portName + ".log", data + "\r\n");
    }

    private void handleData(int data) {

        // A '\n', or any byte after '\r', ends the line. "\r\n" therefore produces one line, and
        // empty lines are passed on too.
        if (data != '\n' && lastChar != '\r') {
            count++;
        } else {//end of line
            logData(dataString.toString().trim());
            callback.data(dataString.toString().trim());
            status = dataString.toString().trim();
            if (status.indexOf("Hard resetting via RTS pin") > -1) {
                flashSuccess = true;
            }
            dataString = new StringWriter();
            shouldAbort = false;
            count = 0;
        }
        // CR and LF are never stored in the buffer.
        if (data != '\n' && data != '\r') {
            dataString.append((char) data);
            // This check runs on every stored character. Because flashTools is set once a flash
            // starts, no second flash starts, and the flash's disconnect empties the buffer.
            if (Options.isAutoUpgrade() && flashTools == null && dataString.toString().indexOf("ready") > -1) {
                flash();
            }
            callback.activity();
        }
        lastChar = data;
    }

    public String getCurrentStatus() {
        // Returns the partial line while one is being received, otherwise the last complete line.
        if (dataString.toString().trim().length() == 0) {
            return status;
        }
        return dataString.toString();
    }

    private void abort() {
        // Starts a flash only if none is running; the warning is always sent.
        if (flashTools == null) {
            flash();
        }
        callback.console("\nSensor not responding correctly.\nIf the problem persists, one of the following solutions may help: \n" +
                        "    - Reset power and try again\n" +
                        "    OR\n" +
                        "    - Upload firmware to the sensor",
                StreamLogPump.StreamType.ERROR);

    }

    public void doFirmwareFlash(FlashTools flashTools, String name, String firmwareFileName) {
        String tmpWorkDir = Utils.getWorkingDirectory() + "/firmware";
        Flasher flasher = new Flasher(false, name, tmpWorkDir, firmwareFileName, flashTools);
        // Closes this connector's port before the flasher works on the same port name.
        disconnect();
        flasher.execute();
    }

    void startFlashing(String s) {
        flashSuccess = false;
        // Set before flashing starts, so isConnected, auto-upgrade and abort all see a flash in
        // progress.
        flashTools = new FlashTools(this, this);
        doFirmwareFlash(flashTools, portName, s);
    }

    @Override
    public void status(String s) {

    }

    @Override
    public void console(String messageText, StreamLogPump.StreamType messageType) {

    }

    public void flash() {
        try {
            // Uses the first firmware that FlashTools lists; if the URI is malformed, the error is
            // logged and nothing is flashed.
            startFlashing(FlashTools.getFirmware(null, false).get(0));
        } catch (URISyntaxException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void progress(double progress) {

    }

    @Override
    public void exit() {

    }

    @Override
    public void disconnected() {
        // Clearing flashTools allows a later flash to start.
        flashTools = null;
        erasing = false;
    }

    @Override
    public void connected() {

    }

    @Override
    public void setStatusMessage(String s) {

    }

    @Override
    public void setFlashButtonEnabled() {

    }

    @Override
    public void flasherDone() {
        flashTools = null;
        resetCount = 0;
    }

    void erase() {
        // Uses the flashing path with the erase marker in place of a firmware file.
        startFlashing(FlashTools.ERASE_FLASH);
    }

    /**
     * Leaves count, shouldAbort and lastChar unchanged.
     */
    void softReset() {
        status = "";
        flashSuccess = false;
        erasing = false;
        dataString = new StringWriter();
    }
}
