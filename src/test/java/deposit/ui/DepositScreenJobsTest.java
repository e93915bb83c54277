/*
 * Robolectric tests that drive the deposit screens against the server that DepositFixture starts,
 * checking both what the screens show and what the server records. Each test gets the shared
 * DepositModel from DepositFixture.start and may set a member's registration status on
 * DepositFixture.server. It then opens the screen through DepositScreen and polls with await or
 * awaitValue until the model or views reach the expected state before asserting. When a screen
 * starts another screen, Robolectric only records the Intent, so tests read it from the shadow
 * activity and build that activity themselves. Server-side effects such as status, history rows
 * and memos are read back from the same server object.
 */
package deposit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.DepositFixture.await;
import static support.DepositFixture.awaitValue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.deposit.DepositItemUpdateOperation;
import app.deposit.NetworkManager;
import app.scan.AuthSession;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ScanPage;
import com.alvetec.rdcframework.activities.DepositHistoryActivity;
import com.alvetec.rdcframework.activities.DepositSubmitActivity;
import com.alvetec.rdcframework.activities.ErrorActivity;
import com.alvetec.rdcframework.activities.RegistrationActivity;
import com.alvetec.rdcframework.views.RDCEditText;
import com.cydalor.cydalor_core.R;
import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rdcserver.RdcStubServer;
import support.DepositFixture;
import support.DepositFixture.Outcome;
import support.DepositScreen;

