/*
 * Wraps the framework's CheckViewHolder. It rebinds the currently selected check whenever the
 * deposit or the selected index changes, and both observers are tied to the fragment's lifecycle.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.CameraViewModel;
import com.alvetec.rdcframework.views.CheckViewHolder;
import deposit.ui.DepositFragment;

/**
 * The deposit screen's check row: the selected check, rebound when the deposit or the selection
 * changes.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    private final CheckViewHolder checkView;

    public ItemViewHolder(AppCompatActivity activity, DepositFragment fragment, CameraViewModel viewModel, View itemView) {
        super(itemView);
        checkView = new CheckViewHolder(activity, fragment, viewModel, itemView);
        // getCurrentPage returns null while there is no deposit or no check, so bindCheck can
        // receive null here.
        viewModel.getDepositLiveData().observe(fragment, deposit -> checkView.bindCheck(viewModel.getCurrentPage()));
        viewModel.getSelectedItemIndex().observe(fragment, index -> checkView.bindCheck(viewModel.getCurrentPage()));
    }

    public CheckViewHolder getCheckView() {
        return checkView;
    }
}
