/*
 * Deletes one item of a deposit on the server. run checks the selected session and account state,
 * then posts the session fields, the deposit id and the item's timestamp as item_id over a
 * certificate-pinned HTTPS connection. It parses the XML reply with DeleteResponseHandler, and the
 * callback succeeds only if the reply contained a Success element. An I/O failure or a parse
 * failure is also written onto the item through addFrontImage. The constructor and run's finally
 * pair onRequestStarted with onRequestFinished.
 */
package app.deposit;

import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ScanPage;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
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
 * DepositItemDeleteOperation deletes a deposit item on the server
 */
public class DepositItemDeleteOperation implements Runnable {
    private final Deposit     deposit;
    /**
     * The page to delete; its timestamp is sent as the item id, and failures are marked on it.
     */
    private final ScanPage item;
    private final DepositModel config;
    private final NetworkManager.OperationCallback callback;

    /**
     * The request is counted as started at construction, so onRequestFinished in run balances it
     * only if the operation runs.
     */
    DepositItemDeleteOperation(Deposit deposit, ScanPage item, NetworkManager.OperationCallback callback) {
        this.deposit = deposit;
        this.item = item;
        this.callback = callback;
        this.config = DepositModel.getInstance();
        NetworkManager.getInstance().onRequestStarted();
    }

    @Override
    public void run() {
        try {
            AuthSession auth       = config.getSelectedDeposit().getValue();
            // The session comes from the currently selected deposit; a null deposit or session, an
            // unregistered account or an invalid session fails before any request is made.
            if (deposit == null || auth == null || config.accountStatus != DepositModel.AccountStatus.REGISTERED || !auth.isValid()) {
                if (callback != null) callback.onFailure(new Exception("Invalid state"));
                return;
            }

            // check for thread interruption
            if (Thread.interrupted()) {
                // Thread.interrupted also clears the interrupt flag, so the interrupt is consumed
                // here.
                if (callback != null) callback.onFailure(new Exception("Thread interrupted"));
                return;
            }

            // The same boundary goes into the Content-Type header and the writer so the form parts
            // can be split.
            String boundary = FormRequestWriter.createBoundary();

            String sUrl = String.format("%s/%s",
                                        config.serverURL,
                                        config.getSettingUrl("RDC_SETTING_URL_DEPOSIT_ITEM_DELETE"));
            URL            url  = new URL(sUrl);
            URLConnection post = FormRequestWriter.openConnection(url);
            post.setRequestProperty("Content-Type", FormRequestWriter.contentType(boundary));

            // write the request parameters to the POST
            // Connect and check the pinned certificate before the session fields are written.
            post.connect();

            // The cast assumes HTTPS; a ClassCastException goes to the catch below, which does not
            // mark the item because it is not an IOException.
            if(!NetworkManager.getInstance().checkCertificatePinning((HttpsURLConnection)post)) {
                if (callback != null) callback.onFailure(new Exception("Certificate pinning error"));
                return;
            }

            OutputStream     outStream = post.getOutputStream();
            FormRequestWriter writer    = new FormRequestWriter(outStream, boundary);
            writer.addField("requestor",  auth.requestor);
            writer.addField("session",    auth.session);
            writer.addField("timestamp",  Long.toString(auth.timestamp));
            writer.addField("routing",    auth.routing);
            writer.addField("member",     auth.member);
            writer.addField("account",    auth.account);
            writer.addField("MAC",        auth.mac);

            writer.addField("deposit_id", String.format(Locale.US, "%d", deposit.getId()));
            // item_id carries the page's timestamp, formatted with Locale.US digits.
            writer.addField("item_id",    String.format(Locale.US, "%d", item.getTimestamp()));

            writer.finish();
            writer.close();

            // parse XML response
            InputStream                inputStream    = post.getInputStream();

            if (config.debugLogging)
                Log.d("RDCFramework", String.format("DepositItemDeleteOperation: post %s", post.getURL().toString()));

            // A parse failure is caught inside parseStream, so it leaves success false and reaches
            // the "Invalid state" failure below instead of the catch.
            DeleteResponseHandler del = new DeleteResponseHandler(item);
            del.parseStream(inputStream);
            post.getInputStream().close();

            if (callback != null) {
                // success stays false unless a Success element closed in the response.
                if (del.success) {
                    callback.onSuccess();
                } else
                    callback.onFailure(new Exception("Invalid state"));
            }

        } catch(Exception ex) {
            // Only I/O errors, such as a failed connect, write or read, mark the item with
            // ConnectionError; other exceptions only reach the callback.
            if (ex instanceof IOException) {
                item.addFrontImage("ConnectionError");
            }
            ex.printStackTrace();
            if (callback != null) callback.onFailure(ex);
        }  finally {
            NetworkManager.getInstance().onRequestFinished();
        }
    }

    /**
     * Looks only for status elements in the reply; the page is kept solely so that it can be
     * marked with SystemError when parsing throws.
     */
    public static class DeleteResponseHandler extends DefaultHandler {
        private XMLReader                   parser;            // XML parser
        private StringBuilder               textBuffer;        // XML element text
        private String                      currentElement;
        public boolean                      success    = false;
        private DepositModel                config;           // singleton model

        private ScanPage item;

        public DeleteResponseHandler(ScanPage item) {
            try{
                this.config = DepositModel.getInstance();
                this.item = item;

                // get SAX parser
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser         saxParser = factory.newSAXParser();
                parser = saxParser.getXMLReader();
                parser.setContentHandler(this);
                textBuffer = new StringBuilder(2048);
                success = false;
                // refuse external entities in the server response
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Debug mode reads the whole body as one token (the \A delimiter matches only at the
         * start) so it can be parsed and logged; a parse exception marks the item and leaves
         * success unchanged.
         */
        public void parseStream(InputStream inputStream) {
            try {
                if (config.debugLogging) {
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
                item.addFrontImage("SystemError");
                e.printStackTrace();
            }
        }

        // SAX handlers
        public void startDocument() {
            // reset text and element info
            currentElement = null;
            textBuffer.setLength(0);
        }

        public void endDocument() {
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            currentElement = localName;
            textBuffer.setLength(0);
        }

        /**
         * Error elements are only logged by name; their text is never read.
         */
        public void endElement(String namespaceURI, String localName, String qName) {
            try{
                // A Success element anywhere in the response sets success, and nothing sets it
                // back to false.
                switch (localName) {
                    case "Success": {
                        success = true;
                        break;
                    }
                    case "InputValidation":
                    case "SystemError":
                    case "LoginValidation":
                    case "PreProcessing": {
                        Log.w("RDCFramework", String.format("DepositItemDeleteOperation: %s", localName));
                        break;
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // Clearing currentElement drops text between a closing tag and the next opening tag.
            currentElement = null;
            textBuffer.setLength(0);
        }

        /**
         * SAX can deliver one text run in several calls, so the pieces are appended.
         */
        public void characters(char[] ch, int start, int length) {
            // append new data to the text buffer
            if (currentElement != null) {
                textBuffer.append(ch, start, length);
            }
        }
    }
}
