/*
 * Connects the GUI to external tools: it runs the Python uploader or a driver installer as child
 * processes, opens the sensor's serial port, and parses the text they produce. Each stream is
 * handed to a StreamLogPump together with a DataCallback. Characters reaching data() go down one
 * of two paths: stderr characters pile up in error, while stdout and serial characters pass
 * through checkStatus, which reads write progress, and handleData, which forwards them to the
 * DataCallback. The fields status, error, lastChar, count and port are shared by the pump threads
 * and the flash task. After doFirmwareFlash returns, done() either reopens currentPort or reports
 * that the port is disconnected.
 */
package com.dravelia.desktop;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.dravelia.desktop.StreamLogPump.StreamType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/** The main interface between the GUI and the flash tools. This keeps track of the
 * state of the current file upload (ie: the connected com port)
 */
public class FlashTools implements DataCallback
{
    final public static String UPDATEDRIVERNAME = "Install the USB Drivers.";

    /**
     * Holds the current output line, reset at each CR or LF, so that checkStatus can scan it for
     * upload percentages.
     */
    String status = "";
    /**
     * Collects every stderr character. doFirmwareFlash prints it and clears it once the uploader
     * has exited.
     */
    String error = "";
    /**
     * Holds the previous character seen by handleData, so that a CR followed by any character also
     * starts a new line.
     */
    int lastChar;
    /**
     * Counts characters since the last line break. More than 5000 in a row is treated as a sensor
     * that is not responding correctly and triggers abort().
     */
    int count = 0;

    private final GuiCallback guiCallback;
    private final DataCallback dataCallback;

    /**
     * Holds the open serial connection, or null when disconnected; connect and disconnect keep it
     * in step with the GUI state.
     */
    SerialPort port = null;
    /**
     * Holds the last port flashed or opened, which done() reconnects to.
     */
    String currentPort;

    /**
     * Always the first entry of the port list. Passing it to connect() means disconnect.
     */
    static String selectPortMessage = "Select a Serial Port";
    static final public String ERASE_FLASH = "Erase ALL Memory";
    static String chooseFlash = "Choose a firmware file";
    static String selectAction = "Select a Flash Action";

    public FlashTools(
        GuiCallback guiCallback,
        DataCallback dataCallback
    )
    {
        this.guiCallback = guiCallback;
        this.dataCallback = dataCallback;
    }

    public static List<String> getFirmware() throws URISyntaxException
    {
        return getFirmware(null, true);
    }

    /** Returns a list of firmware install file names.
     * @return a list of available firmware install files
     * @throws URISyntaxException
     */
    public static List<String> getFirmware(String custom, boolean includeCommands) throws URISyntaxException
    {
        // The resulting order is: the optional action prompt, the optional custom entry, the .bin
        // files in directory listing order, and then the choose-file and erase entries.
        ArrayList<String> result = new ArrayList<>();

        if (includeCommands)
        {
            result.add(selectAction);
        }

        if (custom != null)
        {
            result.add(custom);
        }

        String output = Utils.getWorkingDirectory() + "/firmware";
        URI outputUri = new URI("file:///" + output.replaceAll(" ", "%20"));
        // listFiles returns null when the directory is missing or unreadable, which leaves only
        // the command entries.
        File[] fileList = new File(outputUri).listFiles();

        if (fileList != null)
        {
            for (File f :fileList)
            {
                // This matches ".bin" anywhere in the name, not only as the extension.
                if (f.getName().contains(".bin"))
                {
                    result.add(f.getName());
                }
            }
        }

        if (includeCommands)
        {
            result.add(chooseFlash);
            result.add(ERASE_FLASH);
        }

        return result;
    }

