package app.deposit;

import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ErrorCodes;
import app.scan.ScanPage;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Submits item (usability image upload) to the server.
 */
public class DepositItemUpdateOperation implements Runnable {
    /**
     * Specify what image to send to the server.
     */
    public enum ImageMode {
        FRONTIMAGEONLY,
        BACKIMAGEONLY,
        AMOUNTONLY,
        ALL
    }

    /**
     * Decides which images are written to the request and which result lists the response handler
     * clears and fills. AMOUNTONLY sends only the session, deposit, item and amount fields.
     */
    private final ImageMode imageMode;
    private final UUID requestId;
    private final ScanPage item;
    private final Deposit deposit;
    private final NetworkManager.OperationCallback listener;

    private final DepositModel client = DepositModel.getInstance();

    /**
     * Setup operation with required configuration.
     * @param deposit The deposit associated with the item.
     * @param item The item (both images) whose usability must be detected.
     * @param listener Callback invoked on completion or failure.
     */
    DepositItemUpdateOperation(Deposit deposit, ScanPage item, ImageMode mode, UUID requestId, NetworkManager.OperationCallback listener) {
        // The request count is raised here, not in run(), so an operation that is built but never
        // run leaves the count raised. run() lowers it in its finally block on every path,
        // including the early returns.
        this.deposit = deposit;
        // Parsed results are recorded on this new ScanPage object, and this object is the one
        // later passed to updateDepositItem.
        this.item = new ScanPage(item.getPageId(), item.getTimestamp(), item.getPaperWidth(), item.getPaperHeight(), item.getFrontText(), item.getWidth(),
                                 item.getHeight(), item.getBackText(), item.getOriginalWidth(), item.getOriginalHeight(), item.getFrontImages(), item.getBackImages());
        this.imageMode = mode;
        this.listener = listener;
        this.requestId = requestId;

        // Inform the network manager that an operation has started
        // Necessary to keep track of the number of active requests
        NetworkManager.getInstance().onRequestStarted();
    }

    /**
     * Parse server response and capture the usability results.
     */
    private class ResponseHandler extends DefaultHandler {
        private XMLReader reader;
        private String currentElement;
        private StringBuilder textBuffer;
        public String errorMessage;

        public ResponseHandler()
        {
            try {
                // Use the default SAX parser
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                reader = parser.getXMLReader();

                // Use this class to parse the response
                reader.setContentHandler(this);

                // Ignore external entities referenced by the response
                reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                // This buffer will be used to accumulate characters as they become available
                // during parsing
                textBuffer = new StringBuilder(2048);
                errorMessage = null;
            }
            catch (Exception e) {
                // If setup fails, reader stays null. The later parse call then throws inside
                // parse's own catch, which records SystemError.
                e.printStackTrace();
            }
        }

        /**
          * Parse the server response stream.
          * @param in The source input stream.
          */
        public void parse(InputStream in) {
            try {
                // Let the parser read from the response stream
                if (client.debugLogging) {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole body. An empty body gives an empty string instead of
                    // NoSuchElementException.
                    Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    StringBuilder sb = new StringBuilder(s.hasNext() ? s.next() : "");
                    // The stream is fully drained before it is closed, so parsing works from the
                    // buffered copy, which is logged afterwards.
                    in.close();
                    reader.parse(new InputSource(new StringReader(sb.toString())));
                    Log.d("RDCFramework", sb.toString());
                }
                else
                    reader.parse(new InputSource(in));
            }
            catch (Exception e) {
                // Any parse failure becomes a front-image SystemError in every mode. The exception
                // does not propagate; it is recorded, so run() updates the item and reports it.
                item.addFrontImage("SystemError");
                errorMessage = String.valueOf(e);
                e.printStackTrace();
            }
        }

