/*
 * STAND-IN for the endorsement OCR service (the Vision_URL that the deposit server hands out),
 * an outside service that can't be had here. A plain replacement over HTTP on the loopback
 * address: it checks the API key and answers a DOCUMENT_TEXT_DETECTION request with the words
 * that Debian's tesseract reads from the request's image, in the service's reply format: the
 * whole text first with the box around all its words, then each word with its box.
 */
package ocrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrStubServer {
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"([A-Za-z0-9+/=]*)\"");
    public final String apiKey;
    private HttpServer server;

    public OcrStubServer(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Starts on a free loopback port and returns the service URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/images:annotate", this::annotate);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/images:annotate";
    }

    public void stop() {
        server.stop(0);
    }

    private void annotate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getQuery();
        Matcher content = CONTENT.matcher(body);
        String reply;
        // Every failure here still goes out with status 200 and only a message, whereas the real
        // service answers a bad key or a malformed request with an HTTP error status.
        if (query == null || !query.equals("key=" + apiKey)) {
            reply = "{\"error\":{\"message\":\"API key not valid\"}}";
        } else if (!body.contains("DOCUMENT_TEXT_DETECTION") || !content.find()) {
            reply = "{\"error\":{\"message\":\"Invalid request\"}}";
        } else {
            try {
                // Only the first image content in the body is read and a single response returned,
                // whereas the real service answers each request of a batch in turn.
                reply = "{\"responses\":[{\"textAnnotations\":[" + read(Base64.getDecoder().decode(content.group(1))) + "]}]}";
            } catch (Exception e) {
                reply = "{\"error\":{\"message\":\"Bad image data: " + e.getMessage() + "\"}}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The annotations of the words tesseract finds in the image (its TSV lines of level 5). */
    private static String read(byte[] image) throws IOException, InterruptedException {
        Path file = Files.createTempFile("ocr", ".img");
        try {
            Files.write(file, image);
            Process tesseract = new ProcessBuilder("tesseract", file.toString(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract could not read it");
            }
            List<String> words = new ArrayList<>();
            StringBuilder each = new StringBuilder();
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
            for (String line : tsv.split("\n")) {
                String[] field = line.split("\t");
                if (field.length < 12 || !field[0].equals("5") || field[11].isBlank()) {
                    continue;
                }
                int x = Integer.parseInt(field[6]), y = Integer.parseInt(field[7]);
                int width = Integer.parseInt(field[8]), height = Integer.parseInt(field[9]);
                words.add(field[11].trim());
                each.append(',').append(annotation(field[11].trim(), x, y, x + width, y + height));
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + width);
                bottom = Math.max(bottom, y + height);
            }
            return words.isEmpty() ? "" : annotation(String.join(" ", words), left, top, right, bottom) + each;
        } finally {
            Files.delete(file);
        }
    }

    private static String annotation(String text, int left, int top, int right, int bottom) {
        return String.format("{\"description\":\"%s\",\"boundingPoly\":{\"vertices\":[{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d},"
                + "{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d}]}}", text.replace("\\", "\\\\").replace("\"", "\\\""),
                left, top, right, top, right, bottom, left, bottom);
    }
}