    /** Run the USB driver installer for the current OS in a separate process.
     *
     */
    public void installDrivers()
    {
        try
        {
            ProcessBuilder pb = new ProcessBuilder();
            List<String> commandLine = new ArrayList<>();
            Utils.OS os = Utils.getOs();
            // On Windows an information dialog blocks before the installer starts, and on Mac the
            // package is passed to "open". On any other system the command list stays empty, so
            // pb.start() throws, and the catch block reports this to the console.
            if (os == Utils.OS.WINDOWS)
            {
                Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                        "After installing the drivers, if you cannot communicate with the sensor, you may need to restart the DraveLia app or the computer.",
                                        ButtonType.OK);
                alert.showAndWait();
                commandLine.add(Utils.getWorkingDirectory() + "/CH34x_Install_Windows_v3_4.EXE");
            }
            else if (os == Utils.OS.MAC)
            {
                commandLine.add("open");
                commandLine.add(Utils.getWorkingDirectory() + "/CH34x_Install_V1.5.pkg");
            }

            pb.command(commandLine);
            Process p = pb.start();
            // Installer stderr goes straight to dataCallback, while stdout passes through this
            // object's data() and so gets progress parsing and line-length checks.
            final StreamLogPump errorPump = new StreamLogPump(p.getErrorStream(), StreamType.ERROR, dataCallback);
            final StreamLogPump outputPump = new StreamLogPump(p.getInputStream(), StreamType.DATA, this);
            errorPump.start();
            outputPump.start();
        }
        catch (Exception e)
        {
            guiCallback.console(e.toString(), StreamType.ERROR);
        }
    }

    /** Call out to python flasher and pass the results from stderr and stdout to the callbacks.
    *
    * @param comPort
    * @param firmwarePath
    * @param firmwareFile
    */
    public void doFirmwareFlash(String comPort, String firmwarePath, String firmwareFile, boolean retry)
    {
        // Stored so that done() can reopen the port after flashing.
        currentPort = comPort;

        try
        {
            List<String> commandLine = new ArrayList<String>();
            String comm = comPort;
            // Off Windows, port names lack the device directory, so "ttyUSB0" becomes
            // "/dev/ttyUSB0". Windows names such as "COM3" are used as they are.
            if (Utils.getOs() != Utils.OS.WINDOWS)
            {
                comm = "/dev/" + comPort;
            }

            // The first attempt, with retry true, runs at 460800 baud; the recursive retry passes
            // false and drops to 115200.
            String baud = "460800";
            if (!retry)
            {
                baud = "115200";
            }

            commandLine.add(Utils.getPythonExecutable());
            commandLine.add(Utils.getWorkingDirectory() + "/upload.py");
            commandLine.add("--baud");
            commandLine.add(baud);
            commandLine.add("--port");
            commandLine.add(comm);
            guiCallback.progress(-1);

            if (ERASE_FLASH.equals(firmwareFile))
            {
                guiCallback.console("\nErase firmware on port " + comPort + "\n", StreamLogPump.StreamType.ACTION);
                commandLine.add("erase_flash");
            }
            else
            {
                guiCallback.console("\nFlashing firmware " + firmwareFile + " on port " + comPort + "\n", StreamLogPump.StreamType.ACTION);
                commandLine.add("write_flash");
                commandLine.add("-fm");
                commandLine.add("dio");
                commandLine.add("0x00000");
                commandLine.add(firmwarePath + "/" + firmwareFile);
            }

            commandLine.add("--end");

            ProcessBuilder pb = new ProcessBuilder();
            pb.command(commandLine);
            Process p = pb.start();

            final StreamLogPump errorPump = new StreamLogPump(p.getErrorStream(), StreamType.ERROR, this);
            final StreamLogPump outputPump = new StreamLogPump(p.getInputStream(), StreamType.DATA, this);

            errorPump.start();
            outputPump.start();
            // Waits for the uploader to exit and then for the stderr pump, so error holds the
            // complete stderr text before it is checked. The stdout pump is not joined.
            p.waitFor();
            errorPump.join();

            if (error.length() > 0)
            {
                guiCallback.console(error, StreamType.ERROR);

                String hint = "Invalid head of packet";
                // Only this message triggers the slower retry, and other stderr text is just
                // printed. For example, a failure at 460800 clears error and recurses at 115200;
                // if that attempt fails the same way, retry is false, so the final message is
                // printed and recursion stops.
                if (error.contains(hint))
                {
                    if (retry)
                    {
                        guiCallback.console("Retrying at 115200 baud. \n\n" +
                                            "Updating the driver could fix this problem and make uploads faster in the future.",
                                            StreamType.ACTION);
                        // Cleared before recursing so that the retry checks only its own stderr.
                        error = "";
                        doFirmwareFlash(comPort, firmwarePath, firmwareFile, false);
                    }
                    else
                    {
                        guiCallback.console("Failed at 115200 baud, not trying again. Try updating the USB driver or see the detailed error message above for clues.", StreamType.ERROR);
                    }
                }

                // Reset so the next flash starts with empty error text.
                error = "";
            }
        }
        catch (IOException | InterruptedException e)
        {
            // Covers a failed process start or an interrupted wait; any stderr collected so far is
            // still shown.
            guiCallback.console(e.toString(), StreamType.ERROR);
            if (error.length() > 0)
            {
                guiCallback.console(error, StreamType.ERROR);
                error = "";
            }
        }
    }

    private void abort()
    {
        // Called from handleData when a line grows past the limit. It closes the port and prints
        // recovery hints.
        disconnect();
        guiCallback.disconnected();
        guiCallback.console("\nSensor not responding correctly, please try again.\nIf the problem persists, "
        + "one of the following solutions may help: \n"
        + "    - Reset power and try again\n"
        + "    OR\n"
        + "    - Upload firmware to the sensor", StreamType.ERROR);
        guiCallback.setStatusMessage("Done.");
    }

    /** Will be called when all flash tasks are completed. Enables the flash button and reconnects to or disconnects
     * from the device
     * @param type an object of type StreamLogPump.StreamType
     * @param message A message to include in the GUI
     */
    public void done(StreamLogPump.StreamType type, String message, boolean reconnect)
    {
        // Called from Flasher.onPostExecute after doFirmwareFlash has returned. If reconnect is
        // true, currentPort is reopened; otherwise only the disconnected state is shown.
        guiCallback.setFlashButtonEnabled();

        if (reconnect)
        {
            connect(currentPort);
        }
        else
        {
            guiCallback.disconnected();
        }
        guiCallback.flasherDone();
    }

    /** Returns a list of com port names that's easy to parse in a JFX combo box
     * @return a list of available com port system names.
     */
    public List<String> getPortNames()
    {
        final SerialPort[] ports = SerialPort.getCommPorts();
        ArrayList<String> result = new ArrayList<>();
        result.add(selectPortMessage);

        for (SerialPort port : ports)
        {
            // Port names containing "tty." are left out of the list.
            if (!port.getSystemPortName().contains("tty."))
            {
                result.add(port.getSystemPortName());
            }
        }
        return result;
    }

    /** Disconnects from the sensor and cleans up
     * */
    public void disconnect()
    {
        if (port != null)
        {
            port.closePort();
        }

        // Cleared and reported as disconnected even when no port was open.
        port = null;
        guiCallback.disconnected();
    }

    /** Opens the port with the given name and starts passing its output to the callbacks.
     * @param portName the system name for the port to be opened
     */
    public void connect(String portName)
    {
        // There are four cases: null is ignored; the prompt entry disconnects; the port already
        // open is left alone; any other open port is closed before the new one opens.
        if (portName == null)
        {
            return;
        }
        else if (selectPortMessage.equals(portName))
        {
            disconnect();
            return;
        }

        if (port != null)
        {
            if (portName.equals(port.getSystemPortName()))
            {
                return;
            }
            port.closePort();
        }

        guiCallback.console("\nOpen port " + portName + "\n", StreamLogPump.StreamType.ACTION);
        try
        {
            // The system may no longer know the port, in which case getCommPort throws instead of
            // returning.
            port = createPort(portName);
        }
        catch (SerialPortInvalidPortException e)
        {
            // The port is gone since the list was read, for example the sensor was unplugged.
            port = null;
        }

        // Both a failed lookup and a failed open end with port null, so later calls treat the
        // connection as closed.
        if ((port == null) || (!port.openPort()))
        {
            guiCallback.console("Cannot open port " + portName, StreamType.ERROR);
            port = null;
            guiCallback.disconnected();
        }
        else
        {
            port.clearDTR();
            port.setDTR();

            currentPort = portName;
            StreamLogPump outputPump = new StreamLogPump(port.getInputStream(), StreamType.DATA, this);
            outputPump.start();
            guiCallback.connected();
        }
    }

    /** Creates a configured port object
     * @param portName the system name for the port to be opened
     * @return a configured port object that still has to be opened
     */
    static public SerialPort createPort(String portName)
    {
        SerialPort port = SerialPort.getCommPort(portName);
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        // With semi-blocking mode and a timeout of 0, jSerialComm reads block until at least one
        // byte arrives.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);

        return port;
    }

    /** Close any open ports
     */
    public void shutdown()
    {
        disconnect();
    }

    private void checkStatus(char c)
    {
        // At each CR or LF, a line containing "Writing" has the text between the first '(' and the
        // next space read as a percentage. For example, "Writing at 0x00004000... (25 %)" gives
        // "25", which is reported as 0.25.
        if ((c == '\r') || (c == '\n'))
        {
            if (status.contains("Writing"))
            {
                int start = status.indexOf('(') + 1;

                if (start > 0)
                {
                    int end = status.indexOf(' ', start);
                    // end > start ensures the slice has at least one character.
                    if (end > -1 && end > start)
                    {
                        String progress = status.substring(start, end);
                        guiCallback.progress(Double.parseDouble(progress) / 100);
                    }
                }
            }
            // The reset happens before the append, so each new line starts with the CR or LF that
            // ended the previous one.
            status = "";
        }

        status += c;
    }

    void handleData(int data, StreamLogPump.StreamType type)
    {
        // A newline, or any character after a CR, emits one '\n', and CR and LF themselves are
        // never forwarded. As a result CRLF, a lone LF, and a CR followed by text each give one
        // line break. For "a\r\nb", the '\n' emits the break and 'b' is forwarded unchanged.
        if ((data == '\n') || (lastChar == '\r'))
        {
            dataCallback.data('\n', type);
            count = 0;
        }
        else
        {
            count++;
        }

        if ((data != '\n') && (data != '\r'))
        {
            dataCallback.data((char) data, type);
        }

        lastChar = data;

        if (count > 5000)
        {
            count = 0;
            abort();
        }
    }

    @Override
    public void data(int data, StreamLogPump.StreamType type)
    {
        if (type == StreamType.ERROR)
        {
            // Stderr is only collected here, without being parsed or forwarded; doFirmwareFlash
            // prints it after the process ends.
            error += (char) data;
        }
        else
        {
            checkStatus((char) data);
            handleData(data, type);
        }
    }

    @Override
    public void streamDisconnected(StreamType type)
    {
        // The end of stdout or serial input closes the port, while the end of stderr only signals
        // flasherDone.
        if (type != StreamType.ERROR)
        {
            disconnect();
        }

        guiCallback.flasherDone();
    }

    /**
     * Plain forwards to the GUI callback, used by Flasher so that it needs no GUI reference of its
     * own.
     */
    public void console(String message, StreamType type)
    {
        guiCallback.console(message, type);
    }

    public void status(String message)
    {
        guiCallback.status(message);
    }

    public void progress(double progress)
    {
        guiCallback.progress(progress);
    }

    @Override
    public void error(IOException e)
    {
        // A read error is printed and the flasher is marked done, with the port left as it is.
        guiCallback.console(e.getMessage(), StreamType.ERROR);
        guiCallback.flasherDone();
    }
}
