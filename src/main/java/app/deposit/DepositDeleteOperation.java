/*
 * Asks the server to delete a deposit on a background thread and reports the result through an
 * optional callback. The constructor counts a started request with NetworkManager, and the finally
 * block in run counts it finished. run checks the account state, the session and the interrupt
 * flag, connects over HTTPS and verifies the pinned certificate. It then posts the session fields
 * and the deposit id and lets DeleteResponseHandler decide the outcome. The reply counts as a
 * success only if a Success element closes in it.
 */
package app.deposit;

import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;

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

public class DepositDeleteOperation implements Runnable {
    private final NetworkManager.OperationCallback callback;
    private final Deposit deposit;
    private final DepositModel config;

    /**
     * Static handler that takes the DepositModel directly. Only the names of elements
     * matter here. Their text is never read.
     */
    public static class DeleteResponseHandler extends DefaultHandler {
        /**
         * Set while inside an element; characters() buffers text only while it is non-null.
         */
        private String currentElement;
        private DepositModel config;
        /**
         * Stays false unless a Success element closes; run reports Invalid state while it is still
         * false.
         */
        public boolean success = false;
        private XMLReader reader;
        private StringBuilder textBuffer;

        /**
         * The model is read here because the handler is static. A failed setup is only printed and
         * leaves reader null, so parse later prints a NullPointerException and success stays
         * false.
         */
        public DeleteResponseHandler() {
            try {
                this.config = DepositModel.getInstance();
                this.reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                this.reader.setFeature("http://xml.org/sax/features/namespaces", true);
                this.reader.setContentHandler(this);
                // external entities resolve to nothing
                this.reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                this.textBuffer = new StringBuilder(2048);
                this.success = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * With debug logging on, the whole body is read into one string, parsed, then logged;
         * otherwise the stream is parsed directly. A parse failure is only printed, so a Success
         * element that closed before a broken tail still counts.
         */
        public void parse(InputStream xml) {
            try {
                if (this.config.debugLogging) {
                    Scanner scanner = new Scanner(xml, "UTF-8").useDelimiter("\\A");
                    String raw = scanner.hasNext() ? scanner.next() : "";
                    StringBuilder rawResponse = new StringBuilder(raw);
                    xml.close();
                    this.reader.parse(new InputSource(new StringReader(rawResponse.toString())));
                    Log.d("RDCFramework", rawResponse.toString());
                    return;
                }
                this.reader.parse(new InputSource(xml));
            } catch (Exception e) {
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
            this.currentElement = localName;
            this.textBuffer.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            int section = -1;
            try {
                // Elements not listed keep section -1 and fall through the second switch
                // untouched.
                switch (localName) {
                    case "LoginValidation":
                        section = 3;
                        break;
                    case "InputValidation":
                        section = 1;
                        break;
                    case "SystemError":
                        section = 2;
                        break;
                    case "PreProcessing":
                        section = 4;
                        break;
                    case "Success":
                        section = 0;
                        break;
                }
                // A Success element sets success. The other sections only log a warning with the
                // element name, so an error reply leaves success false.
                switch (section) {
                    case 0:
                        this.success = true;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        Log.w("RDCFramework", String.format("DepositDeleteOperation: %s", localName));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared after each element so text between elements is not buffered.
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
     * The request is counted as started when the operation is created; run's finally block counts
     * it finished.
     */
    DepositDeleteOperation(Deposit deposit, NetworkManager.OperationCallback callback) {
        this.deposit = deposit;
        this.callback = callback;
        this.config = DepositModel.getInstance();
        NetworkManager.getInstance().onRequestStarted();
    }

    @Override
    public void run() {
        try {
            // A missing deposit or session returns at once with no callback; finally still counts
            // the request finished.
            AuthSession authSession = this.config.getSelectedDeposit().getValue();
            if (this.deposit == null || authSession == null) {
                return;
            }
            URLConnection connection;
            // Unlike commit, the deposit is not checked for completeness here; a failed session or
            // account check reports Invalid state.
            if (this.config.accountStatus != DepositModel.AccountStatus.REGISTERED || !authSession.isValid()) {
                if (this.callback != null) {
                    this.callback.onFailure(new Exception("Invalid state"));
                }
            } else if (Thread.interrupted()) {
                if (this.callback != null) {
                    this.callback.onFailure(new Exception("Thread interrupted"));
                }
            } else {
                String boundary = FormRequestWriter.createBoundary();
                String url = String.format("%s/%s", this.config.serverURL, this.config.getSettingUrl("RDC_SETTING_URL_DEPOSIT_DELETE"));
                connection = FormRequestWriter.openConnection(new URL(url));
                connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(boundary));
                // Connect and check the pinned certificate before the session fields are written.
                connection.connect();
                // The cast throws for a connection that is not HTTPS, and the outer catch reports
                // that as a failure.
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
                writer.addField("MAC", authSession.mac);
                // Locale.US with %d gives plain digits, for example 1042.
                writer.addField("deposit_id", String.format(Locale.US, "%d", this.deposit.header.getDepositId()));
                writer.finish();
                writer.close();
                // Waits for the reply; an error status or I/O failure throws into the outer catch.
                InputStream in = connection.getInputStream();
                if (this.config.debugLogging) {
                    Log.d("RDCFramework", String.format("DepositDeleteOperation: post %s", connection.getURL().toString()));
                }
                DeleteResponseHandler handler = new DeleteResponseHandler();
                handler.parse(in);
                connection.getInputStream().close();
                if (this.callback != null) {
                    // A reply in which no Success element closed, including an empty one, is
                    // reported as Invalid state.
                    if (handler.success) {
                        this.callback.onSuccess();
                    } else {
                        this.callback.onFailure(new Exception("Invalid state"));
                    }
                }
                return;
            }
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
