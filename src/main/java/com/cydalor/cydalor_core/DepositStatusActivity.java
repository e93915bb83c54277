/*
 * Shows the member's remote-deposit records as a table of non-open deposits, and each row can open
 * a detail dialog. On start, the activity fetches deposit info right away if DepositMenuActivity
 * already holds a deposit id. Otherwise it first runs an authorization request whose response
 * supplies that id, then chains into the fetch. Both background tasks post a signed form and
 * accept a response only when it contains <APPFEED> with status code "0", storing the parsed XML
 * in responseDocument. After a good fetch, loadDeposits turns that XML into DepositRecord objects
 * and buildDepositTable renders them. Failures end in a message dialog, an HTML dialog or a jump
 * to login.
 */
package com.cydalor.cydalor_core;


import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activity shares the static memberAccount, depositId, rdcVendor and depositXml fields of
 * DepositMenuActivity with other screens, so values set here outlive this instance.
 */
public class DepositStatusActivity extends BaseActivity {

    /**
     * Set by whichever background task last succeeded, in its doInBackground. loadDeposits reads
     * it on the UI thread only after the fetch task has returned true.
     */
    private Document responseDocument;
    /**
     * Assigned to this in onCreate; the colour lookups and dialog builders use it as their
     * Context.
     */
    private Context context;
    /**
     * Shared by both tasks. Each onPreExecute overwrites it, and onPause and the fetch task's
     * onPostExecute clear it, so readers must check for null first.
     */
    private ProgressDialog progressDialog;        // processing message

    /**
     * Holds the most recently shown dialog, from any row click or task result, so onPause can
     * dismiss it. Showing a new dialog replaces the reference without closing the previous one.
     */
    AlertDialog dialog;                           // overall dialog
    /**
     * Non-null only while an authorization request is pending; its own onPostExecute and
     * onCancelled reset it to null.
     */
    private DepositAuthTask authTask;
    private DepositStatusFetchTask statusTask;

    /**
     * Read from the launching intent. The value "STATUS" selects the status title, and any other
     * value selects the history title.
     */
    public String statusType;

    /**
     * Raw list of DepositRecord, so readers cast each element. loadDeposits replaces it with a new
     * list on every load rather than appending.
     */
    private ArrayList deposits = new ArrayList<DepositRecord>();

    /**
     * Per-activity cache of account id to display description. It only grows, and it is consulted
     * before the feed is queried by XPath.
     */
    private ArrayList accountDescriptions = new ArrayList<AccountDescription>();
    /**
     * One cache entry pairing an account id with the description the feed gave for it.
     */
    class AccountDescription {
        String accountId;
        String description;
    }

    // return account description for an account ID
    private String lookupAccountDescription(SharedData sharedData, String accountId) {
        // Starts as the id itself, so an empty id is returned unchanged as the empty string.
        String description = accountId;
        if (accountId.length() > 0) {
            String loadedDescription = null;
            // Linear search of the cache; the first entry whose id matches wins.
            for (int i = 0; i < accountDescriptions.size(); i++) {
                if (((AccountDescription)accountDescriptions.get(i)).accountId.equals(accountId)) {
                    loadedDescription = ((AccountDescription)accountDescriptions.get(i)).description;
                    break;
                }
            }

            // Cache miss: query the application's feed. The predicate selects the EXTRAINFO whose
            // KEYACCTID equals the id, climbs to its parent statement and reads the sibling
            // BANKACCTFROM/DISPLAYDESC text.
            if (loadedDescription == null) {
                // Use xpath to get account description by matching the account id
                String xpathDesc = "/APPFEED/BANKMSGSRSV1/STMTTRNRS/STMTRS/EXTRAINFO[KEYACCTID='" +
                        accountId + "']" +
                        "/../BANKACCTFROM/DISPLAYDESC/text()";
                // This replaces the default id, so when the feed yields an empty string the caller
                // gets an empty string rather than the id.
                description = sharedData.getFeedValue(xpathDesc);

                // Only non-empty descriptions are cached. An id the feed cannot describe is looked
                // up again on every later call.
                if (description.length() > 0) {
                    AccountDescription accountDescription = new AccountDescription();
                    accountDescription.accountId = accountId;
                    accountDescription.description = description;
                    accountDescriptions.add(accountDescription);
                }
            } else {
                description = loadedDescription;
            }
        }

        return description;
    }

