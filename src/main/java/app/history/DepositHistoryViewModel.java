/*
 * Exposes the submitted deposits that the DAO holds for the selected member, re-subscribing when
 * the selection changes. Creating the view model starts a history audit query with no callback, so
 * the table is refreshed in the background. refresh repeats the query and ties its result to the
 * swipe spinner. commitDelete removes a held-for-review deposit on the server.
 */
package app.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.attrs.AppExecutors;
import app.deposit.NetworkManager;
import app.scan.AuthSession;
import app.scan.DepositHistoryItem;
import app.scan.DepositModel;

import java.util.List;

/**
 * The selected member's submitted deposits, as the server's history audit last listed them.
 */
public class DepositHistoryViewModel extends ViewModel {
    private final DepositModel model = DepositModel.getInstance();
    private final LiveData<List<DepositHistoryItem>> historyItems =
            Transformations.switchMap(model.getSelectedDeposit(), model::getQueuedItems);

    public DepositHistoryViewModel() {
        NetworkManager.getInstance().sendHistoryAuditQuery(null);
    }

    public LiveData<List<DepositHistoryItem>> getHistoryItems() {
        return historyItems;
    }

    /**
     * Asks the server for the history again and stops the refresh spinner when it answers.
     */
    public void refresh(SwipeRefreshLayout refreshLayout) {
        NetworkManager.getInstance().sendHistoryAuditQuery(new NetworkManager.OperationCallback() {
            @Override
            public void onSuccess() {
                // The spinner is a view, and Android views must be changed on the main thread, so
                // the update is posted there.
                AppExecutors.getInstance().mainThread().execute(() -> refreshLayout.setRefreshing(false));
            }

            @Override
            public void onFailure(Exception exception) {
                // A failed refresh also stops the spinner; otherwise it would keep turning.
                onSuccess();
            }
        });
    }

    public void commitDelete(AuthSession session, DepositHistoryItem item, NetworkManager.OperationCallback callback) {
        // Only the item's depositId is sent, together with the given session's credentials.
        NetworkManager.getInstance().sendHeldForReviewDelete(session, item.depositId, callback);
    }
}
