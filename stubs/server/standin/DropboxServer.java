/*
 * Stand-in for Dropbox's content server (content.dropboxapi.com), which can't be reached here. A
 * JDK HttpServer on 127.0.0.1 that serves the one call the app makes, POST /2/files/upload: it
 * stores the bytes at the Dropbox-API-Arg header's path under its folder and answers the file's
 * metadata. Sign-in is not rebuilt, so any bearer token is taken.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxServer {
    private final HttpServer server;
    private final File folder;
    private final SecureRandom random = new SecureRandom();

    public DropboxServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/files/upload", this::upload);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] data = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
            send(ex, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return;
        }
        try {
            String path = new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path");
            File file = new File(folder, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = format.format(new Date());
            JSONObject meta = new JSONObject().put(".tag", "file").put("name", file.getName())
                    .put("id", "id:" + new BigInteger(64, random).toString(36))
                    .put("client_modified", now).put("server_modified", now)
                    .put("rev", String.format("%015x", System.nanoTime() & 0xffffffffffffL))
                    .put("size", data.length).put("path_lower", path.toLowerCase(Locale.US))
                    .put("path_display", path);
            send(ex, 200, meta.toString());
        } catch (JSONException | NullPointerException e) {
            send(ex, 400, "Error in call to API function \"files/upload\": " + e);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 || status == 401 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
