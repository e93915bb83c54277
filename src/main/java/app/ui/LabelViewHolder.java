/*
 * Holds a row's label text and themes it once, when the holder is created. The row background
 * takes the shared theme's transparent color and the label takes its text color.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cydalor.cydalor_core.R;


public class LabelViewHolder extends RecyclerView.ViewHolder {
    final public AppCompatTextView labelText;

    public LabelViewHolder(View itemView) {
        super(itemView);

        labelText = (AppCompatTextView) itemView.findViewById(R.id.labelText);

        ThemeColors theme = ThemeColors.getInstance();
        itemView.setBackgroundColor(theme.getTransparentColor(itemView.getContext()));
        labelText.setTextColor(theme.getTextColor(itemView.getContext()));
    }
}
