/*
 * Robolectric tests of the app's own deposit screens, opened by the web banking page's
 * start_deposit command. The menu picks an account and asks for the terms, and the entry screen
 * captures front and back through the take-picture and preview activities. It then uploads the
 * images and submits to a stub bank server, and the status screen lists the history. The helpers
 * move between activities by hand, reading each started intent and building the next activity from
 * it, and they read dialogs through the latest alert dialog. Static fields on the menu and main
 * activities hold the deposit id, member account and image paths, which the tests read to know
 * which deposit is current.
 */
package com.cydalor.cydalor_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.BankFixture.await;
import static support.BankFixture.texts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import bankserver.BankStubServer;
import support.BankFixture;

/** The app's own deposit screens, from the web page's start_deposit command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepositJobsTest {
    /**
     * The web banking activity opened by signIn; openDepositMenu sends its command through this
     * activity's bridge, so signIn must run first.
     */
    private CommonWebViewActivity banking;

    /** Signs in and opens web banking. */
    private void signIn(String user) throws Exception {
        banking = BankFixture.openBanking(user, user + "-pass").get();
    }

    /** The page's start_deposit command and the deposit menu it opens. */
    private DepositMenuActivity openDepositMenu() throws Exception {
        // The command's JSON argument is URL-encoded, and the menu activity is built from the
        // intent the banking activity started in response.
        BankFixture.bridge(banking).notifyCommand("start_deposit", URLEncoder.encode("{\"rdcVendor\":\"VEND\"}", "UTF-8"));
        return Robolectric.buildActivity(DepositMenuActivity.class, BankFixture.awaitStarted(banking)).setup().get();
    }

    /** Whether the latest dialog shows and holds the text. */
    private static boolean dialogShows(String text) {
        // A dialog counts only while it is showing, so a dismissed dialog with the same text
        // cannot satisfy a wait.
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.join("\n", dialogTexts()).contains(text);
    }

    /**
     * Waits for a showing dialog that contains the text and returns it. On timeout, the assertion
     * message is rebuilt to show the dialog's actual texts, or "no dialog", so a failure says what
     * was on screen.
     */
    private static AlertDialog awaitDialog(String text) throws InterruptedException {
        try {
            await(() -> dialogShows(text));
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + (ShadowAlertDialog.getLatestAlertDialog() == null ? "no dialog" : dialogTexts()));
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The texts of the latest dialog, and the page it shows, if any. */
    private static List<String> dialogTexts() {
        // The texts come from the whole dialog window. When the dialog embeds a web page, the data
        // last loaded into it is added at the end, since that content is in no text view.
        View content = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        List<String> texts = texts(content);
        WebView page = BankFixture.findWebView(content);
        if (page != null && shadowOf(page).getLastLoadData() != null) {
            texts.add(shadowOf(page).getLastLoadData().data);
        }
        return texts;
    }

    /**
     * Clicks the dialog button and then idles the fixture, so work queued by the click runs before
     * the caller looks again.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        BankFixture.idle();
    }

    /** The deposit menu with its account's deposit loaded, terms accepted when they are asked. */
    private DepositMenuActivity loadedDepositMenu() throws Exception {
        DepositMenuActivity menu = openDepositMenu();
        View capture = menu.findViewById(R.id.deposit_menu_capture);
        // Capture is enabled either straight away or only after the terms dialog. The wait accepts
        // both, and the positive button is pressed only if capture is still disabled.
        await(() -> capture.isEnabled() || dialogShows("subject to review"));
        if (!capture.isEnabled()) {
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            await(capture::isEnabled);
        }
        return menu;
    }

    /**
     * Drives one side of the check: it clicks that side's layout, builds the take-picture activity
     * from the intent started for result, and checks the endorsement hint, which is empty for the
     * front and the required wording for the back.
     */
    private static void capture(ActivityController<DepositMainActivity> main, int side) throws Exception {
        main.get().findViewById(side).performClick();
        Intent camera = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The main screen is paused while the camera covers it and resumed at the end, following
        // the lifecycle a screen goes through around a result activity.
        main.pause();
        ActivityController<DepositTakePictureActivity> taking = Robolectric.buildActivity(DepositTakePictureActivity.class, camera).setup();
        DepositTakePictureActivity picture = taking.get();
        boolean front = side == R.id.frontLayout;
        assertEquals(front ? "" : "For mobile deposit only at Cydalor CU", ((TextView) picture.findViewById(R.id.textView_endorsement)).getText().toString());
        picture.findViewById(R.id.imageButton_takePhoto).performClick();
        await(picture::isFinishing);
        // The picture activity is taken through to DESTROYED and checked there before the preview
        // is built, so the saved image and upload cannot depend on it staying alive.
        taking.pause().stop().destroy();
        assertEquals(Lifecycle.State.DESTROYED, picture.getLifecycle().getCurrentState());
        DepositPreviewActivity preview = Robolectric.buildActivity(DepositPreviewActivity.class, shadowOf(picture).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.button_keep).performClick();
        await(preview::isFinishing);
        // Keep must finish the preview without starting the view screen. The stub bank must hold
        // non-empty bytes for that side, and the file on disk must have the length the main
        // activity recorded as uploaded.
        Intent after = shadowOf(preview).peekNextStartedActivity();
        assertTrue(after == null || !after.getComponent().getClassName().equals(DepositViewActivity.class.getName()));
        BankStubServer.Deposit deposit = BankFixture.bank.deposits.get(DepositMenuActivity.depositId);
        assertTrue((front ? deposit.front : deposit.back).length > 0);
        long uploaded = new File(DepositMenuActivity.getImagePath(front ? "front" : "back")).length();
        assertEquals(uploaded, front ? DepositMainActivity.frontUploadedLength : DepositMainActivity.backUploadedLength);
        main.resume();
    }

    /** Captures both sides, picks the first deposit account, enters the amount and submits. */
    private static void deposit(ActivityController<DepositMainActivity> main, String amount) throws Exception {
        capture(main, R.id.frontLayout);
        capture(main, R.id.backLayout);
        ((Spinner) main.get().findViewById(R.id.accountSpinner)).setSelection(1);
        // Index 1 is chosen because submitting with the default selection reports an invalid
        // account choice; the idle lets work from the selection run before the amount is typed.
        BankFixture.idle();
        ((EditText) main.get().findViewById(R.id.amountEdit)).setText(amount);
        main.get().findViewById(R.id.depositButton).performClick();
    }

    /** Taps the table's rows that show the text. */
    private static void clickRow(TableLayout table, String text) {
        // Every row whose texts contain the text is clicked, not just the first one.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (texts(table.getChildAt(i)).contains(text)) {
                table.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Capture on the menu starts the entry screen, which first shows the after-4 PM notice; the
     * neutral button dismisses it before the caller goes on.
     */
    private ActivityController<DepositMainActivity> openDepositEntry(DepositMenuActivity menu) throws Exception {
        menu.findViewById(R.id.deposit_menu_capture).performClick();
        ActivityController<DepositMainActivity> main = Robolectric.buildActivity(DepositMainActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        press(awaitDialog("Deposits made after 4 PM"), DialogInterface.BUTTON_NEUTRAL);
        return main;
    }

    /**
     * Walks the menu's account and terms flow. Picking an account shows the terms and sets
     * memberAccount, and declining finishes the menu with capture still disabled. Accepting on a
     * new menu enables capture, and a third menu then skips the terms. Its picker switches account
     * and gets a new deposit id. An account without mobile deposit shows the server's notice, and
     * its Close finishes the menu and clears the deposit id.
     */
    @Test
    public void theDepositMenuAsksForTheAccountAndTheTermsBeforeCapture() throws Exception {
        signIn("erin");
        DepositMenuActivity menu = openDepositMenu();
        View capture = menu.findViewById(R.id.deposit_menu_capture);
        assertFalse(capture.isEnabled());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(1);
        AlertDialog terms = awaitDialog("subject to review");
        assertEquals("2002", DepositMenuActivity.memberAccount);
        press(terms, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());
        assertFalse(capture.isEnabled());

        menu = openDepositMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        press(awaitDialog("subject to review"), DialogInterface.BUTTON_POSITIVE);
        View accepted = menu.findViewById(R.id.deposit_menu_capture);
        await(accepted::isEnabled);

        // accepted once for the member: the next deposit asks no more
        menu = openDepositMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        View next = menu.findViewById(R.id.deposit_menu_capture);
        await(next::isEnabled);
        String first = DepositMenuActivity.depositId;
        menu.findViewById(R.id.deposit_menu_account_picker).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> DepositMenuActivity.depositId != null && !DepositMenuActivity.depositId.equals(first));
        assertEquals("2001", DepositMenuActivity.memberAccount);

        // an account without mobile deposit: the server's notice, and Close leaves
        menu.findViewById(R.id.deposit_menu_account_picker).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog notice = awaitDialog("Mobile deposit is not available for account 2003.");
        assertEquals("Close", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        TextView accountTitle = menu.findViewById(R.id.deposit_menu_account_title);
        assertTrue(accountTitle.isShown() && accountTitle.getText().length() > 0);
        press(notice, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());
        assertEquals(null, DepositMenuActivity.depositId);
    }

    @Test
    public void aDepositWithAnExpiredSessionGoesBackToSignIn() throws Exception {
        // An expired ticket on the shared application state makes the menu show the session error
        // with its code. It also starts sign-in, with the same message in an extra whose key
        // begins with the app's intent prefix.
        signIn("alice");
        ((SharedData) banking.getApplication()).setTicket("expired");
        DepositMenuActivity menu = openDepositMenu();
        awaitDialog("The session is not valid. (15510)");
        Intent login = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("The session is not valid. (15510)", login.getStringExtra(menu.getString(R.string.intent_prefix) + ".DisplayErrorMessage"));
    }

    /**
     * Help must list the capture instruction. Clear, once confirmed, deletes both image files
     * registered through setImagePath and hides itself. The files are created empty in the app's
     * files directory only so there is something to delete.
     */
    @Test
    public void theDepositMenuShowsItsHelpAndClearsTheCheckImages() throws Exception {
        signIn("alice");
        DepositMenuActivity menu = loadedDepositMenu();
        menu.findViewById(R.id.deposit_menu_help).performClick();
        List<String> help = dialogTexts();
        assertTrue(help.toString(), help.contains("Click on Camera icon to capture the front and back images."));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);

        File front = new File(menu.getFilesDir(), "check_front.jpg"), back = new File(menu.getFilesDir(), "check_back.jpg");
        assertTrue(front.createNewFile() && back.createNewFile());
        DepositMenuActivity.setImagePath(front.getPath(), "front");
        DepositMenuActivity.setImagePath(back.getPath(), "back");
        menu.findViewById(R.id.deposit_menu_clear).performClick();
        press(awaitDialog("Remove Deposit Images"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(front.exists() || back.exists());
        assertEquals(View.GONE, menu.findViewById(R.id.deposit_menu_clear).getVisibility());

        // one account for mobile deposit was taken without asking; the picker still switches
        menu.findViewById(R.id.deposit_menu_account_picker).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        awaitDialog("Mobile deposit is not available for account 1003.");
    }

    /**
     * One member's submissions, in order. An empty form lists every missing field, and a full
     * deposit is submitted with a confirmation. The same check and amount again is held as a
     * possible duplicate and sent on by Retry. An amount over the limit is rejected, and a zero
     * amount fails while the form stays open.
     */
    @Test
    public void aCheckIsCapturedUploadedAndSubmittedWithEachResultStatus() throws Exception {
        signIn("alice");
        ActivityController<DepositMainActivity> main = openDepositEntry(loadedDepositMenu());
        Spinner accounts = main.get().findViewById(R.id.accountSpinner);
        // The spinner has three entries and its first account is at index 1, which deposit picks.
        assertEquals("Regular Savings", accounts.getAdapter().getItem(1));
        assertEquals(3, accounts.getAdapter().getCount());

        main.get().findViewById(R.id.depositButton).performClick();
        List<String> issues = dialogTexts();
        assertTrue(issues.toString(), issues.containsAll(List.of("Deposit Issues", "Need Front image.", "Need Back image.",
                "Invalid deposit account choice.", "Need a deposit amount.")));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);

        deposit(main, "125.50");
        WebView page = BankFixture.findWebView(main.get().getWindow().getDecorView());
        // The last script run on the page sets the back thumbnail to a base64 PNG data URL, after
        // both captures.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("$('#backThumb').attr('src', 'data:image/png;base64,iVBOR"));
        File front = new File(DepositMenuActivity.getImagePath("front"));
        // Decoding only the bounds reads the saved front's width, which must be 1600, without
        // loading its pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(front.getPath(), size);
        assertEquals(1600, size.outWidth);
        AlertDialog done = awaitDialog("Deposit Submitted");
        ActivityController<DepositMainActivity> first = main;
        // The confirmation names the account by a masked suffix and quotes a number made of R and
        // digits.
        assertTrue(dialogTexts().toString(), String.join(" ", dialogTexts()).matches(".*sent to account xxxx01\\.\\s+Your confirmation number is 'R\\d+'.*"));

        // the same check and amount in the next deposit: blocked as a possible duplicate, sent on by Retry
        String firstDeposit = DepositMenuActivity.depositId;
        // Negative here is Done, which finishes the first entry screen, so a fresh menu and entry
        // screen are opened for the repeat.
        press(done, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.get().isFinishing());
        main = openDepositEntry(loadedDepositMenu());
        deposit(main, "125.50");
        AlertDialog blocked = awaitDialog("Attention");
        // The duplicate notice quotes the first deposit's id, which was saved before the menu made
        // a new one.
        assertTrue(dialogTexts().toString(), String.join(" ", dialogTexts()).contains("may already have been deposited (" + firstDeposit + ")"));
        press(blocked, DialogInterface.BUTTON_POSITIVE);
        String secondDeposit = DepositMenuActivity.depositId;
        press(awaitDialog("Deposit Submitted"), DialogInterface.BUTTON_POSITIVE);
        // Once the retried deposit is submitted and its dialog confirmed, the front image file is
        // gone.
        assertFalse(front.exists());

        // a new deposit over the member's limit: rejected
        await(() -> !secondDeposit.equals(DepositMenuActivity.depositId));
        press(awaitDialog("Deposits made after 4 PM"), DialogInterface.BUTTON_NEUTRAL);
        deposit(main, "9999.00");
        AlertDialog rejected = awaitDialog("over your mobile deposit limit");
        // The rejection shows the server's LIMIT response code in its text.
        assertTrue(dialogTexts().toString(), String.join(" ", dialogTexts()).contains("Response code: LIMIT"));

        // the same deposit with no amount: failed, and Close leaves the form as it is
        press(rejected, DialogInterface.BUTTON_POSITIVE);
        // After the rejection is dismissed, the amount field is empty. A zero amount then fails
        // with its message, and Close leaves the entry screen open.
        EditText amount = main.get().findViewById(R.id.amountEdit);
        assertEquals("", amount.getText().toString());
        amount.setText("0.00");
        main.get().findViewById(R.id.depositButton).performClick();
        press(awaitDialog("The amount must be more than zero."), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void theHistoryListsTheMembersDepositsWithTheirDetails() throws Exception {
        // A completed deposit and a rejected one give the history two rows to check.
        signIn("alice");
        DepositMenuActivity menu = loadedDepositMenu();
        ActivityController<DepositMainActivity> main = openDepositEntry(menu);
        deposit(main, "42.00");
        press(awaitDialog("Deposit Submitted"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.get().isFinishing());

        // Done closed the deposit: the menu's capture gets a new one; an amount over the limit is rejected
        main = openDepositEntry(menu);
        deposit(main, "9999.00");
        awaitDialog("over your mobile deposit limit");
        // The rejected deposit's id is kept, because its row's detail must show it as the locator
        // code.
        String rejected = DepositMenuActivity.depositId;

        menu.findViewById(R.id.deposit_menu_status).performClick();
        DepositStatusActivity history = Robolectric.buildActivity(DepositStatusActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TableLayout table = history.findViewById(R.id.deposit_table);
        // The table fills in later, so the wait holds for both rows before its texts are read.
        await(() -> texts(table).contains("Rejected") && texts(table).contains("$42.00"));
        List<String> rows = texts(table);
        assertTrue(rows.toString(), rows.containsAll(List.of("Completed", "$42.00", "To: Regular Savings")));
        // Some row must show a date in year-month-day form with a 12-hour time.
        assertTrue(rows.toString(), rows.stream().anyMatch(text -> text.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2} [AP]M")));
        // Idling lets layout finish, so widths are real before they are measured.
        BankFixture.idle();
        // on this 320dp screen the date, status and amount keep their whole text inside the table; the account wraps
        Rect box = new Rect();
        // Each date, status and amount view must be at least as wide as its measured text. Once
        // its drawing rect is mapped into table coordinates, it must also end inside the table.
        // Rows that lack one of these views are skipped.
        for (int i = 0; i < table.getChildCount(); i++) {
            for (int id : new int[] {R.id.deposit_date, R.id.deposit_status, R.id.deposit_amount}) {
                TextView view = table.getChildAt(i).findViewById(id);
                if (view == null) continue;
                assertTrue(view.getWidth() >= view.getPaint().measureText(view.getText().toString()));
                view.getDrawingRect(box);
                table.offsetDescendantRectToMyCoords(view, box);
                assertTrue(view.getText() + " ends at " + box.right, box.right <= table.getWidth());
            }
        }

        // Tapping the completed row opens a detail dialog showing Posted and a (Mobile) source.
        clickRow(table, "$42.00");
        List<String> detail = dialogTexts();
        assertTrue(detail.toString(), detail.contains("Deposit Detail") && detail.contains("Posted") && String.join(" ", detail).contains("(Mobile)"));

        // a rejected deposit: its row gives the locator code
        clickRow(table, "Rejected");
        assertTrue(dialogTexts().toString(), dialogTexts().contains(rejected));
    }
}
