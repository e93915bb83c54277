/*
 * Callback that receives the clicked view and its adapter position.
 */
package app.ui;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
