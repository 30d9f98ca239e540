/*
 * Coordinates the update cycle: runUpdater starts a CheckForUpdate task, update asks the user on
 * the JavaFX thread whether to proceed, downloadUpdate starts a DownloadUpdate task, and
 * completeUpdate checks and runs the downloaded installer. Status and progress calls are forwarded
 * to the GuiCallback. The inProgress flag keeps a second cycle from starting until done clears it,
 * and updatePackageCheck is shared with StreamLogPump threads, which clear it through data
 * whenever an external tool writes anything to its error stream.
 */
package com.dravelia.desktop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager implements UpdateCallback, DataCallback
{
    private static final Logger LOG = LoggerFactory.getLogger(UpdateManager.class);

    /**
     * Set by runUpdater and cleared only in done, so while a cycle has not reached done, further
     * runUpdater calls return at once.
     */
    boolean inProgress = false;
    /**
     * True until any character arrives on a pumped error stream; completeUpdate sets it before
     * each check so output from earlier processes does not count.
     */
    boolean updatePackageCheck;
    GuiCallback callback;

    public UpdateManager(GuiCallback callback)
    {
        this.callback = callback;
    }

    public void runUpdater()
    {
        if (inProgress) return;
        inProgress = true;
        CheckForUpdate check = new CheckForUpdate(this);
        check.execute();
    }

    @Override
    public void update(final String version)
    {
        // An Alert must be created on the JavaFX application thread, so the dialog is queued with
        // runLater; any result other than NO starts the download.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION,"There is an update to this application. Download and install it now?", ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (alert.getResult() == ButtonType.NO)
                {
                    done();
                }
                else
                {
                    downloadUpdate(version);
                }
            }
        });
    }

    public void downloadUpdate(String version)
    {
        DownloadUpdate download = new DownloadUpdate(this, version);
        download.execute();
    }

    @Override
    public void completeUpdate(String filePath)
    {
        File f = new File(filePath);
        Utils.OS os = Utils.getOs();

        updatePackageCheck = true;
        // On macOS the package is verified with pkgutil before installing; a failed check deletes
        // the file and reports whether the delete worked.
        if (os == Utils.OS.MAC && !isValidPkg(f))
        {
            errorInPkg(f.delete());
            return;
        }
        if (f.exists())
        {
            callback.status("Installing update...");
            if (!installUpdate(filePath, os))
            {
                errorInPkg(f.delete());
            }
        }
        else
        {
            done();
            callback.status("Update file not found.");
        }
    }

    /**
     * Builds the platform's launch command and runs it; on macOS it waits for the process and its
     * error pump before reading updatePackageCheck, so installer error output marks the install as
     * failed, while Windows returns right after the launch. On other systems the command list
     * stays empty, so start throws and the method returns false.
     */
    private boolean installUpdate(String filePath, Utils.OS os)
    {
        try
        {
            ProcessBuilder pb = new ProcessBuilder();
            List<String> commandLine = new ArrayList<>();

            if (os == Utils.OS.WINDOWS)
            {
                commandLine.add(filePath);
            }
            else if (os == Utils.OS.MAC)
            {
                commandLine.add("open");
                // -W makes open wait until the installer exits, so waitFor covers the whole
                // install.
                commandLine.add("-W");
                commandLine.add(filePath);
            }
            pb.command(commandLine);
            Process p = pb.start();
            StreamLogPump errorPump = new StreamLogPump(p.getErrorStream(), StreamLogPump.StreamType.ERROR, this);
            errorPump.start();
            if (os == Utils.OS.MAC)
            {
                p.waitFor();
                errorPump.join();
            }
            if (!updatePackageCheck) return false;
            if (os == Utils.OS.MAC) showCompleteUpdateMessage();
            done();
            return true;
        }
        catch (Exception e)
        {
            callback.console(e.getMessage(), StreamLogPump.StreamType.ERROR);
            callback.status("Error running update.");
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * deleted is the result of File.delete and picks the end of the message; done runs only after
     * the user closes the alert, so inProgress stays set until then.
     */
    private void errorInPkg(boolean deleted)
    {
        String message = "and was deleted";
        if (!deleted) message = "and could not be deleted. You may need to delete it yourself in the root of your user folder";
        final String alertMessage = "Downloaded file is corrupt " + message + ". Please try again...";
        callback.console("Downloaded update file is corrupt " + message + ". Please try again... ", StreamLogPump.StreamType.ERROR);
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                Alert alert = new Alert(Alert.AlertType.ERROR, alertMessage, ButtonType.OK);
                alert.showAndWait();
                done();
            }
        });
    }

    @Override
    public void status(String message)
    {
        callback.status(message);
    }

    @Override
    public void progress(double progress)
    {
        callback.progress(progress);
    }

    /**
     * Lists the package payload with pkgutil and treats any error-stream output as corruption; it
     * relies on completeUpdate having set updatePackageCheck to true. Joining the pump after
     * waitFor ensures every error character is read before the flag is returned.
     */
    public boolean isValidPkg(File file)
    {
        try
        {
            List<String> commandLine = new ArrayList<>();
            commandLine.add("pkgutil");
            commandLine.add("--payload-files");
            commandLine.add(file.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(commandLine);
            Process p = pb.start();
            StreamLogPump errorPump = new StreamLogPump(p.getErrorStream(), StreamLogPump.StreamType.ERROR, this);
            errorPump.start();
            p.waitFor();
            errorPump.join();
            return updatePackageCheck;
        }
        catch (Exception e)
        {
            callback.console(e.toString(), StreamLogPump.StreamType.ERROR);
            return false;
        }
    }

    @Override
    public void data(int data, StreamLogPump.StreamType type)
    {
        // Any character at all clears the flag; its value and stream type are not used.
        updatePackageCheck = false;
    }

    @Override
    public void streamDisconnected(StreamLogPump.StreamType type)
    {
        callback.console("Update server connection closed...", StreamLogPump.StreamType.INFO);
    }


    private void showCompleteUpdateMessage()
    {
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "DraveLia needs to be restarted to complete the update. Restart Now?", ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                Utils.OS os = Utils.getOs();
                if (alert.getResult() == ButtonType.YES)
                {
                    List<String> command = new ArrayList<>();
                    String appPath = null;
                    if (os == Utils.OS.WINDOWS)
                    {
                        appPath = Utils.getWorkingDirectory() + "/DraveLia.exe";
                        command.add(appPath);
                    }
                    else if (os == Utils.OS.MAC)
                    {
                        // Strips the inner path to reopen the application bundle, so
                        // /Applications/App.app/Contents/Java becomes /Applications/App.app; -n
                        // starts a new instance, after which this one exits through callback.exit.
                        appPath = Utils.getWorkingDirectory().replace("/Contents/Java", "");
                        command.add("open");
                        command.add("-n");
                        command.add(appPath);
                    }
                    try
                    {
                        new ProcessBuilder(command).inheritIO().start();
                    }
                    catch (IOException ex)
                    {
                        callback.console(ex.getMessage(), StreamLogPump.StreamType.ERROR);
                        LOG.error(ex.getMessage(), ex);
                    }
                    callback.exit();
                }
                done();
            }
        });
    }

    @Override
    public void done()
    {
        // Clearing the flag lets runUpdater start a new cycle; the status text and progress bar go
        // back to idle.
        inProgress = false;
        callback.status("Ready.");
        callback.progress(0);
    }

    @Override
    public void error(IOException e)
    {
        callback.console(e.getMessage(), StreamLogPump.StreamType.ERROR);
        LOG.error(e.getMessage(), e);
    }
}
