package app.deposit;

import app.scan.DepositModel;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for registration responses. It writes what it finds straight into the shared
 * DepositModel under the DepositModel class lock, and records failures in error.
 */
public class RegistrationResponseParser extends DefaultHandler 
{
	private DepositModel settings;
	private XMLReader xmlReader;
	private String currentElement;
	private StringBuilder text;

	/**
	 * Null unless the response contains a non-OK InputValidation element or any SystemError
	 * element, or could not be parsed.
	 */
	public String error;
	
	/**
	 * Initializes a new instance of this class.
	 */
    public RegistrationResponseParser() 
    {
        try
        {
        	// initialize the settings
        	this.settings = DepositModel.getInstance();
        	this.error = null;
        	
        	// initialize the parser
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            xmlReader = sp.getXMLReader();

            // do not resolve external entities
            try
            {
                // If the reader rejects either feature, the exception is ignored and parsing
                // continues with the reader's defaults.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored)
            {
            }

            xmlReader.setContentHandler(this);
            
            // initialize the string builder
            text = new StringBuilder(8192);
        }
        catch (Exception ex)
        {
        	// On failure xmlReader stays null. parseStream then hits a NullPointerException, which
        	// its own catch prints.
        	ex.printStackTrace();
        }
    }

    public void parseStream(InputStream stream) 
    {
        try
        {
			// log the input to the console
			if (this.settings.debugLogging) {

				// read the stream into a string builder
				Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A");
				// The \A delimiter makes the whole stream a single token, and an empty stream
				// yields "".
				StringBuilder str = new StringBuilder(s.hasNext() ? s.next() : "");
				stream.close();

				// parse the input
				InputSource inputSource = new InputSource(new StringReader(str.toString()));
				// Parsing runs before logging, so a document whose parse throws is never logged.
				xmlReader.parse(inputSource);

				// log the xml document without the api key
				Log.d("RDCFramework", str.toString().replaceAll("<API_Key>[^<]*</API_Key>", "<API_Key>***</API_Key>"));

			} else {

				// parse the input
				InputSource inputSource = new InputSource(stream);
				xmlReader.parse(inputSource);

			}
        }
        catch (Exception ex)
        {
        	// A parse error is recorded as the error. Fields written before the failure stay in
        	// the model.
        	this.error = String.valueOf(ex);
        	ex.printStackTrace();
        }
    }

	/**
	 * Reads the text inside an element
	 * 
	 * @param ch
	 *            char array containing the data inside the element
	 * @param start
	 *            starting point of the data inside of the char array
	 * @param length
	 *            number of characters of the data in the char array
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

		// Text is collected only while an element is open. Because endElement clears
		// currentElement, a parent's own text around a child element is lost, and the parent's
		// endElement sees an empty buffer.
		if (currentElement != null) {
			text.append(ch, start, length);
		}

	}

	/**
	 * Sent at the end of every completed parse, whichever operation ran it. It is not sent when
	 * parsing throws.
	 */
	@Override
	public void endDocument() {

		// announce that the registration query has completed
		this.settings.getContext().sendBroadcast(new Intent("com.alvetec.deposit.RegQueryComplete"));

	}

	/**
	 * This is called when we reach the end of an element.
	 * 
	 * @param uri
	 *            the namespace URI for the element
	 * @param localName
	 *            the local name of the element
	 * @param qName
	 *            the qualified name of the element
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {

		try {

			// parse the element
			switch (localName) {

			// Only a case-insensitive "true" sets the flag. Anything else, including empty text,
			// clears it.
			case "Allow_Deposits_Over_Limit":

				synchronized (DepositModel.class) {

					// determine whether deposits over the limit are allowed
					this.settings.allowDepositsOverLimit = text.toString().equalsIgnoreCase("true");

				}

				break;

			case "Enable_Memo":

				synchronized (DepositModel.class) {

					// determine whether the memo is enabled
					this.settings.memoEnabled = text.toString().equalsIgnoreCase("true");

				}

				break;

			case "Vision_URL":

				synchronized (DepositModel.class) {

					// store the url
					this.settings.visionUrl = text.toString();

				}

				break;

			case "API_Key":

				synchronized (DepositModel.class) {

					// store the api key
					this.settings.visionApiKey = text.toString();

				}

				break;

			case "Endorsement":

				synchronized (DepositModel.class) {

					// add an endorsement to the settings
					this.settings.endorsements.add(text.toString());

				}

				break;

			// handle the login validation
			case "LoginValidation":

				// store the status
				synchronized (DepositModel.class) {

					// Any other text leaves accountStatus unchanged, which is UNKNOWN if
					// UserValidation started earlier or the query reset it.
					if (text.toString().equals("OK")) {
						this.settings.accountStatus = DepositModel.AccountStatus.REGISTERED;
					} else if (text.toString().equals("User Registration Pending Approval")) {
						this.settings.accountStatus = DepositModel.AccountStatus.PENDING;
					} else if (text.toString().equals("User Not Registered")) {
						this.settings.accountStatus = DepositModel.AccountStatus.UNREGISTERED;
					} else if (text.toString().equals("User Registration Disabled")) {
						this.settings.accountStatus = DepositModel.AccountStatus.DISABLED;
					}

				}

				break;

			// handle the input validation
			case "InputValidation":

				// when valid data has not been parsed
				if (!text.toString().equals("OK")) {

					// set the error
					this.error = "Invalid data";

				}

				break;

			// handle a system error
			case "SystemError":

				// set the error
				this.error = "Invalid data";

				break;

			// EUAContents, PendingContents and DeniedContents all write lastError, so the last of
			// them in the document wins. Invalid Base64 throws and leaves lastError unchanged.
			case "EUAContents":

				synchronized (DepositModel.class) {

					// store the contents
					this.settings.lastError = new String(Base64.decode(text.toString(), Base64.NO_WRAP), StandardCharsets.UTF_8);

				}

				break;

			case "PendingContents":

				synchronized (DepositModel.class) {

					// store the contents
					this.settings.lastError = new String(Base64.decode(text.toString(), Base64.NO_WRAP), StandardCharsets.UTF_8);

				}

				break;

			case "DeniedContents":

				synchronized (DepositModel.class) {

					// store the contents
					this.settings.lastError = new String(Base64.decode(text.toString(), Base64.NO_WRAP), StandardCharsets.UTF_8);

				}

				break;

			case "DepositLimit":

				// store the resulting configuration
				synchronized (DepositModel.class) {
					// A non-numeric value throws and leaves depositLimit at its previous value, which is
					// 0 after a registration query reset.
					this.settings.depositLimit = Double.parseDouble(text.toString());
				}

				break;

			case "SubmittedDeposits":

				// store the resulting configuration
				synchronized (DepositModel.class) {
					this.settings.heldDepositCount.postValue(Integer.parseInt(text.toString()));
				}

				break;

			}

		} catch (Exception ex) {

			// Errors from one element are only printed. The text is still cleared below, so the
			// next element starts empty.
			ex.printStackTrace();

		}

		// clear the current element and text
		currentElement = null;
		text.setLength(0);

	}

	@Override
	public void startDocument() {

		// clear the current element
		currentElement = null;
		text.setLength(0);

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		// when reading the user validation
		if (localName.equals("UserValidation")) {

			// set the status to unknown
			synchronized (DepositModel.class) {
				this.settings.accountStatus = DepositModel.AccountStatus.UNKNOWN;
			}

		}

		// when reading the settings
		if (localName.equals("Settings")) {

			// reset the settings
			synchronized (DepositModel.class) {
				// Settings resets these before its children are read, so endorsements from an
				// earlier response do not accumulate.
				this.settings.endorsementThreshold = 0;
				this.settings.visionUrl = null;
				this.settings.visionApiKey = null;
				this.settings.endorsements = new ArrayList<>();
			}

		}

		// when reading the endorsements
		if (localName.equals("Endorsements")) {

			// parse the endorsement threshold
			String thresholdString = attributes.getValue("Threshold");
			if (thresholdString != null) {

			synchronized (DepositModel.class) {

				// parse the threshold
				this.settings.endorsementThreshold = Short.parseShort(thresholdString);

			}
				
			}

		}

		// store the current element to allow us to save the text when it ends
		currentElement = localName;
		// Starting any element discards text collected so far.
		text.setLength(0);

	}

}