        @Override
        public void startDocument() {
            this.currentElement = null;
            this.textBuffer.setLength(0);

            // Only the result lists for the sides being resent are cleared, so earlier results for
            // the other side survive. AMOUNTONLY clears neither list and drops only the
            // DupSuspectUsability entry.
            if (imageMode == ImageMode.FRONTIMAGEONLY || imageMode == ImageMode.ALL)
                item.clearFrontImages();

            if (imageMode == ImageMode.BACKIMAGEONLY || imageMode == ImageMode.ALL)
                item.clearBackImages();

            if (imageMode == ImageMode.AMOUNTONLY)
                item.frontImages.remove("DupSuspectUsability");
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            this.currentElement = localName;
            // Clearing here keeps a parent's leading text out of a child element's value.
            this.textBuffer.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            try {
                // CAR mismatch results are ignored
                if (localName.equals("CARMismatch")) {
                    return;
                }

                // Status text is checked before the element name. Any element whose text is
                // exactly "Failed" is handled here and never reaches the CARAmount or error
                // branches below.
                if (textBuffer.toString().equals("Failed")) {
                    switch(imageMode) {
                        case AMOUNTONLY:
                        case FRONTIMAGEONLY:
                        case ALL:
                            // AMOUNTONLY failures are also recorded on the front list. Names not
                            // in ErrorCodes.frontCodes are dropped.
                            if (ErrorCodes.frontCodes.containsKey(localName))
                                item.addFrontImage(localName);
                            break;
                        case BACKIMAGEONLY:
                            if (ErrorCodes.backCodes.containsKey(localName)) {
                                // An EndorsementUsability failure is recorded only when endorsementUsabilityWarnings
                                // is set.
                                if (localName.equals("EndorsementUsability") && !client.endorsementUsabilityWarnings)
                                    return;
                                item.addBackImage(localName);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                else if (textBuffer.toString().equals("OK")     ||
                         textBuffer.toString().equals("Passed") ||
                         textBuffer.toString().equals("Not Tested")) {
                    return;
                }
                else if (localName.equals("CARAmount")) {
                    // The amount read by the server goes to paperHeight. paperWidth, which run()
                    // sends as "amount", is copied from it only while it is still 0. Example:
                    // width 0 and CARAmount 125.5 give 125.5 for both. Non-numeric text throws
                    // NumberFormatException, which is caught below, and the item is left
                    // unchanged.
                    item.setPaperHeight(Double.parseDouble(textBuffer.toString()));
                    if (item.getPaperWidth() == 0)
                        item.setPaperWidth(item.getPaperHeight());

                    client.updateCarUsability(item);
                }
                else if (localName.equals("LoginValidation")  ||
                         localName.equals("InputValidation") ||
                         localName.equals("SystemError")) {
                    // These elements count as a SystemError on the side being sent when their text
                    // is not one of the status words above. AMOUNTONLY records nothing.
                    if (imageMode == ImageMode.FRONTIMAGEONLY || imageMode == ImageMode.ALL)
                        item.addFrontImage("SystemError");
                    else
                    if (imageMode == ImageMode.BACKIMAGEONLY)
                        item.addBackImage("SystemError");
                }
                else if (localName.equals("PreProcessing")) {
                    if (imageMode == ImageMode.FRONTIMAGEONLY || imageMode == ImageMode.ALL)
                        item.addFrontImage("SystemError");
                    else
                    if (imageMode == ImageMode.BACKIMAGEONLY)
                        item.addBackImage("SystemError");
                }
            }
            catch (Exception e) {
                // Errors are swallowed per element so the rest of the response is still parsed.
                e.printStackTrace();
            }

            // Reset buffer to allow parsing of subsequent elements
            this.currentElement = null;
            this.textBuffer.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside an element is dropped. SAX may split one text node over several calls,
            // so chunks are appended.
            if (this.currentElement != null)
                this.textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void run() {
        // Fetch the network manager instance
        NetworkManager networkManager = NetworkManager.getInstance();

        try {
            // Debugging
            if (client.debugLogging)
                Log.d("RDCFramework", String.format("DepositItemUpdateOperation: start #%d", item.getTimestamp()));

            // Request that the current active session be provided by the client
            AuthSession session = client.getSelectedDeposit().getValue();
            // No callback is made on this return, but the finally block still lowers the request
            // count.
            if (session == null) {
                // If the session is invalid, there's no point in proceeding with this request
                return;
            }
            // Validate the account, session and deposit state
            else
            if (client.accountStatus != DepositModel.AccountStatus.REGISTERED ||
                !session.isValid() ||
                deposit.getId() <= 0) {
                if (this.listener != null)
                    this.listener.onFailure(new Exception("Invalid state"));
                return;
            }
            // Ensure we have not been interrupted
            if (Thread.interrupted()) {
                // Thread.interrupted() above also clears the thread's interrupt flag.
                if (this.listener != null)
                    this.listener.onFailure(new Exception("Thread interrupted"));
                return;
            }

            // Generate a session boundary
            String sessionBoundary = FormRequestWriter.createBoundary();

            // Compose update URL
            URL updateUrl = new URL(String.format("%s/%s",
                                          client.serverURL,
                                          client.getSettingUrl("RDC_SETTING_URL_DEPOSIT_ITEM_UPDATE")));

            // Prepare the connection for sending to the server
            URLConnection connection = FormRequestWriter.openConnection(updateUrl);
            // Request properties must be set before connect, which opens the connection. Setting
            // them afterwards throws IllegalStateException.
            connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(sessionBoundary));
            // Connect to the server and check the pinned certificate before the session fields
            // are written. The HttpsURLConnection cast below throws ClassCastException for a
            // non-HTTPS URL. The catch block then records ConnectionError.
            if (client.debugLogging)
                Log.d("RDCFramework", String.format("DepositItemUpdateOperation: connect %s", connection.getURL().toString()));
            connection.connect();
            if (!networkManager.checkCertificatePinning((HttpsURLConnection) connection)) {
                if (this.listener != null) {
                    this.listener.onFailure(new Exception("Certificate pinning error"));
                }
                return;
            }
            OutputStream output = connection.getOutputStream();

            // Start writing multipart content to the output stream
            FormRequestWriter writer = new FormRequestWriter(output, sessionBoundary);

            // Write session data
            writer.addField("requestor", session.requestor);
            writer.addField("session", session.session);
            writer.addField("timestamp", Long.toString(session.timestamp));
            writer.addField("routing", session.routing);
            writer.addField("member", session.member);
            writer.addField("account", session.account);
            writer.addField("MAC", session.mac);

            // Write item data
            writer.addField("deposit_id", String.format(Locale.US, "%d", deposit.getId()));
            // The item is identified to the server by its timestamp.
            writer.addField("item_id", String.format(Locale.US, "%d", item.getTimestamp()));
            // Locale.US keeps '.' as the decimal separator whatever the device locale. Example:
            // 125.5 is sent as "125.50".
            writer.addField("amount", String.format(Locale.US, "%.2f", item.getPaperWidth()));

            if (imageMode == ImageMode.FRONTIMAGEONLY || imageMode == ImageMode.ALL) {
                // Write front image data (black & white, then color)
                writer.addFile("image", "image/png", "front.png", client.getItemImageBytes(item, ScanPage.ColorMode.FRONTBW));
                writer.addFile("imageColor", "image/jpeg", "front_color.jpg", client.getItemImageBytes(item, ScanPage.ColorMode.FRONTCOLOR));
            }
            if (imageMode == ImageMode.BACKIMAGEONLY || imageMode == ImageMode.ALL) {
                // Write back image data (black & white, then color)
                writer.addFile("imageBack", "image/png", "back.png", client.getItemImageBytes(item, ScanPage.ColorMode.BACKBW));
                // Only write the color back image when no pending item key is set
                if (client.visionApiKey == null || client.visionApiKey.equals(""))
                    writer.addFile("imageColorBack", "image/jpeg", "back_color.jpg", client.getItemImageBytes(item, ScanPage.ColorMode.BACKCOLOR));
                // Test result
                writer.addField("iurearendorsement", String.format(Locale.US, "%d", client.endorsementTestResult.getValue()));
            }

            // Finish writing to the multipart stream
            writer.finish();
            // The multipart body must be complete and closed before the response is read.
            writer.close();

            // Prepare the response stream for reading
            InputStream response = connection.getInputStream();

            // Debugging
            if (client.debugLogging)
                Log.d("RDCFramework", String.format("DepositItemUpdateOperation: post %s", connection.getURL().toString()));

            // Parse the usability results from the response
            ResponseHandler handler = new ResponseHandler();
            handler.parse(response);
            connection.getInputStream().close();
            // Untrack this request
            networkManager.untrackRequest(requestId);

            // Update item in the deposit list
            client.updateDepositItem(item, imageMode);

            if (this.listener != null && handler.errorMessage != null)
                this.listener.onFailure(new Exception(handler.errorMessage));
            else if (this.listener != null)
                this.listener.onSuccess();
        }
        catch (Exception e) {
            // The sides that were sent are marked ConnectionError. AMOUNTONLY adds no entry, but
            // the item is still updated and onFailure is still called.
            e.printStackTrace();
            // If an error occurred, untrack the request immediately
            networkManager.untrackRequest(requestId);

            // The connection or parsing step failed so update this item in the deposit list
            switch (imageMode) {
                case FRONTIMAGEONLY:
                    item.addFrontImage("ConnectionError");
                    break;
                case BACKIMAGEONLY:
                    item.addBackImage("ConnectionError");
                    break;
                case ALL:
                    item.addFrontImage("ConnectionError");
                    item.addBackImage("ConnectionError");
                    break;
                default:
                    break;
            }

            client.updateDepositItem(item, imageMode);

            if (this.listener != null)
                this.listener.onFailure(e);
        }
        finally {
            // Balances the onRequestStarted call in the constructor on every path.
            networkManager.onRequestFinished();
        }
    }
}
