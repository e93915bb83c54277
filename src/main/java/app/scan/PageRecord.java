/*
 * One item's four images, keyed by member and item id. The image arrays are mutable, so they can
 * be filled in as each side is captured.
 */
package app.scan;

/**
 * A row of the DepositImage table: the black-and-white and colour images of both sides of one item.
 */
public class PageRecord {
    public final String member;
    public final long itemId;
    public byte[] imageFront;
    public byte[] imageFrontColor;
    public byte[] imageBack;
    public byte[] imageBackColor;

    public PageRecord(String member, long itemId) {
        this.member = member;
        this.itemId = itemId;
    }
}
