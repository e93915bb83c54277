/*
 * Draws a sample check back on a canvas rotated 90 degrees: endorsement lines, printed hints, a
 * signature and endorsement text that can be revealed one character at a time. advanceAnimation
 * cycles NORMAL, STEP1 and STEP2 and starts animationRunnable, which invalidates every charDelayMs
 * and increments revealCount. onDraw then draws the signature partially in STEP1 and the
 * endorsement partially in STEP2, showing the other in full. revealCount and revealedText are
 * shared by the runnable and both drawing methods.
 */
package com.alvetec.rdcframework.views;

import app.scan.DepositModel;
import scan.InstructionState;
import app.ui.ThemeColors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import com.cydalor.cydalor_core.R;

public class RearCheckView extends View {

    private int width;
    private int height;

    private Paint paint;
    private Rect bounds;

    private int textColor;
    private int hintColor;
    private int backgroundColor;
    private int lineColor;

    private float smallTextSize;
    private float mediumTextSize;
    private float largeTextSize;
    private float strokeWidth;

    /**
     * Set from width on the first draw, because after rotation the endorsement lines stack across
     * the view's width.
     */
    float lineSpacing;
    float gapY;

    String signatureText;
    String payeeText;

    private Typeface sansTypeface;
    private Typeface cursiveTypeface;
    private Typeface casualTypeface;

    /**
     * Reset by advanceAnimation, incremented by animationRunnable, and clamped in drawSignature.
     */
    private int revealCount;
    /**
     * Length of this text ends the reveal loop; drawSignature and drawWrappedText overwrite it
     * with whatever they are revealing.
     */
    private String revealedText = "";

    // Handler to manage the animation loop
    private final Handler handler = new Handler();
    private final int charDelayMs = 50; // milliseconds per character

    private TextPaint textPaint;

    private InstructionState animationState = InstructionState.INSTRUCTION_STATE_NORMAL;

    public RearCheckView(Context context)
    {
        super(context);
        initialize(context);
    }

