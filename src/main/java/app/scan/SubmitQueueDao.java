/*
 * Data-access interface for a member's submitted deposits, with single and whole-member deletes,
 * bulk inserts, and a LiveData view.
 */
package app.scan;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * The DepositHistory table: the member's submitted deposits.
 */
public interface SubmitQueueDao {
    void deleteQueuedItem(String member, long depositId);

    void clearItems(String member);

    void insertItems(List<DepositHistoryItem> items);

    LiveData<List<DepositHistoryItem>> getLiveItems(String member);
}
