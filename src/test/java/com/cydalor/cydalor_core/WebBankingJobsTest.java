package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.scan.AuthSession;
import app.scan.DepositModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLDecoder;
import java.net.URLEncoder;

import support.BankFixture;
import support.DepositFixture;
import support.DepositScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebBankingJobsTest {
    @Test
    public void thePagesRdcSessionOpensTheDepositScreenWithThePagesAccounts() throws Exception {
        DepositModel model = DepositFixture.start();
        BankFixture.start();
        LoginActivity login = BankFixture.signIn("alice", "alice-pass");
        CommonWebViewActivity banking = Robolectric.buildActivity(CommonWebViewActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        WebView page = BankFixture.findWebView(banking.getWindow().getDecorView());
        CommonWebViewActivity.JsBridge bridge = (CommonWebViewActivity.JsBridge) shadowOf(page).getJavascriptInterface("AndroidController");

        String json = DepositScreen.parameters("5001").toString();
        bridge.notifyCommand("rdc_session", URLEncoder.encode(json, "UTF-8"));
        await(() -> shadowOf(banking).peekNextStartedActivity() != null);
        Intent sso = shadowOf(banking).getNextStartedActivity();
        assertEquals(DepositSSOActivity.class.getName(), sso.getComponent().getClassName());
        assertEquals(json, sso.getStringExtra(banking.getString(R.string.intent_prefix) + ".parameters"));

        DepositSSOActivity deposit = Robolectric.buildActivity(DepositSSOActivity.class, sso).setup().get();
        await(() -> model.accountStatus == DepositModel.AccountStatus.UNREGISTERED);
        AppCompatSpinner accounts = deposit.findViewById(app.attrs.IdRes.accountSpinner);
        await(() -> accounts != null || deposit.findViewById(app.attrs.IdRes.accountSpinner) != null);
        assertEquals("5001", ((AuthSession) ((AppCompatSpinner) deposit.findViewById(app.attrs.IdRes.accountSpinner)).getAdapter().getItem(0)).member);
    }

    @Test
    public void thePagesStartDepositAndShowHistoryCommandsOpenTheDepositScreens() throws Exception {
        BankFixture.start();
        LoginActivity login = BankFixture.signIn("alice", "alice-pass");
        CommonWebViewActivity banking = Robolectric.buildActivity(CommonWebViewActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        WebView page = BankFixture.findWebView(banking.getWindow().getDecorView());
        CommonWebViewActivity.JsBridge bridge = (CommonWebViewActivity.JsBridge) shadowOf(page).getJavascriptInterface("AndroidController");
        String prefix = banking.getString(R.string.intent_prefix);

        bridge.notifyCommand("start_deposit", URLEncoder.encode("{\"rdcVendor\":\"VEND\",\"rdcEndorse\":\"For deposit only\"}", "UTF-8"));
        await(() -> shadowOf(banking).peekNextStartedActivity() != null);
        Intent deposit = shadowOf(banking).getNextStartedActivity();
        assertEquals(DepositMenuActivity.class.getName(), deposit.getComponent().getClassName());
        assertEquals("rdcVendor=VEND&rdcEndorse=For deposit only", URLDecoder.decode(deposit.getStringExtra(prefix + ".extraParams"), "UTF-8"));

        bridge.notifyCommand("show_history", "%7B%7D");
        await(() -> shadowOf(banking).peekNextStartedActivity() != null);
        Intent history = shadowOf(banking).getNextStartedActivity();
        assertEquals(DepositStatusActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("HISTORY", history.getStringExtra(prefix + ".rdcStatusType"));
    }
}
