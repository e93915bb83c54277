/*
 * Builds the JSON parameters that DepositSSOActivity receives and launches that activity under
 * Robolectric with them. parameters() makes one deposit account per member, with fields mirroring
 * DepositFixture.account for the same member, and points rdcSettings at DepositFixture.server.
 * DepositFixture.start() must therefore run first; otherwise server is null and parameters()
 * throws NullPointerException.
 */
package support;

import android.app.Application;
import android.content.Intent;

import com.cydalor.cydalor_core.DepositSSOActivity;
import com.cydalor.cydalor_core.R;
import com.cydalor.cydalor_core.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the deposit screen as the web banking page does, with the settings and accounts of the
 * page's JSON.
 */
public final class DepositScreen {
    public static JSONObject parameters(String... members) throws Exception {
        JSONArray accounts = new JSONArray();
        for (String member : members) {
            JSONObject account = new JSONObject();
            account.put("userName", "Member " + member);
            account.put("userEmail", member + "@example.org");
            account.put("requestor", "cydalor");
            account.put("routing", "211391825");
            account.put("member", member);
            // The account number is always "S" + member, so a DepositFixture.account built for
            // comparison must pass that same string.
            account.put("account", "S" + member);
            account.put("accountType", 1);
            account.put("accountTitle", "Share Savings");
            account.put("timestamp", 1765800000L);
            account.put("session", "session-" + member);
            account.put("MAC", "mac-" + member);
            accounts.put(account);
        }
        JSONObject rdcSettings = new JSONObject();
        rdcSettings.put("testMode", false);
        rdcSettings.put("serverURL", DepositFixture.server.baseUrl());
        rdcSettings.put("title", "Deposit");
        rdcSettings.put("enableEndorsementUsabilityWarnings", true);
        JSONObject parameters = new JSONObject();
        parameters.put("rdcSettings", rdcSettings);
        parameters.put("accountSettings", new JSONObject().put("depositAccounts", accounts));
        return parameters;
    }

    /**
     * Opens the deposit screen from the signed-in app: DepositSSOActivity with the title and the
     * JSON parameters the web banking page sends.
     */
    public static ActivityController<DepositSSOActivity> open(String... members) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((SharedData) app).setLoggedIn(true);
        // Both extra names take the app's intent_prefix string resource as prefix, so they follow
        // whatever prefix the resources define.
        String prefix = app.getString(R.string.intent_prefix);
        Intent intent = new Intent(app, DepositSSOActivity.class)
                .putExtra(prefix + ".title", "Deposit")
                .putExtra(prefix + ".parameters", parameters(members).toString());
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // the returned controller lets a test pause or destroy it later.
        return Robolectric.buildActivity(DepositSSOActivity.class, intent).setup();
    }
}
