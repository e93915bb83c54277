package com.cydalor.cydalor_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * Base for screens with the menu and status drawers, session checks and the compass feed. The
 * layout must contain the drawer and toolbar ids, and setupDrawer must run before the menu or
 * drawer methods are used.
 */
abstract class BaseActivity extends AppCompatActivity {
    protected static boolean reloadNeeded;
    private static Timer staticTimer;
    /** Whether a signed-in screen is in the foreground. */
    static boolean isInForeground;
    private String appTitle = "Mobile Pay";
    private Context context;
    private Activity activity;
    private boolean menuLoaded = false;
    private boolean titleVisible = false;
    private boolean navEnabled = false;
    private boolean gridShown = false;
    private boolean touchLocked = false;
    private boolean feedLoaded = false;
    private boolean sessionActive = false;
    private boolean dialogShowing = false;
    // Menu adapter and the group/child title lists it displays
    ExpandableListAdapter menuAdapter;
    HashMap<String, List<String>> childTitles;
    List<String> groupTitles;
    private DrawerLayout drawerLayout;
    private ArrayList menuEntries = new ArrayList<>();
    private ArrayList pendingItems = new ArrayList<>();
    private ArrayList menuGroups = new ArrayList<>();
    private ArrayList statusEntries = new ArrayList<>();
    CompassTask compassTask = null;
    private String queryParams;
    // Progress dialog, dismissed when the activity pauses
    private ProgressDialog progressDialog;
    // Currently-selected menu
    MenuEntry currentMenu = null;
    private ActionBarDrawerToggle drawerToggle;
    private ArrayList pendingEntries = new ArrayList<>();

    private Runnable sessionChecker;
    private Handler sessionHandler;
    private String title;

    private boolean compassHidden = false;
    private Timer sessionTimer = null;
    private Handler logoutHandler = null;

    private Handler uiHandler = null;

    // Dialog that may need dismissing when entering the background
    private AlertDialog currentDialog = null;

