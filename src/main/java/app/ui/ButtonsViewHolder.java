/*
 * Holds a list row's register and close buttons and keeps them in step with the current deposit.
 * The constructor wires the register button to the view model and the close button to the
 * fragment. It then observes the view model's deposit LiveData with the fragment as lifecycle
 * owner, so each new Deposit value reaches bindState(). Until a deposit is posted, the buttons
 * keep their layout state.
 */
package app.ui;

import android.os.Build;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.cydalor.cydalor_core.R;
import com.google.android.material.button.MaterialButton;

import app.camera.CameraViewModel;
import app.scan.Deposit;
import deposit.ui.DepositFragment;

public class ButtonsViewHolder extends RecyclerView.ViewHolder {

    public final MaterialButton registerButton;
    public final MaterialButton closeButton;

    public ButtonsViewHolder(DepositFragment fragment, CameraViewModel viewModel, View itemView) {
        super(itemView);

        ThemeColors theme = ThemeColors.getInstance();

        registerButton = (MaterialButton) itemView.findViewById(R.id.registerButton);
        theme.applyButtonStyle(itemView.getContext(), registerButton, /* isPrimary= */ true);
        View.OnClickListener addListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.onRegisterClicked();
            }
        };
        registerButton.setOnClickListener(addListener);

        closeButton = (MaterialButton) itemView.findViewById(R.id.closeButton);
        theme.applyButtonStyle(itemView.getContext(), closeButton, /* isPrimary= */ false);
        View.OnClickListener removeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button submits the deposit through the fragment, not through the view
                // model.
                fragment.submitDeposit();
            }
        };
        closeButton.setOnClickListener(removeListener);

        viewModel.getDepositLiveData().observe(fragment, new Observer<Deposit>() {
            @Override
            public void onChanged(Deposit deposit) {
                bindState(deposit);
            }
        });
    }

    /**
     * A null deposit is ignored and the buttons stay as they were. Both buttons share one enabled
     * flag taken from isSubmittable(). Disabled buttons are drawn at half opacity (alpha 0.5), so
     * the state can be seen as well as being enforced.
     */
    public void bindState(Deposit deposit) {
        if (deposit == null) {
            return;
        }

        ThemeColors theme = ThemeColors.getInstance();
        boolean enabled = deposit.isSubmittable();

        registerButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);

        float alpha = enabled ? 1.0f : 0.5f;
        registerButton.setAlpha(alpha);
        closeButton.setAlpha(alpha);

        // Before API 23 the compound drawables are tinted by hand
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            UiUtils.tintButtonIcons(registerButton, theme.getTintColor(registerButton.getContext()));
            UiUtils.tintButtonIcons(closeButton, theme.getTintColor(closeButton.getContext()));
        }
    }
}
