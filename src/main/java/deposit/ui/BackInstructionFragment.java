/*
 * Back-side instruction page: it supplies a RearCheckView and its text. Each timer tick of the
 * base class calls nextStep, which moves the view's own animation one step forward.
 */
package deposit.ui;

import android.view.View;

import com.alvetec.rdcframework.views.RearCheckView;
import com.cydalor.cydalor_core.R;

/**
 * How to endorse and photograph the back: the signature, then the endorsement are written out.
 */
public class BackInstructionFragment extends InstructionFragment {
    @Override
    protected View createCheckView() {
        return new RearCheckView(getContext());
    }

    @Override
    protected int textRes() {
        return R.string.instruction_back;
    }

    @Override
    protected void nextStep() {
        ((RearCheckView) checkView).advanceAnimation();
    }
}
