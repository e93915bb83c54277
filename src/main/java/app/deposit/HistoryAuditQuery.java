/*
 * Fetches the deposit history for the selected session and loads it into the shared DepositModel.
 * The constructor adds the request to NetworkManager's active count as soon as it is created.
 * run(), on the network executor, opens the connection, checks the certificate pin, posts the
 * session fields as a multipart form and hands the response to HistoryAuditParser. The parser
 * builds the list of DepositHistoryItem objects and the held-for-review count, and pushes both
 * into the model at end of document. Any error text it finds is left in errorMessage, which run()
 * reports as the callback's failure.
 */
package app.deposit;

import app.scan.AuthSession;
import app.scan.DepositHistoryItem;
import app.scan.DepositModel;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Queue runnable to send a HISTORY HISTORYAUDITQUERY POST request to the server.
 */
class HistoryAuditQuery
        implements Runnable
{
    /**
     * May be null; every call on it below is guarded.
     */
    private final NetworkManager.OperationCallback callback;
    private final DepositModel config;

	HistoryAuditQuery(NetworkManager.OperationCallback callback)
	{
		this.callback = callback;

		this.config = DepositModel.getInstance();
        // The request counts as started when it is built, not when run() begins, so a query still
        // waiting in the executor queue already holds one active slot. The finally block in run()
        // releases that slot, and NetworkManager.removeQueuedRunnable releases it if the query is
        // dropped from the queue before it runs.
        NetworkManager.getInstance().onRequestStarted();
	}

	@Override
	public void run()
	{
		try
		{
            // The selected deposit's LiveData value is read here on the network thread. A missing
            // or invalid session ends the run with an "Invalid state" failure, and no connection
            // is opened.
            AuthSession session = this.config.getSelectedDeposit().getValue();
            if (session == null || !session.isValid())
            {
                if (this.callback != null)
                {
                    this.callback.onFailure(new Exception("Invalid state"));
                }
                return;
            }

			// Construct the query URL
			String boundary = FormRequestWriter.createBoundary();
            // The endpoint path comes from the model's settings and is joined to serverURL with
            // one slash. For example, a serverURL "S" and a setting "h/q" give "S/h/q".
            String url = String.format("%s/%s", this.config.serverURL, this.config.getSettingUrl("RDC_SETTING_URL_HISTORY_QUERY"));

			// Open an SSL connection
            URLConnection connection = FormRequestWriter.openConnection(new URL(url));

			// Set content type
			connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(boundary));

			// Connect and check the pinned certificate before the session fields are written.
			connection.connect();

            // Verify certificate pinning
            if (!NetworkManager.getInstance().checkCertificatePinning((HttpsURLConnection) connection))
            {
                // Pinning failed, so the session fields are never written to this connection; the
                // finally block still releases the active slot.
                if (this.callback != null)
                {
                    this.callback.onFailure(new Exception("Certificate pinning error"));
                }
                return;
            }

			// Construct the POST request
			OutputStream output = connection.getOutputStream();
			// Each addField writes one form part under the boundary that was already declared in
			// the Content-Type header. finish() is called before the response is read.
			FormRequestWriter writer = new FormRequestWriter(output, boundary);
			writer.addField("requestor", session.requestor);
			writer.addField("session", session.session);
			writer.addField("timestamp", Long.toString(session.timestamp));
			writer.addField("routing", session.routing);
			writer.addField("member", session.member);
			writer.addField("account", session.account);
			writer.addField("MAC", session.mac);
			// testMode selects the literal value "test" or "prod" sent with the request.
			writer.addField("mode", this.config.testMode ? "test" : "prod");
			writer.finish();

            if (this.config.debugLogging)
            {
                Log.d("RDCFramework", String.format("HistoryAuditQueryOperation: post %s", connection.getURL().toString()));
            }

			// Reading the input stream sends the request and blocks until the response arrives.
			// The parser both updates the model and records any error text.
			HistoryAuditParser parser = new HistoryAuditParser();
			parser.parseStream(connection.getInputStream());
			connection.getInputStream().close();

            if (this.callback != null)
            {
                // An Error element in the response still lets parsing reach endDocument, so the
                // model's items have already been replaced when this failure is reported.
                if (parser.errorMessage != null)
                {
                    this.callback.onFailure(new Exception(parser.errorMessage));
                }
                else
                {
                    this.callback.onSuccess();
                }
            }

            return;
		}
		catch (Exception e)
		{
			// Any exception from building the URL, connecting, writing or reading lands here and
			// is passed to the callback unchanged.
			e.printStackTrace();

            if (this.callback != null)
            {
                this.callback.onFailure(e);
            }
        }
        finally
        {
            // Runs on every exit path, including the early returns, and balances the
            // onRequestStarted call made in the constructor.
            NetworkManager.getInstance().onRequestFinished();
        }
	}

	/**
	 * Parses a HISTORYAUDITQUERY XML response into the list of deposits and counts the
     * deposits held for review.
	 */
    private static class HistoryAuditParser extends DefaultHandler
    {
        /**
         * Reused for every timestamp conversion. Only its instant is set; dateFormat renders that
         * instant in the formatter's own default time zone.
         */
        Calendar calendar;
        /**
         * Month-first, twelve-hour clock with an AM/PM marker. Locale.US fixes the marker text
         * whatever the device language.
         */
        SimpleDateFormat dateFormat;

        /**
         * Local name of the element whose text is being collected. It is null after any end tag,
         * so text that follows a closing tag is not kept.
         */
        private String currentElement;
        /**
         * Replaced at each Deposit start tag and appended to deposits at the matching end tag; the
         * leaf handlers write their fields into it.
         */
        private DepositHistoryItem currentDeposit;
        /**
         * Collects character data for the current element, which SAX may deliver in several
         * chunks. It is cleared at every start and end tag.
         */
        private StringBuilder textBuffer;
        private List deposits;
        private DepositModel config;
        private XMLReader reader;
        /**
         * Posted to the model's heldDepositCount in endDocument.
         */
        private int heldForReviewCount;

        /**
         * Null means success. Otherwise it holds the text of an Error element or the string form
         * of a parse exception.
         */
        String errorMessage;

        HistoryAuditParser()
        {
            try
            {
                this.config = DepositModel.getInstance();
                this.deposits = new ArrayList();
                this.errorMessage = null;

                SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                this.reader = parser.getXMLReader();

                // With namespaces on, the handlers receive element names in localName without any
                // prefix.
                this.reader.setFeature("http://xml.org/sax/features/namespaces", true);
                this.reader.setContentHandler(this);

                // External entities are never loaded
                this.reader.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        // Every external entity resolves to empty input, so a DOCTYPE that refers
                        // to outside resources triggers no fetch.
                        return new InputSource(new StringReader(""));
                    }
                });

                // 8192 is only the starting capacity; the builder grows for longer text.
                this.textBuffer = new StringBuilder(8192);
                this.calendar = Calendar.getInstance(Locale.getDefault());
                this.dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                this.heldForReviewCount = 0;
            }
            catch (Exception e)
            {
                // A failure here leaves reader and the other parts null. A later parseStream call
                // then throws inside its own try and records the exception in errorMessage.
                e.printStackTrace();
            }
        }

        /**
         * Parses the XML response stream into the deposit history list.
         */
        void parseStream(InputStream input)
        {
            try
            {
                if (this.config.debugLogging)
                {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole stream as a single token. An empty stream has no token and leaves the
                    // builder empty.
                    Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
                    StringBuilder inputString = new StringBuilder(scanner.hasNext() ? scanner.next() : "");
                    input.close();

                    // The buffered copy is parsed first, so the text logged below is exactly the
                    // body the parser saw.
                    this.reader.parse(new InputSource(new StringReader(inputString.toString())));

                    Log.d("RDCFramework", inputString.toString());
                }
                else
                {
                    // Without debug logging, the stream goes straight into the parser and the body
                    // is never held in memory as a whole.
                    this.reader.parse(new InputSource(input));
                }
            }
            catch (Exception e)
            {
                // Malformed XML, I/O errors and any other exception all become the error text that
                // run() reports.
                this.errorMessage = String.valueOf(e);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            // Text is kept only while an element opened since the last end tag is current.
            // Whitespace between sibling tags is dropped because currentElement is null at that
            // point.
            if (this.currentElement != null)
            {
                this.textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endDocument()
        {
            // The parsed list replaces the model's items and is empty if no Deposit elements
            // appeared. The count uses postValue because parsing runs off the main thread.
            this.config.replaceItems(deposits);
            this.config.heldDepositCount.postValue(this.heldForReviewCount);
        }

        @Override
        public void endElement(String namespaceUri, String localName, String qName)
        {
            try
            {
                // A Deposit end tag comes after its children's end tags, so currentElement is
                // already null and only this add runs for it.
                if (localName.equalsIgnoreCase("Deposit"))
                {
                    this.deposits.add(this.currentDeposit);
                }

                // Leaf fields are read only when this end tag closes the element whose text was
                // just collected.
                if (this.currentElement != null)
                {
                    if (localName.equalsIgnoreCase("Deposit_ID"))
                    {
                        // Non-numeric text throws NumberFormatException, which is caught below;
                        // the field keeps its default and parsing goes on.
                        this.currentDeposit.depositId = Long.parseLong(this.textBuffer.toString());
                    }
                    else if (localName.equalsIgnoreCase("Deposit_Status"))
                    {
                        this.currentDeposit.status = this.textBuffer.toString();

                        // The match is exact and case-sensitive; any other spelling is stored but
                        // not counted.
                        if (this.currentDeposit.status.equals("Held for Review"))
                        {
                            this.heldForReviewCount++;
                        }
                    }
                    else if (localName.equalsIgnoreCase("Account_Number"))
                    {
                        this.currentDeposit.accountNumber = this.textBuffer.toString();
                    }
                    else if (localName.equalsIgnoreCase("Items"))
                    {
                        this.currentDeposit.itemCount = Integer.parseInt(this.textBuffer.toString());
                    }
                    else if (localName.equalsIgnoreCase("Amount"))
                    {
                        this.currentDeposit.amount = Double.parseDouble(this.textBuffer.toString());
                    }
                    else if (localName.equalsIgnoreCase("Release_Timestamp_UTC"))
                    {
                        // An empty element leaves releaseTimestamp unset rather than failing the
                        // conversion.
                        if (this.textBuffer.length() > 0)
                        {
                            // The value is in seconds and may be fractional. The cast truncates
                            // before the multiply, so "90.75" becomes 90 seconds, which is 90000
                            // milliseconds.
                            this.calendar.setTimeInMillis((long)Double.parseDouble(this.textBuffer.toString()) * 1000);
                            this.currentDeposit.releaseTimestamp = this.dateFormat.format(this.calendar.getTime());
                        }
                    }
                    else if (localName.equalsIgnoreCase("Admin_Release_Timestamp_UTC"))
                    {
                        if (this.textBuffer.length() > 0)
                        {
                            this.calendar.setTimeInMillis((long)Double.parseDouble(this.textBuffer.toString()) * 1000);
                            this.currentDeposit.adminReleaseTimestamp = this.dateFormat.format(this.calendar.getTime());
                        }
                    }
                    else if (localName.equalsIgnoreCase("Memo"))
                    {
                        this.currentDeposit.memo = this.textBuffer.toString();
                    }
                    else if (localName.equalsIgnoreCase("Notes"))
                    {
                        this.currentDeposit.notes = this.textBuffer.toString();
                    }
                    else if (localName.equalsIgnoreCase("Error"))
                    {
                        // Parsing continues after this. If several Error elements appear, only the
                        // last one's text is kept.
                        this.errorMessage = this.textBuffer.toString();
                    }
                }
            }
            catch (Exception e)
            {
                // Catches failed conversions and also a leaf that arrives before any Deposit start
                // tag, when currentDeposit is still null.
                e.printStackTrace();
            }

            // Reset outside the try, so a failed conversion cannot carry its text into the next
            // element.
            this.currentElement = null;
            this.textBuffer.setLength(0);
        }

        @Override
        public void startDocument()
        {
            // Each document starts with no open element and an empty buffer.
            this.currentElement = null;
            this.textBuffer.setLength(0);
        }

        @Override
        public void startElement(String namespaceUri,
                                 String localName,
                                 String qName,
                                 Attributes atts)
        {
            if (localName.equals("Deposit"))
            {
                // Each item gets the member of the currently selected session. That value is read
                // again here at parse time, not passed down from run().
                this.currentDeposit = new DepositHistoryItem(this.config.getSelectedDeposit().getValue().member);
            }

            // Every start tag, parent or leaf, becomes the current element and clears the buffer.
            // A parent's leading text is therefore discarded when its first child opens.
            this.currentElement = localName;
            this.textBuffer.setLength(0);
        }
    }
}
