/*
 * Stand-in for the pad maker's firmware server, which can't be had here.
 *
 * Run: java stubs/FirmwareServer.java <firmware folder> [port]   (port 8080 when left out)
 *
 * It listens on 127.0.0.1 only. GET /version answers with the JSON that GameSirVersionsState reads:
 * {"data":[{"ver":..., "path":..., "md5file":...}]} for the newest firmware zip in the folder, the
 * version taken from the file's name (the last dotted number before ".zip", e.g.
 * pad-fw-1.26.zip gives 1.26), the MD5 computed from the file and the path this server's own URL
 * for it; with no such zip it answers {"data":null}. GET /firmware/<name> serves that zip's bytes.
 * The folder is read on every request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareServer {

    private static final Pattern VERSIONED_ZIP = Pattern.compile("(\\d+(?:\\.\\d+)*)\\.zip$");

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/FirmwareServer.java <firmware folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", exchange -> answerVersion(exchange, folder));
        server.createContext("/firmware/", exchange -> answerFirmware(exchange, folder));
        server.start();
        System.out.println("Firmware server on http://127.0.0.1:" + port + "/version serving " + folder.getAbsolutePath());
    }

    private static void answerVersion(HttpExchange exchange, File folder) throws IOException {
        File newest = null;
        String newestVersion = null;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher matcher = VERSIONED_ZIP.matcher(file.getName());
                if (file.isFile() && matcher.find()
                        && (newest == null || compareVersions(matcher.group(1), newestVersion) > 0)) {
                    newest = file;
                    newestVersion = matcher.group(1);
                }
            }
        }
        String json;
        if (newest == null) {
            json = "{\"data\":null}";
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            String path;
            try {
                path = "http://" + host + new URI(null, null, "/firmware/" + newest.getName(), null).toASCIIString();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            json = "{\"data\":[{\"ver\":\"" + jsonText(newestVersion) + "\",\"path\":\"" + jsonText(path)
                    + "\",\"md5file\":\"" + md5(newest) + "\"}]}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answerFirmware(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/firmware/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such firmware".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/zip", Files.readAllBytes(file.toPath()));
        }
    }

    /** Compares dotted versions part by part as numbers: 1.26 is newer than 1.3. */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return Long.compare(va, vb);
            }
        }
        return 0;
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String jsonText(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
