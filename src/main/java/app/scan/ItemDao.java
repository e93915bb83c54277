/*
 * Data-access interface for deposit headers. Headers are inserted, updated and deleted by id, and
 * a member's deposit can be watched as LiveData.
 */
package app.scan;

import androidx.lifecycle.LiveData;

/**
 * The Deposit table: one open deposit header per member.
 */
public interface ItemDao {
    void insertHeader(DepositHeader header);

    void updateHeader(DepositHeader header);

    void deleteDeposit(long depositId);

    /**
     * The member's deposit with its items, or null while the member has none.
     */
    LiveData<Deposit> getLiveDeposit(String member);
}
