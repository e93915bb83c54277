/*
 * Static helpers that all DAO SQL goes through: writes through write, row lists through readAll
 * with a per-table RowReader, and image columns through readBlob.
 */
package scan;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the hand-written DAOs share: parameterised writes inside a Room transaction, so that the
 * invalidation tracker refreshes the LiveData queries, and reads of a list of rows.
 */
class DaoSupport {
    interface RowReader<T> {
        T read(Cursor cursor);
    }

    static void write(RoomDatabase database, String sql, Object... args) {
        database.runInTransaction(() -> database.getOpenHelper().getWritableDatabase().execSQL(sql, args));
    }

    /**
     * Returns an empty list, never null, when nothing matches; the cursor is closed even if the
     * reader throws.
     */
    static <T> List<T> readAll(RoomDatabase database, RowReader<T> reader, String sql, Object... args) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = database.query(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(reader.read(cursor));
            }
        }
        return rows;
    }

    static byte[] readBlob(RoomDatabase database, String column, String member, long itemId) {
        // column is put into the SQL text rather than bound, and the callers pass fixed column
        // names. The result is null when no row matches member and itemId.
        try (Cursor cursor = database.query("SELECT " + column + " FROM DepositImage WHERE member = ? AND itemId = ?",
                new Object[] { member, itemId })) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
