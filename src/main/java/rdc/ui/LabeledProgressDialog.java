/*
 * A ProgressDialog that takes its title, message and progress style in one constructor; a null
 * title or message is skipped, leaving that part unset.
 */
package rdc.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class LabeledProgressDialog extends ProgressDialog {


    public LabeledProgressDialog(Context context, String title, String message, int style) {
        super(context);
        if(title != null) {
            this.setTitle(title);
        }
        if(message != null) {
            this.setMessage(message);
        }
        this.setProgressStyle(style);
    }
}
