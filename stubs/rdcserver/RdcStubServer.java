/*
 * STAND-IN for the remote-deposit-capture (RDC) server, which can't be had here. A small working
 * replacement of the eleven rdc/api/v2/*.ashx operations over HTTPS on the loopback address, with
 * real state kept in memory: registration per member (unregistered, end-user agreement, accepted),
 * open deposits with their items, amounts and images, commits with a disposition and a reference
 * number, history rows, report PDFs served back, and the held-for-review delete. Business errors
 * come back as 200 with the error elements the app's parsers read.
 *
 * It makes its own certificate with the JDK's keytool and adds it to the trust store that the JVM
 * is told to use (-Djavax.net.ssl.trustStore), so runs and tests trust it without code in the app.
 */
package rdcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RdcStubServer {
    public static final String REGISTERED = "OK";
    public static final String PENDING = "User Registration Pending Approval";
    public static final String UNREGISTERED = "User Not Registered";
    public static final String DISABLED = "User Registration Disabled";
    private static final String PASSWORD = "changeit";

    /** Settings the server hands out with the registration reply. */
    public double depositLimit = 5000;
    public double reviewThreshold = 2500;
    public boolean allowOverLimit = false;
    public boolean enableMemo = true;
    public boolean approvalRequired = false;
    public String visionUrl = "";
    public String apiKey = "";
    public String endorsement = "FOR MOBILE DEPOSIT ONLY";
    public int endorsementThreshold = 70;

    public static class Item {
        public double amount;
        public byte[] front, frontColor, back, backColor;
        /** The check's standing flags, reported on every update: usability of each side, possible duplicate, endorsement. */
        public String frontUsability, duplicate, backUsability, endorsement = "Not Tested";
    }

    static class OpenDeposit {
        final String member;
        final Map<Long, Item> items = new LinkedHashMap<>();
        OpenDeposit(String member) { this.member = member; }
    }

    public static class HistoryRow {
        public long depositId;
        public String status, accountNumber, memo, notes = "";
        public int items;
        public double amount;
        public long released;
    }

    private final Map<String, String> registration = new HashMap<>();
    private final Map<Long, OpenDeposit> deposits = new HashMap<>();
    private final Map<String, List<HistoryRow>> history = new HashMap<>();
    private final Map<String, String> frontHashes = new HashMap<>();
    private final Map<Long, byte[]> reports = new HashMap<>();
    private long nextDepositId = 1001;
    private HttpsServer server;

    public synchronized String statusOf(String member) {
        return registration.getOrDefault(member, UNREGISTERED);
    }

    public synchronized void setStatus(String member, String status) {
        registration.put(member, status);
    }

    public synchronized List<HistoryRow> historyOf(String member) {
        return new ArrayList<>(history.getOrDefault(member, new ArrayList<>()));
    }

    public synchronized List<Item> itemsOf(long depositId) {
        return new ArrayList<>(deposits.get(depositId).items.values());
    }

    /** Starts on a free loopback port; the base URL is the deposit framework's serverURL. */
    public String start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore == null) {
            throw new IllegalStateException("Set -Djavax.net.ssl.trustStore so that clients trust the stand-in server");
        }
        File keys = new File(new File(trustStore).getParentFile(), "rdc-stub-server.p12");
        if (!keys.exists()) {
            keys.getParentFile().mkdirs();
            File cert = new File(keys.getParentFile(), "rdc-stub-server.cer");
            keytool("-genkeypair", "-alias", "rdc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "rdc", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "rdc-stub", "-file", cert.getPath(),
                    "-keystore", trustStore, "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/rdc/report/")) {
                byte[] pdf;
                synchronized (this) {
                    pdf = reports.get(Long.parseLong(path.replaceAll("\\D", "")));
                }
                reply(exchange, pdf == null ? 404 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
                return;
            }
            Map<String, byte[]> form = parseForm(exchange);
            String xml;
            synchronized (this) {
                xml = operation(path.substring(path.lastIndexOf('/') + 1), form);
            }
            if (xml == null) {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String operation(String name, Map<String, byte[]> form) throws Exception {
        String member = text(form, "member");
        for (String field : new String[] { "requestor", "session", "timestamp", "routing", "member", "account", "MAC" }) {
            if (text(form, field).isEmpty()) {
                return "<Reply><UserValidation><InputValidation>Missing " + field + "</InputValidation></UserValidation></Reply>";
            }
        }
        switch (name) {
            case "dep_regquery.ashx":
                return registrationReply(member, true);
            case "dep_reggeteua.ashx":
                return "<Reply>" + validation(member) + "<EUAContents>" + html("End-User Agreement",
                        "By accepting you agree to deposit only checks payable to you, endorsed " + endorsement
                                + ", and to keep each check for 30 days.") + "</EUAContents></Reply>";
            case "dep_regaccept.ashx":
                if (statusOf(member).equals(UNREGISTERED)) {
                    setStatus(member, approvalRequired ? PENDING : REGISTERED);
                }
                return registrationReply(member, false);
            case "dep_init.ashx":
                return init(member, form);
            case "dep_item_update.ashx":
                return itemUpdate(member, form);
            case "dep_item_delete.ashx":
            case "dep_submitqueuedelete.ashx": {
                OpenDeposit deposit = openDeposit(member, form);
                if (deposit == null) {
                    return "<Reply><LoginValidation>Unknown deposit</LoginValidation></Reply>";
                }
                if (name.equals("dep_item_delete.ashx")) {
                    deposit.items.remove(Long.parseLong(text(form, "item_id")));
                } else {
                    deposits.remove(Long.parseLong(text(form, "deposit_id")));
                }
                return "<Reply><Success>OK</Success></Reply>";
            }
            case "dep_commit.ashx":
                return commit(member, form);
            case "dep_historyaudit.ashx": {
                StringBuilder xml = new StringBuilder("<History>");
                for (HistoryRow row : history.getOrDefault(member, new ArrayList<>())) {
                    xml.append("<Deposit><Deposit_ID>").append(row.depositId).append("</Deposit_ID><Deposit_Status>")
                            .append(row.status).append("</Deposit_Status><Account_Number>").append(escape(row.accountNumber))
                            .append("</Account_Number><Items>").append(row.items).append("</Items><Amount>")
                            .append(money(row.amount)).append("</Amount><Release_Timestamp_UTC>").append(row.released)
                            .append("</Release_Timestamp_UTC><Admin_Release_Timestamp_UTC></Admin_Release_Timestamp_UTC><Memo>")
                            .append(escape(row.memo)).append("</Memo><Notes>").append(escape(row.notes)).append("</Notes></Deposit>");
                }
                return xml.append("</History>").toString();
            }
            case "dep_reviewreport.ashx":
            case "dep_historyreport.ashx": {
                HistoryRow row = historyRow(member, form);
                boolean review = name.equals("dep_reviewreport.ashx");
                if (row == null || review != row.status.equals("Held for Review")) {
                    return "<Report><Error>No report for this deposit</Error></Report>";
                }
                reports.put(row.depositId, reportPdf(row));
                return "<Report><URL>" + baseUrl() + "/rdc/report/" + row.depositId + ".pdf</URL></Report>";
            }
            case "dep_reviewdelete.ashx": {
                HistoryRow row = historyRow(member, form);
                if (row == null || !row.status.equals("Held for Review")) {
                    return "<Reply><Error>The deposit is not held for review</Error></Reply>";
                }
                row.status = "Deleted";
                row.notes = "Deleted by the member while held for review.";
                return "<Reply><Deleted>" + row.depositId + "</Deleted></Reply>";
            }
            default:
                return null;
        }
    }

    private String validation(String member) {
        return "<UserValidation><LoginValidation>" + statusOf(member) + "</LoginValidation><InputValidation>OK</InputValidation></UserValidation>";
    }

    private String registrationReply(String member, boolean settings) {
        StringBuilder xml = new StringBuilder("<Registration>").append(validation(member));
        if (settings) {
            long held = history.getOrDefault(member, new ArrayList<>()).stream().filter(r -> r.status.equals("Held for Review")).count();
            xml.append("<Settings><DepositLimit>").append(money(depositLimit)).append("</DepositLimit><SubmittedDeposits>")
                    .append(held).append("</SubmittedDeposits><Allow_Deposits_Over_Limit>").append(allowOverLimit)
                    .append("</Allow_Deposits_Over_Limit><Enable_Memo>").append(enableMemo).append("</Enable_Memo><Vision_URL>")
                    .append(escape(visionUrl)).append("</Vision_URL><API_Key>").append(escape(apiKey))
                    .append("</API_Key><Endorsements Threshold=\"").append(endorsementThreshold).append("\"><Endorsement>")
                    .append(escape(endorsement)).append("</Endorsement></Endorsements></Settings>");
        }
        String status = statusOf(member);
        if (status.equals(PENDING)) {
            xml.append("<PendingContents>").append(html("Registration pending", "Your registration is waiting for approval.")).append("</PendingContents>");
        } else if (status.equals(DISABLED)) {
            xml.append("<DeniedContents>").append(html("Registration disabled", "Mobile deposit is not available for this membership.")).append("</DeniedContents>");
        }
        return xml.append("</Registration>").toString();
    }

    private OpenDeposit openDeposit(String member, Map<String, byte[]> form) {
        OpenDeposit deposit = deposits.get(parseLong(text(form, "deposit_id")));
        return deposit != null && deposit.member.equals(member) ? deposit : null;
    }

    private HistoryRow historyRow(String member, Map<String, byte[]> form) {
        long id = parseLong(text(form, "deposit_id"));
        for (HistoryRow row : history.getOrDefault(member, new ArrayList<>())) {
            if (row.depositId == id) {
                return row;
            }
        }
        return null;
    }

    private String init(String member, Map<String, byte[]> form) {
        String head = "<Init><LoginValidation>" + statusOf(member) + "</LoginValidation><InputValidation>OK</InputValidation>";
        if (!statusOf(member).equals(REGISTERED)) {
            return head + "</Init>";
        }
        long id = parseLong(text(form, "deposit_id"));
        OpenDeposit deposit = openDeposit(member, form);
        if (deposit == null) {
            id = nextDepositId++;
            deposit = new OpenDeposit(member);
            deposits.put(id, deposit);
        }
        StringBuilder xml = new StringBuilder(head).append("<Deposit_ID>").append(id).append("</Deposit_ID><Items>");
        for (Map.Entry<Long, Item> entry : deposit.items.entrySet()) {
            Item item = entry.getValue();
            xml.append("<Item><Item_ID>").append(entry.getKey()).append("</Item_ID><Amount>").append(money(item.amount))
                    .append("</Amount><hasFrontImage>").append(item.front != null ? 1 : 0).append("</hasFrontImage><hasBackImage>")
                    .append(item.back != null ? 1 : 0).append("</hasBackImage></Item>");
        }
        return xml.append("</Items></Init>").toString();
    }

    private String itemUpdate(String member, Map<String, byte[]> form) throws Exception {
        OpenDeposit deposit = openDeposit(member, form);
        if (!statusOf(member).equals(REGISTERED) || deposit == null) {
            return "<ItemUpdate><InputValidation>Unknown deposit</InputValidation></ItemUpdate>";
        }
        long itemId = Long.parseLong(text(form, "item_id"));
        Item item = deposit.items.computeIfAbsent(itemId, k -> new Item());
        item.amount = Double.parseDouble(text(form, "amount"));
        StringBuilder xml = new StringBuilder("<ItemUpdate><LoginValidation>OK</LoginValidation><InputValidation>OK</InputValidation><PreProcessing>OK</PreProcessing>");
        byte[] front = form.get("image");
        if (front != null && front.length > 0) {
            item.front = front;
            item.frontColor = form.get("imageColor");
            item.frontUsability = usable(front) ? "Passed" : "Failed";
            String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(front));
            String owner = text(form, "deposit_id") + "/" + itemId;
            String seen = frontHashes.putIfAbsent(member + ":" + hash, owner);
            item.duplicate = seen == null || seen.equals(owner) ? "Passed" : "Failed";
        }
        byte[] back = form.get("imageBack");
        if (back != null && back.length > 0) {
            item.back = back;
            item.backColor = form.get("imageColorBack");
            item.backUsability = usable(back) ? "Passed" : "Failed";
            // the app's own endorsement test: 2 passed, 1 failed, 0 not tested
            String tested = text(form, "iurearendorsement");
            item.endorsement = tested.equals("2") ? "Passed" : tested.equals("1") ? "Failed" : "Not Tested";
        }
        if (item.front != null) {
            xml.append("<FrontImageUsability>").append(item.frontUsability).append("</FrontImageUsability><DupSuspectUsability>")
                    .append(item.duplicate).append("</DupSuspectUsability>");
        }
        if (item.back != null) {
            xml.append("<BackImageUsability>").append(item.backUsability).append("</BackImageUsability><EndorsementUsability>")
                    .append(item.endorsement).append("</EndorsementUsability>");
        }
        return xml.append("</ItemUpdate>").toString();
    }

    /** A usable check image decodes and lies in landscape, as a check does. */
    private static boolean usable(byte[] image) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        return decoded != null && decoded.getWidth() > decoded.getHeight();
    }

    private String commit(String member, Map<String, byte[]> form) {
        OpenDeposit deposit = openDeposit(member, form);
        if (!statusOf(member).equals(REGISTERED) || deposit == null) {
            return "<Commit><InputValidation>Unknown deposit</InputValidation></Commit>";
        }
        double total = 0;
        for (Item item : deposit.items.values()) {
            if (item.front == null || item.back == null || item.amount <= 0) {
                return "<Commit><InputValidation>The deposit has an incomplete check</InputValidation></Commit>";
            }
            total += item.amount;
        }
        if (deposit.items.isEmpty() || Math.abs(total - parseDouble(text(form, "amount"))) > 0.005) {
            return "<Commit><InputValidation>The deposit total does not match its checks</InputValidation></Commit>";
        }
        if (total > depositLimit && !allowOverLimit) {
            return "<Commit><InputValidation>The deposit is over the limit</InputValidation></Commit>";
        }
        long id = parseLong(text(form, "deposit_id"));
        deposits.remove(id);
        HistoryRow row = new HistoryRow();
        row.depositId = id;
        row.status = total > reviewThreshold ? "Held for Review" : "Accepted";
        row.accountNumber = text(form, "account");
        row.items = deposit.items.size();
        row.amount = total;
        row.memo = text(form, "memo");
        row.released = System.currentTimeMillis() / 1000;
        history.computeIfAbsent(member, k -> new ArrayList<>()).add(0, row);
        String message = row.status.equals("Accepted") ? "Your deposit of " + money(total) + " has been accepted."
                : "Your deposit of " + money(total) + " will be reviewed before it is credited.";
        return "<Commit><LoginValidation>OK</LoginValidation><InputValidation>OK</InputValidation><DepositID>" + id
                + "</DepositID><DepositDisposition>" + row.status + "</DepositDisposition><DepositDispositionMessage>"
                + escape(message) + "</DepositDispositionMessage></Commit>";
    }

    /** A one-page PDF listing the deposit. */
    private static byte[] reportPdf(HistoryRow row) {
        String text = "BT /F1 14 Tf 72 720 Td (Deposit report #" + row.depositId + ") Tj 0 -24 Td (Status: " + row.status
                + ") Tj 0 -24 Td (Checks: " + row.items + "  Amount: " + money(row.amount) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String html(String title, String body) {
        String page = "<html><body><h2>" + title + "</h2><p>" + body + "</p></body></html>";
        return Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8));
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static long parseLong(String text) {
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    private static double parseDouble(String text) {
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> parseForm(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            return form;
        }
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
            form.put(name, content.toByteArray());
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
