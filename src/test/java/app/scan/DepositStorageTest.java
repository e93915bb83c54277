/*
 * Robolectric tests of how the deposit model stores check images and what deleting removes. One
 * test saves a front and a back image pair for a check and reads each of the four colour modes
 * back. It then deletes the whole deposit and sees the queued history rows and the images go with
 * it. The other test deletes items from one-item and two-item deposits. Each test starts a fresh
 * model from the fixture, selects an account session, creates its deposit and waits for the first
 * item, because every later call needs that item.
 */
package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static support.DepositFixture.account;
import static support.DepositFixture.awaitValue;
import static support.DepositFixture.onDisk;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import support.DepositFixture;

/**
 * Native graphics mode gives Bitmap real pixel and compression support, which the encoded PNG and
 * JPEG check images rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepositStorageTest {
    @Test
    public void imagesAreReadBackPerSideAndDeletingTheDepositCascades() throws Exception {
        DepositModel model = DepositFixture.start();
        AuthSession session = account("2001", "S2001");
        ArrayList<AuthSession> accounts = new ArrayList<>(Collections.singletonList(session));
        model.setAccounts(accounts);
        model.selectedDeposit.setValue(session);
        // The session is selected before createDepositIfMissing runs, and the next line waits
        // until the deposit shows exactly one item, which every save below needs.
        model.createDepositIfMissing();
        Deposit deposit = awaitValue(model.getDepositItems(session), d -> d.items.size() == 1);
        ScanPage item = deposit.items.get(0);
        // Four different images, each with its own first argument and format, so a mix-up between
        // colour modes shows up when the bytes are read back.
        byte[] frontBw = DepositFixture.checkImage(10, Bitmap.CompressFormat.PNG);
        byte[] frontColor = DepositFixture.checkImage(20, Bitmap.CompressFormat.JPEG);
        byte[] backBw = DepositFixture.checkImage(30, Bitmap.CompressFormat.PNG);
        byte[] backColor = DepositFixture.checkImage(40, Bitmap.CompressFormat.JPEG);
        // The front goes through saveItemImagesChecked and the back through saveItemImages, each
        // storing a black-and-white and a colour image for the same item.
        model.saveItemImagesChecked(item, frontBw, frontColor);
        model.saveItemImages(item, backBw, backColor);
        // One queued history row for the same account, so the delete further down can be seen to
        // remove it; the wait after replaceItems holds until that row is listed.
        DepositHistoryItem row = new DepositHistoryItem("2001");
        row.depositId = 77;
        row.status = "Accepted";
        model.replaceItems(Collections.singletonList(row));
        awaitValue(model.getQueuedItems(session), rows -> rows.size() == 1);

        // Byte-for-byte equality for all four modes shows that front and back, black-and-white and
        // colour, were each kept under their own mode and none overwrote another.
        assertArrayEquals(frontBw, onDisk(() -> model.getItemImageBytes(item, ScanPage.ColorMode.FRONTBW)));
        assertArrayEquals(frontColor, onDisk(() -> model.getItemImageBytes(item, ScanPage.ColorMode.FRONTCOLOR)));
        assertArrayEquals(backBw, onDisk(() -> model.getItemImageBytes(item, ScanPage.ColorMode.BACKBW)));
        assertArrayEquals(backColor, onDisk(() -> model.getItemImageBytes(item, ScanPage.ColorMode.BACKCOLOR)));
        // The width is read only after both size flags are set, so the assertion never sees the
        // item before its sizes are recorded.
        Deposit saved = awaitValue(model.getDepositItems(session), d -> d.items.get(0).hasSize() && d.items.get(0).hasOriginalSize());
        assertEquals(1200, saved.items.get(0).getWidth());

        // Deleting the deposit must cascade: the session's queued history empties, and reading the
        // front image now gives null instead of the bytes.
        model.deleteDeposit(saved);
        List<DepositHistoryItem> history = awaitValue(model.getQueuedItems(session), List::isEmpty);
        assertEquals(0, history.size());
        assertNull(onDisk(() -> model.getItemImageBytes(item, ScanPage.ColorMode.FRONTBW)));
    }

    /**
     * Deleting the only item of a deposit clears its capture but keeps the item, so the deposit
     * still has one item, now without an original size. Deleting one of two items removes it, and
     * the other item stays.
     */
    @Test
    public void deletingTheOnlyCheckClearsItAndDeletingOneOfTwoRemovesIt() throws Exception {
        DepositModel model = DepositFixture.start();
        AuthSession session = account("2002", "S2002");
        model.selectedDeposit.setValue(session);
        model.createDepositIfMissing();
        Deposit one = awaitValue(model.getDepositItems(session), d -> d.items.size() == 1);
        // Only a black-and-white front is saved and the colour image is null; the wait below holds
        // until the item reports an original size.
        model.saveItemImages(one.items.get(0), DepositFixture.checkImage(10, Bitmap.CompressFormat.PNG), null);
        Deposit captured = awaitValue(model.getDepositItems(session), d -> d.items.get(0).hasOriginalSize());

        // The callback is empty, so the test learns that the delete is done by waiting on the
        // model's deposit value instead.
        model.deleteDepositItem(captured, captured.items.get(0), () -> { });
        Deposit cleared = awaitValue(model.getDepositItems(session), d -> !d.items.get(0).hasOriginalSize());
        assertEquals(1, cleared.items.size());

        // addItem gives a second item with timestamp 2. Deleting the first item then leaves that
        // one in place, as the last timestamp check shows.
        model.addItem(cleared);
        Deposit two = awaitValue(model.getDepositItems(session), d -> d.items.size() == 2);
        assertEquals(2, two.items.get(1).getTimestamp());
        model.deleteDepositItem(two, two.items.get(0), () -> { });
        Deposit left = awaitValue(model.getDepositItems(session), d -> d.items.size() == 1);
        assertEquals(2, left.items.get(0).getTimestamp());
    }
}
