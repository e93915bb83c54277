/*
 * Copies a JSON configuration into two shared singletons, DepositModel for deposit and account
 * settings and ThemeColors for appearance, and then hands back a new DepositFragment.
 * buildFragment is the entry point: it applies the optional "rdcSettings" section, then the
 * required "uiSchema" section, then the optional "accountSettings" section. The other two methods
 * are public and can also be called alone. Every method catches its own exceptions and prints
 * them, so a bad value stops only the rest of that method, and values written before the failure
 * stay in the singletons.
 */
package rdc.config;

import deposit.ui.DepositFragment;

import app.scan.AuthSession;
import app.scan.DepositModel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.ui.ThemeColors;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and is abstract, so it is never instantiated directly.
 */
public abstract class RdcConfigParser {

    /**
     * Returns a DepositFragment once every section has been read, or null if any exception escapes
     * the parsing. Settings written before the failing key are not rolled back.
     */
    public static Fragment buildFragment(Context context, JSONObject config)
    {
        // Every method here calls setContext before it calls getInstance.
        DepositModel.setContext(context);
        final DepositModel depositModel = DepositModel.getInstance();
        final ThemeColors themeColors = ThemeColors.getInstance();
        try
        {
            // Settings are applied before anything else, so a "debugMode" value in them already
            // decides whether the config is logged further down.
            if(config.has("rdcSettings"))
            {
                applyRdcSettings(context, config.getJSONObject("rdcSettings"));
            }
            // "uiSchema" is required: getJSONObject throws when it is missing, the catch prints
            // the error and the method returns null, but any rdcSettings already applied stay in
            // place.
            JSONObject uiSchema = config.getJSONObject("uiSchema");


            // Each key overwrites its field only when present, so absent keys keep whatever an
            // earlier call or the defaults left in the singleton.
            if(uiSchema.has("showAnimations")) {
                themeColors.animateChanges = uiSchema.getBoolean("showAnimations");
            }

            if(uiSchema.has("showColorThumbs")) {
                themeColors.showColorThumbs = uiSchema.getBoolean("showColorThumbs");
            }

            if(uiSchema.has("showEdgeInstructions")) {
                themeColors.showEdgeInstructions = uiSchema.getBoolean("showEdgeInstructions");
            }

            if(uiSchema.has("imageLogo")) {
                // Read with get() and cast, so the value must be a Bitmap object placed into the
                // JSONObject, not a string; anything else throws ClassCastException and the method
                // returns null.
                themeColors.imageLogo = (Bitmap) uiSchema.get("imageLogo");
            }

            if(uiSchema.has("theme")) {
                themeColors.themeResId = uiSchema.getInt("theme");
            }

            // Resource-id keys map onto ThemeColors fields whose names differ from the keys
            // (colorPrimaryResourceId goes to toolbarRes, colorAccentResourceId to tintRes), so a
            // new key needs its pairing checked against the literal-colour block below.
            if(uiSchema.has("colorPrimaryResourceId")) {
                themeColors.toolbarRes = uiSchema.getInt("colorPrimaryResourceId");
            }

            if(uiSchema.has("colorPrimaryDarkResourceId")) {
                themeColors.statusBarRes = uiSchema.getInt("colorPrimaryDarkResourceId");
            }

            if(uiSchema.has("colorAccentResourceId")) {
                themeColors.tintRes = uiSchema.getInt("colorAccentResourceId");
            }

            if(uiSchema.has("colorOnPrimaryResourceId")) {
                themeColors.secondaryTintRes = uiSchema.getInt("colorOnPrimaryResourceId");
            }

            if(uiSchema.has("colorBackgroundSecondaryResourceId")) {
                themeColors.backgroundRes = uiSchema.getInt("colorBackgroundSecondaryResourceId");
            }

            if(uiSchema.has("colorTextPrimaryResourceId")) {
                themeColors.textRes = uiSchema.getInt("colorTextPrimaryResourceId");
            }

            if(uiSchema.has("colorTextSecondaryResourceId")) {
                themeColors.hintRes = uiSchema.getInt("colorTextSecondaryResourceId");
            }

            if(uiSchema.has("colorTextLinkResourceId")) {
                themeColors.highlightRes = uiSchema.getInt("colorTextLinkResourceId");
            }

            if(uiSchema.has("colorBarLabelResourceId")) {
                themeColors.surfaceRes = uiSchema.getInt("colorBarLabelResourceId");
            }

            if(uiSchema.has("colorBarButtonResourceId")) {
                themeColors.strokeRes = uiSchema.getInt("colorBarButtonResourceId");
            }

            if(uiSchema.has("colorSectionHeaderLabelResourceId")) {
                themeColors.textColorRes = uiSchema.getInt("colorSectionHeaderLabelResourceId");
            }

            if(uiSchema.has("colorSectionHeaderBackgroundResourceId")) {
                themeColors.transparentRes = uiSchema.getInt("colorSectionHeaderBackgroundResourceId");
            }

            if(uiSchema.has("colorValueResourceId")) {
                themeColors.mutedRes = uiSchema.getInt("colorValueResourceId");
            }

            if(uiSchema.has("colorErrorResourceId")) {
                themeColors.dangerRes = uiSchema.getInt("colorErrorResourceId");
            }

            if(uiSchema.has("colorWarningResourceId")) {
                themeColors.warningRes = uiSchema.getInt("colorWarningResourceId");
            }

            if(uiSchema.has("colorSuccessResourceId")) {
                themeColors.successRes = uiSchema.getInt("colorSuccessResourceId");
            }

            if(uiSchema.has("colorBadgeBackgroundResourceId")) {
                themeColors.errorRes = uiSchema.getInt("colorBadgeBackgroundResourceId");
            }

            if(uiSchema.has("colorBadgeTextResourceId")) {
                themeColors.inverseTextRes = uiSchema.getInt("colorBadgeTextResourceId");
            }

            if(uiSchema.has("colorPopoverTintResourceId")) {
                themeColors.primaryRes = uiSchema.getInt("colorPopoverTintResourceId");
            }

            if(uiSchema.has("colorPopoverButtonTintResourceId")) {
                themeColors.accentRes = uiSchema.getInt("colorPopoverButtonTintResourceId");
            }

            if(uiSchema.has("colorPopoverLabelTintResourceId")) {
                themeColors.plainTextRes = uiSchema.getInt("colorPopoverLabelTintResourceId");
            }


            // Literal colours are handled after resource ids and set the matching *Res field to 0.
            // With both colorPrimaryResourceId and colorPrimary present, toolbarColor ends up
            // holding the literal and toolbarRes is 0. If these blocks ran first, a later resource
            // id would set a nonzero Res again.
            if(uiSchema.has("colorPrimary")) {
                themeColors.toolbarColor = uiSchema.getInt("colorPrimary");
                themeColors.toolbarRes = 0;
            }

            if(uiSchema.has("colorPrimaryDark")) {
                themeColors.statusBarColor = uiSchema.getInt("colorPrimaryDark");
                themeColors.statusBarRes = 0;
            }

            if(uiSchema.has("colorAccent")) {
                themeColors.tintColor = uiSchema.getInt("colorAccent");
                themeColors.tintRes = 0;
            }

            if(uiSchema.has("colorOnPrimary")) {
                themeColors.secondaryTintColor = uiSchema.getInt("colorOnPrimary");
                themeColors.secondaryTintRes = 0;
            }

            if(uiSchema.has("colorBackgroundSecondary")) {
                themeColors.backgroundColor = uiSchema.getInt("colorBackgroundSecondary");
                themeColors.backgroundRes = 0;
            }

            if(uiSchema.has("colorTextPrimary")) {
                themeColors.textColor = uiSchema.getInt("colorTextPrimary");
                themeColors.textRes = 0;
            }

            if(uiSchema.has("colorTextSecondary")) {
                themeColors.hintColor = uiSchema.getInt("colorTextSecondary");
                themeColors.hintRes = 0;
            }

            if(uiSchema.has("colorTextLink")) {
                themeColors.highlightColor = uiSchema.getInt("colorTextLink");
                themeColors.highlightRes = 0;
            }

            if(uiSchema.has("colorBarLabel")) {
                themeColors.surfaceColor = uiSchema.getInt("colorBarLabel");
                themeColors.surfaceRes = 0;
            }

            if(uiSchema.has("colorBarButton")) {
                themeColors.strokeColor = uiSchema.getInt("colorBarButton");
                themeColors.strokeRes = 0;
            }

            if(uiSchema.has("colorSectionHeaderLabel")) {
                themeColors.textColorFallback = uiSchema.getInt("colorSectionHeaderLabel");
                themeColors.textColorRes = 0;
            }

            if(uiSchema.has("colorSectionHeaderBackground")) {
                themeColors.transparentColor = uiSchema.getInt("colorSectionHeaderBackground");
                themeColors.transparentRes = 0;
            }

            if(uiSchema.has("colorValue")) {
                themeColors.mutedColor = uiSchema.getInt("colorValue");
                themeColors.mutedRes = 0;
            }

            if(uiSchema.has("colorError")) {
                themeColors.dangerColor = uiSchema.getInt("colorError");
                themeColors.dangerRes = 0;
            }

            if(uiSchema.has("colorWarning")) {
                themeColors.warningColor = uiSchema.getInt("colorWarning");
                themeColors.warningRes = 0;
            }

            if(uiSchema.has("colorSuccess")) {
                themeColors.successColor = uiSchema.getInt("colorSuccess");
                themeColors.successRes = 0;
            }

            if(uiSchema.has("colorBadgeBackground")) {
                themeColors.errorColor = uiSchema.getInt("colorBadgeBackground");
                themeColors.errorRes = 0;
            }

            if(uiSchema.has("colorBadgeText")) {
                themeColors.inverseTextColor = uiSchema.getInt("colorBadgeText");
                themeColors.inverseTextRes = 0;
            }

            if(uiSchema.has("colorPopoverTint")) {
                themeColors.primaryColor = uiSchema.getInt("colorPopoverTint");
                themeColors.primaryRes = 0;
            }

            if(uiSchema.has("colorPopoverButtonTint")) {
                themeColors.accentColor = uiSchema.getInt("colorPopoverButtonTint");
                themeColors.accentRes = 0;
            }

            if(uiSchema.has("colorPopoverLabelTint")) {
                themeColors.plainTextColor = uiSchema.getInt("colorPopoverLabelTint");
                themeColors.plainTextRes = 0;
            }
            // Accounts are loaded after the theme, and loadDepositAccounts catches its own errors,
            // so a bad account list still lets the fragment be returned.
            if(config.has("accountSettings"))
            {
                loadDepositAccounts(context, config.getJSONObject("accountSettings"));
            }

            if(depositModel.debugLogging)
            {
                // toString(4) pretty-prints the whole configuration with four-space indentation.
                Log.d("RDCFramework", String.format("RDCFramework getRDCFragment %s", config.toString(4)));
            }


            return new DepositFragment();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only through the catch block above.
        return null;

    }


    /**
     * Rebuilds the account list in DepositModel from "depositAccounts" and then picks the selected
     * account index. When "selectedAccount" is absent, the current index is kept unless it is
     * negative.
     */
    public static void loadDepositAccounts(Context context, JSONObject depositAccountConfig)
    {
        DepositModel.setContext(context);
        final DepositModel depositModel = DepositModel.getInstance();
        try {
            // A missing "depositAccounts" array throws here, before clearAccounts, so the existing
            // accounts stay untouched.
            JSONArray accountList =  depositAccountConfig.getJSONArray("depositAccounts");
            // Cleared before the entries are parsed. If an entry then fails, the model stays empty
            // and setAccounts below never runs.
            depositModel.clearAccounts();
            ArrayList<AuthSession> accountListModel = new ArrayList<>();

            for(int i = 0; i < accountList.length(); ++i)
            {

                AuthSession depAccount = new AuthSession();


                JSONObject accountModel = accountList.getJSONObject(i);
                // Optional strings default to null and timestamp defaults to 0. Only member,
                // account and accountType are required, and a missing one throws and ends the
                // loop.
                depAccount.userName = accountModel.has("userName") ? accountModel.getString("userName") : null;
                depAccount.userEmail = accountModel.has("userEmail") ? accountModel.getString("userEmail"): null;
                depAccount.requestor = accountModel.has("requestor") ? accountModel.getString("requestor") : null;
                depAccount.routing = accountModel.has("routing") ? accountModel.getString("routing") : null;
                depAccount.member = accountModel.getString("member");
                depAccount.account = accountModel.getString("account");
                depAccount.accountType = accountModel.getInt("accountType");
                depAccount.accountTitle = accountModel.has("accountTitle") ? accountModel.getString("accountTitle") : null;
                depAccount.timestamp = accountModel.has("timestamp") ? accountModel.getLong("timestamp") : 0;
                depAccount.session = accountModel.has("session") ? accountModel.getString("session") : null;
                // The JSON key is uppercase "MAC".
                depAccount.mac = accountModel.has("MAC") ? accountModel.getString("MAC") : null;
                depAccount.profile = accountModel.has("profile") ? accountModel.getString("profile") : null;

                accountListModel.add(depAccount);

            }

            // The new list is handed to the model once, after every entry has been parsed.
            depositModel.setAccounts(accountListModel);

            if(depositAccountConfig.has("selectedAccount"))
            {
                int selectedAccount = depositAccountConfig.getInt("selectedAccount");
                // -1 asks for the last used account. With accounts [A, B, C] and a stored
                // "settings.deposit.lastAccount" of "B", the search finds index 1. If nothing
                // matches, or nothing is stored, the value stays -1.
                if(selectedAccount == -1) // search for last selection
                {
                    final String lastAccount = depositModel.getSettings().getSecureSetting("settings.deposit.lastAccount");
                    if(lastAccount != null)
                    {
                        final ArrayList<AuthSession> accounts =  depositModel.getAccounts().getValue();
                        // Counts the position of each account, so that a match becomes the list
                        // index.
                        int match = 0;
                        for(AuthSession account :
                                accounts)
                        {
                            if(lastAccount.equals(account.account))
                            {
                                selectedAccount = match;
                                break;
                            }
                            ++match;
                        }
                    }


                }


                // The explicit or restored value is stored without a range check here. A value of
                // 5 with three accounts is passed through unchanged.
                depositModel.setSelectedAccountIndex(selectedAccount);
            }

            // A negative index falls back to the first account when any exist. An unmatched -1
            // with three accounts becomes 0, while an empty list keeps the negative index.
            if(depositModel.getSelectedAccountIndexValue().getValue() < 0 && depositModel.getAccounts().getValue().size() > 0)
            {
                depositModel.setSelectedAccountIndex(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Copies the optional server, mode and certificate-pin settings into DepositModel. Each key is
     * read only if present. An exception stops the remaining keys, but the ones already copied
     * stay set.
     */
    public static void applyRdcSettings(Context context, JSONObject rdcSettings)
    {

        DepositModel.setContext(context);
        final DepositModel depositModel = DepositModel.getInstance();
        try {
            if (rdcSettings.has("title")) {
                depositModel.title = rdcSettings.getString("title");
            }

            if (rdcSettings.has("testMode")) {
                depositModel.testMode = rdcSettings.getBoolean("testMode");
            }

            if (rdcSettings.has("serverURL")) {
                depositModel.serverURL = rdcSettings.getString("serverURL");
            }

            if (rdcSettings.has("debugMode")) {
                depositModel.debugLogging = rdcSettings.getBoolean("debugMode");
            }

            if (rdcSettings.has("enableEndorsementUsabilityWarnings")) {
                depositModel.endorsementUsabilityWarnings = rdcSettings.getBoolean("enableEndorsementUsabilityWarnings");
            }

            if (rdcSettings.has("certificatePins")) {


                // Pins are appended to certificatePins. Nothing here empties it first, so repeated
                // calls add more entries.
                JSONArray pinsList = rdcSettings.getJSONArray("certificatePins");

                for(int i = 0; i < pinsList.length(); ++i)
                {

                    depositModel.certificatePins.add(pinsList.getString(i));

                }

            }

            if (rdcSettings.has("certificatePinExpiry")) {
                // Read with get() and cast, so the value must be a Date object put into the
                // JSONObject. It is stored in lastSync.
                depositModel.lastSync = (Date) rdcSettings.get("certificatePinExpiry");
            }

        }  catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }

}
