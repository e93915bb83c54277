/*
 * Stores scan pages. Each ScanPage is a DepositItem row keyed by member and itemId, which hold its
 * page id and timestamp. Its image blobs live in a DepositImage row with the same key. Writes go
 * through DaoSupport, so each runs in its own transaction and refreshes the LiveData of
 * getPageLiveData and ItemDao_Impl.getLiveDeposit.
 */
package scan;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import app.scan.PageRecord;
import app.scan.PageStore;
import app.scan.ScanPage;
import app.scan.StringLists;

import java.util.List;

/**
 * PageStore over the DepositItem table (amounts, sizes, hashes and codes of each side) and the
 * DepositImage table (the black-and-white and colour image of each side).
 */
public final class PageStore_Impl extends PageStore {
    /**
     * Each column holds the ScanPage field at its position: amount and amountCAR hold paperWidth
     * and paperHeight, and frontHash holds frontText. widthFront and heightFront hold width and
     * height, backHash holds backText, widthBack and heightBack hold the original size.
     * resultsFront and resultsBack hold the joined front and back image lists.
     */
    private static final String ITEM_COLUMNS = "member, itemId, amount, amountCAR, frontHash, widthFront, heightFront,"
            + " backHash, widthBack, heightBack, resultsFront, resultsBack";

    private final RoomDatabase database;

