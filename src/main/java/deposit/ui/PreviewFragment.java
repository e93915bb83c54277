/*
 * Black-and-white preview instruction page: a FrontCheckView that alternates between two preview
 * states on every timer tick.
 */
package deposit.ui;

import android.view.View;

import com.alvetec.rdcframework.views.FrontCheckView;
import com.cydalor.cydalor_core.R;
import scan.InstructionState;

/**
 * How to review the black-and-white image: the fields that must be readable light up.
 */
public class PreviewFragment extends InstructionFragment {
    private boolean highlighted;

    @Override
    protected View createCheckView() {
        return new FrontCheckView(getContext(), true);
    }

    @Override
    protected int textRes() {
        return R.string.instruction_preview;
    }

    @Override
    protected void nextStep() {
        // The flag flips before it is used, so the first tick shows BW_PREVIEW_2, the next
        // BW_PREVIEW_1, and so on.
        highlighted = !highlighted;
        ((FrontCheckView) checkView).setAnimationState(highlighted
                ? InstructionState.INSTRUCTION_STATE_BW_PREVIEW_2 : InstructionState.INSTRUCTION_STATE_BW_PREVIEW_1);
    }
}
