/*
 * Treats the whole item view as the text label, so the row layout must itself be an
 * AppCompatTextView. Its text takes the theme's button text color.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

public class TextViewHolder extends RecyclerView.ViewHolder {
    public final AppCompatTextView textLabel;

    public TextViewHolder(View itemView) {
        super(itemView);

        textLabel = (AppCompatTextView) itemView;

        ThemeColors theme = ThemeColors.getInstance();
        textLabel.setTextColor(theme.getButtonTextColor(itemView.getContext()));
    }
}
