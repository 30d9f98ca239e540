package com.dravelia.sensor;

import com.dravelia.desktop.StreamLogPump;

/**Defines callbacks between sensorConnector, sensor and gui*/
public interface SensorConnectorCallback {

    /**
     * Console callback
     *
     * @param messageText message content
     * @param messageType message type
     */
    void console(String messageText, StreamLogPump.StreamType messageType);

    /**
     * Data callback
     *
     * @param data sensor data
     */
    void data(String data);

    /**
     * Disconnected callback
     */
    void disconnected();

    /**
     * When activity is sensed
     */
    void activity();
}
