/*
 * Reads and writes deposit headers in the Deposit table through DaoSupport. getLiveDeposit
 * combines a member's header with that member's DepositItem rows, read through
 * PageStore_Impl.readPages, into one Deposit that is re-queried whenever either table changes.
 */
package scan;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import app.scan.Deposit;
import app.scan.DepositHeader;
import app.scan.ItemDao;

import java.util.List;

/**
 * ItemDao over the Deposit table, with the deposit's items from DepositItem.
 */
public final class ItemDao_Impl implements ItemDao {
    private final RoomDatabase database;

    public ItemDao_Impl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public void insertHeader(DepositHeader header) {
        DaoSupport.write(database, "INSERT INTO Deposit (member, depositId, memo, notes) VALUES (?, ?, ?, ?)",
                header.memberId, header.depositId, header.memo, header.notes);
    }

    @Override
    public void updateHeader(DepositHeader header) {
        // The update is keyed by member, not depositId, so every Deposit row of that member gets
        // the new id, memo and notes.
        DaoSupport.write(database, "UPDATE Deposit SET depositId = ?, memo = ?, notes = ? WHERE member = ?",
                header.depositId, header.memo, header.notes, header.memberId);
    }

    @Override
    public void deleteDeposit(long depositId) {
        DaoSupport.write(database, "DELETE FROM Deposit WHERE depositId = ?", depositId);
    }

    @Override
    public LiveData<Deposit> getLiveDeposit(String member) {
        // Both tables are observed because the Deposit carries items from DepositItem; a write to
        // either one re-runs this query for active observers.
        return database.getInvalidationTracker().createLiveData(new String[] { "Deposit", "DepositItem" }, false, () -> {
            List<DepositHeader> headers = DaoSupport.readAll(database, ItemDao_Impl::readHeader,
                    "SELECT member, depositId, memo, notes FROM Deposit WHERE member = ?", member);
            // No header row gives null rather than an empty Deposit. With several rows only the
            // first is used, and the items are picked by member, not by depositId.
            if (headers.isEmpty()) {
                return null;
            }
            return new Deposit(headers.get(0), PageStore_Impl.readPages(database, member));
        });
    }

    private static DepositHeader readHeader(Cursor cursor) {
        return new DepositHeader(cursor.getString(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3));
    }

    /**
     * Empty, because these DAOs bind and read only plain column types and need no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return DaoSupport.getRequiredConverters();
    }
}
