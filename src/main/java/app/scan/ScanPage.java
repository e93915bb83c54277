/*
 * Holds one scanned page: its id and timestamp, paper size, front and back text, overlay and
 * original pixel sizes, and two lists of image strings. calculateDiff compares lists of pages for
 * a RecyclerView adapter, matching items by timestamp and then comparing every displayed field.
 * The counting and has* queries classify each image string with ErrorCodes.isDone and together
 * split both lists into done and pending images. The image lists are public and are returned
 * directly by their getters, so changes made by any caller are visible to all other holders of the
 * page.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public class ScanPage {
    /**
     * Only pageId and timestamp are final; timestamp alone decides item identity in calculateDiff.
     */
    private final String pageId;
    private final long timestamp;
    private double paperWidth;
    private double paperHeight;
    private String frontText;
    private String backText;
    /**
     * width and height are the overlay size used by getBounds and hasSize, while originalWidth and
     * originalHeight describe the source image and feed hasOriginalSize.
     */
    private int width;
    private int height;
    private int originalWidth;
    private int originalHeight;
    /**
     * Public and mutable; addFrontImage, addBackImage and the clear methods change these same
     * instances.
     */
    public ArrayList<String> frontImages;
    public ArrayList<String> backImages;

    public enum ColorMode {
        FRONTBW, FRONTCOLOR, BACKBW, BACKCOLOR
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap resultBitmap);
    }

    /**
     * Starts with empty text, zero overlay and original sizes, and empty image lists, so hasSize
     * and hasOriginalSize both return false until the setters run.
     */
    public ScanPage(String pageId, long timestamp, double paperWidth, double paperHeight){
        this.pageId = pageId;
        this.timestamp = timestamp;
        this.paperWidth = paperWidth;
        this.paperHeight = paperHeight;
        this.frontText = "";
        this.backText = "";
        this.width = 0;
        this.height = 0;
        this.originalWidth = 0;
        this.originalHeight = 0;
        this.frontImages = new ArrayList<>();
        this.backImages = new ArrayList<>();
    }

    /**
     * The image lists are copied into new ArrayLists, so later changes to the caller's lists do
     * not reach this page; a null list throws NullPointerException here.
     */
    public ScanPage(final String pageId, final long timestamp, final double paperWidth, final double paperHeight, final String frontText, final int overlayWidth, final int
                    overlayHeight, final String backText, final int imageWidth, final int imageHeight, final ArrayList<String> frontImages, final ArrayList<String> backImages) {
        this.pageId = pageId;
        this.timestamp = timestamp;
        this.paperWidth = paperWidth;
        this.paperHeight = paperHeight;
        this.frontText = frontText;
        this.backText = backText;
        this.width = overlayWidth;
        this.height = overlayHeight;
        this.originalWidth = imageWidth;
        this.originalHeight = imageHeight;
        this.frontImages = new ArrayList<>(frontImages);
        this.backImages = new ArrayList<>(backImages);
    }

    // Pages are the same item when their timestamps match; contents compare the displayed fields.
    public static DiffUtil.DiffResult calculateDiff(final List oldList,
                                                    final List newList) {
        DiffUtil.DiffResult itemDiff= DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }
            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // The casts throw ClassCastException if either list holds anything other than
                // ScanPage.
                return ((ScanPage) oldList.get(oldItemPosition)).getTimestamp() == ((ScanPage) newList.get(newItemPosition)).getTimestamp();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                final ScanPage newPage = (ScanPage) newList.get(newItemPosition);
                final ScanPage oldPage = (ScanPage) oldList.get(oldItemPosition);
                // Paper sizes are doubles compared with ==, so any difference in value, however
                // small, marks the contents as changed; the image lists compare element by element
                // and in order.
                return newPage.getTimestamp() == oldPage.getTimestamp()
                        &&
                        newPage.getPaperWidth() == oldPage.getPaperWidth()
                        &&
                        newPage.getPaperHeight() == oldPage.getPaperHeight()
                        &&
                        newPage.getFrontText().equals(oldPage.getFrontText())
                        &&
                        newPage.getBackText().equals(oldPage.getBackText())
                        &&
                        newPage.getHeight() == oldPage.getHeight()
                        &&
                        newPage.getWidth() == oldPage.getWidth()
                        &&
                        newPage.getOriginalHeight() == oldPage.getOriginalHeight()
                        &&
                        newPage.getOriginalWidth() == oldPage.getOriginalWidth()
                        &&
                        newPage.getFrontImages().equals(oldPage.getFrontImages())
                        &&
                        newPage.getBackImages().equals(oldPage.getBackImages());
            }
        });
        return itemDiff;
    }

    /**
     * Both dimensions must be strictly positive; a width of 800 with a height of 0 still returns
     * false.
     */
    public boolean hasOriginalSize() {
        return this.originalWidth > 0 && this.originalHeight > 0;
    }
    public boolean hasSize() {
        return this.width > 0 && this.height > 0;
    }

    public void setPaperWidth(double pageWidth){
        this.paperWidth = pageWidth;
    }

    public void setPaperHeight(double pageHeight){
        this.paperHeight = pageHeight;
    }

    public void setBackText(String backText) {
        this.backText = backText;
    }

    public void setFrontText(String frontText) {
        this.frontText = frontText;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setHeight(int overlayHeight) {
        this.height = overlayHeight;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setWidth(int overlayWidth) {
        this.width = overlayWidth;
    }

    /**
     * Skips a string already present according to equals, so each value appears at most once; the
     * check scans the whole list.
     */
    public void addBackImage(String image){
        if(!this.backImages.contains(image)){
            backImages.add(image);
        }
    }

    public void addFrontImage(String image){
        if(!this.frontImages.contains(image)){
            frontImages.add(image);
        }
    }

    public void clearBackImages(){
        this.backImages.clear();
    }

    public void clearFrontImages(){
        this.frontImages.clear();
    }

    /**
     * Counts strings in both lists for which isDone is false. For example, with front ["a","b"],
     * back ["c"] and isDone true only for "a", this returns 2, and countDone returns 1; the two
     * always sum to the total size of both lists.
     */
    public int countPending(){
        int numberOfPendingImages=0;
        for(String frontImage:(ArrayList<String>) this.getFrontImages()) {
            if (!ErrorCodes.isDone(frontImage)){
                numberOfPendingImages+=1;
            }
        }
        for(String backImage:(ArrayList<String>) this.getBackImages()) {
            if (!ErrorCodes.isDone(backImage)){
                numberOfPendingImages+=1;
            }
        }
        return numberOfPendingImages;
    }

    /**
     * The mirror of countPending, counting the strings for which isDone returns true.
     */
    public int countDone(){
        int numberOfDoneImages=0;
        for(String frontImage:(ArrayList<String>) this.getFrontImages()) {
            if (ErrorCodes.isDone(frontImage)){
                numberOfDoneImages+=1;
            }
        }
        for(String backImage:(ArrayList<String>) this.getBackImages()) {
            if (ErrorCodes.isDone(backImage)){
                numberOfDoneImages+=1;
            }
        }
        return numberOfDoneImages;
    }

    public double getPaperWidth() {
        return paperWidth;
    }

    public double getPaperHeight() {
        return paperHeight;
    }

    public String getBackText() { return backText; }

    public String getFrontText() {
        return frontText;
    }

    public int getOriginalHeight() { return originalHeight; }

    public int getHeight() { return height; }

    public ArrayList<String> getBackImages() { return backImages; }

    public ArrayList<String> getFrontImages() { return this.frontImages; }

    public long getTimestamp() { return timestamp; }

    public String getPageId() { return pageId; }

    /**
     * Returns a new Rect at origin (0,0) sized by the overlay dimensions, not the original image
     * size; a page with a 0 width yields an empty Rect.
     */
    public Rect getBounds() { return new Rect(0, 0, this.width, this.height); }

    public int getOriginalWidth() { return originalWidth; }

    public int getWidth() { return width; }

    /**
     * Returns at the first back image that isDone rejects; an empty back list gives false.
     */
    public boolean hasPendingBack(){
        for(String backImage:(ArrayList<String>) this.getBackImages()) {
            if (!ErrorCodes.isDone(backImage)){ return true; }
        }
        return false;
    }

    public boolean hasDoneBack(){
        for(String backImage:(ArrayList<String>) this.getBackImages()) {
            if (ErrorCodes.isDone(backImage)){ return true; }
        }
        return false;
    }

    /**
     * Checks the front list before the back list and stops at the first image that is not done;
     * this equals countPending() > 0 without counting every image.
     */
    public boolean hasPendingImages(){
        for(String frontImage:(ArrayList<String>) this.getFrontImages()) {
            if(!ErrorCodes.isDone(frontImage)){
                return true;
            }
        }
        for(String backImage:(ArrayList<String>) this.getBackImages()) {
            if(!ErrorCodes.isDone(backImage)){
                return true;
            }
        }
        return false;
    }

    public boolean hasPendingFront(){
        for(String  frontImage:(ArrayList<String>) this.getFrontImages()) {
            if(!ErrorCodes.isDone(frontImage)){
                return true;
            }
        }
        return false;
    }

    public boolean hasDoneFront(){
        for(String frontImage:(ArrayList<String>) this.getFrontImages()) {
            if(ErrorCodes.isDone(frontImage)){
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as either list holds an image that isDone accepts, the same result as
     * countDone() > 0; it is false when both lists are empty.
     */
    public boolean hasDoneImages(){
        for(String frontImage:(ArrayList<String>) this.getFrontImages()) {
            if(ErrorCodes.isDone(frontImage)){
                return true;
            }
        }
        for(String backImage:(ArrayList<String>) this.getBackImages()) {
            if(ErrorCodes.isDone(backImage)){
                return true;
            }
        }
        return false;
    }
}
