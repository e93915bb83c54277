/*
 * Shows one menu feature of the app in one of three ways: it asks the server for a landing link
 * and opens that link in the external browser, it passes a built URL to ChildViewActivity, or it
 * loads the URL into an embedded WebView on this screen. setup runs from onCreate and from
 * onNewIntent, reads the feature's settings from the selected menu item or from saved state, and
 * picks the path. In the embedded path every navigation goes through handleUrl, and page script
 * reaches native actions through JsBridge, registered as "AndroidController". Session state such
 * as cookies, ticket and login flag lives in the SharedData application object. The fields
 * progressDialog, fileCallback, photoPath and clearHistoryOnFinish are shared by the page clients,
 * the background tasks and the activity callbacks.
 */
package com.cydalor.cydalor_core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * A browser screen for displaying third-party web products.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CommonWebViewActivity extends BaseActivity {

    /**
     * Set to this in setup. Listeners, inner clients and tasks use it to start activities and show
     * toasts, so nothing that reads it may run before setup.
     */
    private Activity activity;
    /**
     * Holds the last prompt shown (exit confirm, external link, install prompt). onPause dismisses
     * it and clears it so no dialog outlives the window.
     */
    AlertDialog alertDialog;
    /**
     * Assigned in startDownload just before enqueue. DownloadCompleteReceiver queries it, and that
     * receiver is registered only in startDownload, so the field is set by the time a broadcast
     * can arrive.
     */
    DownloadManager downloadManager;
    /**
     * The layout's FrameLayout. It is looked up only in openWebFeature and holds the main WebView
     * plus any pop-up WebViews from onCreateWindow. It stays null on the browser and
     * ChildViewActivity paths, which is why onDestroy checks it.
     */
    private FrameLayout viewContainer;
    /**
     * The main WebView. openWebFeature creates it lazily and reuses it when onNewIntent opens
     * another feature. The logout branch of handleUrl and onDestroy destroy it and set it back to
     * null.
     */
    private WebView webView;

    /**
     * The full URL built by openFeatureScreen or openWebFeature: the script, then cu=, then the
     * decoded extra parameters, and for the card-controls page also sso_id.
     */
    private String currentUrl;
    /**
     * Built once in setup. It is also sent as the User-Agent header on DownloadManager requests,
     * which do not go through the WebView.
     */
    private String userAgent;
    /**
     * Created and registered on the first download only, then kept for later downloads from the
     * same activity.
     */
    DownloadCompleteReceiver downloadReceiver;
    /**
     * The pending answer to the page's file input. It must be answered exactly once:
     * onActivityResult answers it and sets it to null, and a new onShowFileChooser answers any
     * older one with null first.
     */
    private ValueCallback fileCallback;
    /**
     * A "file:" URL for the camera's temporary JPEG, set by launchCameraCapture. onActivityResult
     * uses it when the camera returns no data string.
     */
    private String photoPath = null;
    /**
     * The FileProvider content URI that launchFileChooser hands to the camera as its output
     * target.
     */
    private Uri photoUri = null;
    /**
     * One slot shared by page loads, MenuLaunchTask and PdfDownloadTask. Whichever shows a dialog
     * overwrites the slot. onPageFinished, the task results and onPause dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * The running MenuLaunchTask. It is set back to null when the task reports its result or is
     * cancelled.
     */
    private MenuLaunchTask menuTask = null;
    /**
     * Either an absolute URL starting with "http", used as is, or a script name that replaces the
     * last path segment of the service URL.
     */
    private String urlScript;
    /**
     * A query fragment appended after the customer parameter. openFeatureScreen and openWebFeature
     * URL-decode it first; launchThirdPartyProduct appends it as stored.
     */
    private String extraParams;
    private String featureName;
    /**
     * When true, "cu=" plus the org value from SharedData is appended to the feature URL on every
     * path.
     */
    private boolean addCustomerUnique;
    /**
     * These three flags choose the path in setup: openInNewWindow wins, then useNewWebView, and
     * otherwise the page loads in place. All three are written to and read from the saved-state
     * bundle.
     */
    private boolean showExternalMessage;
    private boolean openInNewWindow;
    private boolean useNewWebView;
    /**
     * Taken from the intent extra. A value of 0 means setup asks the base class for the current
     * menu item. launchThirdPartyProduct refuses any value that is not positive.
     */
    private int menuId;
    private Context appContext;

    /**
     * When true, the next onPageFinished clears the WebView history, so the back key cannot return
     * to pages from before a fresh feature load. openWebFeature sets it, and onLoadResource flips
     * it by URL.
     */
    private boolean clearHistoryOnFinish = false;

    /**
     * Finds the anchor view for the Snackbar: the first child of the content frame, or the decor
     * root if no layout has been set yet.
     */
    private View findContentView() {
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        View rootView = null;
        if (contentView != null)
            rootView = contentView.getChildAt(0);
        if (rootView == null)
            rootView = getWindow().getDecorView().getRootView();
        return rootView;
    }

    /**
     * Requires menuId to be set by the caller first (onCreate or onNewIntent). It chooses the
     * feature's settings, then opens the feature on one of three paths.
     */
    private void setup(Bundle savedInstanceState) {
        SharedData parent = (SharedData)getApplication();

        // SharedData must be initialised before any of its getters below are read.
        parent.ensureInitialized();
        appContext = this.getApplicationContext();
        this.activity = this;

        // The suffix on the message tells this check apart from the (402) and (403) checks
        // elsewhere. The error goes both to SharedData and into the intent extra that
        // LoginActivity reads, and CLEAR_TOP drops the activities above an existing LoginActivity.
        if (parent.getSessionCookie() == null) {
            // no session cookie
            String displayMessage = getString(R.string.session_error) + " (401)";
            parent.setErrorMessage(displayMessage);
            Intent sendBack = new Intent(activity, LoginActivity.class);
            sendBack.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage",
                displayMessage);
            sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(sendBack);
        }

        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String user = Build.USER;
        String display = Build.FINGERPRINT;
        String systemVersion = Build.VERSION.RELEASE;
        String serial = getSerial();
        String packageVersion = "";
        // If the package lookup fails, packageVersion stays empty and the first field of the user
        // agent is blank.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            packageVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            // won't happen
        }
        // add user-agent "signature" to network calls
        userAgent =
            "(" + packageVersion
            + "|A-" + systemVersion
            + "|" + model
            + "|" + manufacturer
            + "|" + user
            + "|" + display
            + "|" + serial
            + ")";
        // Fields are joined by "|" inside parentheses, with "A-" before the release. For example,
        // version 4.1 on release 13 gives "(4.1|A-13|model|maker|user|fingerprint|serial)".
        // NetworkClient uses it for its own requests.
        NetworkClient.setUserAgent(userAgent);

        // A new intent without the extra arrives as 0 and falls back to the base class's idea of
        // the current item.
        if (menuId == 0) {
            menuId = getMenuItemId();
        }
        // On a fresh start the menu item is selected first, because every getter below reads the
        // selected item. onNewIntent passes null, so a new menu choice always rereads the
        // settings. A restore uses the bundle keys written by onSaveInstanceState.
        if (savedInstanceState == null) {
            selectMenuItem(menuId);
            featureName = getCurrentTitle();
            String urlScript = getCurrentScript();
            this.urlScript = urlScript;
            extraParams = getExtraParam();
            addCustomerUnique = isAddCuEnabled();
            openInNewWindow = opensInNewWindow();
            showExternalMessage = showsExtMessage();
            useNewWebView = isWebView();
        }
        else {
            featureName = savedInstanceState.getString("SavedFeatureName");
            urlScript = savedInstanceState.getString("SavedURLScript");
            extraParams = savedInstanceState.getString("SavedExtraParams");
            addCustomerUnique = savedInstanceState.getBoolean("SavedAddCU");
            openInNewWindow = savedInstanceState.getBoolean("SavedNewWindow");
            showExternalMessage = savedInstanceState.getBoolean("SavedShowExtMsg");
            useNewWebView = savedInstanceState.getBoolean("SavedNewWebview");
        }

        // Reset so that the flag is not left on from an earlier load; openWebFeature sets it again
        // once it starts a new URL.
        clearHistoryOnFinish = false;

        // Features whose script names the accounts page first show the navigation help overlay.
        // showMainDialog does nothing once the user has pressed Done on it.
        if (urlScript.contains("hcuAccounts")) {
            showMainDialog();
        }

        // External products either go straight to the server launch, or first wait for the user to
        // press Proceed in the warning dialog, which then calls launchThirdPartyProduct.
        if (openInNewWindow) {
            if (showExternalMessage) {
                // verify external site navigation before navigating away from the app
                showExternalLinkDialog();
            }
            else {
                launchThirdPartyProduct();
            }
        }
        else if (useNewWebView) {
            openFeatureScreen();
        }
        else {
            // open webview in place
            openWebFeature();
        }
    }

    /**
     * Applies up to three profile changes from the page's JSON. Each has its own try block, so a
     * missing key skips only its own change, and a missing "deviceKey" does not stop the password
     * or username updates.
     */
    private void handleProfileUpdate(JSONObject json) {
        String deviceKey, newPassword, newUsername, cookie, oldUsername = "";
        SharedData parent = (SharedData)getApplication();
        try {
            cookie = AppStorage.getDeviceCookie(parent, parent.getLoginId());
            // The new device key is stored only when a device cookie is already saved for the
            // current login id. A device that never saved one is left without one.
            if (cookie.trim().length() > 0) {
                deviceKey = json.getString("deviceKey");
                parent.setDeviceCookie(deviceKey);
                // save updated device key
                AppStorage.setDeviceCookie(parent, deviceKey, parent.getLoginId());
            }
        }
        catch (JSONException je) {
            // no device key
        }
        try {
            newPassword = json.getString("newPassword");
            parent.setPassword(newPassword);
            String storedPassword = AppStorage.accessLoginPass(parent, "get", null);
            // The new password is written to storage only when a password was already remembered.
            // Otherwise it is kept only in memory through setPassword.
            if (storedPassword.length() > 0) {
                AppStorage.accessLoginPass(parent, "set", newPassword);
            }
        }
        catch (Exception e) {
            // no new password
        }
        try {
            // The first saved login id is treated as the old username. If no id is saved, or it is
            // empty, the username change is ignored.
            ArrayList<String> ids = AppStorage.getSavedLoginIds(parent);
            if (ids.size() > 0) {
                oldUsername = ids.get(0);
                if (oldUsername.length() > 0) {
                    newUsername = json.getString("newUsername");
                    AppStorage.saveLoginId(parent, newUsername);
                    cookie = AppStorage.getDeviceCookie(parent, oldUsername);
                    // The device cookie is moved to the new username before the old entry is
                    // removed, so the device stays recognised under the new login id.
                    if (cookie.length() > 0) {
                        AppStorage.setDeviceCookie(parent, cookie, newUsername);
                        AppStorage.removeDeviceCookie(parent, oldUsername);
                    }
                    parent.setLoginId(newUsername);
                }
            }
        }
        catch (Exception e) {
            // no username
        }
    }

    /**
     * Decides every navigation from the main WebView and from the pop-ups. It always returns true,
     * so the WebView never loads a URL on its own; only the final branch loads, through
     * view.loadUrl. The order matters: PDF and statement checks come before the host check, so
     * documents on the bank's host are downloaded; mailto: and tel: are handled before isBankPage,
     * which would call them external because they have no host.
     */
    private boolean handleUrl(WebView view, String url) {
        // Only the URL suffix is tested. For example, ".../rates.pdf" is downloaded, while
        // ".../rates.pdf?v=2" falls through to the later branches.
        if (url.endsWith(".pdf")) {
            // download and open in a PDF viewer
            try {
                new PdfDownloadTask().execute(url);
            } catch (Exception e) {
                Log.w("CommonWebViewActivity", e.getMessage());
            }
        }
        else if (url.contains("hcuStatement.prg") && url.contains("action=statement")) {
            try {
                new PdfDownloadTask().execute(url);
            } catch (Exception e) {
                Log.w("CommonWebViewActivity", e.getMessage());
            }
        }
        else if (url.contains("webLanding.prg")) {		    // launch native browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        else if (url.contains("hcuLogout.prg") || url.contains("hcuLogin")) {
            // display login screen for logout or login page
            SharedData parent = (SharedData)getApplication();
            String errorMessage = "";
            // The message and the move to the login screen happen only while a session cookie
            // exists. In every case the WebView is torn down and this activity finishes.
            if (parent.getSessionCookie() != null) {
                if (url.contains("hcuLogout.prg")) {
                    errorMessage = getString(R.string.logged_out);
                }
                else {
                    errorMessage = getString(R.string.login_required);
                }
                parent.setErrorMessage(errorMessage);
                parent.setLoggedIn(false);
                // check if app is still in foreground
                ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(appProcessInfo);
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Intent sendBack = new Intent(activity, LoginActivity.class);
                    sendBack.putExtra(getString(R.string.intent_prefix)
                        + ".DisplayErrorMessage", errorMessage);
                    sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(sendBack);
                } // else app has been backgrounded so, for now, do nothing
            }
            // The interface is removed before destroy, and the field is set to null so onDestroy
            // does not destroy the view a second time.
            if (webView != null) {
                // reset webview
                webView.removeJavascriptInterface("AndroidController");
                webView.destroy();
                webView = null;
            }
            finish();
        }
        else if (url.startsWith("mailto:")) {
            String emailAddress = url.replaceFirst("mailto:", "");
            emailAddress = emailAddress.trim();
            String[] to = {emailAddress};
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, to);
            startActivity(Intent.createChooser(email, "Send mail..."));
            return true;
        }
        else if (url.startsWith("tel:")) {
            // The number is rebuilt as a tel: URI for the dialer, which lets the user confirm the
            // call rather than placing it.
            String phoneNumber = url.replaceFirst("tel:", "");
            phoneNumber = phoneNumber.trim();
            Intent telephone = new Intent(Intent.ACTION_DIAL);
            telephone.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(telephone);
            return true;
        }
        else if (!isBankPage(url)) {
            // other sites open in the browser, away from the page commands
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // Only pop-up views are removed. The main view stays on the page it was showing.
            if (view != webView) {
                // a new window that sent its link to the browser closes, so the page shows on return
                viewContainer.removeView(view);
                view.destroy();
            }
        }
        else {
            // Before a bank page loads, the session cookies are set again if the CookieManager
            // holds none for that URL, for example after the cookies were cleared.
            String cookie = getCookies(url);
            if ((cookie == null) || (cookie.equals(""))) {
                SharedData parent = (SharedData)getApplication();
                UiUtils.setSessionCookies(appContext, parent, url);
            }
            view.loadUrl(url);
        }
        return true;
    }

    /**
     * Whether the page is on the bank's own host, the host of the service URL.
     */
    private boolean isBankPage(String url) {
        // Hosts are compared without regard to case. A URL with no host (mailto:, tel:, a bare
        // path) gives null and counts as external. A null service URL becomes the string "null",
        // which has no host, so every page then counts as external.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(String.valueOf(((SharedData) getApplication()).getServiceUrl())).getHost());
    }

    /**
     * Starts a companion app, or offers its store page, based on the "mode" field of the page's
     * JSON. packageName, companionAppName and storeURL are read first; if any of them is missing,
     * the JSONException ends the call silently with nothing shown. Unknown modes also do nothing.
     */
    private void launchSso(JSONObject json) {
        try {
            // common elements
            String packageName = json.getString("packageName");
            String companionAppName = json.getString("companionAppName");
            final String storeUrl = json.getString("storeURL");

            String mode = json.getString("mode");
            switch (mode) {
                case "COOP_CardNav_SSO":
                    // This mode needs all three session values before the installed check. A
                    // missing one aborts the call even when the app would have been installed.
                    String sessionId = json.getString("sessionId");
                    String fiToken = json.getString("fiToken");
                    String subscriberReferenceId = json.getString("subscriberReferenceId");
                    // check if app installed
                    if (isPackageInstalled(packageName)) {
                        Intent launchApp = getPackageManager().getLaunchIntentForPackage(packageName);
                        launchApp.putExtra("sessionId", sessionId);
                        launchApp.putExtra("fiToken", fiToken);
                        launchApp.putExtra("subscriberRefId", subscriberReferenceId);
                        // pageReferenceId is sent as an explicit null extra, so the key is present
                        // with no value.
                        launchApp.putExtra("pageReferenceId", (String)null);
                        // NEW_TASK with CLEAR_TASK starts the companion app in its own fresh task,
                        // clearing any of its screens left over from an earlier launch.
                        launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launchApp);
                    }
                    else {
                        // prompt to install app
                        final AlertDialog.Builder prompt = new AlertDialog.Builder(this);
                        prompt.setCancelable(true);

                        String alertMessage = "You will need to install the " + companionAppName
                            + " app to access this feature.";
                        alertMessage += "\n\nAfter installing the " + companionAppName
                            + " app you may need to re-select the feature from the menu.";
                        TextView titleView = new TextView(this);
                        titleView.setText("Continue to Google Play Store");
                        titleView.setTextSize(18);
                        titleView.setPadding(15, 3, 15, 3);
                        titleView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.dialog_title_background));
                        titleView.setTextColor(ContextCompat.getColor(appContext, R.color.dialog_title_text));

                        prompt.setCustomTitle(titleView);

                        prompt.setNegativeButton(getResources().getString(R.string.cancel_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                        prompt.setPositiveButton(getResources().getString(R.string.proceed_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent launchStore = new Intent(Intent.ACTION_VIEW);
                                    launchStore.setData(Uri.parse(storeUrl));
                                    // setPackage sends the view intent only to the store app's
                                    // package, so the link does not open in the browser or in a
                                    // chooser.
                                    launchStore.setPackage("com.android.vending");
                                    startActivity(launchStore);
                                }
                            });

                        prompt.setIcon(android.R.drawable.ic_dialog_alert);
                        prompt.setMessage(alertMessage);
                        // Kept in alertDialog so onPause can dismiss the prompt.
                        alertDialog = prompt.show();
                    }
                    break;
                case "CardValet_SSO":
                    if (isPackageInstalled(packageName)) {
                        // Here the payload is read only after the installed check, so a missing
                        // "ssoPayload" matters only when the app is present.
                        String payload = json.getString("ssoPayload");
                        Intent launchApp = getPackageManager().getLaunchIntentForPackage(packageName);
                        launchApp.putExtra("ssoPayload", payload);
                        launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launchApp);
                    }
                    else {
                        // prompt to install app
                        final AlertDialog.Builder prompt = new AlertDialog.Builder(this);
                        prompt.setCancelable(true);

                        String alertMessage = "You will need to install the " + companionAppName
                            + " app to access this feature.";
                        alertMessage += "\n\nAfter installing the " + companionAppName
                            + " app you may need to re-select the feature from the menu.";
                        TextView titleView = new TextView(this);
                        titleView.setText("Continue to Google Play Store");
                        titleView.setTextSize(18);
                        titleView.setPadding(15, 3, 15, 3);
                        titleView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.dialog_title_background));
                        titleView.setTextColor(ContextCompat.getColor(appContext, R.color.dialog_title_text));

                        prompt.setCustomTitle(titleView);

                        prompt.setNegativeButton(getResources().getString(R.string.cancel_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                        prompt.setPositiveButton(getResources().getString(R.string.proceed_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent launchStore = new Intent(Intent.ACTION_VIEW);
                                    launchStore.setData(Uri.parse(storeUrl));
                                    launchStore.setPackage("com.android.vending");
                                    startActivity(launchStore);
                                }
                            });

                        prompt.setIcon(android.R.drawable.ic_dialog_alert);
                        prompt.setMessage(alertMessage);
                        alertDialog = prompt.show();
                    }
                    break;
                default:
                    // unknown mode
                    break;
            }
        }
        catch (JSONException je) {
            // should not happen
        }
    }

    private void startDownload(JSONObject json) {
        try {
            String url = json.getString("url");
            String postData = json.getString("postData");
            String title = json.getString("fileName");
            String downloadUrl = url + "&" + postData;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

            // In order for the download request to "carry" cookies with it, we have to add them
            // to the request here before queueing it up in the download manager. We obtain those
            // cookies from the CookieManager here.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            SharedData parent = (SharedData)getApplication();

            request.addRequestHeader("cookie", cookie);
            // The same signature string as NetworkClient, so these downloads identify the app in
            // the same way.
            request.addRequestHeader("User-Agent", userAgent );
            request.setDescription("Downloading...");
            request.setTitle(title);
            request.allowScanningByMediaScanner();

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // in external download directory:
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);

            // The completion receiver is registered on the first download only and serves every
            // later download from this activity.
            if (downloadReceiver == null) {
                downloadReceiver = new DownloadCompleteReceiver();
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                registerReceiver(downloadReceiver, filter);
            }

            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        }
        catch (JSONException je) {
            // should not happen
        }
    }

    /**
     * Replaces the session ticket in SharedData with "newTicket". If the key is missing, the old
     * ticket stays.
     */
    private void updateTicket(JSONObject json) {
        String newTicket;
        try {
            newTicket = json.getString("newTicket");
            SharedData parent = (SharedData)getApplication();
            parent.setTicket(newTicket);
        }
        catch (JSONException je) {
            // no new ticket
        }
    }

    /**
     * Reports the end of a download started by startDownload with a long toast such as "txns.csv
     * downloaded successfully". It looks the broadcast id up in downloadManager; when the id is
     * not in the query result, moveToFirst fails and nothing is shown.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                // fetching download id received with broadcast
                long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                // check status of the download
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    String fileName = c.getString(columnIndex);
                    int columnStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnStatus);
                    String message = "";
                    String result;
                    // Any status other than success or failure, for example paused, is reported
                    // with the neutral text " download completed".
                    switch( status ) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            result = " downloaded successfully";
                            break;
                        case DownloadManager.STATUS_FAILED:
                            result = " download failed";
                            break;
                        default:
                            result = " download completed";
                            break;
                    }
                    message = fileName + result;
                    Toast toast =
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns the Cookie header string the WebView would send for this URL, or null when it holds
     * no cookies for it.
     */
    private String getCookies(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * GET_ACTIVITIES only widens the lookup. A NameNotFoundException is the sole signal that the
     * package is missing.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Warns before an external product opens. Proceed calls launchThirdPartyProduct; Cancel only
     * dismisses, so nothing is launched and the screen stays as it is.
     */
    private void showExternalLinkDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);

        String alertMessage = "Please be aware that by clicking this link you will be viewing content from another website.";
        alertMessage += "\n\nWe encourage you to be aware of all privacy practices before giving information about yourself.";

        TextView titleView = new TextView(this);
        titleView.setText("Continue to External Site");
        titleView.setTextSize(18);
        titleView.setPadding(15, 3, 15, 3);
        titleView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.dialog_title_background));
        titleView.setTextColor(ContextCompat.getColor(appContext, R.color.dialog_title_text));

        alert.setCustomTitle(titleView);

        alert.setNegativeButton(getResources().getString(R.string.cancel_label),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        alert.setPositiveButton(getResources().getString(R.string.proceed_label),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    launchThirdPartyProduct();
                }
            });

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage(alertMessage);
        alertDialog = alert.show();
    }

    /**
     * Opens a chooser for any openable file. It adds a camera entry only when both camera and
     * storage-write permissions are granted and a camera app resolves; the camera then writes to a
     * new temporary JPEG served through the app's FileProvider. The result returns to
     * onActivityResult under request code 20.
     */
    protected boolean launchFileChooser() {
        Intent fileChooser = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooser.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooser.setType("*/*");

        int cameraPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int externalStoragePermission = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent takePictureIntent = null;
        // offer the camera only when both permissions are granted
        if (cameraPermission == PackageManager.PERMISSION_GRANTED
            && externalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (captureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                try {
                    // createTempFile puts a generated number between the prefix and the suffix,
                    // for example "IMG_12345.jpg", so repeated captures do not overwrite each
                    // other.
                    photoFile = File.createTempFile("IMG_", ".jpg", storageDir);
                }
                catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(activity, getPackageName() + ".fileprovider", photoFile);
                    photoUri = photoURI;
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent = captureIntent;
                }
            }
        }

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        }
        else {
            // With an empty array the chooser offers only the file pickers, so the page's callback
            // can still be answered.
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooser);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // 20 is the code onActivityResult matches for both chooser launchers.
        startActivityForResult(chooserIntent, 20);
        return true;
    }

    /**
     * Works like launchFileChooser, but the camera entry needs only the camera permission. It
     * records the photo's path in photoPath, which onActivityResult falls back to when the camera
     * returns no data. Both onShowFileChooser and onRequestPermissionsResult end up here.
     */
    protected boolean launchCameraCapture() {
        Intent fileChooser = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooser.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooser.setType("*/*");

        int cameraPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        Intent takePictureIntent = null;
        // offer the camera only when the permission is granted
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (captureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                try {
                    photoFile = File.createTempFile("IMG_", ".jpg", storageDir);
                }
                catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // A "file:" URL to the absolute path, for example
                    // "file:/storage/.../Pictures/IMG_123.jpg". It is used as the upload result,
                    // while the camera itself writes through the content URI.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    Uri photoURI = FileProvider.getUriForFile(activity, getPackageName() + ".fileprovider", photoFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    captureIntent.putExtra("PhotoPath", photoPath);
                    takePictureIntent = captureIntent;
                }
            }
        }

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        }
        else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooser);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, 20);
        return true;
    }

    /**
     * Kept as a separate protected method so the serial field of the user agent can be supplied
     * differently by a subclass.
     */
    protected String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Builds the feature URL without resolving it against the service URL: the script, then
     * cu=org, then the raw extra parameters. It then starts MenuLaunchTask, which asks the server
     * for the landing link. Every failure, including a non-positive menuId, ends in one toast.
     */
    protected void launchThirdPartyProduct() {
        try {
            SharedData parent = (SharedData)getApplication();

            String altUrlScript = urlScript;

            if (addCustomerUnique) {
                String separator = parent.getUrlSeparator(altUrlScript);
                // With separator s from getUrlSeparator, script "prod.prg" and org 42 give
                // "prod.prg" + s + "cu=42".
                altUrlScript += separator + "cu=" + parent.getOrg();
            }

            String extraParms = extraParams;
            if (extraParms.length() > 0) {
                String separator = parent.getUrlSeparator(altUrlScript);
                altUrlScript += separator + extraParms;
            }

            int id = menuId;
            if (id > 0) {
                menuTask = new MenuLaunchTask(id, altUrlScript);
                menuTask.execute();
            }
            else {
                // Thrown only to reach the shared catch and its toast.
                throw new Exception("Unknown menu item");
            }
        }
        catch (Exception e) {
            Toast.makeText(activity, "Unable to start third-party product.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 20 comes from both chooser launchers. Every path answers fileCallback once and then
        // clears it, so the page's file input can be used again.
        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                Uri[] results = null;
                // a camera app may answer with an intent that holds no data
                String dataString = intent == null ? null : intent.getDataString();
                // A picked file arrives as the data string. Without one, the camera's file path is
                // used, and when neither exists the page receives null, as if nothing was picked.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                else if (photoPath != null) {
                    results = new Uri[]{Uri.parse(photoPath)};
                }
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(results);
                    fileCallback = null;
                }
            }
            else {
                // Any result other than OK, including the user backing out, shows this toast and
                // answers null, so the page can open the chooser again.
                Toast.makeText(activity, "Something prevented the file upload to complete. Possibly access permissions?",
                    Toast.LENGTH_LONG).show();
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                return;
            }
        }
        else if (requestCode == 7701) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    final String imageId = intent.getStringExtra("THUMBNAIL_ID");
                    final String image = intent.getStringExtra("THUMBNAIL");

                    // A missing extra makes length() throw, and the catch below shows the image
                    // capture error toast.
                    if ((imageId.length() > 0) && (image.length() > 0)) {
                        // update image
                        final String execute = "$('#" + imageId
                            + "').attr('src', 'data:image/png;base64," + image + "');";
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(
                                    execute,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            ignoreResult(s);
                                        }

                                        public void ignoreResult(String s) {
                                            // do nothing
                                        }
                                    });
                            }
                        });
                    }
                    else {
                        Toast.makeText(appContext, "Error occurred showing image", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(activity, "Unexpected error occured with image capture.",
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // Do nothing - user cancelled image capture
            }
            else {
                Toast.makeText(appContext, "Unexpected result trying to show image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and drawer must exist before setup, because openWebFeature looks up the
        // WebView container in this layout.
        setContentView(R.layout.common_web_view);
        setupDrawer("Common");
        menuId = getIntent().getIntExtra(
            getString(R.string.intent_prefix) + ".menuId", 0);

        SharedData sharedData = (SharedData) getApplication();
        // setup default parameter for URLs
        String[] values = SharedData.ORG_PARAM.split("=");
        sharedData.addUrlParam(values[0], values[1]);

        String user = sharedData.getUserParamName();
        // The user parameter is added only when a parameter name is configured.
        if ((user != null && user.length() > 0)) {
            sharedData.addUrlParam(user, sharedData.getUserParamValue());
        }
        // add named parameter to URL
        try {
            // The named parameter's content is URL-encoded before it is added. A missing name or
            // content throws and skips it without affecting the ticket below.
            String name = sharedData.getParamValue("name");
            if (name != null && name.length() > 0) {
                sharedData.addUrlParam(name, URLEncoder.encode(sharedData.getParamValue("content"), "UTF-8"));
            }
        } catch (Exception e) {
            // ignore this, because it means we have no parameter to add
        }
        // add ticket to URL
        try {
            // URLEncoder.encode throws on a null ticket, so the Ticket parameter is then simply
            // not added.
            String encodedTicket = URLEncoder.encode(sharedData.getTicket(), "UTF-8");
            sharedData.addUrlParam("Ticket", encodedTicket);
        } catch (Exception e) {
            // ignore this, because it means the ticket is not available
        }
        // Runs after the URL parameters are registered, so any URL setup builds already has them.
        setup(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The container is emptied first so the WebView is detached from its parent. Its JavaScript
     * interface is then removed before destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // destroy WebView if it exists
        if (webView != null) {
            if (viewContainer != null) {
                viewContainer.removeAllViews();
            }
            webView.removeJavascriptInterface("AndroidController");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a WebView present the back key is always consumed. On the browser and
        // ChildViewActivity paths there is no WebView, so the default back behaviour applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            // Page history comes first. Because openWebFeature clears history after a fresh
            // feature load, a feature's first page has nowhere to go back to.
            if (webView.canGoBack()) {
                webView.copyBackForwardList();
                webView.goBack();
            } else {
                // redirectToFirst from the base activity gets the first chance. The exit prompt
                // appears only when it returns false.
                if (!redirectToFirst()) {
                    AlertDialog.Builder logoutConfirm =
                        new AlertDialog.Builder(this);
                    logoutConfirm.setCancelable(true);

                    TextView titleView = new TextView(this);
                    titleView.setText("Confirm Exit");
                    titleView.setTextSize(18);
                    titleView.setPadding(15, 3, 15, 3);
                    titleView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.dialog_title_background));
                    titleView.setTextColor(ContextCompat.getColor(appContext, R.color.dialog_title_text));
                    logoutConfirm.setCustomTitle(titleView);

                    logoutConfirm.setNegativeButton(getResources().getString(R.string.cancel_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                    logoutConfirm.setPositiveButton(getResources().getString(R.string.exit_label),
                        new DialogInterface.OnClickListener() {
                            // Exit marks the user as logged out and returns to LoginActivity
                            // without an error message, finishing this screen.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // logout
                                SharedData parent = (SharedData)getApplication();
                                parent.setLoggedIn(false);
                                // send back to LoginActivity
                                Intent sendBack = new Intent(activity, LoginActivity.class);
                                sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(sendBack);
                                finish();
                            }
                        });

                    logoutConfirm.setIcon(android.R.drawable.ic_dialog_alert);
                    logoutConfirm.setMessage("Are you sure you want to exit?");
                    alertDialog = logoutConfirm.show();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new menu choice reuses this instance. menuId comes from the new intent (0 when absent),
     * and setup(null) forces the settings to be read fresh instead of from saved state. An
     * existing WebView is reused by openWebFeature.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // display new menu item
        menuId = intent.getIntExtra(
            getString(R.string.intent_prefix) + ".menuId", 0);

        setup(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the shared foreground flag and dismisses any open dialog, so no window is leaked
     * while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BaseActivity.isInForeground = false;
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the codes 220 and 330 are handled here. 220 is requested by onShowFileChooser for
        // the camera.
        if ((requestCode != 220) && (requestCode != 330)) {
            return;
        }

        int count = 0;
        // The first denial that shows no rationale launches the chooser right away with whatever
        // is granted and stops. A denial that does show a rationale is only counted as not
        // granted.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (showRationale) {
                    // keep checking the remaining permissions
                }
                else {
                    // permission denied without rationale, so launch with what is available
                    if (requestCode == 220) {
                        launchCameraCapture();
                    }
                    else {
                        launchFileChooser();
                    }
                    return;
                }
            }
            else {
                count++;  // granted
            }
        }

        // An interrupted request returns empty arrays: 0 granted equals length 0, so the chooser
        // still opens and the pending file callback is answered.
        if (count == grantResults.length) {
            // Now have all the necessary permissions granted
            if (requestCode == 220) {
                launchCameraCapture();
            }
            else {
                launchFileChooser();
            }
        }
        else {
            // Example: 220 with the camera denied and a rationale shown gives count 0 of 1, so a
            // Snackbar appears. Its OK button calls launchCameraCapture, which without the
            // permission offers only the file pickers.
            if (requestCode == 220) {
                // This run for the camera capture
                Snackbar snackbar = Snackbar.make(findContentView(),
                    "Permissions needed to upload from camera.", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchCameraCapture();
                    }
                });
                snackbar.show();
            }
            else {
                Toast.makeText(this, "Permissions needed to upload from camera.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs after onCreate, so webView exists only when setup took the in-place path. restoreState
     * then brings back the saved back-forward list over the load just started.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Sends the user to the login screen when any of three checks fails, in this order: logged-out
     * flag, missing session cookie, idle time. The foreground flag is set at the end in all cases.
     */
    @Override
    protected void onResume() {
        super.onResume();

        long now = new Date().getTime();
        SharedData parent = (SharedData)getApplication();
        long lastInteraction = parent.getLastActiveTime().getTime();
        // Milliseconds divided down to whole seconds. For example, 330000 ms since the last
        // activity gives 330, which logs out with a 300-second timeout.
        long diff = (now - lastInteraction) / 1000; // in seconds

        // Here the message is stored only in SharedData; unlike the two checks below, no
        // DisplayErrorMessage extra is sent.
        if (!parent.isLoggedIn()) {
            // not logged in, so auto-logout
            parent.setErrorMessage(getString(R.string.logged_out));
            Intent sendBack = new Intent(activity, LoginActivity.class);
            sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // do not return to prior screen
            startActivity(sendBack);
            finish();
        }
        else if ((parent.getSessionCookie() == null) || (parent.getSessionCookie().length() == 0)) {
            // no cookie?
            String displayMessage = getString(R.string.session_error) + " (402)";
            parent.setErrorMessage(displayMessage);
            Intent sendBack = new Intent(activity, LoginActivity.class);
            sendBack.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", displayMessage);
            sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(sendBack);
            finish();
        }
        else {
            if ((diff) >= parent.getTimeoutSeconds()) {
                // auto-logout
                String displayMessage = getString(R.string.logged_out);
                parent.setErrorMessage(displayMessage);
                Intent sendBack = new Intent(activity, LoginActivity.class);
                sendBack.putExtra(getString(R.string.intent_prefix)
                    + ".DisplayErrorMessage", displayMessage);
                sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(sendBack);
                finish();
            }
        }
        BaseActivity.isInForeground = true;
    }

    /**
     * The bundle keys here must match the ones setup reads on restore. The WebView's own history
     * is saved into the same bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("SavedFeatureName", featureName);
        savedInstanceState.putString("SavedURLScript", urlScript);
        savedInstanceState.putString("SavedExtraParams", extraParams);
        savedInstanceState.putBoolean("SavedAddCU", addCustomerUnique);
        savedInstanceState.putBoolean("SavedNewWindow", openInNewWindow);
        savedInstanceState.putBoolean("SavedShowExtMsg", showExternalMessage);
        savedInstanceState.putBoolean("SavedNewWebview", useNewWebView);
        if (webView != null) {
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the feature URL exactly as openWebFeature does, then hands it to ChildViewActivity
     * with the current menu's display name as the title instead of loading it here. Any exception
     * ends in one toast.
     */
    protected void openFeatureScreen() {
        try {
            SharedData parent = (SharedData)getApplication();
            String key = parent.getTicket();

            // Only an empty ticket counts as a lost session. A null ticket passes this check.
            if (key != null && key.length() == 0) {
                String displayMessage = getString(R.string.session_error) + " (403)";
                parent.setErrorMessage(displayMessage);
                Intent sendBack = new Intent(activity, LoginActivity.class);
                sendBack.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage",
                    displayMessage);
                sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(sendBack);
                return;
            }

            if ((urlScript == null) || (urlScript.equals(""))) {
                String errorMessage = getString(R.string.missing_url);
                UiUtils.showMessageDialog(activity, errorMessage, false);
                return;
            }
            else if (urlScript.startsWith("http")) {
                // If the URL starts with http, it is used as is; otherwise
                // the script replaces the last part of the service URL.
                currentUrl = urlScript;
            }
            else {
                String auSSO = parent.getServiceUrl();
                String [] values = auSSO.split("/");
                values[values.length - 1] = urlScript;

                currentUrl = TextUtils.join("/", values);
            }

            // Add the customer unique parm onto the URL if it is specified.
            if (addCustomerUnique) {
                String separator = parent.getUrlSeparator(currentUrl);
                currentUrl = currentUrl + separator + "cu=" + parent.getOrg();
            }

            String localUrlParms = extraParams;
            if (localUrlParms.length() > 0) {
                // check for appending to url (so use "&" vs "?")
                try {
                    // The stored extras are URL-encoded. For example, "a%3D1%26b%3D2" becomes
                    // "a=1&b=2" before it is appended after the separator.
                    localUrlParms = URLDecoder.decode(localUrlParms, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    // ignore decoding issues
                }
                String separator = parent.getUrlSeparator(currentUrl);
                currentUrl = currentUrl + separator + localUrlParms;
            }

            // pass info needed to start ChildViewActivity here
            Intent intent = new Intent(this, ChildViewActivity.class);
            String title = getCurrentMenu().displayName;
            intent.putExtra(getString(R.string.intent_prefix) + ".title", title);
            intent.putExtra(getString(R.string.intent_prefix) + ".webViewURL", currentUrl);
            startActivity(intent);
        }
        catch (Exception e) {
            Toast.makeText(activity, "Unable to load feature screen.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the feature URL, as openFeatureScreen does, and loads it into the embedded WebView.
     * The view is created and configured on first use, and cookies are prepared before the load.
     * History is marked to be cleared when the page finishes.
     */
    protected void openWebFeature() {
        try {
            SharedData parent = (SharedData)getApplication();

            String key = parent.getTicket();
            if (key != null && key.length() == 0) {
                String displayMessage = getString(R.string.session_error) + " (403)";
                parent.setErrorMessage(displayMessage);
                Intent sendBack = new Intent(activity, LoginActivity.class);
                sendBack.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage",
                    displayMessage);
                sendBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(sendBack);
                return;
            }

            if ((urlScript == null) || (urlScript.equals(""))) {
                String errorMessage = getString(R.string.missing_url);
                UiUtils.showMessageDialog(activity, errorMessage, false);
                return;
            }
            else if (urlScript.startsWith("http")) {
                // If the URL starts with http, it is used as is; otherwise
                // the script replaces the last part of the service URL.
                currentUrl = urlScript;
            }
            else {
                String auSSO = parent.getServiceUrl();
                String [] values = auSSO.split("/");
                values[values.length - 1] = urlScript;

                currentUrl = TextUtils.join("/", values);
            }

            // Add the customer unique parm onto the URL if it is specified.
            if (addCustomerUnique) {
                String separator = parent.getUrlSeparator(currentUrl);
                currentUrl = currentUrl + separator + "cu=" + parent.getOrg();
            }

            String localUrlParms = extraParams;
            if (localUrlParms.length() > 0) {
                // check for appending to url (so use "&" vs "?")
                try {
                    localUrlParms = URLDecoder.decode(localUrlParms, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    // ignore decoding issues
                }
                String separator = parent.getUrlSeparator(currentUrl);
                currentUrl = currentUrl + separator + localUrlParms;
            }

            // Add the Android ID parm onto the URL if hcuCardControls.prg is in the URL.
            if (currentUrl.contains("hcuCardControls.prg")) {
                // The device's ANDROID_ID goes to the card-controls page as sso_id, after any cu
                // and extra parameters.
                String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
                String separator = parent.getUrlSeparator(currentUrl);
                currentUrl = currentUrl + separator + "sso_id=" + androidId;
            }

            viewContainer = (FrameLayout) this.findViewById(R.id.webViewContainer);
            // Removes both the previous main view and any pop-ups. Re-adding the reused WebView at
            // the end would throw if it still had a parent.
            viewContainer.removeAllViews();

            // Configuration runs only when the view is first created. A reused view keeps its
            // settings, clients and interface.
            if (webView == null) {
                webView = new WebView(this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, true);

                // Every WebView cookie is wiped before setSessionCookies below puts the session
                // cookies back, so pages start from the app's session only.
                cookieManager.removeAllCookies(null);

                final WebSettings webSettings = webView.getSettings();
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(false);
                // Together with overview mode and a wide viewport, the page first appears zoomed
                // out to fit the screen width, and the user can then zoom in.
                webView.setInitialScale(1);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setScrollbarFadingEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                // Drops cached files as well, so a new view does not show pages cached from an
                // earlier session.
                webView.clearCache(true);

                webView.setWebChromeClient(new WebChromeClient());

                // Remote debugging is switched on only for builds whose manifest marks them
                // debuggable.
                boolean debug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

                if (debug) {
                    // make local pages available for debugging into
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

                final Activity activityPassed = this;
                // With multiple windows on, window.open and target links reach
                // ChromeClient.onCreateWindow instead of replacing the current page.
                webSettings.setSupportMultipleWindows(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // interface exposed to javascript
                webView.addJavascriptInterface(new JsBridge(activityPassed), "AndroidController");
                webView.setWebViewClient(new PageClient());
                webView.setWebChromeClient(new ChromeClient());

                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setAllowFileAccess(true);

                // For URLs matching the bank's host substrings, whatever the CookieManager holds
                // for the URL is saved to SharedData before the session cookies are set.
                if (currentUrl.contains("bankcore") || currentUrl.contains("10.") || currentUrl.contains("192.168")) {
                    // save current cookies
                    String cookie = getCookies(currentUrl);
                    parent.setSavedCookies(cookie);
                }
                // set cookie(s) *after* new cookie manager initialized
                UiUtils.setSessionCookies(appContext, parent, currentUrl);
            }
            else {
                // A reused view keeps its cookies. Non-empty ones are saved; an empty result sets
                // the session cookies again.
                if (currentUrl.contains("bankcore") || currentUrl.contains("10.") || currentUrl.contains("192.168")) {
                    String cookie = getCookies(currentUrl);
                    if ((cookie != null) && !(cookie.equals(""))) {
                        parent.setSavedCookies(cookie);
                    }
                    else {
                        // re-try
                        UiUtils.setSessionCookies(appContext, parent, currentUrl);
                    }
                }
            }

            // loadUrl does not go through shouldOverrideUrlLoading, so the feature URL itself
            // always loads here even when handleUrl would treat its host as external.
            webView.loadUrl(currentUrl);
            // set flag to clear History upon loading completion
            clearHistoryOnFinish = true;

            webView.setVisibility(View.VISIBLE);
            // The view is added last, after the load starts, to the container emptied above.
            viewContainer.addView(webView);
        }
        catch (Exception e) {
            Toast.makeText(activity, "Unable to load feature screen.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Full-screen, transparent-backed help overlay tracked in AppStorage under "Main". Done stores
     * the flag so it never shows again; Close only dismisses it, so it returns the next time.
     */
    public void showMainDialog() {
        // navigation help overlay, shown until the user confirms it
        if (!AppStorage.isNavHelpInteract(this, "Main")){
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.nav_help_dialog);
            dialog.findViewById(R.id.navHelpDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppStorage.setNavHelpInteract(CommonWebViewActivity.this, "Main");
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.navHelpClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Sized after show so the full-screen size replaces the dialog's default size.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Asks the server for a landing link and opens it in the external browser. onPreExecute shows
     * a non-cancellable progress dialog, doInBackground runs fetchMenu off the main thread, and
     * onPostExecute hands its result to showMenuResult on the main thread. apiError and
     * responseXml carry the outcome between the two.
     */
    private class MenuLaunchTask extends AsyncTask<Void,Void,Boolean> {

        private ErrorResponse apiError = null;
        String responseXml;
        private String encodedUrl;
        private int menuId;

        public MenuLaunchTask(int id, String url) {
            menuId = id;
            try {
                // The URL is encoded once for the form field. A null URL, or a failure to encode,
                // sends an empty value.
                encodedUrl = (url != null ? URLEncoder.encode(url, "UTF-8") : "");
            }
            catch (UnsupportedEncodingException uee) {
                encodedUrl = "";
            }
        }

        /**
         * Posts a signed form to the service URL. A positive menuId asks for that menu item
         * (ACTION=MENU, ID); otherwise ACTION=SSO sends the encoded URL. The response counts only
         * when it contains an APPFEED element and its status is exactly "0".
         */
        protected Boolean fetchMenu(Void ... params) {
            String applicationId = "YOUR_APP_ID";
            SharedData parent = (SharedData)getApplication();
            String du = parent.getServiceUrl();
            String uo = parent.getOrg();
            String tm = NetworkClient.getTimestamp();
            // CRED3 signs the org and the stored credential with the same timestamp that is sent
            // as CRED2.
            String cr3 = NetworkClient.signRequest(uo, parent.getCredential(), tm);

            Map<String,String> postParams = new HashMap<>();
            postParams.put("APPID", applicationId);
            postParams.put("ORG", uo);
            postParams.put("USERKEY", parent.getTicket());
            postParams.put("CRED2", tm);
            postParams.put("CRED3", cr3);
            postParams.put("UPDAWARE", "1");
            if (menuId > 0) {
                // launch native menu item
                postParams.put("ACTION", "MENU");
                postParams.put("ID", String.valueOf(menuId));
            }
            else {
                // launch URL
                postParams.put("ACTION", "SSO");
                postParams.put("URL", encodedUrl);
            }
            postParams.put("RQMODE", "GETLANDING");

            String result = NetworkClient.postForm(du, postParams);

            if ((result.length() > 0) && (result.contains("<APPFEED>"))) {
                String status = parent.getStatusCode(result);
                // An empty or non-zero status keeps the server's error response for
                // showMenuResult. A reply without APPFEED returns false with no apiError, which
                // shows the generic "Unknown error" text.
                if (status.isEmpty() || !status.equals("0")) {
                    // Server returned error status code
                    apiError = new ErrorResponse(result);
                    return false;
                }
                // Only a successful reply is applied to SharedData and kept for showMenuResult to
                // parse.
                parent.applyResponse(result);
                responseXml = result;
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Clears menuTask first. On success it opens the decoded TARGET_RESP link in the browser;
         * on failure it builds a message from the server's text and code. Every path ends by
         * dismissing the progress dialog, and any message is shown as a long toast.
         */
        protected void showMenuResult(Boolean success) {

            String errorMessage = null;

            try {
                menuTask = null;

                if (success) {
                    String value;
                    SharedData parent = (SharedData)getApplication();

                    Document doc = parent.parseXml(responseXml);
                    String path = "/APPFEED/TARGET_RESP/text()";
                    value = parent.getXPathText(doc, path);
                    String url = "";
                    try {
                        // TARGET_RESP arrives URL-encoded. If decoding fails, the URL stays empty
                        // and is reported as an invalid target.
                        url = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        // do not update the URL
                    }
                    if (url.length() > 0) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse(url));
                        startActivity(webIntent);
                        Toast.makeText(CommonWebViewActivity.this,
                            getResources().getString(R.string.browser_launched),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        errorMessage = "Invalid target returned from server";
                    }
                }
                else {
                    if (apiError != null) {
                        // Server returned an error message
                        String code = apiError.getCode();
                        errorMessage = apiError.getMessageText() + " (" + code + ")";
                        // The toast below still shows after the move to the login screen, and this
                        // activity is not finished.
                        if (code.equals("15510")) {
                            // Invalid Ticket - log out to the login activity
                            SharedData parent = (SharedData)getApplication();
                            parent.setErrorMessage(errorMessage);
                            Intent logout = new Intent(CommonWebViewActivity.this, LoginActivity.class);
                            logout.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage",
                                errorMessage);
                            logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            CommonWebViewActivity.this.startActivity(logout);
                        }
                    }
                    else {
                        errorMessage = "Unknown error occurred launching menu item";
                    }
                }
            }
            catch (Exception e) {
                errorMessage = "Unknown error prevented browser window from starting";
            }

            if (errorMessage != null) {
                Toast.makeText(CommonWebViewActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            return fetchMenu(params);
        }

        @Override
        protected void onCancelled() {
            // Clears the task reference so a later launch does not see a cancelled task.
            menuTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            showMenuResult(result);
        }

        @Override
        protected void onPreExecute() {

            // Stored in the shared progressDialog slot, so showMenuResult and onPause can dismiss
            // it.
            progressDialog = ProgressDialog.show(
                CommonWebViewActivity.this,
                "",
                getResources().getString(R.string.deposit_progress_message),
                true);
            progressDialog.setCancelable(false);
        }
    }

    // JavaScript interface exposed to the page as "AndroidController"
    public class JsBridge {

        /**
         * The activity passed from openWebFeature, used for the toasts this bridge shows.
         */
        Context context;
        JsBridge(Context c) {
            context = c;
        }

        /**
         * Handles one command from page script. parms is URL-encoded JSON and is decoded and
         * parsed before the command is looked up, so malformed parms show "Unable to handle
         * command" even for commands that need no fields. Commands are matched case-insensitively,
         * and an unknown one leaves action at -1 and does nothing.
         */
        @JavascriptInterface
        public void notifyCommand(String command, String parms) {
            int action = -1;
            String message;
            String title;
            SharedData parent;

            try {
                parent = (SharedData)getApplication();
                String decodedParms = URLDecoder.decode(parms, "UTF-8");

                JSONObject json = new JSONObject(decodedParms);

                // The numbers are only local tags that select a branch of the if chain below. They
                // are not sent anywhere.
                switch (command.toLowerCase()) {
                    case "show_message":
                        action = 0;
                        break;
                    case "update_username":
                        action = 1;
                        break;
                    case "remove_saved_password":
                        action = 2;
                        break;
                    case "show_history":
                        action = 3;
                        break;
                    case "start_deposit":
                        action = 4;
                        break;
                    case "capture_image_front":
                        action = 5;
                        break;
                    case "capture_image_back":
                        action = 6;
                        break;
                    case "new_device_key":
                        action = 7;
                        break;
                    case "new_ticket_cookie":
                        action = 8;
                        break;
                    case "update_cookies":
                        action = 9;
                        break;
                    case "read_message":
                        action = 10;
                        break;
                    case "changed_pending_activity":
                        action = 11;
                        break;
                    case "profile_update":
                        action = 12;
                        break;
                    case "cc_session":
                        action = 13;
                        break;
                    case "rdc_session":
                        action = 14;
                        break;
                    case "download_txns":
                        action = 15;
                        break;
                    case "sign_out":
                        action = 16;
                        break;
                    case "timed_out":
                        action = 17;
                        break;
                }
                if (action == 0) { // short toast message
                    // Needs a "message" key; a missing key lands in the outer catch's toast.
                    message = json.getString("message");
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } else if (action == 1) { // new user name
                    // The username change uses the same handler as profile updates, so a device
                    // key or password in the same JSON is applied as well.
                    handleProfileUpdate(json);
                } else if (action == 2) { // forget the saved password
                    AppStorage.accessLoginPass(parent, "clear", null);
                } else if (action == 3) { // deposit history, as the deposit menu opens it
                    Intent history = new Intent(appContext, DepositStatusActivity.class);
                    history.putExtra(getString(R.string.intent_prefix) + ".rdcStatusType", "HISTORY");
                    startActivity(history);
                } else if (action == 4) { // native deposit, as the deposit entry screen starts it
                    Intent deposit = new Intent(appContext, DepositMenuActivity.class);
                    // Missing fields become empty strings, and the pair is encoded as one extra.
                    // For example, vendor "A" and endorse "1" give
                    // "rdcVendor%3DA%26rdcEndorse%3D1".
                    deposit.putExtra(getString(R.string.intent_prefix) + ".extraParams",
                        URLEncoder.encode("rdcVendor=" + json.optString("rdcVendor") + "&rdcEndorse=" + json.optString("rdcEndorse"), "UTF-8"));
                    startActivity(deposit);
                } else if (action == 5 || action == 6) { // launch native image capture (front & back)
                    Intent deposit = new Intent(appContext, DepositViewActivity.class);
                    deposit.putExtra(getString(R.string.intent_prefix)
                        + ".depCommand", command);
                    deposit.putExtra(getString(R.string.intent_prefix)
                        + ".depParameters", parms);
                    startActivityForResult(deposit, 7701); // for image update
                }
                else if (action == 7) {
                    // refresh session cookie, then apply the profile changes
                    try {
                        // The session cookie is refreshed from the WebView first; a failure is
                        // ignored so the profile update still runs.
                        String sessionCookie = getCookies(parent.getServiceUrl());
                        parent.setSessionCookie(sessionCookie);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                    handleProfileUpdate(json);
                } else if (action == 8) {
                    try {
                        // get refreshed session cookie
                        String sessionCookie = getCookies(parent.getServiceUrl());
                        // The refreshed session cookie is stored before the new ticket, so both
                        // reflect the page's latest session.
                        parent.setSessionCookie(sessionCookie);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                    updateTicket(json);
                } else if (action == 9) {
                    try {
                        // get any changed session cookie
                        String sessionCookie = getCookies(parent.getServiceUrl());
                        parent.setSessionCookie(sessionCookie);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                    try {
                        // update main layout flag to cause refresh
                        parent.setRefreshFlag(2);
                    }
                    catch (Exception e) {
                        Toast.makeText(context, "Unable to handle command", Toast.LENGTH_SHORT).show();
                    }
                } else if (action == 10 || action == 11 || action == 12) {
                    try {
                        // update main layout flag to cause refresh
                        parent.setRefreshFlag(2);
                    }
                    catch (Exception e) {
                        Toast.makeText(context, "Unable to handle command", Toast.LENGTH_SHORT).show();
                    }
                } else if (action == 13) {
                    // card app deep link request
                    launchSso(json);
                }
                else if (action == 14) {
                    // rdc session setup request
                    Intent deposit = new Intent(appContext, DepositSSOActivity.class);
                    // The decoded JSON text, not the encoded parms, goes to DepositSSOActivity,
                    // with the current menu's display name as the title.
                    deposit.putExtra(getString(R.string.intent_prefix)
                        + ".parameters", decodedParms);

                    title = getCurrentMenu().displayName;
                    deposit.putExtra(getString(R.string.intent_prefix)
                        + ".title", title);
                    startActivity(deposit);
                }
                else if (action == 15) {
                    // download txns
                    startDownload(json);
                }
                else if (action == 16) {
                    // sign out
                    parent.setLoggedIn(false);
                    // Sign-out sends no error message and does not finish this activity itself;
                    // CLEAR_TOP removes it when LoginActivity is already below in the task.
                    Intent logout = new Intent(activity, LoginActivity.class);
                    logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(logout);
                }
                else if (action == 17) {
                    // session timed out
                    message = getString(R.string.logged_out);
                    // Unlike sign_out, the logged-out message is stored and passed to
                    // LoginActivity.
                    parent.setErrorMessage(message);
                    parent.setLoggedIn(false);
                    Intent logout = new Intent(activity, LoginActivity.class);
                    logout.putExtra(getString(R.string.intent_prefix)
                        + ".DisplayErrorMessage", message);
                    logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(logout);
                }
            }
            catch (Exception e) {
                Toast.makeText(context, "Unable to handle command", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class ChromeClient extends WebChromeClient {

        /**
         * Removes the closing pop-up from the container and destroys it. The main WebView, which
         * has no ChromeClient-created parent of its own, stays.
         */
        @Override
        public void onCloseWindow(WebView window) {
            Log.d("onCloseWindow", "called");
            viewContainer.removeView(window);
            window.destroy();
        }

        /**
         * Gives each window.open request its own WebView, stacked in the container above the main
         * view. The transport hands the new view to the page that asked, and sendToTarget
         * completes the request, so returning true means the window exists.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // open pages requested for a new window in a new WebView
            WebView localView = new WebView(appContext);

            WebSettings webSettings = localView.getSettings();
            // A pop-up gets JavaScript but no AndroidController interface, so page commands work
            // only from the main view.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);

            localView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Set web view client for localView
            localView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Pop-up navigation follows the same rules as the main view. An external link
                    // in a pop-up goes to the browser, and handleUrl then removes the pop-up.
                    return handleUrl(view, url);
                }
            });

            // the new window's own window.close() reaches this client
            localView.setWebChromeClient(this);
            viewContainer.addView(localView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(localView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            if(fileCallback != null)
                fileCallback.onReceiveValue(null);
            fileCallback = filePathCallback;

            // Permission for camera access not granted, so request permission
            int cameraPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // Without the camera permission the request goes out under code 220, and
                // onRequestPermissionsResult later opens the chooser in every outcome.
                ActivityCompat.requestPermissions(CommonWebViewActivity.this,
                    new String[]{Manifest.permission.CAMERA}, 220);
                return true;
            }
            return launchCameraCapture();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // ignore it
            return true;
        }
    }

    public class PageClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * For URLs matching the bank's host substrings, resources can flip the history flag: the
         * profile-requirement page turns it on so its history is cleared, and the accounts page
         * turns it off.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (url.contains("bankcore.example") || url.contains("10.") || url.contains("192.168")) {
                if (url.contains("hcuProfileRequire.prg")) {
                    clearHistoryOnFinish = true;
                }
                else if (url.contains("hcuAccounts.prg")) {
                    clearHistoryOnFinish = false;
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads call handleUrl, so the same navigation rules apply whichever one the
            // WebView calls.
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleUrl(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // store the updated session cookie of a page on the bank's hosts
                String host = String.valueOf(Uri.parse(url).getHost());
                // A null host becomes "null" and matches nothing. For the bank's hosts, the page's
                // current cookies replace the session cookie in SharedData.
                if (host.contains("bankcore") || host.startsWith("10.") || host.startsWith("192.168.")) {
                    SharedData parent = (SharedData)activity.getApplication();
                    String cookie = getCookies(url);
                    parent.setSessionCookie(cookie);
                }
                if (clearHistoryOnFinish) {
                    // The main view's history is cleared even when a pop-up finished. The flag is
                    // reset so only one load's history is dropped.
                    webView.clearHistory();
                    clearHistoryOnFinish = false;
                }
            } catch(Exception e) {
                // ignore
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(progressDialog != null) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // check for top-level/login-required guard
            if (url.contains("hcuProfileRequire.prg")) {
                setDrawerEnabled(false);
            }
            else {
                // for others turn off the login-gate
                setDrawerEnabled(true);
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            // This dialog replaces the one stored in the slot. It cannot be cancelled by the user,
            // so only code can dismiss it.
            progressDialog = ProgressDialog.show(
                CommonWebViewActivity.this,
                "",
                getResources().getString(R.string.deposit_progress_message),
                true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // errors are ignored
        }

    }

    /**
     * Downloads a PDF into the app's external cache and opens it in a viewer. onPreExecute shows
     * the progress dialog, doInBackground writes the file, and onPostExecute opens it. pdfFile and
     * errorMessage carry the outcome from the background step to the result step.
     */
    public class PdfDownloadTask extends AsyncTask<String,String,Boolean> {

        protected String pdfPath;
        protected File pdfFile;
        protected String errorMessage;

        /**
         * The file name is the last path segment when it ends in "pdf". For example,
         * ".../docs/rates.pdf" gives "rates.pdf", while
         * ".../hcuStatement.prg?action=statement&id=3" gives "statement.pdf". A later download
         * with the same name overwrites the earlier file.
         */
        protected Boolean downloadPdf(String ... urls) {

            try {
                byte[] buffer = new byte[4096];
                String fileName = "";
                String [] values = urls[0].split("/");
                if (values.length > 0) {
                    fileName = values[values.length - 1];
                    if (!fileName.endsWith("pdf"))
                    {
                        fileName = "statement.pdf";
                    }
                }
                else {
                    // Reached only when splitting leaves no parts at all, for example a URL made
                    // only of slashes.
                    fileName = "FILE.pdf";
                }
                String state = Environment.getExternalStorageState();
                // A missing or read-only external storage ends the download with a message and no
                // network call.
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    // Storage is not available, so we can't display the PDF
                    errorMessage = "No external storage for downloading files.";
                    return false;
                }
                File folder = new File(getExternalCacheDir(), "/");
                pdfFile = new File(folder, fileName);
                pdfPath = pdfFile.getPath();

                URL urlToDownload = new URL(urls[0]);
                URLConnection connection = urlToDownload.openConnection();
                SharedData parent = (SharedData) getApplication();
                String ticket = parent.getTicket();

                // the session ticket goes to the bank's own host only
                if (isBankPage(urls[0])) {
                    // Only the Ticket cookie is sent; the WebView's other cookies are not attached
                    // to this connection.
                    connection.setRequestProperty("Cookie", "Ticket=" + ticket);
                }
                InputStream inputStream = connection.getInputStream();
                // download the file
                BufferedInputStream input = new BufferedInputStream(inputStream);
                FileOutputStream output = new FileOutputStream(pdfFile);
                int len = -1;
                // Copies in chunks of up to 4096 bytes until read reports no more data.
                while ((len = input.read(buffer)) > 0) {
                    String text = new String(buffer);
                    output.write(buffer, 0, len);
                }

                // Close stuff
                inputStream.close();
                output.close();
            }
            catch (Exception e) {
                errorMessage = "Error downloading PDF: " + e.getMessage();
                return false;
            }
            return true;
        }

        /**
         * Dismisses the progress dialog, then opens the file through the same FileProvider
         * authority used for camera files. A viewer that is missing and any other failure get
         * separate toasts.
         */
        protected void showPdfResult(Boolean result) {
            if (progressDialog !=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result) {
                try {
                    Uri pdfURI = FileProvider.getUriForFile(CommonWebViewActivity.this,
                        getPackageName()
                            + ".fileprovider", pdfFile);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfURI, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The read grant lets the PDF viewer open this content URI without any storage
                    // permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, pdfFile);
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
                }
                catch (Exception e) {
                    Toast.makeText(activity, "Unable to view PDF", Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Shows the storage or download message that downloadPdf recorded.
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(String ... urls) {
            return downloadPdf(urls);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showPdfResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(CommonWebViewActivity.this,
                "",
                "Downloading PDF Document. Please wait...",
                true);
        }
    }

}
