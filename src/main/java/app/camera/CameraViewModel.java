/*
 * Builds LiveData for the deposit screens from DepositModel's selected deposit. switchMap
 * re-subscribes to the items and images whenever the selected member changes. The deposit mediator
 * also keeps itemCount in step. The status text is rebuilt when either the deposit or the selected
 * index changes, and the footer is rebuilt from the deposit's count and total. The stored index is
 * never trimmed; getSelectedIndex clamps it to the current list each time it is read.
 */
package app.camera;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import com.cydalor.cydalor_core.R;

import app.deposit.NetworkManager;
import app.scan.Deposit;
import app.scan.DepositModel;
import app.scan.ScanPage;
import app.ui.ThemeColors;

import java.util.List;

/**
 * The deposit screens' view of the selected member's deposit: the deposit and its checks, which
 * check is selected, the texts around it, and the requests in flight.
 */
public class CameraViewModel extends ViewModel {
    private final DepositModel model = DepositModel.getInstance();
    private final MediatorLiveData<Deposit> deposit = new MediatorLiveData<>();
    private final LiveData<List<ScanPage>> depositItems =
            Transformations.switchMap(model.getSelectedDeposit(), model::getDepositImages);
    private final MutableLiveData<Integer> selectedItemIndex = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> itemCount = new MutableLiveData<>(0);
    private final MediatorLiveData<String> statusText = new MediatorLiveData<>();
    private final LiveData<String> footerText;

    public CameraViewModel() {
        deposit.addSource(Transformations.switchMap(model.getSelectedDeposit(), model::getDepositItems), value -> {
            deposit.setValue(value);
            itemCount.setValue(value == null ? 0 : value.items.size());
        });
        // Status depends on two sources, so both are observed and each recomputes the text from
        // the current deposit.
        statusText.addSource(deposit, value -> statusText.setValue(statusFor(value)));
        statusText.addSource(selectedItemIndex, index -> statusText.setValue(statusFor(deposit.getValue())));
        // A null deposit maps to an empty footer. Otherwise the count and the summed amount are
        // formatted with the theme's currency format.
        footerText = Transformations.map(deposit, value -> value == null ? "" : model.getContext().getString(
                R.string.deposit_total, value.getItemCount(), ThemeColors.getInstance().currencyFormat.format(value.getAmount())));
    }

    private String statusFor(Deposit value) {
        if (value == null || value.items.isEmpty()) {
            return "";
        }
        // The position shown is 1-based. Selected index 0 of 3 checks reads as position 1 of 3.
        return model.getContext().getString(R.string.check_position, getSelectedIndex() + 1, value.items.size());
    }

    private int getSelectedIndex() {
        Deposit value = deposit.getValue();
        // The index LiveData starts at 0 and only setSelectedItemIndex writes it, so unboxing here
        // does not meet a null.
        int index = selectedItemIndex.getValue();
        // Clamps a stale index after checks are removed. A stored index of 3 with 2 checks yields
        // 1, and an empty or absent deposit yields 0.
        return value == null || value.items.isEmpty() ? 0 : Math.min(index, value.items.size() - 1);
    }

    public LiveData<Deposit> getDepositLiveData() {
        return deposit;
    }

    public LiveData<List<ScanPage>> getDepositItems() {
        return depositItems;
    }

    public LiveData<Integer> getSelectedItemIndex() {
        return selectedItemIndex;
    }

    public void setSelectedItemIndex(int index) {
        selectedItemIndex.setValue(index);
    }

    /**
     * The selected check, or null while there is no deposit.
     */
    public ScanPage getCurrentPage() {
        Deposit value = deposit.getValue();
        // Uses the clamped index, so an index left over from a longer list still returns the last
        // check.
        return value == null || value.items.isEmpty() ? null : value.items.get(getSelectedIndex());
    }

    public LiveData<Integer> getItemCountData() {
        return itemCount;
    }

    public LiveData<String> getStatusText() {
        return statusText;
    }

    public LiveData<String> getFooterText() {
        return footerText;
    }

    /**
     * The number of deposit requests in flight.
     */
    public LiveData<Integer> getBusyState() {
        return NetworkManager.getInstance().getPendingCount();
    }

    /**
     * Adds a check to the deposit.
     */
    public void onRegisterClicked() {
        model.addItem(deposit.getValue());
    }

    /**
     * Deletes the check here and, once the deposit is on the server, there too.
     */
    public void removeItem(ScanPage item) {
        Deposit value = deposit.getValue();
        if (value == null || item == null) {
            return;
        }
        // The local delete is always sent, with a callback that does nothing.
        model.deleteDepositItem(value, item, () -> { });
        // A deposit id above 0 means the server already knows the deposit, so the delete is also
        // sent there.
        if (value.isInitialized()) {
            NetworkManager.getInstance().sendDepositItemDelete(value, item, null);
        }
        // When the list read here still has more than one check, the selection moves back one.
        // Selected 2 of 3 becomes 1, and 0 stays at 0.
        if (value.items.size() > 1) {
            selectedItemIndex.setValue(Math.max(0, getSelectedIndex() - 1));
        }
    }
}
