/*
 * Shows which login data is saved on this device and lets the user remove it: the saved user id,
 * remembered-device data, the saved password and the biometric-login preference. onCreate first
 * checks for an active session and otherwise sends the user to LoginActivity with an error. It
 * then queries AppStorage for each kind of data and reveals the matching layout area, or a
 * "nothing saved" area when none apply. onClickDeleteSaved turns a button id into a confirmation
 * dialog; confirming clears the matching AppStorage entries and relaunches the activity so
 * onCreate re-reads storage. The open dialog is kept in a field so onPause can dismiss it.
 */
package com.cydalor.cydalor_core;


import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DeleteSavedActivity extends BaseActivity
{
    /**
     * The confirmation dialog currently on screen, or null; onPause dismisses and clears it.
     */
    private AlertDialog dialog = null;

    /**
     * The clicked view's id selects the dialog title, message and confirm label; any id not listed
     * gets a toast instead of a dialog. btnId is never reassigned, so the positive-button listener
     * below can capture it.
     */
    public void onClickDeleteSaved(View v) {
        int btnId = v.getId();
        String dialogTitle = "";
        String dialogMessage = "";
        // Defaults to the delete label; the forget and stop-biometric branches override it.
        String okButtonText = getResources().getString(R.string.delete_label);
        boolean validRequest = false;
        if (btnId == R.id.removeUserButton) {
            dialogTitle = getResources().getString(R.string.delete_user_title);
            dialogMessage = "Are you sure you want to delete the saved User?";
            validRequest = true;
        }
        else if (btnId == R.id.forgetDeviceButton) {
            dialogTitle = getResources().getString(R.string.forget_device_title);
            okButtonText = getResources().getString(R.string.forget_label);
            dialogMessage = "Are you sure you want to forget this device?";
            validRequest = true;
        }
        else if (btnId == R.id.removePasswordButton) {
            dialogTitle = getResources().getString(R.string.delete_password_title);
            dialogMessage = "Are you sure you want to delete the saved password?";
            validRequest = true;
        }
        else if (btnId == R.id.stopBiometricButton) {
            String biometricString = "";
            // API level 28 and above use the biometric wording, older levels the fingerprint
            // wording; onCreate makes the same choice so the screen and dialog match.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                biometricString = getResources().getString(R.string.biometric_name);
            } else {
                biometricString = getResources().getString(R.string.fingerprint_name);
            }
            // stop_biometric_title must contain one %s, which receives the biometric or
            // fingerprint name.
            dialogTitle = String.format(getResources().getString(R.string.stop_biometric_title), biometricString);
            dialogMessage = String.format("Are you sure you want to stop using %s login? This will also delete the saved password.", biometricString);
            okButtonText = getResources().getString(R.string.stop_biometric);
            validRequest = true;
        }
        else {
            // The trailing ": " matters because the toast joins title and message, giving "Unknown
            // request: Please try again."
            dialogTitle = "Unknown request: ";
            dialogMessage = "Please try again.";
            validRequest = false;
        }

        if (validRequest) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Back press and outside touches won't close the dialog, so only its two buttons (or
            // onPause) end it.
            builder.setCancelable(false);
            builder.setNegativeButton(getResources().getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedData shared = (SharedData) getApplication();
                    int delBtnId = btnId;
                    if (delBtnId == R.id.removeUserButton) {
                        AppStorage.clearLoginId(shared);
                    }
                    else if (delBtnId == R.id.forgetDeviceButton) {
                        // Both the MFA key and the device cookie are cleared, keyed by the
                        // session's login id rather than the saved id shown in the user area.
                        AppStorage.clearMfaKey(shared, shared.getLoginId());
                        AppStorage.removeDeviceCookie(shared, shared.getLoginId());
                    }
                    else if (delBtnId == R.id.removePasswordButton) {
                        // A failure is ignored, so the activity still relaunches and shows
                        // whatever remains saved.
                        try {
                            AppStorage.accessLoginPass(shared, "clear", null);
                        }
                        catch (Exception e) {
                        }
                    }
                    else if (delBtnId == R.id.stopBiometricButton) {
                        try {
                            // The preference and the password are cleared in separate try blocks,
                            // so a failure on the first still lets the second run.
                            AppStorage.accessPref(shared, "clear", "using_fingerprints", null);
                        }
                        catch (Exception e) {
                        }
                        try {
                            AppStorage.accessLoginPass(shared, "clear", null);
                        }
                        catch (Exception e) {
                        }
                    }
                    // Restart the activity so the screen shows what is still saved
                    Intent intent = getIntent();
                    finish();
                    // The intent that launched this screen is reused, so the new instance gets the
                    // same extras.
                    startActivity(intent);
                }
            });
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the builder attaches it via setView.
            View layout = inflater.inflate(R.layout.message_dialog, null);
            TextView dialogHeaderView = (TextView) layout.findViewById(R.id.dialog_title);
            dialogHeaderView.setText(dialogTitle);
            ImageView dialogImageView = (ImageView) layout.findViewById(R.id.dialog_icon);
            // Resource 0 removes any background, so this dialog shows no icon.
            dialogImageView.setBackgroundResource(0);
            TextView dialogTextView = (TextView) layout.findViewById(R.id.dialog_message);
            dialogTextView.setText(dialogMessage);
            builder.setView(layout);
            // show() returns the dialog, which is kept so onPause can dismiss it.
            dialog = builder.show();
        }
        else {
            Context context = getApplicationContext();
            CharSequence text = dialogTitle + dialogMessage;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_saved);
        setToolbarTitle(null);
        SharedData shared = (SharedData) getApplication();
        shared.updateLastActive();
        // No session start means no valid session: the error (with " (405)" appended) is stored in
        // SharedData and passed to LoginActivity, and the early return skips filling any area.
        if (shared.getSessionStart() == null) {
            String badSessionText = getString(R.string.session_error);
            String errMsg = badSessionText + " (405)";
            shared.setErrorMessage(errMsg);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", errMsg);
            // CLEAR_TOP clears activities above an existing LoginActivity in the task instead of
            // stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Set by each area that becomes visible; if it is still false at the end, the "nothing
        // saved" area is shown.
        boolean havePrefs = false;
        String loginId = null;
        // Only the first saved id is shown; for a list [a, b] the message names a, and a null or
        // empty list leaves loginId null and the area hidden.
        ArrayList<String> list = AppStorage.getSavedLoginIds(shared);
        if (list != null && list.size() > 0) {
            loginId = list.get(0);
        }
        if (loginId != null && loginId.length() > 0) {
            havePrefs = true;
            LinearLayout areaLayout = (LinearLayout) findViewById(R.id.savedUserArea);
            areaLayout.setVisibility(View.VISIBLE);
            String message = String.format("Select 'Remove User' to remove the saved User '%s' from this device.", loginId);
            TextView textView = (TextView) findViewById(R.id.savedUserText);
            textView.setText(message);
        }

        String storedCookie = "";
        // The device area appears if an MFA key exists for the session login id; only when that is
        // empty does it fall back to the device cookie, and both branches set the same text.
        storedCookie = AppStorage.getMfaKey(shared, shared.getLoginId());
        if (storedCookie.length() > 0) {
            havePrefs = true;
            LinearLayout areaLayout = (LinearLayout) findViewById(R.id.deviceArea);
            areaLayout.setVisibility(View.VISIBLE);
            String message = String.format("Select 'Forget' to remove the remembered device information from this device. Only information for '%s' will be removed.", shared.getLoginId());
            TextView textView = (TextView) findViewById(R.id.deviceText);
            textView.setText(message);
        } else {
            storedCookie = AppStorage.getDeviceCookie(shared, shared.getLoginId());
            if (storedCookie.length() > 0) {
                havePrefs = true;
                LinearLayout areaLayout = (LinearLayout) findViewById(R.id.deviceArea);
                areaLayout.setVisibility(View.VISIBLE);
                String message = String.format("Select 'Forget' to remove the remembered device information from this device. Only information for '%s' will be removed.", shared.getLoginId());
                TextView textView = (TextView) findViewById(R.id.deviceText);
                textView.setText(message);
            }
        }

        String authToken = "";
        // Any exception leaves authToken empty, which keeps the password area hidden.
        try { authToken = AppStorage.accessLoginPass(shared, "get", null); } catch (Exception e) {}
        if (authToken.length() > 0) {
            havePrefs = true;
            LinearLayout areaLayout = (LinearLayout) findViewById(R.id.passwordArea);
            areaLayout.setVisibility(View.VISIBLE);
            // This message names the saved id from the list above, not the session login id.
            String message = String.format("Select 'Remove Password' to remove the saved password for User '%s' from this device.", loginId);
            TextView textView = (TextView) findViewById(R.id.passwordText);
            textView.setText(message);
        }

        boolean usingBio = false;
        // Only the exact value "yes" counts; the "" default or an exception gives false.
        try { usingBio = AppStorage.accessPref(shared, "get", "using_fingerprints", "").equals("yes"); } catch (Exception e) {}
        if (usingBio) {
            String bioName = "";
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                bioName = getResources().getString(R.string.biometric_name);
            } else {
                bioName = getResources().getString(R.string.fingerprint_name);
            }
            havePrefs = true;
            LinearLayout areaLayout = (LinearLayout) findViewById(R.id.biometricArea);
            areaLayout.setVisibility(View.VISIBLE);
            TextView userView = (TextView) findViewById(R.id.biometricTitle);
            userView.setText( String.format(getString(R.string.stop_biometric_title), bioName) );
            String message = String.format("Select '%s' to stop using the %s login feature. This will also delete the saved password.", getString(R.string.stop_biometric), bioName);
            TextView textView = (TextView) findViewById(R.id.biometricText);
            textView.setText(message);
        }
        
        // This message names the session login id, since no saved id may exist.
        if (!havePrefs) {
            LinearLayout areaLayout = (LinearLayout) findViewById(R.id.nothingSavedArea);
            areaLayout.setVisibility(View.VISIBLE);
            String message = String.format("There is nothing saved for User '%s' on this device.", shared.getLoginId());
            TextView textView = (TextView) findViewById(R.id.nothingSavedText);
            textView.setText(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu that the superclass set up.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismissing here keeps the non-cancelable dialog from outliving the paused activity; this
        // also runs on the relaunch after a confirmed delete.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onResume()
    {
        // The dismissed dialog is not restored, so after returning the user must tap the button
        // again.
        super.onResume();
    }
}
