package com.dravelia.desktop;

import com.victorlaerte.asynctask.AsyncTask;

public class Flasher extends AsyncTask<Object, Object, Object>
{
    String comPort;
    String firmwarePath;
    String firmwareFile;
    FlashTools f;
    boolean reconnect;

    public Flasher(boolean reconnect, String comPort, String firmwarePath, String firmwareFile, FlashTools f)
    {
        this.comPort = comPort;
        this.firmwarePath = firmwarePath;
        this.firmwareFile = firmwareFile;
        this.reconnect = reconnect;
        this.f = f;
    }

    @Override
    public void progressCallback(Object... params)
    {
    }

    @Override
    public void onPreExecute()
    {
        if (FlashTools.ERASE_FLASH.equals(firmwareFile))
        {
            f.status(firmwareFile + "...");
        }
        else
        {
            f.status("Flashing " + firmwareFile + "...");
        }
    }

    @Override
    public Object doInBackground(Object... params)
    {
        f.doFirmwareFlash(comPort, firmwarePath, firmwareFile, true);
        return null;
    }

    @Override
    public void onPostExecute(Object params)
    {
        f.done(StreamLogPump.StreamType.DATA, "success", reconnect);
        f.progress(0);
        f.status("Done.");
    }
}
