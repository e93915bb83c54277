/*
 * Runs the settings screen: a main page and an app-settings page that share one layout and are
 * swapped by visibility, plus a biometric-login switch backed by the stored preference
 * using_fingerprints. onResume checks whether the device can use biometric login. If it can, it
 * shows the switch row and syncs the switch from the preference; if not, it clears the stored
 * login password. The switch is not clickable, so tapping its row opens a non-cancelable
 * confirmation dialog whose buttons either change the preference or put the switch back. Back and
 * save use recreate to leave the app-settings page.
 */
package com.cydalor.cydalor_core;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {
    /**
     * Result of the last capability check in onResume; it decides whether the switch is synced or
     * the stored password is cleared.
     */
    private boolean fingerprintAvailable;
    /**
     * Set by both confirmation dialogs so onPause can dismiss whichever is showing; their button
     * handlers null it.
     */
    private AlertDialog enableDialog;
    private AlertDialog disableDialog;
    Context context;
    private ArrayList pendingItems = new ArrayList();
    /**
     * Label inserted into the dialog and row texts; it is chosen in onCreate by SDK level and read
     * only after that.
     */
    private String biometricLabel = null;

    /**
     * Returns true only on API 23 or later, with a secure lock screen, at least one of
     * USE_BIOMETRIC or USE_FINGERPRINT granted, and either BiometricManager reporting success or
     * the fingerprint hardware feature present. It uses this.context, which onCreate sets before
     * onResume calls this method.
     */
    private boolean canUseBiometricLogin() {
        boolean retVal = false;

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(
                            Context.KEYGUARD_SERVICE);
            PackageManager packageManager =
                    this.getPackageManager();

            // A device without a secure lock screen fails here, so onResume clears any stored
            // password, for example after the user removes the screen lock.
            if (!keyguardManager.isKeyguardSecure()) {
                return false;
            }

            int perm1 = ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.USE_BIOMETRIC");
            int perm2 = ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.USE_FINGERPRINT");

            if (perm1 != PackageManager.PERMISSION_GRANTED
                    && perm2 !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            // The hardware-feature check runs when BiometricManager does not report success, so a
            // device with a fingerprint sensor counts as capable even when canAuthenticate fails.
            if (BiometricManager.from(this.context).canAuthenticate(255)
                    == BiometricManager.BIOMETRIC_SUCCESS) {
                retVal = true;
            } else if (packageManager.hasSystemFeature(
                    PackageManager.FEATURE_FINGERPRINT)) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Sets the preference to no, removes the stored login password and unchecks the switch; a
     * failure while clearing is ignored, so the preference and switch still change.
     */
    protected void disableBiometricLogin() {
        AppStorage.accessPref(this, "set",
                "using_fingerprints", "no");

        try {
            AppStorage.accessLoginPass(this,
                    "clear", null);
        } catch (Exception ex) {
            // Ignored.
        }

        final SwitchCompat fingerprintSwitch =
                (SwitchCompat) this.findViewById(
                        R.id.fingerprintSwitch);
        fingerprintSwitch.setChecked(false);
    }

    /**
     * Only sets the preference and checks the switch; no password is stored here.
     */
    protected void enableBiometricLogin() {
        AppStorage.accessPref(this, "set",
                "using_fingerprints", "yes");

        final SwitchCompat fingerprintSwitch =
                (SwitchCompat) this.findViewById(
                        R.id.fingerprintSwitch);
        fingerprintSwitch.setChecked(true);
    }

    /**
     * Treats the switch as the current state: checked means login is on, so the disable dialog is
     * shown. Because onResume makes the switch non-clickable, this row click is the user's only
     * way to change it.
     */
    protected void toggleBiometricLogin() {
        final SwitchCompat fingerprintSwitch =
                (SwitchCompat) this.findViewById(
                        R.id.fingerprintSwitch);

        if (fingerprintSwitch.isChecked()) {
            this.showDisableDialog();
        } else {
            this.showEnableDialog();
        }
    }

    protected void showDisableDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // Not cancelable, so the dialog ends only through a button or the dismiss in onPause.
        builder.setCancelable(false);

        builder.setPositiveButton(
                getResources().getString(
                        R.string.turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        disableBiometricLogin();
                        dialog.dismiss();

                        enableDialog = null;
                    }
                });

        builder.setNegativeButton(
                getResources().getString(
                        R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // Cancel keeps login on, so the switch is set back to checked.
                        final SwitchCompat fingerprintSwitch =
                                (SwitchCompat)
                                        findViewById(
                                                R.id.fingerprintSwitch);
                        fingerprintSwitch.setChecked(true);

                        dialog.dismiss();

                        enableDialog = null;
                    }
                });

        LayoutInflater layoutInflater =
                LayoutInflater.from(this);
        View view =
                layoutInflater.inflate(
                        R.layout.message_dialog,
                        null);

        TextView tv;

        tv = (TextView) view.findViewById(
                R.id.dialog_title);
        // biometric_dialog_title is a format string that takes the label as its only argument.
        tv.setText(String.format(getResources().getString(
                        R.string.biometric_dialog_title),
                this.biometricLabel));

        tv = (TextView) view.findViewById(
                R.id.dialog_message);
        // %1$s appears several times but refers to the single argument, so every occurrence gets
        // the same label.
        tv.setText(String.format("Clicking TURN OFF will " +
                        "turn off %1$s login.\n\n" +
                        "You will no longer be able " +
                        "to log in using the " +
                        "%1$s feature of your " +
                        "phone.\n\n" +
                        "Your stored, encrypted " +
                        "password information will be " +
                        "removed.\n\n" +
                        "To turn this feature back on " +
                        "please return to the Device " +
                        "Settings menu.",
                this.biometricLabel));

        ImageView iv = (ImageView) view.findViewById(
                R.id.dialog_icon);
        iv.setAlpha(0.46f);
        iv.setBackgroundResource(
                R.drawable.ic_fingerprint);

        builder.setView(view);

        // Stored in the same field that showEnableDialog uses, which onPause dismisses.
        this.enableDialog = builder.show();
    }

    protected void showEnableDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setPositiveButton(
                getResources().getString(
                        R.string.turn_on),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        enableBiometricLogin();
                        dialog.dismiss();

                        enableDialog = null;
                    }
                });

        builder.setNegativeButton(
                getResources().getString(
                        R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // Cancel leaves login off, so the switch goes back to unchecked.
                        final SwitchCompat fingerprintSwitch =
                                (SwitchCompat)
                                        findViewById(
                                                R.id.fingerprintSwitch);
                        fingerprintSwitch.setChecked(false);

                        dialog.dismiss();

                        enableDialog = null;
                    }
                });

        LayoutInflater layoutInflater =
                LayoutInflater.from(this);
        View view =
                layoutInflater.inflate(
                        R.layout.message_dialog,
                        null);

        TextView tv;

        tv = (TextView) view.findViewById(
                R.id.dialog_title);
        tv.setText(String.format(getResources().getString(
                        R.string.biometric_dialog_title),
                this.biometricLabel));

        tv = (TextView) view.findViewById(
                R.id.dialog_message);
        tv.setText(String.format("Using %1$s login will " +
                        "store your password, safely " +
                        "encrypted, to be used during " +
                        "%1$s login.\n\n" +
                        "Clicking TURN ON will turn on " +
                        "%1$s login.\n\n" +
                        "This will allow you to log in " +
                        "using the %1$s feature of " +
                        "your phone.\n\n" +
                        "Your password will be saved " +
                        "at your next successful login.\n\n" +
                        "To turn off this feature " +
                        "please return to the Device " +
                        "Settings menu.",
                biometricLabel));

        ImageView iv = (ImageView) view.findViewById(
                R.id.dialog_icon);
        iv.setAlpha(0.46f);
        iv.setBackgroundResource(
                R.drawable.ic_fingerprint);

        builder.setView(view);

        this.enableDialog = builder.show();
    }

    @Override
    public void onBackPressed() {
        // The page title shows which page is open. The main settings title means back closes the
        // activity; any other title means the app-settings page is open, and recreate rebuilds the
        // activity from its layout, undoing the page swap made by onClickLinkMoreHandler.
        TextView titleText = (TextView) findViewById(
                R.id.pageTitle);

        String title =
                getResources().getString(
                        R.string.settings_title);

        if (titleText.getText().toString().equals(title)) {
            this.finish();
        } else {
            this.recreate();
        }
    }

    /**
     * Shared click handler for the settings links, dispatched on the clicked view's id; ids not
     * listed do nothing.
     */
    public void onClickLinkMoreHandler(View pView) {
        int id = pView.getId();

        if (id == R.id.appSettingsLink) {
            ScrollView pgLay = (ScrollView)
                    this.findViewById(
                            R.id.settingsPage);
            pgLay.setVisibility(View.GONE);
            pgLay = (ScrollView)
                    this.findViewById(
                            R.id.appSettingsPage);
            pgLay.setVisibility(View.VISIBLE);

            TextView tv = (TextView)
                    this.findViewById(
                            R.id.pageTitle);
            // onBackPressed compares this title against settings_title, so this text change is
            // what marks the app-settings page as open.
            tv.setText(getResources().getString(
                    R.string.app_settings_title));

            CheckBox cb = (CheckBox)
                    this.findViewById(
                            R.id.portraitCheckBox);
            String screenMode = AppStorage
                    .getScreenMode(this);
            // The checkbox mirrors the stored screen mode; only the value portrait checks it.
            cb.setChecked(screenMode.equals("portrait"));
        } else if (id == R.id.fingerprintRow) {
            this.toggleBiometricLogin();
        } else if (id == R.id.deleteSavedLink) {
            Intent intent = new Intent(this,
                    DeleteSavedActivity.class);
            // The extra key is the app's intent prefix plus .confirmAction, with the value login
            // passed to DeleteSavedActivity.
            intent.putExtra(getString(R.string.intent_prefix)
                    + ".confirmAction", "login");
            startActivity(intent);
        } else if (id == R.id.resetHelpLink) {
            AppStorage.clearNavHelpFlags(this);
            Toast.makeText(this,
                    "Help aids have been reset.",
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.rateAppLink) {
            String appPackageName = getApplicationContext().getPackageName();
            try {
                // The market URI opens the store listing for this app's package; if no app can
                // handle it, startActivity throws and only a short toast is shown.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            }
            catch (Exception ex) {
                Toast.makeText(this.context, "Unable to launch Google Play Store", Toast.LENGTH_SHORT).show();
            }

            // Both custom toasts are shown whether or not the store opened; the second is offset
            // 150 pixels below the vertical centre so the two are stacked.
            Toast toastTop = new Toast(getApplicationContext());
            TextView txtTop = new TextView(getApplicationContext());

            txtTop.setText("For support help please" +
                    " contact the Credit Union directly" +
                    " or by using the developer contact.");
            txtTop.setBackgroundColor(ContextCompat
                            .getColor(this.context,
                    R.color.toast_background));
            txtTop.setTextColor(ContextCompat
                    .getColor(this.context,
                    R.color.toast_text));
            txtTop.setTextSize(24);
            txtTop.setPadding(10, 20, 10, 20);
            toastTop.setView(txtTop);
            toastTop.setDuration(Toast.LENGTH_LONG);
            toastTop.setGravity(Gravity.CENTER_VERTICAL,
                    0, 0);
            toastTop.show();

            Toast toastBottom = new Toast(getApplicationContext());
            TextView txtBottom = new TextView(getApplicationContext());

            txtBottom.setText("Please help us out with" +
                    " a good rating.");
            txtBottom.setBackgroundColor(ContextCompat
                            .getColor(this.context,
                            R.color.toast_background));
            txtBottom.setTextColor(ContextCompat
                    .getColor(this.context,
                            R.color.toast_text));
            txtBottom.setTextSize(24);
            txtBottom.setPadding(10, 20, 10, 20);
            toastBottom.setView(txtBottom);
            toastBottom.setDuration(Toast.LENGTH_LONG);
            toastBottom.setGravity(Gravity.CENTER_VERTICAL,
                    0, 150);
            toastBottom.show();
        }
    }

    /**
     * Saves portrait when the box is checked and any otherwise, switches back to the main page,
     * and then recreates the activity so the screen is rebuilt after the change.
     */
    public void onClickSaveAppSettings(View pView) {
        CheckBox cb =
                (CheckBox) this.findViewById(
                        R.id.portraitCheckBox);
        String mode = cb.isChecked() ? "portrait" : "any";
        AppStorage.setScreenMode(this, mode);

        ScrollView pgLay = (ScrollView)
                this.findViewById(R.id.appSettingsPage);
        pgLay.setVisibility(View.GONE);

        pgLay = (ScrollView)
                this.findViewById(R.id.settingsPage);
        pgLay.setVisibility(View.VISIBLE);

        Toast.makeText(this,
                "Settings updated",
                Toast.LENGTH_SHORT).show();

        this.recreate();
    }

    @Override
    protected void onCreate(Bundle pState) {
        super.onCreate(pState);
        this.setContentView(R.layout.activity_settings);
        // Set before onResume runs, which canUseBiometricLogin depends on.
        this.context = this;

        this.setupDrawer("settings");

        // SDK 28 and later pick biometric_name and older releases fingerprint_name; the label
        // feeds every dialog and row text.
        if (Build.VERSION.SDK_INT >= 28) {
            this.biometricLabel = getResources().getString(
                    R.string.biometric_name);
        } else {
            this.biometricLabel = getResources().getString(
                    R.string.fingerprint_name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A confirmation dialog never survives a pause. Since no button ran, the preference is
        // unchanged, and onResume resyncs the switch from it.
        if (this.enableDialog != null) {
            this.enableDialog.dismiss();
            this.enableDialog = null;
        }

        if (this.disableDialog != null) {
            this.disableDialog.dismiss();
            this.disableDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedData app = (SharedData) this.getApplication();
        app.updateLastActive();

        try {
            // An exception anywhere in the check or the row setup is treated as unsupported: it
            // shows a toast naming the feature and falls into the password-clearing branch below.
            this.fingerprintAvailable =
                    this.canUseBiometricLogin();

            if (this.fingerprintAvailable) {
                final SwitchCompat fingerprintSwitch =
                        (SwitchCompat)
                                this.findViewById(R.id.fingerprintSwitch);
                // Made non-clickable so taps reach the row handler and its confirmation dialog
                // instead of flipping the switch directly.
                fingerprintSwitch.setClickable(false);

                LinearLayout lay = (LinearLayout)
                        this.findViewById(R.id.fingerprintRow);
                lay.setVisibility(View.VISIBLE);
                lay = (LinearLayout)
                        this.findViewById(R.id.fingerprintInfoRow);
                lay.setVisibility(View.VISIBLE);

                TextView tv = (TextView)
                        this.findViewById(R.id.fingerprintLabel);
                String txt = String.format(
                        getResources().getString(
                                R.string.biometric_login_label),
                        biometricLabel);
                tv.setText(txt);
            }
        }
        catch (Exception ex) {
            this.fingerprintAvailable = false;
            String str = getResources().getString(
                    R.string.app_name);
            Toast.makeText(this,
                    String.format(str + " %s feature is not supported",
                            this.biometricLabel),
                    Toast.LENGTH_LONG)
                    .show();
        }

        if (this.fingerprintAvailable) {
            // The switch is checked only when the stored value is exactly yes; the empty default
            // or no leaves it unchecked.
            String usingFingerprints = AppStorage.accessPref(this,
                    "get", "using_fingerprints", "");
            final SwitchCompat fingerprintSwitch =
                    (SwitchCompat)
                            this.findViewById(R.id.fingerprintSwitch);
            fingerprintSwitch.setChecked(
                    usingFingerprints.equals("yes"));
        }
        else {
            // Without biometric support, the stored login password is cleared on every resume, for
            // example after the screen lock is removed; failures are ignored.
            try {
                AppStorage.accessLoginPass(this,
                        "clear", null);
            } catch (Exception ex) {
                // Ignored.
            }
        }
    }
}
