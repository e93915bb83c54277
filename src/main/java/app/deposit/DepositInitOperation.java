/*
 * Opens a deposit on the server and brings the server's item list in line with the local deposit.
 * run posts the selected session's fields and the deposit id as a multipart form over a
 * certificate-pinned HTTPS connection. It then feeds the XML reply to the inner
 * InitResponseHandler, which collects one field map per Item element, stores the server's deposit
 * id on the deposit and records any error. Only when parsing leaves no error does run update the
 * model and call reconcileItems, which queues item updates or deletes through NetworkManager. The
 * constructor and run's finally block pair onRequestStarted with onRequestFinished.
 */
package app.deposit;

import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ScanPage;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DepositInitOperation initialises a deposit on the server and reconciles its items
 */
class DepositInitOperation implements Runnable {
    /**
     * The local deposit being opened; a null deposit makes run fail with "Invalid state" before
     * any network work.
     */
    private final Deposit     deposit;
    private final DepositModel config;
    private final NetworkManager.OperationCallback callback;

    /**
     * The request is counted as started at construction, so the matching onRequestFinished in
     * run's finally balances it only when the operation is actually run.
     */
    DepositInitOperation(Deposit deposit, NetworkManager.OperationCallback callback) {
        this.deposit = deposit;
        this.callback = callback;
        this.config = DepositModel.getInstance();
        NetworkManager.getInstance().onRequestStarted();
    }

    @Override
    public void run() {
        // Every exit, including the early returns below, passes through the finally block that
        // ends the request.
        try {
            // The session comes from the currently selected deposit, not from the deposit passed
            // in.
            AuthSession auth      = config.getSelectedDeposit().getValue();

            // A missing deposit or session is an invalid state too.
            if (deposit == null || auth == null || config.accountStatus != DepositModel.AccountStatus.REGISTERED || !auth.isValid()) {
                if (callback != null) callback.onFailure(new Exception("Invalid state"));
                return;
            }

            // check for thread interruption
            if (Thread.interrupted()) {
                // Thread.interrupted also clears the interrupt flag, so the interrupt is consumed
                // by this check.
                if (callback != null) callback.onFailure(new Exception("Thread interrupted"));
                return;
            }

            // The same boundary string goes into both the Content-Type header and the writer, so
            // the server can split the form parts.
            String boundary = FormRequestWriter.createBoundary();

            // The endpoint is the server base URL and the configured deposit-init path joined by a
            // single slash.
            String sUrl = String.format("%s/%s",
                                        config.serverURL,
                        config.getSettingUrl("RDC_SETTING_URL_DEPOSIT_INIT"));
            URL         url  = new URL(sUrl);
            URLConnection post = FormRequestWriter.openConnection(url);
            post.setRequestProperty("Content-Type", FormRequestWriter.contentType(boundary));

            // Connect and check the pinned certificate before the session fields are written.
            post.connect();

            // The cast assumes an HTTPS URL; a plain HTTP connection throws ClassCastException,
            // which the outer catch reports through onFailure.
            if(!NetworkManager.getInstance().checkCertificatePinning((HttpsURLConnection)post)) {
                if (callback != null) callback.onFailure(new Exception("Certificate pinning error"));
                return;
            }

            // write the request parameters to the POST
            OutputStream      outStream = post.getOutputStream();
            FormRequestWriter writer    = new FormRequestWriter(outStream, boundary);
            writer.addField("requestor", auth.requestor);
            writer.addField("session",   auth.session);
            writer.addField("timestamp", Long.toString(auth.timestamp));
            writer.addField("routing",   auth.routing);
            writer.addField("member",    auth.member);
            writer.addField("account",   auth.account);
            writer.addField("MAC",       auth.mac);
            // testMode selects test mode on the server.
            writer.addField("mode",      config.testMode ? "test" : "prod");

            // The low four bits of screenLayout hold Android's screen size class; values below 3
            // (undefined, small, normal) send source "3", while large and xlarge send "5".
            int screenLayout = config.getContext().getResources().getConfiguration().screenLayout & 15;
            writer.addField("source", ((screenLayout < 3) ? "3":"5"));

            // Locale.US keeps the digits ASCII whatever the device locale is.
            writer.addField("deposit_id", String.format(Locale.US, "%d", deposit.getId()));
            // The form is finished and closed before the response is read, so the whole body is sent
            // first.
            writer.finish();
            writer.close();

            // parse XML response
            InputStream                inputStream    = post.getInputStream();

            if (config.debugLogging)
                Log.d("RDCFramework", String.format("DepositInitOperation: post %s", post.getURL().toString()));

            // The handler is an inner class, so it reads this operation's deposit and config and
            // writes the server's deposit id into the deposit while parsing.
            InitResponseHandler init                   = new InitResponseHandler();
            // parseStream catches its own errors and records a failed parse in error.
            init.parseStream(inputStream);
            post.getInputStream().close();

            // error is set either by a parse exception or by a LoginValidation or InputValidation
            // element whose text is not OK; in both cases the model is left untouched.
            if (init.error != null) {
                if (callback != null) callback.onFailure(new Exception(init.error));
                return;
            }

            // update deposit info
            config.updateDeposit(deposit);
            init.reconcileItems();

            if (callback != null) callback.onSuccess();

        } catch(Exception ex) {
            ex.printStackTrace();
            if (callback != null) callback.onFailure(ex);
        }  finally {
            NetworkManager.getInstance().onRequestFinished();
        }
    }

