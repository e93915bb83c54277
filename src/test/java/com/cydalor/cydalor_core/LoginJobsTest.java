/*
 * Robolectric tests of the login screen against BankStubServer. They cover the links from the app
 * feed, required-field errors, and how the server's answer routes a sign-in: to web banking, to
 * MFA, or to an error dialog carrying the server's message and code. They also cover the version
 * and down-notice checks made when the screen starts. setUp starts the stub and resets the two
 * fields that tests change, and signIn fills both fields and taps the button. Each launched intent
 * is read from the Robolectric shadow, and getNextStartedActivity consumes it from the queue.
 */
package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import bankserver.BankStubServer;
import support.BankFixture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest {
    /**
     * Stub server returned by BankFixture.start; tests change its public fields to shape what the
     * feed and sign-in calls return.
     */
    private BankStubServer bank;

    @Before
    public void setUp() throws Exception {
        bank = BankFixture.start();
        // Both stub fields are set on every run so each test starts from the same down notice and
        // required version, whatever an earlier test left.
        bank.downNotice = "";
        bank.requiredVersion = "1.0";
    }


    /**
     * Only fills the fields and taps; it does not wait, so callers await the started activity or
     * dialog themselves.
     */
    private static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void theLoginScreenShowsTheFeedsLinks() throws Exception {
        LoginActivity login = BankFixture.openLogin();

        // containsAll ignores order and any extra entries, so only the presence of these three
        // feed links is checked.
        List<String> bar = BankFixture.texts(login.findViewById(R.id.extras_bar));
        assertTrue(bar.containsAll(List.of("Locations", "Contact us", "Rates")));
        LinearLayout front = login.findViewById(R.id.front_links);
        assertTrue(BankFixture.texts(front).containsAll(List.of("Open an account", "Privacy policy")));
    }

    @Test
    public void anEmptyUserOrPasswordMarksTheField() throws Exception {
        LoginActivity login = BankFixture.openLogin();
        String required = login.getString(R.string.error_field_required);

        // An empty user ID is tried first, then an empty password, and each must set the shared
        // required-field error on its own EditText.
        signIn(login, "", "alice-pass");
        assertEquals(required, ((EditText) login.findViewById(R.id.username)).getError().toString());
        signIn(login, "alice", "");
        assertEquals(required, ((EditText) login.findViewById(R.id.password)).getError().toString());
        // A null next activity shows that neither incomplete attempt got past validation.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aGoodSignInOpensWebBankingOnTheFirstMenuPage() throws Exception {
        LoginActivity login = BankFixture.openLogin();
        signIn(login, "alice", "alice-pass");

        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity can still read it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), next.getComponent().getClassName());
        CommonWebViewActivity banking = Robolectric.buildActivity(CommonWebViewActivity.class, next).setup().get();
        // The web view and its first load can come after setup returns, so both the view's
        // existence and a loaded URL are awaited.
        await(() -> {
            WebView page = BankFixture.findWebView(banking.getWindow().getDecorView());
            return page != null && shadowOf(page).getLastLoadedUrl() != null;
        });
        String url = shadowOf(BankFixture.findWebView(banking.getWindow().getDecorView())).getLastLoadedUrl();
        // startsWith allows query parameters after the accounts page path; the url is passed as
        // the failure message so a mismatch shows what was loaded.
        assertTrue(url, url.startsWith(bank.baseUrl() + "/accounts.prg"));
        // Web banking must stay in front and not bounce straight back to another screen.
        assertNull(shadowOf(banking).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndCode() throws Exception {
        LoginActivity login = BankFixture.openLogin();
        signIn(login, "alice", "wrong");

        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text joins the server's message and its numeric code in parentheses.
        assertTrue(BankFixture.texts(dialog.getWindow().getDecorView()).contains("The user ID or password is not correct. (1001)"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theStatusCodeRoutesTheSignIn() throws Exception {
        LoginActivity mfa = BankFixture.openLogin();
        // For this user the stub's status sends the sign-in to MfaActivity instead of web banking.
        signIn(mfa, "bob", "bob-pass");
        await(() -> shadowOf(mfa).peekNextStartedActivity() != null);
        assertEquals(MfaActivity.class.getName(), shadowOf(mfa).getNextStartedActivity().getComponent().getClassName());

        LoginActivity settings = BankFixture.openLogin();
        signIn(settings, "carol", "carol-pass");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The second user gets a status the app does not route, so it shows that number in an
        // Unknown Status Code dialog.
        assertTrue(BankFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unknown Status Code: 3100"));
    }

    @Test
    public void anOlderAppIsAskedToUpdateAndAClosedCreditUnionSaysSo() throws Exception {
        // a newer app against an older feed shows its links
        bank.requiredVersion = "0.5";
        // With required version 0.5, setup passes, while 1.5 below raises the update dialog. Since
        // 1.0 is used everywhere else without a dialog, the app's version lies from 1.0 up to
        // below 1.5.
        BankFixture.openLogin();

        bank.requiredVersion = "1.5";
        // The login is built directly rather than through openLogin because a blocking dialog is
        // expected here.
        Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(BankFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Update Required"));

        bank.requiredVersion = "1.0";
        // The required version is put back so that only the down notice pointing at the stub's
        // down page can cause the next dialog.
        bank.downNotice = bank.baseUrl() + "/down.prg";
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The condition reads the latest dialog's text, so it keeps polling until the unavailable
        // dialog replaces the earlier update dialog.
        await(() -> BankFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Credit Union Unavailable"));
    }
}
