/*
 * Runs on its own thread, decoding a process stream as UTF-8 and passing it to a DataCallback one
 * character at a time, tagged with the stream's type.
 */
package com.dravelia.desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamLogPump extends Thread
{
    private static final Logger LOG = LoggerFactory.getLogger(StreamLogPump.class);

    public enum StreamType { INFO, ERROR, DATA, ACTION, OTHER }

    InputStream  stream;
    StreamType   type;
    DataCallback callback;

    public StreamLogPump(InputStream is, StreamType type, DataCallback callback)
    {
        this.stream = is;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(this.stream, "UTF-8"));
            // Each read returns one character's code or -1 at end of stream; reaching -1 reports a
            // disconnect, while a read failure is logged and reported through error instead.
            int data = in.read();
            while (data != -1)
            {
                callback.data(data, type);
                data = in.read();
            }
            callback.streamDisconnected(type);
        }
        catch (IOException ioException)
        {
            LOG.error("Stream Error", ioException);
            callback.error(ioException);
        }
    }
}
