/*
 * Base for the instruction pages. onCreateView builds a vertical page with the subclass's text
 * above its check view. While the fragment is resumed, a main-thread timer calls nextStep and
 * redraws that view every 1.5 seconds. Subclasses supply only the view, the text resource and the
 * step.
 */
package deposit.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.ThemeColors;

/**
 * A camera instruction page: its text above a check view that steps through its animation.
 */
abstract class InstructionFragment extends Fragment {
    private static final int STEP_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            nextStep();
            // invalidate forces a redraw once nextStep has changed the view's state.
            checkView.invalidate();
            // Reposting from inside run means the single post in onResume keeps the timer going
            // until onPause removes it.
            handler.postDelayed(this, STEP_MS);
        }
    };
    protected View checkView;

    protected abstract View createCheckView();

    protected abstract int textRes();

    protected abstract void nextStep();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(getContext());
        text.setText(textRes());
        text.setTextColor(ThemeColors.getInstance().getSurfaceColor(getContext()));
        page.addView(text);
        checkView = createCheckView();
        page.addView(checkView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting runs the first step as soon as the fragment resumes. checkView is already set
        // because onCreateView runs before onResume.
        handler.post(advance);
    }

    @Override
    public void onPause() {
        // Removing the runnable stops the ticks, so nothing touches the view while the page is
        // paused.
        handler.removeCallbacks(advance);
        super.onPause();
    }
}
