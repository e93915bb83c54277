package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.scan.AuthSession;
import app.scan.DepositModel;

import bankserver.BankStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

    @Test
    public void thePagesCheckCaptureUploadsTheFrontAndHandsItsThumbnailBackToThePage() throws Exception {
        BankStubServer bank = BankFixture.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = BankFixture.signIn("alice", "alice-pass");
        CommonWebViewActivity banking = Robolectric.buildActivity(CommonWebViewActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        WebView page = BankFixture.findWebView(banking.getWindow().getDecorView());
        CommonWebViewActivity.JsBridge bridge = (CommonWebViewActivity.JsBridge) shadowOf(page).getJavascriptInterface("AndroidController");

        // the web deposit page as the web view loads it with the session's ticket, and the call its button makes
        HttpURLConnection deposit = (HttpURLConnection) new URL(bank.baseUrl() + "/hcuDeposit.prg?mbracct=1001").openConnection();
        deposit.setRequestProperty("Cookie", "Ticket=" + ((SharedData) banking.getApplication()).getTicket());
        Matcher call = Pattern.compile("notifyCommand\\('(\\w+)', encodeURIComponent\\(JSON.stringify\\((\\{.*?\\})\\)")
                .matcher(new String(deposit.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(call.find());
        String depositId = new JSONObject(call.group(2)).getString("depositId");
        bridge.notifyCommand(call.group(1), URLEncoder.encode(call.group(2), "UTF-8"));
        await(() -> shadowOf(banking).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult view = shadowOf(banking).getNextStartedActivityForResult();
        assertEquals(7701, view.requestCode);

        ActivityController<DepositViewActivity> capture = Robolectric.buildActivity(DepositViewActivity.class, view.intent).setup();
        Intent camera = shadowOf(capture.get()).getNextStartedActivity();
        capture.pause();
        DepositTakePictureActivity picture = Robolectric.buildActivity(DepositTakePictureActivity.class, camera).setup().get();
        picture.findViewById(R.id.imageButton_takePhoto).performClick();
        await(picture::isFinishing);
        DepositPreviewActivity preview = Robolectric.buildActivity(DepositPreviewActivity.class, shadowOf(picture).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.button_keep).performClick();
        await(preview::isFinishing);
        assertTrue(bank.deposits.get(depositId).front.length > 0);

        // back to the waiting capture screen, which hands the thumbnail to the page
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        capture.newIntent(back).resume();
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        shadowOf(banking).callOnActivityResult(view.requestCode, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        BankFixture.idle();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("$('#frontThumb').attr('src', 'data:image/png;base64,iVBOR"));

        // leaving the camera without a picture: cancelled, with the thumbnail's id
        bridge.notifyCommand(call.group(1), URLEncoder.encode(call.group(2), "UTF-8"));
        await(() -> shadowOf(banking).peekNextStartedActivityForResult() != null);
        capture = Robolectric.buildActivity(DepositViewActivity.class, shadowOf(banking).getNextStartedActivityForResult().intent).setup();
        camera = shadowOf(capture.get()).getNextStartedActivity();
        capture.pause();
        Robolectric.buildActivity(DepositTakePictureActivity.class, camera).setup().get().onBackPressed();
        capture.resume();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture.get()).getResultCode());
        assertEquals("frontThumb", shadowOf(capture.get()).getResultIntent().getStringExtra("THUMBNAIL_ID"));
    }
}
