/*
 * STAND-IN for the endorsement OCR service (the Vision_URL that the deposit server hands out),
 * an outside service that can't be had here. A plain replacement over HTTP on the loopback
 * address: it checks the API key and answers a DOCUMENT_TEXT_DETECTION request with the words it
 * is told the endorsement shows (`endorsement`), one box each, in the service's reply format. It
 * reads no image.
 */
package ocrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class OcrStubServer {
    public final String apiKey;
    public volatile String endorsement = "";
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
        String reply;
        if (query == null || !query.equals("key=" + apiKey)) {
            reply = "{\"error\":{\"message\":\"API key not valid\"}}";
        } else if (!body.contains("DOCUMENT_TEXT_DETECTION") || !body.contains("\"content\"")) {
            reply = "{\"error\":{\"message\":\"Invalid request\"}}";
        } else {
            StringBuilder annotations = new StringBuilder("{\"description\":\"" + endorsement + "\"}");
            int x = 10;
            for (String word : endorsement.split(" ")) {
                int right = x + 12 * word.length();
                annotations.append(String.format(",{\"description\":\"%s\",\"boundingPoly\":{\"vertices\":"
                        + "[{\"x\":%d,\"y\":10},{\"x\":%d,\"y\":10},{\"x\":%d,\"y\":40},{\"x\":%d,\"y\":40}]}}", word, x, right, right, x));
                x = right + 10;
            }
            reply = "{\"responses\":[{\"textAnnotations\":[" + annotations + "]}]}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
