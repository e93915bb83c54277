/*
 * STAND-IN for the credit union's bank server, which can't be had here. A small working
 * replacement over HTTP on the loopback address: the app feed (links, front links, branch
 * locations, the version notice and, when set, the "down" notice) and the sign-in, with the
 * members, passwords and status codes (0, 3000 MFA, 3100 settings) of the data file it ships
 * (bank-data.xml). It checks the sign-in's hash and the MFA steps' signature the way NetworkClient
 * makes them, runs the MFA steps (challenge questions, delivery of an access code, the code) with
 * their state, remembers devices, and serves the menu pages. The app's default feed URL (string default_feed_url) points at its port.
 * For signed-in sessions it answers the status (compass) feed with the member's status from the
 * data file, the third-party launch (GETLANDING) and the mobile deposit requests (RDCMOBILE: AUTH,
 * ACCEPT, UPLOAD, DEPOSIT, INFO) with their state: deposit ids, the uploaded check images, deposits
 * with their statuses, terms accepted per member; it serves the web deposit page and the entry
 * screen's check page, and statements (PDF) and transaction downloads (CSV, QFX/OFX) of the share
 * and period asked to the session's Ticket cookie.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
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
    /** Deposits by id, and the members who accepted the deposit terms. */
    public final Map<String, Deposit> deposits = new LinkedHashMap<>();
    private final Set<String> termsAccepted = new HashSet<>();

    /** A mobile deposit: opened by AUTH, its images by UPLOAD, submitted by DEPOSIT. */
    public static class Deposit {
        public final String id, user, memberAccount;
        public byte[] front, back;
        public String status = "O", shareId = "", receipt = "";
        public long cents;
        public Instant lastUpdate = Instant.now();

        Deposit(String id, String user, String memberAccount) {
            this.id = id;
            this.user = user;
            this.memberAccount = memberAccount;
        }
    }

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
            String[] session = sessions.get(ticketCookie(exchange));
            String reply;
            String type = "text/xml";
            if (path.startsWith("/appfeed")) {
                lastFeedPath = path;
                reply = feed(form);
            } else if (path.equals("/service")) {
                reply = service(form);
            } else if (path.equals("/hcuDeposit.prg") && session != null) {
                // the web deposit page: opens a deposit of the member's account and asks the app to capture its front and back
                Deposit deposit = openDeposit(session[0], exchange.getRequestURI().getQuery().replaceAll(".*mbracct=", ""));
                type = "text/html";
                String json = "{\"depositId\":\"" + deposit.id + "\",\"mbracct\":\"" + deposit.memberAccount + "\",\"thumbId\":\"%sThumb\"}";
                StringBuilder page = new StringBuilder("<html><body><script>");
                for (String side : new String[] { "front", "back" }) {
                    page.append("function ").append(side).append("() { AndroidController.notifyCommand('capture_image_").append(side)
                            .append("', encodeURIComponent(JSON.stringify(").append(String.format(json, side)).append("))); }\n");
                }
                reply = page.append("</script><img id=\"frontThumb\"><button onclick=\"front()\">Front</button>"
                        + "<img id=\"backThumb\"><button onclick=\"back()\">Back</button></body></html>").toString();
            } else if (path.equals("/samplePictureTest.prg")) {
                // the deposit entry screen's page: both sides of the check, each photographed by the app
                type = "text/html";
                reply = "<html><body><img id=\"frontThumb\"><button onclick=\"Android.startCapture('front', 'frontThumb')\">Front</button>"
                        + "<img id=\"backThumb\"><button onclick=\"Android.startCapture('back', 'backThumb')\">Back</button></body></html>";
            } else if (path.equals("/hcuStatement.prg") || path.equals("/hcuTxnDownload.prg")) {
                if (session == null) {
                    exchange.sendResponseHeaders(403, -1);
                    return;
                }
                // the account (acct), the period (from, to: yyyy-MM-dd) and the download's format (fmt: csv, qfx or ofx) asked
                Map<String, String> query = pairs(String.valueOf(exchange.getRequestURI().getRawQuery()));
                List<Deposit> posted = posted(session[0], query);
                String format = query.getOrDefault("fmt", "csv");
                if (path.equals("/hcuStatement.prg")) {
                    type = "application/pdf";
                    reply = statement(session[0], query, posted);
                } else if (format.equals("csv")) {
                    type = "text/csv";
                    reply = transactions(posted);
                } else if (format.equals("qfx") || format.equals("ofx")) {
                    type = "application/x-ofx";
                    reply = ofx(query, posted);
                } else {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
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

    private String ticketCookie(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : (cookies == null ? "" : cookies).split(";\\s*")) {
            if (cookie.startsWith("Ticket=")) {
                return cookie.substring(7);
            }
        }
        return "";
    }

    /** A member's posted deposits, of the share and in the period asked (all when not asked). */
    private synchronized List<Deposit> posted(String user, Map<String, String> query) {
        List<Deposit> posted = new ArrayList<>();
        for (Deposit deposit : deposits.values()) {
            String day = day(deposit);
            if (deposit.user.equals(user) && deposit.status.equals("C") && query.getOrDefault("acct", deposit.shareId).equals(deposit.shareId)
                    && day.compareTo(query.getOrDefault("from", day)) >= 0 && day.compareTo(query.getOrDefault("to", day)) <= 0) {
                posted.add(deposit);
            }
        }
        return posted;
    }

    /** The day a deposit was posted (yyyy-MM-dd, UTC). */
    private static String day(Deposit deposit) {
        return deposit.lastUpdate.toString().substring(0, 10);
    }

    /** Transactions comma-separated. */
    private static String transactions(List<Deposit> posted) {
        StringBuilder csv = new StringBuilder("Date,Share,Description,Amount\n");
        for (Deposit deposit : posted) {
            csv.append(day(deposit)).append(',').append(deposit.shareId).append(",Mobile deposit ")
                    .append(deposit.receipt).append(',').append(dollars(deposit.cents)).append('\n');
        }
        return csv.toString();
    }

    /** Transactions as an OFX bank statement (what QFX and OFX files hold). */
    private String ofx(Map<String, String> query, List<Deposit> posted) {
        StringBuilder ofx = new StringBuilder("OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\n\n<OFX><BANKMSGSRSV1><STMTTRNRS><STMTRS><CURDEF>USD"
                + "<BANKACCTFROM><BANKID>" + org() + "<ACCTID>" + query.getOrDefault("acct", "") + "<ACCTTYPE>SAVINGS</BANKACCTFROM><BANKTRANLIST>");
        for (Deposit deposit : posted) {
            ofx.append("<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>").append(day(deposit).replace("-", "")).append("<TRNAMT>")
                    .append(dollars(deposit.cents)).append("<FITID>").append(deposit.receipt).append("<NAME>Mobile deposit</STMTTRN>");
        }
        return ofx.append("</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n").toString();
    }

    /** A statement PDF of the share and period asked, with its transactions. */
    private static String statement(String user, Map<String, String> query, List<Deposit> posted) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n% Statement for " + user + ", share " + query.getOrDefault("acct", "(all)")
                + ", " + query.getOrDefault("from", "the start") + " to " + query.getOrDefault("to", "today") + "\n");
        for (Deposit deposit : posted) {
            pdf.append("% ").append(day(deposit)).append(" Mobile deposit ").append(deposit.receipt)
                    .append(' ').append(dollars(deposit.cents)).append('\n');
        }
        return pdf.append("%%EOF\n").toString();
    }

    /** A new deposit of a member's account, with the next deposit id. */
    private synchronized Deposit openDeposit(String user, String memberAccount) {
        Deposit deposit = new Deposit("D" + (1000 + deposits.size()), user, memberAccount);
        deposits.put(deposit.id, deposit);
        return deposit;
    }

    /** An amount in cents as plain decimal dollars ("12.50"). */
    private static String dollars(long cents) {
        return String.format("%.2f", cents / 100.0);
    }

    /** The form fields of a POST (URL-encoded or multipart; a file part's bytes as ISO-8859-1 text). */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/form-data")) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (headerEnd > 0 && name.find() && name.start() < headerEnd) {
                    String value = part.substring(headerEnd + 4, part.length() - 2);
                    form.put(name.group(1), part.substring(0, headerEnd).contains("filename=") ? value
                            : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            return form;
        }
        return pairs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** URL-encoded name=value pairs (a form's body or a query). */
    private static Map<String, String> pairs(String text) throws IOException {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                pairs.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return pairs;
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
        Element member = member(user);
        if (member == null || !member.getAttribute("password").equals(form.get("USERPASS"))) {
            return status("1001", "The user ID or password is not correct.", "");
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

    private String signedIn(Element member, String code, String extra) throws Exception {
        String ticket = UUID.randomUUID().toString(), signKey = UUID.randomUUID().toString();
        sessions.put(ticket, new String[] { member.getAttribute("id"), signKey });
        StringBuilder body = new StringBuilder("<TICKET>" + ticket + "</TICKET><SESSION_COOKIE>CYDSESSION=" + UUID.randomUUID()
                + "</SESSION_COOKIE><SIGNKEY>" + signKey + "</SIGNKEY><MEMBER>" + member.getAttribute("id")
                + "</MEMBER><TIMEOUT>900</TIMEOUT><ENVINFO>stub</ENVINFO>");
        if (code.equals("0")) {
            // the signed-in menu is the one that holds the features (the feed has its own menu)
            body.append(serialize(data.getElementsByTagName("feature").item(0).getParentNode()).replace("<menu>", "<MENU>").replace("</menu>", "</MENU>"));
            body.append("<ACCOUNTS>");
            NodeList accounts = member.getElementsByTagName("account");
            for (int i = 0; i < accounts.getLength(); i++) {
                Element account = (Element) accounts.item(i);
                body.append("<ACCOUNT><NUMBER>").append(account.getAttribute("number")).append("</NUMBER><CAPABILITIES>")
                        .append(account.getAttribute("capabilities")).append("</CAPABILITIES></ACCOUNT>");
            }
            body.append("</ACCOUNTS><BANKMSGSRSV1>");
            NodeList shares = member.getElementsByTagName("share");
            for (int i = 0; i < shares.getLength(); i++) {
                Element share = (Element) shares.item(i);
                body.append("<STMTTRNRS><STMTRS><BANKACCTFROM><DISPLAYDESC>").append(share.getAttribute("desc")).append("</DISPLAYDESC></BANKACCTFROM><EXTRAINFO><KEYACCTID>")
                        .append(share.getAttribute("id")).append("</KEYACCTID></EXTRAINFO></STMTRS></STMTTRNRS>");
            }
            body.append("</BANKMSGSRSV1>");
        }
        return status(code, "OK", body + extra);
    }

    /** A request of a signed-in session (USERKEY = ticket, signed with the session's key): the status feed. */
    private String sessionRequest(Map<String, String> form) throws Exception {
        String[] session = sessions.get(form.getOrDefault("USERKEY", ""));
        if (session == null || !hmac(session[1], form.getOrDefault("ORG", "") + ":" + form.getOrDefault("CRED2", "")).equals(form.get("CRED3"))) {
            return status("15510", "The session is not valid.", "");
        }
        if (form.get("RQMODE").equals("GETLANDING")) {
            return landing(form, session[0]);
        }
        if (form.get("RQMODE").equals("RDCMOBILE")) {
            return deposit(form, session[0]);
        }
        if (!form.get("RQMODE").equals("GETCOMPASS")) {
            return status("1004", "Unknown request.", "");
        }
        // the member's status from the data file: new activity and messages, and the user's notices (warnings count)
        Element status = (Element) member(session[0]).getElementsByTagName("status").item(0);
        NodeList notices = status == null ? null : status.getElementsByTagName("notice");
        StringBuilder user = new StringBuilder();
        int warnings = 0;
        for (int i = 0; notices != null && i < notices.getLength(); i++) {
            Element notice = (Element) notices.item(i);
            warnings += notice.getAttribute("level").equals("info") ? 0 : 1;
            user.append(",\"").append(notice.getAttribute("name")).append("\":{\"icon\":\"").append(notice.getAttribute("icon"))
                    .append("\",\"title\":\"").append(notice.getAttribute("title")).append("\",\"message\":\"").append(text(notice))
                    .append("\",\"level\":\"").append(notice.getAttribute("level")).append("\",\"menuid\":\"\",\"script\":\"\"}");
        }
        String compass = "{\"logout\":{\"display\":\"Log Out\",\"icon\":\"sign-out\",\"action\":\"logout\"},"
                + "\"activity\":{\"display\":\"Activity\",\"icon\":\"bell\",\"action\":\"menu\",\"count\":\"" + count(status, "activity") + "\",\"menuid\":\"10\",\"script\":\"accounts.prg\"},"
                + "\"messages\":{\"display\":\"Messages\",\"icon\":\"envelope\",\"action\":\"menu\",\"count\":\"" + count(status, "messages") + "\",\"menuid\":\"20\",\"script\":\"transfers.prg\"},"
                + "\"status\":{\"display\":\"Status\",\"icon\":\"info\",\"action\":\"page\",\"count\":\"0\",\"endpoint\":\"" + baseUrl() + "/status.prg?member=" + session[0] + "\"},"
                + "\"user\":{\"display\":\"" + session[0] + "\",\"icon\":\"user\",\"action\":\"user\",\"count\":\"" + warnings + "\"" + user + "}}";
        return status("0", "OK", "<COMPASS><![CDATA[" + compass + "]]></COMPASS><COMPASS_UPDATE_INTERVAL>300</COMPASS_UPDATE_INTERVAL>");
    }

    private static String count(Element status, String name) {
        return status == null || status.getAttribute(name).isEmpty() ? "0" : status.getAttribute(name);
    }

    /** The third-party launch: the landing URL of a menu item that opens in a new window. */
    private String landing(Map<String, String> form, String user) throws Exception {
        NodeList features = data.getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            if ("MENU".equals(form.get("ACTION")) && text(feature.getElementsByTagName("menu_item_id").item(0)).equals(form.get("ID"))
                    && text(feature.getElementsByTagName("menu_new_window").item(0)).equals("1")) {
                String target = baseUrl() + "/webLanding.prg?target=" + text(feature.getElementsByTagName("menu_script").item(0)) + "&member=" + user;
                return status("0", "OK", "<TARGET_RESP>" + URLEncoder.encode(target, "UTF-8") + "</TARGET_RESP>");
            }
        }
        return status("1007", "No landing page for this menu item.", "");
    }

    /** A mobile deposit request: PASSWITH holds RDC_ACTION and its values as name=value pairs. */
    private String deposit(Map<String, String> form, String user) {
        Map<String, String> pass = new HashMap<>();
        for (String pair : form.getOrDefault("PASSWITH", "").split("&")) {
            pass.put(pair.substring(0, Math.max(pair.indexOf('='), 0)), pair.substring(pair.indexOf('=') + 1));
        }
        Element member = member(user);
        String account = pass.getOrDefault("MBRACCT", "");
        if (!hasAccount(member, account, "RDC")) {
            return status("4011", "&lt;p&gt;Mobile deposit is not available for account " + account + ".&lt;/p&gt;", "");
        }
        String action = pass.getOrDefault("RDC_ACTION", "");
        if (action.equals("AUTH")) {
            Deposit deposit = openDeposit(user, account);
            StringBuilder reply = new StringBuilder("<DEPOSITID>" + deposit.id + "</DEPOSITID><RDC_RESPONSE>");
            if (!termsAccepted.contains(user)) {
                reply.append("<TERMS>").append(escape(text(data.getElementsByTagName("terms").item(0)))).append("</TERMS>");
            }
            reply.append("<ACCOUNTS>");
            NodeList shares = member.getElementsByTagName("share");
            for (int i = 0; i < shares.getLength(); i++) {
                Element share = (Element) shares.item(i);
                reply.append("<ACCT><ACCTID>").append(share.getAttribute("id")).append("</ACCTID><TOKN>").append(deposit.id).append('-')
                        .append(share.getAttribute("id")).append("</TOKN><DISPLAYDESC>").append(share.getAttribute("desc")).append("</DISPLAYDESC></ACCT>");
            }
            reply.append("</ACCOUNTS><DEPMESSAGES>");
            NodeList messages = data.getElementsByTagName("depmessage");
            for (int i = 0; i < messages.getLength(); i++) {
                reply.append("<MSG><LOCALIZEDTEXT>").append(text(messages.item(i))).append("</LOCALIZEDTEXT></MSG>");
            }
            return status("0", "OK", reply.append("</DEPMESSAGES></RDC_RESPONSE>").toString());
        }
        Deposit deposit = deposits.get(pass.getOrDefault("DEPOSITID", ""));
        if (deposit == null || !deposit.user.equals(user) || !deposit.memberAccount.equals(account)) {
            return status("1005", "Unknown deposit.", "");
        }
        switch (action) {
            case "ACCEPT":
                termsAccepted.add(user);
                return status("0", "OK", "");
            case "UPLOAD": {
                byte[] image = form.getOrDefault("upload_file", "").getBytes(StandardCharsets.ISO_8859_1);
                if (image.length < 2 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
                    return status("1006", "The check image is not a JPEG picture.", "");
                }
                if ("F".equals(pass.get("FB"))) {
                    deposit.front = image;
                } else {
                    deposit.back = image;
                }
                return status("0", "OK", "");
            }
            case "DEPOSIT":
                return submit(deposit, member, pass);
            case "INFO": {
                StringBuilder reply = new StringBuilder("<RDC_RESPONSE><DEPOSITS>");
                DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
                for (Deposit each : deposits.values()) {
                    if (each.user.equals(user) && each.memberAccount.equals(account)) {
                        reply.append("<DEPOSIT><DEPOSITID>").append(each.id).append("</DEPOSITID><LASTUPDATE>").append(time.format(each.lastUpdate))
                                .append("</LASTUPDATE><AMOUNT>").append(dollars(each.cents)).append("</AMOUNT><ACCTID>").append(each.shareId)
                                .append("</ACCTID><RDCSTATUS>").append(each.status).append("</RDCSTATUS>");
                        if (each.status.equals("C")) {
                            reply.append("<TRANSACTIONRECEIPTNUMBER>").append(each.receipt).append("</TRANSACTIONRECEIPTNUMBER><TRANSACTIONTYPE>Mobile</TRANSACTIONTYPE><CURRENTAMOUNT>")
                                    .append(dollars(each.cents)).append("</CURRENTAMOUNT><ACCEPTEDBYDESCR>Auto review</ACCEPTEDBYDESCR><STATUSDESCR>Posted</STATUSDESCR><TRANSACTIONID>T")
                                    .append(each.id).append("</TRANSACTIONID><TRANSACTIONDTTM>").append(time.format(each.lastUpdate).replace(' ', 'T'))
                                    .append("</TRANSACTIONDTTM><ACCOUNTNUMBER>").append(each.shareId).append("</ACCOUNTNUMBER>");
                        }
                        reply.append("</DEPOSIT>");
                    }
                }
                return status("0", "OK", reply.append("</DEPOSITS></RDC_RESPONSE>").toString());
            }
            default:
                return status("1004", "Unknown request.", "");
        }
    }

    /**
     * Submits a deposit: F without both images or without an amount, R over the member's limit, B when an earlier
     * completed deposit has the same amount and front image (unless POSTAWAY=1), else C.
     */
    private String submit(Deposit deposit, Element member, Map<String, String> pass) {
        String share = pass.getOrDefault("ACCTID", "");
        if (!hasShare(member, share)) {
            return status("1008", "Unknown deposit account.", "");
        }
        deposit.shareId = share;
        try {
            deposit.cents = Long.parseLong(pass.getOrDefault("AMOUNT", ""));
        } catch (NumberFormatException e) {
            return status("1009", "The amount is not valid.", "");
        }
        deposit.lastUpdate = Instant.now();
        String code = "", risk = "";
        if (deposit.front == null || deposit.back == null) {
            deposit.status = "F";
            code = "IMG";
            risk = "Both sides of the check are needed.";
        } else if (deposit.cents <= 0) {
            deposit.status = "F";
            code = "AMOUNT";
            risk = "The amount must be more than zero.";
        } else if (deposit.cents > Math.round(Double.parseDouble(member.getAttribute("limit")) * 100)) {
            deposit.status = "R";
            code = "LIMIT";
            risk = "The amount is over your mobile deposit limit.";
        } else {
            deposit.status = "C";
            for (Deposit earlier : deposits.values()) {
                if (earlier != deposit && earlier.user.equals(deposit.user) && earlier.status.equals("C") && earlier.cents == deposit.cents
                        && Arrays.equals(earlier.front, deposit.front) && !"1".equals(pass.get("POSTAWAY"))) {
                    deposit.status = "B";
                    code = "DUP";
                    risk = "This check may already have been deposited (" + earlier.id + ").";
                }
            }
        }
        if (!deposit.status.equals("C")) {
            return status("0", "OK", "<RDC_RESPONSE><RDCSTATUS>" + deposit.status + "</RDCSTATUS><RESPONSECODE>" + code
                    + "</RESPONSECODE><RISKS><MSGTEXT>" + risk + "</MSGTEXT></RISKS></RDC_RESPONSE>");
        }
        deposit.receipt = "R" + (500000 + deposits.size());
        return status("0", "OK", "<RDC_RESPONSE><RDCSTATUS>C</RDCSTATUS><RESPONSECODE>0</RESPONSECODE><FUNDSAVAILABLE>Funds are available the next business day."
                + "</FUNDSAVAILABLE><HCURECEIPTMESSAGE></HCURECEIPTMESSAGE><MASKEDACCOUNTHOLDERNUMBER>xxxx" + deposit.memberAccount.substring(Math.max(0, deposit.memberAccount.length() - 2))
                + "</MASKEDACCOUNTHOLDERNUMBER><TRANSACTIONRECEIPTNUMBER>" + deposit.receipt + "</TRANSACTIONRECEIPTNUMBER></RDC_RESPONSE>");
    }

    private static boolean hasAccount(Element member, String number, String capability) {
        NodeList accounts = member.getElementsByTagName("account");
        for (int i = 0; i < accounts.getLength(); i++) {
            Element account = (Element) accounts.item(i);
            if (account.getAttribute("number").equals(number) && ("," + account.getAttribute("capabilities") + ",").contains("," + capability + ",")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasShare(Element member, String id) {
        NodeList shares = member.getElementsByTagName("share");
        for (int i = 0; i < shares.getLength(); i++) {
            if (((Element) shares.item(i)).getAttribute("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
                codesSent.put(user, String.format("%06d", new SecureRandom().nextInt(1000000)));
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
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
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
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString().replaceAll(">\\s+<", "><");
    }

    private static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
