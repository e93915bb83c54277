/*
 * Longer Robolectric journeys through sign-in and the signed-in screens against the stub bank.
 * They cover the remembered user ID, the hidden feed-override panel, session time-outs, MFA by
 * questions, by a sent code and by e-mail, link handling on info pages, the banking frame's drawer
 * and menu, and biometric sign-in. Activities are built with Robolectric and their launched
 * intents read from shadows, often after awaiting a background server call. State carries from one
 * screen to the next through the SharedData application object and AppStorage, so tests check
 * stored values as well as views.
 */
package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import device.BiometricSensorStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import support.BankFixture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobsTest {
    @Before
    public void setUp() throws Exception {
        BankFixture.start();
    }

    @Test
    public void aRememberedUserIsShownMaskedAndForgottenWhenTheSwitchGoesOff() throws Exception {
        // A first sign-in with the remember switch on stores the user ID that the next login
        // screen should restore.
        LoginActivity first = BankFixture.openLogin();
        ((SwitchCompat) first.findViewById(R.id.remember_switch)).setChecked(true);
        ((EditText) first.findViewById(R.id.username)).setText("alice");
        ((EditText) first.findViewById(R.id.password)).setText("alice-pass");
        first.findViewById(R.id.sign_in_button).performClick();
        // Waiting for the next activity makes sure the sign-in finished, and so stored the ID,
        // before a second login screen opens.
        await(() -> shadowOf(first).peekNextStartedActivity() != null);

        LoginActivity next = BankFixture.openLogin();
        SwitchCompat remember = next.findViewById(R.id.remember_switch);
        EditText user = next.findViewById(R.id.username);
        assertTrue(remember.isChecked());
        // The five-letter ID comes back with its first two letters replaced by asterisks and the
        // last three kept, which gives the string asserted here.
        assertEquals("**ice", user.getText().toString());

        remember.setChecked(false);
        // Turning the switch off clears the field and the saved IDs at once, with no sign-in
        // needed.
        assertEquals("", user.getText().toString());
        assertTrue(AppStorage.getSavedLoginIds(next).isEmpty());
        // A fresh login screen reads the switch state from storage, so it must now open unchecked.
        assertFalse(((SwitchCompat) BankFixture.openLogin().findViewById(R.id.remember_switch)).isChecked());
    }

    @Test
    public void theHiddenOverridePanelReloadsTheFeedFromTheGivenUrl() throws Exception {
        LoginActivity login = BankFixture.openLogin();
        // Twenty taps on the toolbar logo are needed before the override panel becomes visible.
        for (int tap = 0; tap < 20; tap++) {
            login.findViewById(R.id.toolbar_logo).performClick();
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.override_panel).getVisibility());
        ((EditText) login.findViewById(R.id.override_code)).setText("OVERRIDE_CODE_PLACEHOLDER");
        // The first right-button tap, after the code is entered, fills the URL field with the
        // default feed URL from resources.
        login.findViewById(R.id.override_right_button).performClick();
        EditText url = login.findViewById(R.id.override_url);
        assertEquals(login.getString(R.string.default_feed_url), url.getText().toString());

        url.setText(BankFixture.bank.baseUrl() + "/appfeed-staging");
        ((EditText) login.findViewById(R.id.override_org)).setText("cydalor");
        // The second tap, with a URL and an organisation entered, reloads the feed; the stub
        // records the path it was asked for in lastFeedPath.
        login.findViewById(R.id.override_right_button).performClick();
        await(() -> BankFixture.bank.lastFeedPath.equals("/appfeed-staging"));
        // After the reload, the status line shows the feed URL now in use.
        assertEquals(url.getText().toString(), ((TextView) login.findViewById(R.id.override_status)).getText().toString());
    }

    @Test
    public void anIdleOrExpiredSessionGoesBackToLoginWithItsMessage() throws Exception {
        LoginActivity login = BankFixture.openLogin();
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("alice-pass");
        login.findViewById(R.id.sign_in_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<CommonWebViewActivity> banking =
                Robolectric.buildActivity(CommonWebViewActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        SharedData app = (SharedData) banking.get().getApplication();
        String signedOut = banking.get().getString(R.string.logged_out);

        // A time-out of one second followed by a 1100 ms sleep puts the session just past its
        // limit, and the pause and resume make the screen check it on coming back.
        app.setTimeout("1");
        Thread.sleep(1100);
        banking.pause().resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(banking.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.isSessionActive());
        // Web banking signs out with the logged_out text, while other signed-in screens use
        // session_expired below.
        assertEquals(signedOut, app.getErrorMessage());
        banking.stop().destroy();

        LoginActivity back = BankFixture.openLogin();
        // The next login screen shows the stored message in its dialog and clears it from
        // SharedData, so it is shown only once.
        assertEquals(signedOut, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("", app.getErrorMessage());

        // any other signed-in screen: the time-out found on coming back, and the one that passes while it is in front
        String expired = back.getString(R.string.session_expired);
        // The time-out is raised again before signing in, or the new session would expire at once.
        app.setTimeout("900");
        BankFixture.signIn("alice", "alice-pass");
        await(app::isSessionActive);
        // Settings is built with no intent because it finds the signed-in session through
        // SharedData.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        app.setTimeout("1");
        Thread.sleep(1100);
        settings.pause().resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(expired, app.getErrorMessage());
        // The settings screen is torn down so it no longer runs its own time-out check during the
        // next part.
        settings.pause().stop().destroy();
        // Robolectric keeps launched intents in one queue shared by all activities, so this loop
        // empties it before the next await, which must match only the idle screen's start.
        while (shadowOf(settings.get()).getNextStartedActivity() != null) {
            // web banking's own return to sign-in above is not this screen's
        }

        app.setTimeout("900");
        BankFixture.signIn("alice", "alice-pass");
        await(app::isSessionActive);
        SettingsActivity idle = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This time there is no pause and resume: the screen in front must notice the expiry by
        // itself.
        app.setTimeout("1");
        // Each poll consumes one intent, so any start that is not LoginActivity is skipped until
        // the login one arrives.
        await(() -> {
            Intent started = shadowOf(idle).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        assertEquals(expired, app.getErrorMessage());
        assertFalse(app.isSessionActive());
    }


    @Test
    public void mfaAsksQuestionsAndACodeAndARememberedDeviceSkipsIt() throws Exception {
        // For this user the sign-in status leads to MFA, and the returned login already holds that
        // intent.
        LoginActivity login = BankFixture.signIn("bob", "bob-pass");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MfaActivity.class.getName(), next.getComponent().getClassName());
        MfaActivity mfa = Robolectric.buildActivity(MfaActivity.class, next).setup().get();
        ViewGroup questions = mfa.findViewById(R.id.challengeTable);
        // The challenge fields are added after a server call and found by tag: Q1 is a question
        // and MFA_E is the e-mail answer.
        await(() -> questions.findViewWithTag("Q1") != null);
        ((EditText) questions.findViewWithTag("Q1")).setText("rex");
        ((EditText) questions.findViewWithTag("MFA_E")).setText("bob@example.org");
        // With no earlier choice stored, the remember-device switch starts on.
        assertTrue(((SwitchCompat) mfa.findViewById(R.id.rememberDeviceSwitch)).isChecked());
        mfa.findViewById(R.id.nextButton).performClick();

        ViewGroup delivery = mfa.findViewById(R.id.deliveryLayout);
        // After the answers are accepted, delivery choices are added to deliveryLayout, and the
        // first option button is tapped to send a code.
        await(() -> delivery.getChildCount() > 0 && delivery.findViewById(R.id.optionButton) != null);
        delivery.findViewById(R.id.optionButton).performClick();
        // The stub records each code it sends per user, so the test reads the code from codesSent
        // instead of from a message.
        await(() -> mfa.findViewById(R.id.accessCodeLayout).getVisibility() == View.VISIBLE && BankFixture.bank.codesSent.containsKey("bob"));
        ((EditText) mfa.findViewById(R.id.accessCodeInput)).setText(BankFixture.bank.codesSent.get("bob"));
        mfa.findViewById(R.id.nextButton).performClick();
        await(() -> shadowOf(mfa).peekNextStartedActivity() != null);
        assertEquals(CommonWebViewActivity.class.getName(), shadowOf(mfa).getNextStartedActivity().getComponent().getClassName());
        // A remembered device leaves a non-empty MFA key in AppStorage for this user.
        assertFalse(AppStorage.getMfaKey(mfa, "bob").isEmpty());

        LoginActivity again = BankFixture.signIn("bob", "bob-pass");
        // The stored key makes the second sign-in skip MFA and go straight to web banking; no
        // await is needed because signIn returns with the intent already queued.
        assertEquals(CommonWebViewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInfoPageOpensWithItsPdfMailAndPhoneLinks() throws Exception {
        LoginActivity login = BankFixture.openLogin();
        ViewGroup links = login.findViewById(R.id.extras_bar);
        // The second extras-bar child is expected to open the contact info page.
        links.getChildAt(1).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(InfoViewActivity.class.getName(), page.getComponent().getClassName());

        InfoViewActivity info = Robolectric.buildActivity(InfoViewActivity.class, page).setup().get();
        WebView web = info.findViewById(R.id.webView);
        assertEquals(BankFixture.bank.baseUrl() + "/contact.prg", shadowOf(web).getLastLoadedUrl());
        // The shadow exposes the page's WebViewClient so link taps can be simulated by calling
        // shouldOverrideUrlLoading directly.
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, "mailto:members@cydalor.example");
        Intent mail = shadowOf(info).getNextStartedActivity();
        // A mailto link is handed to a chooser, not loaded in the page.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        client.shouldOverrideUrlLoading(web, "tel:5551234567");
        assertEquals(Intent.ACTION_DIAL, shadowOf(info).getNextStartedActivity().getAction());
        // With external storage unmounted, a PDF link only shows a toast and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        client.shouldOverrideUrlLoading(web, BankFixture.bank.baseUrl() + "/rates.pdf");
        await(() -> "No external storage for downloading files.".equals(ShadowToast.getTextOfLatestToast()));
        // Once storage is mounted again, the same link downloads the file and opens it with the
        // application/pdf type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        client.shouldOverrideUrlLoading(web, BankFixture.bank.baseUrl() + "/rates.pdf");
        await(() -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals("application/pdf", shadowOf(info).getNextStartedActivity().getType());
    }

    @Test
    public void theSignedInFrameShowsTheMenuAndTheStatusDrawerFromItsFeed() throws Exception {
        // openBanking signs in and returns the controller of a started CommonWebViewActivity.
        CommonWebViewActivity banking = BankFixture.openBanking("alice", "alice-pass").get();
        ViewGroup status = banking.findViewById(R.id.status_icons);
        // The status icons are filled from the feed after setup, so they are awaited before
        // anything in the frame is checked.
        await(() -> status.getChildCount() > 0);
        View toolbar = banking.findViewById(R.id.toolbar);
        for (int icon : new int[] {R.id.compass_indicator, R.id.user_icon}) {
            // Both icons must be direct children of the toolbar and visible on screen, not only
            // present in the layout.
            assertTrue(banking.findViewById(icon).getParent() == toolbar && banking.findViewById(icon).isShown());
        }
        assertTrue(banking.findViewById(R.id.user_icon).hasOnClickListeners());
        List<String> entries = BankFixture.texts(banking.findViewById(R.id.status_drawer));
        assertTrue(entries.toString(), entries.containsAll(List.of("Activity", "Messages", "Status")));
        ExpandableListView menu = banking.findViewById(R.id.menu_list);
        // The menu's group count comes from the feed served by the stub.
        assertEquals(6, menu.getExpandableListAdapter().getGroupCount());

        View drawer = banking.findViewById(R.id.status_drawer);
        // Drawer entries are found by tag; the settings entry launches SettingsActivity.
        drawer.findViewWithTag("settings").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(banking).getNextStartedActivity().getComponent().getClassName());
        drawer.findViewWithTag("message").performClick();
        // The message entry either starts another activity or loads the transfers page in the web
        // view, and either result ends the wait.
        await(() -> shadowOf(banking).peekNextStartedActivity() != null
                || shadowOf(BankFixture.findWebView(banking.getWindow().getDecorView())).getLastLoadedUrl().contains("transfers.prg"));
        drawer.findViewWithTag("status").performClick();
        WebView statusPage = ShadowDialog.getLatestDialog().findViewById(R.id.info_webview);
        await(() -> shadowOf(statusPage).getLastLoadedUrl() != null);
        // The status dialog's page carries the member ID and a t parameter, so only the part
        // before the t value is compared.
        assertTrue(shadowOf(statusPage).getLastLoadedUrl().startsWith(BankFixture.bank.baseUrl() + "/status.prg?member=alice&t="));
        drawer.findViewWithTag("user").performClick();
        // The user entry opens a dialog whose password-status view is visible.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.password_status).getVisibility());
        drawer.findViewWithTag("exit").performClick();
        // The exit entry shows a dialog while the activity stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mfaChecksEmptyAnswersAndAWrongAnswerGoesBackToLoginWithTheMessage() throws Exception {
        LoginActivity login = BankFixture.signIn("bob", "bob-pass");
        // a value as read back from the stored file, not the same String object the app wrote
        AppStorage.accessPref(login, "set", "rememberThisDeviceSwitch", new String("switchedOff"));
        MfaActivity mfa = Robolectric.buildActivity(MfaActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ViewGroup questions = mfa.findViewById(R.id.challengeTable);
        await(() -> questions.findViewWithTag("Q1") != null);
        // the member's earlier choice not to remember the device stands; the e-mail answer takes text
        assertFalse(((SwitchCompat) mfa.findViewById(R.id.rememberDeviceSwitch)).isChecked());
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags such as an
        // e-mail variant do not affect the text-class check.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) questions.findViewWithTag("MFA_E")).getInputType() & InputType.TYPE_MASK_CLASS);
        // With both answers empty, tapping next shows a dialog asking for every answer and sends
        // nothing.
        mfa.findViewById(R.id.nextButton).performClick();
        assertTrue(BankFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please answer all questions"));

        ((EditText) questions.findViewWithTag("Q1")).setText("felix");
        ((EditText) questions.findViewWithTag("MFA_E")).setText("bob@example.org");
        mfa.findViewById(R.id.nextButton).performClick();
        await(() -> shadowOf(mfa).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(mfa).getNextStartedActivity().getComponent().getClassName());
        // The rejection returns to login and leaves the server's message and code in SharedData
        // for that screen to show.
        assertEquals("The answers are not correct. (1002)", ((SharedData) mfa.getApplication()).getErrorMessage());
    }

    @Test
    public void mfaByEmailAndPromptEndingInSettingsOpensTheSettingsPage() throws Exception {
        LoginActivity login = BankFixture.signIn("dave", "dave-pass");
        MfaActivity mfa = Robolectric.buildActivity(MfaActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        EditText email = mfa.findViewById(R.id.emailInput);
        // This user's MFA asks for an e-mail address, and the next button must be visible as well
        // as the field.
        await(() -> mfa.findViewById(R.id.emailLayout).getVisibility() == View.VISIBLE);
        assertTrue(mfa.findViewById(R.id.nextButton).isShown());
        mfa.findViewById(R.id.nextButton).performClick();
        // Submitting an empty address sets the shared required-field error on the input and does
        // not leave the screen.
        assertEquals(mfa.getString(R.string.error_field_required), email.getError().toString());

        email.setText("dave@example.org");
        mfa.findViewById(R.id.nextButton).performClick();
        await(() -> shadowOf(mfa).peekNextStartedActivity() != null);
        Intent settings = shadowOf(mfa).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The Source extra is named by the intent_prefix resource followed by .Source, and its
        // login value tells settings where it was opened from.
        assertEquals("login", settings.getStringExtra(mfa.getString(R.string.intent_prefix) + ".Source"));
    }

    @Test
    public void biometricSignInIsOfferedSavedUsedAndDisabled() throws Exception {
        // The sensor stub must be installed before the login screen opens so the fingerprint
        // option is available.
        BiometricSensorStub.install(RuntimeEnvironment.getApplication());
        LoginActivity first = BankFixture.openLogin();
        first.findViewById(R.id.fingerprint_icon).performClick();
        // The info dialog from the fingerprint icon must contain no percent sign, so its text was
        // formatted with no format placeholder left unfilled.
        assertFalse(BankFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("%"));
        ((SwitchCompat) first.findViewById(R.id.remember_switch)).setChecked(true);
        ((EditText) first.findViewById(R.id.username)).setText("alice");
        ((EditText) first.findViewById(R.id.password)).setText("alice-pass");
        first.findViewById(R.id.sign_in_button).performClick();
        // After a remembered sign-in, a dialog offering to enable fingerprint sign-in appears, and
        // the test waits for that text in particular.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && BankFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(first.getString(R.string.fingerprint_enable)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the stored writes from the positive button finish before the stored values
        // are read.
        BankFixture.idle();
        assertEquals("yes", AppStorage.accessPref(first, "get", "using_fingerprints", ""));
        // Enabling stores the password so that a later fingerprint touch can sign in without
        // typing it.
        assertEquals("alice-pass", AppStorage.accessLoginPass(first, "get", null));

        LoginActivity next = BankFixture.openLogin();
        // Touching the stub sensor on the new login screen signs in with the stored credentials
        // and opens web banking.
        BiometricSensorStub.touch();
        await(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(CommonWebViewActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.fingerprintSwitch)).isChecked());
        // Tapping the row and confirming turns fingerprint sign-in off: the flag becomes no and
        // the stored password becomes empty.
        settings.findViewById(R.id.fingerprintRow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BankFixture.idle();
        assertEquals("no", AppStorage.accessPref(settings, "get", "using_fingerprints", ""));
        assertEquals("", AppStorage.accessLoginPass(settings, "get", null));

        // A second tap and confirmation turns the flag back to yes.
        settings.findViewById(R.id.fingerprintRow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BankFixture.idle();
        assertEquals("yes", AppStorage.accessPref(settings, "get", "using_fingerprints", ""));
    }

}