    /**
     * Turns the SAX events of the init reply into state: each Item element becomes a HashMap with
     * the keys itemId, amount, hasFrontImage and hasBackImage, holding raw strings and stored in
     * items in document order. A failure while building the parser is only printed; if it happens
     * before parser is set, parseStream later records the resulting NullPointerException in error.
     */
    public class InitResponseHandler extends DefaultHandler {
        private XMLReader                   parser;            // XML parser
        private StringBuilder               textBuffer;        // XML element text
        private String                      currentElement;
        private final ArrayList<HashMap>    items = new ArrayList<>();
        public  String                      error;             // if non-null, the server reported an error
        /**
         * The map of the Item currently open; startElement replaces it for each new Item, and
         * endElement adds it to items when that Item closes.
         */
        HashMap itemFields;

        public InitResponseHandler() {
            try{
                // get SAX parser
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser saxParser = factory.newSAXParser();
                parser = saxParser.getXMLReader();
                parser.setContentHandler(this);
                textBuffer = new StringBuilder(2048);
                error = null;
                // refuse external entities in the server response
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Debug mode reads the whole body into a string first so it can be both parsed and logged;
         * otherwise the stream goes straight to the parser. Any exception becomes the error text
         * through String.valueOf, which gives the exception class name and message.
         */
        public void parseStream(InputStream inputStream) {
            try {

                if (config.debugLogging) {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole stream as one token; an empty body gives "".
                    Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
                    StringBuilder theString = new StringBuilder(scanner.hasNext() ? scanner.next() : "");
                    inputStream.close();

                    parser.parse(new InputSource(new StringReader(theString.toString())));
                    Log.d("RDCFramework", theString.toString());
                }
                else {
                    parser.parse(new InputSource(inputStream));
                }
            }
            catch(Exception e){
                error = String.valueOf(e);
                e.printStackTrace();
            }
        }

        /**
         * Picks one of three sync paths by comparing the server's item count with deposit.items.
         * It does nothing when the deposit or selected session is missing or the deposit is not
         * valid.
         */
        public void reconcileItems() {
            AuthSession auth = config.getSelectedDeposit().getValue();

            if (deposit == null || auth == null || !deposit.isValid()) {
                return;
            }

            // With no items on the server and exactly one local item, that item is sent only if it
            // carries an original size or a positive paper width.
            if (items.size() == 0 && deposit.items.size() == 1) {
                ScanPage localItem = deposit.items.get(0);
                if (localItem.hasOriginalSize() || localItem.getPaperWidth() > 0) {
                    if (config.debugLogging)
                        Log.d("RDCFramework", String.format("DepositInitOperation sync:update: %s", localItem.toString()));
                    NetworkManager.getInstance().sendDepositItemUpdate(deposit, localItem,
                            DepositItemUpdateOperation.ImageMode.ALL, null);
                }
            } else if (deposit.items.size() != items.size() && deposit.items.size() != items.size() + 1) {
                // out of sync - push local items, then delete remote items that no longer exist locally
                for (ScanPage localItem : deposit.items) {
                    // This branch runs when the local count is neither equal to the server count
                    // nor exactly one more, e.g. 4 local against 2 remote; each local item with a
                    // size, an original size or a positive paper width is sent in full.
                    if (localItem.hasSize() || localItem.hasOriginalSize() || localItem.getPaperWidth() > 0) {
                        if (config.debugLogging)
                            Log.d("RDCFramework", String.format("DepositInitOperation sync:update2: %s", localItem.toString()));
                        NetworkManager.getInstance().sendDepositItemUpdate(deposit, localItem,
                                DepositItemUpdateOperation.ImageMode.ALL, null);
                    }
                }
                // Then each server item whose itemId has no local match is deleted on the server,
                // using a new ScanPage built from the session member and that id.
                for (HashMap remoteItem : items) {
                    // Long.parseLong throws on a missing or non-numeric itemId, which ends the
                    // whole reconcile.
                    long        itemId = Long.parseLong((String) remoteItem.get("itemId"));
                    ScanPage localItem = (ScanPage) deposit.findItem(itemId);
                    if (localItem == null) {
                        if (config.debugLogging)
                            Log.d("RDCFramework", String.format("DepositInitOperation sync:remote delete %d", itemId));
                        NetworkManager.getInstance().sendDepositItemDelete(deposit, new ScanPage(auth.member, itemId, 0 , 0), null);
                    }
                }
            } else {
                // update the first remote item that differs from its local copy
                for (HashMap remoteItem : items) {
                    // Reached when the counts match or the local deposit has exactly one extra
                    // item, e.g. 3 local against 2 remote; server items with no local copy are
                    // skipped on this path.
                    NetworkManager manager = NetworkManager.getInstance();
                    long itemId = Long.parseLong((String) remoteItem.get("itemId"));
                    ScanPage localItem = deposit.findItem(itemId);
                    if (localItem != null) {
                        // An item that NetworkManager reports as already in flight is not compared
                        // or sent again.
                        if (manager.isItemInFlight(localItem)) {
                            if (config.debugLogging)
                                Log.d("RDCFramework", String.format("DepositInitOperation sync:ok update queued: %s", localItem.toString()));
                            continue;
                        }

                        String  sAmount = (String) remoteItem.get("amount");
                        // Any nonzero integer counts as having the image; text that is not an
                        // integer throws NumberFormatException out of reconcileItems.
                        boolean front   = Integer.parseInt((String) remoteItem.get("hasFrontImage")) != 0;
                        boolean back    = Integer.parseInt((String) remoteItem.get("hasBackImage")) != 0;
                        if (config.debugLogging)
                            Log.d("RDCFramework", String.format("DepositInitOperation sync:remoteItem itemId=%d amount=%.2f front=%s back=%s",
                                                                    itemId, Double.parseDouble(sAmount),
                                                                    front ? "YES":"NO", back ? "YES":"NO"));

                        // An update is sent when the paper width differs from the server amount as
                        // a double, when a local size exists without a server front image, or when
                        // an original size exists without a back image; e.g. width 12.5 against
                        // "12.50" compares equal.
                        if (localItem.getPaperWidth() != Double.parseDouble(sAmount) ||
                            localItem.hasSize() && (front == false) ||
                            localItem.hasOriginalSize() && (back == false))
                        {
                            if (config.debugLogging)
                                Log.d("RDCFramework", String.format("DepositInitOperation sync:update ALL %s", localItem.toString()));
                            NetworkManager.getInstance().sendDepositItemUpdate(deposit, localItem,
                                    DepositItemUpdateOperation.ImageMode.ALL, null);
                            // Only the first differing item is sent per reconcile; later
                            // differences wait for another init.
                            break;
                        }
                    }
                }
            }
        }

        // SAX handlers
        public void startDocument() {
            // reset text and element info
            currentElement = null;
            // Resets the per-element state so a handler parsing a second document starts empty.
            textBuffer.setLength(0);
        }

        public void endDocument() {
        }

        /**
         * Each start tag clears the text buffer, so only text after the most recent start tag is
         * kept.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            currentElement = localName;
            textBuffer.setLength(0);
            // start collecting the fields of a new item
            if(localName.equals("Item")) {
                itemFields = new HashMap();
            }
        }

        /**
         * Exceptions inside the switch, such as a non-numeric Deposit_ID, are printed and parsing
         * continues with the next element.
         */
        public void endElement(String namespaceURI, String localName, String qName) {
            try{
                switch (localName) {
                    case "Item": {
                        items.add(itemFields);
                        break;
                    }
                    case "Item_ID": {
                        itemFields.put("itemId", textBuffer.toString());
                        break;
                    }
                    case "Amount": {
                        itemFields.put("amount", textBuffer.toString());
                        break;
                    }
                    case "hasFrontImage": {
                        itemFields.put("hasFrontImage", textBuffer.toString());
                        break;
                    }
                    case "hasBackImage": {
                        itemFields.put("hasBackImage", textBuffer.toString());
                        break;
                    }
                    case "Deposit_ID": {
                        if (deposit != null) {
                            // The server's deposit id is stored and the deposit marked loaded
                            // during parsing, before run checks error.
                            deposit.setDepositId(Long.parseLong(textBuffer.toString()));
                            deposit.setLoaded(true);
                        }
                        break;
                    }
                }

                // check for error
                if (localName.equals("LoginValidation") || localName.equals("InputValidation")) {
                    // Any text other than exactly OK, including OK with surrounding whitespace,
                    // sets the fixed value SystemError.
                    if (!textBuffer.toString().equals("OK")) {
                        error = "SystemError";
                    }
                }

            }
            catch(Exception e){
                e.printStackTrace();
            }

            // Clearing currentElement means text between a closing tag and the next opening tag is
            // dropped by characters.
            currentElement = null;
            textBuffer.setLength(0);
        }

        /**
         * SAX may split one element's text over several calls, so the pieces are appended rather
         * than replaced.
         */
        public void characters(char[] ch, int start, int length) {
            // append new data to the text buffer
            if (currentElement != null) {
                textBuffer.append(ch, start, length);
            }
        }
    }
}
