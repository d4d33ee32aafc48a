/*
 * A stand-in for the video host the app uploads to and plays from (sendvid.com, the "Video host"
 * part of /work/shared/API.md), used by tests and runs on this machine. It serves plain http and
 * https with the same handler and keeps the uploaded files in memory.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves one handler over both plain http and https on the loopback address, with the TLS key
 * loaded from a PKCS12 store before either server is bound. A POST to /api/v1/videos reads the
 * whole multipart body and takes the part whose content-disposition name is video. It stores that
 * part's bytes in memory under a fresh random eight-character id of lowercase letters and digits,
 * then answers JSON with status ok plus the id and file name, or status error with code 400 when
 * no such part is found. A GET of /id.mp4 returns the stored bytes as video/mp4, and every other
 * request gets 404. The upload map is guarded by the instance lock and shared by both servers'
 * requests, which run on one cached thread pool.
 */
public class VideoHost {

    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern MP4 = Pattern.compile("/([a-z0-9]+)\\.mp4");

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer http;
    private HttpsServer https;

    public static VideoHost start(int httpPort, int httpsPort, String keystorePath, char[] password)
            throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystorePath);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        VideoHost host = new VideoHost();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        host.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        try {
            host.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        } catch (IOException e) {
            // Only a started server lets go of its port when stopped.
            host.http.start();
            host.http.stop(0);
            throw e;
        }
        host.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpHandler handler = host::handle;
        for (HttpServer server : new HttpServer[] {host.http, host.https}) {
            server.createContext("/", handler);
            server.setExecutor(host.pool);
            server.start();
        }
        return host;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdown();
    }

    /** The bytes uploaded under that id, or null. */
    public synchronized byte[] stored(String id) {
        return files.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher mp4 = MP4.matcher(path);
        byte[] video = method.equals("GET") && mp4.matches() ? stored(mp4.group(1)) : null;
        if (method.equals("POST") && path.equals("/api/v1/videos")) {
            upload(exchange);
        } else if (video != null) {
            send(exchange, 200, "video/mp4", video);
        } else {
            // Unknown ids, thumbnails (none are made) and anything else.
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The whole request body. */
    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }

    private void upload(HttpExchange exchange) throws IOException {
        String boundary = param(exchange.getRequestHeaders().getFirst("Content-Type"), "boundary");
        Part part = boundary == null ? null : videoPart(body(exchange), boundary);
        JsonObject answer = new JsonObject();
        if (part == null) {
            answer.addProperty("status", "error");
            send(exchange, 400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject video = new JsonObject();
        video.addProperty("id", store(part.data));
        video.addProperty("name", part.filename == null ? "" : part.filename);
        answer.addProperty("status", "ok");
        answer.add("video", video);
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static class Part {
        String filename;
        byte[] data;
    }

    /** The part named "video" of a multipart body, or null when there is none. */
    private static Part videoPart(byte[] body, String boundary) {
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it.
        int at = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
        while (at >= 0) {
            int start = at + next.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return null; // the closing delimiter
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            String disposition = null;
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = line;
                }
            }
            if ("video".equals(param(disposition, "name"))) {
                Part part = new Part();
                part.filename = param(disposition, "filename");
                part.data = Arrays.copyOfRange(body, headersEnd + 4, end);
                return part;
            }
            at = end + 2;
        }
        return null;
    }

    private synchronized String store(byte[] bytes) {
        String id;
        do {
            StringBuilder chars = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                chars.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
            id = chars.toString();
        } while (files.containsKey(id));
        files.put(id, bytes);
        return id;
    }

    /** The value of name=value (quotes removed) among the ";"-separated parts of a header. */
    private static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith(name + "=")) {
                String value = part.substring(name.length() + 1);
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