    public PageStore_Impl(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Also used by ItemDao_Impl to load a deposit's items; rows come in itemId order.
     */
    static List<ScanPage> readPages(RoomDatabase database, String member) {
        return DaoSupport.readAll(database, PageStore_Impl::readPage,
                "SELECT " + ITEM_COLUMNS + " FROM DepositItem WHERE member = ? ORDER BY itemId", member);
    }

    private static ScanPage readPage(Cursor c) {
        // Columns 4 and 7 go through text, so NULL becomes "". The list columns are split by
        // StringLists, which the writes also use to join them.
        return new ScanPage(c.getString(0), c.getLong(1), c.getDouble(2), c.getDouble(3), text(c, 4), c.getInt(5), c.getInt(6),
                text(c, 7), c.getInt(8), c.getInt(9), StringLists.split(c.getString(10)), StringLists.split(c.getString(11)));
    }

    private static String text(Cursor cursor, int column) {
        return cursor.isNull(column) ? "" : cursor.getString(column);
    }

    @Override
    public LiveData<List<ScanPage>> getPageLiveData(String pageId) {
        // pageId is matched against member, so the list holds every item of that member and is
        // re-read after any DepositItem write.
        return database.getInvalidationTracker().createLiveData(new String[] { "DepositItem" }, false,
                () -> readPages(database, pageId));
    }

    @Override
    protected void insertPage(ScanPage page) {
        // The argument order follows ITEM_COLUMNS, with the page id and timestamp going to member
        // and itemId.
        DaoSupport.write(database, "INSERT INTO DepositItem (" + ITEM_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                page.getPageId(), page.getTimestamp(), page.getPaperWidth(), page.getPaperHeight(), page.getFrontText(),
                page.getWidth(), page.getHeight(), page.getBackText(), page.getOriginalWidth(), page.getOriginalHeight(),
                StringLists.join(page.getFrontImages()), StringLists.join(page.getBackImages()));
    }

    @Override
    protected void insertPageRecord(PageRecord record) {
        // The image row is inserted separately from the DepositItem row. Without it, the blob
        // reads return null and the blob saves update nothing.
        DaoSupport.write(database, "INSERT INTO DepositImage (member, itemId, imageFront, imageFrontColor, imageBack, imageBackColor)"
                + " VALUES (?, ?, ?, ?, ?, ?)", record.member, record.itemId, record.imageFront, record.imageFrontColor,
                record.imageBack, record.imageBackColor);
    }

    /**
     * Removes the items (and, by the foreign key, their images): DepositModel deletes a check of a
     * deposit that has others through this call.
     */
    @Override
    public void updateAll(ScanPage... scanPages) {
        // Each delete is its own transaction, so if one fails, the earlier deletes stay done.
        for (ScanPage page : scanPages) {
            DaoSupport.write(database, "DELETE FROM DepositItem WHERE member = ? AND itemId = ?", page.getPageId(), page.getTimestamp());
        }
    }

    @Override
    public void updatePages(ScanPage... scanPages) {
        for (ScanPage page : scanPages) {
            // Rewrites every column except the key, with the same field mapping as insertPage.
            DaoSupport.write(database, "UPDATE DepositItem SET amount = ?, amountCAR = ?, frontHash = ?, widthFront = ?, heightFront = ?,"
                            + " backHash = ?, widthBack = ?, heightBack = ?, resultsFront = ?, resultsBack = ? WHERE member = ? AND itemId = ?",
                    page.getPaperWidth(), page.getPaperHeight(), page.getFrontText(), page.getWidth(), page.getHeight(),
                    page.getBackText(), page.getOriginalWidth(), page.getOriginalHeight(), StringLists.join(page.getFrontImages()),
                    StringLists.join(page.getBackImages()), page.getPageId(), page.getTimestamp());
        }
    }

    /**
     * The blob methods pair up by column. saveBitmaps writes the back thumbnail to imageBack and
     * the front thumbnail to imageBackColor, and readBackThumbnail and readFrontThumbnail read
     * them back. saveThumbnails writes its same two arguments to imageFront and imageFrontColor,
     * and readBackImage and readFrontImage read them back.
     */
    @Override
    protected byte[] readFrontThumbnail(String pageId, long timestamp) {
        return DaoSupport.readBlob(database, "imageBackColor", pageId, timestamp);
    }

    @Override
    protected byte[] readBackThumbnail(String pageId, long timestamp) {
        return DaoSupport.readBlob(database, "imageBack", pageId, timestamp);
    }

    @Override
    protected byte[] readFrontImage(String pageId, long timestamp) {
        return DaoSupport.readBlob(database, "imageFrontColor", pageId, timestamp);
    }

    @Override
    protected byte[] readBackImage(String pageId, long timestamp) {
        return DaoSupport.readBlob(database, "imageFront", pageId, timestamp);
    }

    /**
     * Resets the front side: its images, size, hash and codes, and the amounts read from it.
     */
    @Override
    protected void removeFrontImages(String pageId, long timestamp) {
        // Two separate transactions with the images cleared first, so a failure in the second
        // leaves the images cleared and the row's values in place.
        DaoSupport.write(database, "UPDATE DepositImage SET imageFront = NULL, imageFrontColor = NULL WHERE member = ? AND itemId = ?",
                pageId, timestamp);
        DaoSupport.write(database, "UPDATE DepositItem SET amount = 0, amountCAR = 0, frontHash = '', widthFront = 0, heightFront = 0,"
                + " resultsFront = '' WHERE member = ? AND itemId = ?", pageId, timestamp);
    }

    @Override
    protected void removeBackImages(String pageId, long timestamp) {
        // Same two-step reset for the back side; amount and amountCAR are left untouched.
        DaoSupport.write(database, "UPDATE DepositImage SET imageBack = NULL, imageBackColor = NULL WHERE member = ? AND itemId = ?",
                pageId, timestamp);
        DaoSupport.write(database, "UPDATE DepositItem SET backHash = '', widthBack = 0, heightBack = 0, resultsBack = ''"
                + " WHERE member = ? AND itemId = ?", pageId, timestamp);
    }

    @Override
    public void updateText(String pageId, long timestamp, String fullText) {
        // fullText goes to resultsBack, the column readPage turns into the back image list.
        DaoSupport.write(database, "UPDATE DepositItem SET resultsBack = ? WHERE member = ? AND itemId = ?", fullText, pageId, timestamp);
    }

    @Override
    public void updatePaperSize(String pageId, long timestamp, double pageWidth, double pageHeight, String fullText) {
        // The page size goes to amount and amountCAR and fullText to resultsFront; readPage
        // returns these as paperWidth, paperHeight and the front image list.
        DaoSupport.write(database, "UPDATE DepositItem SET amount = ?, amountCAR = ?, resultsFront = ? WHERE member = ? AND itemId = ?",
                pageWidth, pageHeight, fullText, pageId, timestamp);
    }

    @Override
    protected void saveDimensions(String pageId, long timestamp, String fullText, int overlayWidth, int overlayHeight) {
        // Back side: fullText goes to backHash and the overlay size to widthBack and heightBack,
        // which readPage returns as backText and the original size.
        DaoSupport.write(database, "UPDATE DepositItem SET backHash = ?, widthBack = ?, heightBack = ? WHERE member = ? AND itemId = ?",
                fullText, overlayWidth, overlayHeight, pageId, timestamp);
    }

    @Override
    protected void saveBitmaps(String pageId, long timestamp, byte[] backThumbByteArray, byte[] frontThumbByteArray) {
        DaoSupport.write(database, "UPDATE DepositImage SET imageBack = ?, imageBackColor = ? WHERE member = ? AND itemId = ?",
                backThumbByteArray, frontThumbByteArray, pageId, timestamp);
    }

    @Override
    protected void saveDimensionsAndText(String pageId, long timestamp, String backFullText, int overlayWidth, int overlayHeight,
                                         String frontFullText) {
        // Front side: backFullText goes to frontHash and frontFullText to resultsFront, with the
        // overlay size in widthFront and heightFront.
        DaoSupport.write(database, "UPDATE DepositItem SET frontHash = ?, widthFront = ?, heightFront = ?, resultsFront = ?"
                + " WHERE member = ? AND itemId = ?", backFullText, overlayWidth, overlayHeight, frontFullText, pageId, timestamp);
    }

    @Override
    protected void saveThumbnails(String pageId, long timestamp, byte[] backThumbByteArray, byte[] frontThumbByteArray) {
        DaoSupport.write(database, "UPDATE DepositImage SET imageFront = ?, imageFrontColor = ? WHERE member = ? AND itemId = ?",
                backThumbByteArray, frontThumbByteArray, pageId, timestamp);
    }

    public static List<Class<?>> getRequiredConverters() {
        return DaoSupport.getRequiredConverters();
    }
}
