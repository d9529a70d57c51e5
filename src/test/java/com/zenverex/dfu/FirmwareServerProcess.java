package com.zenverex.dfu;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Runs stubs/FirmwareServer.java on a free loopback port, as the README runs it, once per test
 * JVM, and points the app's dfu.version.url setting at it. Tests fill its folder.
 */
public class FirmwareServerProcess {
    private static FirmwareServerProcess running;

    public final File folder;
    public final int port;

    private final Process process;

    private FirmwareServerProcess() throws IOException, InterruptedException {
        folder = Files.createTempDirectory("firmware").toFile();
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/FirmwareServer.java", folder.getPath(), String.valueOf(port)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException("the firmware server did not start");
    }

    /** The running server with an empty folder, the app's version URL pointing at it. */
    public static FirmwareServerProcess start() throws IOException, InterruptedException {
        if (running == null) {
            running = new FirmwareServerProcess();
        }
        for (File file : running.folder.listFiles()) {
            file.delete();
        }
        System.setProperty("dfu.version.url", "http://127.0.0.1:" + running.port + "/version");
        return running;
    }

    /** The server goes away; the next start() runs a new one. */
    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
        running = null;
    }

    public File addFirmware(String name, byte[] bytes) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
