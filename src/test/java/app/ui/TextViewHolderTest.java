/*
 * Checks that a text holder built on an AppCompat text view under the app theme gives its label
 * black text; the app name assertion first confirms that the themed context reads the app's own
 * resources.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatTextView;

import com.cydalor.cydalor_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewHolderTest {
    @Test
    public void labelTakesTheButtonTextColourUnderTheAppTheme() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertEquals("Cydalor", context.getString(R.string.app_name));

        TextViewHolder holder = new TextViewHolder(new AppCompatTextView(context));

        assertEquals(Color.BLACK, holder.textLabel.getCurrentTextColor());
    }
}
