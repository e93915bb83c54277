/*
 * Robolectric tests of the signed-in web banking screen against a stub bank server:
 * BankFixture.openBanking signs in and builds the screen, and the tests then drive it the way its
 * page would. Page commands go in through JsBridge.notifyCommand as URL-encoded JSON, links go
 * through the web view's WebViewClient, and drawer taps go through the menu's ExpandableListView.
 * Each started intent is then fed into the next activity by hand: a deposit screen, the child web
 * screen, the browser or the login screen. State carries between steps through the SharedData
 * application, CookieManager, the static fields of DepositMenuActivity and the Robolectric
 * shadows' queues of started activities. The helpers page, send, tapMenu, assertTitleAndUpArrow
 * and loginMessages keep those steps short.
 */
package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
        // The deposit model is started before the banking screen, so the deposit screens built
        // later report into this same model and the test can poll it.
        DepositModel model = DepositFixture.start();
        CommonWebViewActivity banking = BankFixture.openBanking("alice", "alice-pass").get();
        CommonWebViewActivity.JsBridge bridge = BankFixture.bridge(banking);

        // The command's JSON is URL-encoded exactly as the page's encodeURIComponent call sends
        // it; the bridge is expected to decode it back to the same text.
        String json = DepositScreen.parameters("5001").toString();
        bridge.notifyCommand("rdc_session", URLEncoder.encode(json, "UTF-8"));
        // The started intent is awaited rather than read at once, since the command's handling may
        // reach the activity start only after other queued work.
        Intent sso = BankFixture.awaitStarted(banking);
        assertEquals(DepositSSOActivity.class.getName(), sso.getComponent().getClassName());
        // The parameters reach the deposit screen unchanged, under the intent_prefix plus
        // ".parameters" extra.
        assertEquals(json, sso.getStringExtra(banking.getString(R.string.intent_prefix) + ".parameters"));

        DepositSSOActivity deposit = Robolectric.buildActivity(DepositSSOActivity.class, sso).setup().get();
        await(() -> model.accountStatus == DepositModel.AccountStatus.UNREGISTERED);
        AppCompatSpinner accounts = deposit.findViewById(R.id.accountSpinner);
        // The spinner looked up before the wait may still be null, so the wait keeps looking it
        // up, and the next line fetches it again instead of using that earlier reference.
        await(() -> accounts != null || deposit.findViewById(R.id.accountSpinner) != null);
        // The first spinner entry is an AuthSession whose member is the account number passed to
        // DepositScreen.parameters.
        assertEquals("5001", ((AuthSession) ((AppCompatSpinner) deposit.findViewById(R.id.accountSpinner)).getAdapter().getItem(0)).member);
        assertTitleAndUpArrow(deposit, new JSONObject(json).getJSONObject("rdcSettings").getString("title"));

        // the page's next session for the same account replaces the first one's
        JSONObject next = DepositScreen.parameters("5001");
        // Only the session of the first deposit account changes, so the account stays "5001" and
        // the new screen must pick the replacement session rather than add a second entry.
        next.getJSONObject("accountSettings").getJSONArray("depositAccounts").getJSONObject(0).put("session", "session-5001-next");
        bridge.notifyCommand("rdc_session", URLEncoder.encode(next.toString(), "UTF-8"));
        // Building the second screen from the newly started intent is enough; the shared model's
        // selected deposit then carries the new session.
        Robolectric.buildActivity(DepositSSOActivity.class, BankFixture.awaitStarted(banking)).setup();
        assertEquals("session-5001-next", model.getSelectedDeposit().getValue().session);
    }

    @Test
    public void thePagesStartDepositAndShowHistoryCommandsOpenTheDepositScreens() throws Exception {
        CommonWebViewActivity banking = BankFixture.openBanking("alice", "alice-pass").get();
        CommonWebViewActivity.JsBridge bridge = BankFixture.bridge(banking);
        String prefix = banking.getString(R.string.intent_prefix);

        bridge.notifyCommand("start_deposit", URLEncoder.encode("{\"rdcVendor\":\"VEND\",\"rdcEndorse\":\"For deposit only\"}", "UTF-8"));
        Intent deposit = BankFixture.awaitStarted(banking);
        assertEquals(DepositMenuActivity.class.getName(), deposit.getComponent().getClassName());
        // The two JSON fields come back as a URL-encoded query string in the order the page gave
        // them; decoding turns the encoded space back into the literal one.
        assertEquals("rdcVendor=VEND&rdcEndorse=For deposit only", URLDecoder.decode(deposit.getStringExtra(prefix + ".extraParams"), "UTF-8"));

        // the history before any deposit menu of this app's run
        DepositMenuActivity.memberAccount = DepositMenuActivity.depositId = null;
        bridge.notifyCommand("show_history", URLEncoder.encode("{\"title\":\"Deposit History\",\"url\":\"history.prg\"}", "UTF-8"));
        Intent history = BankFixture.awaitStarted(banking);
        assertEquals(DepositStatusActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("HISTORY", history.getStringExtra(prefix + ".rdcStatusType"));
        Robolectric.buildActivity(DepositStatusActivity.class, history).setup();
        // The history command carried no account, yet once its screen is built depositId gets
        // filled and memberAccount settles on "1001".
        await(() -> DepositMenuActivity.depositId != null);
        assertEquals("1001", DepositMenuActivity.memberAccount);
    }

    @Test
    public void thePagesCheckCaptureUploadsTheFrontAndHandsItsThumbnailBackToThePage() throws Exception {
        // The stub server is kept because its deposits map is read later to check what the upload
        // sent.
        BankStubServer bank = BankFixture.start();
        // Both permissions are granted up front, so the first capture goes straight to the camera;
        // the denied case is tested further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonWebViewActivity banking = BankFixture.openBanking("alice", "alice-pass").get();
        WebView page = page(banking);
        CommonWebViewActivity.JsBridge bridge = BankFixture.bridge(banking);

        // the web deposit page as the web view loads it with the session's ticket, and the call its button makes
        HttpURLConnection deposit = (HttpURLConnection) new URL(bank.baseUrl() + "/hcuDeposit.prg?mbracct=1001").openConnection();
        // The deposit page is fetched directly, with the session ticket as a cookie, to read the
        // commands its buttons would send.
        deposit.setRequestProperty("Cookie", "Ticket=" + ((SharedData) banking.getApplication()).getTicket());
        // Group 1 is the command name and group 2 the object literal passed to JSON.stringify. The
        // lazy match ends at the first closing brace, so the literal must hold no nested object.
        // The same matcher is reused further down, and each find() moves to the page's next call.
        Matcher call = Pattern.compile("notifyCommand\\('(\\w+)', encodeURIComponent\\(JSON.stringify\\((\\{.*?\\})\\)")
                .matcher(new String(deposit.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(call.find());
        // The depositId from the page's own call is the key under which the stub server records
        // the uploaded images.
        String depositId = new JSONObject(call.group(2)).getString("depositId");
        bridge.notifyCommand(call.group(1), URLEncoder.encode(call.group(2), "UTF-8"));
        await(() -> shadowOf(banking).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult view = shadowOf(banking).getNextStartedActivityForResult();
        // The request code is checked here and reused when the result is handed back to the
        // banking screen.
        assertEquals(7701, view.requestCode);

        ActivityController<DepositViewActivity> capture = Robolectric.buildActivity(DepositViewActivity.class, view.intent).setup();
        // The capture screen starts its camera screen during setup, and it is paused because that
        // screen now covers it.
        Intent camera = shadowOf(capture.get()).getNextStartedActivity();
        capture.pause();
        DepositTakePictureActivity picture = Robolectric.buildActivity(DepositTakePictureActivity.class, camera).setup().get();
        picture.findViewById(R.id.imageButton_takePhoto).performClick();
        // Taking the photo finishes the camera screen, possibly after background work, so the test
        // waits for it before reading the next started intent.
        await(picture::isFinishing);
        DepositPreviewActivity preview = Robolectric.buildActivity(DepositPreviewActivity.class, shadowOf(picture).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.button_keep).performClick();
        await(preview::isFinishing);
        // Keeping the preview uploads the front image; the stub server must hold a non-empty front
        // for this deposit.
        assertTrue(bank.deposits.get(depositId).front.length > 0);

        // back to the waiting capture screen, which hands the thumbnail to the page
        Intent back = shadowOf(preview).getNextStartedActivity();
        // The flags must be exactly CLEAR_TOP and SINGLE_TOP, so the waiting capture screen
        // receives the intent through newIntent instead of a new instance being made.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        capture.newIntent(back).resume();
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        // Robolectric does not route a result between screens built separately, so the capture
        // screen's result is handed to the banking screen by hand with the same request code.
        shadowOf(banking).callOnActivityResult(view.requestCode, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        // Idling lets the result handling run its JavaScript, which sets the #frontThumb image's
        // src to a base64 PNG data URL.
        BankFixture.idle();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("$('#frontThumb').attr('src', 'data:image/png;base64,iVBOR"));

        // the page's back: the camera shows the feed's endorsement; leaving it without a picture: cancelled, with the thumbnail's id
        assertTrue(call.find());
        assertEquals("capture_image_back", call.group(1));
        assertEquals(depositId, new JSONObject(call.group(2)).getString("depositId"));
        bridge.notifyCommand(call.group(1), URLEncoder.encode(call.group(2), "UTF-8"));
        await(() -> shadowOf(banking).peekNextStartedActivityForResult() != null);
        capture = Robolectric.buildActivity(DepositViewActivity.class, shadowOf(banking).getNextStartedActivityForResult().intent).setup();
        camera = shadowOf(capture.get()).getNextStartedActivity();
        capture.pause();
        DepositTakePictureActivity backCamera = Robolectric.buildActivity(DepositTakePictureActivity.class, camera).setup().get();
        assertEquals("For mobile deposit only at Cydalor CU", ((TextView) backCamera.findViewById(R.id.textView_endorsement)).getText().toString());
        backCamera.onBackPressed();
        // Back was pressed on the camera without a picture, so resuming the capture screen ends it
        // as cancelled, still naming the thumbnail it was meant to fill.
        capture.resume();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture.get()).getResultCode());
        assertEquals("backThumb", shadowOf(capture.get()).getResultIntent().getStringExtra("THUMBNAIL_ID"));

        // the camera not allowed: no capture starts
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bridge.notifyCommand(call.group(1), URLEncoder.encode(call.group(2), "UTF-8"));
        await(() -> shadowOf(banking).peekNextStartedActivityForResult() != null);
        DepositViewActivity denied = Robolectric.buildActivity(DepositViewActivity.class, shadowOf(banking).getNextStartedActivityForResult().intent).setup().get();
        // With the camera denied, the capture screen asks for permissions instead of starting the
        // camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(denied).getNextStartedActivity().getAction());
        // The permission request is cleared from the queue, so the check below sees only what the
        // denial itself starts.
        shadowOf(denied).clearNextStartedActivities();
        // Both permissions are answered as denied, and no camera or other screen may start after
        // that.
        denied.onRequestPermissionsResult(123, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals(null, shadowOf(denied).getNextStartedActivity());
        // The camera is allowed again, so the next case differs only in the session being gone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // signed out meanwhile: only sign-in opens, no camera, and this screen closes
        ((SharedData) banking.getApplication()).clearSession();
        // The denied screen's own intent is reused, so only the cleared session differs from the
        // earlier capture.
        DepositViewActivity signedOut = Robolectric.buildActivity(DepositViewActivity.class, denied.getIntent()).setup().get();
        // The queue is drained, and every screen it holds must be the login screen.
        for (Intent started; (started = shadowOf(signedOut).getNextStartedActivity()) != null; ) {
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
        assertTrue(signedOut.isFinishing());
    }

    private static WebView page(Activity screen) {
        // The web view is searched for in the whole decor view, since it sits inside the layout
        // rather than at a known id.
        return BankFixture.findWebView(screen.getWindow().getDecorView());
    }

    private static void send(Activity screen, String command, String json) throws Exception {
        BankFixture.bridge(screen).notifyCommand(command, URLEncoder.encode(json, "UTF-8"));
        // Idling after the command runs any work the bridge posted, so callers can assert right
        // after send returns.
        BankFixture.idle();
    }

    /** A screen without the menu shows its title and an up arrow that closes it. */
    private static void assertTitleAndUpArrow(AppCompatActivity screen, String title) {
        TextView shown = screen.findViewById(R.id.toolbar_title);
        assertTrue(shown.isShown());
        assertEquals(title, shown.getText().toString());
        // The display options are a bit mask, so only the home-as-up bit is tested.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        if (!screen.isFinishing()) { // the child screen asks first
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The confirmation's click may post the finish, so the looper is idled before the
            // finishing check below.
            BankFixture.idle();
        }
        assertTrue(screen.isFinishing());
    }

    /** The drawer's menu entry at a position, as the member taps it. */
    private static Intent tapMenu(Activity screen, int position) {
        ExpandableListView menu = screen.findViewById(R.id.menu_list);
        // The position serves both as the group index and as the flat list position, which match
        // only while no earlier group is expanded; a group below an expanded one needs its flat
        // position computed as the drawer test does.
        menu.performItemClick(menu.getExpandableListAdapter().getGroupView(position, false, null, menu), position, position);
        // Returns the intent the tap started, or null if it started none.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theMenuItemsPageLoadsWithTheSessionCookiesAndTheDrawerOpensTheOthers() throws Exception {
        ActivityController<CommonWebViewActivity> controller = BankFixture.openBanking("alice", "alice-pass");
        CommonWebViewActivity banking = controller.get();
        SharedData shared = (SharedData) banking.getApplication();
        String base = BankFixture.bank.baseUrl();
        // Right after sign-in the banking screen loads the accounts page.
        assertEquals(base + "/accounts.prg", shadowOf(page(banking)).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(base);
        // The cookie header for the server holds both the session ticket and the server's own
        // CYDSESSION cookie; the whole header is the failure message.
        assertTrue(cookies, cookies.contains("Ticket=" + shared.getTicket()) && cookies.contains("CYDSESSION="));

        // after a group with entries of its own (and no icon), the next entry opens itself
        ExpandableListView menu = banking.findViewById(R.id.menu_list);
        // Group 5 follows a group with entries of its own, so its flat position differs from its
        // group index; it is computed and passed instead of calling tapMenu.
        int contact = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5));
        menu.performItemClick(menu.getExpandableListAdapter().getGroupView(5, false, null, menu), contact, contact);
        // The entry opens itself, starting a screen with menuId 60.
        assertEquals(60, shadowOf(banking).getNextStartedActivity().getIntExtra(banking.getString(R.string.intent_prefix) + ".menuId", 0));
        Intent transfers = tapMenu(banking, 1);
        assertEquals(20, transfers.getIntExtra(banking.getString(R.string.intent_prefix) + ".menuId", 0));
        // Feeding the drawer's intent back into the same screen through newIntent is what makes it
        // load the transfers page with its query.
        controller.newIntent(transfers);
        assertEquals(base + "/transfers.prg?cu=CYDALOR&view=scheduled", shadowOf(page(banking)).getLastLoadedUrl());

        // an entry that opens in its own web view: the child screen, with the page's renewed cookies put back
        CookieManager.getInstance().setCookie(base, "CYDSESSION=renewed");
        // The renewed cookie is recorded by update_cookies and then removed from CookieManager, so
        // the child screen's cookie below can only come from the copy the app kept.
        send(banking, "update_cookies", "{}");
        CookieManager.getInstance().removeAllCookies(null);
        controller.newIntent(tapMenu(banking, 3));
        // Handling the drawer intent started the child screen, whose title extra is the entry's
        // name.
        Intent child = shadowOf(banking).getNextStartedActivity();
        assertEquals("Card Controls", child.getStringExtra(banking.getString(R.string.intent_prefix) + ".title"));
        ChildViewActivity cards = Robolectric.buildActivity(ChildViewActivity.class, child).setup().get();
        assertEquals(base + "/hcuCardControls.prg", shadowOf(page(cards)).getLastLoadedUrl());
        // The cookies are read back for an http URL built from the server's host alone.
        cookies = CookieManager.getInstance().getCookie("http://" + Uri.parse(base).getHost());
        assertTrue(cookies, cookies.contains("Ticket=") && cookies.contains("CYDSESSION=renewed"));
        assertTitleAndUpArrow(cards, "Card Controls");
    }

    @Test
    public void aNewWindowEntryOpensTheLandingPageTheServerGivesInTheBrowser() throws Exception {
        ActivityController<CommonWebViewActivity> controller = BankFixture.openBanking("alice", "alice-pass");
        // Entry 2 does not open at once; it shows a notice that the member leaves the app.
        controller.newIntent(tapMenu(controller.get(), 2));
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(BankFixture.texts(notice.getWindow().getDecorView()).contains("Continue to External Site"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = BankFixture.awaitStarted(controller.get());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the landing URL with the target page and the member's login id as
        // parameters.
        assertEquals(BankFixture.bank.baseUrl() + "/webLanding.prg?target=billpay.prg&member=alice", browser.getDataString());
        assertEquals(controller.get().getString(R.string.browser_launched), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePagesLinksAreRoutedToTheirViewersAndTheLogoutPageSignsOut() throws Exception {
        CommonWebViewActivity banking = BankFixture.openBanking("alice", "alice-pass").get();
        WebView page = page(banking);
        WebViewClient links = shadowOf(page).getWebViewClient();
        String base = BankFixture.bank.baseUrl();

        // no storage mounted: nothing to keep the statement in
        links.shouldOverrideUrlLoading(page, base + "/hcuStatement.prg?action=statement&acct=S1");
        // Before external storage is marked mounted, the statement link only shows this toast; the
        // wait covers the toast being posted later.
        await(() -> "No external storage for downloading files.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        links.shouldOverrideUrlLoading(page, base + "/hcuStatement.prg?action=statement&acct=S1");
        Intent viewer = BankFixture.awaitStarted(banking);
        assertEquals("application/pdf", viewer.getType());
        // After mounting, the statement is saved as statement.pdf in the external cache and opened
        // through the file provider's content URI with the PDF type.
        assertEquals("content://com.cydalor.cydalor_core.fileprovider/external_cache/statement.pdf", viewer.getDataString());
        String pdf = new String(Files.readAllBytes(new File(banking.getExternalCacheDir(), "statement.pdf").toPath()), StandardCharsets.UTF_8);
        // The stub's statement body must be a PDF naming the signed-in member.
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("Statement for alice"));

        links.shouldOverrideUrlLoading(page, "mailto:help@cydalor.example");
        // A mailto link starts a chooser whose EXTRA_INTENT holds the email intent; the address
        // arrives as the first entry of EXTRA_EMAIL.
        Intent mail = shadowOf(banking).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@cydalor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        links.shouldOverrideUrlLoading(page, "tel:555-0100");
        assertEquals("tel:555-0100", shadowOf(banking).getNextStartedActivity().getDataString());
        links.shouldOverrideUrlLoading(page, base + "/webLanding.prg?target=rates");
        // A webLanding link, even on the bank's own server, leaves for the browser instead of
        // loading in the page.
        assertEquals(Intent.ACTION_VIEW, shadowOf(banking).getNextStartedActivity().getAction());
        links.shouldOverrideUrlLoading(page, base + "/rates.prg");
        // A plain page on the bank's server loads in the same web view.
        assertEquals(base + "/rates.prg", shadowOf(page).getLastLoadedUrl());
        // another site's page opens in the browser, not beside the page commands
        links.shouldOverrideUrlLoading(page, "https://offers.example.org/rates.html");
        assertEquals("https://offers.example.org/rates.html", shadowOf(banking).getNextStartedActivity().getDataString());
        // The page's last loaded URL is unchanged, so the other site never ran where the page
        // commands are reachable.
        assertEquals(base + "/rates.prg", shadowOf(page).getLastLoadedUrl());

        // a page's new window shows over it until the page closes it
        ViewGroup container = (ViewGroup) page.getParent();
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The transport message stands in for the page opening a window; the new web view is added
        // beside the page in its container.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        assertEquals(2, container.getChildCount());
        shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
        assertEquals(1, container.getChildCount());
        // a new window's link to another site goes to the browser, and the window closes over the page
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), "https://offers.example.org/card.html");
        assertEquals("https://offers.example.org/card.html", shadowOf(banking).getNextStartedActivity().getDataString());
        assertEquals(1, container.getChildCount());
        // The new window's other-site link goes to the browser and removes the window, leaving the
        // original page as the only child.
        assertEquals(page, container.getChildAt(0));

        links.shouldOverrideUrlLoading(page, base + "/hcuLogout.prg");
        Intent login = shadowOf(banking).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The logout link starts the login screen with the logged_out message and signs the member
        // out.
        assertEquals(banking.getString(R.string.logged_out), login.getStringExtra(banking.getString(R.string.intent_prefix) + ".DisplayErrorMessage"));
        assertTrue(banking.isFinishing());
        assertFalse(((SharedData) banking.getApplication()).isLoggedIn());
    }

    @Test
    public void thePagesCommandsReachTheirResults() throws Exception {
        CommonWebViewActivity banking = BankFixture.openBanking("alice", "alice-pass").get();
        SharedData shared = (SharedData) banking.getApplication();
        String prefix = banking.getString(R.string.intent_prefix);

        send(banking, "show_message", "{\"message\":\"Transfer scheduled\"}");
        assertEquals("Transfer scheduled", ShadowToast.getTextOfLatestToast());
        // The raw text is neither encoded nor JSON, so the command fails and shows the generic
        // toast instead of throwing.
        BankFixture.bridge(banking).notifyCommand("show_message", "not json");
        assertEquals("Unable to handle command", ShadowToast.getTextOfLatestToast());
        send(banking, "new_ticket_cookie", "{\"newTicket\":\"T-2\"}");
        assertEquals("T-2", shared.getTicket());
        CookieManager.getInstance().setCookie(shared.getServiceUrl(), "CYDSESSION=renewed");
        send(banking, "update_cookies", "{}");
        // update_cookies copies CookieManager's cookies for the service URL into the app's session
        // cookie.
        assertTrue(shared.getSessionCookie(), shared.getSessionCookie().contains("CYDSESSION=renewed"));
        send(banking, "new_device_key", "{\"deviceKey\":\"K-2\",\"newPassword\":\"p-2\"}");
        // Only the new password is checked; the device key from the same command is not read back.
        assertEquals("p-2", shared.getPassword());
        AppStorage.saveLoginId(shared, "alice");
        send(banking, "update_username", "{\"newUsername\":\"alice2\"}");
        // The saved login id is replaced, not added to: the list holds only the new name, and the
        // current login id follows it.
        assertEquals(List.of("alice2"), AppStorage.getSavedLoginIds(shared));
        assertEquals("alice2", shared.getLoginId());
        AppStorage.accessLoginPass(shared, "set", "p-2");
        send(banking, "remove_saved_password", "{}");
        assertEquals("", AppStorage.accessLoginPass(shared, "get", null));

        // a companion app that is not installed: the store; installed: launched with the session
        String cardApp = "{\"packageName\":\"com.example.cards\",\"companionAppName\":\"Cards\",\"storeURL\":\"https://play.example/cards\","
                + "\"mode\":\"CardValet_SSO\",\"ssoPayload\":\"P-1\"}";
        send(banking, "cc_session", cardApp);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BankFixture.idle();
        Intent store = shadowOf(banking).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.example/cards", store.getDataString());
        PackageInfo cards = new PackageInfo();
        cards.packageName = "com.example.cards";
        // The package is installed and given a launcher activity, so the second cc_session can
        // find something to start.
        shadowOf(banking.getPackageManager()).installPackage(cards);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.cards");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.cards";
        main.activityInfo.name = "com.example.cards.Main";
        shadowOf(banking.getPackageManager()).addResolveInfoForIntent(launcher, main);
        send(banking, "cc_session", cardApp);
        // The launched app receives the page's ssoPayload as an extra.
        assertEquals("P-1", shadowOf(banking).getNextStartedActivity().getStringExtra("ssoPayload"));

        // transactions: the download manager fetches them with the page's cookies, and the page hears when it is done
        String url = BankFixture.bank.baseUrl() + "/hcuTxnDownload.prg?acct=S1";
        send(banking, "download_txns", "{\"url\":\"" + url + "\",\"postData\":\"fmt=csv\",\"fileName\":\"transactions.csv\"}");
        DownloadManager downloads = (DownloadManager) banking.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        // postData is appended with "&" because the URL already carries a query.
        assertEquals(url + "&fmt=csv", request.getUri().toString());
        HttpURLConnection fetch = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Replaying the request's headers against the stub proves the download carries the page's
        // cookies; the stub answers with the CSV header line.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            fetch.setRequestProperty(header.first, header.second);
        }
        assertTrue(new String(fetch.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("Date,Share,Description,Amount"));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Download id 0 is the first request the shadow download manager queued. The completion
        // broadcast is sent only after its status is set to successful, and the toast names the
        // fileName from the command.
        banking.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        BankFixture.idle();
        assertEquals("transactions.csv downloaded successfully", ShadowToast.getTextOfLatestToast());

        send(banking, "sign_out", "{}");
        assertEquals(LoginActivity.class.getName(), shadowOf(banking).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shared.isLoggedIn());
        // timed_out also signs out, and its login screen carries the logged_out message.
        send(banking, "timed_out", "{}");
        Intent login = shadowOf(banking).getNextStartedActivity();
        assertEquals(banking.getString(R.string.logged_out), login.getStringExtra(prefix + ".DisplayErrorMessage"));
        assertFalse(shared.isLoggedIn());
    }

    @Test
    public void aWebFormsFileIsPickedOrPhotographedOnceTheCameraIsAllowed() throws Exception {
        CommonWebViewActivity banking = BankFixture.openBanking("alice", "alice-pass").get();
        WebView page = page(banking);
        List<Uri[]> picked = new ArrayList<>();
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null);
        // Before opening any chooser, the screen asks for the camera permission with request code
        // 220.
        assertEquals(220, shadowOf(banking).getLastRequestedPermission().requestCode);

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A camera app is registered for ACTION_IMAGE_CAPTURE, so the chooser can offer a photo
        // intent after the permission is granted.
        shadowOf(banking.getPackageManager()).addResolveInfoForIntent(capture, camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand with the same request code, which lets the
        // pending file choice go on.
        banking.onRequestPermissionsResult(220, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowActivity.IntentForResult chooser = shadowOf(banking).getNextStartedActivityForResult();
        assertEquals(20, chooser.requestCode);
        Intent photo = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The photo intent writes to a file provider URI under external_files, so the screen knows
        // the file before the camera answers.
        assertTrue(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://com.cydalor.cydalor_core.fileprovider/external_files/"));
        shadowOf(banking).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/statement.jpg")));
        // A chosen file's URI is passed to the page's callback unchanged.
        assertEquals("content://media/statement.jpg", picked.get(0)[0].toString());

        // the camera app answers with an intent that holds no data: the photo's own file is sent
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null);
        // This later file choice opens the chooser straight away, with no new permission request
        // in between.
        shadowOf(banking).receiveResult(shadowOf(banking).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The camera answered without data, so the callback gets a file: URI, the photo's own
        // file.
        assertTrue(picked.get(1)[0].toString().startsWith("file:"));

        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null);
        shadowOf(banking).receiveResult(shadowOf(banking).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled choice still calls the callback, with null, and shows a toast.
        assertEquals(null, picked.get(2));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something prevented the file upload"));
    }

    @Test
    public void backGoesHomeFirstAndThenAsksBeforeSigningOut() throws Exception {
        ActivityController<CommonWebViewActivity> controller = BankFixture.openBanking("alice", "alice-pass");
        CommonWebViewActivity banking = controller.get();
        controller.newIntent(tapMenu(banking, 1));
        // On the transfers entry, back starts the home entry (menuId 10) instead of leaving.
        banking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(banking).getNextStartedActivity();
        assertEquals(10, home.getIntExtra(banking.getString(R.string.intent_prefix) + ".menuId", 0));
        controller.newIntent(home);

        // Back on the home page asks before exiting; confirming signs out and returns to the login
        // screen.
        banking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        androidx.appcompat.app.AlertDialog exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(BankFixture.texts(exit.getWindow().getDecorView()).contains("Confirm Exit"));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BankFixture.idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(banking).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((SharedData) banking.getApplication()).isLoggedIn());
        assertTrue(banking.isFinishing());
    }

    /** The messages the login screens that a screen started would show. */
    private static List<String> loginMessages(Activity screen) {
        List<String> messages = new ArrayList<>();
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity()) {
            if (LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                messages.add(next.getStringExtra(screen.getString(R.string.intent_prefix) + ".DisplayErrorMessage"));
            }
        }
        return messages;
    }

    @Test
    public void comingBackToWebBankingChecksTheSession() throws Exception {
        ActivityController<CommonWebViewActivity> controller = BankFixture.openBanking("alice", "alice-pass");
        CommonWebViewActivity banking = controller.get();
        SharedData shared = (SharedData) banking.getApplication();
        // The screens started while signing in are drained, so each later call sees only what a
        // resume started.
        loginMessages(banking);

        String cookie = shared.getSessionCookie();
        shared.setSessionCookie("");
        // With the session cookie emptied, pause and resume lead to exactly one login screen,
        // whose message is the session_error text followed by " (402)".
        controller.pause().resume();
        assertEquals(List.of(banking.getString(R.string.session_error) + " (402)"), loginMessages(banking));

        shared.setSessionCookie(cookie);
        // A timeout of "0" makes the resume check treat the session as expired, so the member is
        // signed out and the screen finishes.
        shared.setTimeout("0");
        controller.pause().resume();
        assertTrue(loginMessages(banking).size() > 0);
        assertFalse(shared.isLoggedIn());
        assertEquals(banking.getString(R.string.logged_out), shared.getErrorMessage());
        assertTrue(banking.isFinishing());
        // The timeout is set back to "900" so later use of the shared application does not expire
        // at once.
        shared.setTimeout("900");
    }

    @Test
    public void theChildScreenRoutesItsLinksAndAsksBeforeGoingBack() throws Exception {
        ActivityController<CommonWebViewActivity> controller = BankFixture.openBanking("alice", "alice-pass");
        controller.newIntent(tapMenu(controller.get(), 3));
        ChildViewActivity cards = Robolectric.buildActivity(ChildViewActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        WebView page = page(cards);
        String base = BankFixture.bank.baseUrl();
        // The child screen's own web view sees the session ticket cookie for the server.
        assertTrue(CookieManager.getInstance().getCookie(base).contains("Ticket="));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base + "/cardterms.pdf");
        assertEquals("application/pdf", BankFixture.awaitStarted(cards).getType());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:555-0100");
        // In the child screen a tel link opens the dialer with ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, shadowOf(cards).getNextStartedActivity().getAction());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base + "/cardlimits.prg");
        assertEquals(base + "/cardlimits.prg", shadowOf(page).getLastLoadedUrl());
        // a link for a new window opens its page here
        WebView.WebViewTransport transport = page.new WebViewTransport();
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), base + "/cardoffers.prg");
        // Unlike on the banking screen, a new window's link loads in the child page itself, not in
        // a window over it.
        assertEquals(base + "/cardoffers.prg", shadowOf(page).getLastLoadedUrl());

        cards.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        // Back asks first; the dialog's message warns that unsaved changes may be lost.
        assertTrue(String.valueOf(shadowOf(leave).getMessage()).startsWith("Going back may lose unsaved changes"));
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation's work is idled through before checking that the child screen finished.
        BankFixture.idle();
        assertTrue(cards.isFinishing());
    }
}
