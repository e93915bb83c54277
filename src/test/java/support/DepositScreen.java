package support;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import rdc.config.RdcConfigParser;

/**
 * Opens the deposit screen as its host does: the fragment that RdcConfigParser builds from the
 * page's settings, added to the host's fragment container.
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

    public static ActivityController<AppCompatActivity> open(String... members) throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        JSONObject config = parameters(members);
        config.put("uiSchema", new JSONObject().put("showAnimations", false));
        Fragment fragment = RdcConfigParser.buildFragment(activity, config);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        return controller;
    }
}
