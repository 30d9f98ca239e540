package com.dravelia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Starts the stand-ins from stubs/ for the tests and stops them afterwards. */
public final class Stubs {
    public static final File FOLDER = new File("stubs").getAbsoluteFile();
    /** Where the label printer queues set up by stubs/printers leave their jobs. */
    public static final File LABELS = new File("/tmp/labels");

    /** Waits for a whole (ending in ^XZ) ZPL job of the queue that is not among the files before; null when none lands. */
    public static String labelJob(Set<String> before, String queue) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (File f : LABELS.listFiles()) {
                String zpl = before.contains(f.getName()) || !f.getName().startsWith(queue + "-")
                        ? "" : Files.readString(f.toPath());
                if (zpl.endsWith("^XZ")) {
                    return zpl;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private final List<Process> processes = new ArrayList<>();
    private final StringBuffer serverLog = new StringBuffer();

    /** A virtual sensor on /dev/PORT, with options such as "--version", "4.02". */
    public void sensor(String port, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", FOLDER + "/sensor.py", "--port", port));
        command.addAll(List.of(options));
        processes.add(new ProcessBuilder(command).inheritIO().start());
        File link = new File("/dev/" + port);
        for (int i = 0; i < 100 && !link.exists(); i++) {
            Thread.sleep(50);
        }
    }

    /** The update server on the given port, set as the JVM's HTTP proxy. */
    public void updateServer(int port, String offer, String folder) throws Exception {
        Process p = new ProcessBuilder("python3", FOLDER + "/update_server.py", "--port", String.valueOf(port),
                "--offer", offer, "--folder", folder).start();
        processes.add(p);
        Thread log = new Thread(() -> copy(p.getErrorStream()));
        log.setDaemon(true);
        log.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** How many requests for the path the update server has answered. */
    public int requests(String path) {
        return serverLog.toString().split(path, -1).length - 1;
    }

    private void copy(InputStream in) {
        try {
            int c;
            while ((c = in.read()) != -1) {
                serverLog.append((char) c);
            }
        } catch (IOException ignored) {
            // the server was stopped
        }
    }

    public void stop() throws InterruptedException {
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        processes.clear();
    }
}
