/*
 * STAND-IN for the credit union's bank server, which can't be had here. A small working
 * replacement over HTTP on the loopback address: the app feed (links, front links, branch
 * locations, the version notice and, when set, the "down" notice) and the sign-in, with the
 * members, passwords and status codes (0, 3000 MFA, 3100 settings) of the data file it ships
 * (bank-data.xml). It checks the sign-in's hash the way NetworkClient makes it and serves the
 * menu pages. The app's default feed URL (string default_feed_url) points at its port.
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class BankStubServer {
    public static final int PORT = 8470;

    private final Document data;
    /** The app version the feed asks for, and the "down" notice (a page URL) when set. */
    public volatile String requiredVersion;
    public volatile String downNotice = "";
    /** The path of the last feed request (the override panel can name another feed URL). */
    public volatile String lastFeedPath = "";
    private HttpServer server;

    public BankStubServer() throws Exception {
        try (InputStream in = BankStubServer.class.getResourceAsStream("bank-data.xml")) {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        requiredVersion = text(data.getElementsByTagName("cuversion_android").item(0));
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> form = form(exchange);
            String reply;
            String type = "text/xml";
            if (path.startsWith("/appfeed")) {
                lastFeedPath = path;
                reply = feed(form);
            } else if (path.equals("/service")) {
                reply = service(form);
            } else {
                type = "text/html";
                reply = "<html><head><title>" + path.substring(1) + "</title></head><body><h1>" + path.substring(1) + "</h1></body></html>";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private String feed(Map<String, String> form) throws Exception {
        if (!org().equals(form.get("ORG"))) {
            return "<error>Unknown organisation</error>";
        }
        Element feed = (Element) data.getElementsByTagName("feed").item(0);
        StringBuilder xml = new StringBuilder("<appfeed><serviceurl>" + baseUrl() + "/service</serviceurl><host>127.0.0.1:" + PORT
                + "</host><cudown>" + downNotice + "</cudown><cuversion_android>" + requiredVersion + "</cuversion_android>");
        NodeList parts = feed.getChildNodes();
        for (int i = 0; i < parts.getLength(); i++) {
            Node part = parts.item(i);
            if (part instanceof Element && !part.getNodeName().equals("cuversion_android")) {
                xml.append(serialize(part).replace("<url>", "<url>" + baseUrl() + "/").replace(baseUrl() + "/http", "http"));
            }
        }
        return xml.append("</appfeed>").toString();
    }

    private String service(Map<String, String> form) throws Exception {
        String user = form.getOrDefault("USERID", "");
        String expected = sha256(form.getOrDefault("ORG", "") + ":" + user + ":" + form.getOrDefault("CRED2", ""));
        if (!expected.equals(form.get("CRED3"))) {
            return status("9001", "The request signature is not valid.", "");
        }
        NodeList users = data.getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element member = (Element) users.item(i);
            if (member.getAttribute("id").equals(user)) {
                if (!member.getAttribute("password").equals(form.get("USERPASS"))) {
                    break;
                }
                String code = member.getAttribute("status");
                StringBuilder body = new StringBuilder("<TICKET>" + UUID.randomUUID() + "</TICKET><SESSION_COOKIE>CYDSESSION="
                        + UUID.randomUUID() + "</SESSION_COOKIE><SIGNKEY>" + UUID.randomUUID()
                        + "</SIGNKEY><MEMBER>" + member.getAttribute("member") + "</MEMBER><TIMEOUT>900</TIMEOUT><ENVINFO>stub</ENVINFO>");
                if (code.equals("0")) {
                    body.append(serialize(data.getElementsByTagName("menu").item(0)).replace("<menu>", "<MENU>").replace("</menu>", "</MENU>"));
                }
                return status(code, "OK", body.toString());
            }
        }
        return status("1001", "The user ID or password is not correct.", "");
    }

    private static String status(String code, String message, String body) {
        return "<APPFEED><STATUS><CODE>" + code + "</CODE><MESSAGE>" + message + "</MESSAGE></STATUS>" + body + "</APPFEED>";
    }

    private String org() {
        return data.getDocumentElement().getAttribute("org");
    }

    private static String text(Node node) {
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String serialize(Node node) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString().replaceAll(">\\s+<", "><");
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
