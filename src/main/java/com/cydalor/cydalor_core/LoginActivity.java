/*
 * Runs the sign-in screen: it downloads an XML app feed, builds the bottom link bar, side drawer
 * and front link list from it, and posts the entered credentials to the service URL the feed
 * supplies. FeedTask, LoginTask and MessageTask are AsyncTasks, and feedTask and loginTask are set
 * back to null when their task ends, so a non-null value means that task is running. feedXml and
 * lastFeedTime are shared by both network tasks and by onResume, which refetches after an hour.
 * Biometric sign-in reads a stored password and feeds it into the same attemptLogin path, governed
 * by the using_fingerprints preference ("yes", "no", "wait" or cleared).
 */
package com.cydalor.cydalor_core;


import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Both are set to this at the start of onCreate; appContext is used for colors and
     * BiometricManager, and activity for the window flags and as the FragmentActivity that hosts
     * BiometricPrompt.
     */
    private Context appContext;
    private Activity activity;
    /**
     * Rebuilt by processFeed on each feed load; an entry's viewId equals its index in this list
     * and the id given to its button, which is how openExtraLink maps a click back to a link.
     */
    private ArrayList<ExtraLink> extraLinks;
    /**
     * Rebuilt by processFeed from the hculink elements; as with extraLinks, each entry's viewId is
     * its list index and also the id of its row view.
     */
    private ArrayList<FrontLink> frontLinks;
    /**
     * currentDialog holds error and info dialogs, messageDialog the fingerprint dialogs; onPause
     * and proceedAfterStatus dismiss and null both, so no dialog outlives the window.
     */
    private AlertDialog currentDialog, messageDialog;
    private ActionBarDrawerToggle toggle;
    /**
     * Created anew by tryFingerprintLogin right before each prompt; showFingerprintPrompt calls
     * authenticate on it.
     */
    private androidx.biometric.BiometricPrompt biometricPrompt;
    /**
     * savedLogin is the stored login id, or "" when there is none or the user has typed over the
     * masked text; attemptLogin sends it instead of the field text. lastUsername is the masked
     * text first put in the field, which the TextWatcher compares against to detect edits.
     */
    private String savedLogin, lastUsername;
    /**
     * Saved login ids from AppStorage; only the entry at index 0 becomes savedLogin.
     */
    private ArrayList savedLogins;
    /**
     * Counts taps on the toolbar logo: 20 taps reveal the override panel, 30 hide it again and
     * restart the count at 0.
     */
    private int tapCount = 0;
    /**
     * fingerprintEnabled is the canUseFingerprint result computed in onCreate; hasSavedPassword is
     * refreshed by tryFingerprintLogin and stops LoginTask from overwriting a password that is
     * already stored.
     */
    private boolean fingerprintEnabled, hasSavedPassword;
    private DrawerLayout drawerLayout;
    private EditText usernameField, passwordField;
    /**
     * Non-null only while that task runs; each task's completion and cancel callbacks null its own
     * field, and attemptLogin refuses to start while loginTask is set.
     */
    private FeedTask feedTask;
    private LoginTask loginTask;
    private MessageTask messageTask;
    /**
     * Parsed error reply from the last login whose status code was not accepted; reset to null at
     * the start of each LoginTask and read in its onPostExecute for the message text and code.
     */
    private ErrorResponse feedStatus;
    /* Time the app feed was last loaded */
    private Date lastFeedTime;
    /**
     * Raw XML of the last good app feed, or "" after a failed FeedTask fetch; LoginTask reuses it
     * while it is under an hour old, and onSaveInstanceState keeps it across recreation.
     */
    private String feedXml;
    private int retryCount;


    /* Code that reveals the hidden fields for overriding the feed URL and org */
    private String debugCode = "OVERRIDE_CODE_PLACEHOLDER";
    /* Feed URL and org code entered in the override fields */
    private String overrideUser = "";
    private String overridePassword = "";
    /**
     * Display name read from biometric_name on API 28 and above and from fingerprint_name below;
     * filled into the format strings of the fingerprint dialogs and the prompt title. It is set
     * near the end of onCreate.
     */
    private String creditUnionName;


    /**
     * One entry of the front link list parsed from /appfeed/frontlinks/hculink; processFeed fills
     * only label and url, so the other fields keep the defaults it assigns.
     */
    class FrontLink
    {
        int rank, viewId;
        String label;
        String type;
        String subtitle;
        String url;
        boolean openInBrowser;
    }


    /**
     * One link from /appfeed/extlinks/extlink; iconRes is a string resource id holding an
     * icon-font glyph, or 0 when the type has no matching branch or the resource name was not
     * found.
     */
    class ExtraLink
    {
        String title;
        String type;
        String url;
        int iconRes;
        boolean openInBrowser;
        int viewId;
    }

    /**
     * The feed fields start null, so the first onResume sees no lastFeedTime and starts a
     * FeedTask.
     */
    public LoginActivity()
    {
        feedStatus = null;
        feedTask = null;
        messageTask = null;
        loginTask = null;
        lastFeedTime = null;
        feedXml = null;
        retryCount = 0;
        biometricPrompt = null;
        hasSavedPassword = false;
        extraLinks = new ArrayList<>();
        frontLinks = new ArrayList<>();
        tapCount = 0;
        retryCount = 0;
        creditUnionName = null;
        fingerprintEnabled = false;
    }


    /**
     * Finds the link whose viewId equals the clicked view's id, closes the side drawer (8388613 is
     * Gravity.END), then opens the link in a browser, in LocationsActivity for the built-in
     * location-internal entry, or in InfoViewActivity with URL and title extras. It stops at the
     * first match, and any exception while starting the activity is swallowed so a failing link
     * does nothing.
     */
    private void openExtraLink (View v)
    {
        int id = v.getId();


        drawerLayout.closeDrawer(8388613);

        for (int i = 0; i <extraLinks.size(); ++i)
        {
            ExtraLink eLink = extraLinks.get(i);
            if (id != eLink.viewId)
            {
                continue;
            }

            try
            {
                if (eLink.openInBrowser)
                {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(Uri.parse(extraLinks.get(id).url));
                    startActivity(linkIntent);
                }
                else
                {
                    // location-internal is the type processFeed gives the entry it adds when the
                    // feed lists no location link; that entry's url is empty, so this branch opens
                    // the local locations screen instead.
                    if (eLink.type.equals("location-internal"))
                    {
                        startActivity(new Intent(this, LocationsActivity.class));
                    }
                    else
                    {
                        Intent intent = new Intent(this, InfoViewActivity.class);
                        intent.putExtra(getString(R.string.intent_prefix) + ".viewURL", eLink.url);
                        intent.putExtra(getString(R.string.intent_prefix) + ".viewTitle", eLink.title);
                        startActivity(intent);
                    }
                }
            }
            catch (Exception ex)
            {
                ;
            }

            break;
        }
    }


    /**
     * Final step after the save-fingerprint dialog: dismisses both dialogs, then status "0" opens
     * CommonWebViewActivity and any other code opens MfaActivity; LoginTask only reaches here with
     * "0" or "3000". finish() removes the login screen from the back stack.
     */
    private void proceedAfterStatus (final String statusCode)
    {
        if (messageDialog != null)
        {
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (currentDialog != null)
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
        if (statusCode.equals("0"))
        {
            startActivity(new Intent(this, CommonWebViewActivity.class));
        }
        else
        {
            startActivity(new Intent(this, MfaActivity.class));
        }
        finish();
    }

    /**
     * Asks after a successful sign-in whether to keep the password for biometric sign-in. Enable
     * stores "yes" and the password, Decline stores "no" and clears any stored password, Later
     * stores "wait"; each choice then continues through proceedAfterStatus. The dialog is not
     * cancelable, so only one of the three buttons closes it. An empty password returns at once,
     * without showing the dialog and without continuing to the next screen.
     */
    private void showSaveFingerprintPrompt (final String password, final String statusCode)
    {
        if (password.length() == 0)
            return;
        final String using_fps = "using_fingerprints";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.fingerprint_enable), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AppStorage.accessPref(LoginActivity.this, "set", using_fps, "yes");
                if (password.length() > 0)
                {
                    try
                    {
                        AppStorage.accessLoginPass(LoginActivity.this.getApplicationContext(), "set", password);
                    }
                    catch (Exception ex)
                    {
                        currentDialog = UiUtils.showMessageDialog(LoginActivity.this, "Unable to save password", false);
                    }
                }
                LoginActivity.this.proceedAfterStatus(statusCode);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.fingerprint_decline), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AppStorage.accessPref(LoginActivity.this, "set", using_fps, "no");
                try
                {
                    AppStorage.accessLoginPass(LoginActivity.this, "clear", null);
                }
                catch (Exception ex)
                {
                    currentDialog = UiUtils.showMessageDialog(LoginActivity.this, "Unable to save password", false);
                }
                LoginActivity.this.proceedAfterStatus(statusCode);
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.fingerprint_later), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                LoginActivity.this.setFingerprintWaiting();
                LoginActivity.this.proceedAfterStatus(statusCode);
            }
        });

        // The title and message strings are formats that take creditUnionName; the fingerprint
        // drawable is set as the icon's background and the view is drawn at reduced alpha.
        View messageView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.message_dialog, null);
        ((TextView)messageView.findViewById(R.id.dialog_title)).setText(String
                .format(getResources().getString(R.string.fingerprint_title_format), creditUnionName));
        ImageView imageView = (ImageView) messageView.findViewById(R.id.dialog_icon);
        imageView.setAlpha(0.46f);;
        imageView.setBackgroundResource(R.drawable.ic_fingerprint);


        ((TextView)messageView.findViewById(R.id.dialog_message)).setText(String.format(getResources().getString(R.string.fingerprint_save_message),
                creditUnionName));
        builder.setView(messageView);
        // Kept in messageDialog so proceedAfterStatus and onPause can dismiss it.
        messageDialog = builder.show();
    }


    /**
     * Front-link counterpart of openExtraLink: matches the clicked view's id against viewId, which
     * processFeed sets to the list index, and opens the link in a browser or in InfoViewActivity
     * with the label as title. There is no try/catch here, so an exception from starting the
     * activity propagates.
     */
    private void openFrontLink (View v)
    {
        int id = v.getId();

        for (int i = 0; i < frontLinks.size(); ++i)
        {
            FrontLink fLink = (FrontLink)frontLinks.get(i);
            if (id != fLink.viewId)
                continue;

            if (fLink.openInBrowser)
            {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(((FrontLink) frontLinks.get(id)).url));
                startActivity(linkIntent);
            }
            else
            {
                Intent intent = new Intent(this, InfoViewActivity.class);
                intent.putExtra(getString(R.string.intent_prefix) + ".viewURL", fLink.url);
                intent.putExtra(getString(R.string.intent_prefix) + ".viewTitle", fLink.label);
                startActivity(intent);
            }

            break;
        }
    }


    /**
     * True only on API 23 and above, with a secure lock screen, with USE_BIOMETRIC or
     * USE_FINGERPRINT granted, and when BiometricManager reports success (0) for authenticator
     * mask 255, which is BIOMETRIC_WEAK. Computed once in onCreate into fingerprintEnabled.
     */
    @TargetApi(23)
    private boolean canUseFingerprint ()
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            return false;
        }

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        PackageManager pm = getPackageManager();

        if (km.isKeyguardSecure() == false)
            return false;

        // Neither the biometric nor the fingerprint permission is granted
        int result1  = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
        if (result1 != PackageManager.PERMISSION_GRANTED && result2 != PackageManager.PERMISSION_GRANTED)
            return false;

        // Check that biometric authentication is available
        if (androidx.biometric.BiometricManager.from(appContext).canAuthenticate(255) == 0)
            return true;

        return false;
    }


    /**
     * Callback for BiometricPrompt: errors and failed matches only call the superclass, leaving
     * the prompt to report them. On success the stored password is read and passed to
     * attemptLogin, which pairs it with savedLogin because the username field shows only a masked
     * id; a failed read shows an error dialog instead.
     */
    @TargetApi(23)
    private androidx.biometric.BiometricPrompt.AuthenticationCallback createAuthCallback ()
    {
        androidx.biometric.BiometricPrompt.AuthenticationCallback authCallback = new androidx.biometric.BiometricPrompt.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed()
            {
                super.onAuthenticationFailed();
            }

            /**
             * Signs in with the stored password.
             */
            @Override
            public void onAuthenticationSucceeded(androidx.biometric.BiometricPrompt.AuthenticationResult result)
            {
                String password = "";
                try
                {
                    hideLoginIcon();

                    // The prompt is only started when tryFingerprintLogin found both a non-empty
                    // stored password and a non-empty savedLogin, so attemptLogin receives both
                    // parts of the credentials.
                    password = AppStorage.accessLoginPass(LoginActivity.this.getApplicationContext(), "get", null);
                    attemptLogin(password);
                }
                catch (Exception ex)
                {
                    String msg_start = "Error during login attempt. ";
                    String msg_end = "Unable to sign in with fingerprint authentication.";
                    currentDialog = UiUtils.showMessageDialog(LoginActivity.this, msg_start + msg_end, false);
                }
                super.onAuthenticationSucceeded(result);
            }
        };

        return authCallback;
    }


    /**
     * Validates and starts a sign-in. It returns at once while loginTask is set, so a double tap
     * or a fingerprint success during a manual attempt cannot start a second request. The login id
     * is savedLogin when non-empty, otherwise the field text. A missing id or password sets the
     * field error and focuses that field; otherwise the spinner replaces the button, credentials
     * and the default org go to SharedData, the password box is cleared and a LoginTask runs.
     */
    private void attemptLogin (final String pw)
    {
        String userId;
        if (loginTask != null)
            return;

        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);
        userId = usernameField.getText().toString();
        // savedLogin is not null here once onCreate has run, since every path there leaves it as a
        // saved id or "".
        if (savedLogin.length() > 0)
        {
            userId = savedLogin;
        }

        // Starts as the password field and is reassigned only when a field fails validation, and
        // that path returns, so the setText below clears the password box.
        android.widget.EditText focusView = (android.widget.EditText)findViewById(R.id.password);
        boolean cancel = false;

        // Check that both user ID and password were entered.
        if (TextUtils.isEmpty(userId))
        {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        }
        // Both checks run before returning, so with both fields empty both show the error and
        // focus ends on the password field.
        if (TextUtils.isEmpty(pw))
        {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        if (cancel)
        {
            focusView.requestFocus();
            return;
        }

        ((ProgressBar)findViewById(R.id.login_progress)).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.sign_in_button)).setVisibility(View.INVISIBLE);
        if (fingerprintEnabled)
            hideLoginIcon();

        // Credentials go into the application-wide SharedData before the request is started.
        SharedData app_shared = (SharedData) getApplication();
        app_shared.setCredentials(userId, pw);

        focusView.setText("");

        // The org is reset to default_org on each attempt; LoginTask reads it back from
        // SharedData.
        app_shared.setOrg(getResources().getString(R.string.default_org));
        loginTask = new LoginTask(userId, pw);
        loginTask.execute();
    }


    // Get screen width in pixels
    private int getScreenWidth ()
    {
        DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;

        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                deviceWidth,
                getResources().getDisplayMetrics());
    }



    /**
     * Starts biometric sign-in only when the preference is "yes" and canUseFingerprint passed in
     * onCreate. It needs both a stored password and a savedLogin; if either is missing, the stored
     * password is cleared and hasSavedPassword set false. A storage exception also just marks no
     * saved password. Called on each onResume and from the fingerprint icon.
     */
    private void tryFingerprintLogin ()
    {
        if (AppStorage.accessPref(this, "get", "using_fingerprints", "").equals("yes") && fingerprintEnabled)
        {
            try
            {
                /* Check whether a password has been saved */
                hasSavedPassword = AppStorage.accessLoginPass(this, "get", null).length() > 0;
                if (hasSavedPassword && (savedLogin != null) && (savedLogin.length() > 0))
                {
                    // The prompt needs a FragmentActivity host; activity is this
                    // AppCompatActivity, and a fresh prompt and callback are built for each
                    // attempt.
                    biometricPrompt = new androidx.biometric.BiometricPrompt((FragmentActivity) activity, createAuthCallback());
                    showFingerprintPrompt();
                    return;
                }
                /* didn't find saved credentials, so clear the storage */
                AppStorage.accessLoginPass(this, "clear", null);
                hasSavedPassword = false;
            }
            catch (Exception ex)
            {
                hasSavedPassword = false;
            }
        }
    }


    private void hideLoginIcon ()
    {
        ImageView iv = (android.widget.ImageView)findViewById(R.id.fingerprint_icon);
        iv.setVisibility(View.GONE);
    }

    /**
     * A tap on the fingerprint icon picks by state: with the remember switch off it shows setup
     * help; with a stored password and preference "yes" it runs tryFingerprintLogin; "wait" shows
     * the status dialog; "no", empty or any other value shows the disabled dialog, where the user
     * can choose "no" or "wait". A failed password read leaves password "", so that case falls to
     * the later branches.
     */
    private void setFingerprintClickListener ()
    {
        ImageView iv = (android.widget.ImageView)findViewById(R.id.fingerprint_icon);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String password = "";

                String using_fps =  AppStorage.accessPref(LoginActivity.this, "get", "using_fingerprints", "");
                try
                {
                    password = AppStorage.accessLoginPass(appContext, "get", null);
                }
                catch (Exception ignored)
                {
                }
                SwitchCompat switch1 = (SwitchCompat)findViewById(R.id.remember_switch);
                if (!switch1.isChecked())
                {
                    showFingerprintSetupInfo();
                }
                else if ((password.length() > 0) && (using_fps.equals("yes")))
                {
                    tryFingerprintLogin();
                }
                else if (using_fps.equals("wait"))
                {
                    showFingerprintStatusDialog();
                }
                else if (using_fps.equals("no"))
                {
                    showFingerprintDisabledDialog();
                }
                else
                {
                    showFingerprintDisabledDialog();
                }
            }
        });
    }


    private void showLoginIcon ()
    {
        ImageView iv = (android.widget.ImageView)findViewById(R.id.fingerprint_icon);
        iv.setVisibility(View.VISIBLE);
    }


    /**
     * Runs when the remember switch is turned off: removes the stored password, saved login id and
     * fingerprint preference, and blanks the username field. If a saved id was shown at start,
     * blanking the field fires the TextWatcher from onCreate, which sets savedLogin to "". The
     * icon is hidden only when biometrics are unavailable.
     */
    private void clearFingerprintCredentials ()
    {
        try
        {
            AppStorage.accessLoginPass(getApplicationContext(), "clear", null);
        }
        catch (Exception ignored)
        {
        }
        AppStorage.clearLoginId(this);
        AppStorage.accessPref(this, "clear", "using_fingerprints", "");
        if (!fingerprintEnabled)
        {
            ImageView iv = (android.widget.ImageView)findViewById(R.id.fingerprint_icon);
            iv.setVisibility(View.GONE);
        }
        EditText userText = (android.widget.EditText)findViewById(R.id.username);
        userText.setText("");
    }


    /**
     * Shared by the sign-in button and the keyboard action: hides the soft keyboard, then passes
     * the password text to attemptLogin. It returns true unless an exception was thrown, and the
     * editor listener hands that value back to mark the key action as handled.
     */
    private boolean submitLogin ()
    {
        String password;
        boolean result = false;
        try
        {
            EditText pass_field = (android.widget.EditText)findViewById(R.id.password);
            password = pass_field.getText().toString();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pass_field.getWindowToken(), 0);
            attemptLogin(password);
            result = true;
        }
        catch (Exception ignored)
        {
        }
        return result;
    }


    /**
     * Runs when the remember switch is turned on: shows the fingerprint icon when the preference
     * is "yes" or "wait". The icon is never hidden here, so for other values it keeps its current
     * visibility.
     */
    private void onFingerprintEnabled ()
    {
        String password = "";
        try
        {
            password = AppStorage.accessLoginPass(getApplicationContext(), "get", null);
            int password_length = password.length();
        }
        catch (Exception ignored)
        {
        }
        String using_fps =  AppStorage.accessPref(this, "get", "using_fingerprints", "");
        if (using_fps.equals("yes") || using_fps.equals("wait"))
        {
            ImageView iv = (android.widget.ImageView)findViewById(R.id.fingerprint_icon);
            iv.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Cancelable info dialog shown when the icon is tapped with the remember switch off; the
     * message format takes creditUnionName, and no preference is changed.
     */
    private void showFingerprintSetupInfo ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.ok_label), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        View messageView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.fingerprint_dialog, null);
        String title = getResources().getString(R.string.fingerprint_info_title);
        ((TextView)messageView.findViewById(R.id.fingerprint_title)).setText(title);
        ((TextView)messageView.findViewById(R.id.fingerprint_message)).setText(String
                .format(getResources().getString(R.string.fingerprint_setup_message), creditUnionName));
        builder.setView(messageView);
        messageDialog = builder.show();
    }


    /**
     * Shown when the preference is "no", empty or unknown. The negative button stores "no" and OK
     * stores "wait"; cancelling with back leaves the preference as it was. "wait" lets the save
     * prompt appear after the next successful sign-in, because LoginTask asks whenever the value
     * is neither "yes" nor "no".
     */
    private void showFingerprintDisabledDialog ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String using_fps =  "using_fingerprints";
        builder.setCancelable(true);
        builder.setNegativeButton(getResources().getString(R.string.fingerprint_disable), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AppStorage.accessPref(LoginActivity.this, "set", using_fps, "no");
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_label), new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AppStorage.accessPref(LoginActivity.this, "set", using_fps, "wait");
                dialog.dismiss();
            }
        });

        View messageView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.fingerprint_dialog, null);
        String title = getResources().getString(R.string.fingerprint_info_title);
        ((TextView)messageView.findViewById(R.id.fingerprint_title)).setText(title);
        ((TextView)messageView.findViewById(R.id.fingerprint_message)).setText(String
                .format(getResources().getString(R.string.fingerprint_disabled_message), creditUnionName));

        builder.setView(messageView);
        messageDialog = builder.show();
    }


    /**
     * Reports the stored preference: "no" and "yes" have their own texts and every other value,
     * including empty, uses the wait text. Any exception while building the dialog is swallowed,
     * and then no dialog appears.
     */
    private void showFingerprintStatusDialog ()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.ok_label), new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            View messageView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.fingerprint_dialog, null);
            ((TextView)messageView.findViewById(R.id.fingerprint_title)).setText(String
                    .format(getResources().getString(R.string.fingerprint_title_format), creditUnionName));

            TextView tv = (TextView)messageView.findViewById(R.id.fingerprint_message);
            String using_fps = AppStorage.accessPref(LoginActivity.this, "get", "using_fingerprints", "");

            if (using_fps.equals("no"))
            {
                tv.setText(String.format(getResources().getString(R.string.fingerprint_status_no), creditUnionName));
            }
            else if (using_fps.equals("yes"))
            {
                tv.setText(String.format(getResources().getString(R.string.fingerprint_status_yes), creditUnionName));
            }
            else
            {
                tv.setText(String.format(getResources().getString(R.string.fingerprint_status_wait), creditUnionName));
            }

            ImageView imageView = (ImageView) messageView.findViewById(R.id.fingerprint_image);

            builder.setView(messageView);
            messageDialog = builder.show();
        }
        catch (Exception ignored)
        {
        }
    }


    /**
     * Shows the system biometric sheet titled with creditUnionName and subtitled with savedLogin
     * as masked by UiUtils.maskString. biometricPrompt must already exist; tryFingerprintLogin
     * creates it right before calling here. Pressing the negative button ends the prompt through
     * the callback's onAuthenticationError.
     */
    @SuppressLint("RestrictedApi")
    public void showFingerprintPrompt ()
    {
        String tmp = UiUtils.maskString(savedLogin, 3, '*');
        final androidx.biometric.BiometricPrompt.PromptInfo promptInfo
                = new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                .setTitle(creditUnionName + " " + getResources().getString(R.string.prompt_title))
                .setSubtitle(getResources().getString(R.string.prompt_subtitle) + " " + tmp)
                .setNegativeButtonText(getResources().getString(R.string.prompt_cancel)).build();
        biometricPrompt.authenticate(promptInfo);
    }


    /**
     * Rebuilds the screen from a feed. A non-empty /appfeed/cudown shows that text in a
     * MessageTask dialog and returns before any links are built, and a newer required version does
     * the same with the update link. Otherwise extra links go to the bottom bar and side drawer
     * and front links to their list. Called from FeedTask.onPostExecute and from onCreate with a
     * feed restored from saved state.
     */
    void processFeed(String feed_data)
    {
        SharedData app_shared = (SharedData) getApplication();
        String str = "";

        Document doc = app_shared.parseXml(feed_data);

        str = app_shared.getXPathText(doc, "/appfeed/cudown");
        if (str.length() > 0)
        {
            messageTask = new MessageTask();
            messageTask.execute("Credit Union Unavailable", str);
            return;
        }

        // Worked cases of the version rule: feed 3.2 against app 3.1 asks for an update (majors
        // equal, 1 < 2); app 2.9 against feed 3.0 asks (2 < 3); app 4.0 against feed 3.9 passes;
        // app 3 against feed 3.1 counts the missing minor as 0 and asks. A feed value with only a
        // major part checks the major alone, and parts after the minor are ignored.
        str = app_shared.getXPathText(doc, "/appfeed/cuversion_android");

        if (str.length() > 0)
        {
            String[] version = str.split("\\.");
            PackageInfo pInfo;
            try
            {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                // Without package info there is nothing to compare, and returning here also skips
                // building the link views.
                return;
            }

            String app_version_str = pInfo.versionName;
            String[] app_version = app_version_str.split("\\.");
            // A non-numeric part in either version makes Integer.parseInt throw
            // NumberFormatException, which this method does not catch.
            if (Integer.parseInt(app_version[0]) < Integer.parseInt(version[0]))
            {
                messageTask = new MessageTask();
                messageTask.execute("Update Required", app_shared.getXPathText(doc, "/appfeed/cuversionlink_android"));
                return;
            }
            // the minor part counts only between equal major parts; a missing one is 0
            if (version.length > 1 && Integer.parseInt(app_version[0]) == Integer.parseInt(version[0])
                    && (app_version.length > 1 ? Integer.parseInt(app_version[1]) : 0) < Integer.parseInt(version[1]))
            {
                messageTask = new MessageTask();
                messageTask.execute("Update Required", app_shared.getXPathText(doc, "/appfeed/cuversionlink_android"));
                return;
            }
        }

        // Each extlink is read from its child elements title, url, type and browser; other node
        // names, including whitespace text nodes, fall through the switch and change nothing.
        NodeList extlinks = app_shared.getXPathNodes(doc, "/appfeed/extlinks/extlink");
        extraLinks.clear();
        if (extlinks != null)
        {
            boolean has_location = false;
            String app_name = getPackageName();
            Resources resources = getResources();
            for (int i = 0; i < extlinks.getLength(); ++i)
            {
                Node tmp1_node = extlinks.item(i);
                NodeList tmp1_kids = tmp1_node.getChildNodes();
                ExtraLink new_link = new ExtraLink();
                new_link.iconRes = 0;
                new_link.title = "";
                new_link.url = "";
                new_link.type = "";
                new_link.openInBrowser = false;
                for (int k = 0; k < tmp1_kids.getLength(); ++k)
                {
                    Node tmp2_node = tmp1_kids.item(k);
                    String tmp1_str = tmp2_node.getNodeName();

                    switch (tmp1_str)
                    {
                        case "title":
                            new_link.title = UiUtils.getNodeText(tmp2_node);
                            break;
                        case "url":
                            new_link.url = UiUtils.getNodeText(tmp2_node);
                            break;
                        case "type":
                            new_link.type = UiUtils.getNodeText(tmp2_node).trim();
                            // getIdentifier looks the icon glyph up by resource name at run time
                            // and returns 0 when no such string exists; types without a branch
                            // here keep iconRes 0 and show no glyph.
                            if (new_link.type.equals("contact"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_users", "string", app_name);
                            }
                            else if (new_link.type.equals("location"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_map_marker", "string", app_name);
                                // Any feed-provided location link suppresses the built-in
                                // locations entry added below the loop.
                                has_location = true;
                            }
                            else if (new_link.type.equals("link"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_link", "string", app_name);
                            }
                            else if (new_link.type.equals("external"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_external_link", "string", app_name);
                            }
                            else if (new_link.type.equals("loan"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_file_text", "string", app_name);
                            }
                            else if (new_link.type.equals("facebook"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_facebook_official", "string", app_name);
                            }
                            else if (new_link.type.equals("twitter"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_twitter", "string", app_name);
                            }
                            else if (new_link.type.equals("rates"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_line_chart", "string", app_name);
                            }
                            else if (new_link.type.equals("world"))
                            {
                                new_link.iconRes = resources.getIdentifier("fa_icon_globe", "string", app_name);
                            }
                            break;
                        case "browser":
                            String tmp2_str = UiUtils.getNodeText(tmp2_node).toLowerCase(Locale.US);
                            // Lowercased first, so TRUE, Yes and true all open in the browser; any
                            // other text keeps the link inside the app.
                            new_link.openInBrowser = (tmp2_str.equals("true")) || (tmp2_str.equals("yes"));
                            break;
                    }
                }
                // Links missing a title or a url are dropped, so an extlink with only a type never
                // appears.
                if ((new_link.title.length() > 0) && (new_link.url.length() > 0))
                {
                    extraLinks.add(new_link);
                }
            }
            // Without a feed location link, a built-in entry with an empty url is put first;
            // openExtraLink sends its type, location-internal, to LocationsActivity. Because of
            // this entry the list is never empty at the size check below.
            if (!has_location)
            {
                ExtraLink new_link = new ExtraLink();
                new_link.iconRes = resources.getIdentifier("fa_icon_map_marker", "string", app_name);
                new_link.title = resources.getString(R.string.locations_title);
                new_link.url = "";
                new_link.type = "location-internal";
                new_link.openInBrowser = false;
                extraLinks.add(0, new_link);
            }

            if (extraLinks.size() > 0)
            {
                Typeface font = FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");

                LinearLayout extras_bar = (LinearLayout)findViewById(R.id.extras_bar);
                extras_bar.removeAllViews();

                LinearLayout ll = (LinearLayout)findViewById(R.id.drawer_extras);
                ll.removeAllViews();

                int screen_width = getScreenWidth();
                // Up to four links share the bar evenly; from five on, each slot is a quarter of
                // the width. At 1080 px, three links get 360 px each and four get 270; six get
                // 270, with links 0 to 2 in the bar, a More button in the fourth slot and links 3
                // to 5 in the drawer.
                int button_width = screen_width / extraLinks.size();
                boolean overflow = false;
                int k = extraLinks.size();
                if (k > 4)
                {
                    overflow = true;
                    button_width = screen_width / 4;
                }

                for (int i = 0, ll_index = 0; i < extraLinks.size(); ++i)
                {
                    ExtraLink exlink = extraLinks.get(i);
                    View button_frame;
                    // At index 3 with overflow, the More button is added to the bar first; the
                    // following block then also runs for the same index and puts link 3 into the
                    // drawer.
                    if ((overflow) && (i == 3))
                    {
                        button_frame = LayoutInflater.from(LoginActivity.this).inflate(R.layout.extra_button, extras_bar, false);
                        RelativeLayout fl = (RelativeLayout) button_frame.findViewById(R.id.extra_button_frame);
                        fl.getLayoutParams().width = button_width;
                        TextView tv = ((TextView)button_frame.findViewById(R.id.extra_button_label));
                        tv.setText(getResources().getString(R.string.more_label));
                        TextView icon_tv = (TextView)button_frame.findViewById(R.id.extra_button_icon);
                        icon_tv.setTypeface(font);
                        k = resources.getIdentifier("fa_icon_ellipsis_h", "string", app_name);
                        if (k > 0)
                        {
                            icon_tv.setText(k);
                        }
                        button_frame.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                drawerLayout.openDrawer(8388613);
                            }
                        });
                        extras_bar.addView(button_frame);
                    }
                    // Each drawer item is preceded by a 1-pixel divider; ll_index advances twice
                    // per link so items and dividers keep their order.
                    if ((overflow) && (i >= 3))
                    {
                        TextView divider_tv = new TextView(LoginActivity.this);
                        divider_tv.setBackgroundColor(ContextCompat.getColor(appContext, R.color.divider));
                        LinearLayout.LayoutParams divider_params
                                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        divider_tv.setLayoutParams(divider_params);
                        ll.addView(divider_tv, ll_index++);

                        button_frame = LayoutInflater.from(this).inflate(R.layout.drawer_item, ll, false);
                        button_frame.setBackgroundResource(R.drawable.item_background);
                        ((TextView)button_frame.findViewById(R.id.drawer_item_title)).setText(exlink.title);
                        ((TextView)button_frame.findViewById(R.id.drawer_item_title)).setTextColor(
                                ContextCompat.getColor(appContext, R.color.link_text));
                        TextView icon_tv = (TextView)button_frame.findViewById(R.id.drawer_item_icon);
                        if (exlink.iconRes > 0)
                        {
                            icon_tv.setTypeface(font);
                            icon_tv.setText(exlink.iconRes);
                            icon_tv.setVisibility(View.VISIBLE);
                        }
                        icon_tv.setTextColor(ContextCompat.getColor(appContext, R.color.link_text));
                        ll.addView(button_frame, ll_index++);
                    }
                    else
                    {
                        button_frame = LayoutInflater.from(this).inflate(R.layout.extra_button, extras_bar, false);
                        RelativeLayout fl = (RelativeLayout) button_frame.findViewById(R.id.extra_button_frame);
                        fl.getLayoutParams().width = button_width;
                        ((TextView)button_frame.findViewById(R.id.extra_button_label)).setText(exlink.title);
                        TextView tv = (TextView)button_frame.findViewById(R.id.extra_button_icon);
                        tv.setTypeface(font);
                        if (exlink.iconRes > 0)
                        {
                            tv.setText(exlink.iconRes);
                        }
                        extras_bar.addView(button_frame);
                    }
                    // The view id is the list index and viewId is set to the same number, which
                    // openExtraLink compares on click. With overflow, button_frame now refers to
                    // the drawer item, so the id and click listener go there while the More button
                    // keeps its own drawer-opening listener.
                    button_frame.setId(i);
                    button_frame.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            openExtraLink(view);
                        }
                    });

                    (extraLinks.get(i)).viewId = i;
                }

                boolean custom_menu = false;
                k = extraLinks.size();
                if (k > 4)
                {
                    custom_menu = true;
                }
                for (int i = 0; i < extraLinks.size(); ++i)
                {
                    (extraLinks.get(i)).viewId = i;
                    if ((custom_menu) && (i >= 2))
                        break;
                }
                extras_bar.setVisibility(View.VISIBLE);
            }
        }

        // Front links take only label and url from each hculink; an entry without a url is
        // dropped, while an empty label still produces a blank row.
        NodeList fronts = app_shared.getXPathNodes(doc, "/appfeed/frontlinks/hculink");
        frontLinks.clear();
        if (fronts != null)
        {
            for (int i = 0; i < fronts.getLength(); ++i)
            {
                Node tmp1_node = fronts.item(i);
                NodeList tmp1_kids = tmp1_node.getChildNodes();
                FrontLink fLink = new FrontLink();
                fLink.rank = 0;
                fLink.label = "";
                fLink.url = "";
                fLink.type = "";
                fLink.subtitle = "";
                fLink.openInBrowser = false;
                for (int k = 0; k < tmp1_kids.getLength(); ++k)
                {
                    Node tmp2_node = tmp1_kids.item(k);
                    String tmp1_str = tmp2_node.getNodeName();
                    switch (tmp1_str)
                    {
                        case "label":
                            fLink.label = UiUtils.getNodeText(tmp2_node);
                            break;
                        case "url":
                            fLink.url = UiUtils.getNodeText(tmp2_node);
                            break;
                    }
                }

                if (fLink.url.length() > 0)
                {
                    frontLinks.add(fLink);
                }
            }

            if (frontLinks.size() > 0)
            {
                LinearLayout front_links = (LinearLayout)findViewById(R.id.front_links);
                front_links.removeAllViews();
                int ll_index = 0;
                // Rows are interleaved with 1-pixel dividers and one more divider closes the list,
                // so two front links give five children: divider, link, divider, link, divider.
                for (int i = 0; i < frontLinks.size(); ++i)
                {
                    TextView divider_tv = new TextView(this);
                    LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    divider_tv.setLayoutParams(divider_params);
                    front_links.addView(divider_tv, ll_index++);

                    FrontLink front_link = frontLinks.get(i);

                    View button_frame = LayoutInflater.from(this).inflate(R.layout.front_link_item, front_links, false);
                    button_frame.setBackgroundResource(R.drawable.item_background);

                    TextView tv = ((TextView)button_frame.findViewById(R.id.front_link_label));
                    tv.setText(front_link.label);
                    tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
                    int tmp = ContextCompat.getColor(appContext, R.color.link_text);
                    tv.setTextColor(tmp);

                    ((ImageView)button_frame.findViewById(R.id.front_link_image)).setVisibility(View.GONE);

                    (frontLinks.get(i)).viewId = i;

                    button_frame.setId(i);
                    button_frame.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            openFrontLink(view);
                        }
                    });

                    front_links.addView(button_frame, ll_index++);
                }

                // Add divider at end of list
                TextView divider_tv = new TextView(this);
                LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divider_tv.setLayoutParams(divider_params);
                front_links.addView(divider_tv, ll_index);

                front_links.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Click handler that matches the view id against viewId like openExtraLink, but opens
     * InfoViewActivity for every match, after marking the TextView with that id italic and opaque
     * black (0xFF000000).
     */
    public void handleExtraClick (View v)
    {
        int id = v.getId();
        for (int i = 0; i < extraLinks.size(); ++i)
        {
            ExtraLink app_button = extraLinks.get(i);
            if (id != app_button.viewId)
            {
                continue;
            }

            TextView hit = (TextView)findViewById(id);
            hit.setTypeface(null, Typeface.ITALIC);
            hit.setTextColor(0xFF000000);

            Intent intent = new Intent(this, InfoViewActivity.class);
            intent.putExtra(getString(R.string.intent_prefix) + ".viewURL", app_button.url);
            intent.putExtra(getString(R.string.intent_prefix) + ".viewTitle", app_button.title);
            startActivity(intent);

            break;
        }
    }


    /**
     * Downloads the app feed off the UI thread. The feed URL and org come from the override fields
     * when set, else from resources. A reply counts as a feed when it contains "<appfeed>" and
     * parseFeedInfo returns text; only then are feedXml and lastFeedTime updated. onPostExecute
     * builds the screen and stores the feed in SharedData, and a failure clears lastFeedTime so
     * the next onResume tries again.
     */
    public class FeedTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set only by doInBackground, to no_appfeed when the reply lacks "<appfeed>" even after
         * lowercasing; other failures leave it "" and onPostExecute then shows no toast.
         */
        String errorReason = "";

        @Override
        protected Boolean doInBackground (Void... params)
        {
            SharedData app_shared = (SharedData) getApplication();
            String org = getResources().getString(R.string.default_org);
            if (!overridePassword.isEmpty())
            {
                org = overridePassword;
            }
            String url = getResources().getString(R.string.default_feed_url);
            if (!overrideUser.isEmpty())
            {
                url = overrideUser;
            }

            Map<String, String> fields = new HashMap<>();
            fields.put("APPID", "YOUR_APP_ID");
            fields.put("ORG", org);
            fields.put("DATAVER", "1");
            fields.put("APPVER", String.valueOf(app_shared.getVersionCode()));
            fields.put("APPVERNAME", app_shared.getVersionName());

            String raw_feed = NetworkClient.postForm(url, fields);
            // Cleared before parsing, so a failed fetch leaves feedXml empty and LoginTask fetches
            // anew instead of reusing an older feed.
            feedXml = "";
            if ((raw_feed.length() > 0) && (raw_feed.indexOf("<appfeed>") >= 0))
            {
                String tmp1_str = app_shared.parseFeedInfo(raw_feed);
                // parseFeedInfo must yield a non-empty string; otherwise the reply is rejected and
                // feedXml stays "".
                if ((tmp1_str.isEmpty()) || (tmp1_str.length() <= 0))
                {
                    return false;
                }

                feedXml = raw_feed;
                lastFeedTime = new Date();
                return true;
            }
            else
            {
                if (raw_feed.toLowerCase().indexOf("<appfeed>") < 0)
                {
                    errorReason = "no_appfeed";
                }
                return false;
            }
        }


        @Override
        protected void onPreExecute ()
        {
            // The spinner appears only when no feed has loaded yet, so hourly refreshes run
            // without it.
            if (lastFeedTime == null)
                ((ProgressBar)findViewById(R.id.feed_progress)).setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute (final Boolean success)
        {
            // Nulling the field first lets a later onResume, login failure or override start a new
            // FeedTask.
            feedTask = null;
            ((ProgressBar)findViewById(R.id.feed_progress)).setVisibility(View.GONE);

            if (success)
            {
                processFeed(feedXml);
                SharedData app_shared = (SharedData) getApplication();
                app_shared.setAppFeed(feedXml);
            }
            else
            {
                lastFeedTime = null; /* so onResume() reloads the feed */
                if (errorReason.equals("no_appfeed"))
                {
                    Toast.makeText(getApplicationContext(), "Unable to obtain feed location", Toast.LENGTH_LONG).show();
                }
            }

            int k = extraLinks.size();
        }


        @Override
        protected void onCancelled ()
        {
            feedTask = null;
            ((ProgressBar)findViewById(R.id.feed_progress)).setVisibility(View.GONE);
        }
    }


    /**
     * Shows a blocking dialog whose body is a WebView. doInBackground only copies its two
     * parameters, title then body, and all view work happens in onPostExecute on the UI thread. An
     * empty body loads an empty page; otherwise the body is loaded as a URL, and link taps stay
     * inside the WebView because shouldOverrideUrlLoading loads them itself and returns true.
     */
    public class MessageTask extends AsyncTask<String, Void, Boolean>
    {
        String title = "", body = "";

        @Override
        protected Boolean doInBackground (String... params)
        {
            title = params[0];
            body = params[1];
            return true;
        }


        @Override
        protected void onPostExecute (final Boolean success)
        {
            WebView webview = new WebView(LoginActivity.this);
            try
            {
                if ((body == null) || (body.length() == 0))
                    webview.loadData("", "text/html", "UTF-8");
                else
                    webview.loadUrl(body);
            }
            catch (Exception ignored)
            {
                webview.loadData("Error loading message.",
                        "text/html", "UTF-8");
            }

            webview.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url)
                {
                    view.loadUrl(url);
                    return true;
                }
            });

            webview.setWebChromeClient(new WebChromeClient());
            webview.getSettings().setJavaScriptEnabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            // Not cancelable, so only the Close button dismisses it.
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setPositiveButton(getResources().getString(R.string.close_label), new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    currentDialog = null;
                }
            });
            builder.setView(webview);
            builder.show();
        }


        @Override
        protected void onPreExecute ()
        {
        }
    }


    /**
     * Signs in off the UI thread. It first makes sure a feed under an hour old is at hand, then
     * posts id, password, a client token and credential hash, plus any stored MFA key or device
     * cookie, to the service URL. Status codes 0, 3000 and 3100 count as success; onPostExecute
     * then stores member data and navigates, or reports failureReason.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * statusCode is the code from the login reply; rememberDevice turns true when an MFA key
         * or a device cookie is stored for this user, which adds REMEMBER_DEVICE to the request.
         */
        private String userId, password, statusCode;
        private boolean rememberDevice;
        /**
         * feedResponse holds the login reply, or the billboard page on an upgrade failure;
         * failureReason is no_appfeed, upgrade, cudown, unknown_status or unknown after a failure,
         * and "" after success.
         */
        String feedResponse;
        String failureReason;

        private LoginTask (String id, String pw)
        {
            failureReason = "";
            feedResponse = "";
            statusCode = "";
            userId = id;
            password = pw;
            rememberDevice = false;
            // A running FeedTask is cancelled here; its onCancelled then runs in place of
            // onPostExecute and clears feedTask.
            if (feedTask != null)
            {
                feedTask.cancel(true);
            }
        }


        @Override
        protected Boolean doInBackground (Void... params)
        {
            feedStatus = null;
            SharedData app_shared = (SharedData) getApplication();
            String org = app_shared.getOrg();
            String raw_result = feedXml;
            Date current = new Date();
            // Refetch rule: no cached feed, no timestamp, or an age over 3600 s. A feed loaded 30
            // minutes ago (1800 s) is reused; one loaded 61 minutes ago (3660 s) is fetched again.
            // The age is counted in whole seconds because of the integer division.
            if ((raw_result == null) || (raw_result.length() == 0) || (lastFeedTime == null)
                    || (((current.getTime() - lastFeedTime.getTime()) / 1000L) > 3600L))
            {
                Map<String, String> fields = new HashMap<>();
                fields.put("APPID", "YOUR_APP_ID");
                fields.put("ORG", org);
                fields.put("DATAVER", "1");
                fields.put("APPVER", String.valueOf(app_shared.getVersionCode()));
                fields.put("APPVERNAME", app_shared.getVersionName());
                String url = getResources().getString(R.string.default_feed_url);
                if (!overrideUser.isEmpty())
                {
                    url = overrideUser;
                }

                // With an empty feed URL and a cached feed, the cache is kept; otherwise the form
                // is posted.
                if ((url.isEmpty()) && ((raw_result != null) && (!raw_result.isEmpty())))
                    ;
                else
                    raw_result = NetworkClient.postForm(url, fields);
            }
            // An empty reply at this point means the fetch returned nothing, which is reported as
            // no_appfeed.
            if (raw_result.length() > 0)
            {
                if (!raw_result.toLowerCase().contains("<appfeed>"))
                {
                    failureReason = "no_appfeed";
                    return false;
                }
                lastFeedTime = new Date();
                // A feed carrying this billboard comment is shown as an upgrade page instead of
                // signing in.
                if (raw_result.contains("<!-- dms/cydalor billboard -->"))
                {
                    /* Shown in the upgrade dialog */
                    feedResponse = raw_result;
                    failureReason = "upgrade";
                    return false;
                }
                app_shared.setAppFeed(raw_result);
                String str = app_shared.getXPathText(app_shared.getAppFeedDocument(), "/appfeed/cudown");
                if (str.length() > 0)
                {
                    failureReason = "cudown";
                    return false;
                }
                // The address the credentials are posted to; it is read after setAppFeed has
                // stored the current feed.
                String session_id = app_shared.getServiceUrl();

                // CRED2 is a fresh client token and CRED3 a hash of org, user id and that token,
                // both made by NetworkClient.
                String hash = NetworkClient.createClientToken();
                String auth_str = NetworkClient.createCredentialHash(org, userId, hash);
                Map<String, String> fields = new HashMap<>();
                fields.put("APPID", "YOUR_APP_ID");
                fields.put("ORG", org);
                fields.put("USERID", userId);
                fields.put("USERPASS", password);
                fields.put("CRED2", hash);
                fields.put("CRED3", auth_str);
                fields.put("UPDAWARE", "2");
                fields.put("DATAVER", "1");
                fields.put("APPVER", String.valueOf(app_shared.getVersionCode()));
                fields.put("APPVERNAME", app_shared.getVersionName());
                // Stored per user id; a non-empty MFA key switches AUTHMODE to MFA.
                String mfa_key = AppStorage.getMfaKey(app_shared, userId);
                if (mfa_key.length() > 0)
                {
                    fields.put("AUTHMODE", "MFA");
                    fields.put("MFAKEY", mfa_key);
                    rememberDevice = true;
                }
                String tmp_device_cookie = AppStorage.getDeviceCookie(app_shared, userId);
                if (tmp_device_cookie.length() > 0)
                {
                    fields.put("DEVICE_COOKIE", tmp_device_cookie);
                    rememberDevice = true;
                }
                if (rememberDevice)
                {
                    fields.put("REMEMBER_DEVICE", "yes");
                }
                fields.put("USERMENU", "FULL");
                feedResponse = NetworkClient.postForm(session_id, fields);
                // A reply without the marker, compared in lower case, is reported as unknown; one
                // with the marker but any other status code is parsed into feedStatus for its
                // message and code.
                if ((feedResponse.length() > 0) && (feedResponse.toLowerCase().contains("<appfeed>")))
                {
                    statusCode = app_shared.getStatusCode(feedResponse);
                    // Accepted codes: 0 is a full sign-in, 3000 goes on to MfaActivity, and 3100
                    // loads member data in onPostExecute and then reaches its message branch
                    // instead of a new screen.
                    if ((!statusCode.isEmpty()) && ((statusCode.equals("0")) || (statusCode.equals("3000")) || (statusCode.equals("3100"))))
                    {
                        app_shared.setLoginFeed(feedResponse);
                        app_shared.setLoginId(userId);
                        return true;
                    }
                    feedStatus = new ErrorResponse(feedResponse);

                    failureReason = "unknown_status";
                    return false;
                }

                failureReason = "unknown";
                return false;
            }
            else
            {
                failureReason = "no_appfeed";
                return false;
            }
        }


        /**
         * Runs on the UI thread after the attempt and clears loginTask first so another attempt
         * can start. On success it saves or forgets the login id per the remember switch and, with
         * preference "yes" and no stored password, stores this password. show_button turns false
         * only when status 0 or 3000 signed in; otherwise the sign-in button and fingerprint icon
         * come back.
         */
        @Override
        protected void onPostExecute (final Boolean success)
        {
            Boolean show_button = true;
            loginTask = null;
            SharedData app_shared = (SharedData) getApplication();
            if (success)
            {
                String tmp1_str;
                SwitchCompat switch1 = (SwitchCompat)findViewById(R.id.remember_switch);
                // The remember switch decides on each success whether this id is kept for the next
                // launch.
                if (switch1.isChecked())
                {
                    AppStorage.saveLoginId(LoginActivity.this, userId);
                }
                else
                {
                    AppStorage.clearLoginId(LoginActivity.this);
                }

                String using_fps = AppStorage.accessPref(LoginActivity.this, "get", "using_fingerprints", "");
                if (using_fps.equals("yes"))
                {
                    if (!hasSavedPassword)
                    {
                        try
                        {
                            AppStorage.accessLoginPass(getApplicationContext(), "set", password);
                        }
                        catch (Exception ex)
                        {
                            currentDialog = UiUtils.showMessageDialog(LoginActivity.this, "Unable to save password", false);
                        }
                    }
                }
                // Codes 0 and 3100 load the login feed into SharedData: the MFA key and device
                // cookie are saved for the signed-in id, then environment info, member and timeout
                // are set.
                if ((statusCode.equals("0")) || (statusCode.equals("3100")))
                {
                    app_shared.resetLoginState();
                    tmp1_str = app_shared.getFeedValue("/APPFEED/MFAKEY/text()");
                    if (tmp1_str.length() > 0)
                    {
                        // Keyed by the login id SharedData now holds, which doInBackground set
                        // with setLoginId before returning true.
                        AppStorage.setMfaKey(app_shared, tmp1_str, app_shared.getLoginId());
                    }
                    tmp1_str = app_shared.getXPathText(feedResponse, "/APPFEED/DEVICE_COOKIE/text()");
                    if (tmp1_str.length() > 0)
                    {
                        app_shared.setDeviceCookie(tmp1_str);
                        AppStorage.setDeviceCookie(app_shared, tmp1_str, app_shared.getLoginId());
                    }
                    tmp1_str = app_shared.getFeedValue("/APPFEED/ENVINFO/text()");
                    app_shared.setEnvInfo(tmp1_str);
                    boolean result = app_shared.loadLoginFeed(feedResponse);
                    // When the login feed cannot be loaded, the error text is left in SharedData
                    // and a new LoginActivity is started, and this sign-in ends here. Its onResume
                    // shows the text once and then clears it.
                    if (!result)
                    {
                        app_shared.setErrorMessage("Login error");
                        Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    tmp1_str = app_shared.getFeedValue("/APPFEED/MEMBER/text()");
                    app_shared.setMember(tmp1_str);
                    app_shared.setMemberLabel(tmp1_str);
                    tmp1_str = app_shared.getFeedValue("/APPFEED/TIMEOUT/text()");
                    app_shared.setTimeout(tmp1_str);
                }
                // Codes 0 and 3000 mark the session signed in; only 0 also parses accounts, menu,
                // messages, settings and links from the reply, and 3000 goes on to MfaActivity.
                if ((statusCode.equals("0")) || (statusCode.equals("3000")))
                {
                    app_shared.setLoggedIn(true);

                    show_button = false;
                    app_shared.resetLoginState();
                    if (statusCode.equals("0"))
                    {
                        app_shared.parseAccounts(feedResponse);
                        app_shared.parseMenu(feedResponse);
                        app_shared.parseMessages(feedResponse);
                        app_shared.parseSettings(feedResponse);
                        app_shared.parseLinks(feedResponse);
                    }
                    // The save-fingerprint prompt appears only with biometrics available, the
                    // remember switch on and a preference that is neither "yes" nor "no" (empty or
                    // "wait"); it navigates through proceedAfterStatus, which finishes this
                    // activity. The direct paths below start the next activity without finishing
                    // this one.
                    if ((fingerprintEnabled) && switch1.isChecked())
                    {
                        if ((!using_fps.equals("yes")) && (!using_fps.equals("no")))
                        {
                            showSaveFingerprintPrompt(password, statusCode);
                        }
                        else
                        {
                            if (statusCode.equals("0"))
                            {
                                Intent intent = new Intent(LoginActivity.this, CommonWebViewActivity.class);
                                startActivity(intent);
                            }
                            else if (statusCode.equals("3000"))
                            {
                                Intent intent = new Intent(LoginActivity.this, MfaActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                    else
                    {
                        if (statusCode.equals("0"))
                        {
                            Intent intent = new Intent(LoginActivity.this, CommonWebViewActivity.class);
                            startActivity(intent);
                        }
                        else if (statusCode.equals("3000"))
                        {
                            Intent intent = new Intent(LoginActivity.this, MfaActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                else
                {
                    // Reached for 3100, whose status is accepted but leads to no new screen; the
                    // text depends on whether SharedData recorded a last status.
                    String short_msg;
                    if ((app_shared.getLastStatus() == null) || (app_shared.getLastStatus().length() == 0))
                    {
                        short_msg = "Error - No Status Code. Possible XML parse error.";
                    }
                    else
                    {
                        short_msg = "Unknown Status Code: " + statusCode;
                    }
                    currentDialog = UiUtils.showMessageDialog(LoginActivity.this, short_msg, false);
                }
            }
            else
            {
                lastFeedTime = null; /* Signal onResume() to do a reload */
                // cudown and version reuse MessageTask with text read from the stored feed;
                // upgrade renders the billboard HTML held in feedResponse inside a dialog.
                if ((failureReason.equals("cudown")) || (failureReason.equals("version")))
                {
                    String title, str;
                    if (failureReason.equals("cudown"))
                    {
                        title = "Credit Union Unavailable";
                        str = app_shared.getXPathText(app_shared.getAppFeedDocument(), "/appfeed/cudown");
                    }
                    else
                    {
                        title = "Update Required";
                        str = app_shared.getXPathText(app_shared.getAppFeedDocument(), "/appfeed/cuversionlink_android");
                    }

                    messageTask = new MessageTask();
                    messageTask.execute(title, str);
                }
                else if (failureReason.equals("upgrade"))
                {
                    WebView webview = new WebView(LoginActivity.this);
                    webview.loadData(feedResponse, "text/html", "UTF-8");

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getResources().getString(R.string.upgrade_title));
                    builder.setNeutralButton(getResources().getString(R.string.close_label), new android.content.DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            currentDialog = null;
                        }
                    });
                    builder.setView(webview);
                    currentDialog = builder.show();
                }
                else
                {
                    TableRow statusRow = (TableRow)findViewById(R.id.status_row);
                    statusRow.setVisibility(View.VISIBLE);

                    String error_message = "Unknown error occurred during log in.";
                    if (feedStatus != null)
                    {
                        error_message = feedStatus.getMessageText() + " (" + feedStatus.getCode() + ")";
                    }
                    else if (failureReason.equals("no_appfeed"))
                    {
                        feedTask = new FeedTask();
                        feedTask.execute();
                        error_message = "Error: Unable to obtain feed location. Check network connection.";
                    }

                    // A finishing activity cannot host a dialog, so the error goes to a toast
                    // prefixed with app_name instead.
                    if (!isFinishing())
                    {
                        currentDialog = UiUtils.showMessageDialog(LoginActivity.this, error_message, false);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getResources()
                                .getString(R.string.app_name) + " Error: " + error_message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (show_button)
            {
                ((Button)findViewById(R.id.sign_in_button))
                        .setVisibility(View.VISIBLE);
                if (fingerprintEnabled)
                    showLoginIcon();
            }
            ((ProgressBar)findViewById(R.id.login_progress)).setVisibility(View.INVISIBLE);
        }


        @Override
        protected void onCancelled ()
        {
            loginTask = null;
        }
    }


    /**
     * Marks the save prompt as postponed; "wait" keeps the fingerprint icon shown by
     * onFingerprintEnabled and lets LoginTask ask again after the next sign-in.
     */
    protected void setFingerprintWaiting ()
    {
        AppStorage.accessPref(this, "set", "using_fingerprints", "wait");
    }



    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }



    /**
     * Handles override clicks in two stages. While the code label is visible, the typed code must
     * equal debugCode; a match swaps the code input for URL and org fields prefilled with the
     * defaults, and a wrong code does nothing. After that, when both fields are non-empty, the URL
     * goes to overrideUser and the upper-cased org to overridePassword, a FeedTask starts with
     * them and the status line shows the URL; an empty field shows a Missing entry dialog.
     */
    public void onClickLoginOverride (View v)
    {
        EditText et;

        /* The override fields stay hidden until the override code is entered */
        TextView tv = (TextView) findViewById(R.id.override_code_label);
        if (tv.getVisibility() == View.VISIBLE)
        {
            et = (EditText) findViewById(R.id.override_code);
            String tmp = et.getText().toString();

            if (tmp.equals(debugCode))
            {
                ((TextView)findViewById(R.id.override_code_label)).setVisibility(View.GONE);
                ((EditText)findViewById(R.id.override_code)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.override_url_label)).setVisibility(View.VISIBLE);
                et = (EditText) findViewById(R.id.override_url);
                et.setVisibility(View.VISIBLE);
                et.setText(getResources().getString(R.string.default_feed_url));
                ((TextView)findViewById(R.id.override_org_label)).setVisibility(View.VISIBLE);
                et = (EditText) findViewById(R.id.override_org);
                et.setVisibility(View.VISIBLE);
                et.setText(getResources().getString(R.string.default_org));
            }
        }
        else
        {

            EditText etp = (EditText) findViewById(R.id.override_url);
            String user = etp.getText().toString();

            etp = (EditText) findViewById(R.id.override_org);
            String passwd = etp.getText().toString();

            // Upper-casing means an org typed as abc is sent as ABC.
            passwd = passwd.toUpperCase();
            if ((user.length() > 0) && (passwd.length() > 0))
            {
                overrideUser = user;
                overridePassword = passwd;

                feedTask = new FeedTask();
                feedTask.execute();

                tv = (TextView) findViewById(R.id.override_status);
                tv.setTextColor(getResources().getColor(R.color.override_active));
                tv.setText(user);
            }
            else
            {
                UiUtils.showMessageDialog(LoginActivity.this, "Missing entry", false);
            }
        }
    }


    /**
     * Builds the static screen once: icon-font glyphs, drawer toggle, toolbar logo, header and
     * banner, field listeners, remember switch and saved login, any restored feed, and finally the
     * fingerprint icon. The theme is set before super.onCreate so it applies to the inflated
     * layout. The feed download itself starts in onResume.
     */
    @TargetApi(23)
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        appContext = this;
        activity = this;
        super.setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Typeface font = FontLoader.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");



        String app_name = getPackageName();
        TextView tv = (TextView)findViewById(R.id.username_icon);
        tv.setTypeface(font);
        // getIdentifier returns 0 for a missing resource name, so the glyph is set only when
        // found.
        int res_id = getResources().getIdentifier("fa_icon_user", "string", app_name);
        if (res_id > 0)
        {
            tv.setText(res_id);
        }
        tv = (TextView)findViewById(R.id.password_icon);
        tv.setTypeface(font);
        res_id = getResources().getIdentifier("fa_icon_lock", "string", app_name);
        if (res_id > 0)
        {
            tv.setText(res_id);
        }

        // Initialize sidebar drawer layout
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
                super.onDrawerStateChanged(newState);
                // State 1 is DrawerLayout.STATE_DRAGGING; each drag start records a Front screen
                // view through AppStorage.trackScreen.
                if (newState == 1)
                {
                    AppStorage.trackScreen(LoginActivity.this, "Front");
                }
            }


            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                LoginActivity.this.supportInvalidateOptionsMenu();
                syncState();
            }


            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                LoginActivity.this.supportInvalidateOptionsMenu();
                syncState();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // With the indicator disabled the toolbar shows no drawer icon; the More button in the
        // link bar opens the drawer.
        toggle.setDrawerIndicatorEnabled(false);


        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setTitle("");
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        }
        ((TextView)findViewById(R.id.toolbar_title)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.toolbar_subtitle)).setVisibility(View.GONE);
        ImageView iv = (ImageView)findViewById(R.id.toolbar_logo);
        iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_logo));
        iv.setVisibility(View.VISIBLE);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps 20 to 29 each show the panel and recolor the GradientDrawable backgrounds
                // of the two override buttons; tap 30 hides it and resets the count to 0, so 20
                // more taps are needed to show it again.
                ++tapCount;
                if (tapCount >= 20)
                {
                    LinearLayout ll = (LinearLayout)findViewById(R.id.override_panel);
                    ll.setVisibility(View.VISIBLE);
                    GradientDrawable left_border = (GradientDrawable)((Button)findViewById(R.id.override_left_button)).getBackground();
                    left_border.setColor(ContextCompat.getColor(appContext, R.color.override_left));
                    GradientDrawable right_border = (GradientDrawable)((Button)findViewById(R.id.override_right_button)).getBackground();
                    right_border.setColor(ContextCompat.getColor(appContext, R.color.override_right));
                    if (tapCount >= 30)
                    {
                        ll.setVisibility(View.GONE);
                        tapCount = 0;
                    }
                }
            }
        });

        /* Poll until the toolbar and the screen report non-zero dimensions. */
        final Handler handler = new Handler();
        // Re-posts itself every 100 ms until the toolbar has a height and the smaller screen side
        // is positive; once both hold it stops.
        handler.postDelayed(new Runnable()
        {
            public void run ()
            {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                int toolbar_height = toolbar.getHeight();
                int width_pixels = getResources().getDisplayMetrics().widthPixels;
                int height_pixels = getResources().getDisplayMetrics().heightPixels;
                boolean bdo_ok = false;
                if (toolbar_height > 0)
                {
                    bdo_ok = true;
                    int toolbar_width = width_pixels;
                    if (width_pixels > height_pixels)
                    {
                        toolbar_width = height_pixels;
                    }
                    if (toolbar_width <= 0)
                        bdo_ok = false;
                }
                if (!bdo_ok)
                {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);

        boolean hide_header = false;

        /* Header on login screen */
        String illustration_mode = getResources().getString(R.string.header_mode);
        // header_mode text joins header_lines with newlines and hides the image; image shows the
        // image; none hides the whole container; any other value hides both. Text mode with no
        // lines counts as a hidden header.
        if (illustration_mode.equals("text"))
        {
            ((ImageView)findViewById(R.id.header_image)).setVisibility(View.GONE);
            String[] headers = getResources().getStringArray(R.array.header_lines);
            if (headers.length > 0)
            {
                TextView tv2 = (TextView)findViewById(R.id.header_text);
                tv2.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < headers.length; ++i)
                {
                    if (i > 0)
                    {
                        sb.append("\n");
                    }
                    sb.append(headers[i]);
                }
                tv2.setText(sb.toString());
            }
            else
            {
                hide_header = true;
            }
        }
        else if (illustration_mode.equals("image"))
        {
            ((TextView)findViewById(R.id.header_text)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.header_image)).setVisibility(View.VISIBLE);
        }
        else if (illustration_mode.equals("none"))
        {
            ((LinearLayout)findViewById(R.id.header_container)).setVisibility(View.GONE);
            hide_header = true;
        }
        else
        {
            ((TextView)findViewById(R.id.header_text)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.header_image)).setVisibility(View.GONE);
            hide_header = true;
        }

        /* Banner messages on the login screen */
        String[] message_list = getResources().getStringArray(R.array.banner_lines);
        // The header container is removed only when both the header and the banner have nothing to
        // show.
        boolean hide_banner = true;
        tv = (TextView)findViewById(R.id.banner_text);
        if (message_list.length > 0)
        {
            StringBuilder sb = new StringBuilder("");
            for (String message : message_list)
            {
                if (sb.length() > 0)
                {
                    sb.append("\n");
                }
                sb.append(message);
            }
            tv.setText(sb.toString());
            tv.setVisibility(View.VISIBLE);
            hide_banner = false;
        }
        else
        {
            tv.setVisibility(View.GONE);
        }

        if ((hide_header) && (hide_banner))
        {
            ((LinearLayout)findViewById(R.id.header_container)).setVisibility(View.GONE);
        }

        usernameField = (android.widget.EditText)findViewById(R.id.username);
        String show_label = getResources().getString(R.string.username_hint_mode);
        // The hint is set for every mode except the exact string Not.
        if (!show_label.equals("Not"))
        {
            usernameField.setHint(R.string.username_hint);
        }
        passwordField = (android.widget.EditText)findViewById(R.id.password);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction (TextView textView, int id, KeyEvent keyEvent)
            {
                // 6 is EditorInfo.IME_ACTION_DONE and 66 is KeyEvent.KEYCODE_ENTER, so the
                // keyboard's done key or a hardware enter key submits.
                if ((id == 6) || ((keyEvent != null) && (keyEvent.getKeyCode() == 66)))
                {
                    return submitLogin();
                }

                return false;
            }
        });
        Button signInButton = (android.widget.Button)findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                submitLogin();
            }
        });

        boolean keystore_ok = true;
        // Below API 23 a round trip through KeystoreCipher must give back the test text; if it
        // does not, saved logins are turned off: the remember switch and its label are hidden and
        // savedLogin is "".
        if (Build.VERSION.SDK_INT < 23)
        {
            KeystoreCipher fsc = new KeystoreCipher(appContext);
            String test_val = "This is a test";
            String ciphertext = fsc.encryptString(test_val);
            String cleartext = fsc.decryptString(ciphertext);
            keystore_ok = (cleartext != null) && (cleartext.equals(test_val));
        }

        SwitchCompat toggle1 = (SwitchCompat)findViewById(R.id.remember_switch);
        TextView text2 = (TextView)findViewById(R.id.remember_label);
        final boolean local_ok = keystore_ok;

        if (keystore_ok)
        {
            savedLogins = AppStorage.getSavedLoginIds(this);
            if (savedLogins.size() > 0)
            {
                savedLogin = ((String)savedLogins.get(0));
            }
            // Turning the switch on may show the fingerprint icon; turning it off wipes the stored
            // password, login id and preference.
            toggle1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        onFingerprintEnabled();
                    }
                    else
                    {
                        clearFingerprintCredentials();
                    }
                }
            });
            text2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    SwitchCompat toggle1 = (SwitchCompat)findViewById(R.id.remember_switch);
                    toggle1.setChecked(!toggle1.isChecked());
                }
            });
        }
        else
        {
            savedLogin = "";
            toggle1.setVisibility(View.INVISIBLE);
            toggle1.setChecked(false);
            text2.setVisibility(View.INVISIBLE);
        }
        // A saved id turns the switch on and shows a masked copy in the field; the watcher sets
        // savedLogin to "" once the text differs from that copy, so typing another id stops the
        // stored one from being sent.
        if ((savedLogin != null) && (savedLogin.length() > 0))
        {
            toggle1.setChecked(true);
            String tmp = UiUtils.maskString(savedLogin, 3, '*');
            usernameField.setText(tmp);
            lastUsername = tmp;
            usernameField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged (Editable s)
                {
                }

                @Override
                public void beforeTextChanged (CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged (CharSequence s, int start, int before, int count)
                {
                    if (!lastUsername.equals(s.toString()))
                    {
                        savedLogin = "";
                    }
                }
            });
        }
        else
        {
            savedLogin = "";
        }
        usernameField.clearFocus();
        SharedData app_shared = (SharedData) getApplication();
        ((TextView)findViewById(R.id.version_text)).setText("v" + app_shared.getVersionName());
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE)
        {
            int delay = 500;
            new Handler().postDelayed(new Runnable()
            {
                public void run ()
                {
                }
            }, delay);
        }
        // Restore the feed data and time saved in onSaveInstanceState()
        if (savedInstanceState != null)
        {
            SimpleDateFormat date_fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try
            {
                // getSerializable returns null when no date was saved, and a failing cast also
                // falls back to null; either makes onResume fetch the feed.
                lastFeedTime = ((Date)savedInstanceState.getSerializable("SavedAppConfigDate"));
            }
            catch (Exception ex)
            {
                lastFeedTime = null;
            }
            feedXml = savedInstanceState.getString("SavedAppConfigXML");
            // A restored feed is rendered at once, so links appear without waiting for the
            // network.
            if ((feedXml != null) && (feedXml.length() > 0))
            {
                processFeed(feedXml);
            }
        }

        if (Build.VERSION.SDK_INT >= 28)
        {
            creditUnionName = getResources().getString(R.string.biometric_name);
        }
        else
        {
            creditUnionName = getResources().getString(R.string.fingerprint_name);
        }

        fingerprintEnabled = canUseFingerprint();
        // The icon and its click handling need both biometric support and working key storage;
        // otherwise the icon is hidden.
        if ((fingerprintEnabled) && (local_ok))
        {
            setFingerprintClickListener();
            showLoginIcon();
        }
        else
        {
            hideLoginIcon();
        }
    }


    @Override
    public View onCreateView (View parent, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(parent, name, context, attrs);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }


    /**
     * FLAG_SECURE is set while paused, so the window content is kept out of screenshots and the
     * recent-apps preview; both dialogs are dismissed and dropped so none outlives the window.
     */
    @Override
    protected void onPause ()
    {
        super.onPause();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (currentDialog != null)
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
        if (messageDialog != null)
        {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }


    /**
     * Refetches the feed when none has loaded or it is over an hour old, shows any error message
     * left in SharedData (such as the one LoginTask leaves before restarting this activity),
     * resets the session while keeping the app feed, restores the sign-in controls and then tries
     * biometric sign-in.
     */
    @Override
    protected void onResume ()
    {
        super.onResume();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Date current = new Date();

        if ((lastFeedTime == null) ||
                (((current.getTime() - lastFeedTime.getTime()) / 1000) > 3600))
        {
            feedTask = new FeedTask();
            feedTask.execute();
        }
        SharedData app_shared = (SharedData) getApplication();

        String error_message = app_shared.getErrorMessage();
        // Shown once, since the message is reset to "" right after the dialog opens.
        if ((error_message != null) && (error_message.length() > 0))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.close_label), new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    currentDialog = null;
                }
            });

            View messageView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
            ((TextView)messageView.findViewById(R.id.dialog_title)).setText("Error");
            ((ImageView)messageView.findViewById(R.id.dialog_icon)).setBackgroundResource(R.drawable.ic_error);
            ((TextView)messageView.findViewById(R.id.dialog_message)).setText(error_message);

            builder.setView(messageView);
            currentDialog = builder.show();
            app_shared.setErrorMessage("");
        }
        ((ProgressBar)findViewById(R.id.login_progress)).setVisibility(View.INVISIBLE);
        // The app feed is read before clearSession and written back after it, keeping the same
        // feed across the reset.
        String session_id = app_shared.getAppFeed();
        app_shared.clearSession();
        app_shared.setAppFeed(session_id);
        ((Button)findViewById(R.id.sign_in_button)).setVisibility(View.VISIBLE);

        if (fingerprintEnabled)
            showLoginIcon();
        // Runs on every resume, so coming back to the screen with a stored password and preference
        // "yes" opens the biometric prompt again.
        tryFingerprintLogin();
    }


    /**
     * Saves the feed XML and its load time so onCreate can rebuild the links without a download;
     * the Date goes in as a Serializable and is read back with getSerializable.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("SavedLogin", savedLogin);
        savedInstanceState.putString("SavedAppConfigXML", this.feedXml);
        savedInstanceState.putSerializable("SavedAppConfigDate", this.lastFeedTime);
    }


    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        return true;
    }
}
