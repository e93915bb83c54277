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

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Get the report of a deposit.
 */
class DepositReportOperation implements Runnable {
    private final long depositId;
    /**
     * Compared exactly against "Held for Review" in run(). That value selects the review report
     * URL, and any other value, including one in different case, selects the history report. A
     * null value throws, and the catch block reports it as a failure.
     */
    private final String reportType;
    private final NetworkManager.JsonCallback listener;

    private final DepositModel client;

    /**
     * Setup operation with required configuration.
     * @param depositId the deposit ID.
     * @param reportType a string describing the report type.
     * @param listener Callback invoked on completion or failure.
     */
    DepositReportOperation(final long depositId, final String reportType, NetworkManager.JsonCallback listener) {
        // The request count is raised here and lowered only in run()'s finally block, so every
        // constructed operation must be run.
        this.depositId = depositId;
        this.reportType = reportType;
        this.listener = listener;
        this.client = DepositModel.getInstance();

        // Inform the network manager that an operation has started
        // Necessary to keep track of the number of active requests
        NetworkManager.getInstance().onRequestStarted();
    }

    /**
     * Element names are matched case-insensitively. A later URL or Error element overwrites the
     * earlier value.
     */
    static class ReportHandler extends DefaultHandler {
        private XMLReader reader;
        private String currentElement;
        private StringBuilder textBuffer;
        private DepositModel client;

        String error;
        URL url;

        ReportHandler()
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
                // A parse failure is recorded as the error, so run() reports it instead of reading
                // url.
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
                // Text that is not a valid URL throws MalformedURLException, which is caught
                // below, and url keeps its previous value.
                if(localName.equalsIgnoreCase("URL"))
                    this.url = new URL(textBuffer.toString());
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
        AuthSession session;

        try {
            // Request that the current active session be provided by the client
            session = client.getSelectedDeposit().getValue();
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

            // Compose update url string
            final URL updateUrl = new URL(String.format("%s/%s",
                    client.serverURL,
                    reportType.equals("Held for Review") ?
                            client.getSettingUrl("RDC_SETTING_URL_REVIEW_REPORT") :
                            client.getSettingUrl("RDC_SETTING_URL_HISTORY_REPORT")));

            // Prepare the connection for sending to the server
            URLConnection connection = FormRequestWriter.openConnection(updateUrl);
            connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(sessionBoundary));

            // Connect to the server and validate the HTTPS connection by checking the certificate
            // before the session's fields are written
            connection.connect();
            if (!NetworkManager.getInstance().checkCertificatePinning((HttpsURLConnection)connection)) {
                if (listener != null)
                    listener.onFailure(new Exception("Certificate pinning error"));
                return;
            }
            OutputStream output = connection.getOutputStream();

            // Start writing multipart content to the output stream
            FormRequestWriter writer = new FormRequestWriter(output, sessionBoundary);

            // Write form fields to the multipart stream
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
                Log.d("RDCFramework", String.format("DepositReportOperation: post %s", connection.getURL().toString()));

            // Prepare the response stream for reading
            ReportHandler handler = new ReportHandler();
            // The handler catches its own parse errors, so this call does not throw on
            // malformed XML.
            handler.parse(connection.getInputStream());
            connection.getInputStream().close();

            // A server Error is checked before url is used, so an error response never touches
            // url.
            if (handler.error != null) {
                if (listener != null)
                    listener.onFailure(new Exception(handler.error));
                return;
            }

            JSONObject json = new JSONObject();
            // If the response had neither an Error nor a URL element, url is null and toString
            // throws. The catch block reports that exception through onFailure.
            json.put("URL", handler.url.toString());

            if (listener != null)
                listener.onSuccess(json);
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
