/*
 * Draws a sample check front scaled to the view's width, and highlights fields according to an
 * InstructionState. onMeasure fixes the height at width / 2.3. The first onDraw after paint is
 * cleared computes every text size, baseline and field rectangle from that size, and loads the
 * scaled micr_line and logo bitmaps; later draws reuse them. Each draw paints the background,
 * border, ruled lines and printed labels. It then draws the handwritten values, each colored by
 * setPaintColor for the current state, then the highlight rectangles from setHighlights, then the
 * bitmaps. The preview flag chooses the colors in initialize and suppresses the logo.
 */
package com.alvetec.rdcframework.views;

import scan.InstructionState;
import app.ui.ThemeColors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import com.cydalor.cydalor_core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FrontCheckView extends View {
    /**
     * Fields that setPaintColor can color differently; AMT covers both the numeric amount and the
     * written-out amount line.
     */
    private enum CheckField
    {
        PAYEE,
        AMT,
        SIGNATURE,
        DATE
    }

    /**
     * Measured size from onMeasure; every layout value in onDraw is a fraction of these two.
     */
    private int width;
    private int height;
    /**
     * Kept for color lookups while drawing and so setIsPreview can rerun initialize.
     */
    private Context context;
    private Paint paint;
    private ThemeColors config;
    private Rect bounds;

    /**
     * Formatted once in initialize, so a view left on screen past midnight keeps the earlier date
     * until initialize runs again.
     */
    private String dateText;

    private int textColor;
    private int backgroundColor;
    private int lineColor;

    /**
     * Set on the first draw; checkAmountRect is stroked as the amount box, and setHighlights fills
     * the others.
     */
    private Rect checkAmountRect;
    private Rect payeeRect;
    private Rect amountRect;
    private Rect nameRect;
    private Rect dateRect;
    private Rect signatureRect;
    private Rect micrRect;

    private float labelTextSize;
    private float nameTextSize;
    private float bodyTextSize;
    private float amountTextSize;
    private float signatureTextSize;
    /**
     * Baselines of the payee, written-amount and memo rows, as fractions of height.
     */
    private float payeeLineY;
    private float dollarsLineY;
    private float forLineY;
    private float marginX;
    private float amountEndX;
    /**
     * amountEndX is rightX minus four rowHeights: the left edge of the amount box and the right
     * end of the written-amount and date lines.
     */
    private float rightX;
    /**
     * Scratch value reassigned several times during layout and drawing; each use reads the value
     * set just before it.
     */
    private float padding;

    private Bitmap backgroundBitmap;
    private Bitmap logoBitmap;

    private Typeface casualTypeface;
    private Typeface helveticaTypeface;
    private Typeface cursiveTypeface;

    private float rowHeight;
    /**
     * Screen density, multiplied into stroke widths so borders keep the same on-screen thickness.
     */
    private float scale;

    private boolean preview;

    /**
     * Read on every draw by setPaintColor, setHighlights and the border switch; setAnimationState
     * does not invalidate, so the caller must trigger a redraw.
     */
    private InstructionState animationState = InstructionState.INSTRUCTION_STATE_NORMAL;

    public InstructionState getAnimationState()
    {
        return animationState;
    }
    public void setAnimationState(InstructionState state)
    {
        animationState = state;
    }

    public boolean getIsPreview()
    {
        return preview;
    }
    public void setIsPreview(boolean isPreview)
    {
        preview = isPreview;
        // The colors and the first-draw layout (with the logo's scale) depend on preview.
        initialize(context);
        // onDraw rebuilds layout and bitmaps only while paint is null, so clearing it here forces
        // that rebuild on the next draw.
        paint = null;
        invalidate();
    }

    @SuppressLint("ResourceType")
    public FrontCheckView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Index 0 of the FrontCheckView styleable is read as the preview flag, false when absent;
        // initialize runs afterwards so the colors match it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FrontCheckView);
        preview = typedArray.getBoolean(0, false);
        typedArray.recycle();

        initialize(context);

    }


    public FrontCheckView(Context context, boolean isPreview)
    {
        super(context);
        preview = isPreview;

        initialize(context);
    }

    private void initialize(Context context)
    {
        this.context = context;
        config = ThemeColors.getInstance();

        // In preview, text and lines are black on white; otherwise text is dark gray and lines
        // light gray on the checkBackground color.
        textColor = preview ?   Color.BLACK : Color.DKGRAY;
        backgroundColor = preview ? Color.WHITE : ContextCompat.getColor(context, R.color.checkBackground);
        lineColor = !preview ? Color.LTGRAY : Color.BLACK;

        scale = config.getScreenDensity(context) * 1.0f;

        helveticaTypeface = Typeface.create( "Helvetica", Typeface.NORMAL );
        casualTypeface = Typeface.create( "casual", Typeface.NORMAL);
        cursiveTypeface = Typeface.create( "cursive", Typeface.NORMAL );

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // M/d/yyyy with the US locale gives an unpadded month and day and a four-digit year,
        // whatever the device locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
        dateText = simpleDateFormat.format(cal.getTime());
    }

    /**
     * Fills the rectangles tied to the current step with the highlight color, using the paint's
     * current style, which is FILL when onDraw calls it. It ends by restoring checkInk. Because it
     * runs after the text, the fills lie over the values.
     */
    private void setHighlights(Canvas canvas)
    {
        switch (animationState)
        {
            case INSTRUCTION_STATE_STEP1: //first check field
            {
                paint.setColor(ContextCompat.getColor(context, R.color.highlight));
                canvas.drawRect(payeeRect, paint);
            }
            break;
            case INSTRUCTION_STATE_STEP2: //second check field
            {
                paint.setColor(ContextCompat.getColor(context, R.color.highlight));
                canvas.drawRect(nameRect, paint);
                canvas.drawRect(amountRect, paint);
            }
            break;
            case INSTRUCTION_STATE_STEP3: //signature field
            {
                paint.setColor(ContextCompat.getColor(context, R.color.highlight));
                canvas.drawRect(signatureRect, paint);
                canvas.drawRect(dateRect, paint);
            }
            break;
            case INSTRUCTION_STATE_BW_PREVIEW_2:
            {
                paint.setColor(ContextCompat.getColor(context, R.color.highlight));
                canvas.drawRect(signatureRect, paint);
                canvas.drawRect(nameRect, paint);
                canvas.drawRect(amountRect, paint);
                canvas.drawRect(payeeRect, paint);
                canvas.drawRect(micrRect, paint);
            }
            break;
            default:
            {
            }
            break;
        }
        paint.setColor(ContextCompat.getColor(context, R.color.checkInk));
    }

    /**
     * Starts from checkInk on every call, so a field the state does not pick out falls back to ink
     * rather than the previous field's color. Steps 1–3 turn their fields red, the two BW states
     * turn all four fields black, and BW_PREVIEW_2 turns payee, amount and signature red and the
     * date black.
     */
    private void setPaintColor(CheckField field)
    {
        paint.setColor(ContextCompat.getColor(context, R.color.checkInk));

        switch (animationState)
        {
            case INSTRUCTION_STATE_STEP1: //first check field
            {
                if(field == CheckField.PAYEE)
                    paint.setColor(Color.RED);
            }
            break;
            case INSTRUCTION_STATE_STEP2: //second check field
            {
                if(field == FrontCheckView.CheckField.AMT)
                    paint.setColor(Color.RED);
            }
            break;
            case INSTRUCTION_STATE_STEP3: //signature field
            {
                if(field == FrontCheckView.CheckField.SIGNATURE || field == FrontCheckView.CheckField.DATE)
                    paint.setColor(Color.RED);
            }
            break;
            case INSTRUCTION_STATE_BW_PREVIEW_1:
            case INSTRUCTION_STATE_BW_NORMAL:
            {
                if(field == FrontCheckView.CheckField.AMT || field == FrontCheckView.CheckField.DATE || field == FrontCheckView.CheckField.PAYEE || field == CheckField.SIGNATURE)
                    paint.setColor(Color.BLACK);
            }
            break;
            case INSTRUCTION_STATE_BW_PREVIEW_2:
            {
                if(field == FrontCheckView.CheckField.AMT || field == FrontCheckView.CheckField.PAYEE || field == FrontCheckView.CheckField.SIGNATURE)
                    paint.setColor(Color.RED);
                else if(field == CheckField.DATE)
                    paint.setColor(Color.BLACK);
            }
            break;
            default:
            {
            }
            break;
        }
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        // One-time layout for the current size; it reruns only after setIsPreview clears paint, so
        // a later size change keeps the old layout.
        if(paint == null)
        {
            paint = new Paint();

            bounds = new Rect(0, 0, width, height);

            // Example: a 1150-pixel width gives height 500, text sizes 20, 25, 30, 40 and 60,
            // baselines at 225, 300 and 425, rowHeight 50 and amountEndX 927.
            bodyTextSize = height * 0.04f;
            nameTextSize = height * 0.05f;
            labelTextSize = height * 0.06f;
            amountTextSize = height * 0.08f;
            signatureTextSize = height * 0.12f;

            payeeLineY = height * 0.45f;
            dollarsLineY = height * 0.60f;
            forLineY = height * 0.85f;

            marginX = width * 0.03f;
            rightX = width * 0.98f;
            rowHeight = height * 0.10f;
            amountEndX = rightX - rowHeight * 4.0f;

            // At this point padding is rowHeight-based and sizes only the amount box; it is
            // overwritten before the other rectangles are built.
            padding = rowHeight * 0.15f;

            //check amount
            int verticalPadding = (int)(payeeLineY + padding);
            // The box is rowHeight plus padding tall, with its bottom padding below the payee
            // baseline; in the 1150 example it is (927, 174, 1127, 232).
            checkAmountRect = new Rect((int)amountEndX, (int)(verticalPadding - rowHeight - padding), (int)rightX, verticalPadding);

            // Five label sizes leave room for the two-line payee label; payeeRect and the payee
            // line both start after it.
            padding = labelTextSize * 5.0f;

            //paid to the order of
            verticalPadding = (int)(payeeLineY - amountTextSize);
            // Payee and amount rectangles span one amountTextSize above the payee baseline; in the
            // example payeeRect is (184, 185, 805, 225).
            payeeRect = new Rect((int)(marginX + padding), verticalPadding, (int)(width * 0.7f), (int)payeeLineY);
            amountRect = new Rect((int)(amountEndX), verticalPadding, (int)rightX, (int)payeeLineY);

            //dollars
            verticalPadding = (int)(dollarsLineY - amountTextSize);
            nameRect = new Rect((int)marginX, verticalPadding, (int)amountEndX, (int)dollarsLineY);

            //for
            verticalPadding = (int)(forLineY - rowHeight);
            signatureRect = new Rect((int)(width * 0.5f), verticalPadding, (int)rightX, (int)forLineY);

            //date
            dateRect = new Rect((int)(width * 0.62f), (int)((int)(height * 0.22f) - amountTextSize), (int)amountEndX, (int)(height * 0.22f));

            //micr
            micrRect = new Rect((int)(width * 0.09f), (int)(height * 0.88f), (int)(width * 0.71f), (int)(height * 0.97f));


            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // inJustDecodeBounds reads only the image size, which gives the aspect ratio
                // without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), R.drawable.micr_line, options);
                float srcWidth = options.outWidth;
                float srcHeight = options.outHeight;
                float ratio = srcWidth/srcHeight;

                float dstWidth = width * 0.6f;

                backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.micr_line);
                // Scaled to 60% of the view width at the source ratio; for example, width 1150 and
                // a 2000×100 source give 690×34.
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int)(dstWidth), (int) (dstWidth / ratio), false);

                // The logo is scaled to 15% of the width at its own ratio, and only outside
                // preview.
                if (config.imageLogo != null && !preview)
                {
                    ratio = (float)config.imageLogo.getWidth()/(float)config.imageLogo.getHeight();
                    dstWidth = width * 0.15f;
                    logoBitmap = Bitmap.createScaledBitmap(config.imageLogo, (int)(dstWidth), (int)(dstWidth / ratio), false);
                }
            }
            catch (Exception ex)
            {
                // Exceptions are only printed, so drawing continues; any bitmap not yet assigned
                // stays null and the null checks at the end skip it.
                ex.printStackTrace();
            }
        }

        paint.setStyle(Paint.Style.FILL);
        // Preview forces white here, though initialize already sets backgroundColor to white in
        // that case.
        paint.setColor(preview ? Color.WHITE : backgroundColor);
        canvas.drawRect(bounds, paint);

        paint.setStyle(Paint.Style.STROKE);

        //check edge
        switch (animationState)
        {
            // STEP4 marks the whole check with a green border three density units wide; every
            // other state gets the thin dark gray edge.
            case INSTRUCTION_STATE_STEP4:
            {
                paint.setColor(Color.GREEN);
                paint.setStrokeWidth(scale * 3.0f);
                canvas.drawRect(bounds, paint);
            }
            break;
            default:
            {
                paint.setColor(Color.DKGRAY);
                paint.setStrokeWidth(scale * 1.0f);
                canvas.drawRect(bounds, paint);
            }
            break;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(scale * 1.0f);

        //user info lines
        padding = labelTextSize * 5.0f;
        // Starts where payeeRect starts and ends at its right edge, 70% of width.
        canvas.drawLine((marginX + padding), payeeLineY, (int)(width * 0.7), payeeLineY, paint);

        // The end x equals amountEndX, so the written-amount line stops where the " Dollars" label
        // begins.
        canvas.drawLine(marginX, dollarsLineY, (int)(rightX - rowHeight * 4.0f), dollarsLineY, paint);

        // The memo line gets a shorter 1.5-label indent for "For"; the second line is the
        // signature line over the right half.
        padding = labelTextSize * 1.5f;
        canvas.drawLine((marginX + padding), forLineY, (int)(width * 0.4), forLineY, paint);
        canvas.drawLine((width * 0.5f), forLineY, (int)(rightX), forLineY, paint);

        //date, check amount
        canvas.drawRect(checkAmountRect, paint);
        canvas.drawLine((width * 0.62f), (height * 0.22f), amountEndX, (height * 0.22f), paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(preview ? Color.BLACK : textColor);
        paint.setAntiAlias(true);
        paint.setTypeface(helveticaTypeface);
        // Right alignment makes the check number end at rightX whatever its length.
        paint.setTextAlign(Paint.Align.RIGHT);


        //check number
        paint.setTextSize(amountTextSize);
        canvas.drawText("1234", rightX, (height * 0.1f), paint);

        //labels
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(labelTextSize);

        float verticalPadding = labelTextSize * 1.2f;
        padding = labelTextSize * 5.0f;
        canvas.drawText("Pay to the", marginX, payeeLineY - verticalPadding, paint);
        // Subtracting and then adding verticalPadding leaves this on the payee baseline, one label
        // row below the first label line.
        canvas.drawText("Order of", marginX, payeeLineY - verticalPadding + verticalPadding, paint);
        paint.setTextSize(amountTextSize);
        // Drawn at the larger amount size, one amountTextSize left of the amount box.
        canvas.drawText("$", amountEndX - amountTextSize, payeeLineY - verticalPadding + verticalPadding, paint);
        paint.setTextSize(labelTextSize);
        canvas.drawText(" Dollars", amountEndX, dollarsLineY, paint);
        canvas.drawText("For", marginX, forLineY, paint);

        paint.setTextSize(nameTextSize);
        canvas.drawText("ROBERT A. WILLIAMS", width * 0.03f, height * 0.1f, paint);
        canvas.drawText("MARY J. WILLIAMS", width * 0.03f, height * 0.1f + bodyTextSize * 1.2f, paint);

        paint.setTypeface(helveticaTypeface);
        paint.setTextSize(bodyTextSize);
        // Address lines continue the 1.2 × bodyTextSize stepping begun by the name lines.
        canvas.drawText("101 PARK PLACE", width * 0.03f, height * 0.1f + bodyTextSize * 1.2f + bodyTextSize * 1.2f, paint);
        canvas.drawText("YOURTOWN, USA 12345", width * 0.03f, height * 0.1f + bodyTextSize * 1.2f + bodyTextSize * 1.2f + bodyTextSize * 1.2f, paint);

        // Placed near the right end of the date line and slightly below it.
        canvas.drawText("Date", (amountEndX - labelTextSize * 1.4f), (height * 0.22f + labelTextSize * 0.6f), paint);

        //user written values
        paint.setTypeface(casualTypeface);
        paint.setTextSize(amountTextSize);
        // Offsets handwritten text by a fifth of the amount size from its line or box edge; the
        // signature reuses the same offset.
        padding = amountTextSize * 0.2f;
        // Each setPaintColor call picks the ink for the next value from the current state.
        setPaintColor(CheckField.AMT);
        canvas.drawText("10.00", amountEndX + padding, payeeLineY, paint);
        setPaintColor(CheckField.PAYEE);
        canvas.drawText("Your Name Here ---", marginX + labelTextSize * 5.0f + padding * 2.0f, payeeLineY - padding, paint);
        setPaintColor(CheckField.AMT);
        canvas.drawText("Ten and XX/100 ---", marginX + padding * 2.0f, dollarsLineY - padding, paint);
        setPaintColor(CheckField.DATE);
        canvas.drawText (dateText, (width * 0.62f) + padding, (height * 0.22f) - padding, paint);

        setPaintColor(CheckField.SIGNATURE);
        paint.setTextSize(signatureTextSize);
        paint.setTypeface(cursiveTypeface);
        canvas.drawText("Robert Williams", width * 0.52f, forLineY - padding, paint);

        // Drawn after the text so highlight fills cover the values, and before the bitmaps so
        // those stay on top.
        setHighlights(canvas);

        //check image
        if (backgroundBitmap != null)
            canvas.drawBitmap(backgroundBitmap, width * 0.1f, height * 0.9f, paint);

        // The logo is centered horizontally, 5% of the height from the top.
        if (logoBitmap != null && !preview)
            canvas.drawBitmap(logoBitmap, (width/2.0f) - (logoBitmap.getWidth() / 2.0f), height * 0.05f, paint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height spec is ignored: height always follows width at a 2.3 ratio, so 1150 wide
        // gives 500 tall.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = (int) ((float)width / 2.3f);

        setMeasuredDimension(width, height);
    }
}
