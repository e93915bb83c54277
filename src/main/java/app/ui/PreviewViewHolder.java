/*
 * Holds a row's preview image. If the shared theme has a background bitmap, it is shown at once;
 * otherwise the image view keeps whatever its layout sets.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import com.cydalor.cydalor_core.R;


public class PreviewViewHolder extends RecyclerView.ViewHolder {
    final ImageView previewImage;

    public PreviewViewHolder(View itemView) {
        super(itemView);

        previewImage = (ImageView) itemView.findViewById(R.id.previewImage);

        // Set theme background image if available
        ThemeColors theme = ThemeColors.getInstance();
        if (theme.backgroundImage != null) {
            previewImage.setImageBitmap(theme.backgroundImage);
        }
    }
}
