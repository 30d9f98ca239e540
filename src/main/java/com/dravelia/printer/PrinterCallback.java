/*
 * Lets label printing report status messages tagged as INFO or ERROR.
 */
package com.dravelia.printer;

import com.dravelia.desktop.StreamLogPump;

public interface PrinterCallback {
    public void console( String message, StreamLogPump.StreamType stream );
}
