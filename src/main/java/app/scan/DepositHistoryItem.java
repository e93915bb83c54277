/*
 * A plain row of the submitted-deposit history. member is fixed at construction, and the server's
 * audit data fills the other fields.
 */
package app.scan;

/**
 * A row of the DepositHistory table: one submitted deposit as the server's history audit lists it.
 */
public class DepositHistoryItem {
    public final String member;
    public long depositId;
    public String status;
    public String accountNumber;
    public String releaseTimestamp;
    public String adminReleaseTimestamp;
    public int itemCount;
    public double amount;
    public String memo;
    public String notes;

    public DepositHistoryItem(String member) {
        this.member = member;
    }
}
