/*
 * Caches the title, subtitle and icon views of a list row for an adapter to fill in. Unlike the
 * label and text holders, it applies no theme colors here.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.cydalor.cydalor_core.R;


public class TextRowViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;

    public TextRowViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.rowTitle);
        subtitleView = (TextView) view.findViewById(R.id.rowSubtitle);
        iconView = (ImageView) view.findViewById(R.id.rowIcon);
    }
}
