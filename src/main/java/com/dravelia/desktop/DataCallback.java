/*
 * Receives single characters from a stream, notice of its end, and read errors.
 */
package com.dravelia.desktop;

import com.dravelia.desktop.StreamLogPump.StreamType;

import java.io.IOException;

public interface DataCallback
{

    void data(int data, StreamType type);

    void streamDisconnected(StreamType error);

    void error(IOException e);
}