    public RearCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context)
    {
        ThemeColors config = ThemeColors.getInstance();
        DepositModel model = DepositModel.getInstance();

        //text settings
        hintColor = Color.LTGRAY;
        backgroundColor = ContextCompat.getColor(context, R.color.rearCheckBackground);
        lineColor = Color.LTGRAY;
        textColor = ContextCompat.getColor(context, R.color.checkInk);

        sansTypeface = Typeface.create("Helvetica", Typeface.NORMAL);
        cursiveTypeface = Typeface.create("cursive", Typeface.NORMAL);
        casualTypeface = Typeface.create("casual", Typeface.NORMAL);

        signatureText = "John Hancock";
        // Uses the model's first endorsement, or the default string when there are none; the
        // format call yields the element's text, so a null element becomes "null".
        payeeText = "" + String.format("%s", (model.endorsements.size() > 0 ? model.endorsements.get(0) : getContext().getResources().getString(R.string.defaultEndorsement)));

        // Density scaling keeps the one-unit stroke the same thickness on screen.
        strokeWidth = 1.0f * config.getScreenDensity(context);
    }

    public void drawEndorsementText(Canvas canvas, float x, float y) {
        // Draw the endorsement text.
        textPaint.setColor(textColor);
        textPaint.setTypeface(casualTypeface);
        textPaint.setTextSize(mediumTextSize);

        // Translating lets drawWrappedText lay out from (0, 0), and restore undoes it before
        // drawing continues.
        canvas.save();
        canvas.translate(x, y);

        // Only STEP2 reveals the endorsement gradually; in every other state it is drawn in full.
        drawWrappedText((animationState == InstructionState.INSTRUCTION_STATE_STEP2), textPaint, payeeText, canvas);

        canvas.restore();
    }


    public void drawSignature(Canvas canvas, float x, float y)
    {
        // Draw the signature using a cursive font.
        textPaint.setColor(textColor);
        textPaint.setTypeface(cursiveTypeface);
        textPaint.setTextSize(largeTextSize);

        // Only step 1 clips to revealCount characters; the runnable can push revealCount past the
        // length, hence the clamp before substring.
        if(animationState == InstructionState.INSTRUCTION_STATE_STEP1) {
            revealedText = signatureText;
            if(revealCount > revealedText.length())
                revealCount = revealedText.length();
            canvas.drawText(revealedText.substring(0, revealCount), x, y, textPaint);
        }
        else
            canvas.drawText(signatureText, x, y, textPaint);
    }

    public int getAnimationTime() {
        // Longest text plus one, times charDelayMs: a 20-character endorsement and a 12-character
        // signature give 21 × 50 = 1050 ms.
        int length = (payeeText.length() > signatureText.length()) ? payeeText.length() : signatureText.length();
        length++;
        return length * charDelayMs;
    }

    public void advanceAnimation()
    {
        // Cycles NORMAL → STEP1 → STEP2 → NORMAL; any other state is left as is but still restarts
        // the reveal below.
        if (animationState == InstructionState.INSTRUCTION_STATE_NORMAL)
            animationState = InstructionState.INSTRUCTION_STATE_STEP1;
        else if (animationState == InstructionState.INSTRUCTION_STATE_STEP1)
            animationState = InstructionState.INSTRUCTION_STATE_STEP2;
        else if (animationState == InstructionState.INSTRUCTION_STATE_STEP2)
            animationState = InstructionState.INSTRUCTION_STATE_NORMAL;

        revealCount = 0;
        revealedText = animationState == InstructionState.INSTRUCTION_STATE_STEP1 ? signatureText : payeeText;
        // Removing pending posts first keeps a single reveal loop; back in NORMAL nothing is
        // posted and no redraw is requested here.
        handler.removeCallbacks(animationRunnable);
        if(animationState == InstructionState.INSTRUCTION_STATE_NORMAL)
            return;

        handler.postDelayed(animationRunnable, 0);
    }

    /**
     * Redraws and reschedules itself every charDelayMs until revealCount passes revealedText's
     * length. After each onDraw, revealedText holds the text being revealed: the signature in
     * step 1, the endorsement text in step 2.
     */
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Invalidate the view to trigger onDraw() and update the canvas
            invalidate();
            // The check comes before the increment: for a 12-character text the runnable
            // reschedules while revealCount is 0 to 11, and the last run leaves it at 13.
            if (revealCount < revealedText.length()) {
                handler.postDelayed(this, charDelayMs);
            }
            revealCount++;
        }
    };

    /**
     * Lays words out from the origin and wraps when a word would pass 90% of the view's height,
     * which is the line length after rotation. Characters are drawn one at a time so a reveal can
     * stop mid-word.
     */
    public void drawWrappedText(Boolean revealed, TextPaint textPaint, String text, Canvas canvas)
    {
        // Lets animationRunnable stop once revealCount passes the endorsement's length.
        if (revealed)
            revealedText = text;
        String [] words =  text.split(" ");
        int x = 0;
        int y = 0;
        int letterCounter = 0;

        for(String str : words) //each word in words
        {
            float width = textPaint.measureText(str);
            if(x + width > height * 0.9f)
            {
                y += lineSpacing; //new line
                x = 0;
            }

            for(char ch:str.toCharArray())
            {
                // Skipped characters don't advance letterCounter, but each word's trailing space
                // does; so at revealCount 0 only the first character shows, and later ones appear
                // one per tick.
                if(revealCount >= letterCounter || !revealed) {
                    canvas.drawText(ch + "", x, y, textPaint);
                    width = textPaint.measureText(ch + "");
                    x += width;
                    letterCounter++;
                }
            }
            canvas.drawText(" ", x, y, textPaint);
            x += textPaint.measureText(" ");
            letterCounter++;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Sizes are fixed on the first draw, so a later size change keeps them.
        if(paint == null)
        {
            paint = new Paint();
            textPaint = new TextPaint();
            bounds = new Rect(0, 0, width, height);
            smallTextSize = height * 0.035f;
            mediumTextSize = height * 0.06f;
            largeTextSize = height * 0.12f;
            lineSpacing = width * 0.05f;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(bounds, paint);

        //border
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRect(bounds, paint);

        //rotate canvas 90 degrees
        canvas.rotate(90.0f);

        //endorsement lines
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);

        float y = -(width * 0.92f);
        float x = (height * 0.02f);

        canvas.drawLine(x, y, (int)(height * 0.98), y, paint);

        y += lineSpacing;
        canvas.drawLine(x, y, (int)(height * 0.98), y, paint);

        y += lineSpacing;
        canvas.drawLine(x, y, (int)(height * 0.98), y, paint);

        y += lineSpacing;
        canvas.drawLine(x, y, (int)(height * 0.98), y, paint);

        //hint text

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(hintColor);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(sansTypeface);
        textPaint.setTextSize(smallTextSize);

        // The first hint sits right of the lines, at 98% across; the warning is centered along the
        // height at 75% across.
        canvas.drawText("ENDORSE CHECK HERE", height * 0.02f, -(width * 0.98f), textPaint);
        canvas.drawText("DO NOT WRITE, SIGN, OR STAMP BELOW THIS LINE", (height / 2.0f) - (textPaint.measureText("DO NOT WRITE, SIGN, OR STAMP BELOW THIS LINE") / 2.0f), -(width * 0.75f), textPaint);




        // The signature baseline sits gapY before the first line; the endorsement starts one
        // lineSpacing further, on the second line.
        gapY = largeTextSize * 0.15f;
        drawSignature(canvas, (height * 0.02f) + (largeTextSize * 0.5f), -(width * 0.92f) - gapY);

        gapY = mediumTextSize * 0.15f;
        drawEndorsementText(canvas, (height * 0.02f) + (mediumTextSize * 0.5f), -(width * 0.92f) + lineSpacing - gapY);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height spec is ignored; height follows width at a 2.3 ratio.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = (int) ((float)width / 2.3f);

        setMeasuredDimension(width, height);
    }

    /**
     * Sets the state without redrawing, resetting revealCount or starting the runnable; only
     * advanceAnimation does those.
     */
    public void setAnimationState(InstructionState state)
    {
        animationState = state;
    }
}
