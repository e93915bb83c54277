/*
 * A mutable deposit header row. depositId starts as given and is later replaced by the server's id
 * through Deposit.setDepositId.
 */
package app.scan;

/**
 * A row of the Deposit table: the member's open deposit and its server id (0 until initialized).
 */
public class DepositHeader {
    public String memberId;
    public long depositId;
    public String memo;
    public String notes;

    public DepositHeader(String memberId, long depositId, String memo, String notes) {
        this.memberId = memberId;
        this.depositId = depositId;
        this.memo = memo;
        this.notes = notes;
    }

    public long getDepositId() {
        return depositId;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Writes the memo field; notes is only set by the constructor.
     */
    public void setNote(String memo) {
        this.memo = memo;
    }
}
