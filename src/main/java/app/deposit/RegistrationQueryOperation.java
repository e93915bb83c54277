/*
 * Runs a registration status query, normally on a worker thread. It rejects an invalid or missing
 * session, resets the shared status fields in DepositModel, checks the certificate pin, posts the
 * session fields as a multipart form to the configured query URL, and parses the XML reply. The
 * parser writes status, limits and settings back into DepositModel, so callers read the results
 * there after the callback. The constructor counts the request as started, and the finally block
 * counts it finished, so each instance should be run exactly once.
 */
package app.deposit;

import app.scan.AuthSession;
import app.scan.DepositModel;

import android.util.Log;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Queries the status of an account
 *
 */
class RegistrationQueryOperation implements Runnable {

	private final DepositModel settings;
	private final NetworkManager.OperationCallback callback;

	RegistrationQueryOperation(NetworkManager.OperationCallback callback) {

		// initialize the operation
		this.callback = callback;
		this.settings = DepositModel.getInstance();
		NetworkManager.getInstance().onRequestStarted();

	}

	public void run() {

		try {

			// reject the operation when not using proper authentication
			AuthSession cp = this.settings.getSelectedDeposit().getValue();
			if (cp == null || !cp.isValid()) {
				if (this.callback != null) {
					this.callback.onFailure(new Exception("Invalid state"));
				}
				return;
			}

			// clear the initial status
			synchronized (DepositModel.class) {
				// The reset uses the same DepositModel class lock as the parser; a reply with no
				// recognised LoginValidation text leaves the status UNKNOWN.
				this.settings.accountStatus = DepositModel.AccountStatus.UNKNOWN;
				this.settings.lastError = null;
				this.settings.depositLimit = 0;
			}

			// write out the post data
			String boundary = FormRequestWriter.createBoundary();

			// connect to the target
			String url = String.format("%s/%s", this.settings.serverURL, this.settings.getSettingUrl("RDC_SETTING_URL_REGISTRATION_QUERY"));
			URLConnection connection = FormRequestWriter.openConnection(new URL(url));
			connection.setRequestProperty("Content-Type", FormRequestWriter.contentType(boundary));
			// Connect and check the pinned certificate before the session fields are written.
			connection.connect();
			// The cast requires an HTTPS URL; any other connection throws ClassCastException,
			// which the catch reports through onFailure.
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
			writer.addField("membername", cp.userName);
			writer.addField("email", cp.userEmail);

			// add the current profile
			if (cp.profile != null) {
				// The profile field is left out entirely when null rather than sent empty.
				writer.addField("profile", cp.profile);
			}

			// add the environment mode
			writer.addField("mode", this.settings.testMode ? "test" : "prod");
			writer.finish();

			if (this.settings.debugLogging) { Log.d("RDCFramework", String.format("RegistrationQueryOperation: post %s", connection.getURL().toString())); }

			// parse the response
			RegistrationResponseParser parser = new RegistrationResponseParser();
			parser.parseStream(connection.getInputStream());
			connection.getInputStream().close();

			// return the result
			if (parser.error != null) {
				// A parse failure also sets parser.error, but any fields parsed before it stay in
				// the model.
				if (this.callback != null) {
					this.callback.onFailure(new Exception(parser.error));
				}
			} else {
				if (this.callback != null) {
					this.callback.onSuccess();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			if (this.callback != null) {
				this.callback.onFailure(ex);
			}
		} finally {
			// This runs on every return path, including the invalid-state and pinning early
			// returns.
			NetworkManager.getInstance().onRequestFinished();
		}

	}

}
