/*
 * Checks in the background whether a newer build is published and reports the outcome through the
 * UpdateCallback. The AsyncTask lifecycle sets the order: onPreExecute sets progress to -1,
 * doInBackground reads the first line of a remote version file and compares it with
 * BuildInfo.version(), and onPostExecute sets progress back to 0.
 */
package com.dravelia.desktop;

import com.victorlaerte.asynctask.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Uses asynctask to check for updates in a background thread.
 */
public class CheckForUpdate extends AsyncTask<Object, Object, Object>
{
    private final UpdateCallback callback;
    private static final Logger LOG = LoggerFactory.getLogger(CheckForUpdate.class);

    public CheckForUpdate(UpdateCallback callback)
    {
        this.callback = callback;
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
        callback.status("Looking for update...");
        try
        {
            String updateUrl = "http://update.sensorvendor.example/desktop/version.info";
            URL url = new URL(updateUrl);
            URLConnection conn = url.openConnection();
            String inputLine;
            // Only the first line is read, and try-with-resources closes the reader and stream
            // whether or not reading fails.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")))
            {
                inputLine = br.readLine();
            }
            // An empty response gives null, which is turned into an IOException so it takes the
            // same error path as a failed connection.
            if (inputLine == null)
            {
                throw new IOException("No version in " + updateUrl);
            }
            // This is exact string equality rather than an ordering, so any difference, even an
            // older remote version, goes to the update branch.
            if (BuildInfo.version().equals(inputLine))
            {
                callback.done();
                callback.status("No update.");
            }
            else
            {
                callback.status("Update available: " + inputLine);
                // On a mismatch done() is not called; the callback gets the remote version string
                // instead.
                callback.update(inputLine);
            }
        }
        catch (IOException e)
        {
            callback.done();
            callback.status("Error checking for update: " + e.getMessage());
            LOG.error(e.getMessage(), e);
        }

        return null;
    }

    @Override
    public void onPostExecute(Object params)
    {
        callback.progress(0);
    }
}
