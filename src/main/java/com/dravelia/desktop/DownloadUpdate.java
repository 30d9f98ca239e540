/*
 * Downloads the installer for a given version in the background and hands the saved file path to
 * the UpdateCallback. doInBackground picks an installer name by operating system and fetches it
 * into the app directory through ResumableDownload. An exception carrying the ALREADYDOWNLOADED
 * message is treated as success, so an installer already on disk still reaches completeUpdate.
 */
package com.dravelia.desktop;

import com.victorlaerte.asynctask.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Uses asynctask to download updates in a background thread.
 */
public class DownloadUpdate extends AsyncTask<Object, Object, Object>
{
    private final UpdateCallback callback;
    /**
     * Set in doInBackground and stays null when the operating system has no installer.
     */
    String fileName;
    String version;
    ResumableDownload downloader;
    private static final Logger LOG = LoggerFactory.getLogger(DownloadUpdate.class);

    public DownloadUpdate(UpdateCallback callback, String version)
    {
        this.callback = callback;
        this.downloader = new ResumableDownload(callback);
        this.version = version;
    }

    @Override
    public void progressCallback(Object... params)
    {
    }

    @Override
    public void onPreExecute()
    {
        callback.progress(-1);
    }

    @Override
    public Object doInBackground(Object... params)
    {
        // Only Windows and Mac have installers; any other system calls done() and ends the task
        // early. For example, version 2.1 on Windows gives a name ending in "-2.1.exe".
        Utils.OS os = Utils.getOs();
        if (os == Utils.OS.WINDOWS)
        {
            fileName = "DraveLia-" + version + ".exe";
        }
        else if (os == Utils.OS.MAC)
        {
            fileName = "DraveLia-" + version + ".pkg";
        }
        else
        {
            callback.done();
            callback.status("No installer for your OS...");
            return null;
        }

        String fileUrl = "http://update.sensorvendor.example/desktop/" + fileName;

        callback.status("Downloading update " + version + "...");
        try
        {
            // The same path is built again for completeUpdate, so the file is always looked for in
            // the app directory.
            downloader.downloadFileWithResume(fileUrl, Utils.getAppDirectory() + "/" + fileName);

            callback.status("Download complete... ");
            callback.completeUpdate(Utils.getAppDirectory() + "/" + fileName);
        }
        catch (Exception e)
        {
            callback.status("Done.");
            callback.progress(0);

            // ResumableDownload reports a file that is already complete by throwing with the
            // ALREADYDOWNLOADED message. That case is matched by message text and routed to
            // completeUpdate, while any other failure calls done() and is logged.
            if (!ResumableDownload.ALREADYDOWNLOADED.equals(e.getMessage()))
            {
                callback.done();
                callback.status("Unable to download file: " + e.getMessage());
                LOG.error(e.getMessage(), e);
            }
            else
            {
                callback.status(ResumableDownload.ALREADYDOWNLOADED);
                callback.completeUpdate(Utils.getAppDirectory() + "/" + fileName);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object params)
    {
        callback.progress(0);
    }
}
