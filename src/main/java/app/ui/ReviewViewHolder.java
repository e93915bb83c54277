/*
 * Rebuilds the review list from scratch on every deposit change, adding one clickable row per
 * check that shows its position and formatted amount. Tapping a row writes its index to the view
 * model, and the check row's observers react to that.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cydalor.cydalor_core.R;

import app.camera.CameraViewModel;
import app.scan.Deposit;
import deposit.ui.DepositFragment;

/**
 * The deposit screen's review row: one line per check with its amount; a tap selects that check.
 */
public class ReviewViewHolder extends RecyclerView.ViewHolder {
    public ReviewViewHolder(AppCompatActivity activity, DepositFragment fragment, CameraViewModel viewModel, View itemView) {
        super(itemView);
        LinearLayout reviewList = itemView.findViewById(R.id.reviewList);
        ThemeColors theme = ThemeColors.getInstance();
        viewModel.getDepositLiveData().observe(fragment, (Deposit deposit) -> {
            // The old rows are cleared first, so a deposit that drops below two checks leaves the
            // list empty.
            reviewList.removeAllViews();
            if (deposit == null || deposit.items.size() < 2) {
                return;
            }
            for (int i = 0; i < deposit.items.size(); i++) {
                // The loop variable is copied into a final local so the click lambda captures that
                // row's index.
                final int index = i;
                AppCompatTextView row = new AppCompatTextView(activity);
                // The row number is 1-based, and the amount is read through getPaperWidth and
                // formatted with the theme's currency format.
                row.setText(activity.getString(R.string.review_check, i + 1, theme.currencyFormat.format(deposit.items.get(i).getPaperWidth())));
                row.setTextColor(theme.getButtonTextColor(activity));
                // setPadding takes raw pixels, so the 12 px gap is not scaled for screen density.
                row.setPadding(0, 12, 0, 12);
                row.setOnClickListener(v -> viewModel.setSelectedItemIndex(index));
                reviewList.addView(row);
            }
        });
    }
}
