package com.dravelia.sensor;

import com.dravelia.desktop.StreamLogPump;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds sensor data and manages a connection with a sensor
 * Any data gets parsed and passed to sensorProperties and sensorData
 */
public class Sensor implements SensorConnectorCallback {


    private static final Logger LOG = LoggerFactory.getLogger(Sensor.class);

    private SensorConnector sensorConnector;

    /**
     * Contains raw and averaged data points
     */
    public final SensorData sensorData;

    /**
     * Properties of a sensor (like version, id etc)
     */
    public SensorProperties sensorProperties = new SensorProperties();

    /**
     * When set, neither the constructor nor connect() opens the port.
     */
    boolean doNotUsePort = false;

    /**
     * Create a sensor with a serial connection on the specified port name and optionally connect.
     * @param portName the name of the serial port to be used
     */
    public Sensor(String portName, boolean connect, boolean doNotUsePort) {
        this.doNotUsePort = doNotUsePort;
        this.sensorData = new SensorData();
        this.sensorConnector = new SensorConnector(portName, this);
        if (connect && !doNotUsePort)
            sensorConnector.connect();
    }

    @Override
    public void console(String message, StreamLogPump.StreamType type) {
        if (LOG.isInfoEnabled()) LOG.info("Message from sensorConector: " + message);
    }

    public void disconnect(String caller) {
        sensorConnector.disconnect();
    }

    /**
     * Data from live version
     *
     * @param data data string
     * @param millis time-stamp of the data
     */
    public void data(String data, long millis) {
        sensorData.parseData(data, sensorProperties, millis);
    }

    /**
     * Data from sensor connector callback
     *
     * @param data data string
     */
    @Override
    public void data(String data) {
        // The flags are cleared after setVersion, which can itself set shouldFlash, and before the
        // action starts, so each request runs once.
        sensorData.parseData(data, sensorProperties);
        if (sensorProperties.shouldFlash) {
            sensorProperties.setVersion("Flashing");
            sensorProperties.shouldFlash = false;
            sensorConnector.flash();
        }
        if (sensorProperties.shouldErase) {
            sensorProperties.setVersion("Erasing");
            sensorProperties.shouldErase = false;
            sensorConnector.erase();
        }
    }

    @Override
    public void disconnected() {
        sensorProperties.softReset();
    }

    @Override
    public void activity() {
        // Called for each received character, so getLastMessageAge measures silence rather than
        // time since the last full line.
        sensorData.setCurrentX();
    }

    public boolean doNotUsePort() {
        return doNotUsePort;
    }

    /**
     * Changing the flag opens or closes the port immediately.
     */
    public void setDoNotUsePort(boolean doNotUsePort) {
        this.doNotUsePort = doNotUsePort;
        if (doNotUsePort) {
            sensorConnector.disconnect();
        } else {
            sensorConnector.connect();
        }
    }

    public boolean isConnected() {
        return sensorConnector.isConnected();
    }

    public void connect() {
        if (!doNotUsePort) {
            sensorConnector.connect();
        }
    }

    public String getCurrentStatus() {
        return sensorConnector.getCurrentStatus();
    }

    /**
     * Handle a sensor connector, check if we need to reset and/or flash
     */
    public void handleConnected() {
        long timeSilent = sensorData.getLastMessageAge();
        if (sensorProperties.getVersion().length() == 0)
            if (timeSilent > 10000) {
                if (sensorConnector.resetCount == 2) {
                    sensorConnector.flash();
                } else {
                    if (sensorConnector.resetCount == 0) {
                        sensorConnector.disconnect();
                    }
                }
                sensorConnector.resetCount++;
            }
    }
}
