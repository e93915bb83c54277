/*
 * Caches a row's icon ImageView so an adapter can set its image without looking the view up again.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import com.cydalor.cydalor_core.R;


public class IconViewHolder extends RecyclerView.ViewHolder {

    public ImageView iconView;

    public IconViewHolder(View view) {
        super(view);
        iconView = (ImageView) view.findViewById(R.id.iconImage);
    }
}
