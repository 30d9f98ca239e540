/*
 * An AsyncTask whose background step does nothing and returns null. Its pre-execute, post-execute
 * and progress hooks each only send their own name to the callback as an INFO console message.
 */
package com.dravelia.sensor;

import com.dravelia.desktop.StreamLogPump;
import com.victorlaerte.asynctask.AsyncTask;

public class SensorConnectorAsyncTask extends AsyncTask<Object, Object, Object> {

    SensorConnectorCallback callback;

    public SensorConnectorAsyncTask(SensorConnectorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        callback.console("onPreExecute", StreamLogPump.StreamType.INFO);
    }

    @Override
    public Object doInBackground(Object... params) {
        return null;
    }

    @Override
    public void onPostExecute(Object params) {
        callback.console("onPostExecute", StreamLogPump.StreamType.INFO);
    }

    @Override
    public void progressCallback(Object... params) {
        callback.console("progressCallback", StreamLogPump.StreamType.INFO);
    }
}
