package deposit.ui;

import android.view.View;

import app.attrs.StringRes;
import com.alvetec.rdcframework.views.RearCheckView;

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
        return StringRes.instruction_back;
    }

    @Override
    protected void nextStep() {
        ((RearCheckView) checkView).advanceAnimation();
    }
}
