package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import support.BankFixture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebBankingJobsTest {
    @Test
    public void thePagesStartDepositAndShowHistoryCommandsOpenTheDepositScreens() throws Exception {
        BankFixture.start();
        LoginActivity login = BankFixture.signIn("alice", "alice-pass");
        CommonWebViewActivity banking = Robolectric.buildActivity(CommonWebViewActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        WebView page = BankFixture.findWebView(banking.getWindow().getDecorView());
        CommonWebViewActivity.JsBridge bridge = (CommonWebViewActivity.JsBridge) shadowOf(page).getJavascriptInterface("AndroidController");
        String prefix = banking.getString(R.string.intent_prefix);

        bridge.notifyCommand("start_deposit", "%7B%7D");
        await(() -> shadowOf(banking).peekNextStartedActivity() != null);
        Intent deposit = shadowOf(banking).getNextStartedActivity();
        assertEquals(DepositMenuActivity.class.getName(), deposit.getComponent().getClassName());
        assertEquals("%7B%7D", deposit.getStringExtra(prefix + ".extraParams"));

        bridge.notifyCommand("show_history", "%7B%7D");
        await(() -> shadowOf(banking).peekNextStartedActivity() != null);
        Intent history = shadowOf(banking).getNextStartedActivity();
        assertEquals(DepositStatusActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("HISTORY", history.getStringExtra(prefix + ".rdcStatusType"));
    }
}
