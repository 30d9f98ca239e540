/*
 * Receives update availability, downloaded file path, status text, progress and completion.
 */
package com.dravelia.desktop;

interface UpdateCallback
{
    void update(String version);
    void completeUpdate(String filePath);
    void status(String message);
    void progress(double progress);
    void done();
}
