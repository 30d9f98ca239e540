/*
 * Methods the GUI implements so that flashing, port and update code can report status, console
 * text, progress and connection state.
 */
package com.dravelia.desktop;

public interface GuiCallback
{
    void status(String message);

    void console(String message, StreamLogPump.StreamType type);

    void progress(double progress);

    void exit();

    void disconnected();

    void connected();

    void setStatusMessage(String message);

    void setFlashButtonEnabled();

    void flasherDone();
}
