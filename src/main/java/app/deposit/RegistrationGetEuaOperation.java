package app.deposit;

import app.scan.AuthSession;
import app.scan.DepositModel;

import android.util.Log;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Gets the latest End User Agreement for a Member
 *
 */
class RegistrationGetEuaOperation implements Runnable {

	private final DepositModel settings;
	private final NetworkManager.OperationCallback callback;

	/**
	 * The constructor registers the request with NetworkManager, and it is balanced by
	 * onRequestFinished in run()'s finally block. Run each instance exactly once.
	 */
	RegistrationGetEuaOperation(NetworkManager.OperationCallback callback) {

		// initialize the operation
		this.callback = callback;
		this.settings = DepositModel.getInstance();
		NetworkManager.getInstance().onRequestStarted();

	}

	public void run() {

		try {

			// reject the operation when not using proper authentication
			AuthSession cp = this.settings.getSelectedDeposit().getValue();
			// A missing session is an invalid state too.
			if (cp == null || !cp.isValid()) {
				if (this.callback != null) {
					this.callback.onFailure(new Exception("Invalid state"));
				}
				return;
			}

			// write out the post data
			String boundary = FormRequestWriter.createBoundary();

			// connect to the target
			String url = String.format("%s/%s", this.settings.serverURL, this.settings.getSettingUrl("RDC_SETTING_URL_GET_EUA"));
			URLConnection connection = FormRequestWriter.openConnection(new URL(url));
			connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(boundary));
			// Connect and check the pinned certificate before the session fields are written.
			connection.connect();
			// A non-HTTPS connection makes this cast throw, and the catch below reports it through
			// onFailure.
			if (!NetworkManager.getInstance().checkCertificatePinning((HttpsURLConnection) connection)) {
				if (this.callback != null) {
					this.callback.onFailure(new Exception("Certificate pinning error"));
				}
				return;
			}

			OutputStream outputStream = connection.getOutputStream();

			// write out the data
			FormRequestWriter writer = new FormRequestWriter(outputStream, boundary);
			writer.addField("requestor", cp.requestor);
			writer.addField("session", cp.session);
			writer.addField("timestamp", Long.toString(cp.timestamp));
			writer.addField("routing", cp.routing);
			writer.addField("member", cp.member);
			writer.addField("account", cp.account);
			writer.addField("MAC", cp.mac);
			// Unlike the accept and query requests, no membername, email or mode fields are sent.
			writer.finish();

			if (this.settings.debugLogging) { Log.d("RDCFramework", String.format("RegistrationGetEUAOperation: post %s", connection.getURL().toString())); }

			// parse the response
			RegistrationResponseParser parser = new RegistrationResponseParser();
			// The parser stores the decoded EUAContents text in settings.lastError, where callers
			// read it after onSuccess.
			parser.parseStream(connection.getInputStream());
			connection.getInputStream().close();

			// return the result
			if (this.callback != null) {
				if (parser.error != null) {
					this.callback.onFailure(new Exception(parser.error));
				} else {
					this.callback.onSuccess();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			if (this.callback != null) {
				this.callback.onFailure(ex);
			}
		} finally {
			NetworkManager.getInstance().onRequestFinished();
		}

	}

}
