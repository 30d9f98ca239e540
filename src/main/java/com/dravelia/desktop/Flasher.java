/*
 * Runs one flash or erase through FlashTools as a background task. onPreExecute posts a status
 * line, and doInBackground calls doFirmwareFlash, which blocks until the uploader exits.
 * onPostExecute then calls done() to reopen or release the port, and resets progress and status.
 */
package com.dravelia.desktop;

import com.victorlaerte.asynctask.AsyncTask;

public class Flasher extends AsyncTask<Object, Object, Object>
{
    String comPort;
    String firmwarePath;
    String firmwareFile;
    FlashTools flashTools;
    boolean reconnect;

    public Flasher(boolean reconnect, String comPort, String firmwarePath, String firmwareFile, FlashTools flashTools)
    {
        this.comPort = comPort;
        this.firmwarePath = firmwarePath;
        this.firmwareFile = firmwareFile;
        this.reconnect = reconnect;
        this.flashTools = flashTools;
    }

    @Override
    public void progressCallback(Object... params)
    {
    }

    @Override
    public void onPreExecute()
    {
        // The erase entry is shown by its own label; any other entry is treated as a firmware file
        // name.
        if (FlashTools.ERASE_FLASH.equals(firmwareFile))
        {
            flashTools.status(firmwareFile + "...");
        }
        else
        {
            flashTools.status("Flashing " + firmwareFile + "...");
        }
    }

    @Override
    public Object doInBackground(Object... params)
    {
        // Always starts at the faster baud rate (retry true); doFirmwareFlash falls back to 115200
        // on its own.
        flashTools.doFirmwareFlash(comPort, firmwarePath, firmwareFile, true);
        return null;
    }

    @Override
    public void onPostExecute(Object params)
    {
        // Only reconnect affects the outcome, by deciding whether currentPort is reopened.
        flashTools.done(StreamLogPump.StreamType.DATA, "success", reconnect);
        flashTools.progress(0);
        flashTools.status("Done.");
    }
}
