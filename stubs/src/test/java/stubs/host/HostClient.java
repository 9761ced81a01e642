/*
 * Drives a host started on an ephemeral port through its HTTP API, sending JSON, raw uploads and
 * downloads, with helpers that build storage-format macros, parse JSON replies and draw small test
 * PNGs.
 */
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test helper: starts the host on a free port of 127.0.0.1 and talks to it over HTTP as a user
 * would, signed in as "admin" (password admin), "user" (password user) or anonymous (null).
 */
public class HostClient implements AutoCloseable {
    public static final ObjectMapper JSON = new ObjectMapper();
    public final Host host;
    private final HttpClient http = HttpClient.newHttpClient();

    public HostClient() throws Exception {
        host = new Host(0, "admin", "user");
        host.start();
    }

    /**
     * Sends a request; headers are given as name, value pairs.
     */
    public HttpResponse<String> send(String method, String path, String user, String contentType, byte[] body, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (user != null) {
            // The name doubles as the password, which matches only because the constructor starts
            // the host with passwords admin and user.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path, String user, String... headers) throws IOException, InterruptedException {
        return send("GET", path, user, null, null, headers);
    }

    public HttpResponse<String> json(String method, String path, String user, String json) throws IOException, InterruptedException {
        return send(method, path, user, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] download(String path) throws IOException, InterruptedException {
        // No credentials are sent, so only anonymously readable paths return content.
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * Creates a page (or "blogpost") holding the storage-format body; returns its id.
     */
    public long createContent(String type, String body) throws IOException, InterruptedException {
        String request = JSON.createObjectNode().put("type", type).put("title", "Test").put("body", body).toString();
        return tree(json("POST", "/host/content", "admin", request)).get("id").asLong();
    }

    public static String macro(String name, String parameterName, String parameterValue, String richTextBody) {
        return "<ac:structured-macro ac:name=\"" + name + "\"><ac:parameter ac:name=\"" + parameterName + "\">" + parameterValue
                + "</ac:parameter>" + (richTextBody == null ? "" : "<ac:rich-text-body>" + richTextBody + "</ac:rich-text-body>") + "</ac:structured-macro>";
    }

    public static JsonNode tree(HttpResponse<String> response) throws IOException {
        return JSON.readTree(response.body());
    }

    public static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, width / 2, height / 3);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 seconds, then checks once more so a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }
}
