/*
 * Front-side instruction page: a FrontCheckView whose state cycles through three instruction
 * steps, one per timer tick.
 */
package deposit.ui;

import android.view.View;

import com.alvetec.rdcframework.views.FrontCheckView;
import com.cydalor.cydalor_core.R;
import scan.InstructionState;

/**
 * How to photograph the front: the payee, the amount, then the signature and date light up.
 */
public class FrontInstructionFragment extends InstructionFragment {
    private static final InstructionState[] STEPS = {
            InstructionState.INSTRUCTION_STATE_STEP1, InstructionState.INSTRUCTION_STATE_STEP2, InstructionState.INSTRUCTION_STATE_STEP3 };
    /**
     * step only grows, and the modulo maps it onto the states in turn: ticks 0, 1, 2, 3 give
     * STEP1, STEP2, STEP3, STEP1. The field outlives pause and resume, so the cycle continues
     * where it stopped.
     */
    private int step;

    @Override
    protected View createCheckView() {
        return new FrontCheckView(getContext(), false);
    }

    @Override
    protected int textRes() {
        return R.string.instruction_front;
    }

    @Override
    protected void nextStep() {
        ((FrontCheckView) checkView).setAnimationState(STEPS[step++ % STEPS.length]);
    }
}