    // Load all the deposit data
    private void loadDeposits() {
        // Load the deposits
        SharedData sharedData = ((SharedData) getApplication());

        // Reused across iterations; a fresh instance is created for each deposit element.
        DepositRecord depositRecord;

        // Get the deposit nodes
        NodeList accountFiles = sharedData.getXPathNodes(responseDocument, "/APPFEED/RDC_RESPONSE/DEPOSITS/*");

        // Fresh list each call, so reloading after another fetch does not duplicate rows.
        this.deposits = new ArrayList<DepositRecord>();

        // Each element child of DEPOSITS becomes one record, whatever its tag name, in document
        // order.
        for (int j = 0; j < accountFiles.getLength(); j++) {
            depositRecord = new DepositRecord();

            // Every field starts as an empty string so the table code can call length() and
            // equals() without null checks; fields absent from the XML stay empty.
            depositRecord.acceptedBy = "";
            depositRecord.accountDesc = "";
            depositRecord.amount = "";
            depositRecord.checkNumber = "";
            depositRecord.receiptNumber = "";
            depositRecord.depositId = "";
            depositRecord.lastUpdate = "";
            depositRecord.status = "";
            depositRecord.transactionType = "";
            depositRecord.transactionTime = "";
            depositRecord.accountNumber = "";
            depositRecord.currentAmount = "";
            depositRecord.statusDescr = "";
            depositRecord.transactionId = "";

            // Only direct children of the deposit element are scanned. Text and whitespace nodes
            // fall through the chain because their node names match no tag.
            Node accountFileNode = accountFiles.item(j);
            // Get the deposit child field nodes
            NodeList accountFileFields = accountFileNode.getChildNodes();

            // Tags not listed are ignored. A tag that appears twice leaves the value of the later
            // occurrence.
            for (int k = 0; k < accountFileFields.getLength(); k++) {
                Node accountFileField = accountFileFields.item(k);
                String fieldTag = accountFileField.getNodeName();

                if (fieldTag.equals("DEPOSITID")) {
                    depositRecord.depositId = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("LASTUPDATE")) {
                    depositRecord.lastUpdate = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("AMOUNT")) {
                    depositRecord.amount = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("ACCTID")) {
                    // ACCTID is not stored raw; it is resolved to a display description through
                    // the cache and feed lookup, falling back as described there.
                    depositRecord.accountDesc = lookupAccountDescription(sharedData,
                            UiUtils.getNodeText(accountFileField));
                } else if (fieldTag.equals("RDCSTATUS")) {
                    depositRecord.status = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("TRANSACTIONRECEIPTNUMBER")) {
                    depositRecord.receiptNumber = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("TRANSACTIONID")) {
                    depositRecord.transactionId = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("TRANSACTIONDTTM")) {
                    depositRecord.transactionTime = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("CURRENTAMOUNT")) {
                    depositRecord.currentAmount = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("ACCOUNTNUMBER")) {
                    depositRecord.accountNumber = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("STATUSDESCR")) {
                    depositRecord.statusDescr = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("CHECKNUMBER")) {
                    depositRecord.checkNumber = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("ACCEPTEDBYDESCR")) {
                    depositRecord.acceptedBy = UiUtils.getNodeText(accountFileField);
                } else if (fieldTag.equals("TRANSACTIONTYPE")) {
                    depositRecord.transactionType = UiUtils.getNodeText(accountFileField);
                }
            }

            this.deposits.add(depositRecord);
        }
    }

