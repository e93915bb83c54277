/*
 * STAND-IN for the credit union's bank server, which can't be had here. A small working
 * replacement over HTTP on the loopback address: the app feed (links, front links, branch
 * locations, the version notice and, when set, the "down" notice) and the sign-in, with the
 * members, passwords and status codes (0, 3000 MFA, 3100 settings) of the data file it ships
 * (bank-data.xml). It checks the sign-in's hash and the MFA steps' signature the way NetworkClient
 * makes them, runs the MFA steps (challenge questions, delivery of an access code, the code) with
 * their state, remembers devices, and serves the menu pages. The app's default feed URL (string default_feed_url) points at its port.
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
    /** MFA in progress by bundle (the member's ID and whether to remember the device), devices remembered by MFA key. */
    private final Map<String, String[]> mfaBundles = new HashMap<>();
    private final Map<String, String> rememberedDevices = new HashMap<>();
    /** Signed-in sessions: the ticket to the member's ID and the key that signs the session's requests. */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** The access code last sent to a member, by user ID (the member reads it from the e-mail). */
    public final Map<String, String> codesSent = new HashMap<>();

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
            } else if (path.endsWith(".pdf")) {
                type = "application/pdf";
                reply = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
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

    private synchronized String service(Map<String, String> form) throws Exception {
        String user = form.getOrDefault("USERID", "");
        String mode = form.getOrDefault("AUTHMODE", "");
        if (!mode.isEmpty() && !mode.equals("MFA")) {
            return mfaStep(form, user, mode);
        }
        if (form.containsKey("RQMODE")) {
            return sessionRequest(form);
        }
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
                if (code.equals("3000") && !user.equals(rememberedDevices.get(form.getOrDefault("MFAKEY", "")))) {
                    return mfaReply(user, 0, false, member);
                }
                if (code.equals("3000")) {
                    code = "0";
                }
                return signedIn(member, code, "");
            }
        }
        return status("1001", "The user ID or password is not correct.", "");
    }

    private String signedIn(Element member, String code, String extra) throws Exception {
        String ticket = UUID.randomUUID().toString(), signKey = UUID.randomUUID().toString();
        sessions.put(ticket, new String[] { member.getAttribute("id"), signKey });
        StringBuilder body = new StringBuilder("<TICKET>" + ticket + "</TICKET><SESSION_COOKIE>CYDSESSION=" + UUID.randomUUID()
                + "</SESSION_COOKIE><SIGNKEY>" + signKey + "</SIGNKEY><MEMBER>" + member.getAttribute("id")
                + "</MEMBER><TIMEOUT>900</TIMEOUT><ENVINFO>stub</ENVINFO>");
        if (code.equals("0")) {
            body.append(serialize(data.getElementsByTagName("menu").item(0)).replace("<menu>", "<MENU>").replace("</menu>", "</MENU>"));
        }
        return status(code, "OK", body + extra);
    }

    /** A request of a signed-in session (USERKEY = ticket, signed with the session's key): the status feed. */
    private String sessionRequest(Map<String, String> form) throws Exception {
        String[] session = sessions.get(form.getOrDefault("USERKEY", ""));
        if (session == null || !hmac(session[1], form.getOrDefault("ORG", "") + ":" + form.getOrDefault("CRED2", "")).equals(form.get("CRED3"))) {
            return status("9003", "The session is not valid.", "");
        }
        if (!form.get("RQMODE").equals("GETCOMPASS")) {
            return status("1004", "Unknown request.", "");
        }
        String compass = "{\"logout\":{\"display\":\"Log Out\",\"icon\":\"sign-out\",\"action\":\"logout\"},"
                + "\"activity\":{\"display\":\"Activity\",\"icon\":\"bell\",\"action\":\"menu\",\"count\":\"2\",\"menuid\":\"10\",\"script\":\"accounts.prg\"},"
                + "\"messages\":{\"display\":\"Messages\",\"icon\":\"envelope\",\"action\":\"menu\",\"count\":\"1\",\"menuid\":\"20\",\"script\":\"transfers.prg\"},"
                + "\"status\":{\"display\":\"Status\",\"icon\":\"info\",\"action\":\"page\",\"count\":\"0\",\"endpoint\":\"" + baseUrl() + "/status.prg?member=" + session[0] + "\"},"
                + "\"user\":{\"display\":\"" + session[0] + "\",\"icon\":\"user\",\"action\":\"user\",\"count\":\"1\","
                + "\"password\":{\"icon\":\"key\",\"title\":\"Password\",\"message\":\"Expires in 10 days\",\"level\":\"warning\",\"menuid\":\"\",\"script\":\"\"},"
                + "\"security\":{\"icon\":\"lock\",\"title\":\"Security\",\"message\":\"Questions are set\",\"level\":\"info\",\"menuid\":\"\",\"script\":\"\"},"
                + "\"email\":{\"icon\":\"envelope\",\"title\":\"Email\",\"message\":\"Confirmed\",\"level\":\"info\",\"menuid\":\"\",\"script\":\"\"}}}";
        return status("0", "OK", "<COMPASS><![CDATA[" + compass + "]]></COMPASS><COMPASS_UPDATE_INTERVAL>300</COMPASS_UPDATE_INTERVAL>");
    }

    private Element member(String user) {
        NodeList users = data.getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            if (((Element) users.item(i)).getAttribute("id").equals(user)) {
                return (Element) users.item(i);
            }
        }
        return null;
    }

    private static String[] mfaSteps(Element member) {
        String steps = member.getAttribute("mfa");
        return (steps.isEmpty() ? "MFQ,MFS,MFC" : steps).split(",");
    }

    /** A 3000 reply that asks for the member's MFA step number `index`. */
    private String mfaReply(String user, int index, boolean remember, Element member) {
        String step = mfaSteps(member)[index];
        String bundle = UUID.randomUUID().toString();
        mfaBundles.put(bundle, new String[] { user, Boolean.toString(remember), Integer.toString(index) });
        StringBuilder mfa = new StringBuilder("<MFA><AUTHREQ>" + step + "</AUTHREQ><MFABUNDLE>" + bundle + "</MFABUNDLE>");
        if (step.equals("MFQ")) {
            NodeList questions = member.getElementsByTagName("question");
            for (int i = 0; i < questions.getLength(); i++) {
                Element question = (Element) questions.item(i);
                mfa.append("<MFACHALLENGE><MFAPHRASEID>").append(question.getAttribute("id")).append("</MFAPHRASEID><MFAPHRASELABEL>")
                        .append(question.getAttribute("label")).append("</MFAPHRASELABEL></MFACHALLENGE>");
            }
        } else if (step.equals("MFS")) {
            mfa.append("<haveSAC>0</haveSAC><EMLLABEL>Email</EMLLABEL><EMLLIST>");
            NodeList emails = member.getElementsByTagName("email");
            for (int i = 0; i < emails.getLength(); i++) {
                Element email = (Element) emails.item(i);
                mfa.append("<EMAIL><eSelect>").append(email.getAttribute("select")).append("</eSelect><eDisplay>")
                        .append(email.getAttribute("display")).append("</eDisplay></EMAIL>");
            }
            mfa.append("</EMLLIST>");
        } else if (step.equals("MFC")) {
            mfa.append("<PROMPT>Enter the access code we e-mailed you.</PROMPT>");
        } else if (step.equals("EML")) {
            mfa.append("<PROMPT>Enter the e-mail address on file.</PROMPT>");
        }
        return status("3000", "More authentication is needed.", mfa.append("</MFA>").toString());
    }

    private String mfaStep(Map<String, String> form, String user, String step) throws Exception {
        Element member = member(user);
        String[] state = mfaBundles.remove(form.getOrDefault("MFABUNDLE", ""));
        String signature = hmac(user, form.getOrDefault("ORG", "") + ":" + form.getOrDefault("CRED2", ""));
        if (member == null || state == null || !state[0].equals(user) || !signature.equals(form.get("CRED3"))
                || !member.getAttribute("password").equals(form.get("USERPASS"))) {
            return status("9002", "The sign-in could not be verified.", "");
        }
        boolean remember = Boolean.parseBoolean(state[1]) || "yes".equals(form.get("REMEMBER_DEVICE"));
        int index = Integer.parseInt(state[2]);
        if (!mfaSteps(member)[index].equals(step)) {
            return status("1004", "Unexpected authentication step.", "");
        }
        switch (step) {
            case "MFQ":
            case "EML": {
                NodeList questions = member.getElementsByTagName("question");
                for (int i = 0; i < questions.getLength(); i++) {
                    Element question = (Element) questions.item(i);
                    boolean asked = step.equals("MFQ") || question.getAttribute("id").equals("MFA_E");
                    if (asked && !question.getAttribute("answer").equalsIgnoreCase(form.getOrDefault(question.getAttribute("id"), "").trim())) {
                        return status("1002", "The answers are not correct.", "");
                    }
                }
                break;
            }
            case "MFS":
                codesSent.put(user, String.format("%06d", new java.security.SecureRandom().nextInt(1000000)));
                break;
            case "MFC":
                if (!form.getOrDefault("MFS_Auth", "").equals(codesSent.get(user))) {
                    return status("1003", "The access code is not correct.", "");
                }
                break;
            default:
                break;
        }
        if (index + 1 < mfaSteps(member).length) {
            return mfaReply(user, index + 1, remember, member);
        }
        String device = "";
        if (remember) {
            String key = UUID.randomUUID().toString();
            rememberedDevices.put(key, user);
            device = "<MFAKEY>" + key + "</MFAKEY><DEVICE_COOKIE>" + UUID.randomUUID() + "</DEVICE_COOKIE>";
        }
        String outcome = member.getAttribute("outcome");
        return signedIn(member, outcome.isEmpty() ? "0" : outcome, device);
    }

    private static String hmac(String secret, String text) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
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
