/*
 * Runs the remote-deposit menu screen: it picks the member account, asks the service to open a
 * deposit for that account, and enables the capture entry only once the deposit is accepted.
 * onCreate reads rdcVendor and rdcEndorse from a URL-encoded extra. It then selects the only RDC
 * account, shows a picker whose choice arrives through the handler, or reports that there are no
 * accounts. LoadDepositAccountsTask posts the AUTH request off the UI thread and stores the reply
 * in depositXml. Its onPostExecute passes that reply to loadDeposit, which fills the static
 * depositDocument and depositId and then either enables capture or shows terms whose acceptance
 * runs AcceptDepositTask. Static fields carry the deposit and the captured image paths across
 * instances, and onResume deletes leftover images and checks the session timeout each time the
 * screen returns.
 */
package com.cydalor.cydalor_core;


import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class DepositMenuActivity extends BaseActivity {
    private Context context;
    /**
     * Holds the running account-request task; it is set when the task starts and cleared in
     * onPostExecute or onCancelled.
     */
    private DepositMenuActivity.LoadDepositAccountsTask accountsTask;
    /**
     * Static account number sent as MBRACCT in both the AUTH and ACCEPT requests. It must be set
     * before either request is built, since both read it at that moment.
     */
    static String memberAccount;
    /**
     * Static vendor value from the query string; onCreate resets it to empty before parsing, and
     * the AUTH request uses it when the shared setting says the vendor comes from the query
     * string.
     */
    static String rdcVendor;
    static String rdcEndorse;
    /**
     * Deposit id from the last parsed reply; the ACCEPT request sends it as DEPOSITID, and
     * loadDeposit and the account task's failure path set it to null.
     */
    protected static String depositId;
    /**
     * Raw reply of the last successful AUTH request. It is written on the background thread,
     * parsed in onPostExecute and saved in the instance state, so a recreated screen can skip the
     * request.
     */
    protected static String depositXml;
    /**
     * Parsed form of the deposit reply, built in loadDeposit and queried with XPath for the
     * deposit id and the terms.
     */
    protected static Document depositDocument;
    /**
     * Shared by both tasks: each shows it in onPreExecute and dismisses it when done, and onPause
     * also dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when the user accepts the terms and cleared in showAcceptResult.
     */
    private AcceptDepositTask acceptTask = null;
    // the account pickers' choice starts the accounts request
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only messages whose what equals 7346 are handled; any other message is ignored. The
            // chosen account arrives in the message data under the key "account" and replaces
            // memberAccount before the task starts, so the request is built for that account.
            if (msg.what == 7346) { // account selected in dialog
                memberAccount = msg.getData().getString("account");
                accountsTask = new LoadDepositAccountsTask();
                accountsTask.execute();
            }
        }
    };
    /**
     * Last dialog shown by this screen; each dialog path stores its dialog here so that onPause
     * can dismiss it.
     */
    private AlertDialog dialog = null;
    /**
     * Static paths to the front and back image files. setImagePath and getImagePath give other
     * classes access without an instance, and onResume and the clear action delete the files and
     * null these fields.
     */
    private static String frontImagePath;
    private static String backImagePath;


    /**
     * Any side value other than "front", including "back" or a misspelling, sets the back path; a
     * null side throws NullPointerException from equals.
     */
    protected static void setImagePath(String imagePath, String side) {
        if (side.equals("front")) {
            frontImagePath = imagePath;
        }
        else {
            backImagePath = imagePath;
        }
    }

    /**
     * Parses the reply, records its deposit id and returns its status code as a string. Only on
     * code "0" does it apply the reply and then either show the terms or enable capture, so
     * capture stays disabled while terms are pending. Any other code clears depositId but leaves
     * depositDocument holding the rejected reply. Callers compare the returned code with "0" to
     * decide whether to retry or to report an error.
     */
    private String loadDeposit(String xml) {
        SharedData globalVariables = (SharedData) getApplication();
        depositDocument = globalVariables.parseXml(xml);
        // The id is read before the status check, so a rejected reply sets depositId briefly until
        // the else branch clears it.
        depositId = globalVariables.getXPathText(depositDocument,
                "/APPFEED/DEPOSITID/text()");

        String code = globalVariables.getStatusCode(xml);

        if (code.equals("0")) {
            // apply any updates sent with the response
            globalVariables.applyResponse(xml);
            
            // deposit is valid.  check for terms & conditions
            String terms = globalVariables.getXPathText(depositDocument, "/APPFEED/RDC_RESPONSE/TERMS/text()");
            // Whitespace-only terms count as no terms, so a value such as "  \n" enables capture
            // at once instead of showing an empty dialog.
            if (terms.trim().length() > 0) {
                showTerms(terms);
            }
            else {
                // Capture was disabled in onCreate. This is one of two places that enable it; the
                // other is a successful ACCEPT in showAcceptResult.
                TextView tv = (TextView) findViewById(R.id.deposit_menu_capture);
                tv.setEnabled(true);
            }
        }
        else {
            // invalidate deposit id for global
            depositId = null;
        }
        
        return code;
    }

    /**
     * Same rule as setImagePath: anything but "front" returns the back path, which may be null
     * after onResume or the clear action has deleted the files.
     */
    protected static String getImagePath(String side) {
        if (side.equals("front")) {
            return frontImagePath;
        }
        else {
            return backImagePath;
        }
    }

    /**
     * Shows the terms in a dialog whose only exits are Decline, which finishes the activity, and
     * Accept, which sends the ACCEPT request. Capture stays disabled until that request succeeds.
     */
    private void showTerms(String htmlMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, neither the back key nor a touch outside it can
        // close the terms without a choice.
        builder.setCancelable(false);

        WebView webView = new WebView(this);
        // Returning true tells the WebView the load was handled, so tapping a link in the terms
        // does nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                    final String url) {
                // don't allow any links, just return
                return true;
            }
        });

        // drop characters of the OTHER_SYMBOL category before loading
        StringBuilder filtered = new StringBuilder();
        // The filter works per char, so a supplementary character such as an emoji appears as two
        // surrogate halves of type SURROGATE and is kept. Only BMP characters of type OTHER_SYMBOL
        // are removed, for example '©'.
        for (char c : htmlMessage.toCharArray()) {
            if (Character.getType(c) != Character.OTHER_SYMBOL) {
                filtered.append(c);
            }
        }
        String fixedString = filtered.toString();
        try {
            // loadData reads its data as URL-escaped text, so the text is percent-encoded first to
            // keep characters like '%' and '#' literal. URLEncoder writes spaces as '+' and real
            // plus signs as %2B, so turning '+' back into spaces restores only the spaces: "a b+c"
            // becomes "a+b%2Bc" and then "a b%2Bc".
            webView.loadData(
                    URLEncoder.encode(fixedString, "UTF-8").replaceAll("\\+", " "),
                    "text/html", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback exists only to
            // satisfy the checked exception.
            webView.loadData("Error loading message.", "text/html", "UTF-8");
        }
        builder.setNegativeButton(getResources().getString(R.string.deposit_decline),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        // close and finish - don't allow them to use mrdc if
                        // they don't accept terms
                        dialog.dismiss();
                        finish();
                    }
                });
        // Accepting reports to the server rather than enabling capture here; capture is enabled
        // only after the task's reply comes back with status 0.
        builder.setPositiveButton(getResources().getString(R.string.deposit_accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {

                        // send message to server for terms acceptance
                        String passWith = "RDC_ACTION=ACCEPT"
                                        + "&MBRACCT=" + memberAccount
                                        + "&DEPOSITID=" + depositId;
                        // AsyncTask takes its arguments as varargs, so the single PASSWITH string
                        // is wrapped in an array that sendAcceptRequest reads as params[0].
                        // memberAccount and depositId are read when the button is clicked, not
                        // when the dialog was built.
                        String[] requestString = { passWith };

                        AcceptDepositTask adt = new AcceptDepositTask();
                        // Stored so the activity holds the running accept task until
                        // showAcceptResult clears it.
                        acceptTask = adt;
                        adt.execute(requestString);

                        dialog.dismiss();
                    }
                });

        builder.setView(webView);

        // Create the alert dialog
        dialog = builder.show();

    }

    /**
     * Click handler shared by the menu entries and dispatched on the id of the clicked view; an id
     * that matches none of the branches does nothing.
     */
    public void onClickDepositMenuHandler(View target) {
        Intent intent;

        int id = target.getId();
        if (id == R.id.deposit_menu_capture) {               // capture
            intent = new Intent(this, DepositMainActivity.class);
            startActivity(intent);
        } else if (id == R.id.deposit_menu_status) {          // status
            intent = new Intent(this, DepositStatusActivity.class);
            // The extra key is built from the intent_prefix string resource, so the status screen
            // must read it with the same prefix.
            intent.putExtra(getString(R.string.intent_prefix) + ".rdcStatusType",
                    "HISTORY");
            startActivity(intent);
        } else if (id == R.id.deposit_menu_clear) {        // clear images
                    // Deletion happens only in the Yes handler; No just closes the dialog and
                    // keeps both files.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View titleView = inflater.inflate(R.layout.dialog_title, null);
                    TextView tv = (TextView) titleView
                            .findViewById(R.id.dialog_title_text);
                    tv.setText("Remove Deposit Images");
                    ImageView iv = (ImageView) titleView
                            .findViewById(R.id.dialog_title_icon);
                    iv.setBackgroundResource(R.drawable.dialog_icon);

                    builder.setCustomTitle(titleView);
                    builder.setMessage("Are you sure you want to remove the check images?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {                            
                            // A path is deleted only when it is non-empty, and its file only if it
                            // still exists. The path is nulled even when delete fails, so the
                            // screen stops tracking the file either way.
                            if (frontImagePath != null && frontImagePath.length() > 0) {
                                File file = new File(frontImagePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                                frontImagePath = null;
                            }
                            if (backImagePath != null && backImagePath.length() > 0) {
                                File file = new File(backImagePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                                backImagePath = null;
                            }
                            
                            TextView tv = (TextView)findViewById(R.id.deposit_menu_clear);
                            TextView labelv = (TextView)findViewById(R.id.deposit_menu_images);
                            // A path that was an empty string is not nulled above, so it keeps the
                            // images label and the clear button visible.
                            if (frontImagePath == null && backImagePath == null) {
                                tv.setVisibility(View.GONE);
                                labelv.setVisibility(View.GONE);
                            }
                            else {
                                tv.setVisibility(View.VISIBLE);
                                labelv.setVisibility(View.VISIBLE);
                            }
                            
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // close the dialog
                            dialog.dismiss();
                        }
                    });

                    // Create the alert dialog
                    dialog = builder.show();            
        } else if (id == R.id.deposit_menu_account_picker) {        // accounts
                // select member account
                SharedData globalsAcceptanceSelect = (SharedData) getApplication();
                // Lists the accounts returned for the "BP" key. With zero or one account no picker
                // appears, and a choice goes to the handler, which runs the account request again.
                List<DepositAccount> listAcceptance = globalsAcceptanceSelect
                        .getAccounts("BP");
                List<String> accountListAcceptance = new ArrayList<String>();
                for (int i = 0; i < listAcceptance.size(); i++) {
                    accountListAcceptance.add(listAcceptance.get(i).accountNumber);
                }
                if (accountListAcceptance.size() > 1) {
                    // The picker reports the selection through handler, which sets memberAccount
                    // and starts a new LoadDepositAccountsTask.
                    UiUtils.showAccountPicker(this, accountListAcceptance, handler);
                }
        } else if (id == R.id.deposit_menu_help) {       // help
                    // Builds a help dialog from the fixed item strings, laid out as a scrolling
                    // vertical list.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    List<String> items = new ArrayList<String>();
                    items.add("Click on Camera icon to capture the front and back images.");
                    items.add("Use a dark background and adequate light. Hold camera steady while taking picture.");
                    items.add("Image will be uploaded when 'Keep Image' button clicked on Verify screen.");
                    items.add("After images captured, select the deposit account and input the amount and then Submit.");
                    items.add("For info on capturing image, click 'Info' button on capture screen.");
                    items.add("The vendor may evaluate the images and return information about any corrections or concerns.");
                    items.add("Depending on the messages from the vendor you may need to recapture images, fix the amount, or be unable to complete the deposit.");

                    LayoutInflater inflater = LayoutInflater.from(context);
                    View titleView = inflater.inflate(R.layout.dialog_title, null);
                    // Set the title using the custom view
                    TextView tv = (TextView) titleView
                            .findViewById(R.id.dialog_title_text);
                    tv.setText(context.getResources().getString(
                            R.string.deposit_help_title));
                    ImageView iv = (ImageView) titleView
                            .findViewById(R.id.dialog_title_icon);
                    iv.setBackgroundResource(R.drawable.dialog_icon);

                    builder.setCustomTitle(titleView);
                    builder.setNeutralButton(R.string.deposit_help_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    // close the dialog
                                    dialog.dismiss();
                                }
                            });

                    // The ScrollView keeps long help text reachable on small screens; a ScrollView
                    // holds one child, so all rows go into the single LinearLayout.
                    ScrollView sv = new ScrollView(this);
                    sv.setLayoutParams(new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));

                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    sv.addView(ll);

                    // build alert body from items
                    for (int i = 0; i < items.size(); i++) {
                        // Separators go only between items, so n items get n-1 lines: the seven
                        // items here get six.
                        if (i > 0) {
                            // separator line
                            TextView ltv = new TextView(this);
                            ltv.setBackgroundColor(Color.GRAY);
                            ltv.setPadding(2, 0, 0, 2);
                            // A one-pixel-high gray TextView serves as the divider line.
                            ltv.setHeight(1);
                            ll.addView(ltv);
                        }
                        // list item
                        TextView tv2 = new TextView(this);
                        tv2.setText(items.get(i));
                        tv2.setTextSize(18);
                        tv2.setPadding(5, 5, 5, 5);
                        tv2.setBackgroundColor(Color.WHITE);
                        ll.addView(tv2);
                    }

                    builder.setView(sv);

                    // Create the alert dialog
                    dialog = builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_menu);
        setupDrawer("mrdc");

        // Kept for the dialogs and tasks, which run inside inner classes and anonymous listeners;
        // it refers to this activity.
        context = this;
        final SharedData globalVariables = (SharedData) getApplication();
        globalVariables.ensureInitialized();        
        
        Intent intent = this.getIntent();

        // get query string
        String qs = intent.getStringExtra(getString(R.string.intent_prefix)
                + ".extraParams");
        // A missing extra becomes an empty string, and so does a decoding failure, so the split
        // below always has input.
        if (qs != null) {
            try {
                // Decode first, then unescape HTML entities, so an encoded "&amp;" becomes a real
                // '&' before the split below. For example, "rdcVendor%3DX%26amp%3BrdcEndorse%3DY"
                // becomes "rdcVendor=X&amp;rdcEndorse=Y" and then "rdcVendor=X&rdcEndorse=Y".
                qs = URLDecoder.decode(qs, "UTF-8");
                qs = Html.fromHtml(qs).toString();
            } catch (UnsupportedEncodingException e) {
                qs = "";
            }
        }
        else {
            qs = "";
        }
        
        // read vendor and endorsement from the query string
        rdcVendor = "";
        rdcEndorse = "";
        
        // Pairs are split on '&' and then on '='. "rdcVendor=" yields one element, so the value is
        // empty; "rdcVendor=a=b" keeps only "a". An empty query gives one empty pair that matches
        // nothing, and a repeated key keeps its last value.
        String[] pairs = qs.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String param = pairs[i];
            String[] paramPair = param.split("=");
            if (paramPair[0].equals("rdcVendor")) {
                rdcVendor = paramPair.length > 1 ? paramPair[1] : "";
            }
            else if (paramPair[0].equals("rdcEndorse")) {
                rdcEndorse = paramPair.length > 1 ? paramPair[1] : "";
            }
        }

        // Capture starts disabled. It is enabled only by loadDeposit on status 0 without terms, or
        // by a successful terms acceptance.
        TextView tv = (TextView) findViewById(R.id.deposit_menu_capture);
        tv.setEnabled(false);

        // check for desired deposit account
        memberAccount = null;
        // memberAccount is static, so it was cleared above; a value is restored only from this
        // instance's saved state, never carried over from an earlier instance.
        if (savedInstanceState != null) {
            memberAccount = savedInstanceState.getString("DepositMemberAccount");
            depositXml = savedInstanceState.getString("DepositXMLString");
            // Both the account and the saved reply must be non-empty. onSaveInstanceState writes
            // them together, so a recreated screen reuses the reply without a network request.
            if (memberAccount != null && memberAccount.length() > 0 && depositXml != null && depositXml.length() > 0) {
                // go straight to loading of deposit
                String code = loadDeposit(depositXml);
                // A saved reply whose status is not "0" triggers a fresh request for the same
                // account. The return skips the account selection below, since memberAccount is
                // already known.
                if (!code.equals("0")) {
                    // saved deposit not accepted - request it again
                    accountsTask = new LoadDepositAccountsTask();
                    accountsTask.execute();
                    return;
                }
            }
        }
        
        // Reached on a first start, or after a restore that lacked the saved values; a restore
        // whose reply loaded successfully already has memberAccount set and skips this block.
        if (memberAccount == null || memberAccount.length() == 0) {
            // select member account
            List<DepositAccount> listAcceptance = globalVariables
                    .getAccounts("RDC");
            List<String> accountListAcceptance = new ArrayList<String>();
            for (int i = 0; i < listAcceptance.size(); i++) {
                accountListAcceptance.add(listAcceptance.get(i).accountNumber);
            }
            // One account is chosen directly and the request starts; two or more open the picker.
            // With none, only a message is shown, no request is made and capture stays disabled.
            if (accountListAcceptance.size() == 1) {
                // just one member account
                memberAccount = accountListAcceptance.get(0);
                accountsTask = new LoadDepositAccountsTask();
                accountsTask.execute();
            } else if (accountListAcceptance.size() > 1) {
                UiUtils.showAccountPicker(this, accountListAcceptance, handler);
            } else {
                // no RDC accounts!
                dialog = UiUtils.showMessageDialog(this,
                        getString(R.string.deposit_no_accounts), true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Dialogs are dismissed here so none stays attached to the window while the activity is in
        // the background. This includes a running task's progress dialog, which that task's
        // completion dismisses again.
        super.onPause();

        // dismiss any open dialogs
        if (dialog != null) {
            dialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // delete any image files since no longer needed
        if (frontImagePath != null && frontImagePath.length() > 0) {
            File file = new File(frontImagePath);
            if (file.exists()) {
                file.delete();
            }
            // Non-empty paths are nulled here and below, so by the visibility check near the end
            // of this method each path is null unless it was an empty string.
            frontImagePath = null;
        }
        if (backImagePath != null && backImagePath.length() > 0) {
            File file = new File(backImagePath);
            if (file.exists()) {
                file.delete();
            }
            backImagePath = null;
        }
        
        SharedData globalVariables = (SharedData) this.getApplication();
        globalVariables.ensureInitialized();
        
        long current = System.currentTimeMillis();
        // Elapsed whole seconds since the last recorded activity. For example, a last activity 330
        // 000 ms ago gives 330, which with a timeout of 300 sends the user to the login screen.
        long difference = (current - globalVariables.getLastActiveTime().getTime()) / 1000;
        
        // The check does not return, so the rest of onResume still runs after the login screen is
        // started. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above a login instance already
        // in the task, this one included.
        if (difference >= globalVariables.getTimeoutSeconds()) {
            String msg = getString(R.string.session_timeout_message);
            globalVariables.setErrorMessage(msg);
            
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", msg);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        
        // Capture visibility depends only on getFilesDir returning a directory; this is separate
        // from the button's enabled state, which waits for an accepted deposit.
        if (hasPrivateStorage()) {
            // enable 'capture' button
            TextView tv = (TextView)findViewById(R.id.deposit_menu_capture);
            tv.setVisibility(View.VISIBLE);
        }
        else {
            // disable 'capture' button
            TextView tv = (TextView)findViewById(R.id.deposit_menu_capture);
            tv.setVisibility(View.GONE);
            
            dialog = UiUtils.showMessageDialog(this, 
                    "No private storage available for image capture.", false);
        }
        
        // if no images present, hide the 'images' text and 'clear images' button
        TextView tv = (TextView)findViewById(R.id.deposit_menu_clear);
        TextView labelv = (TextView)findViewById(R.id.deposit_menu_images);
        // Both paths are normally null after the deletions above, so the label and the clear
        // button are hidden unless a path was an empty string.
        if (frontImagePath == null && backImagePath == null) {
            tv.setVisibility(View.GONE);
            labelv.setVisibility(View.GONE);
        }
        else {
            tv.setVisibility(View.VISIBLE);
            labelv.setVisibility(View.VISIBLE);
        }
        
        // Show account menu, if multiple accounts
        List<DepositAccount> listAcceptance = globalVariables
        .getAccounts("RDC");
        // The account title and picker are made visible only here, for two or more RDC accounts. A
        // null list is tolerated, and with fewer accounts both views keep the visibility the
        // layout gives them.
        if (listAcceptance != null && listAcceptance.size() > 1) {
            TextView accountTitle = (TextView) findViewById(R.id.deposit_menu_account_title);
            accountTitle.setVisibility(View.VISIBLE);
            TextView account = (TextView) findViewById(R.id.deposit_menu_account_picker);
            account.setVisibility(View.VISIBLE);
        }
        
     }
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Save the loaded deposit and its member account
        if (depositXml != null && depositXml.length() > 0) {
            // Saved only once a successful AUTH reply exists; onCreate restores both keys and
            // loads the deposit from them.
            savedState.putString("DepositXMLString", depositXml);
            savedState.putString("DepositMemberAccount", memberAccount);
        }
    }
    
    /**
     * True only when the app's internal files directory exists and is a directory.
     */
    boolean hasPrivateStorage() {
        File storageDir = this.getFilesDir();
        if (storageDir != null && storageDir.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts the AUTH request for memberAccount and the vendor, returning true only for a reply
     * with an APPFEED element and status 0. onPreExecute and onPostExecute run on the UI thread
     * around the background call and show and dismiss the progress dialog. onPostExecute turns the
     * stored reply into the deposit or into an error dialog.
     */
    protected class LoadDepositAccountsTask extends
            AsyncTask<Void, Void, Boolean> {
        /**
         * Filled only when a reply contains an APPFEED element with a non-zero status. An empty or
         * unrecognized reply leaves it null, and onPostExecute reports that as an unknown error.
         */
        private ErrorResponse error;

        public LoadDepositAccountsTask() {
            error = null;
        }
        
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean retVal = requestDepositAccounts(params);
            return retVal;
        }

        protected Boolean requestDepositAccounts(final Void[] params) {
            SharedData globalVariables = (SharedData) getApplication();
            // Each request is signed over the org, the stored credential and a fresh timestamp;
            // the timestamp and signature go out as CRED2 and CRED3.
            String url = globalVariables.getServiceUrl();
            String org = globalVariables.getOrg();
            String dt = NetworkClient.getTimestamp();
            String sig = NetworkClient.signRequest(org,
                    globalVariables.getCredential(), dt);
            String aware = "1";
            String appId = "OFXAA";

            // get vendor if needed
            String vendor = "";
            // The vendor source depends on the shared setting: either the query-string value
            // parsed in onCreate, or the rdcVendor entry of the menu feed.
            if (globalVariables.usesQueryStringVendor()) {
                // vendor was set from the query string
                vendor = rdcVendor;
            }
            else {
                // otherwise read it from the menu
                vendor = globalVariables.getFeedValue("/APPFEED/menu/rdc/rdcVendor/text()");
            }

            // The whole string, unencoded here, is sent as the single PASSWITH form value.
            String passWith = "RDC_ACTION=AUTH&MBRACCT=" + memberAccount
                    + "&RDCVENDOR=" + vendor;

            Map<String, String> postParameters = new HashMap<String, String>();
            postParameters.put("APPID", appId);
            postParameters.put("ORG", org);
            postParameters.put("USERKEY", globalVariables.getTicket());
            postParameters.put("CRED2", dt);
            postParameters.put("CRED3", sig);
            postParameters.put("UPDAWARE", aware);
            postParameters.put("RQMODE", "RDCMOBILE");
            postParameters.put("PASSWITH", passWith);

            // Runs on the background thread; the reply is checked for an APPFEED element before
            // its status is read.
            String responseXml = NetworkClient.postForm(url, postParameters);

            if (responseXml.length() > 0) {
                if (responseXml.contains("<APPFEED>")) {
                    String code = globalVariables.getStatusCode(responseXml);
                    if (!code.isEmpty() && code.equals("0")) {
                        // valid response
                        
                        // store entire document in depositXml
                        depositXml = responseXml;
                        // depositXml is written here on the worker thread and read back in
                        // onPostExecute on the UI thread.
                        return true;
                    }
                    error = new ErrorResponse(responseXml);
                }

                // A non-empty reply without an APPFEED element returns false with error still
                // null.
                return false;
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so that a later request can be started.
            accountsTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user waits for the request to finish.
            progressDialog = ProgressDialog.show(context, "",
                    getString(R.string.deposit_progress_message), true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(final Boolean valid) {
            accountsTask = null;
            SharedData globalVariables = (SharedData) getApplication();
            String errMsg = "";

            // The reply is parsed again by loadDeposit, which shows the terms or enables capture;
            // a non-zero code here leaves errMsg set for the error branch.
            if (valid) {
                // get deposit from depositXml
                String code = loadDeposit(depositXml);

                if (!code.equals("0")) {
                    // invalid state
                    errMsg = "Unexpected error happened retrieving deposit accounts. Code: " + code;
                }
            }

            // Runs for a failed request or for a reply that loadDeposit rejected. Without an
            // ErrorResponse, which is also the case when loadDeposit rejected a valid reply, the
            // generic message replaces errMsg.
            if (!valid || errMsg.length() > 0) {
                boolean showRegisteredAlert = false;
                if (error != null) {
                    String code = error.getCode();

                    // Code 4011 shows the server's message as a notice instead of a plain error.
                    // Every other code is shown as message and code, for example text "X" with
                    // code "123" gives "X (123)".
                    if (code.equals("4011")) {
                        showRegisteredAlert = true;
                    } else {
                        errMsg = error.getMessageText() + " (" + code + ")";
                        // For 15510 the message is stored and the login screen is started; the
                        // plain error dialog below still opens as well.
                        if (code.equals("15510")) {
                            globalVariables.setErrorMessage(errMsg);
                            Intent intent = new Intent(
                                    DepositMenuActivity.this,
                                    LoginActivity.class);

                            // pass parameter to login activity that will display
							// error message
                            intent.putExtra(getString(R.string.intent_prefix)
                                            + ".DisplayErrorMessage", errMsg);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(intent);
                        }
                    }
                } else {
                    errMsg = "Unknown error occurred retrieving deposit accounts (deposit menu)";
                }

                // The notice dialog can only be left through Decline, which finishes the activity;
                // it offers no way to go on with the deposit.
                if (showRegisteredAlert) {
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);

                    LayoutInflater inflater = LayoutInflater
                            .from(DepositMenuActivity.this.context);
                    View titleView = inflater.inflate(
                            R.layout.dialog_title, null);
                    TextView tv = (TextView) titleView
                            .findViewById(R.id.dialog_title_text);
                    tv.setText("Deposit Notice");
                    ImageView iv = (ImageView) titleView
                            .findViewById(R.id.dialog_title_icon);
                    iv.setBackgroundResource(R.drawable.dialog_icon);

                    builder.setCustomTitle(titleView);

                    WebView webView = new WebView(context);
                    // Unlike in the terms dialog, links in this notice open outside the app
                    // through an ACTION_VIEW intent.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(
                                final WebView view, final String url) {
                            // open links in browser
                            Intent browserIntent = new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            return true;
                        }
                    });

                    // drop characters of the OTHER_SYMBOL category before loading
                    StringBuilder filtered = new StringBuilder();
                    // Same character filtering and encoding as in showTerms, applied to the
                    // server's message text.
                    for (char c : error.getMessageText().toCharArray()) {
                        if (Character.getType(c) != Character.OTHER_SYMBOL) {
                            filtered.append(c);
                        }
                    }
                    String fixedString = filtered.toString();
                    try {
                        webView.loadData(
                                URLEncoder.encode(fixedString, "UTF-8").replaceAll(
                                        "\\+", " "), "text/html", "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        webView.loadData("Error loading message.", "text/html",
                                "UTF-8");
                    }
                    builder.setNegativeButton(getResources().getString(
                            R.string.deposit_decline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            // close and finish
                            dialog.dismiss();
                            finish();
                        }
                    });

                    builder.setView(webView);

                    // Create the alert dialog
                    dialog = builder.show();

                } else {
                    // Stored in dialog so that onPause can dismiss it.
                    dialog = UiUtils.showMessageDialog(
                            DepositMenuActivity.this, errMsg, true);
                }

                // Every failure clears depositId, so no failed request leaves an id behind for the
                // ACCEPT request to send.
                depositId = null;
            }

            // Dismissed last, after any dialog above has been shown; the null check covers the
            // case where no progress dialog was created.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends the ACCEPT request built in showTerms; on status 0 it applies the reply and enables
     * capture, and any failure shows an error dialog. Its progress dialog replaces the one held in
     * progressDialog, which onPause and showAcceptResult dismiss.
     */
    public class AcceptDepositTask extends
    AsyncTask<String, Void, Boolean> {
        /**
         * Set only when the reply contains an APPFEED element with a non-zero status; otherwise it
         * stays null and the generic communication error is shown.
         */
        private ErrorResponse error;

        public AcceptDepositTask() {
            error = null;
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            return sendAcceptRequest(params);
        }

        protected Boolean sendAcceptRequest(final String[] params) {
            SharedData accountProxy = (SharedData) getApplication();

            String url = accountProxy.getServiceUrl();
            String org = accountProxy.getOrg();
            String dt = NetworkClient.getTimestamp();
            String sig = NetworkClient.signRequest(org,
                    accountProxy.getCredential(), dt);
            String aware = "1";
            String appId = "OFXAA";
            // params[0] is the whole PASSWITH string from the Accept button, carrying the action,
            // the account and the deposit id; any further array entries are ignored.
            String passWith = params[0];

            Map<String, String> postParameters = new HashMap<String, String>();
            postParameters.put("APPID", appId);
            postParameters.put("ORG", org);
            postParameters.put("USERKEY", accountProxy.getTicket());
            postParameters.put("CRED2", dt);
            postParameters.put("CRED3", sig);
            postParameters.put("UPDAWARE", aware);
            postParameters.put("RQMODE", "RDCMOBILE");
            postParameters.put("PASSWITH", passWith);
            

            String responseXML = NetworkClient.postForm(url, postParameters);

            if (responseXML.length() > 0) {
                if (responseXML.contains("<APPFEED>")) {
                    // show errors if present
                    String code = accountProxy.getStatusCode(responseXML);
                    // On status 0 the reply is applied to the shared state on the background
                    // thread before true is returned.
                    if (!code.isEmpty() && code.equals("0")) {
                        // valid response
                        accountProxy.applyResponse(responseXML);
                        return true;
                    }
                    error = new ErrorResponse(responseXML);
                }
                return false;
            }
            // an empty reply confirms nothing
            return false;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DepositMenuActivity.this, "",

            getString(R.string.deposit_progress_message),
                    true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(final Boolean responseValid) {
            showAcceptResult(responseValid);
        }

        protected void showAcceptResult(final Boolean isValid) {
            // Cleared first, so the activity stops holding the finished task whatever the outcome.
            acceptTask = null;

            if (!isValid) {
                String errorMessage = null;
                if (error != null) {
                    String code = error.getCode();
                    // The message takes the form text and code, for example text "X" with code
                    // "123" gives "X (123)".
                    errorMessage = error.getMessageText() + " (" + code + ")";

                } else {
                    errorMessage = "Error communicating with server.";
                }

                dialog = UiUtils
                        .showMessageDialog(DepositMenuActivity.this,
                                errorMessage, true);
            } else {
                // valid user acceptance of terms, enable capture now
                TextView tv = (TextView) findViewById(R.id.deposit_menu_capture);
                // Enabled only on success. A failed acceptance leaves capture disabled, and the
                // Accept handler has already dismissed the terms dialog.
                tv.setEnabled(true);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

}
