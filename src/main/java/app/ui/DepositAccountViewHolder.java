/*
 * Drives the account row of the deposit list: a spinner of accounts, a limit line, and a status
 * text with an icon that opens RegistrationActivity. State is shared through the DepositModel
 * singleton (account list, selected index, status, deposit limit) and through the CameraViewModel
 * (busy state, current deposit). The constructor finds the views and registers observers scoped to
 * the fragment. Busy changes enable or disable the spinner, and account-list changes rebuild the
 * adapter and reapply the stored selection. Spinner picks are written back to the model, and
 * bindAccount() refreshes the row from the model on demand.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.activities.RegistrationActivity;
import com.cydalor.cydalor_core.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import analytics.Analytics;
import app.camera.CameraViewModel;
import app.deposit.NetworkManager;
import app.scan.AccountAdapter;
import app.scan.DepositModel;
import deposit.ui.DepositFragment;

public class DepositAccountViewHolder extends RecyclerView.ViewHolder {

    private final CameraViewModel viewModel;
    private final Activity activity;
    private final AppCompatSpinner accountSpinner;
    private final AppCompatTextView balanceText;
    private final AppCompatTextView actionButton;
    private final androidx.constraintlayout.widget.Group statusGroup;

    public DepositAccountViewHolder(Activity activity, DepositFragment fragment, CameraViewModel viewModel, View itemView) {
        super(itemView);

        DepositModel model = DepositModel.getInstance();
        ThemeColors theme = ThemeColors.getInstance();

        this.viewModel = viewModel;
        this.activity = activity;

        accountSpinner = (AppCompatSpinner) itemView.findViewById(R.id.accountSpinner);

        balanceText = (AppCompatTextView) itemView.findViewById(R.id.balanceText);
        actionButton = (AppCompatTextView) itemView.findViewById(R.id.actionText);
        ImageView actionIcon = (ImageView) itemView.findViewById(R.id.actionIcon);
        statusGroup = (androidx.constraintlayout.widget.Group) itemView.findViewById(R.id.statusGroup);

        // Tints the spinner background, arrow included, with the muted color. SRC_ATOP keeps the
        // drawable's alpha shape and replaces its color.
        accountSpinner.getBackground().setColorFilter(theme.getMutedColor(activity), PorterDuff.Mode.SRC_ATOP);

        // Built once here from the current list; the accounts observer below rebuilds it whenever
        // the list changes.
        setupAccountAdapter(activity);
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Analytics.log(Analytics.AnalyticsEvent.selectAccount);
                DepositModel model = DepositModel.getInstance();
                if (model.debugLogging) Log.d("RDCFramework", String.format("ViewHolderDepositAccount: pickerAccount.setOnItemSelected=%d",
                        position));
                model.setSelectedAccountIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // One listener serves both the status text and its icon, so tapping either one opens
        // RegistrationActivity from the hosting activity.
        View.OnClickListener goToRegistration = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RegistrationActivity.class);
                activity.startActivity(intent);
            }
        };

        actionButton.setOnClickListener(goToRegistration);
        actionIcon.setOnClickListener(goToRegistration);

        actionIcon.setColorFilter(theme.getTintColor(activity));

        balanceText.setTextColor(theme.getHintColor(activity));
        actionButton.setTextColor(theme.getHintColor(activity));

        viewModel.getBusyState().observe(fragment, new Observer<Integer>() {
            @Override
            public void onChanged(Integer busyState) {
                // Any nonzero busy state disables the spinner and 0 enables it again. Child 0 is
                // the spinner's displayed selection view. The instanceof check skips the recolor
                // when that view is absent or is not a TextView. Busy uses the button text color
                // and idle uses the muted color.
                if (busyState != 0) {
                    accountSpinner.setEnabled(false);

                    if (accountSpinner.getChildAt(0) instanceof TextView)
                    {
                        ((TextView)accountSpinner.getChildAt(0)).setTextColor(theme.getButtonTextColor(accountSpinner.getContext()));
                    }
                } else {
                    accountSpinner.setEnabled(true);

                    if (accountSpinner.getChildAt(0) instanceof TextView)
                    {
                        ((TextView)accountSpinner.getChildAt(0)).setTextColor(theme.getMutedColor(accountSpinner.getContext()));
                    }
                }
            }
        });

        model.getAccounts().observe(fragment, new Observer<ArrayList<?>>() {
            @Override
            public void onChanged(ArrayList<?> pickerAccounts) {
                if (model.debugLogging) Log.d("RDCFramework", String.format("ViewHolderDepositAccount: mModel.getDepositAccounts().observe onChanged -> %d",
                        pickerAccounts.size()));
                // The adapter is rebuilt from the new list, then the stored index is reapplied
                // only if it fits. For example, an index of 3 with two accounts is not applied,
                // and the spinner keeps whatever the new adapter shows.
                setupAccountAdapter(activity);

                int selectedIndex = model.getSelectedAccountIndexValue().getValue();
                if (selectedIndex >= 0 && selectedIndex < pickerAccounts.size()) {
                    accountSpinner.setSelection(selectedIndex);
                }
            }
        });
    }

    // Uses the configured adapter class (Context, ArrayList constructor) if one is set
    private void setupAccountAdapter(Context context) {
        DepositModel model = DepositModel.getInstance();
        // A non-null componentClass replaces the default AccountAdapter. Its public constructors
        // are scanned for one whose parameter types are exactly Context and ArrayList, compared
        // with ==, so a constructor taking List does not match; the first match wins. If none
        // matches, or instantiation or the ArrayAdapter cast throws, the error is printed and the
        // spinner keeps its previous adapter.
        Class componentClass = model.componentClass;
        if (componentClass != null)
        {
            try {
                Constructor[] ctors = componentClass.getConstructors();
                for (Constructor ctor : ctors) {
                    Class[] parameterTypes = ctor.getParameterTypes();
                    if (parameterTypes.length == 2 &&
                            parameterTypes[0] == Context.class &&
                            parameterTypes[1] == ArrayList.class) {
                        ArrayAdapter adapter = (ArrayAdapter)ctor.newInstance(context, model.getAccounts().getValue());
                        accountSpinner.setAdapter(adapter);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            AccountAdapter accountAdapter = new AccountAdapter(context, (ArrayList) model.getAccounts().getValue());
            accountSpinner.setAdapter(accountAdapter);
        }
    }

    /**
     * Refreshes the row from DepositModel. A negative selected index means no selection and leaves
     * the spinner as it is. The limit line is the amountLabel string, a space, then depositLimit
     * in the shared US currency format; for example, a limit of 2500 gives the label followed by
     * $2,500.00.
     */
    public void bindAccount() {
        DepositModel model = DepositModel.getInstance();
        ThemeColors theme = ThemeColors.getInstance();

        if (model.getSelectedAccountIndexValue().getValue() >= 0) {
            accountSpinner.setSelection(model.getSelectedAccountIndexValue().getValue());
        }

        // Shown first because the UNKNOWN branch below may hide it again.
        accountSpinner.setVisibility(View.VISIBLE);

        String holding = String.format("%s %s",
                activity.getResources().getString(R.string.amountLabel),
                theme.currencyFormat.format(model.depositLimit));

        balanceText.setText(holding);

        // Each status sets its own text. Only REGISTERED hides the status group and shows the
        // limit. The check after the switch does the reverse for every other status, so those
        // cases here only set text.
        switch (model.accountStatus) {
            case REGISTERED:
                actionButton.setText(activity.getResources().getString(R.string.statusRegistered));
                statusGroup.setVisibility(View.GONE);
                balanceText.setVisibility(View.VISIBLE);
                break;

            case UNREGISTERED:
                actionButton.setText(activity.getResources().getString(R.string.statusUnregistered));
                break;

            case DISABLED:
                actionButton.setText(activity.getResources().getString(R.string.statusDisabled));
                break;

            case PENDING:
                actionButton.setText(activity.getResources().getString(R.string.statusPending));
                break;

            case UNKNOWN:
                // deposit data present and nothing queued selects the idle text
                if (viewModel.getDepositLiveData().getValue() != null &&
                        NetworkManager.getInstance().getActiveCount() <= 0)
                {
                    actionButton.setText(activity.getResources().getString(R.string.statusUnknownIdle));
                }
                else
                {
                    actionButton.setText(activity.getResources().getString(R.string.statusUnknownBusy));
                }
                // UNKNOWN is the only status that also hides the account spinner.
                accountSpinner.setVisibility(View.GONE);
                break;
        }

        if (model.accountStatus != DepositModel.AccountStatus.REGISTERED) {
            statusGroup.setVisibility(View.VISIBLE);
            balanceText.setVisibility(View.GONE);
        }
    }
}
