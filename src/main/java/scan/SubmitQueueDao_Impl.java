/*
 * Keeps a member's deposit history in the DepositHistory table. insertItems stores a batch, the
 * delete methods remove one deposit or all of the member's, and getLiveItems feeds a LiveData that
 * re-reads after every write. All SQL goes through DaoSupport.
 */
package scan;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import app.scan.DepositHistoryItem;
import app.scan.SubmitQueueDao;

import java.util.List;

/**
 * SubmitQueueDao over the DepositHistory table.
 */
public final class SubmitQueueDao_Impl implements SubmitQueueDao {
    private final RoomDatabase database;

    public SubmitQueueDao_Impl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public void deleteQueuedItem(String member, long depositId) {
        DaoSupport.write(database, "DELETE FROM DepositHistory WHERE member = ? AND depositId = ?", member, depositId);
    }

    @Override
    public void clearItems(String member) {
        DaoSupport.write(database, "DELETE FROM DepositHistory WHERE member = ?", member);
    }

    @Override
    public void insertItems(List<DepositHistoryItem> items) {
        // One outer transaction wraps the per-item writes, so the batch commits together: if any
        // insert throws, none of them are kept.
        database.runInTransaction(() -> {
            for (DepositHistoryItem item : items) {
                // INSERT OR REPLACE overwrites a row that clashes on a unique key instead of
                // failing.
                DaoSupport.write(database, "INSERT OR REPLACE INTO DepositHistory (member, depositId, depositStatus, accountNumber,"
                                + " releaseTimestamp, adminReleaseTimestamp, items, amount, memo, notes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        item.member, item.depositId, item.status, item.accountNumber, item.releaseTimestamp,
                        item.adminReleaseTimestamp, item.itemCount, item.amount, item.memo, item.notes);
            }
        });
    }

    @Override
    public LiveData<List<DepositHistoryItem>> getLiveItems(String member) {
        // Highest depositId first; the list is re-read after any DepositHistory write.
        return database.getInvalidationTracker().createLiveData(new String[] { "DepositHistory" }, false,
                () -> DaoSupport.readAll(database, SubmitQueueDao_Impl::readItem,
                        "SELECT member, depositId, depositStatus, accountNumber, releaseTimestamp, adminReleaseTimestamp,"
                                + " items, amount, memo, notes FROM DepositHistory WHERE member = ? ORDER BY depositId DESC", member));
    }

    private static DepositHistoryItem readItem(Cursor cursor) {
        // Columns are read by position, so the SELECT in getLiveItems and these indexes must
        // change together. NULL text columns come back as null and NULL numbers as 0.
        DepositHistoryItem item = new DepositHistoryItem(cursor.getString(0));
        item.depositId = cursor.getLong(1);
        item.status = cursor.getString(2);
        item.accountNumber = cursor.getString(3);
        item.releaseTimestamp = cursor.getString(4);
        item.adminReleaseTimestamp = cursor.getString(5);
        item.itemCount = cursor.getInt(6);
        item.amount = cursor.getDouble(7);
        item.memo = cursor.getString(8);
        item.notes = cursor.getString(9);
        return item;
    }

    public static List<Class<?>> getRequiredConverters() {
        return DaoSupport.getRequiredConverters();
    }
}