    // Build deposit table from loaded data
    private void buildDepositTable() {
        // Formatter fixed to US currency, so an amount string like 1234.5 is shown as $1,234.50
        // whatever the device locale.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);

        // Rows are appended to the existing table; earlier rows in this TableLayout are not
        // cleared by this method.
        TableLayout depositsLayout = (TableLayout) findViewById(R.id.deposit_table);

        // Counts only displayed deposits and drives the alternating row colours.
        int line = 0;
        // Header row with a hint for completed deposits
        TableRow tableRow = new TableRow(this);
        // Height 1 is set through TableRow.LayoutParams here. The hint's own text size sets how
        // tall the row actually draws.
        tableRow.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                1));
        // add message at top for completed deposits
        TextView textView = new TextView(this);
        textView.setText("Click on a completed row to get more info.");
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.header_background));
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.header_text));
        tableRow.addView(textView);

        depositsLayout.addView(tableRow);

        // Use a "for" loop to walk the deposits
        for (int i = 0; i < this.deposits.size(); i++) {
            // The list is raw, so the element must be cast back to DepositRecord.
            DepositRecord depositRecord = (DepositRecord) this.deposits.get(i);

            // do not display open deposits
            if (depositRecord.status.equals("O")) {
                // Deposits with status "O" get no row at all, and they do not advance the colour
                // counter.
                continue;
            }

            // Create the row
            // Separator row with dark gray fill (looks like a 1 pixel border)
            tableRow = new TableRow(this);
            // A thin gray row placed before every visible deposit acts as its top border; a
            // 1-unit-text TextView fills it.
            tableRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    1));
            tableRow.setBackgroundColor(Color.GRAY);
            // Create a column to span the row
            textView = new TextView(this);
            textView.setBackgroundColor(Color.GRAY);
            textView.setTextSize(1);
            tableRow.addView(textView);
            depositsLayout.addView(tableRow);

            // Content row for the deposit data
            tableRow = new TableRow(this);
            // Content row; the inflated deposit_status_row view is added into it at the end of the
            // iteration.
            tableRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    16));

            // Set odd/even line background colors
            if (line++ % 2 == 1) {
                tableRow.setBackgroundColor(Color.WHITE);
            } else {
                tableRow.setBackgroundColor(ContextCompat.getColor(this.context, R.color.row_alternate));
            }

            // Inflate the deposit row xml layout
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Inflated with a null parent, so the root view's layout attributes are not applied
            // until it is added to tableRow.
            View depositRow = layoutInflater.inflate(R.layout.deposit_status_row, null);

            // Get and set message date
            textView = (TextView) depositRow.findViewById(R.id.deposit_date);
            // Text after the first dot is dropped to remove fractional seconds. "+00" is appended
            // so the pattern's X field reads the time as offset zero before it is reformatted for
            // display.
            textView.setText(UiUtils.reformatDate("yyyy-MM-dd HH:mm:ssX", depositRecord.lastUpdate.split("\\.")[0] + "+00", "yyyy-MM-dd h:mm a"));

            // Set in the status chain below and reused for the amount text, so the amount shares
            // the status colour.
            int textColor;

            // Get and set deposit status
            String status;

            // Maps the single-letter status code to a label. Only "C" gets blue; every other code,
            // including unrecognised ones shown as "Unknown", gets red.
            if (depositRecord.status.equals("O")) {
                status = "Open";
                textColor = Color.RED;
            } else if (depositRecord.status.equals("C")) {
                status = "Completed";
                textColor = Color.BLUE;
            } else if (depositRecord.status.equals("R")) {
                status = "Rejected";
                textColor = Color.RED;
            } else if (depositRecord.status.equals("B")) {
                status = "Blocked";
                textColor = Color.RED;
            } else {
                status = "Unknown";
                textColor = Color.RED;
            }

            // The status view lives inside the inflated row, not the TableRow, so it is looked up
            // on depositRow.
            textView = (TextView) depositRow.findViewById(R.id.deposit_status);
            textView.setText(status);
            textView.setTextColor(textColor);

            // If deposit status = 'C' make sure it is clickable to get more information
            if (depositRecord.status.equals("C")) {
                // Set the onclick listener for the row
                // to show the deposit details
                String transactionType = depositRecord.transactionType.length() > 0 ? " (" + depositRecord.transactionType + ")" : "";
                // Values are copied into locals before the listener is built so the anonymous
                // class can capture them. Each row's dialog therefore shows its own deposit and
                // not the loop's last record.
                String confirmation = depositRecord.receiptNumber + transactionType;
                String acceptedBy = depositRecord.acceptedBy;
                String account = depositRecord.accountDesc;
                String checkNumber = depositRecord.checkNumber;
                String tranId = depositRecord.transactionId;
                String amount = depositRecord.currentAmount;
                String accountNumber = depositRecord.accountNumber;
                String statusDescr = depositRecord.statusDescr;
                // The transaction time is parsed without an offset, unlike lastUpdate. Fractional
                // seconds after the first dot are dropped first.
                String transactionTime = UiUtils.reformatDate("yyyy-MM-dd'T'HH:mm:ss",
                        depositRecord.transactionTime.split("\\.")[0],
                        "yyyy-MM-dd h:mm a");

                // The whole content row is the click target, not just the inflated child view.
                tableRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AlertDialog.Builder onClickDialogBuilder = new AlertDialog.Builder(DepositStatusActivity.this);
                        // Not cancelable, so the dialog closes only through its OK button or
                        // onPause.
                        onClickDialogBuilder.setCancelable(false);

                        // Inflate and set a custom title
                        LayoutInflater layoutInflater = LayoutInflater.from(DepositStatusActivity.this);
                        View titleView = layoutInflater.inflate(R.layout.dialog_title, null);
                        TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
                        textView.setText("Deposit Detail");
                        ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
                        imageView.setBackgroundResource(R.drawable.dialog_icon);
                        onClickDialogBuilder.setCustomTitle(titleView);

                        ScrollView scrollView = new ScrollView(DepositStatusActivity.this);
                        // Uses the context field, which onCreate has already set by the time any
                        // row can be clicked.
                        scrollView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                        // TableRow.LayoutParams is given to a ScrollView that becomes the dialog's
                        // content view. The dialog frame decides its final size.
                        scrollView.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.MATCH_PARENT));
                        LinearLayout linearLayout = new LinearLayout(DepositStatusActivity.this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        scrollView.addView(linearLayout);

                        // Create the layout
                        TableLayout tableLayout = new TableLayout(DepositStatusActivity.this);
                        linearLayout.addView(tableLayout);

                        // Stays false only when every value in fieldTags is empty, which triggers
                        // the placeholder row below.
                        boolean messageFound = false;

                        // Arrays to allow lookups by index
                        String[][] fieldTags = {
                                {"Confirmation", confirmation},
                                {"Account", account},
                                {"Accepted By", acceptedBy},
                                {"Check Number", checkNumber},
                                {"Tran Id", tranId},
                                {"Amount", amount},
                                {"Acct Desc", accountNumber},
                                {"Tran Time", transactionTime},
                                {"Status", statusDescr},
                        };

                        // Set the field data
                        for (int k = 0; k < fieldTags.length; k++) {

                            // Empty values are skipped entirely, so the dialog lists only fields
                            // the server supplied, each followed by a gray separator row.
                            if (fieldTags[k][1].length() > 0) {
                                messageFound = true;
                                // Create the row
                                TableRow tableRow = new TableRow(DepositStatusActivity.this);
                                // TableLayout.LayoutParams because this row's parent is the
                                // dialog's TableLayout, unlike the TableRow.LayoutParams used in
                                // the main table.
                                tableRow.setLayoutParams(new TableLayout.LayoutParams(
                                        TableRow.LayoutParams.MATCH_PARENT,
                                        TableRow.LayoutParams.WRAP_CONTENT));

                                // Right-align the field tag
                                textView = new TextView(DepositStatusActivity.this);
                                textView.setLayoutParams(new TableRow.LayoutParams(
                                        TableRow.LayoutParams.WRAP_CONTENT,
                                        TableRow.LayoutParams.MATCH_PARENT));
                                textView.setText(fieldTags[k][0]);
                                textView.setTextSize(12);
                                textView.setPadding(5, 10, 5, 10);
                                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                tableRow.addView(textView);

                                // Left-align the value
                                textView = new TextView(DepositStatusActivity.this);
                                textView.setLayoutParams(new TableRow.LayoutParams(
                                        TableRow.LayoutParams.WRAP_CONTENT,
                                        TableRow.LayoutParams.MATCH_PARENT));
                                textView.setText(fieldTags[k][1]);
                                textView.setTextSize(14);
                                textView.setTypeface(null, Typeface.BOLD);
                                textView.setPadding(5, 10, 5, 10);
                                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                                // Set the text view to the layout
                                tableRow.addView(textView);

                                // Add the row to the layout
                                tableLayout.addView(tableRow);

                                // Separator row with dark gray fill (looks like a 1 pixel border)
                                tableRow = new TableRow(DepositStatusActivity.this);
                                tableRow.setLayoutParams(new TableRow.LayoutParams(
                                        TableRow.LayoutParams.MATCH_PARENT,
                                        1));
                                tableRow.setBackgroundColor(Color.GRAY);

                                // Create a column to span the row
                                textView = new TextView(DepositStatusActivity.this);
                                textView.setBackgroundColor(Color.GRAY);
                                textView.setTextSize(1);

                                // Set the text view to the display
                                tableRow.addView(textView);

                                // Add the row to the layout
                                tableLayout.addView(tableRow);
                            }
                        }

                        // Create a field row if no data was found
                        if (!messageFound) {
                            // Create the row
                            TableRow tableRow = new TableRow(DepositStatusActivity.this);
                            tableRow.setLayoutParams(new TableLayout.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));
                            tableRow.setGravity(Gravity.CENTER);

                            // Span over both columns
                            textView = new TextView(DepositStatusActivity.this);
                            textView.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            textView.setText("No information available");
                            textView.setTextSize(14);
                            textView.setPadding(5, 10, 5, 10);
                            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                            // Set the text view to the display
                            tableRow.addView(textView);

                            // Add the row to the layout
                            tableLayout.addView(tableRow);
                        }

                        // The ScrollView wraps the table so long detail lists can scroll inside
                        // the dialog.
                        onClickDialogBuilder.setView(scrollView);

                        // Add a button
                        onClickDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });

                        // Show the detail message
                        dialog = onClickDialogBuilder.show();
                    }
                });
            } else {
                // Rejected or blocked deposits show their locator code when clicked
                if (depositRecord.status.equals("R") || depositRecord.status.equals("B")) {
                    // Captured into a local so the listener keeps this row's id after the loop
                    // moves on.
                    String locatorCode = depositRecord.depositId;

                    tableRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            AlertDialog.Builder onClickDialogBuilder = new AlertDialog.Builder(DepositStatusActivity.this);
                            // Same custom title and non-cancelable setup as the completed-deposit
                            // dialog; only the body differs.
                            onClickDialogBuilder.setCancelable(false);

                            // Inflate and set a custom title
                            LayoutInflater layoutInflater = LayoutInflater.from(DepositStatusActivity.this);
                            View titleView = layoutInflater.inflate(R.layout.dialog_title, null);
                            TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
                            textView.setText("Deposit Detail");
                            ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
                            imageView.setBackgroundResource(R.drawable.dialog_icon);
                            onClickDialogBuilder.setCustomTitle(titleView);

                            ScrollView scrollView = new ScrollView(DepositStatusActivity.this);
                            scrollView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                            scrollView.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            LinearLayout linearLayout = new LinearLayout(DepositStatusActivity.this);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            scrollView.addView(linearLayout);

                            // Create the layout
                            TableLayout tableLayout = new TableLayout(DepositStatusActivity.this);
                            linearLayout.addView(tableLayout);

                            // Create the locator code
                            // Create the row
                            TableRow tableRow = new TableRow(DepositStatusActivity.this);
                            // A single label/value row with no separators, since only one field is
                            // shown.
                            tableRow.setLayoutParams(new TableLayout.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));

                            // Right-align the field tag
                            textView = new TextView(DepositStatusActivity.this);
                            textView.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            textView.setText("Locator Code");
                            textView.setTextSize(12);
                            textView.setPadding(5, 10, 5, 10);
                            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            tableRow.addView(textView);

                            // Left-align the data
                            textView = new TextView(DepositStatusActivity.this);
                            textView.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            // Shown even when empty, unlike the completed dialog, which hides
                            // empty values.
                            textView.setText(locatorCode);
                            textView.setTextSize(14);
                            textView.setTypeface(null, Typeface.BOLD);
                            textView.setPadding(5, 10, 5, 10);
                            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                            // Set the text view to the layout
                            tableRow.addView(textView);

                            // Add the row to the layout
                            tableLayout.addView(tableRow);

                            onClickDialogBuilder.setView(scrollView);

                            // Add a button
                            onClickDialogBuilder.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });

                            // Show the detail message
                            dialog = onClickDialogBuilder.show();
                        }
                    });
                }
            }

            // Get and set account description
            textView = (TextView) depositRow.findViewById(R.id.deposit_account);
            // The "To: " prefix is added only when a description exists, so an empty description
            // leaves the field blank rather than showing "To: ".
            String accountDesc = "";
            if (depositRecord.accountDesc.length() > 0) {
                accountDesc = "To: ";
            }
            accountDesc += depositRecord.accountDesc;
            textView.setText(accountDesc);

            // Get and set deposit amount
            String amount;
            if (depositRecord.amount.length() > 0) {
                // The amount is parsed only when present; an empty amount leaves the view blank
                // instead of showing $0.00.
                double amountVal = Double.parseDouble(depositRecord.amount);
                amount = currencyFormatter.format(amountVal);
            } else {
                amount = "";
            }

            textView = (TextView) depositRow.findViewById(R.id.deposit_amount);
            textView.setText(amount);
            // Coloured with the status colour chosen above: blue for completed, red otherwise.
            textView.setTextColor(textColor);

            // Add the row to the layout
            tableRow.addView(depositRow);
            depositsLayout.addView(tableRow);
        }

        // If some deposits were found, close the table with a separator row
        if (this.deposits.size() > 0) {
            // Separator row with dark gray fill (looks like a 1 pixel border)
            tableRow = new TableRow(this);
            tableRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    1));
            tableRow.setBackgroundColor(Color.GRAY);
            // Create a column to span the row
            textView = new TextView(this);
            textView.setBackgroundColor(Color.GRAY);
            textView.setTextSize(1);
            tableRow.addView(textView);
            depositsLayout.addView(tableRow);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before buildDepositTable looks up R.id.deposit_table.
        setContentView(R.layout.activity_deposit_status);

        Intent intent = getIntent();
        String prefId = getString(R.string.intent_prefix);
        // Extra key is the app's intent prefix plus ".rdcStatusType"; the launcher must supply it
        // because equals is called on it next.
        statusType = intent.getStringExtra(prefId + ".rdcStatusType");

        // Set the title bar
        this.setToolbarTitle(statusType.equals("STATUS") ? getString(R.string.deposit_status_menu_title) : getString(R.string.deposit_history_menu_title));

        // Set before either task starts, since their dialogs and the table builder read it.
        this.context = this;
        // Opened from the web page before any deposit menu: the member's first deposit account
        List<DepositAccount> depositAccounts = ((SharedData) getApplication()).getAccounts("RDC");
        // Defaults the shared member account to the first RDC account only when none is set yet
        // and the list is non-empty. An account chosen elsewhere is kept.
        if (DepositMenuActivity.memberAccount == null && !depositAccounts.isEmpty()) {
            DepositMenuActivity.memberAccount = depositAccounts.get(0).accountNumber;
        }

        // A non-empty deposit id means authorization already happened, so the INFO request can run
        // directly. Otherwise the AUTH request runs first and starts the fetch itself on success.
        if (DepositMenuActivity.depositId != null && DepositMenuActivity.depositId.length() > 0) {
            this.statusTask = new DepositStatusFetchTask();
            this.statusTask.execute();
        } else {
            // Authorize the user to perform the action
            authTask = new DepositAuthTask();
            authTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class builds the menu; returning true lets it be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // Called when the activity is paused
    @Override
    protected void onPause() {
        // Dialogs are dismissed here so no window is left attached to an activity that is leaving
        // the foreground.
        super.onPause();

        // Dismiss any displayed dialogs
        if (this.dialog != null) {
            // The reference is kept after dismissal; a later show() replaces it.
            this.dialog.dismiss();
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            // Cleared so task callbacks that check for null skip dismissing it again.
            this.progressDialog = null;
        }
    }

    // Called when the activity is resumed
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asynchronous task that authorizes the deposit action and gets a deposit id
     * for the member account specified
     */
    private class DepositAuthTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the server answered with an APPFEED carrying a non-zero status; it stays
         * null for empty or non-APPFEED responses, which leads to the generic message.
         */
        private ErrorResponse error = null;

        @Override
        protected void onPreExecute() {
            // Display the indeterminate circular progress dialog
            progressDialog = ProgressDialog.show(
                    DepositStatusActivity.this, "",
                    getString(R.string.deposit_progress_message), true);

            // Not cancelable, so it stays until onPostExecute or onPause dismisses it.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs off the UI thread; only application data and the network are touched here,
            // apart from the responseDocument assignment read later in onPostExecute.
            SharedData sharedData = (SharedData) getApplication();

            // Get app prefs
            String urlString = sharedData.getServiceUrl();
            String orgPrefValue = sharedData.getOrg();

            // Get credentials for circle of trust
            String deviceTimestamp = NetworkClient.getTimestamp();
            String secretKey = sharedData.getCredential();
            // CRED2 carries the timestamp and CRED3 the signature over org, credential and that
            // same timestamp, so both must come from this one getTimestamp call.
            String ctHash = NetworkClient.signRequest(orgPrefValue, secretKey, deviceTimestamp);

            // Get the RDC vendor
            String vendor = sharedData.usesQueryStringVendor() ? DepositMenuActivity.rdcVendor : sharedData.getXPathText(sharedData.getFeedDocument(), "/APPFEED/menu/rdc/rdcVendor/text()");
            // PASSWITH is a query-string-style bundle of the action, member account and vendor
            // that travels as one form field.
            String passWith = "RDC_ACTION=AUTH&MBRACCT=" + DepositMenuActivity.memberAccount + "&RDCVENDOR=" + vendor;

            // Set the param data
            Map<String, String> params1 = new HashMap<String, String>();
            params1.put("APPID", "OFXAA");
            params1.put("ORG", orgPrefValue);
            params1.put("USERKEY", sharedData.getTicket());
            params1.put("CRED2", deviceTimestamp);
            params1.put("CRED3", ctHash);
            params1.put("UPDAWARE", "1");
            params1.put("RQMODE", "RDCMOBILE");
            params1.put("PASSWITH", passWith);

            // Send the auth request to
            // the server
            String response = NetworkClient.postForm(urlString, params1);

            // Return true if we have data and it
            // contains an APPFEED section
            if (response.length() > 0 && response.contains("<APPFEED>")) {
                // Get the OFX status
                String statusCode = sharedData.getStatusCode(response);

                // If the status is not a success, convert
                // the response to an error object, set the
                // return value and return
                if (statusCode.isEmpty() || !statusCode.equals("0")) {
                    // Set the error message
                    this.error = new ErrorResponse(response);

                    // Failure
                    return false;
                }

                // Add account data field to application
                sharedData.applyResponse(response);

                // Keep the response for later requests
                DepositMenuActivity.depositXml = response;
                // Written here and read in onPostExecute to extract DEPOSITID.
                responseDocument = sharedData.parseXml(response);

                // Success
                return true;
            }

            // Failure
            return false;
        }

        /**
         * Clears the reference so the activity no longer treats an auth request as pending.
         */
        @Override
        protected void onCancelled() {
            // Nullify the auth task
            authTask = null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Nullify the auth task
            authTask = null;

            // Shared data
            SharedData sharedData = ((SharedData) getApplication());

            String message = "";
            // Only a successful authorization leads to the follow-up fetch; every failure path
            // sets this to false.
            boolean doFetch = true;
            if (success) {
                // Get the deposit id from the response
                DepositMenuActivity.depositId = sharedData.getXPathText(responseDocument, "/APPFEED/DEPOSITID/text()");
            } else {
                doFetch = false;
                DepositMenuActivity.depositId = null;
                if (this.error != null) {
                    String ofxStatusCode = this.error.getCode();

                    // Code 4011 carries an HTML body and gets its own WebView dialog; message
                    // stays empty here, so the generic dialog below is not also shown.
                    if (ofxStatusCode.equals("4011")) {
                        // Build a dialog showing the server's HTML message
                        AlertDialog.Builder onClickDialogBuilder =
                                new AlertDialog.Builder(DepositStatusActivity.this);
                        onClickDialogBuilder.setCancelable(false);
                        // Inflate and set a custom title
                        LayoutInflater layoutInflater = LayoutInflater.from(DepositStatusActivity.this);
                        View titleView = layoutInflater.inflate(R.layout.dialog_title, null);
                        TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
                        textView.setText("Deposit Error");

                        ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
                        imageView.setBackgroundResource(R.drawable.dialog_icon);

                        // Set the custom title
                        onClickDialogBuilder.setCustomTitle(titleView);

                        // Get html for display
                        WebView messagePlane = new WebView(DepositStatusActivity.this);
                        String messageText = this.error.getMessageText();
                        // Filter out characters of type OTHER_SYMBOL from the server text
                        char inChars[] = messageText.toCharArray();
                        int filterType = 28;
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int x = 0; x < inChars.length; x++) {
                            if (Character.getType(inChars[x]) != filterType) {
                                stringBuilder.append(inChars[x]);
                            }
                        }
                        messageText = stringBuilder.toString();

                        String encodedHtml = null;
                        try {
                            // loadData without base64 reads its data as percent-encoded.
                            // URLEncoder turns spaces into '+', which would be shown literally, so
                            // they are turned back into spaces.
                            encodedHtml = URLEncoder.encode(messageText, "UTF-8");
                            encodedHtml = encodedHtml.replaceAll("\\+", " ");
                            messagePlane.loadData(encodedHtml, "text/html", "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always supported, so this fallback text only covers the
                            // checked exception.
                            messagePlane.loadData("Error loading message.", "text/html", "UTF-8");
                        }

                        // Cancel is the only button, and it closes the whole activity as well as
                        // the dialog.
                        onClickDialogBuilder.setNegativeButton(getResources().getString(R.string.prompt_option_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        onClickDialogBuilder.setView(messagePlane);

                        // Show the detail message
                        dialog = onClickDialogBuilder.show();
                    } else {
                        // Build an error message
                        message = this.error.getMessageText() + " (" + ofxStatusCode + ")";

                        // Code 15510 also writes the message into shared data and starts
                        // LoginActivity with it as an extra. CLEAR_TOP removes activities above an
                        // existing login screen.
                        if (ofxStatusCode.equals("15510")) {
                            // Set the last login error message
                            ((SharedData) getApplication()).setErrorMessage(message);

                            // Navigate to the login activity with an error message
                            Intent intent = new Intent(DepositStatusActivity.this, LoginActivity.class);
                            String displayErrorExtraKey = getString(R.string.intent_prefix)
                                    + ".DisplayErrorMessage";
                            intent.putExtra(displayErrorExtraKey, message);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                } else {
                    // Build a generic error message
                    message = "Unknown error occurred getting deposit id";
                }

                // Runs for every failure except 4011, which leaves message empty.
                if (message.length() > 0) {
                    // Display an error message
                    dialog = UiUtils.showMessageDialog(DepositStatusActivity.this, message, true);
                }

                // Nullify deposit id
                DepositMenuActivity.depositId = null;
            }

            // Stop the progress dialog
            if (progressDialog != null) {
                // Dismissed but not nulled; the fetch task's onPreExecute replaces it when a fetch
                // follows.
                progressDialog.dismiss();
            }

            // Get using deposit id
            if (doFetch) {
                // Started only after the progress dialog above is dismissed, because the new
                // task's onPreExecute shows its own.
                statusTask = new DepositStatusFetchTask();
                statusTask.execute();
            }
        }
    }

    // Load deposit information for a deposit id
    private class DepositStatusFetchTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Non-null only when the server sent an APPFEED with a non-zero status; empty or malformed
         * responses leave it null.
         */
        private ErrorResponse error = null;

        @Override
        protected void onPreExecute() {
            // Display the indeterminate circular progress dialog
            progressDialog = ProgressDialog.show(
                    DepositStatusActivity.this, "",
                    getString(R.string.deposit_progress_message), true);

            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SharedData sharedData = (SharedData) getApplication();

            // Get app prefs
            String urlString = sharedData.getServiceUrl();
            String orgPrefValue = sharedData.getOrg();

            // Get credentials for circle of trust
            String deviceTimestamp = NetworkClient.getTimestamp();
            String secretKey = sharedData.getCredential();
            // The signature is computed over a fresh timestamp for each request, as in the auth
            // task.
            String ctHash = NetworkClient.signRequest(orgPrefValue, secretKey, deviceTimestamp);

            // If DepositMenuActivity.depositId is null, string concatenation sends the text "null"
            // as the id.
            String passWith = "RDC_ACTION=INFO&" +
                    "MBRACCT=" + DepositMenuActivity.memberAccount + "&" +
                    "DEPOSITID=" + DepositMenuActivity.depositId;


            // Set the param data
            Map<String, String> params1 = new HashMap<String, String>();
            params1.put("APPID", "OFXAA");
            params1.put("ORG", orgPrefValue);
            params1.put("USERKEY", sharedData.getTicket());
            params1.put("CRED2", deviceTimestamp);
            params1.put("CRED3", ctHash);
            params1.put("UPDAWARE", "1");
            params1.put("RQMODE", "RDCMOBILE");
            params1.put("PASSWITH", passWith);

            // Send the fetch deposits request
            String response = NetworkClient.postForm(urlString, params1);

            // Return true if we have data and it
            // contains an APPFEED section
            if (response.length() > 0 && response.contains("<APPFEED>")) {
                // Get the OFX status
                String statusCode = sharedData.getStatusCode(response);

                // If the status is not a success, convert
                // the response to an error object, set the
                // return value and return
                if (statusCode.isEmpty() || !statusCode.equals("0")) {
                    // Set the error message
                    this.error = new ErrorResponse(response);

                    // Failure
                    return false;
                }

                // Add the response data to the application
                sharedData.applyResponse(response);

                // Parse the response document
                responseDocument = sharedData.parseXml(response);

                return true;
            }

            // Failure
            return false;
        }

        @Override
        protected void onCancelled() {
            // Dismissed but not nulled, unlike onPostExecute, so onPause may dismiss the same
            // dialog again.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            String message = "";

            // Dismiss the progress dialog if open
            try {
                // Guarded and wrapped in try because the dialog may already be gone after onPause.
                // The finally block clears the reference either way.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // Progress dialog not defined
            } finally {
                progressDialog = null;
            }

            // Shared data
            SharedData sharedData = ((SharedData) getApplication());

            // Order matters: loadDeposits fills this.deposits from responseDocument, and
            // buildDepositTable renders that list.
            if (success) {
                // Load data into array list for display
                loadDeposits();

                // Display the deposits if they were found
                buildDepositTable();

            } else {
                if (this.error != null) {
                    String ofxStatusCode = this.error.getCode();

                    // Build an error message
                    message = this.error.getMessageText() + " (" + ofxStatusCode + ")";

                    // Code 15510 starts LoginActivity with the message; message stays non-empty,
                    // so the status dialog below is shown as well.
                    if (ofxStatusCode.equals("15510")) {
                        // Set the last login error message
                        ((SharedData) getApplication()).setErrorMessage(message);

                        // Navigate to the login activity with an error message
                        Intent intent = new Intent(DepositStatusActivity.this, LoginActivity.class);
                        String displayErrorExtraKey = getString(R.string.intent_prefix)
                                + ".DisplayErrorMessage";
                        intent.putExtra(displayErrorExtraKey, message);

                        // Clear any activities above the login activity
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    // Build a generic error message
                    message = "Unknown error occurred getting deposit info";
                }
            }

            // Shown for every failure, since each failure path sets a non-empty message.
            if (message.length() > 0) {
                AlertDialog.Builder onClickDialogBuilder =
                        new AlertDialog.Builder(DepositStatusActivity.this);
                onClickDialogBuilder.setCancelable(false);

                // Inflate and set a custom title
                LayoutInflater layoutInflater = LayoutInflater.from(DepositStatusActivity.this);
                View titleView = layoutInflater.inflate(R.layout.dialog_title, null);
                TextView textView = (TextView) titleView.findViewById(R.id.dialog_title_text);
                // The title reads "Deposit Status" here, while errors from the auth task use
                // "Deposit Error".
                textView.setText("Deposit Status");

                ImageView imageView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
                imageView.setBackgroundResource(R.drawable.dialog_icon);
                onClickDialogBuilder.setCustomTitle(titleView);

                // Set the alert dialog message
                onClickDialogBuilder.setMessage(message);

                // The "OK" button closes the dialog
                onClickDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                // Show the detail message
                dialog = onClickDialogBuilder.show();
            }
        }
    }

    /**
     * Plain holder for one deposit's fields. loadDeposits sets every field to an empty string
     * before filling any of them, so no field is null when the table reads it.
     */
    class DepositRecord {
        String depositId;
        String transactionId;
        String lastUpdate;
        String amount;
        String currentAmount;
        String accountDesc;
        String accountNumber;
        /**
         * Single-letter code: "O", "C", "R" and "B" are handled by name in buildDepositTable, and
         * any other value is shown as "Unknown".
         */
        String status;
        /**
         * Free text shown under "Status" in the completed-deposit dialog, separate from the status
         * code.
         */
        String statusDescr;
        String receiptNumber;
        String transactionTime;
        /**
         * Shown under "Accepted By" in the detail dialog; filled from ACCEPTEDBYDESCR.
         */
        String acceptedBy;
        String transactionType;
        String checkNumber;
    }

}
