/*
 * Hosts a remote-deposit fragment in R.id.fragment_container, configured from the JSON string in
 * the ".parameters" extra. onCreate sets the toolbar title from rdcSettings.title when it is
 * non-empty, else from the ".title" extra. Only on a fresh start does it merge rdcSettings (or
 * defaults), accountSettings without selectedAccount, and a fixed uiSchema of color resource ids
 * into one object for RdcConfigParser.buildFragment. onResume checks the session timeout and sends
 * the user to LoginActivity once the time since the last activity reaches the configured limit.
 */
package com.cydalor.cydalor_core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Date;

import org.json.JSONObject;

import rdc.config.RdcConfigParser;

public class DepositSSOActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_sso);

        // Extract title and parameters JSON
        Intent intent = getIntent();
        String title = intent.getStringExtra(getString(R.string.intent_prefix) + ".title");
        String parametersJson = intent.getStringExtra(getString(R.string.intent_prefix) + ".parameters");

        // This first parse only looks for the title; a parse error, a missing "rdcSettings" or a
        // missing "title" key leaves the extra's title.
        try {
            JSONObject paramsObject = new JSONObject(parametersJson);

            if (paramsObject.has("rdcSettings")) {
                JSONObject rdcSettings = paramsObject.getJSONObject("rdcSettings");
                String extractedTitle = rdcSettings.getString("title");
                // An empty rdcSettings title doesn't replace the extra's value.
                if (extractedTitle.length() > 0) {
                    title = extractedTitle;
                }
            }
        } catch (Exception e) {
            // If title isn't in params, fall back to default
        }

        setToolbarTitle(title);
        setupActionBar();

        context = this;

        SharedData app = (SharedData) getApplication();
        app.ensureInitialized();

        // Skipped when state is restored, because the fragment manager restores the fragment added
        // earlier; adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            JSONObject rdc_settings;
            try {

                JSONObject parameters = new JSONObject(parametersJson);

                if (parameters.has("rdcSettings")) {
                    rdc_settings = parameters.getJSONObject("rdcSettings");
                    // A missing "testMode" is false, as in the defaults below.
                    Boolean testMode = rdc_settings.optBoolean("testMode");
                    // When testMode is true, debugMode is forced on too; otherwise both keys are
                    // left as the caller sent them.
                    if (testMode) {
                        rdc_settings.put("testMode", true);
                        rdc_settings.put("debugMode", true);
                    }
                    // The resolved title replaces any title rdcSettings carried, and endorsement
                    // usability warnings are switched on in both branches.
                    rdc_settings.put("title", title);
                    rdc_settings.put("enableEndorsementUsabilityWarnings",true);
                } else {
                    // Without rdcSettings a default block is used, with test and debug modes off
                    // and a fixed server URL.
                    rdc_settings = new JSONObject();
                    rdc_settings.put("title", title);
                    rdc_settings.put("testMode", false);
                    rdc_settings.put("serverURL", "https://www.member-data.com");
                    rdc_settings.put("debugMode", false);
                    rdc_settings.put("enableEndorsementUsabilityWarnings",true);
                }
                JSONObject account_settings;

                if (parameters.has("accountSettings")) {
                    account_settings = parameters.getJSONObject("accountSettings");
                    // selectedAccount is removed from the caller's account settings before they
                    // reach the fragment.
                    account_settings.remove("selectedAccount");
                } else {
                    account_settings = new JSONObject();
                }

                // Values are color resource ids, not colors, so the fragment takes the app's own
                // palette; the link color reuses colorPrimary.
                JSONObject ui_schema = new JSONObject();
                ui_schema.put("showColorThumbs", true);
                ui_schema.put("showAnimations", true);
                ui_schema.put("colorPrimaryResourceId", R.color.colorPrimary);
                ui_schema.put("colorPrimaryDarkResourceId", R.color.colorPrimaryDark);
                ui_schema.put("colorAccentResourceId", R.color.colorAccent);
                ui_schema.put("colorOnPrimaryResourceId", R.color.colorOnPrimary);
                ui_schema.put("colorTextPrimaryResourceId", R.color.colorTextPrimary);
                ui_schema.put("colorTextSecondaryResourceId", R.color.colorTextSecondary);
                ui_schema.put("colorTextLinkResourceId", R.color.colorPrimary);
                ui_schema.put("colorValueResourceId", R.color.colorValue);
                ui_schema.put("colorErrorResourceId", R.color.colorError);
                ui_schema.put("colorWarningResourceId", R.color.colorWarning);
                ui_schema.put("colorSuccessResourceId", R.color.colorSuccess);
                ui_schema.put("colorBarLabelResourceId", R.color.colorBarLabel);
                ui_schema.put("colorBarButtonResourceId", R.color.colorBarButton);
                ui_schema.put("colorSectionHeaderLabelResourceId", R.color.colorSectionHeaderLabel);
                ui_schema.put("colorSectionHeaderBackgroundResourceId", R.color.colorSectionHeaderBackground);
                ui_schema.put("colorBadgeBackgroundResourceId", R.color.colorBadgeBackground);
                ui_schema.put("colorBadgeTextResourceId", R.color.colorBadgeText);
                ui_schema.put("colorPopoverTintResourceId", R.color.colorPopoverTint);
                ui_schema.put("colorPopoverButtonTintResourceId", R.color.colorPopoverButtonTint);
                ui_schema.put("colorPopoverLabelTintResourceId", R.color.colorPopoverLabelTint);
                ui_schema.put("colorBackgroundSecondaryResourceId", R.color.colorBackgroundSecondary);

                JSONObject parameters_combined = new JSONObject();
                parameters_combined.put("rdcSettings", rdc_settings);
                parameters_combined.put("uiSchema", ui_schema);
                parameters_combined.put("accountSettings", account_settings);

                // If buildFragment returns null nothing is added and the container stays empty; an
                // exception anywhere in this block is printed and no fragment is added.
                Fragment fragment = RdcConfigParser.buildFragment(this, parameters_combined);
                if (fragment != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, fragment);
                    transaction.commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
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

    /**
     * Treats the session as expired when whole seconds since the last active time reach the limit;
     * integer division turns 299,999 ms into 299, so with a 300-second limit that stays signed in
     * and 300,000 ms does not.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SharedData app = (SharedData)getApplication();
        app.ensureInitialized();
        // check timeout
        Date endTime = new Date(System.currentTimeMillis());
        Date loginTime = app.getLastActiveTime();
        long diffInMillis = endTime.getTime() - loginTime.getTime();
        long diffInSeconds = diffInMillis/1000L;
        int timeoutSeconds = app.getTimeoutSeconds();
        if (diffInSeconds >= timeoutSeconds) {
            String message = getString(R.string.session_timeout_message);
            // The timeout message goes both to SharedData and to the DisplayErrorMessage extra for
            // LoginActivity.
            app.setErrorMessage(message);
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra(getString(R.string.intent_prefix) + ".DisplayErrorMessage", message);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }
}
