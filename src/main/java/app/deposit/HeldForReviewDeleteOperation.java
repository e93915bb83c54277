package app.deposit;

import app.scan.AuthSession;
import app.scan.DepositModel;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Delete a deposit being held for review.
 */
class HeldForReviewDeleteOperation implements Runnable {
    /**
     * The session is supplied by the caller instead of being read from the selected deposit when
     * run() starts.
     */
    private final AuthSession session;
    private final long depositId;
    private final NetworkManager.OperationCallback listener;
    private final DepositModel client;

    /**
     * Setup operation with required configuration.
     * @param depositId the deposit ID to remove.
     * @param listener Callback invoked on completion or failure.
     */
    HeldForReviewDeleteOperation(final AuthSession session, final long depositId, NetworkManager.OperationCallback listener) {
        // The request count is raised here and lowered only in run()'s finally block, so every
        // constructed operation must be run.
        this.session = session;
        this.depositId = depositId;
        this.listener = listener;
        this.client = DepositModel.getInstance();

        // Inform the network manager that an operation has started
        // Necessary to keep track of the number of active requests
        NetworkManager.getInstance().onRequestStarted();
    }

    /**
     * Parses server response
     */
    private class DeleteResponseHandler extends DefaultHandler {
        private XMLReader reader;
        private String currentElement;
        private StringBuilder textBuffer;
        private DepositModel client;

        String error;

        private DeleteResponseHandler()
        {
            try {
                client = DepositModel.getInstance();
                error = null;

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
                textBuffer = new StringBuilder(8192);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parse the server response stream.
         * @param in The source input stream.
         */
        void parse(InputStream in) {
            try {
                // Let the parser read from the response stream
                if (client.debugLogging) {
                    // The \A delimiter returns the whole body in one token, so it can be logged
                    // after parsing. An empty body gives an empty string.
                    Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    StringBuilder sb = new StringBuilder(s.hasNext() ? s.next() : "");
                    in.close();
                    reader.parse(new InputSource(new StringReader(sb.toString())));
                    Log.d("RDCFramework", sb.toString());
                }
                else
                    reader.parse(new InputSource(in));
            }
            catch (Exception e) {
                // A parse failure is recorded as the error, so run() reports it.
                error = String.valueOf(e);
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
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            this.currentElement = localName;
            this.textBuffer.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            try {
                // The local queued item is removed as soon as a Deleted element closes, before any
                // later Error is seen. A response carrying both leaves the item removed while the
                // listener gets onFailure.
                if(localName.equalsIgnoreCase("Deleted"))
                    client.removeQueuedItem(session, depositId);
                else
                if (localName.equalsIgnoreCase("Error"))
                    this.error = textBuffer.toString();
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // Reset buffer to allow parsing of subsequent elements
            this.currentElement = null;
            this.textBuffer.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (this.currentElement != null)
                this.textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void run() {

        try {
            // No callback is made on this return, but the finally block still lowers the request
            // count.
            if (session == null) {
                // If the session is invalid, there's no point in proceeding with this request
                return;
            }

            // Provide additional error context if the request is invalid
            if (!session.isValid()) {
                if (listener != null)
                    listener.onFailure(new Exception("Invalid state"));
                return;
            }

            // Generate a session boundary
            String sessionBoundary = FormRequestWriter.createBoundary();

            // Compose update URL
            URL updateUrl = new URL(String.format("%s/%s",
                                                  client.serverURL,
                        client.getSettingUrl("RDC_SETTING_URL_REVIEW_DELETE")));

            // Prepare the connection for sending to the server
            URLConnection connection = FormRequestWriter.openConnection(updateUrl);
            connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(sessionBoundary));
            // Connect and check the pinned certificate before the session fields are written.
            connection.connect();
            if (!NetworkManager.getInstance().checkCertificatePinning((HttpsURLConnection)connection)) {
                if (listener != null) {
                    listener.onFailure(new Exception("Certificate pinning error"));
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

            // "test" is sent when client.testMode is true, "prod" otherwise.
            writer.addField("mode", client.testMode ? "test" : "prod");

            // Write deposit ID
            writer.addField("deposit_id", Long.toString(depositId));

            // Finish writing to the multipart stream
            writer.close();

            // Debugging
            if (client.debugLogging)
                Log.d("RDCFramework", String.format("HeldForReviewDeleteOperation: post %s", connection.getURL().toString()));

            // Prepare the response stream for reading
            DeleteResponseHandler handler = new DeleteResponseHandler();
            // Parsing runs even without a listener, so a Deleted response still removes the
            // local item.
            handler.parse(connection.getInputStream());
            connection.getInputStream().close();

            if (listener != null) {
                // The server error is reported only when a listener is set. Without one, the
                // result is silently dropped.
                if (handler.error != null) {
                    listener.onFailure(new Exception(handler.error));
                    return;
                }

                listener.onSuccess();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onFailure(e);
        }
        finally {
            // Balances the onRequestStarted call in the constructor on every path.
            NetworkManager.getInstance().onRequestFinished();
        }
    }
}