/**
 * Native graphics mode gives views real layout and drawing, which the scroll, touch and child-view
 * lookups below act on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepositScreenJobsTest {
    /**
     * Read by the await conditions through its accountStatus field and its LiveData getters.
     */
    private DepositModel model;

    @Before
    public void setUp() throws Exception {
        // Reassigned before every test, so no test reads a model held over from an earlier test.
        model = DepositFixture.start();
    }

    /**
     * Sets the member to registered on the server before the screen opens, then waits for the
     * model to report REGISTERED, so callers can use the deposit controls at once.
     */
    private AppCompatActivity registeredScreen(String member) throws Exception {
        DepositFixture.server.setStatus(member, RdcStubServer.REGISTERED);
        AppCompatActivity screen = DepositScreen.open(member).get();
        await(() -> model.accountStatus == DepositModel.AccountStatus.REGISTERED);
        return screen;
    }

    /**
     * Polls until the view exists rather than failing at once. The generic return lets callers
     * assign without a cast, and a view of the wrong type fails with ClassCastException at the
     * caller's assignment.
     */
    private static <T extends View> T view(AppCompatActivity activity, int id) throws InterruptedException {
        await(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /**
     * Unlike view(), this does not wait: a missing id throws NullPointerException, and a view that
     * is not a TextView throws ClassCastException.
     */
    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenShowsTheAccountsAndTheRegistrationState() throws Exception {
        AppCompatActivity activity = DepositScreen.open("3001", "3002").get();
        // No status is set on the server for these members, and the test expects the model to
        // settle on UNREGISTERED.
        await(() -> model.accountStatus == DepositModel.AccountStatus.UNREGISTERED);

        AppCompatSpinner spinner = activity.findViewById(R.id.accountSpinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("3001", ((AuthSession) spinner.getAdapter().getItem(0)).member);
        await(() -> text(activity, R.id.actionText).equals(activity.getString(R.string.statusUnregistered)));
        RecyclerView list = activity.findViewById(R.id.items_list_view);
        // Three rows for an unregistered account, the same count the switching test expects for
        // its unregistered member.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void switchingBetweenARegisteredAndAnUnregisteredAccountKeepsTheListWhole() throws Exception {
        DepositFixture.server.setStatus("3010", RdcStubServer.REGISTERED);
        AppCompatActivity activity = DepositScreen.open("3010", "3011").get();
        RecyclerView list = activity.findViewById(R.id.items_list_view);
        // Single-element array so the lambda below can keep changing the counter between polls.
        int[] scrolls = {0};
        for (int i = 0; i < 6; i++) {
            // The index alternates 0, 1, 0, 1, so the six rounds switch back and forth between
            // 3010 (registered) and 3011 (unregistered).
            int index = i % 2;
            DepositModel.AccountStatus status = index == 0 ? DepositModel.AccountStatus.REGISTERED : DepositModel.AccountStatus.UNREGISTERED;
            list.scrollToPosition(0);
            AppCompatSpinner[] spinner = {null};
            // The spinner is looked up again each round, and setSelection is called only once the
            // spinner is attached to the window.
            await(() -> (spinner[0] = activity.findViewById(R.id.accountSpinner)) != null && spinner[0].isAttachedToWindow());
            spinner[0].setSelection(index);
            // the member scrolls while the server answers
            await(() -> {
                // Alternates the scroll on each poll: counter 0 gives +60, 1 gives -60, 2 gives
                // +60, so the list keeps moving but stays near its top.
                list.scrollBy(0, scrolls[0]++ % 2 == 0 ? 60 : -60);
                // Status and row count must match in the same poll: 8 rows for the registered
                // account, 3 for the unregistered one.
                return model.accountStatus == status && list.getAdapter().getItemCount() == (index == 0 ? 8 : 3);
            });
        }
    }

    @Test
    public void anUnregisteredMemberReadsTheAgreementAndAcceptsIt() throws Exception {
        AppCompatActivity screen = DepositScreen.open("3003").get();
        await(() -> model.accountStatus == DepositModel.AccountStatus.UNREGISTERED);
        // For an unregistered member the screen starts RegistrationActivity by itself; this takes
        // the recorded Intent.
        Intent terms = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), terms.getComponent().getClassName());

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, terms).setup().get();
        WebView page = registration.findViewById(R.id.webView);
        // Accept is clicked only after the WebView has loaded data containing the agreement
        // heading.
        await(() -> shadowOf(page).getLastLoadData() != null && shadowOf(page).getLastLoadData().data.contains("End-User Agreement"));
        registration.findViewById(R.id.viewRegistration_accept).performClick();

        // Finishing marks the end of acceptance; after it, both the model and the server must show
        // the member as registered.
        await(registration::isFinishing);
        assertEquals(DepositModel.AccountStatus.REGISTERED, model.accountStatus);
        assertEquals(RdcStubServer.REGISTERED, DepositFixture.server.statusOf("3003"));
    }

    @Test
    public void theAmountIsEnteredAndEditedAndAChecksIsAddedAndDeleted() throws Exception {
        AppCompatActivity screen = registeredScreen("3004");
        AuthSession session = model.getSelectedDeposit().getValue();
        // awaitValue waits until the LiveData emits a deposit matching the predicate; this one
        // starts with a single item.
        awaitValue(model.getDepositItems(session), d -> d.items.size() == 1);
        // the list dragged past its top (its edge glow), then scrolled to its end
        RecyclerView list = screen.findViewById(R.id.items_list_view);
        // All events share downTime now. The loop sends ACTION_DOWN at y 100 and then ACTION_MOVE
        // at y 200 to 700 in steps of 100, with eventTime now + y. Then ACTION_UP follows at y 700
        // and time now + 800.
        long now = SystemClock.uptimeMillis();
        for (int y = 100, action = MotionEvent.ACTION_DOWN; y <= 700; y += 100, action = MotionEvent.ACTION_MOVE) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, action, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Runs one second of main-looper time so the smooth scroll settles before the amount is
        // edited.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        RDCEditText amount = view(screen, R.id.amountEdit);
        amount.setText("125.50");
        // The DONE action commits the text; the first item's paper width is where the entered
        // amount appears.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitValue(model.getDepositItems(session), d -> d.items.get(0).getPaperWidth() == 125.50);
        // A leading dollar sign must still be read as 130.00.
        amount.setText("$130.00");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitValue(model.getDepositItems(session), d -> d.items.get(0).getPaperWidth() == 130.00);

        // After this capture at 130.00, the test waits for the add button to be enabled and
        // expects a second item once it is clicked.
        DepositFixture.capture(session, 130.00);
        MaterialButton add = view(screen, R.id.registerButton);
        await(add::isEnabled);
        add.performClick();
        awaitValue(model.getDepositItems(session), d -> d.items.size() == 2);
        MaterialButton delete = view(screen, R.id.deleteButton);
        await(() -> ((TextView) screen.findViewById(R.id.labelText)) != null && delete.isEnabled());
        delete.performClick();
        // One item must remain, and it must still carry the 130.00 amount entered earlier.
        Deposit left = awaitValue(model.getDepositItems(session), d -> d.items.size() == 1);
        assertEquals(130.00, left.items.get(0).getPaperWidth(), 0.001);
    }

    @Test
    public void aCompleteDepositIsSubmittedWithItsMemoAndTheResultShown() throws Exception {
        AppCompatActivity screen = registeredScreen("3005");
        AuthSession session = model.getSelectedDeposit().getValue();
        // The returned Deposit's id is what the result screen must quote later.
        Deposit deposit = DepositFixture.capture(session, 150.25);
        MaterialButton submit = view(screen, R.id.closeButton);
        await(submit::isEnabled);
        submit.performClick();

        // Clicking submit opens a confirmation dialog; the text typed into its note field becomes
        // the deposit header's memo.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.et_note_input)).setText("rent");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for the memo to reach the model before reading the Intent that the
        // confirmation started.
        awaitValue(model.getDepositItems(session), d -> "rent".equals(d.header.getMemo()));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(DepositSubmitActivity.class.getName(), started.getComponent().getClassName());

        // setup() takes the activity through create, start and resume before the rotation.
        ActivityController<DepositSubmitActivity> submitting = Robolectric.buildActivity(DepositSubmitActivity.class, started).setup();
        // the device turns while the deposit is sent: the same screen waits for its one commit
        Configuration turned = new Configuration(submitting.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        DepositSubmitActivity result = submitting.get();
        submitting.configurationChange(turned);
        // Robolectric keeps the same instance only when the activity declares that it handles the
        // change itself, so this asserts that the activity was not recreated.
        assertTrue(result == submitting.get());
        RecyclerView rows = result.findViewById(R.id.rdc_submit_recycler_view);
        await(() -> result.getTitle().toString().equals(result.getString(R.string.rdc_submit_title_complete)));
        // At least two rows are needed: the status header in row 0 and the reference text in row
        // 1.
        await(() -> rows.getChildCount() >= 2);
        assertEquals("Accepted", ((TextView) rows.getChildAt(0).findViewById(R.id.rdc_header_text)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().contains("Deposit reference #" + deposit.getId()));
        assertEquals("rent", DepositFixture.server.historyOf("3005").get(0).memo);
        // Exactly one history row shows that the rotation did not send the commit a second time.
        assertEquals(1, DepositFixture.server.historyOf("3005").size());
    }

    @Test
    public void theAgreementsMenuItemAcceptsItToo() throws Exception {
        AppCompatActivity screen = DepositScreen.open("3014").get();
        await(() -> model.accountStatus == DepositModel.AccountStatus.UNREGISTERED);
        // The same agreement flow as the accept-button test, but finished through the options menu
        // instead of the button.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        WebView page = registration.findViewById(R.id.webView);
        await(() -> shadowOf(page).getLastLoadData() != null && shadowOf(page).getLastLoadData().data.contains("End-User Agreement"));
        shadowOf(registration).clickMenuItem(1103);

        await(registration::isFinishing);
        assertEquals(RdcStubServer.REGISTERED, DepositFixture.server.statusOf("3014"));
    }

    @Test
    public void aDepositOverTheLimitIsNotSubmitted() throws Exception {
        // The 6000 amount must end in the limit dialog rather than the confirmation dialog.
        AppCompatActivity screen = registeredScreen("3006");
        DepositFixture.capture(model.getSelectedDeposit().getValue(), 6000);
        MaterialButton submit = view(screen, R.id.closeButton);
        await(submit::isEnabled);
        submit.performClick();

        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.limitReachedTitle),
                ((TextView) limit.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A null here means no submit screen was started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theErrorsScreenListsTheCodesOfTheCheck() throws Exception {
        registeredScreen("3007");
        AuthSession session = model.getSelectedDeposit().getValue();
        Deposit deposit = DepositFixture.capture(session, 40);
        ScanPage item = deposit.items.get(0);
        // The front and back entries name the codes whose titles the error screen must list, front
        // first.
        item.addFrontImage("MICRUsability");
        item.addBackImage("EndorsementUsability");
        // Pushes the changed item to the model with all images; the wait confirms that the back
        // entry reached the emitted deposit.
        model.updateDepositItem(item, DepositItemUpdateOperation.ImageMode.ALL);
        awaitValue(model.getDepositItems(session), d -> d.items.get(0).getBackImages().contains("EndorsementUsability"));

        Intent intent = new Intent().putExtra("com.alvetec.deposit.selectedItemIndex", 0);
        ErrorActivity errors = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        RecyclerView rows = errors.findViewById(R.id.rdc_error_recycler_view);
        await(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        // Only rows that contain a rowTitle view are collected, so rows without one are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.rowTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        // Order matters: the front code's title must come before the back code's.
        assertEquals(Arrays.asList(errors.getString(R.string.MICRUsability_title), errors.getString(R.string.EndorsementUsability_title)), titles);
    }

    @Test
    public void historyListsDepositsOpensAReportAndDeletesAHeldDepositWithUndo() throws Exception {
        AppCompatActivity screen = registeredScreen("3008");
        AuthSession session = model.getSelectedDeposit().getValue();
        // Each amount is captured, committed to the server and then removed from the model, so the
        // history gains two deposits.
        for (double amount : new double[] { 3000, 2900 }) {
            Deposit deposit = DepositFixture.capture(session, amount);
            // Outcome.of turns the callback-style commit into a result whose success flag is
            // asserted.
            assertTrue(Outcome.of(cb -> NetworkManager.getInstance().sendDepositCommit(deposit, cb)).success);
            model.deleteDeposit(deposit);
            // Waits until the model's current deposit is no longer the committed one before the
            // next round reuses the session.
            awaitValue(model.getDepositItems(session), d -> d.getId() != deposit.getId());
        }

        DepositHistoryActivity history = Robolectric.buildActivity(DepositHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.historyList);
        // The first row's title must exist before its text is read; the newest row is expected to
        // be held for review.
        await(() -> list.getChildCount() >= 2 && list.getChildAt(0).findViewById(R.id.text_Title) != null);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.text_Title)).getText().toString().startsWith("Held for Review #"));

        list.getChildAt(0).performClick();
        // peek leaves the Intent in place so the next line can take it.
        await(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(history).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());

        // The swipe is triggered through the helper's callback directly instead of through
        // simulated gestures.
        ItemTouchHelper.Callback swipe = swipeCallback(list);
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The count drops from three rows to two, and the model then reports one held deposit.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(1, (int) model.heldDepositCount.getValue());
        // Undo on the snackbar restores the row, and the server must show no deletion.
        history.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(DepositFixture.server.historyOf("3008").stream().noneMatch(row -> row.status.equals("Deleted")));

        // This time there is no undo; after the looper runs, the server must eventually record a
        // Deleted row.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> DepositFixture.server.historyOf("3008").stream().anyMatch(row -> row.status.equals("Deleted")));
    }

    /**
     * Assumes the list's first item decoration is its ItemTouchHelper, which otherwise causes a
     * ClassCastException. It reads the private mCallback field by reflection, so the test depends
     * on that field name.
     */
    private static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(helper);
    }
}