    /**
     * Builds and displays a custom info dialog that loads an HTML page from
     * the server using WebView.
     *
     * @param endpointUrl Fully-qualified URL of the endpoint containing the HTML to be shown
     * @param titleString Dialog title; pass empty string to use the view content
     * @return Reference to the dialog, which should have already been shown
     */
    private AlertDialog showInfoDialog(final String endpointUrl, final String titleString) {
        // Get some useful display references
        final Resources res = getResources();
        // Store a reference to the dialog
        final AlertDialog infoDialog;
        // Create an alert dialog with the given title
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BaseActivity.this);
        // Set dialog properties
        dialogBuilder.setCancelable(true);
        // Any failure while building the view leaves the dialog with only the error title and the
        // close button.
        try {
            // Create a new instance of the info dialog so we get the appropriate body properties for size
            final View contentView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_info, null);
            // If we were passed title text then set it to the view.  Otherwise, it will be taken from the content.
            if (titleString.length() > 0) {
                // Get the title object and set it to the given string
                TextView viewTitle = (TextView) contentView.findViewById(R.id.info_title);
                // With an empty title the layout's own title text is kept.
                viewTitle.setText(titleString);
            }
            // Get a reference to the WebView that we'll load the content into
            final WebView infoWebView = (WebView) contentView.findViewById(R.id.info_webview);
            // Make sure Javascript is allowed
            infoWebView.getSettings().setJavaScriptEnabled(true);
            // Append a timestamp to the endpoint URL so the content is not cached
            final String fullService = endpointUrl + "&t=" + System.currentTimeMillis();
            // The URL must already have a query string, because the stamp is appended with "&".
            // For example, "…/page?x=1" becomes "…/page?x=1&t=" plus the current milliseconds, so
            // each load bypasses the cache.
            infoWebView.loadUrl(fullService);
            // Set up a custom client that won't move behind the dialog if links are clicked
            infoWebView.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Redirect everything back into our WebView
                    view.loadUrl(url);
                    // The link is loaded in the same view and true is returned, so navigation
                    // stays inside the dialog and no browser is opened.
                    return true;
                }
            });
            // Set the body on the dialog
            dialogBuilder.setView(contentView);
        } catch (Exception ex) {
            // If we can't load the message then display a generic error message
            dialogBuilder.setTitle(res.getString(R.string.info_error));
        }
        // Set the button label and click handler
        dialogBuilder.setPositiveButton(res.getString(R.string.close_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Just hide the dialog
                dialog.dismiss();
            }
        });
        // Display the dialog
        infoDialog = dialogBuilder.show();
        // Return the dialog reference
        return infoDialog;
    }

    /**
     * Convert a menu definition node to a MenuItem object.
     *
     * @param menuNode Menu item node
     * @return MenuEntry representing the menu item
     */
    private MenuEntry parseMenuItem(Node menuNode) {
        // Create a new menu item object
        final MenuEntry menuItem = new MenuEntry();
        // Initialize all menu item stuff
        menuItem.id = 0;
        // Defaults are set so missing nodes leave known values. displayName has no default and
        // stays null when its node is absent; an entry without an icon has an empty icon name.
        menuItem.parentId = 0;
        menuItem.iconName = "";
        menuItem.featureCode = "";
        menuItem.script = "";
        menuItem.extraParam = "";
        menuItem.addCu = false;
        menuItem.newWindow = false;
        menuItem.webView = false;
        menuItem.collapseGroup = false;
        menuItem.hasChildren = false;
        // Set up the children array list
        menuItem.children = new ArrayList();
        // Try to decode everything available for the node
        try {
            // Loop through the node's children to populate the menu item properties
            NodeList menuNodes = menuNode.getChildNodes();
            for (int ii = 0; ii < menuNodes.getLength(); ii++) {
                // Get a reference to the current child node
                Node mNode = menuNodes.item(ii);
                // Grab the specific name of the node
                String nodeName = mNode.getNodeName();
                // Save the value of the node appropriately
                if (nodeName.equals("menu_item_id")) {
                    // A non-numeric id throws into the outer catch. That ends the loop, so the
                    // fields that follow keep their defaults and the item is still returned.
                    menuItem.id = Integer.parseInt(UiUtils.getNodeText(mNode));
                } else if (nodeName.equals("menu_parent_id")) {
                    // The parent ID may not be a number, so check for exceptions
                    try {
                        // A non-numeric parent id is treated as 0, which marks the item as
                        // top-level.
                        menuItem.parentId = Integer.parseInt(UiUtils.getNodeText(mNode));
                    } catch (Exception ex) {
                        menuItem.parentId = 0;
                    }
                } else if (nodeName.equals("menu_feature_code")) {
                    menuItem.featureCode = UiUtils.getNodeText(mNode);
                } else if (nodeName.equals("menu_display_name")) {
                    // The name is URL-decoded first and then HTML-decoded. For example,
                    // "Bill%20Pay%20%26amp%3B%20Transfer" becomes "Bill Pay &amp; Transfer" and
                    // then "Bill Pay & Transfer". A malformed % escape throws
                    // IllegalArgumentException, which only the outer catch handles.
                    String menuDisplayName;
                    // Use Html.fromHtml to decode and parse the menu item text
                    try {
                        // Decode the URL-encoded string using UTF-8
                        menuDisplayName = URLDecoder.decode(UiUtils.getNodeText(mNode), "UTF-8");
                        // Use Html.fromHtml to convert the encoded text to a String directly
                        //noinspection deprecation
                        menuDisplayName = String.valueOf(Html.fromHtml(menuDisplayName));
                    } catch (UnsupportedEncodingException ex) {
                        menuDisplayName = "";
                    }
                    menuItem.displayName = menuDisplayName;
                } else if (nodeName.equals("menu_script")) {
                    menuItem.script = UiUtils.getNodeText(mNode);
                } else if (nodeName.equals("menu_icon_name")) {
                    menuItem.iconName = UiUtils.getNodeText(mNode);
                } else if (nodeName.equals("menu_extra_param")) {
                    menuItem.extraParam = UiUtils.getNodeText(mNode);
                } else if (nodeName.equals("menu_new_window")) {
                    // Only the exact text "1" sets a flag. Any other value, including "true",
                    // leaves it false.
                    menuItem.newWindow = UiUtils.getNodeText(mNode).equals("1");
                } else if (nodeName.equals("menu_show_ext_msg")) {
                    menuItem.showExtMessage = UiUtils.getNodeText(mNode).equals("1");
                } else if (nodeName.equals("menu_webview")) {
                    menuItem.webView = UiUtils.getNodeText(mNode).equals("1");
                } else if (nodeName.equals("menu_add_cu")) {
                    menuItem.addCu = UiUtils.getNodeText(mNode).equals("1");
                } else if (nodeName.equals("menu_collapse_group")) {
                    menuItem.collapseGroup = UiUtils.getNodeText(mNode).equals("1");
                } else if (nodeName.equals("menu_children")) {
                    // The presence of the node alone marks the item as a parent, even when the
                    // node has no features. Such an item opens nothing on a group click.
                    menuItem.hasChildren = true;
                }
            }
        } catch (Exception ex) {
            // Do nothing on exception
        }
        // Return the menu item
        return menuItem;
    }

    /**
     * Wrapper function that retrieves the menu variable from SharedData and extracts the items to
     * a list.
     */
    private void resetMenu() {
        // Clear any existing menu entries from the list
        menuEntries.clear();
        // Get a reference to shared data
        SharedData sharedData = ((SharedData) getApplication());
        // Only process the menu if present
        try {
            // Create and populate the nested menu structure
            buildMenuGroups();
        }
        // Display error to the user
        catch (Exception ex) {
            Toast.makeText(BaseActivity.this, "Problem encountered setting up the menu", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Call in response to any menu item click to make sure we do everything in one centralized place.
     *
     * @param item Menu item selected
     */
    private void openMenuItem(MenuEntry item) {
        // Only take action if the entry is actually there
        if (item != null) {
            // Save the current menu
            currentMenu = item;
            // Make sure the menu item has an action
            if (item.script.length() == 0) {
                // An empty script only shows a toast. The drawer below is closed in every case,
                // including a null item, so setupDrawer must have run before this is called.
                Toast.makeText(BaseActivity.this, "No menu target", Toast.LENGTH_LONG).show();
            }
            // Handle things properly based on view rendering
            else {
                // Always open the target in the WebView - use the web-specific intent
                final Intent webActivity = new Intent(context, CommonWebViewActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing CommonWebViewActivity in
                // the task. That instance receives the menu id through onNewIntent instead of a
                // new activity being created.
                webActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Place the menu item ID in the extra values for the next activity to load content appropriately
                webActivity.putExtra(getString(R.string.intent_prefix) + ".menuId", item.id);
                // Start the activity
                startActivity(webActivity);
            }
        }
        // Close the drawer properly
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Creates a nested data structure of menu groups defined in the entries list.
     * Groups have children if they are menu title items (or 'header' menu items
     * with abbreviation of 'H').  Groups that have the abbreviation 'S' are actual
     * selectable items.  Items that are neither are assumed to be unsupported, and
     * are skipped.
     */
    private void buildMenuGroups() {
        // Call within a wrapper so we don't crash the app just on the menu display
        try {
            // Clear any existing values from the group list
            menuGroups.clear();
            // Get a reference to shared data for the menu
            SharedData sharedData = ((SharedData) getApplication());
            // Run the XPath query to get the list of top-level menu items
            NodeList parentNodes = sharedData.queryMenuNodes("//group[menu_item_type='H'] | //feature[menu_item_type='S']");
            // The XPath union returns the 'H' groups and the 'S' features in document order. A
            // feature nested under a group matches the second branch as well and is skipped below.
            if (parentNodes != null) {
                // Loop through the parent nodes
                for (int ii = 0; ii < parentNodes.getLength(); ii++) {
                    // Get a reference to the parent node
                    Node parentNode = parentNodes.item(ii);
                    // Convert it to a menu item
                    MenuEntry item = parseMenuItem(parentNode);
                    // Check for children on the item
                    if (item.hasChildren) {
                        // Get the children for the item directly from the XML
                        NodeList childNodes = sharedData.queryMenuNodes("//group/menu_children/feature[menu_parent_id='" + item.id + "']/../feature");
                        // The ../feature step climbs to the menu_children node that holds a
                        // matching feature and returns every feature in it. For example, item.id
                        // 12 gives
                        // "//group/menu_children/feature[menu_parent_id='12']/../feature". If the
                        // query returns null, the loop throws into the outer catch, and the
                        // remaining groups are not built.
                        for (int jj = 0; jj < childNodes.getLength(); jj++) {
                            // Get a reference to the child node
                            Node childNode = childNodes.item(jj);
                            // Get the item from the node
                            MenuEntry child = parseMenuItem(childNode);
                            // Add it as a child of the item
                            item.children.add(child);
                        }
                    }
                    // Add the parent to the list; a feature nested under a group is listed among
                    // its group's children only, so the list lines up with the adapter's rows
                    if (item.parentId <= 0) {
                        menuGroups.add(item);
                    }
                }
            }
        } catch (Exception ex) {
            // Ignore menu parsing problems
        }
    }

    /**
     * Redirects to the login screen, optionally showing a message there.
     *
     * @param message Optional message to display
     */
    private void returnToLogin(String message) {
        // The message is stored in SharedData even when it is empty. The intent extra is added
        // only for a non-empty message.
        Intent loginScreen = new Intent(BaseActivity.this, LoginActivity.class);
        ((SharedData) getApplication()).setErrorMessage(message);
        // Try to apply the error message properly
        if (message.length() > 0) {
            loginScreen.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", message);
        }
        // Set flags to clear history during redirect
        loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Show the activity and close this one
        startActivity(loginScreen);
        // finish does not stop the caller, which goes on with its remaining steps after this
        // returns.
        finish();
    }

    /**
     * Displays the user status information dialog built from the user feed JSON.
     *
     * @param userJson JSON text containing the user status entries
     * @return Reference to the dialog, which should have already been shown
     */
    private AlertDialog showUserInfoDialog(final String userJson) {
        // Get some useful display references
        Resources res = getResources();
        // Store a reference to the dialog
        final AlertDialog infoDialog;
        // Create an alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BaseActivity.this);
        // Set dialog properties
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(res.getString(R.string.close_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just hide the dialog
                        dialog.dismiss();
                    }
                });
        String dialogMessage = "";
        // Attempt to parse the passed-in JSON
        try {
            // Create a new instance of the info dialog so we get the appropriate body properties for size
            final View contentView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_user_info, null);
            // Create a JSON object from the JSON
            JSONObject rootStatuses = new JSONObject(userJson);
            JSONObject statusItem;
            // getJSONObject throws for a missing or non-object key, so each section is skipped as
            // a whole. The null checks after it only pass for present objects.
            try {
                // Initialize the layout reference
                LinearLayout statusBlock = (LinearLayout) contentView.findViewById(R.id.password_status);
                // First check for the password info
                statusItem = rootStatuses.getJSONObject("password");
                if (statusItem != null) {
                    dialogMessage += "Have a password status";
                }
                // Call the status add method to populate the entry
                addStatusRow(statusItem, statusBlock);
            } catch (JSONException ex) {
                // Skip it
            }
            try {
                // Initialize the layout reference
                LinearLayout statusBlock = (LinearLayout) contentView.findViewById(R.id.security_status);
                // Check for the security info
                statusItem = rootStatuses.getJSONObject("security");
                if (statusItem != null) {
                    if (dialogMessage.length() > 0) {
                        dialogMessage += "<br><br>";
                    }
                    dialogMessage += "Have a security status";
                }
                // Call the status add method to populate the entry
                addStatusRow(statusItem, statusBlock);
            } catch (JSONException ex) {
                // Skip it
            }
            try {
                // Initialize the layout reference
                LinearLayout statusBlock = (LinearLayout) contentView.findViewById(R.id.email_status);
                // Check for the email info
                statusItem = rootStatuses.getJSONObject("email");
                if (statusItem != null) {
                    if (dialogMessage.length() > 0) {
                        dialogMessage += "<br><br>";
                    }
                    dialogMessage += "Have an email status";
                }
                // Call the status add method to populate the entry
                addStatusRow(statusItem, statusBlock);
            } catch (JSONException ex) {
                // Skip it
            }
            // Set the body on the dialog
            dialogBuilder.setView(contentView);
        } catch (JSONException ex) {
            // Only a failure to parse userJson reaches this catch. The dialog then shows the error
            // text instead of the status view.
            String errorMessage = "User Info exception: " + ex.getMessage();
            // If we have message text, add it after the error
            if (dialogMessage.length() > 0) {
                errorMessage += "<br><br>" + dialogMessage;
            }
            dialogBuilder.setMessage(errorMessage);
        }
        // Display the dialog
        infoDialog = dialogBuilder.show();
        // Return the dialog reference
        return infoDialog;
    }

    /**
     * Shows the exit confirmation dialog, which returns to the login screen when confirmed.
     */
    private AlertDialog showExitDialog() {
        // Get some useful display references
        Resources res = getResources();
        // Store a reference to the dialog
        final AlertDialog exitDialog;
        // Create an alert dialog with the given title
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BaseActivity.this);
        // Set dialog properties
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle("Confirm Exit");
        dialogBuilder.setPositiveButton(res.getString(R.string.exit_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch the login screen
                        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                        // Set flags to clear history during redirect
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Show the activity and close this one
                        startActivity(intent);
                        // CLEAR_TOP with CLEAR_TASK drops the activity history on the way to the
                        // login screen.
                        finish();
                    }
                });
        dialogBuilder.setNegativeButton(res.getString(R.string.exit_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just hide the dialog
                        dialog.dismiss();
                    }
                });
        dialogBuilder.setMessage("Are you sure you want to exit?");
        // Display the dialog
        exitDialog = dialogBuilder.show();
        // Return the dialog reference
        return exitDialog;
    }

    /**
     * Starts a repeating timer that reads the last session activity timestamp and, once the
     * session's time-out has passed, has the logout handler sign the member out.
     */
    private void startSessionTimer() {
        // Only if not already active
        if (sessionTimer == null) {
            // The null guard keeps onCreate and onResume from starting a second timer. The task
            // starts at once and repeats every 21000 ms on the timer's own thread.
            sessionTimer = new Timer();
            sessionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //  If we have the timer then move on
                    if (sessionTimer != null) {
                        SharedData sharedData = (SharedData) getApplication();
                        long laststamp = new Date().getTime();
                        if (sharedData.getLastActiveTime() != null) {
                            laststamp = sharedData.getLastActiveTime().getTime();
                        }
                        // Past the session's time-out, the logout handler signs the member out
                        if (sharedData.isSessionActive() && (new Date().getTime() - laststamp) / 1000 >= sharedData.getTimeoutSeconds()) {
                            logoutHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }, 0, 21000);
        }
    }

    /**
     * Creates the fields that contain the lists of titles for the top-level groups
     * and their child items.
     */
    private void buildGroupLists() {
        // Initialize the list objects to be empty
        groupTitles = new ArrayList<String>();
        childTitles = new HashMap<String, List<String>>();
        // Loop through the group entries
        for (int ii = 0; ii < menuGroups.size(); ii++) {
            // Get the menu item and see if it has children
            MenuEntry menuItem = (MenuEntry) menuGroups.get(ii);
            // Add a group regardless if it has children - top-level, so ignore child items advertising as groups
            if (menuItem.parentId <= 0) {
                // Entries with a positive parentId are child features that matched the top-level
                // query. They get no group row of their own.
                List<String> children = new ArrayList<String>();
                for (int jj = 0; jj < menuItem.children.size(); jj++) {
                    MenuEntry childItem = (MenuEntry) menuItem.children.get(jj);
                    if (childItem.parentId == menuItem.id) {
                        // Only child items are added to the list
                        children.add(childItem.displayName);
                    }
                }
                // Add the group, keyed by its display name
                groupTitles.add(menuItem.displayName);
                // Child lists are keyed by display name. If two groups share a name, the later
                // list replaces the earlier one, and both group rows then show the later children.
                childTitles.put(menuItem.displayName, children);
            }
        }
    }

    /**
     * Updates the session activity timestamp and returns to the login screen
     * if the session is no longer active.
     */
    private void checkSession() {
        // Runs on every user interaction. The last-active stamp is refreshed before the session
        // check, so normal use keeps the session alive.
        SharedData mSharedData = (SharedData) BaseActivity.this.getApplication();
        // update last active screen timestamp
        mSharedData.updateLastActive();
        try {
            if (staticTimer != null) {
                staticTimer.cancel();
                staticTimer = null;
            }
            // If the session is no longer active then redirect to the login screen
            if (!mSharedData.isSessionActive()) {
                returnToLogin("");
            }
        } catch (Exception ex) {
            // Any exception during the check sends the user to the login screen with the session
            // error text.
            returnToLogin(getResources().getString(R.string.session_error) + " (404)");
        }
    }

    /**
     * Clear out all previous items cached for pending transactions.
     */
    private void clearPending() {
        pendingItems.clear();
    }

    /**
     * Fills the status drawer with one view per status entry.
     */
    private void populateStatusIcons() {
        // Any exception, such as a missing container, stops the population part-way without an
        // error.
        try {
            // Get a reference to the status icon layout
            LinearLayout statusLayout = (LinearLayout) BaseActivity.this.findViewById(R.id.status_icons);
            // Get rid of any existing content so things line up properly
            if (statusLayout != null) {
                statusLayout.removeAllViews();
            }
            // Also get a reference to the exit layout
            LinearLayout exitLayout = (LinearLayout) BaseActivity.this.findViewById(R.id.exit_icons);
            if (exitLayout != null) {
                exitLayout.removeAllViews();
            }
            // The compass icon is shown only when at least one entry has a count above 0.
            boolean activeStatus = false;
            // Only do this if we have status entries
            int statusCount = 0;
            for (int ii = 0; ii < statusEntries.size(); ii++) {
                android.view.LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);
                View statusIcon = inflater.inflate(R.layout.menu_item, null);
                statusIcon.setBackgroundResource(R.drawable.status_item_background);
                StatusEntry statusItem = (StatusEntry) statusEntries.get(ii);
                TextView itemName = statusIcon.findViewById(R.id.item_name);
                itemName.setText(statusItem.displayName);
                // Set up the number, and show it if any
                if (statusItem.count > 0) {
                    TextView itemCount = statusIcon.findViewById(R.id.item_count);
                    itemCount.setText(Integer.toString(statusItem.count));
                    itemCount.setVisibility(View.VISIBLE);
                    activeStatus = true;
                }
                // Get references to useful display components
                final Typeface fontAwesome = FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
                // Set up the item icon - first retrieve the item label so we can look up the resource item
                TextView itemIcon = statusIcon.findViewById(R.id.item_icon);
                itemIcon.setTypeface(fontAwesome);
                String iconName = statusItem.iconName;
                if (iconName.length() > 0) {
                    // Dashes map to underscores to form a string resource name. For example,
                    // "user-circle" becomes "fa_icon_user_circle". getIdentifier returns 0 for a
                    // name that does not exist.
                    String resourceName = "fa_icon_" + iconName.replace("-", "_");
                    String packageName = getPackageName();
                    int resourceId = BaseActivity.this.getResources().getIdentifier(resourceName, "string", packageName);
                    // Set the value and make sure it's visible if it exists
                    if (resourceId > 0) {
                        itemIcon.setText(resourceId);
                        // Force a visible status
                        itemIcon.setVisibility(View.VISIBLE);
                    }
                    // Do not display if the resource doesn't exist - but retain the layout width
                    else {
                        // Force a hidden status
                        itemIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the icon's width, so names stay aligned
                    // when an icon is missing.
                    itemIcon.setVisibility(View.INVISIBLE);
                }
                // Set the icon type so we can use special handlers if desired
                statusIcon.setTag(statusItem.type);
                // Set up the click handler
                statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivity.this.onClickHandleCompass(view);
                    }
                });
                // Put these in a second container so we can right-justify
                if (statusItem.type.equals("exit")) {
                    // Exit entries go into their own container so they can be right-justified. The
                    // others are inserted at a running index, which keeps the feed order.
                    exitLayout.addView(statusIcon);
                } else {
                    statusLayout.addView(statusIcon, statusCount);
                    statusCount++;
                }
            }
            // Show the icon if any status was shown
            if (activeStatus) {
                showCompassIcon();
            } else {
                hideCompassIcon();
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Sets up the expandable menu item list and its click handlers.
     */
    private void setupMenuList() {
        // Get a reference to the content view
        ExpandableListView contentList = (ExpandableListView) findViewById(R.id.menu_list);
        // Build the structures containing the group and child titles
        buildGroupLists();
        // Set the adapter onto the content view
        menuAdapter = new MenuAdapter(context, groupTitles, childTitles);
        // The adapter shares the title lists built just above, so buildGroupLists must run before
        // it.
        contentList.setAdapter(menuAdapter);
        // Handle clicks on groups
        contentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
                // groupPosition indexes menuGroups directly, while the adapter's rows come from
                // groupTitles. The two line up since menuGroups holds only top-level entries.
                MenuEntry entry = (MenuEntry) menuGroups.get(groupPosition);
                // Open the item directly if it has no children
                if (!entry.hasChildren) {
                    openMenuItem(entry);
                }
                // Returning false lets the list also expand or collapse the group as it normally
                // would.
                return false;
            }
        });
        // Handle group expansions
        contentList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });
        // Handle group collapsing
        contentList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });
        // Handle clicks on child items
        contentList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                MenuEntry group = (MenuEntry) menuGroups.get(groupPosition);
                // childPosition indexes the group's full children list, while the adapter shows
                // only the children whose parentId equals the group id. Both must contain the same
                // entries in the same order.
                MenuEntry child = (MenuEntry) group.children.get(childPosition);
                // Redirect to perform the actual action
                openMenuItem(child);
                // Return false so that the highlighted selection remains
                return false;
            }
        });
        // Expand every group that is not marked as collapsed
        for (int ii = 0; ii < menuGroups.size(); ii++) {
            // Groups start expanded unless the feed marks them collapsed. This expects groupTitles
            // to be in the same order as menuGroups.
            if (!((MenuEntry) menuGroups.get(ii)).collapseGroup) {
                contentList.expandGroup(ii);
            }
        }
    }

    /**
     * Handles search for a menu item in the groups list.
     *
     * @param itemId Identifier to look for
     * @return MenuEntry if found or null if not
     */
    MenuEntry findMenuItemById(int itemId) {
        MenuEntry returnItem = null;
        // Loop through the groups and find the one with that ID
        for (int ii = 0; ii < menuGroups.size(); ii++) {
            MenuEntry group = (MenuEntry) menuGroups.get(ii);
            // We found the one directly if it has no children
            if (!group.hasChildren) {
                // A group with children is never matched by its own id, only through its children.
                // The break below leaves only the children loop, so a later duplicate id can
                // replace an earlier child match. A childless group match ends the whole search.
                if (group.id == itemId) {
                    // Save the item as the current one
                    returnItem = group;
                    break;
                }
                // Have to check all the children for matches
            } else {
                for (int jj = 0; jj < group.children.size(); jj++) {
                    MenuEntry child = (MenuEntry) group.children.get(jj);
                    if (child.id == itemId) {
                        // Save the child as the current item
                        returnItem = child;
                        break;
                    }
                }
            }
        }
        // Return it
        return returnItem;
    }

    /**
     * Sets the appropriate title text for the toolbar display.
     *
     * @param toolbarTitle Title text, or null to show the title image instead
     */
    void setToolbarTitle(String toolbarTitle) {
        // Reset the stored title
        title = "";
        // Initialize a reference to the toolbar
        Toolbar headerToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Now set the toolbar onto the activity
        if (headerToolbar != null) {
            // The toolbar is registered before getSupportActionBar is called, so the action bar
            // refers to this toolbar.
            setSupportActionBar(headerToolbar);
            // Set the title
            headerToolbar.setTitle("");
        }
        // Show the home button
        ActionBar homeButton = getSupportActionBar();
        homeButton.setDisplayHomeAsUpEnabled(true);
        // Get the regular and image views that will handle the actual display
        TextView titleText = (TextView) findViewById(R.id.toolbar_title);
        ImageView titleImage = (ImageView) findViewById(R.id.toolbar_logo);
        // If we were given a title then use it
        if (toolbarTitle != null) {
            // Show the text view instead
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(toolbarTitle);
            // Make the text match the navigation icon color
            titleText.setTextColor(ContextCompat.getColor(context, R.color.toolbar_foreground));
            // A non-null title shows the text and hides the logo. A null title shows the logo
            // instead.
            titleImage.setVisibility(View.GONE);
        }
        // Flip things around if no title has been provided
        else {
            // Hide the text view since we're using the image
            titleText.setVisibility(View.GONE);
            titleImage.setVisibility(View.VISIBLE);
        }
        // Set the toolbar background color
        headerToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        // We'll need to set the navigation icon color too
        headerToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.toolbar_foreground),
                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Handler to allow addition of multiple status messages to the single dialog.
     *
     * @param itemData   JSON data for the status entry being processed
     * @param statusRoot Linear layout that the status will be added to
     */
    void addStatusRow(JSONObject itemData, LinearLayout statusRoot) {
        // Every field read with getString is required. A missing icon, title, message, link or
        // level throws JSONException and the row is not added.
        try {
            // Go inflate the layout with the data for the item
            android.view.LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);
            View statusItem = inflater.inflate(R.layout.status_row, null);
            // Set the icon - if none provided then leave it blank, otherwise look up the resource
            TextView passwordIcon = statusItem.findViewById(R.id.status_icon);
            Typeface fontAwesome = FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
            passwordIcon.setTypeface(fontAwesome);
            // Get the icon from the entry
            String iconName = itemData.getString("icon");
            if (iconName.length() > 0) {
                // Clean the name and look it up in the resources
                String resourceName = "fa_icon_" + iconName.replace("-", "_");
                String packageName = getPackageName();
                // Make sure the resource actually exists
                int resourceId = getResources().getIdentifier(resourceName, "string", packageName);
                // Set the value and make sure it's visible if it exists
                if (resourceId > 0) {
                    passwordIcon.setText(resourceId);
                    // Force a visible status
                    passwordIcon.setVisibility(View.VISIBLE);
                }
                // Do not display if the resource doesn't exist
                else {
                    // Force a hidden status
                    passwordIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                passwordIcon.setVisibility(View.INVISIBLE);
            }
            // Set the title
            TextView statusTitle = statusItem.findViewById(R.id.status_title);
            statusTitle.setTypeface(null, Typeface.BOLD);
            statusTitle.setText(itemData.getString("title"));
            // Set the message
            TextView statusMessage = statusItem.findViewById(R.id.status_message);
            statusMessage.setText(itemData.getString("message"));
            // Check to see if there is a script and menu
            String scriptName = "";
            String menuId = "";
            try {
                // Assume all 'menu' entries will have a script tag also
                scriptName = itemData.getString("script");
                menuId = itemData.getString("menuid");
            } catch (JSONException ex) {
                // Just ignore exceptions here
            }
            // Place the menu item identifier on the action button
            if (menuId.trim().length() > 0) {
                // Click link is only filled in when menu item is available
                TextView statusLink = statusItem.findViewById(R.id.status_link);
                statusLink.setText(itemData.getString("link"));
                // Add the menu item identifier as a tag to a layout that handles the click
                LinearLayout statusHandler = (LinearLayout) statusItem.findViewById(R.id.status_action);
                statusHandler.setTag(menuId);
                statusHandler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Get the ID from the tag and use it to launch the item
                        int menuItemId = Integer.parseInt((String) view.getTag());
                        // The tag must be a decimal integer string. The click dismisses
                        // currentDialog, which onClickHandleCompass set to the user dialog that
                        // holds this row.
                        openMenuItemById(menuItemId);
                        // Hide the dialog since we're done with it
                        currentDialog.dismiss();
                    }
                });
            }
            // Set the background color according to the status level
            String levelName = itemData.getString("level");
            // The level is compared case-insensitively, and any value other than warning or error
            // falls back to the info color. The color goes on the whole block, so the last row
            // added decides its background.
            if (levelName.toLowerCase().equals("warning")) {
                statusRoot.setBackgroundColor(getResources().getColor(R.color.status_warning));
            } else if (levelName.toLowerCase().equals("error")) {
                statusRoot.setBackgroundColor(getResources().getColor(R.color.status_error));
            }
            // Default color for any other level
            else {
                statusRoot.setBackgroundColor(getResources().getColor(R.color.status_info));
            }
            // Go ahead and add the item to the layout
            statusRoot.addView(statusItem);
            statusRoot.setVisibility(View.VISIBLE);
        } catch (JSONException ex) {
            // Do nothing
        }
    }

    /**
     * Only the visibility of the status icons during a drawer slide reads this flag.
     */
    void setCompassHidden(boolean isHidden) {
        compassHidden = isHidden;
    }

    /**
     * Builds the status entries from the compass feed stored in shared data.
     */
    @SuppressWarnings("unused")
    void loadStatusEntries() {
        SharedData sharedData = (SharedData) getApplication();
        // Clear out any existing content in the status collection
        statusEntries.clear();
        // queryParams is rebuilt on every call from the entries that were accepted. For example,
        // activity and user present with messages absent gives "activity=1&user=1".
        queryParams = "";
        // Add the entries from the feed
        try {
            JSONObject rootStatuses = new JSONObject(sharedData.getCompassFeed());
            StatusEntry statusItem;
            JSONObject statusValues;
            // Check for the logout entry
            try {
                // getString and getJSONObject throw for missing keys, so an incomplete block is
                // skipped and never reaches the null checks. Entries are added in a fixed order:
                // exit, activity, message, status, user, then settings.
                statusValues = rootStatuses.getJSONObject("logout");
                // Get the entries from the status object and save the appropriate properties
                String displayName = statusValues.getString("display");
                String iconName = statusValues.getString("icon");
                String actionText = statusValues.getString("action");
                // Only add if valid data
                if (displayName != null && iconName != null && actionText != null) {
                    // Make a new status item and add it to the list
                    statusItem = new StatusEntry();
                    statusItem.displayName = displayName;
                    statusItem.iconName = iconName;
                    statusItem.action = actionText;
                    statusItem.type = "exit";
                    // Add the item to the collection
                    statusEntries.add(statusItem);
                }
            } catch (Exception ex) {
                // Just skip it
            }
            try {
                statusValues = rootStatuses.getJSONObject("activity");
                // Get the entries from the status object and save the appropriate properties
                String displayName = statusValues.getString("display");
                String iconName = statusValues.getString("icon");
                String actionText = statusValues.getString("action");
                String countString = statusValues.getString("count");
                String menuId = statusValues.getString("menuid");
                String scriptName = statusValues.getString("script");
                // Only add if script, menu and action are present
                if (scriptName != null && scriptName.length() > 0 && menuId != null && menuId.length() > 0
                        && actionText != null && actionText.length() > 0) {
                    // Make a new status item and add it to the list
                    statusItem = new StatusEntry();
                    statusItem.displayName = displayName;
                    statusItem.iconName = iconName;
                    statusItem.action = actionText;
                    // A non-numeric menuid or count throws before the add, so the entry and its
                    // query parameter are both left out.
                    statusItem.menuId = Integer.parseInt(menuId);
                    statusItem.count = Integer.parseInt(countString);
                    statusItem.type = "activity";
                    // Add the item to the collection
                    statusEntries.add(statusItem);
                    // Also add the action mapping to the parameter list
                    if (queryParams.length() > 0) {
                        queryParams += "&";
                    }
                    queryParams += "activity=1";
                }
            } catch (Exception ex) {
                // Just skip it
            }
            try {
                statusValues = rootStatuses.getJSONObject("messages");
                // Get the entries from the status object and save the appropriate properties
                String displayName = statusValues.getString("display");
                String iconName = statusValues.getString("icon");
                String actionText = statusValues.getString("action");
                String countString = statusValues.getString("count");
                String menuId = statusValues.getString("menuid");
                String scriptName = statusValues.getString("script");
                // Only add if script, menu and action are present
                if (scriptName != null && scriptName.length() > 0 && menuId != null && menuId.length() > 0
                        && actionText != null && actionText.length() > 0) {
                    // Make a new status item and add it to the list
                    statusItem = new StatusEntry();
                    statusItem.displayName = displayName;
                    statusItem.iconName = iconName;
                    statusItem.action = actionText;
                    statusItem.menuId = Integer.parseInt(menuId);
                    statusItem.count = Integer.parseInt(countString);
                    statusItem.type = "message";
                    // Add the item to the collection
                    statusEntries.add(statusItem);
                    // Also add the action mapping to the parameter list
                    if (queryParams.length() > 0) {
                        queryParams += "&";
                    }
                    queryParams += "message=1";
                }
            } catch (Exception ex) {
                // Just skip it
            }
            try {
                statusValues = rootStatuses.getJSONObject("status");
                // Get the entries from the status object and save the appropriate properties
                String displayName = statusValues.getString("display");
                String iconName = statusValues.getString("icon");
                String actionText = statusValues.getString("action");
                String countString = statusValues.getString("count");
                String endpoint = statusValues.getString("endpoint");
                // Only add if endpoint and action are present
                if (endpoint != null && endpoint.length() > 0 && actionText != null && actionText.length() > 0) {
                    // Make a new status item and add it to the list
                    statusItem = new StatusEntry();
                    statusItem.displayName = displayName;
                    statusItem.iconName = iconName;
                    statusItem.action = actionText;
                    statusItem.menuId = 0;
                    statusItem.count = Integer.parseInt(countString);
                    statusItem.extra = endpoint;
                    statusItem.type = "status";
                    // Add the item to the collection
                    statusEntries.add(statusItem);
                }
            } catch (Exception ex) {
                // Just skip it
            }
            // Check for user info here too
            try {
                // The user block's own JSON text is kept as extra, and showUserInfoDialog later
                // parses it again.
                statusValues = rootStatuses.getJSONObject("user");
                // Get the entries from the status object and save the appropriate properties
                String displayName = statusValues.getString("display");
                String iconName = statusValues.getString("icon");
                String actionText = statusValues.getString("action");
                String countString = statusValues.getString("count");
                // Store the raw JSON as the 'endpoint'
                String endpoint = statusValues.toString();
                // Only add if content and action are present
                if (endpoint != null && endpoint.length() > 0 && actionText != null && actionText.length() > 0) {
                    // Make a new status item and add it to the list
                    statusItem = new StatusEntry();
                    statusItem.displayName = displayName;
                    statusItem.iconName = iconName;
                    statusItem.action = actionText;
                    statusItem.menuId = 0;
                    statusItem.count = Integer.parseInt(countString);
                    statusItem.extra = endpoint;
                    statusItem.type = "user";
                    // Add the item to the collection
                    statusEntries.add(statusItem);
                    // Also add the action mapping to the parameter list
                    if (queryParams.length() > 0) {
                        queryParams += "&";
                    }
                    queryParams += "user=1";
                }
            } catch (Exception ex) {
                // Just skip it
            }
            // Add the settings item
            statusItem = new StatusEntry();
            // Settings is always appended last when the feed parses. If the feed JSON itself fails
            // to parse, the outer catch leaves the list empty, with no settings entry. Its count
            // of 0 never lights the compass icon.
            statusItem.displayName = getResources().getString(R.string.settings_title);
            statusItem.iconName = "cogs";
            statusItem.type = "settings";
            statusItem.menu = null;
            statusItem.count = 0;
            statusItem.menuId = 0;
            statusItem.extra = null;
            // Add the item to the collection
            statusEntries.add(statusItem);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles actually selecting the menu item by ID, which may come from a
     * list selection or a return from a menu redirect.
     */
    void selectMenuItem(int menuId) {
        // An id of 0 or less skips the search, and the first menu item becomes current.
        boolean foundSelection = false;
        // Search for the selection within the menu items
        if (menuId > 0) {
            // Loop through the groups
            for (int ii = 0; ii < menuGroups.size(); ii++) {
                // We found the entry if there are no children and IDs match
                if (!((MenuEntry) menuGroups.get(ii)).hasChildren) {
                    // Check for match
                    if (((MenuEntry) menuGroups.get(ii)).id == menuId) {
                        // Save the group as the current menu item
                        currentMenu = (MenuEntry) menuGroups.get(ii);
                        foundSelection = true;
                        break;
                    }
                }
                // Have to check the children collection for
                // a match if children exist for the group
                else {
                    // Loop through the children for an ID match
                    for (int jj = 0; jj < ((MenuEntry) menuGroups.get(ii)).children.size(); jj++) {
                        // If we have an ID match
                        if (((MenuEntry) ((MenuEntry) menuGroups.get(ii)).children.get(jj)).id == menuId) {
                            // Save the child item as the current menu item
                            currentMenu = (MenuEntry) ((MenuEntry) menuGroups.get(ii)).children.get(jj);
                            foundSelection = true;
                            break;
                        }
                    }
                }
            }
        }
        // Select the first menu item if none was chosen
        if (!foundSelection) {
            // Get the first menu item if none were otherwise selected
            currentMenu = getFirstMenuItem();
        }
    }

    /**
     * Sets up the toolbar of a screen without the menu: setToolbarTitle's title and up arrow stay,
     * and the drawers stay closed.
     */
    void setupActionBar() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Handles initial drawer setup.
     *
     * @param title Optional title attribute for the drawer
     */
    void setupDrawer(String title) {
        // Take care of title before we do anything else with it
        this.title = title;
        // Get a reference to the drawer layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Get a reference to the toolbar object
        Toolbar homeToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Set up the appropriate drawer toggle so the drawer can be opened/closed via the app icon
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, homeToolbar,
                R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer's position changes. */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Only the two known drawers reach the base toggle. Sliding the status drawer also
                // reapplies the compassHidden setting to the status icons, because the visibility
                // would otherwise not follow the current setting.
                if (drawerView.equals((LinearLayout) findViewById(R.id.menu_drawer))) {
                    // Run the base-level slide activity
                    super.onDrawerSlide(drawerView, slideOffset);
                }
                if (drawerView.equals((LinearLayout) findViewById(R.id.status_drawer))) {
                    // Run the base-level slide activity
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Have to force the visibility so it honors the current setting
                    ((LinearLayout) findViewById(R.id.status_icons)).setVisibility(compassHidden ? View.GONE : View.VISIBLE);
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                // Only the menu drawer refreshes the options menu and toggle state on close.
                // Opening or closing the status drawer leaves the toolbar untouched.
                if (drawerView.equals((LinearLayout) findViewById(R.id.menu_drawer))) {
                    // Run the base-level close activity
                    super.onDrawerClosed(drawerView);
                    supportInvalidateOptionsMenu();
                    syncState();
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView.equals((LinearLayout) findViewById(R.id.menu_drawer))) {
                    // Run the base-level open activity
                    super.onDrawerOpened(drawerView);
                    supportInvalidateOptionsMenu();
                    syncState();
                }
            }
        };
        // Color the toolbar and the drawer toggle
        homeToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.toolbar_foreground));
        // Tint the overflow icon with the toolbar foreground color
        final Drawable overflow = homeToolbar.getOverflowIcon();
        if (overflow != null) {
            // The drawable is wrapped and mutated before tinting so the tint does not carry over
            // to other users of the same shared drawable.
            Drawable w = DrawableCompat.wrap(overflow);
            DrawableCompat.setTint(w.mutate(),
                    getResources().getColor(R.color.toolbar_foreground));
            homeToolbar.setOverflowIcon(w);
        }
        // Register the toggle as a drawer listener
        drawerLayout.addDrawerListener(drawerToggle);
        // Set the toolbar as the action bar
        setSupportActionBar(homeToolbar);
        homeToolbar.setTitle("");
        // show home button
        ActionBar homeButton = getSupportActionBar();
        homeButton.setDisplayHomeAsUpEnabled(true);
        homeButton.setHomeButtonEnabled(true);
        // Close the drawer so we only get the 'main' content flow
        drawerLayout.closeDrawer(Gravity.START);
        // syncState runs after closeDrawer so the toggle shows the closed-drawer icon.
        drawerToggle.syncState();
        // Hide the header text since we'll alternate between the image and text
        ((TextView) findViewById(R.id.toolbar_title)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.toolbar_logo)).setVisibility(View.VISIBLE);
        // Get a shared data reference up front
        SharedData sharedData = (SharedData) getApplication();
        // Setting up the drawer counts as activity for the session timeout.
        sharedData.updateLastActive();
        // Reset the menu items
        resetMenu();
        // Set up the actual menu item display
        setupMenuList();
        // Clear any pending transactions
        clearPending();
        // Show the compass feed status icons
        if (statusEntries != null && statusEntries.size() > 0) {
            // On a fresh instance the list is empty unless a subclass filled it first, so the feed
            // is then fetched in the background.
            showUserIcon();
            populateStatusIcons();
        }
        // Request the compass feed if we don't have statuses
        else {
            // The task's result runs loadStatusEntries and populateStatusIcons once the feed
            // arrives.
            compassTask = new CompassTask();
            compassTask.execute();
        }
        // Compute the drawer width once the toolbar has been laid out
        if (sharedData.getDrawerWidth() == 0) {
            // The toolbar has no height until it is laid out, so this polls every 100 ms until
            // both the toolbar height and the screen size are known. The result is stored in
            // SharedData, so later activities take the else branch with no polling. A stored width
            // of 0 means the width has not been computed yet.
            final Handler layoutHandler = new Handler();
            layoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Get the actual height of the navigation bar
                    int headerHeight = ((Toolbar) findViewById(R.id.toolbar)).getHeight();
                    int maxWidth = getResources().getDisplayMetrics().widthPixels;
                    int maxHeight = getResources().getDisplayMetrics().heightPixels;
                    // Use the smaller of the two screen dimensions
                    if (maxWidth > maxHeight) {
                        maxWidth = maxHeight;
                    }
                    // Limit the width on tablets
                    if (UiUtils.isTablet(context) && maxWidth > 786) {
                        maxWidth = 786;
                    }
                    // Only proceed once both dimensions are known
                    if (headerHeight > 0 && maxWidth > 0) {
                        // The width is the smaller screen side, capped at 786 on tablets, minus
                        // the toolbar height. On a 1080x2340 phone with a 147 px toolbar this
                        // gives 1080 - 147 = 933. On a 1600x2560 tablet with a 112 px toolbar it
                        // gives 786 - 112 = 674. Both drawers get the same width.
                        int actualWidth = maxWidth - headerHeight;
                        // Set the menu drawer width
                        LinearLayout menuPanel = (LinearLayout) findViewById(R.id.menu_drawer);
                        ViewGroup.LayoutParams menuParams = menuPanel.getLayoutParams();
                        menuParams.width = actualWidth;
                        menuPanel.setLayoutParams(menuParams);
                        // Set it for the other panel too
                        LinearLayout statusPanel = (LinearLayout) findViewById(R.id.status_drawer);
                        menuParams = statusPanel.getLayoutParams();
                        menuParams.width = actualWidth;
                        statusPanel.setLayoutParams(menuParams);
                        // Save the values for subsequent calls
                        ((SharedData) getApplication()).setDrawerWidth(actualWidth);
                    } else {
                        // Not found, keep trying
                        layoutHandler.postDelayed(this, 100);
                    }
                }
            }, 100);
        }
        // Use the stored drawer width
        else {
            LinearLayout menuPanel = (LinearLayout) findViewById(R.id.menu_drawer);
            ViewGroup.LayoutParams menuParams = menuPanel.getLayoutParams();
            menuParams.width = sharedData.getDrawerWidth();
            menuPanel.setLayoutParams(menuParams);
            // Set it for the other panel too
            LinearLayout statusPanel = (LinearLayout) findViewById(R.id.status_drawer);
            menuParams = statusPanel.getLayoutParams();
            menuParams.width = sharedData.getDrawerWidth();
            statusPanel.setLayoutParams(menuParams);
        }
    }

    /**
     * Always restricts/allows drawer activity to the menu drawer per parameter.
     *
     * @param enabled Enable or disable the menu drawer
     */
    void setDrawerEnabled(boolean enabled) {
        // Set the responsiveness of the toggle itself
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        // Set the lock mode to disable things entirely
        drawerLayout.setDrawerLockMode((enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED));
    }

    /**
     * Redirects to the menu item associated with the passed-in identifier.
     *
     * @param menuId Identifier to redirect to
     */
    void openMenuItemById(int menuId) {
        openMenuItem(findMenuItemById(menuId));
    }

    /**
     * Returns the add-CU setting for the current menu item.
     *
     * @return Add-CU flag value
     */
    boolean isAddCuEnabled() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return false;
        } else {
            return currentItem.addCu;
        }
    }

    /**
     * Returns the extra param value for the current menu item.
     *
     * @return Extra params value
     */
    String getExtraParam() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return "";
        } else {
            return currentItem.extraParam;
        }
    }

    /**
     * Checks the updates feed for a user block and locates the user status entry.
     *
     * @param feedWithUser Feed JSON containing the current user block
     */
    void refreshUserStatus(String feedWithUser) {
        try {
            // Create a JSON object from the JSON
            JSONObject rootStatuses = new JSONObject(feedWithUser);
            JSONObject statusValues = rootStatuses.getJSONObject("user");
            // Go through all status entries to find the 'user' one
            for (int ii = 0; ii < statusEntries.size(); ii++) {
                if (((StatusEntry) statusEntries.get(ii)).type.equals("user")) {
                    break;
                }
            }
        } catch (Exception ex) {
            // Just do nothing so we can keep whatever content we already have
        }
    }

    /**
     * Retrieves the ID for the currently-selected menu item.
     *
     * @return Integer of the current menu item ID, or 0 if none found
     */
    int getMenuItemId() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return 0;
        } else {
            return currentItem.id;
        }
    }

    /**
     * Returns the currently-selected menu item.  If none is selected and the group
     * is non-empty, this will be the first menu item in the first group.
     *
     * @return Current menu item containing the currently-selected item properties
     */
    protected MenuEntry getCurrentMenu() {
        // The first item is chosen lazily when nothing is selected. If the first group has
        // children that are all null or absent, the result stays null.
        if (currentMenu == null && menuGroups.size() > 0) {
            // If there are no children then just set the item
            if (!((MenuEntry) menuGroups.get(0)).hasChildren) {
                currentMenu = (MenuEntry) menuGroups.get(0);
            }
            // Otherwise use the first menu item in the group
            else {
                for (int ii = 0; ii < ((MenuEntry) menuGroups.get(0)).children.size(); ii++) {
                    if (((MenuEntry) menuGroups.get(0)).children.get(ii) != null) {
                        currentMenu = (MenuEntry) ((MenuEntry) menuGroups.get(0)).children.get(ii);
                        break;
                    }
                }
            }
        }
        // Return what we found, which may be null
        return currentMenu;
    }

    /**
     * Returns the display name (title) for the current menu.
     *
     * @return String containing the display title
     */
    String getCurrentTitle() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return "";
        } else {
            return currentItem.displayName;
        }
    }

    /**
     * Whether or not the target should be loaded via WebView.
     *
     * @return Whether WebView is allowed
     */
    boolean isWebView() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return false;
        } else {
            return currentItem.webView;
        }
    }

    /**
     * Returns the new window value for the current menu.
     *
     * @return Whether the new window flag is set
     */
    boolean opensInNewWindow() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return false;
        } else {
            return currentItem.newWindow;
        }
    }

    /**
     * Retrieves the script name for the currently-selected menu item.
     *
     * @return String containing the script name
     */
    String getCurrentScript() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return "";
        } else {
            return currentItem.script;
        }
    }

    /**
     * Whether or not the extended error message should be shown if provided.
     *
     * @return Show extended errors flag
     */
    boolean showsExtMessage() {
        // Make sure there's a currently-selected menu item
        MenuEntry currentItem = getCurrentMenu();
        if (currentItem == null) {
            return false;
        } else {
            return currentItem.showExtMessage;
        }
    }

    /**
     * Retrieves the first menu item available in the base menu list.
     *
     * @return MenuEntry reference
     */
    protected MenuEntry getFirstMenuItem() {
        // Return anything if there's definitely something in it
        if (menuGroups.size() > 0) {
            // Return the first item itself if there are no children
            if (!((MenuEntry) menuGroups.get(0)).hasChildren) {
                return (MenuEntry) menuGroups.get(0);
            }
            // Otherwise return the first menu item in the group
            else {
                for (int ii = 0; ii < ((MenuEntry) menuGroups.get(0)).children.size(); ii++) {
                    // Null children are skipped. A first group with no usable child makes this
                    // return null even when later groups have items.
                    if (((MenuEntry) menuGroups.get(0)).children.get(ii) != null) {
                        return (MenuEntry) ((MenuEntry) menuGroups.get(0)).children.get(ii);
                    }
                }
            }
        }
        // Return null if we get here
        return null;
    }

    /**
     * Redirects the user to the first menu group item, effectively making it
     * the 'home' item.
     *
     * @return Boolean indicating whether the first menu item was rendered
     */
    boolean redirectToFirst() {
        // Get the first menu item reference
        MenuEntry firstItem = getFirstMenuItem();
        // Get the current menu item for display properties
        MenuEntry currentItem = getCurrentMenu();
        // Only display if something different is in play
        if (firstItem != null && (currentItem == null || currentItem.id != firstItem.id)) {
            // Push that item using the regular handling so everything gets set up properly
            openMenuItem(firstItem);
            // Return true for indicator of render
            return true;
        }
        // Return false if nothing was shown
        return false;
    }

    /**
     * Hides the compass icon entirely.
     */
    /**
     * Reads the session's saved settings again (after the process was restarted).
     */
    void loadSettings() {
        ((SharedData) getApplication()).ensureInitialized();
    }

    void hideCompassIcon() {
        ((TextView) findViewById(R.id.compass_indicator)).setVisibility(View.GONE);
    }

    /**
     * Hides the banner layout.
     */
    void hideBanner() {
        findViewById(R.id.banner).setVisibility(View.GONE);
    }

    /**
     * Shows dialogs for the compass entry according to the request.
     *
     * @param clickedButton The compass icon button that was clicked
     */
    public void onClickHandleCompass(View clickedButton) {
        // Get the tag for the clicked button to branch appropriately
        String compassType = (String) clickedButton.getTag();
        // Always close the drawer immediately so the back arrow always does what's expected
        drawerLayout.closeDrawer(Gravity.END);
        StatusEntry statusItem = null;
        // Find the specific entry so we can get the extra content in most cases
        for (int ii = 0; ii < statusEntries.size(); ii++) {
            // Save the current item
            statusItem = (StatusEntry) statusEntries.get(ii);
            // Stop when the entry is the one of interest
            if (statusItem.type.equals(compassType)) {
                // If no entry carries this tag, statusItem is left at the last entry in the list,
                // not null. The null checks below therefore cover only an empty list.
                break;
            }
        }
        // Check the type of the shown item
        switch (compassType) {
            // Confirm leaving the app
            case "exit":
                currentDialog = showExitDialog();
                break;
            // Show the dialog with access to the feed content
            case "status":
                // Make sure we actually have a status object
                if (statusItem != null) {
                    currentDialog = showInfoDialog(statusItem.extra, statusItem.displayName);
                }
                break;
            // Show the user information from the feed
            case "user":
                // Make sure we actually have a status object
                if (statusItem != null) {
                    currentDialog = showUserInfoDialog(statusItem.extra);
                }
                break;
            // Open the settings screen
            case "settings":
                Intent settingsScreen = new Intent(this, SettingsActivity.class);
                settingsScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(settingsScreen);
                break;
            // Activates the linked menu item directly
            default:
                // Make sure we actually have a status object
                if (statusItem != null) {
                    // "activity" and "message" entries land here and open the menu item with the
                    // stored id. An id with no matching item does nothing.
                    MenuEntry menuItem = findMenuItemById(statusItem.menuId);
                    if (menuItem != null) {
                        openMenuItem(menuItem);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get the orientation preference and lock based on the specification to avoid unwanted restart
        if (AppStorage.getScreenMode(this).equals("portrait")) {
            // The orientation is locked before super.onCreate so that a portrait lock does not
            // cause a restart after creation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme has to be set before super.onCreate for it to apply to the views that are
        // created.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // Set up global activity and context references
        context = this;
        activity = this;
        // Set up the logout handler
        if (logoutHandler == null) {
            // The default Handler constructor binds to the calling thread's looper, which is the
            // main thread here. A message posted to it clears the logged-in flag and sends the
            // user to login with the session-expired text.
            logoutHandler = new Handler() {
                @Override
                public void handleMessage(Message inputMessage) {
                    // Redirect to the login page with the message
                    SharedData sharedData = ((SharedData) getApplication());
                    String message = getString(R.string.session_expired);
                    sharedData.setErrorMessage(message);
                    Intent loginScreen = new Intent(BaseActivity.this, LoginActivity.class);
                    loginScreen.putExtra(getString(R.string.intent_prefix) +
                            ".DisplayErrorMessage", message);
                    // Set flags to clear history during redirect
                    loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginScreen);
                    sharedData.setLoggedIn(false);
                    finish();
                }
            };
        }
        // Initialize the session timer
        startSessionTimer();
        // Set up the periodic compass feed refresh check
        sessionHandler = new Handler();
        // This runnable reschedules itself every second. onResume starts it after 10 s, and
        // onPause removes it, so it runs only while the activity is in the foreground.
        sessionChecker = new Runnable() {
            @Override
            public void run() {
                // A new fetch starts only when no task is outstanding. compassTask goes back to
                // null only in applyResult, so a task that is cancelled or still running blocks
                // any further refresh.
                SharedData sharedData = (SharedData) getApplication();
                // If the feed should be updated then go update it
                if (compassTask == null && sharedData.isCompassRefreshDue()) {
                    // Start up the async task to execute the service call
                    compassTask = new CompassTask();
                    // The next refresh time is moved forward at once, so the next one-second tick
                    // does not start a second fetch before this one finishes.
                    compassTask.execute();
                    // Update the retrieve time as well
                    sharedData.setCompassRefreshTime(sharedData.getNextCompassRefresh());
                }
                // Check again every second
                sessionHandler.postDelayed(this, 1000);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure any activity and static timers are cancelled
        if (sessionTimer != null) {
            this.sessionTimer.cancel();
            sessionTimer = null;
        }
        if (staticTimer != null) {
            staticTimer.cancel();
            staticTimer = null;
        }
        // Explicitly cancel the compass task
        if (compassTask != null) {
            // cancel(true) may interrupt the fetch thread. onPostExecute is then not called, so
            // the task's result is never applied.
            compassTask.cancel(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first. Without that, a tap on the hamburger would
        // reach the home case and finish the activity.
        int itemId = item.getItemId();
        // Check the drawer toggle first
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle leaving if the home button was pressed
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Pending items are never handled here
        if (pendingItems.size() > 0) {
            throw null;
        }
        // No action required - return super option
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // FLAG_SECURE is set while paused so the window content is blocked from screenshots and
        // the recent-apps preview. onResume clears it again.
        super.onPause();
        // Hide the content
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Close any dialog that's currently open
        if (currentDialog != null) {
            // Open dialogs are dismissed so they do not outlive the paused window.
            currentDialog.dismiss();
        }
        // Kill any progress dialog also if in progress
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Stop the refresh checker
        if (sessionHandler != null) {
            sessionHandler.removeCallbacks(sessionChecker);
        }
        // Stop the static timer as well
        if (staticTimer != null) {
            // staticTimer is shared by every instance. Any pause, destroy or checkSession call
            // cancels it.
            staticTimer.cancel();
            staticTimer = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        // This reverses the FLAG_SECURE set in onPause, so the content can be seen and captured
        // again while in the foreground.
        super.onResume();
        // Enable visibility of content
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        SharedData sharedData = ((SharedData) getApplication());
        // If the session is no longer active then return to the login
        if (!sharedData.isSessionActive()) {
            returnToLogin(getString(R.string.session_expired));
            return;
        }
        if (sharedData.getSessionStart() != null) {
            // Idle time is measured in whole seconds from the last-active stamp. For example,
            // 600000 ms idle becomes 600 and is compared with the session limit. The stamp is
            // refreshed only after this check, because refreshing it first would reset the elapsed
            // time to 0 so this check could never fire.
            long lastSeconds = (System.currentTimeMillis() - sharedData.getLastActiveTime().getTime()) / 1000;
            // Force re-login if they're past the total session possible
            if (lastSeconds >= sharedData.getTimeoutSeconds()) {
                // go back to login
                sharedData.setLoggedIn(false);
                returnToLogin(getString(R.string.session_expired));
                return;
            }
        }
        // Update the session activity timestamp on resume
        sharedData.updateLastActive();
        // Reset the session timer
        startSessionTimer();
        // Also force a check to see if we can continue or need to re-login
        checkSession();
        // Start the refresh checker
        sessionHandler.postDelayed(sessionChecker, 10000);
    }

    /**
     * Catches any action (user interaction) that happens, so we can reset timeout
     * when user is using the app.
     */
    @Override
    public void onUserInteraction() {
        checkSession();
    }

    /**
     * Shows the compass indicator icon.
     */
    void showCompassIcon() {
        // Get references to useful display components
        final Typeface fontAwesome = FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        // Get the compass indicator view
        TextView compassIcon = (TextView) findViewById(R.id.compass_indicator);
        // Make it be dependent on the device type
        compassIcon.setTextSize(2, UiUtils.isTablet(context) ? 16 : 12);
        compassIcon.setTypeface(fontAwesome);
        // Get the icon
        String packageName = getPackageName();
        int resourceId = BaseActivity.this.getResources().getIdentifier("fa_icon_circle", "string", packageName);
        // Set the text if the resource exists
        if (resourceId > 0) {
            compassIcon.setText(resourceId);
        }
        // Always make sure it's visible
        compassIcon.setVisibility(View.VISIBLE);
        // Use the alert color
        compassIcon.setTextColor(ContextCompat.getColor(context, R.color.compass_alert));
    }

    /**
     * Shows the user icon, which opens the status drawer when clicked.
     */
    void showUserIcon() {
        TextView userIconView = (TextView) findViewById(R.id.user_icon);
        SharedData sharedData = ((SharedData) getApplication());
        // Now we can show the icon
        userIconView.setVisibility(View.VISIBLE);
        // Match the toolbar colors
        userIconView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_foreground));
        userIconView.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        // The alpha comes from a string resource and has to parse as a float.
        userIconView.setAlpha(Float.parseFloat(context.getString(R.string.user_icon_alpha)));
        // Size the icon by device type
        if (UiUtils.isTablet(context)) {
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so these sizes are in scaled pixels.
            userIconView.setTextSize(2, 35);
        } else {
            userIconView.setTextSize(2, 28);
        }
        // Set up the font for the icon
        userIconView.setTypeface(FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf"));
        // Get the icon to display
        String packageName = getPackageName();
        int resourceId = BaseActivity.this.getResources().getIdentifier("fa_icon_user_circle_o", "string", packageName);
        // Set the value if it exists
        if (resourceId > 0) {
            userIconView.setText(resourceId);
        }
        // Set up the click handler for it
        userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get a reference to the status drawer object
                LinearLayout statusDrawer = (LinearLayout) findViewById(R.id.status_drawer);
                // Open the status drawer
                drawerLayout.openDrawer(statusDrawer);
            }
        });
    }

    /**
     * Stub that can get overridden in subclasses if desired.
     *
     * @param view View that was clicked
     */
    public void TabClick(View view) {
    }

    /**
     * Fetches the compass feed in the background.
     */
    private class CompassTask extends AsyncTask<Void, Void, Boolean> {
        // Property for handling web service responses
        private ErrorResponse errorResponse = null;
        private String requestMode = "GETCOMPASS";
        private String password = "";
        private String updatesText;

        protected CompassTask() {
        }

        /**
         * Requests the compass feed from the service and stores the result.
         *
         * @param params Nothing passed in, but required for thread task
         * @return Success status of the call
         */
        protected Boolean fetchCompass(Void... params) {
            String responseText;
            SharedData sharedData = (SharedData) getApplication();
            // Grab the endpoint to call
            String homeEndpoint = sharedData.getServiceUrl();
            // Set up the compass endpoint mapping
            String org = sharedData.getOrg();
            // Get the current time for the stamp to use for all hash calculations
            String callTime = NetworkClient.getTimestamp();
            // The request is signed with the org code, the stored credential and this timestamp.
            // The same callTime goes out as CRED2 next to the hash in CRED3, which ties the two
            // together.
            String userId = sharedData.getTicket();
            // Sign the request with the stored credential and timestamp
            String stampHash = NetworkClient.signRequest(org, sharedData.getCredential(), callTime);
            // Embed all the mapping values into the request
            Map<String, String> postMap = new HashMap<String, String>();
            postMap.put("APPID", "OFXAA");
            postMap.put("ORG", org);
            postMap.put("USERKEY", userId);
            postMap.put("CRED2", callTime);
            postMap.put("CRED3", stampHash);
            postMap.put("UPDAWARE", "1");
            postMap.put("RQMODE", requestMode);
            // PASSWITH is sent only when a non-empty password is set.
            if (password != null && password.length() > 0) {
                postMap.put("PASSWITH", password);
            }
            // Execute the call
            responseText = NetworkClient.postForm(homeEndpoint, postMap);
            // Return failure if canceled
            if (!compassTask.isCancelled() && responseText.length() > 0 && responseText.contains("<APPFEED>")) {
                String errorCode = sharedData.getStatusCode(responseText);
                // Parse the feed text on success
                if (!errorCode.isEmpty() && errorCode.equals("0")) {
                    // A parse failure here is swallowed and still returns true. The stored feed
                    // then keeps its previous value.
                    try {
                        // With the default GETCOMPASS mode, the full feed and the refresh interval
                        // are stored. The updates mode keeps only the updates text for
                        // refreshUserStatus.
                        if (requestMode.equals("GETCOMPASS_UPDATES")) {
                            updatesText = sharedData.getXPathText(responseText, "/APPFEED/COMPASS_UPDATES/text()");
                        } else {
                            // Save the returned value as the local one
                            sharedData.setCompassFeed(sharedData.getXPathText(responseText, "/APPFEED/COMPASS/text()"));
                            // Get the update interval and set it in the shared data global
                            String updateString = sharedData.getXPathText(responseText, "/APPFEED/COMPASS_UPDATE_INTERVAL/text()");
                            // A non-numeric interval throws into the catch above and leaves the
                            // stored interval unchanged.
                            if (updateString != null && updateString.length() > 0) {
                                sharedData.setCompassUpdateInterval(Integer.parseInt(updateString));
                            }
                        }
                    } catch (Exception ex) {
                    }
                    return true;
                }
                // Keep the error response otherwise
                errorResponse = new ErrorResponse(responseText);
                return false;
            }
            // Return false for cancel status
            else {
                return false;
            }
        }

        /**
         * Applies a successful compass feed result to the screen.
         *
         * @param result Success/failure of the feed request
         */
        protected void applyResult(Boolean result) {
            SharedData sharedData = (SharedData) getApplication();
            // This runs on the UI thread after doInBackground. The screen is updated only when the
            // status drawer exists in the current layout.
            if (result) {
                // Reset the refresh time
                sharedData.setCompassRefreshTime(sharedData.getNextCompassRefresh());
                // Only update the screen if the status drawer is present
                LinearLayout navigationDrawer = (LinearLayout) findViewById(R.id.status_drawer);
                if (navigationDrawer != null) {
                    // Show the feed as the icons, and show user info also
                    if (requestMode.equals("GETCOMPASS_UPDATES")) {
                        refreshUserStatus(updatesText);
                    } else {
                        loadStatusEntries();
                        showUserIcon();
                        populateStatusIcons();
                    }
                }
            }
            // Un-populate the task property again
            compassTask = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This runs off the UI thread, so fetchCompass touches no views.
            return fetchCompass(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyResult(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Nested class for storing menu item properties.
     */
    class MenuEntry {
        /**
         * id and parentId are 0 when missing or unparsable. A parentId of 0 or less marks a
         * top-level entry.
         */
        int id;
        int parentId;
        String featureCode;
        String displayName;
        String script;
        String iconName;
        String extraParam;
        boolean newWindow;
        boolean showExtMessage;
        boolean webView;
        boolean addCu;
        boolean collapseGroup;
        ArrayList children;
        boolean hasChildren;
    }

    /**
     * Nested class for storing individual compass feed entries, shown in the status drawer.
     */
    class StatusEntry {
        /**
         * type is one of "exit", "activity", "message", "status", "user" or "settings".
         * onClickHandleCompass branches on it through the view tag.
         */
        String type;
        String displayName;
        String iconName;
        int count;
        /**
         * For "status" entries this holds the endpoint URL, and for "user" entries it holds the
         * raw user JSON. Both are passed on to the dialog builders.
         */
        String extra;
        String action;
        MenuEntry menu;
        int menuId;
    }

    /**
     * Adapter for the group-child menu entry layout.
     */
    private class MenuAdapter extends BaseExpandableListAdapter {
        // Context for the list
        private Context context;
        // Menu group title list
        private List groups;
        // Group-to-child mapping lists
        private HashMap childMap;

        public MenuAdapter(Context context, List groups, HashMap childMap) {
            this.context = context;
            this.groups = groups;
            this.childMap = childMap;
        }

        // Retrieves the icon name for a group given a position
        private String getGroupIconName(int groupPosition) {
            // Icons are read from menuGroups by position, which again assumes it lines up with the
            // group titles.
            return ((MenuEntry) menuGroups.get(groupPosition)).iconName;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are found through the group's title, so both groups in a pair with the same
            // name show the same children.
            return ((List) childMap.get(groups.get(groupPosition))).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String childTitle = (String) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.menu_item, parent, false);
            }
            // Set up the item name
            TextView menuItemName = (TextView) convertView.findViewById(R.id.item_name);
            menuItemName.setText(childTitle);
            // Finally, return the view
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return ((List) childMap.get(groups.get(groupPosition))).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String groupTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.menu_group, parent, false);
            }
            // Set up the group icon
            TextView menuIcon = (TextView) convertView.findViewById(R.id.group_icon);
            final Typeface fontAwesome = FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
            menuIcon.setTypeface(fontAwesome);
            // Make sure the icon name is non-empty
            String iconName = getGroupIconName(groupPosition);
            if (iconName.length() > 0) {
                // Clean the name and look it up in the resources
                String resourceName = "fa_icon_" + iconName.replace("-", "_");
                String packageName = getPackageName();
                int resourceId = getResources().getIdentifier(resourceName, "string", packageName);
                // Set the value and make sure it's visible if it exists
                if (resourceId > 0) {
                    menuIcon.setText(resourceId);
                    // Force a visible status
                    menuIcon.setVisibility(View.VISIBLE);
                }
                // Do not display if the resource doesn't exist
                else {
                    // Force a hidden status
                    menuIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                menuIcon.setVisibility(View.INVISIBLE);
            }
            // Set the group name in bold
            TextView menuItemName = (TextView) convertView.findViewById(R.id.group_name);
            menuItemName.setTypeface(null, Typeface.BOLD);
            menuItemName.setText(groupTitle);
            // Set up the expanded/collapsed indicator
            TextView menuIndicator = (TextView) convertView.findViewById(R.id.group_indicator);
            menuIndicator.setTypeface(FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf"));
            // Only show the indicator if the group has children
            if (getChildrenCount(groupPosition) > 0) {
                menuIndicator.setVisibility(View.VISIBLE);
                menuIndicator.setText((isExpanded ?
                        getResources().getString(R.string.indicator_expanded) :
                        getResources().getString(R.string.indicator_collapsed)));
            } else {
                menuIndicator.setVisibility(View.INVISIBLE);
            }
            // Finally, return the view
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not stable across a rebuild of the lists.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
