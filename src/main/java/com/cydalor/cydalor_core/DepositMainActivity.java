/*
 * Runs a remote check deposit on one screen: it fetches the member's deposit accounts, collects an
 * account, an amount and front and back check images, uploads the images and submits the deposit.
 * Two AsyncTasks do the network work. AccountsTask posts an AUTH request and hands the reply to
 * handleDepositInfo, which parses the accounts into the spinner. DepositTask uploads any image not
 * yet sent, posts the DEPOSIT request and shows a dialog chosen by the returned status. State is
 * shared through static fields of DepositMenuActivity (depositXml, depositId, depositDocument,
 * image paths), so clearing or replacing them here affects the next deposit. An embedded WebView
 * page talks to the activity through the JsBridge object and gets image thumbnails pushed into it
 * from onResume.
 */
package com.cydalor.cydalor_core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DepositMainActivity extends BaseActivity {
	private Context context;
	protected Activity activity;
	protected WebView webView;
	protected FrameLayout webContainer;
	/**
	 * Element id sent by the page through startCapture; onResume sets that element's image instead
	 * of the default thumbnail id, but only for the side stored in thumbSide.
	 */
	protected String thumbId;
	private String thumbSide;
	private DepositMainActivity.AccountsTask accountsTask;
	DepositTask depositTask;
	private ProgressDialog progressDialog;
	/**
	 * Sent as POSTAWAY in the deposit request. It starts false and onDepositResult sets it true
	 * after every result, so every later submit from this instance sends 1.
	 */
	boolean postAway = false;
	/**
	 * Trimmed amount text saved by onClickSubmitDeposit for onSaveInstanceState; DepositTask reads
	 * the field again itself.
	 */
	private String depositAmount = "";	
	/**
	 * Filled by parseAccounts in feed order; entry i is shown at spinner position i + 1 because
	 * position 0 holds the prompt row.
	 */
	private ArrayList<AccountInfo> accounts = new ArrayList<DepositMainActivity.AccountInfo>();
	private ArrayAdapter accountAdapter;
	/**
	 * Spinner position, not a list index: 0 means the "Select account..." row, and position n maps
	 * to accounts.get(n - 1).
	 */
	private int selectedAccount = 0;
	/**
	 * Last dialog shown, kept so onPause can dismiss it before the window goes away.
	 */
	private AlertDialog alertDialog = null;

	/**
	 * Byte length of each image file at its last successful upload. submitDeposit skips
	 * re-uploading a side whose file still has that length, so a Retry does not send the same
	 * image twice. onCreate and clearCheckImages reset both to 0.
	 */
	static long frontUploadedLength, backUploadedLength;

	private enum ImageSide { FRONT, BACK };
	
	/**
	 * Gets the deposit session: doInBackground posts the AUTH request and onPostExecute handles
	 * the result on the UI thread, showing a non-cancelable progress dialog meanwhile.
	 */
	private class AccountsTask extends AsyncTask<Void, Boolean, Boolean>
	{
		private ErrorResponse error = null;

		/**
		 * Builds a signed form post and returns true only when the reply contains an APPFEED
		 * element and its status code is exactly "0"; on that path the raw reply is stored in
		 * DepositMenuActivity.depositXml for onAuthResult. A reply with a non-zero status sets
		 * error so the UI can show the server's message; an empty or non-feed reply returns false
		 * with error left null.
		 */
		protected Boolean authenticate(Void... params) {
			SharedData sd = (SharedData)getApplication();
			String postUrl = sd.getServiceUrl();
			String cuNumber = sd.getOrg();

			// The timestamp is sent as CRED2 and also goes into the signature sent as CRED3, so
			// both must come from the same call.
			String timestamp = NetworkClient.getTimestamp();
			String signature = NetworkClient.signRequest(cuNumber, sd.getCredential(), timestamp);
			String passWith = "RDC_ACTION=AUTH&"
					+ "MBRACCT=" + DepositMenuActivity.memberAccount;
			// The vendor comes either from DepositMenuActivity or from the rdcVendor node of the
			// app feed, depending on the SharedData setting.
			if (sd.usesQueryStringVendor())
				passWith += "&RDCVENDOR=" + DepositMenuActivity.rdcVendor;
			else {
				String rdcVendor = sd.getXPathText(sd.getFeedDocument(), "/APPFEED/menu/rdc/rdcVendor/text()");
				passWith += "&RDCVENDOR=" + rdcVendor;
			}
			Map<String,String> extraParams = new HashMap<String,String>();
			extraParams.put("APPID", "YOUR_APP_ID");
			extraParams.put("ORG", cuNumber);
			extraParams.put("USERKEY", sd.getTicket());
			extraParams.put("CRED2", timestamp);
			extraParams.put("CRED3", signature);
			extraParams.put("UPDAWARE", "1");
			extraParams.put("RQMODE", "RDCMOBILE");
			extraParams.put("PASSWITH", passWith);

			String responseData = NetworkClient.postForm(postUrl, extraParams);
			// An empty reply or one without an APPFEED tag counts as failure without parsing; only
			// a feed reply is checked for a status code.
			boolean isGoodResult = ((responseData.length() > 0) && responseData.contains("<APPFEED>"));

			if(isGoodResult)
			{
				// Check for server error
				String rv = sd.getStatusCode(responseData);
				if(!rv.isEmpty() && rv.equals("0")) {
					// Save dep info
					DepositMenuActivity.depositXml = responseData;

					return true;
				}
				else {
					// Error processing RDC Login/deposit accounts request
					error = new ErrorResponse(responseData);
					return false;
				}
			}
			return false;
		}
		/**
		 * Runs on the UI thread. On success it clears the form, including images, before
		 * handleDepositInfo repopulates accounts, so stale spinner rows are never mixed in. On
		 * failure it picks a message (default text, or the server text with its code in
		 * parentheses), handles codes 4011 and 15510 specially, clears the form and drops the
		 * shared deposit id and XML so the next open starts a new session.
		 */
		protected void onAuthResult(final Boolean success)
		{
			// Cleared first so a finished task is not kept referenced.
			accountsTask = null;
			SharedData sd = (SharedData)getApplication();
			if(success)
			{
				resetForm(true);
				DepositMainActivity.this.handleDepositInfo(DepositMenuActivity.depositXml);
			}
			else {
				String messageText = "Unknown error occurred retrieving deposit accounts";
				boolean handled = false;
				if (error != null)  {
					String errCode = error.getCode();
					messageText = error.getMessageText() + " (" + errCode + ")";
					// For code 4011 the server text is shown as HTML in a WebView inside a
					// non-cancelable dialog whose only button finishes the activity; handled is
					// set so the generic dialog below is skipped.
					if (errCode.equals("4011"))	{
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						LayoutInflater inflater = LayoutInflater.from(context);
						View titleView = inflater.inflate(R.layout.dialog_title, null);
						TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
						textView.setText("Deposit Error");
						ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
						imageView.setBackgroundResource(R.drawable.dialog_icon);
						builder.setCustomTitle(titleView);
						final WebView wv = new WebView(context);
						String messageHtml = error.getMessageText();
						// Drop symbol characters before loading the message
						char[] chars = messageHtml.toCharArray();
						StringBuilder sb = new StringBuilder();
						// Keeps every character except those of type OTHER_SYMBOL; for example, an
						// input of the letters "ok" followed by one OTHER_SYMBOL character keeps
						// just "ok".
						for (int i=0; i < chars.length; i++) {
							char c = chars[i];
							int t = Character.getType(c);
							if (t != Character.OTHER_SYMBOL)
								sb.append(c);
						}
						messageHtml = sb.toString();
						try {
							// WebView.loadData treats its text as URL-encoded, so the message is
							// percent-encoded first. URLEncoder turns spaces into '+', and the
							// replace turns them back into spaces; a literal '+' in the text was
							// already encoded as %2B and is not affected.
							messageHtml = URLEncoder.encode(messageHtml, "UTF-8");
							messageHtml = messageHtml.replaceAll("\\+", " ");
							wv.loadData(messageHtml, "text/html", "UTF-8");
						} catch (UnsupportedEncodingException e) {
							wv.loadData("Error loading message.","text/html","UTF-8");
						}
						builder.setNegativeButton(getResources().getString(R.string.exit_label), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								DepositMainActivity.this.finish();
							}
						});
						builder.setView(wv);
						alertDialog = builder.show();
						handled = true;
						messageText = "";
					}
					else if (errCode.equals("15510")) {
						sd.setErrorMessage(messageText);
						Intent intent = new Intent(DepositMainActivity.this, LoginActivity.class);
						intent.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", messageText);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				if (!handled) {
					alertDialog = UiUtils.showMessageDialog(DepositMainActivity.this, messageText, true);
				}
				// Runs for every failure path, so images taken before the failed request are
				// deleted along with the amount and accounts.
				resetForm(true);
				DepositMenuActivity.depositId = null;
				DepositMenuActivity.depositXml = null;
			}
			// Dismissed last, after any dialog has been shown.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onCancelled()
		{
			// Clears the reference when the task is cancelled; onAuthResult is not called then.
			accountsTask = null;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return authenticate(params);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			onAuthResult(success);
		}
		@Override
		protected void onPreExecute() {
			// The progress dialog is shared with DepositTask through the progressDialog field, and
			// it is non-cancelable so the user cannot interact while the request runs.
			progressDialog = android.app.ProgressDialog.show(context,
					"",
					DepositMainActivity.this.getString(R.string.deposit_progress_message),
					true);
			progressDialog.setCancelable(false);
		}
		
	}
	/**
	 * Submits the deposit. onPreExecute reads the amount and hides the deposit button,
	 * doInBackground uploads images and posts the deposit, and onPostExecute shows a dialog chosen
	 * by the returned status. A new instance is needed for every attempt, as the Retry button
	 * does.
	 */
	private class DepositTask extends AsyncTask<Void, Boolean, Boolean>
	{
		/**
		 * responseXml holds the last server reply, either from an upload or from the deposit post,
		 * and is what onDepositResult parses on success.
		 */
		String responseXml, amount;
		private ErrorResponse error = null;

		/**
		 * Posts one check image as a multipart upload under the form field upload_file, with an
		 * UPLOAD action naming the member account, the current deposit id and the side (F or B).
		 * Returns the raw reply text for the caller to check.
		 */
		private String uploadImage(ImageSide side)	{
			SharedData sd = (SharedData)getApplication();
			String postUrl = sd.getServiceUrl();
			String cuNumber = sd.getOrg();

			String timestamp = NetworkClient.getTimestamp();
			String signature = NetworkClient.signRequest(cuNumber, sd.getCredential(), timestamp);
			String passWith = null, imagePath;
			if (side == ImageSide.FRONT)
			{
				imagePath = DepositMenuActivity.getImagePath("front");
				passWith = "RDC_ACTION=UPLOAD&MBRACCT=" + DepositMenuActivity.memberAccount + "&DEPOSITID=" + DepositMenuActivity.depositId + "&FB=F";
			}
			else {
				imagePath = DepositMenuActivity.getImagePath("back");
				passWith = "RDC_ACTION=UPLOAD&MBRACCT=" + DepositMenuActivity.memberAccount + "&DEPOSITID=" + DepositMenuActivity.depositId + "&FB=B";
			}
			Map<String,String> extraParams = new HashMap<String,String>();
			extraParams.put("APPID", "YOUR_APP_ID");
			extraParams.put("ORG", cuNumber);
			extraParams.put("USERKEY", sd.getTicket());
			extraParams.put("CRED2", timestamp);
			extraParams.put("CRED3", signature);
			extraParams.put("UPDAWARE", "1");
			extraParams.put("RQMODE", "RDCMOBILE");
			extraParams.put("PASSWITH", passWith);

			Map<String,String> fileParams = new HashMap<String,String>();
			fileParams.put("upload_file", imagePath);

			String responseData = NetworkClient.uploadFiles(postUrl, extraParams, fileParams);

			return responseData;
		}

		/**
		 * Uploads the front, then the back, then posts the deposit; any failure returns false at
		 * once, so a back image is never sent after a failed front upload. Returns true only when
		 * the deposit reply is an APPFEED feed with status "0". A missing front or back path
		 * returns false with error left null, which shows the generic failure message.
		 */
		protected Boolean submitDeposit(Void... params) {
			SharedData sd = (SharedData)getApplication();

			// Submit check images if not yet uploaded.

			String imagePath = DepositMenuActivity.getImagePath("front");
			if (imagePath == null || imagePath.length() == 0)
				return false;
			File file = new File(imagePath);
			// Upload only when the file exists, is non-empty and its length differs from the last
			// uploaded length. Example: the front was sent at 52000 bytes and the deposit came
			// back with status B; on Retry the file is still 52000 bytes, so only the deposit post
			// is repeated.
			if (file.exists() && file.length() > 0 && frontUploadedLength != file.length()) {	// not yet uploaded
				responseXml = uploadImage(ImageSide.FRONT);
				// A non-feed upload reply fails without setting error, while a feed with a
				// non-zero status keeps the server's message in error.
				if (!responseXml.contains("<APPFEED>"))
					return false;
				String rv = sd.getStatusCode(responseXml);
				if (rv.isEmpty() || !rv.equals("0")) {
					error = new ErrorResponse(responseXml);
					return false;
				}
				// Recorded only after the server accepted the upload, so a failed upload is
				// attempted again next time.
				frontUploadedLength = file.length();
			}

			imagePath = DepositMenuActivity.getImagePath("back");
			if (imagePath == null || imagePath.length() == 0)
				return false;
			file = new File(imagePath);
			if (file.exists() && file.length() > 0 && backUploadedLength != file.length()) {
				responseXml = uploadImage(ImageSide.BACK);
				if (!responseXml.contains("<APPFEED>"))
					return false;
				String rv = sd.getStatusCode(responseXml);
				if (rv.isEmpty() || !rv.equals("0")) {
					error = new ErrorResponse(responseXml);
					return false;
				}
				backUploadedLength = file.length();
			}

			String postUrl = sd.getServiceUrl();
			String cuNumber = sd.getOrg();

			String timestamp = NetworkClient.getTimestamp();
			String signature = NetworkClient.signRequest(cuNumber, sd.getCredential(), timestamp);
			// ACCTID comes from accounts.get(selectedAccount - 1) because spinner position 0 is
			// the prompt; position 2, for example, selects the second parsed account.
			// onClickSubmitDeposit has already rejected position 0.
			String passWith = "RDC_ACTION=DEPOSIT"
					+ "&MBRACCT=" + DepositMenuActivity.memberAccount
					+ "&DEPOSITID=" + DepositMenuActivity.depositId
					+ "&ACCTID=" + ((AccountInfo)accounts.get(selectedAccount-1)).accountId
					+ "&AMOUNT=" + amount
					+ "&POSTAWAY=" + (postAway ? "1" : "0");
			Map<String,String> extraParams = new HashMap<String,String>();
			extraParams.put("APPID", "YOUR_APP_ID");
			extraParams.put("ORG", cuNumber);
			extraParams.put("USERKEY", sd.getTicket());
			extraParams.put("CRED2", timestamp);
			extraParams.put("CRED3", signature);
			extraParams.put("UPDAWARE", "1");
			extraParams.put("RQMODE", "RDCMOBILE");
			extraParams.put("PASSWITH", passWith);

			// responseXml is overwritten here so onDepositResult sees the deposit reply, not the
			// last upload reply.
			String responseData = NetworkClient.postForm(postUrl, extraParams);
			responseXml = responseData;
			boolean isGoodResult = ((responseData.length() > 0) && responseData.contains("<APPFEED>"));

			if(isGoodResult) {
				// Check for server error
				String rv = sd.getStatusCode(responseData);
				if(!rv.isEmpty() && rv.equals("0")) {
					return true;
				}
				else {
					// Error processing deposit request
					error = new ErrorResponse(responseData);
					return false;
				}
			}
			return false;
		}

		/**
		 * Runs on the UI thread. On success it parses responseXml, applies it to SharedData and
		 * reads RDCSTATUS: B, R and F show the risk messages with different buttons, C shows the
		 * confirmation, and any other value shows "Unexpected Response". On failure it shows the
		 * error text, clears the form and images and drops the shared deposit id and XML. The
		 * deposit button is made visible again in every case.
		 */
		protected void onDepositResult(final Boolean success) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// Set after every result, so later submissions in this activity send POSTAWAY=1.
			postAway = true;
			SharedData sd = (SharedData)getApplication();
			if(success) {
				Document doc = sd.parseXml(responseXml);					
				sd.applyResponse(responseXml);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);

				// Each RISKS/MSGTEXT node becomes one line of the dialog; with no such nodes the
				// list starts empty.
				NodeList riskNodes = sd.getXPathNodes(doc, "/APPFEED/RDC_RESPONSE/RISKS/MSGTEXT");
				List<String> messages = new ArrayList<String>();
				if (riskNodes.getLength() > 0) {
					for (int i=0; i < riskNodes.getLength(); i++) {
						String msg = UiUtils.getNodeText(riskNodes.item(i));
						messages.add(msg);
					}
				}

				String msg = sd.getXPathText(doc, "/APPFEED/RDC_RESPONSE/RDCSTATUS/text()");
				// For B, R and F the response code is added as a last line when present; the
				// braced block after the if runs in all three cases and builds the scrolling
				// message list.
				if (msg.equals("B") || msg.equals("R") || msg.equals("F")) {
					String rc = sd.getXPathText(doc, "/APPFEED/RDC_RESPONSE/RESPONSECODE/text()");
					if (rc.length() > 0)
						messages.add("Response code: " + rc);
					{
						ScrollView scroller = new ScrollView(DepositMainActivity.this);
						scroller.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
						TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
						scroller.setLayoutParams(layoutParams);
						LinearLayout linear = new LinearLayout(DepositMainActivity.this);
						linear.setOrientation(LinearLayout.VERTICAL);
						scroller.addView(linear);
						// A one-pixel gray TextView goes before every message except the first, so
						// three messages get two separators.
						for (int i = 0; i < messages.size(); i++) {
							if (i > 0) {
								// Add line separator
								TextView lineTextView = new TextView(DepositMainActivity.this);
								lineTextView.setBackgroundColor(Color.GRAY);
								lineTextView.setPadding(2, 0, 0, 2);
								lineTextView.setHeight(1);
								linear.addView(lineTextView);
							}
							TextView textView = new TextView(DepositMainActivity.this);
							textView.setText(messages.get(i));
							textView.setPadding(5, 5, 5, 5);
							textView.setTextSize(18);
							linear.addView(textView);
						}

						builder.setView(scroller);
						// Only status B gets Retry, which starts a fresh DepositTask; the
						// uploaded-length fields make it skip images already sent.
						if (msg.equals("B")) {
							builder.setPositiveButton(getResources().getString(R.string.retry_label), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									depositTask = new DepositTask();
									depositTask.execute();
									dialog.dismiss();
								}
							});
						}
						// B gets a Dismiss button and F a Close button; both only close the
						// dialog, keeping the images and form for another try.
						if (msg.equals("B") || msg.equals("F")) {
							int stringId = msg.equals("B") ? R.string.dismiss_label : R.string.close_label;
							builder.setNeutralButton(getResources().getString(stringId), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}
						else if (msg.equals("R")) {
							// R gets a New Deposit button that only empties the amount field; the
							// images and account choice stay.
							builder.setPositiveButton(getResources().getString(R.string.new_deposit_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									EditText tv = (EditText) findViewById(R.id.amountEdit);
									tv.setText("");
									dialog.dismiss();								}
							});
						}
						// Exit for B, R and F deletes the images, drops the shared deposit id and
						// XML and finishes the activity.
						builder.setNegativeButton(getResources().getString(R.string.exit_label), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clearCheckImages();
								dialog.dismiss();
								DepositMenuActivity.depositId = null;
								DepositMenuActivity.depositXml = null;
								DepositMainActivity.this.finish();
							}
						});
						LayoutInflater inflater = LayoutInflater.from(context);
						View titleView = inflater.inflate(R.layout.dialog_title, null);
						TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
						textView.setText("Attention");
						ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
						imageView.setBackgroundResource(R.drawable.dialog_icon);
						builder.setCustomTitle(titleView);
						alertDialog = builder.show();
					}
				}
				else if (msg.equals("C")) {
					// Status C means the deposit went through; refresh flag 2 is stored in
					// SharedData before the confirmation is built.
					sd.setRefreshFlag(2);

					String funds = sd.getXPathText(doc, "/APPFEED/RDC_RESPONSE/FUNDSAVAILABLE/text()");
					String s = sd.getXPathText(doc, "/APPFEED/RDC_RESPONSE/HCURECEIPTMESSAGE/text()");
					// When the server gives no receipt text, a message is built from the masked
					// account number and the transaction receipt number in the reply.
					if (s.equals(""))
					{
						s = "Your deposit request has been sent to account ";
						String acctNum = sd.getXPathText(doc, "/APPFEED/RDC_RESPONSE/MASKEDACCOUNTHOLDERNUMBER/text()");
						s += acctNum;
						s += ".  Your confirmation number is '";
						acctNum = sd.getXPathText(doc, "/APPFEED/RDC_RESPONSE/TRANSACTIONRECEIPTNUMBER/text()");
						s += acctNum + "'. ";
						s += "Please save this number and refer to it ";
						s += "if you need to contact the credit union regarding this transaction. ";
						s += "You will need to check with your credit union to confirm if this deposit was actually accepted.";
					}

					// Show message dialog
					ScrollView scroller = new ScrollView(DepositMainActivity.this);
					scroller.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
					TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
					scroller.setLayoutParams(layoutParams);
					LinearLayout linear = new LinearLayout(DepositMainActivity.this);
					linear.setOrientation(LinearLayout.VERTICAL);
					scroller.addView(linear);
					// A non-empty funds availability text is shown first with a separator below
					// it, then the receipt message.
					if (funds.length() > 0) {
						TextView textView = new TextView(DepositMainActivity.this);
						textView.setText(funds);
						textView.setPadding(5, 5, 5, 5);
						textView.setTextSize(18);
						linear.addView(textView);
						TextView lineTextView = new TextView(DepositMainActivity.this);
						lineTextView.setBackgroundColor(Color.GRAY);
						lineTextView.setPadding(2, 0, 0, 2);
						lineTextView.setHeight(1);
						linear.addView(lineTextView);
					}
					TextView textView = new TextView(DepositMainActivity.this);
					textView.setText(s);
					textView.setPadding(5, 5, 5, 5);
					textView.setTextSize(18);
					linear.addView(textView);

					builder.setView(scroller);
					// New Deposit clears the amount and images and starts a new AccountsTask,
					// which fetches a fresh deposit session and account list.
					builder.setPositiveButton(getResources().getString(R.string.new_deposit_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText tv = (EditText) findViewById(R.id.amountEdit);
							tv.setText("");
							clearCheckImages();
							DepositMainActivity.this.accountsTask = new AccountsTask();
							accountsTask.execute();

							dialog.dismiss();
						}
					});
					// Done ends this deposit: images deleted, shared deposit id and XML dropped,
					// activity finished.
					builder.setNegativeButton(getResources().getString(R.string.done_label), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearCheckImages();
							dialog.dismiss();
							DepositMenuActivity.depositId = null;
							DepositMenuActivity.depositXml = null;
							DepositMainActivity.this.finish();
						}
					});

					LayoutInflater inflater = LayoutInflater.from(context);
					View titleView = inflater.inflate(R.layout.dialog_title, null);
					TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_text);
					titleText.setText("Deposit Submitted");
					ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
					imageView.setBackgroundResource(R.drawable.dialog_icon);
					builder.setCustomTitle(titleView);
					alertDialog = builder.show();
				}
				else {
					// Any other status is appended after the risk messages and shown with just an
					// OK button; the form is left as it was.
					messages.add("Unexpected Response");
					{
						ScrollView scroller = new ScrollView(DepositMainActivity.this);
						scroller.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
						TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
						scroller.setLayoutParams(layoutParams);
						LinearLayout linear = new LinearLayout(DepositMainActivity.this);
						linear.setOrientation(LinearLayout.VERTICAL);
						scroller.addView(linear);
						for (int i = 0; i < messages.size(); i++) {
							if (i > 0) {
								// Add line separator
								TextView lineTextView = new TextView(DepositMainActivity.this);
								lineTextView.setBackgroundColor(Color.GRAY);
								lineTextView.setPadding(2, 0, 0, 2);
								lineTextView.setHeight(1);
								linear.addView(lineTextView);
							}
							TextView textView = new TextView(DepositMainActivity.this);
							textView.setText(messages.get(i));
							textView.setPadding(5, 5, 5, 5);
							textView.setTextSize(18);
							linear.addView(textView);
						}

						builder.setView(scroller);
						builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						LayoutInflater inflater = LayoutInflater.from(context);
						View titleView = inflater.inflate(R.layout.dialog_title, null);
						TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
						textView.setText("Deposit");
						ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
						imageView.setBackgroundResource(R.drawable.dialog_icon);
						builder.setCustomTitle(titleView);
						alertDialog = builder.show();
					}
				}
			}
			else {
				// Without a server error, for example when an image path was missing, the generic
				// text is shown.
				String messageText = "Unknown error occurred making deposit";
				if (error != null)  {
					String errCode = error.getCode();
					messageText = error.getMessageText() + " (" + errCode + ")";
					// For code 15510 LoginActivity is started with the message, and the message
					// dialog below is shown as well.
					if (errCode.equals("15510")) {
						sd.setErrorMessage(messageText);
						Intent intent = new Intent(DepositMainActivity.this, LoginActivity.class);
						intent.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", messageText);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				alertDialog = UiUtils.showMessageDialog(DepositMainActivity.this, messageText, true);
				resetForm(true);
				DepositMenuActivity.depositId = null;
				DepositMenuActivity.depositXml = null;
			}
			// Restores the button that onPreExecute hid, for every outcome.
			Button depositButton = (Button) findViewById(R.id.depositButton);
			depositButton.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled()
		{
			// Dismisses the progress dialog if the task is cancelled, since onDepositResult then
			// never runs.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return submitDeposit(params);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			onDepositResult(success);
		}
		@Override
		protected void onPreExecute() {
			// Both image panels get the upload background while the request runs.
			LinearLayout frontLayout = (LinearLayout) findViewById(R.id.frontLayout);
			int whichDrawable = R.drawable.upload_background;
			frontLayout.setBackgroundResource(whichDrawable);
			LinearLayout backLayout = (LinearLayout) findViewById(R.id.backLayout);
			backLayout.setBackgroundResource(whichDrawable);
			Button depositButton = (Button) findViewById(R.id.depositButton);
			depositButton.setVisibility(View.INVISIBLE);
			EditText et = (EditText) findViewById(R.id.amountEdit);
			// Reads the amount on the UI thread, since doInBackground cannot touch views. Every
			// '.' is removed: "12.34" becomes "1234" and "50" stays "50".
			amount = et.getText().toString().trim();
			amount = amount.replace(".", "");
			progressDialog = android.app.ProgressDialog.show(context,
					"",
					DepositMainActivity.this.getString(R.string.deposit_progress_message),
					true);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Click handler for the deposit button. It hides the keyboard, collects every problem rather
	 * than stopping at the first, and either lists them all in one dialog or starts a DepositTask.
	 */
	public void onClickSubmitDeposit(View view) {
		List<String> errors = new ArrayList<String>();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// A side needs a non-empty stored path and an existing file; each case has its own
		// message.
		String imagePath = DepositMenuActivity.getImagePath("front");
		if (imagePath == null || imagePath.length()==0)
			errors.add("Need Front image.");
		else {
			File file = new File(imagePath);
			if (!file.exists())
				errors.add("Missing Front of Check image.");
		}

		imagePath = DepositMenuActivity.getImagePath("back");
		if (imagePath == null || imagePath.length()==0)
			errors.add("Need Back image.");
		else {
			File file = new File(imagePath);
			if (!file.exists())
				errors.add("Missing Back of Check image.");
		}

		// Position 0 is the "Select account..." row, so it fails here just like an empty account
		// list.
		if (selectedAccount <= 0)
			errors.add("Invalid deposit account choice.");

		if (accounts.size() == 0)
			errors.add("No deposit accounts.");

		depositAmount = ((EditText) findViewById(R.id.amountEdit)).getText().toString().trim();
		if (depositAmount.length() == 0)
			errors.add("Need a deposit amount.");

		// With problems, a non-cancelable "Deposit Issues" dialog lists them separated by gray
		// lines and nothing is sent.
		if (errors.size() > 0) {
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				ScrollView scroller = new ScrollView(DepositMainActivity.this);
				scroller.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
				scroller.setLayoutParams(layoutParams);
				LinearLayout linear = new LinearLayout(DepositMainActivity.this);
				linear.setOrientation(LinearLayout.VERTICAL);
				scroller.addView(linear);
				for (int i = 0; i < errors.size(); i++) {
					if (i > 0) {
						// Add line separator
						TextView lineTextView = new TextView(DepositMainActivity.this);
						lineTextView.setBackgroundColor(Color.GRAY);
						lineTextView.setPadding(2, 0, 0, 2);
						lineTextView.setHeight(1);
						linear.addView(lineTextView);
					}
					TextView textView = new TextView(DepositMainActivity.this);
					textView.setText(errors.get(i));
					textView.setPadding(5, 5, 5, 5);
					textView.setTextSize(18);
					linear.addView(textView);
				}
				builder.setView(scroller);
				builder.setNeutralButton(getResources().getString(R.string.issues_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				LayoutInflater inflater = LayoutInflater.from(context);
				View titleView = inflater.inflate(R.layout.dialog_title, null);
				TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
				textView.setText("Deposit Issues");
				ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
				imageView.setBackgroundResource(R.drawable.dialog_icon);
				builder.setCustomTitle(titleView);
				alertDialog = builder.show();
			}
		}
		else {
			// The button is hidden here and again in onPreExecute, so a second tap cannot start a
			// parallel submission.
			depositTask = new DepositTask();
			depositTask.execute();
			Button depositButton = (Button) findViewById(R.id.depositButton);
			depositButton.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Click handler for an image panel: the front panel opens the camera for "front" and any other
	 * view for "back". The request code 123 is the same value the permission request uses.
	 */
	public void onClickTakePicture(View view) {
		String which = (view.getId() == R.id.frontLayout) ? "front" : "back";
		Intent intent = new Intent(DepositMainActivity.this, DepositTakePictureActivity.class);
		intent.putExtra(getString(R.string.intent_prefix) + ".cameraWhich", which);
		startActivityForResult(intent, 123);
	}
	/**
	 * Click handler that only hides the soft keyboard.
	 */
	public void onClickUpload(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.getId();
	}

	/**
	 * Object exposed to the page's JavaScript as "Android" by setupWebView; only methods marked
	 * JavascriptInterface are callable from the page. These calls arrive off the UI thread, which
	 * is why changeColor posts to the WebView.
	 */
	public class JsBridge {
		Context context;
		JsBridge(Context context) {
			this.context = context;
		}
		@JavascriptInterface
		public void showToast(String message)
		{
			// Shows the page's text as a short toast.
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		@JavascriptInterface
		public void changeColor() {
			Random random = new Random();
			// nextInt(255) yields 0 to 254, so each channel stays within the CSS rgb range.
			int red = random.nextInt(255);
			int green = random.nextInt(255);
			int blue = random.nextInt(255);
			String script = "$('#colorMe').css('backgroundColor', 'rgb(" + red + "," + green + "," + blue + ")');";
			// evaluateJavascript must run on the WebView's thread, so the script is posted to it;
			// the result callback ignores the value.
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.evaluateJavascript(script, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
				}
			});
		}
		@JavascriptInterface
		public void startCapture(String whichSide, String thumbId) {
			DepositMainActivity.this.thumbId = thumbId;
			thumbSide = whichSide;
			Intent intent = new Intent(DepositMainActivity.this, DepositTakePictureActivity.class);
			intent.putExtra(getString(R.string.intent_prefix) + ".cameraWhich", whichSide);
			startActivity(intent);
		}

		@JavascriptInterface
		public void startDeposit(String extraParams)
		{
			Intent intent = new Intent(DepositMainActivity.this, DepositMenuActivity.class);
			intent.putExtra(getString(R.string.intent_prefix) + ".extraParams", extraParams);
			startActivity(intent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("DepositAcctChoice", selectedAccount);
		savedInstanceState.putString("DepositAmount", depositAmount);
		String imagePath = DepositMenuActivity.getImagePath("front");
		savedInstanceState.putString("DepositCheckFront", imagePath);
		imagePath = DepositMenuActivity.getImagePath("back");
		savedInstanceState.putString("DepositCheckBack", imagePath);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * One deposit account parsed from an ACCT node; a field whose child element is missing stays
	 * null.
	 */
	class AccountInfo {
		String accountId, token, displayName;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deposit_main);
		accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		setupDrawer("alerts");
		SharedData sd = (SharedData)getApplication();
		sd.ensureInitialized();
		context = this;
		activity = this;
		sd.updateLastActive();
		setupWebView();
		// Resets the uploaded lengths so images in a new screen instance are always uploaded
		// again.
		frontUploadedLength = backUploadedLength = 0;
		// A null depositXml means the last deposit was closed, so a new session is fetched;
		// otherwise the stored reply is parsed again without a network call.
		if (DepositMenuActivity.depositXml == null) {
			// the menu's deposit was closed (Done or Exit): get a new one
			accountsTask = new AccountsTask();
			accountsTask.execute();
		} else {
			handleDepositInfo(DepositMenuActivity.depositXml);
		}
		int callback = 123;
		int cameraPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int storagePermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (cameraPermissions != PackageManager.PERMISSION_GRANTED || storagePermissions != PackageManager.PERMISSION_GRANTED) {
			final String permissions[] = new String[] {
					Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			// When Android says an explanation is due for either permission, a snackbar with the
			// rationale appears first and its OK button requests both permissions; otherwise they
			// are requested at once.
			boolean showReason = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!showReason)
			{
				ActivityCompat.requestPermissions(DepositMainActivity.this, permissions, callback);
			}
			else {
				int length = Snackbar.LENGTH_INDEFINITE;
				Snackbar snackbar = Snackbar.make(findViewById(R.id.mainLayout), getResources().getString(R.string.permission_rationale), length);
				snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityCompat.requestPermissions(DepositMainActivity.this, permissions, 123);
					}
				});
				TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
				textView.setMaxLines(8);
				textView.setTextSize(18);
				snackbar.show();
			}
		}
	}
	/**
	 * Creates and configures the WebView once per activity instance, then on each call sets the
	 * ticket cookie, loads the sample page for the organization and places the WebView in the
	 * container. removeAllViews keeps the container holding exactly one WebView.
	 */
	private void setupWebView()	{
		SharedData sd = (SharedData)getApplication();
		webContainer = (FrameLayout)findViewById(R.id.webContainer);
		if (webView == null)	{
			webView = new WebView(DepositMainActivity.this);
			android.webkit.WebSettings settings = webView.getSettings();
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			webView.setInitialScale(1);
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
			settings.setSupportMultipleWindows(true);
			webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			settings.setLoadsImagesAutomatically(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			webView.clearCache(true);
			webView.setWebChromeClient(new WebChromeClient());
			settings.setJavaScriptEnabled(true);
			// The bridge is registered before any page loads, so the first page can already call
			// it; onDestroy removes it.
			webView.addJavascriptInterface(new JsBridge(this), "Android");
			DepositWebViewClient depositWebViewClient = new DepositWebViewClient();
			webView.setWebViewClient(depositWebViewClient);
		}
		// The page URL is the service URL with its last path segment replaced: "a/b/c" becomes
		// "a/b/samplePictureTest.prg", and "?cu=" plus the organization number is appended.
		String[] pieces = sd.getServiceUrl().split("/");
		pieces[pieces.length - 1] = "samplePictureTest.prg";
		String urlString = TextUtils.join("/", pieces);
		String cuNumber = sd.getOrg();
		urlString = urlString + "?cu=" + cuNumber;
		// The cookie is set before loadUrl so the first request already carries it.
		setTicketCookie(urlString, sd.getTicket());
		webView.loadUrl(urlString);
		webView.setVisibility(View.VISIBLE);
		webContainer.removeAllViews();
		webContainer.addView(webView);
	}
	/**
	 * True only when the URL's host equals the service URL's host, ignoring case, and that host
	 * contains one of two fixed fragments. A missing host on either side gives false.
	 */
	private boolean isServerHost(String url) {
		String host = Uri.parse(url).getHost();
		String serverHost = Uri.parse(((SharedData)getApplication()).getServiceUrl()).getHost();
		if (host == null || serverHost == null || !host.equalsIgnoreCase(serverHost))
			return false;
		return host.contains("bankhost") || host.contains("192.168.169");
	}
	public class DepositWebViewClient extends WebViewClient {
		/**
		 * Always returns true, so the WebView never loads a URL itself: server URLs are loaded
		 * again in this WebView, and any other URL goes to an external ACTION_VIEW activity while
		 * this activity finishes.
		 */
		private boolean routeUrl(WebView webView, String url) {
			if (isServerHost(url)) {
				webView.loadUrl(url);
				return true;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			activity.finish();
			return true;
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return routeUrl(view, url);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return routeUrl(view, request.getUrl().toString());
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
		}
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		String imagePath = DepositMenuActivity.getImagePath("front");
		String backImagePath = DepositMenuActivity.getImagePath("back");
		if (imagePath != null && imagePath.length() > 0) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// inSampleSize 16 decodes at one sixteenth of each dimension, so a 3200 x 2400 photo
			// becomes 200 x 150, keeping the base64 string small.
			o.inSampleSize = 16;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, o);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytes = baos.toByteArray();
			String base64Image = Base64.encodeToString(bytes, Base64.NO_WRAP);
			// The id sent by startCapture is used only when it was for this side; otherwise the
			// default frontThumb element is updated.
			String frontId = "front".equals(thumbSide) ? thumbId : "frontThumb";
			final String js = "$('#" + frontId + "').attr('src', 'data:image/png;base64," + base64Image + "');";
			// Run the script on the web view's thread
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.evaluateJavascript(js, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
				}
			});
		}
		// Same steps for the back image, targeting backThumb unless startCapture named an element
		// for the back.
		imagePath = backImagePath;
		if (imagePath != null && imagePath.length() > 0) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = 16;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, o);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytes = baos.toByteArray();
			String base64Image = Base64.encodeToString(bytes, Base64.NO_WRAP);
			String backId = "back".equals(thumbSide) ? thumbId : "backThumb";
			final String js = "$('#" + backId + "').attr('src', 'data:image/png;base64," + base64Image + "');";
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.evaluateJavascript(js, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
				}
			});
		}
	}

	/**
	 * Dismisses any open dialog so it is not left attached to a window that is going away.
	 */
	protected void onPause() {
		super.onPause();
		if (alertDialog != null)
			alertDialog.dismiss();
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	// Utility
	private void resetForm(boolean includingImages) {
		// Empties the spinner rows, amount and account list and resets the position to the prompt;
		// with includingImages it also deletes the check images.
		accountAdapter.clear();
		EditText et = (EditText)findViewById(R.id.amountEdit);
		et.setText("");
		accounts.clear();
		selectedAccount = 0;
		if (includingImages)
			clearCheckImages();
	}
	/**
	 * Parses the deposit XML into the shared depositDocument. With status "0" it applies the reply
	 * to SharedData, fills accounts and shows the chooser; otherwise it shows the code, clears the
	 * form and drops the shared deposit id and XML.
	 */
	private void handleDepositInfo(String xml) {
		SharedData sd = (SharedData)getApplication();
		DepositMenuActivity.depositDocument = sd.parseXml(xml);
		String rc = sd.getStatusCode(DepositMenuActivity.depositDocument);
		if (rc.equals("0")) {
			sd.applyResponse(xml);
			parseAccounts();
			showAccountChooser();
		}
		else {
			alertDialog = UiUtils.showMessageDialog(DepositMainActivity.this, "Unexpected error happened processing deposit info. Code: " + rc, true);
			resetForm(true);
			DepositMenuActivity.depositId = null;
			DepositMenuActivity.depositXml = null;
		}
	}
	/**
	 * Stores the deposit id from the reply, then adds one AccountInfo per ACCT node in document
	 * order. Accounts are appended, so callers clear the list first, as resetForm does.
	 */
	private void parseAccounts() {
		SharedData sd = (SharedData)getApplication();
		DepositMenuActivity.depositId = sd.getXPathText(DepositMenuActivity.depositDocument, "/APPFEED/DEPOSITID/text()");
		NodeList accountNodes = sd.getXPathNodes(DepositMenuActivity.depositDocument, "/APPFEED/RDC_RESPONSE/ACCOUNTS/ACCT");
		for (int i = 0; i < accountNodes.getLength(); i++) {
			Node accountNode = accountNodes.item(i);
			AccountInfo accountInfo = new AccountInfo();
			NodeList childNodes = accountNode.getChildNodes();
			// Only direct children named ACCTID, TOKN and DISPLAYDESC are read; other children,
			// including whitespace text nodes, are skipped.
			for (int ii=0; ii<childNodes.getLength(); ii++){
				Node node = childNodes.item(ii);
				String nodeName = node.getNodeName();
				if (nodeName.equals("ACCTID"))
					accountInfo.accountId = UiUtils.getNodeText(node);
				else if (nodeName.equals("TOKN"))
					accountInfo.token = UiUtils.getNodeText(node);
				else if (nodeName.equals("DISPLAYDESC"))
					accountInfo.displayName = UiUtils.getNodeText(node);
			}
			accounts.add(accountInfo);
		}
	}
	/**
	 * Shows the account row, fills the adapter with the prompt followed by each display name, and
	 * attaches the selection listener, then shows any important messages.
	 */
	private void showAccountChooser() {
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.accountLayout);
		linearLayout.setVisibility(View.VISIBLE);
		// The prompt is row 0, which is why selectedAccount is offset by one from the accounts
		// list.
		accountAdapter.add("Select account...");
		for (int i=0; i<accounts.size(); i++) {
			AccountInfo accountInfo = (AccountInfo)accounts.get(i);
			String displayName = accountInfo.displayName;
			accountAdapter.add(displayName);
		}
		Spinner spinner = (Spinner) findViewById(R.id.accountSpinner);
		spinner.setAdapter(accountAdapter);
		// With exactly one account, row 1 is preselected so the user need not pick it.
		if (accounts.size() == 1)
			spinner.setSelection(1);
		AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// Stores the raw spinner position; choosing the prompt row sets 0, which
				// onClickSubmitDeposit rejects.
				selectedAccount = position;
				onAccountSelected(view);
			}

			@Override
			public void onNothingSelected(AdapterView parent) {

			}
		};
		spinner.setOnItemSelectedListener(onItemSelectedListener);
		showImportantMessages();
	}
	/**
	 * Shows the DEPMESSAGES localized texts in one non-cancelable dialog, separated by gray lines;
	 * with no such nodes nothing is shown.
	 */
	private void showImportantMessages() {
		SharedData sd = (SharedData)getApplication();
		NodeList messageNodes = sd.getXPathNodes(DepositMenuActivity.depositDocument, "/APPFEED/RDC_RESPONSE/DEPMESSAGES/MSG/LOCALIZEDTEXT");
		if (messageNodes.getLength() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			LayoutInflater inflater = LayoutInflater.from(context);
			View titleView = inflater.inflate(R.layout.dialog_title, null);
			TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
			textView.setText("Important Messages");
			ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
			imageView.setBackgroundResource(R.drawable.dialog_icon);
			builder.setCustomTitle(titleView);
			builder.setNeutralButton(getResources().getString(R.string.messages_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ScrollView scroller = new ScrollView(DepositMainActivity.this);
			scroller.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
			scroller.setLayoutParams(layoutParams);
			LinearLayout linear = new LinearLayout(DepositMainActivity.this);
			linear.setOrientation(LinearLayout.VERTICAL);
			scroller.addView(linear);
			for (int i = 0; i<messageNodes.getLength(); i++) {
				if (i > 0)	{
					// Add line separator
					TextView lineTextView = new TextView(DepositMainActivity.this);
					lineTextView.setBackgroundColor(Color.GRAY);
					lineTextView.setPadding(2,0,0,2);
					lineTextView.setHeight(1);
					linear.addView(lineTextView);
				}
				Node messageNode = messageNodes.item(i);
				// The XPath already selects LOCALIZEDTEXT nodes, so every node passes this check.
				if (messageNode.getNodeName().equals("LOCALIZEDTEXT")) {
					String message = UiUtils.getNodeText(messageNode);
					textView = new TextView(DepositMainActivity.this);
					textView.setText(message);
					textView.setPadding(5,5,5,5);
					textView.setTextSize(18);
					linear.addView(textView);
				}
			}
			builder.setView(scroller);
			alertDialog = builder.show();
		}
	}
	/**
	 * Moves focus to the front picture view after an account is chosen; it also runs for the
	 * prompt row.
	 */
	void onAccountSelected(View view) {
		ImageView imageView = (ImageView)findViewById(R.id.frontPicture);
		imageView.setFocusableInTouchMode(true);
		imageView.requestFocus();
	}


	/**
	 * Derives scheme and host from the URL and stops when it cannot be parsed. All WebView cookies
	 * are cleared, then for a server host the shared session cookie and a URL-encoded Ticket
	 * cookie scoped to the host are set. The thread then sleeps one second; when called from
	 * setupWebView this is the UI thread, before the page load starts.
	 */
	protected void setTicketCookie(final String url, String ticketString) {
		String urlBase = null, domain = null, schema = null;
		try {
			URL url2 = new URL(url);
			domain = url2.getHost();
			schema = url2.getProtocol();
		} catch (MalformedURLException e3) {
			schema = null;
		}
		if (schema != null && domain != null)
			urlBase = schema + "://" + domain;
		if (urlBase == null)
			return;
		else if (urlBase.length() == 0)
			return;
		String host = domain;
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing first means only the cookies set below are present for the page load.
		cookieManager.removeAllCookies(null);
		cookieManager.setAcceptCookie(true);
		// Cookies are set only for a host that passes isServerHost; for any other host the cleared
		// store is left empty.
		if (isServerHost(urlBase)) {
			cookieManager.setCookie(urlBase, SharedData.sessionCookie);
			try {
				cookieManager.setCookie(urlBase, "Ticket=" + URLEncoder.encode(ticketString,"UTF-8") + "; domain=" + host);
			}
			catch (UnsupportedEncodingException e) {
				Toast.makeText(this, "Unable to set Ticket cookie", Toast.LENGTH_LONG).show();
			}
			SystemClock.sleep(1000);
		}
	}

	/**
	 * Deletes both stored check images, clears their stored paths and shows the empty picture
	 * placeholders again. The uploaded lengths are reset first so the next images are always
	 * uploaded. A path is cleared only when its file existed, so a path to a missing file stays
	 * stored.
	 */
	void clearCheckImages() {

		// Delete local images
		frontUploadedLength = backUploadedLength = 0;
		String imagePath = DepositMenuActivity.getImagePath("front");
		String backImagePath = DepositMenuActivity.getImagePath("back");
		if (imagePath != null && imagePath.length() > 0) {
			File file = new File(imagePath);
			if (file.exists()) {
				file.delete();
				DepositMenuActivity.setImagePath(null, "front");
			}
		}
		if (backImagePath != null && backImagePath.length() > 0) {
			File file = new File(backImagePath);
			if (file.exists()) {
				file.delete();
				DepositMenuActivity.setImagePath(null, "back");
			}
		}

		// Update UI
		ImageView imageView = (ImageView)findViewById(R.id.frontImage);
		// The captured-image views are hidden and the picture placeholders shown for both sides.
		imageView.setVisibility(View.GONE);
		imageView = (ImageView)findViewById(R.id.frontPicture);
		imageView.setVisibility(View.VISIBLE);
		imageView = (ImageView)findViewById(R.id.backImage);
		imageView.setVisibility(View.GONE);
		imageView = (ImageView)findViewById(R.id.backPicture);
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the bridge so the page can no longer call into this activity once it is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		webView.removeJavascriptInterface("Android");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 123:
				int countBad = 0;
				// Example: with camera and storage both granted, countBad ends at 2 and equals the
				// result count, so nothing is shown; with camera denied, countBad is at most 1 and
				// the snackbar appears.
				for (int i=0; i<permissions.length; i++) {
					String permission = permissions[i];
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
							break;
						}
					}
					else
						countBad += 1;
				}
				if (countBad != grantResults.length) {
					Snackbar snackbar = Snackbar.make(findViewById(R.id.mainLayout), getResources().getString(R.string.permission_denied), Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					});
					TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
					textView.setMaxLines(8);
					textView.setTextSize(18);
					snackbar.show();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			return super.onOptionsItemSelected(item);
	}
}
