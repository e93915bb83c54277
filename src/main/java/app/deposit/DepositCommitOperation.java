/*
 * Commits a completed deposit to the server on a background thread and reports the outcome through
 * an optional callback. The constructor counts a started request with NetworkManager, and the
 * finally block in run counts it finished on every exit from run. run checks the selected session
 * and the account state, opens an HTTPS connection and verifies the pinned certificate. It then
 * posts the session and deposit fields as a form separated by a generated boundary and hands the
 * reply to CommitResponseHandler. The handler writes the deposit id, disposition and message into
 * the shared DepositModel; run clears those before each request and reads them back for the
 * completion broadcast.
 */
package app.deposit;

import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;

import android.content.Intent;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class DepositCommitOperation implements Runnable {
    private final NetworkManager.OperationCallback callback;
    private final Deposit deposit;
    private final DepositModel config;

    /**
     * Collects the text of each element and records the deposit id, the disposition and the
     * message on the model. The first validation text that is not a passing status becomes the
     * error.
     */
    public class CommitResponseHandler extends DefaultHandler {
        /**
         * Name of the element being read, or null between elements; characters() only buffers text
         * while it is set.
         */
        private String currentElement;
        /**
         * Null until a failing validation section or a parse failure sets it; run treats any
         * non-null value as a failed commit.
         */
        public String error;
        private XMLReader reader;
        private StringBuilder textBuffer;

        /**
         * If the parser cannot be built, the failure is only printed and reader and textBuffer
         * stay null, so the later parse call records the resulting exception as the error.
         */
        public CommitResponseHandler() {
            try {
                this.reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                this.reader.setFeature("http://xml.org/sax/features/namespaces", true);
                this.reader.setContentHandler(this);
                // external entities resolve to nothing
                this.reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                this.textBuffer = new StringBuilder(2048);
                this.error = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * With debug logging on, the whole body is read as a single token, because \A matches only
         * at the start of input. That text is parsed and then logged. A parse or read failure is
         * recorded as the error.
         */
        public void parse(InputStream xml) {
            try {
                if (config.debugLogging) {
                    Scanner scanner = new Scanner(xml, "UTF-8").useDelimiter("\\A");
                    String raw = scanner.hasNext() ? scanner.next() : "";
                    StringBuilder rawResponse = new StringBuilder(raw);
                    xml.close();
                    this.reader.parse(new InputSource(new StringReader(rawResponse.toString())));
                    Log.d("RDCFramework", rawResponse.toString());
                    return;
                }
                // Without debug logging the stream goes straight to the parser, so no copy of the
                // body is kept.
                this.reader.parse(new InputSource(xml));
            } catch (Exception e) {
                // The text is the exception's toString, its class name plus message, which run
                // passes on as the failure message.
                this.error = String.valueOf(e);
                e.printStackTrace();
            }
        }

        @Override
        public void startDocument() {
            this.currentElement = null;
            this.textBuffer.setLength(0);
        }

        @Override
        public void endDocument() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Starting any element drops text gathered so far, so the buffer only ever holds text
            // of the innermost element; this also clears what the early returns in endElement
            // leave behind.
            this.currentElement = localName;
            this.textBuffer.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            int section = -1;
            try {
                switch (localName) {
                    case "DepositID":
                        // Text that is not a whole number throws NumberFormatException, which the
                        // catch below prints, leaving pendingDepositId at the 0 that run set.
                        config.pendingDepositId = Long.parseLong(this.textBuffer.toString());
                        return;
                    case "DepositDisposition":
                        config.depositDisposition = this.textBuffer.toString();
                        // Only the exact text Held for Review counts, and it raises the held count
                        // by one, for example from 2 to 3.
                        if (this.textBuffer.toString().equals("Held for Review")) {
                            int pendingDeposits = config.heldDepositCount.getValue() + 1;
                            config.heldDepositCount.postValue(pendingDeposits);
                        }
                        return;
                    case "DepositDispositionMessage":
                        config.dispositionMessage = this.textBuffer.toString();
                        return;
                    default:
                        // Any other element whose text is OK, Passed or Not Tested is a passing
                        // status and is ignored.
                        if (this.textBuffer.toString().equals("OK") || this.textBuffer.toString().equals("Passed") || this.textBuffer.toString().equals("Not Tested")) {
                            return;
                        }
                        // Only these four section names can set the error; any other element is
                        // dropped. Each failing section overwrites the error, so with two failures
                        // the later one is reported; for example InputValidation with text Amount
                        // too large sets error to Amount too large.
                        switch (localName) {
                            case "LoginValidation":
                                section = 0;
                                break;
                            case "InputValidation":
                                section = 1;
                                break;
                            case "SystemError":
                                section = 2;
                                break;
                            case "PreProcessing":
                                section = 3;
                                break;
                        }
                        if (section == 0 || section == 1 || section == 2 || section == 3) {
                            this.error = this.textBuffer.toString();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached from the default case and from caught exceptions; the three named cases
            // return before this, and the next startElement clears their leftovers.
            this.currentElement = null;
            this.textBuffer.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (this.currentElement != null) {
                this.textBuffer.append(ch, start, length);
            }
        }
    }

    /**
     * The request is counted as started when the operation is created rather than when run begins;
     * run's finally block lowers the count.
     */
    DepositCommitOperation(Deposit deposit, NetworkManager.OperationCallback callback) {
        this.deposit = deposit;
        this.callback = callback;
        this.config = DepositModel.getInstance();
        NetworkManager.getInstance().onRequestStarted();
    }

    @Override
    public void run() {
        try {
            // With no deposit or no session, run returns without calling the callback, though
            // finally still counts the request finished.
            AuthSession authSession = this.config.getSelectedDeposit().getValue();
            if (this.deposit == null || authSession == null) {
                return;
            }
            URLConnection connection;
            // Clears the previous commit's results under the DepositModel class lock so they are
            // not reported for this one; a reply without a DepositID element leaves the id at 0.
            synchronized (DepositModel.class) {
                this.config.pendingDepositId = 0;
                this.config.depositDisposition = null;
                this.config.dispositionMessage = null;
            }
            // The deposit must also be complete here; any failed check reports Invalid state
            // before any network work starts.
            if (this.config.accountStatus != DepositModel.AccountStatus.REGISTERED || !authSession.isValid() || !this.deposit.isComplete()) {
                if (this.callback != null) {
                    this.callback.onFailure(new Exception("Invalid state"));
                }
                return;
            }
            String boundary = FormRequestWriter.createBoundary();
            // The URL is the server base, a slash, then the path configured for the commit
            // setting.
            String url = String.format("%s/%s", this.config.serverURL, this.config.getSettingUrl("RDC_SETTING_URL_DEPOSIT_COMMIT"));
            connection = FormRequestWriter.openConnection(new URL(url));
            connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(boundary));
            // Connect and check the pinned certificate before the session fields are written. The
            // cast below throws for a connection that is not HTTPS. The outer catch reports that as
            // a failure.
            connection.connect();
            if (!NetworkManager.getInstance().checkCertificatePinning((HttpsURLConnection) connection)) {
                if (this.callback != null) {
                    this.callback.onFailure(new Exception("Certificate pinning error"));
                }
                return;
            }
            FormRequestWriter writer = new FormRequestWriter(connection.getOutputStream(), boundary);
            writer.addField("requestor", authSession.requestor);
            writer.addField("session", authSession.session);
            writer.addField("timestamp", Long.toString(authSession.timestamp));
            writer.addField("routing", authSession.routing);
            writer.addField("member", authSession.member);
            writer.addField("account", authSession.account);
            writer.addField("accountType", Integer.toString(authSession.accountType));
            writer.addField("MAC", authSession.mac);
            // Locale.US keeps a dot as the decimal separator; an amount of 12.5 is sent as 12.50.
            writer.addField("amount", String.format(Locale.US, "%.2f", this.deposit.getAmount()));
            writer.addField("deposit_id", String.format(Locale.US, "%d", this.deposit.header.getDepositId()));
            writer.addField("mode", this.config.testMode ? "test" : "prod");
            // screens smaller than the large size class report source 3, others 5
            writer.addField("source", (this.config.getContext().getResources().getConfiguration().screenLayout & 15) < 3 ? "3" : "5");
            // The memo field is added only when the memo is non-null and non-empty.
            String memo = this.deposit.header.getMemo();
            if (memo != null && memo.length() > 0) {
                writer.addField("memo", memo);
            }
            writer.finish();
            writer.close();
            // Thread.interrupted also clears the interrupt flag; the check comes after the body is
            // written but before the reply is read.
            if (Thread.interrupted()) {
                if (this.callback != null) {
                    this.callback.onFailure(new Exception("Thread interrupted"));
                }
                return;
            }
            // Reading the input stream waits for the server's reply; an error status or I/O
            // failure throws and is reported by the outer catch.
            InputStream in = connection.getInputStream();
            if (this.config.debugLogging) {
                Log.d("RDCFramework", String.format("DepositCommitOperation: post %s", connection.getURL().toString()));
            }
            CommitResponseHandler handler = new CommitResponseHandler();
            // Parsing fills pendingDepositId, depositDisposition and dispositionMessage on the
            // model as the matching elements close.
            handler.parse(in);
            connection.getInputStream().close();
            if (handler.error != null) {
                if (this.callback != null) {
                    this.callback.onFailure(new Exception(handler.error));
                }
                return;
            }
            if (this.callback != null) {
                this.callback.onSuccess();
            }
            // The broadcast is sent only after onSuccess and is limited to this app's package; it
            // carries the id and disposition the handler just stored.
            Intent commitComplete = new Intent("com.alvetec.deposit.CommitComplete");
            commitComplete.setPackage(this.config.getContext().getPackageName());
            commitComplete.putExtra("depositId", this.config.pendingDepositId);
            commitComplete.putExtra("depositDisposition", this.config.depositDisposition);
            this.config.getContext().sendBroadcast(commitComplete);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (this.callback != null) {
                this.callback.onFailure(e);
            }
        } finally {
            NetworkManager.getInstance().onRequestFinished();
        }
    }
}
