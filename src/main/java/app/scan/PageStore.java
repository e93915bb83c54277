/*
 * Defines the storage contract for scanned pages, keyed by a page id plus a timestamp. Subclasses
 * supply every read, write and delete, while the concrete methods combine them into fixed
 * sequences. createPage writes a fresh page with zero paper size and then its record. removeImages
 * and the two save methods run two storage calls in a set order. Callers observe pages through the
 * LiveData list that getPageLiveData returns.
 */
package app.scan;

import androidx.lifecycle.LiveData;

import java.util.List;

abstract public class PageStore {
    public abstract LiveData<List<ScanPage>> getPageLiveData(String pageId);
    protected abstract void insertPage(ScanPage page);
    protected abstract void insertPageRecord(PageRecord pageRecord);
    public abstract void updateAll(ScanPage... scanPages);
    public abstract void updatePages(ScanPage... scanPages);
    /**
     * Thumbnail and image reads are split by side (front or back) and are addressed by the same
     * id-and-timestamp pair that createPage writes.
     */
    protected abstract byte[] readFrontThumbnail(String pageId, long timestamp);
    protected abstract byte[] readBackThumbnail(String pageId, long timestamp);
    protected abstract byte[] readFrontImage(String pageId, long timestamp);
    protected abstract byte[] readBackImage(String pageId, long timestamp);
    protected abstract void removeFrontImages(String pageId, long timestamp);
    protected abstract void removeBackImages(String pageId, long timestamp);
    public abstract void updateText(String pageId, long timestamp, String fullText);

    public abstract void updatePaperSize(String pageId, long timestamp, double pageWidth, double pageHeight, String fullText);

    /**
     * Stores overlay dimensions together with a single text value; savePage calls this second,
     * after saveBitmaps.
     */
    protected abstract void saveDimensions(String pageId, long timestamp, String fullText, final int overlayWidth, final int
            overlayHeight);

    protected abstract void saveBitmaps(String pageId, long timestamp, final byte backThumbByteArray[], final byte
            frontThumbByteArray[]);


    /**
     * Builds a ScanPage with paper width and height of 0 and empty text and image lists, then a
     * matching PageRecord. The page is inserted before its record, so the record never precedes
     * the page it describes.
     */
    public void createPage(String pageId, long timestamp){
        ScanPage newScanPage = new ScanPage(pageId, timestamp, 0, 0);
        PageRecord pageRecord = new PageRecord(pageId, timestamp);
        this.insertPage(newScanPage);
        this.insertPageRecord(pageRecord);
    }

    /**
     * Deletes the back images first, then the front ones; both calls use the same id and
     * timestamp.
     */
    public void removeImages(String pageId, long timestamp){
        this.removeBackImages(pageId, timestamp);
        this.removeFrontImages(pageId, timestamp);
    }

    /**
     * Writes both thumbnails through saveBitmaps, then text and overlay size through
     * saveDimensions; the byte arrays are passed on unchanged.
     */
    public void savePage(String pageId, long timestamp, byte[] backThumb, byte[] frontThumb, String fullText,
                         int overlayWidth, int overlayHeight){
        this.saveBitmaps(pageId, timestamp, backThumb, frontThumb);
        this.saveDimensions(pageId, timestamp, fullText, overlayWidth, overlayHeight);
    }

    protected abstract void saveDimensionsAndText(String pageId, long timestamp, String backFullText, int
            overlayWidth, int overlayHeight, String frontFullText);

    protected abstract void saveThumbnails(String pageId, long timestamp, final byte backThumbByteArray[], final byte
            frontThumbByteArray[]);

    /**
     * Writes the thumbnails first and then calls saveDimensionsAndText, forwarding fullText, the
     * overlay size and imageWidth positionally into that method's backFullText, overlay and
     * frontFullText slots.
     */
    public void saveLabeledPage(String pageId, long timestamp, final byte backThumbByteArray[], final byte
            frontThumbByteArray[],String fullText, int overlayWidth, int overlayHeight, String imageWidth){
        this.saveThumbnails(pageId, timestamp, backThumbByteArray, frontThumbByteArray);
        this.saveDimensionsAndText(pageId, timestamp, fullText, overlayWidth, overlayHeight, imageWidth);
    }


}
