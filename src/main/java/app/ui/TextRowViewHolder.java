package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.IdRes;

/**
 * Holds title, subtitle and icon views, looked up once per holder so binding skips findViewById.
 */
public class TextRowViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;

    public TextRowViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(IdRes.rowTitle);
        subtitleView = (TextView) view.findViewById(IdRes.rowSubtitle);
        iconView = (ImageView) view.findViewById(IdRes.rowIcon);
    }
}
