/*
 * Draws a camera overlay that helps the user line up a document. It shows three status icons, a
 * status line, a hint icon, a countdown digit, and a tinted frame with a hole cut out for the
 * detected corner quad. A caller feeds smoothed corner points plus pitch and roll through
 * updateCorners, and onDraw reads them on the next redraw. setCameraMode switches between modes 0,
 * 1 and 2, which control touch, the AutoCapture helper and the labels. In mode 0, a CountdownTimer
 * runs while AutoCapture reports alignment, and captureListener ends the capture. The fields
 * countdown and autoCapture are shared with those callbacks and are guarded by locking this view.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.attrs.AppExecutors;
import app.camera.AutoCapture;
import app.image.BitmapLoader;
import app.camera.CountdownTimer;
import app.geometry.CornerQuad;
import app.scan.DepositModel;

import com.alvetec.rdcframework.activities.CameraActivity;
import com.cydalor.cydalor_core.R;

import java.util.Locale;

public class DocumentGuideView extends View implements View.OnTouchListener
{

    private int viewWidth;
    private int viewHeight;
    private boolean labelVisible;
    private String statusText;
    /**
     * Position of ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private Point touchDownPoint;
    /**
     * Cleared once a tap is accepted, so later taps do nothing until enableTouch or
     * setCameraMode(1).
     */
    private boolean touchEnabled;
    private int textColor;
    private int highlightColor;
    private int outlineColor;
    private int shadowColor;

    /**
     * Pixel edges of the preview area, set on the first onDraw. Until then all four are 0, so the
     * strict bounds test in onTouch rejects every tap.
     */
    private int previewLeft;
    private int previewRight;
    private int previewTop;
    private int previewBottom;
    /**
     * Inset of the preview by 20% on each side and 30% top and bottom. For a 1000x500 preview at
     * the origin it spans left 200, right 800, top 150, bottom 350.
     */
    private Rect innerRect;
    private int countdownOffset;
    private int largeTextSize;
    private int smallTextSize;
    private int countdownTextSize;
    private int labelY;
    private Bitmap hintIcon;
    private float density;
    /**
     * Smoothed corner quad, where all-zero coordinates mean no detection.
     */
    private CornerQuad corners = new CornerQuad();
    /**
     * Counts consecutive updateCorners calls that had at least one non-positive coordinate.
     */
    private int stableFrames = 0;
    /**
     * Holds 0, 1 or 2 as passed to setCameraMode, and starts at 1.
     */
    private int mode;
    private Typeface typeface;

    private Bitmap leftIconOn;
    private Bitmap leftIconOff;
    private Bitmap rightIconOn;
    private Bitmap rightIconOff;
    private Bitmap centerIconOn;
    private Bitmap centerIconOff;

    private float pitch = 0;
    private float roll = 0;
    /**
     * Set by showCaptureHint and cleared by setCameraMode. It lets the status text and hint icon
     * draw even when settings.showEdgeInstructions is off.
     */
    private boolean hintReady;
    /**
     * Reused twice per frame, first as the clip hole and then as the outline stroke.
     */
    private Path cutoutPath;
    private Path outlinePath;
    private float strokeWidth;
    private CameraActivity activity;
    private Paint paint;
    private AutoCapture autoCapture;
    private String hintText;
    /**
     * Non-null only in mode 0 while alignment holds. It is read and replaced under this view's
     * lock.
     */
    private CountdownTimer countdown;
    private ThemeColors settings;

    public DocumentGuideView(Context context)
    {
        super(context);
        initialize(context);
    }

    private void initialize(Context context)
    {
        // The context must be a CameraActivity, because the cast fails for any other context.
        activity = (CameraActivity) context;
        settings = ThemeColors.getInstance();

        setOnTouchListener(this);

        statusText = "";
        labelVisible = false;
        mode = 1;
        touchDownPoint = new Point(0, 0);
        touchEnabled = true;
        hintText = activity.getResources().getString(R.string.hintText);
        largeTextSize = (int) context.getResources().getDimension(R.dimen.largeText);
        smallTextSize = (int) context.getResources().getDimension(R.dimen.smallText);
        countdownTextSize = (int) context.getResources().getDimension(R.dimen.countdownText);

        float screenDensity = settings.getScreenDensity(context);
        density = screenDensity;
        strokeWidth = 2 * screenDensity;

        // Each status icon is 18 dp square, scaled by the density from ThemeColors.
        leftIconOn = BitmapLoader.load(activity, R.drawable.left_icon_on, (int) (18 * density), (int) (18 * density));
        leftIconOff = BitmapLoader.load(activity, R.drawable.left_icon_off, (int) (18 * density), (int) (18 * density));
        rightIconOn = BitmapLoader.load(activity, R.drawable.right_icon_on, (int) (18 * density), (int) (18 * density));
        rightIconOff = BitmapLoader.load(activity, R.drawable.right_icon_off, (int) (18 * density), (int) (18 * density));
        centerIconOn = BitmapLoader.load(activity, R.drawable.center_icon_on, (int) (18 * density), (int) (18 * density));
        centerIconOff = BitmapLoader.load(activity, R.drawable.center_icon_off, (int) (18 * density), (int) (18 * density));

        // The view size comes from activity.frameRect and is fixed here; onMeasure reports it
        // whatever the layout asks.
        viewWidth = activity.frameRect.width();
        viewHeight = activity.frameRect.height();
        textColor = ContextCompat.getColor(activity, R.color.textColor);
        highlightColor = ContextCompat.getColor(activity, R.color.highlightColor);
        outlineColor = ContextCompat.getColor(activity, R.color.outlineColor);
        shadowColor = ContextCompat.getColor(activity, R.color.shadowColor);
    }

    /**
     * paint is shared by every drawing step, so each apply method sets the fields its text depends
     * on before drawing.
     */
    private void applyLargeTextPaint()
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        // after the colour, which sets the alpha too
        paint.setAlpha(0xe0);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(largeTextSize);
        // The shadow blur scales with density, while its offset stays one pixel right and one
        // pixel up.
        paint.setShadowLayer(4 * density, 1, -1, shadowColor);
    }

    private void applySmallTextPaint()
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        // after the colour, which sets the alpha too
        paint.setAlpha(0xe0);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(smallTextSize);
        paint.setShadowLayer(4 * density, 1, -1, shadowColor);
    }

    /**
     * This method sets no alpha or shadow, so it keeps the shadow layer that an earlier apply call
     * left on the paint.
     */
    private void applyCountdownPaint()
    {
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffff00);
        paint.setTextSize(countdownTextSize);
    }

    /**
     * Zeroing every coordinate makes the x>0 and y>0 anchor tests fail for all corners. It also
     * means smoothing restarts from zero.
     */
    private void resetCorners()
    {
        stableFrames = 0;
        corners.topLeft.x = 0;
        corners.topLeft.y = 0;
        corners.topRight.x = 0;
        corners.topRight.y = 0;
        corners.bottomLeft.x = 0;
        corners.bottomLeft.y = 0;
        corners.bottomRight.x = 0;
        corners.bottomRight.y = 0;
    }

    private void showCaptureHint()
    {
        statusText = activity.getResources().getString(R.string.statusCapture);
        // Reloads the 64 dp icon on each call, replacing the one setCameraMode chose.
        hintIcon = BitmapLoader.load(activity, R.drawable.hint_icon, (int) (64 * density), (int) (64 * density));
        hintReady = true;
    }

    /**
     * Creates the helper only when none exists, so a later resume reuses the same instance.
     */
    private void startAutoCapture()
    {
        synchronized (this)
        {
            if (autoCapture == null)
            {
                autoCapture = new AutoCapture(activity);
            }
        }
        // The start is delayed 500 ms on a Handler bound to the calling thread's Looper. The null
        // check matters because stopAutoCapture may clear the field during that delay.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                if (autoCapture != null)
                {
                    autoCapture.start();
                }
            }
        }, 500);
    }

    /**
     * Clearing the field stops onDraw from querying alignment, and leaves resume nothing to
     * restart.
     */
    private void stopAutoCapture()
    {
        synchronized (this)
        {
            if (autoCapture != null)
            {
                autoCapture.stop();
                autoCapture = null;
            }
        }
    }

    public boolean isLabelVisible()
    {
        return labelVisible;
    }

    public void release()
    {
        stopAutoCapture();
    }

    /**
     * Restarts only an existing, stopped helper. After release or a mode that stopped it,
     * autoCapture is null and this does nothing.
     */
    public void resume()
    {
        if (autoCapture != null)
        {
            if (!autoCapture.isRunning())
            {
                startAutoCapture();
            }
        }
    }

    public void enableTouch()
    {
        touchEnabled = true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            // Geometry is built lazily on the first draw, from marginRect fractions of the view
            // size. For example, viewWidth 1080 with marginRect.left 0.05 gives previewLeft 54.
            if (paint == null)
            {
                paint = new Paint();

                previewLeft = (int) (viewWidth * activity.marginRect.left);
                previewRight = (int) (viewWidth * activity.marginRect.right);
                previewTop = (int)(viewHeight * activity.marginRect.top);
                previewBottom = (int)(viewHeight * activity.marginRect.bottom);

                innerRect = new Rect();
                innerRect.left = previewLeft + (int) ((previewRight - previewLeft) * 0.2);
                innerRect.top = previewTop + (int) ((previewBottom - previewTop) * 0.3);
                innerRect.bottom = previewBottom - (int) ((previewBottom - previewTop) * 0.3);
                innerRect.right = previewRight - (int) ((previewRight - previewLeft) * 0.2);

                cutoutPath = new Path();
                outlinePath = new Path();
                outlinePath.addRect(new RectF(previewLeft, previewTop, previewRight, previewBottom), Path.Direction.CW);

                typeface = Typeface.create("Helvetica", Typeface.NORMAL);
                countdownOffset = (int) (8 * density);
                // The label baseline sits below the vertical centre by the large text size plus
                // the 8 dp offset.
                labelY = ((viewHeight / 2) + largeTextSize) + countdownOffset;
            }

            // Held for the whole frame because captureListener and setCameraMode also replace
            // countdown.
            synchronized (this)
            {
                // Stays true outside mode 0 or without a helper, so the centre icon then shows its
                // on state.
                boolean aligned = true;
                if (mode == 0)
                {
                    if (autoCapture != null)
                    {
                        aligned = autoCapture.isAligned();
                        // The countdown is created only once while all three conditions hold. Any
                        // frame where one fails cancels and drops it, so the next success starts a
                        // fresh timer.
                        if (aligned && pitch >= 64 && roll >= 46)
                        {
                            if (countdown == null)
                            {
                                countdown = new CountdownTimer(3, 750, captureListener);
                            }
                        }
                        else
                        {
                            if (countdown != null)
                            {
                                countdown.cancel();
                                countdown = null;
                            }
                        }
                    }
                }

                // The icons run leftwards from the right edge with 4 dp gaps, one icon height
                // below previewTop. At density 2 (36 px icons, 8 px gaps) and width 1080, they
                // land at x 1036, 992 and 948.
                int iconX = viewWidth - leftIconOn.getWidth() - (int)(density * 4);
                int iconY = previewTop + leftIconOn.getHeight();

                if (pitch >= 64)
                {
                    canvas.drawBitmap(leftIconOn, iconX, iconY, paint);
                }
                else
                {
                    canvas.drawBitmap(leftIconOff, iconX, iconY, paint);
                }

                iconX -= rightIconOn.getWidth() + (int) (density * 4);
                if (roll >= 46)
                {
                    canvas.drawBitmap(rightIconOn, iconX, iconY, paint);
                }
                else
                    {
                    canvas.drawBitmap(rightIconOff, iconX, iconY, paint);
                }

                iconX -= rightIconOn.getWidth() + (int) (density * 4);
                if (aligned)
                {
                    canvas.drawBitmap(centerIconOn, iconX, iconY, paint);
                }
                else
                    {
                    canvas.drawBitmap(centerIconOff, iconX, iconY, paint);
                }

                // Since && binds tighter than ||, this reads !aligned || (roll >= 46 && pitch >=
                // 64).
                if (!aligned || roll >= 46 && pitch >= 64)
                {
                    if (labelVisible)
                    {
                        int anchorCount = 0;

                        // A corner counts only when it is non-zero and lies outside innerRect
                        // toward its own corner of the view.
                        if (corners.topLeft.x > 0 && corners.topLeft.y > 0 && corners.topLeft.x <= innerRect.left && corners.topLeft.y <= innerRect.top)
                        {
                            anchorCount++;
                        }
                        if (corners.bottomLeft.x > 0 && corners.bottomLeft.y > 0 && corners.bottomLeft.x <= innerRect.left && corners.bottomLeft.y >= innerRect.bottom)
                        {
                            anchorCount++;
                        }
                        if (corners.topRight.x > 0 && corners.topRight.y > 0 && corners.topRight.x >= innerRect.right && corners.topRight.y <= innerRect.top)
                        {
                            anchorCount++;
                        }
                        if (corners.bottomRight.x > 0 && corners.bottomRight.y > 0 && corners.bottomRight.x >= innerRect.right && corners.bottomRight.y >= innerRect.bottom)
                        {
                            anchorCount++;
                        }

                        // Each call passes one corner followed by its two neighbours on the quad.
                        // Every result must fall within 85 to 95 inclusive.
                        double angle0 = CornerQuad.angle(corners.topLeft, corners.topRight, corners.bottomLeft);
                        double angle1 = CornerQuad.angle(corners.topRight, corners.topLeft, corners.bottomRight);
                        double angle2 = CornerQuad.angle(corners.bottomLeft, corners.topLeft, corners.bottomRight);
                        double angle3 = CornerQuad.angle(corners.bottomRight, corners.topRight, corners.bottomLeft);

                        if (anchorCount == 4 && angle0 >= 85 && angle0 <= 95 && angle1 >= 85 && angle1 <= 95 && angle3 >= 85 && angle3 <= 95 && angle2 >= 85 && angle2 <= 95)
                        {
                            // Corners are set correctly
                        }
                        else if (mode == 1 || mode == 0 && countdown == null)
                        {
                            // In mode 1, or in mode 0 before a countdown exists, a quad that fails
                            // the test ends the frame with only the icons drawn.
                            return;
                        }
                        else
                            {
                            if (mode == 0)
                            {
                                applySmallTextPaint();
                                canvas.drawText(hintText, viewWidth / 2f, labelY, paint);
                            }
                        }

                        // The countdown digit is centred horizontally, with its baseline 8 dp
                        // above the vertical centre.
                        if (mode == 0 && countdown != null)
                        {
                            applyCountdownPaint();

                            canvas.drawText(String.format(Locale.US, "%d", countdown.remaining()), viewWidth / 2f, viewHeight / 2f - countdownOffset, paint);
                        }

                        if (anchorCount != 4 || angle0 < 85 || angle0 > 95 || angle1 < 85 || angle1 > 95 || angle2 < 85 || angle2 > 95 || angle3 < 85 || angle3 > 95)
                        {
                            if (mode == 0 && countdown != null)
                            {
                                paint.setColor(0xffffff00);
                                paint.setTextSize(countdownTextSize);
                                canvas.drawText(String.format(Locale.US, "%d", countdown.remaining()), viewWidth / 2f, viewHeight / 2f - countdownOffset, paint);
                            }
                            // Corners are not aligned correctly
                        }
                        else
                            {
                            // Status text needs a non-empty string and either a running countdown,
                            // the showEdgeInstructions setting, or hintReady.
                            if (statusText.length() > 0)
                            {
                                if (countdown != null || settings.showEdgeInstructions || hintReady)
                                {
                                    applyLargeTextPaint();
                                    canvas.drawText(statusText, viewWidth / 2f, labelY, paint);
                                }
                            }

                            // The hint icon is centred horizontally, with its bottom edge 8 dp
                            // above centre, and shows only while no countdown runs.
                            if (hintIcon != null)
                            {
                                if (countdown == null)
                                {
                                    if (settings.showEdgeInstructions || hintReady)
                                    {
                                        canvas.drawBitmap(hintIcon, (viewWidth / 2f) - hintIcon.getWidth() / 2f, (viewHeight / 2f) - hintIcon.getHeight() - countdownOffset, paint);
                                    }
                                }
                            }

                            paint.setColor(highlightColor);
                            paint.setStyle(Paint.Style.FILL);

                            // The quad is traced clockwise from top-left. clipPath with DIFFERENCE
                            // removes it, so the filled preview rectangle tints everything except
                            // the document.
                            cutoutPath.reset();
                            cutoutPath.moveTo(corners.topLeft.x, corners.topLeft.y);
                            cutoutPath.lineTo(corners.topRight.x, corners.topRight.y);
                            cutoutPath.lineTo(corners.bottomRight.x, corners.bottomRight.y);
                            cutoutPath.lineTo(corners.bottomLeft.x, corners.bottomLeft.y);
                            cutoutPath.lineTo(corners.topLeft.x, corners.topLeft.y);
                            cutoutPath.close();
                            canvas.clipPath(cutoutPath, Region.Op.DIFFERENCE);

                            canvas.drawPath(outlinePath, paint);

                            paint.setColor(outlineColor);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(strokeWidth);

                            // Pushing each corner outward by half the stroke width keeps the
                            // stroke outside the clipped-out quad, which the clip from above would
                            // otherwise cut.
                            float offset = strokeWidth / 2;

                            cutoutPath.reset();
                            cutoutPath.moveTo(corners.topLeft.x - offset, corners.topLeft.y - offset);
                            cutoutPath.lineTo(corners.topRight.x + offset, corners.topRight.y - offset);
                            cutoutPath.lineTo(corners.bottomRight.x + offset, corners.bottomRight.y + offset);
                            cutoutPath.lineTo(corners.bottomLeft.x - offset, corners.bottomLeft.y + offset);
                            cutoutPath.lineTo(corners.topLeft.x - offset, corners.topLeft.y - offset);
                            cutoutPath.close();
                            canvas.drawPath(cutoutPath, paint);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure during drawing is printed and swallowed, so super.onDraw still runs.
            e.printStackTrace();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Events are consumed even when touch is disabled, so nothing beneath the overlay receives
        // them.
        if (!touchEnabled)
        {
            return true;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.x = (int) event.getX();
                touchDownPoint.y = (int) event.getY();
                break;

            case MotionEvent.ACTION_UP:
                // A tap must start strictly inside the preview bounds and move at most 12 dp on
                // each axis, which is 24 px at density 2.
                if (touchDownPoint.x > previewLeft && touchDownPoint.x < previewRight && touchDownPoint.y > previewTop && touchDownPoint.y < previewBottom)
                {
                    if (Math.abs(touchDownPoint.x - (int) event.getX()) <= 12 * density && Math.abs(touchDownPoint.y - (int) event.getY()) <= 12 * density)
                    {
                        // Touch is disabled before focusing, so one tap triggers one focus and
                        // capture-hint change.
                        touchEnabled = false;
                        showCaptureHint();
                        performClick();
                        activity.focusAt(event, mode);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // The reset point 0,0 cannot pass the strict > previewLeft test when previewLeft
                // is 0 or more, so a cancelled gesture never counts as a tap.
                touchDownPoint.x = 0;
                touchDownPoint.y = 0;
                break;
        }

        return true;
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        return true;
    }

    public void updateCorners(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, float pitch, float roll)
    {
        // Corners are smoothed only when all eight coordinates are positive; each new value is the
        // average of the old and the new. For example, old x 100 and new 140 give 120, while the
        // first update after a reset moves 0 to 70.
        if (topLeft.x > 0 && bottomLeft.x > 0 && topRight.x > 0 && bottomRight.x > 0 && topLeft.y > 0 && bottomLeft.y > 0 && topRight.y > 0 && bottomRight.y > 0)
        {
            // Smooth each corner with its previous position
            corners.topLeft.x = (int) (0.5f * corners.topLeft.x + 0.5f * topLeft.x);
            corners.topLeft.y = (int) (0.5f * corners.topLeft.y + 0.5f * topLeft.y);
            corners.topRight.x = (int) (0.5f * corners.topRight.x + 0.5f * topRight.x);
            corners.topRight.y = (int) (0.5f * corners.topRight.y + 0.5f * topRight.y);
            corners.bottomLeft.x = (int) (0.5f * corners.bottomLeft.x + 0.5f * bottomLeft.x);
            corners.bottomLeft.y = (int) (0.5f * corners.bottomLeft.y + 0.5f * bottomLeft.y);
            corners.bottomRight.x = (int) (0.5f * corners.bottomRight.x + 0.5f * bottomRight.x);
            corners.bottomRight.y = (int) (0.5f * corners.bottomRight.y + 0.5f * bottomRight.y);
            stableFrames = 0;
        }
        else if (++stableFrames > 5)
        {
            // Reached on the sixth consecutive incomplete update, since stableFrames must exceed
            // 5; five or fewer keep the last quad on screen.
            resetCorners();
        }
        // Pitch and roll are stored on every call, whether or not the corners were accepted.
        this.pitch = pitch;
        this.roll = roll;
    }

    public void setCameraMode(int mode)
    {
        switch (mode)
        {
            // In mode 1, taps are allowed and auto capture is stopped.
            case 1:
                labelVisible = true;
                statusText = activity.getResources().getString(R.string.statusAlign);
                hintIcon = BitmapLoader.load(activity, R.drawable.hint_icon_alt, (int)(64 * density), (int)(64 * density));
                touchEnabled = true;
                stopAutoCapture();
                break;

            // In mode 0, taps are off and auto capture starts after its 500 ms delay.
            case 0:
                labelVisible = true;
                statusText = activity.getResources().getString(R.string.statusAutoCapture);
                hintIcon = BitmapLoader.load(activity, R.drawable.hint_icon, (int)(64 * density), (int)(64 * density));
                touchEnabled = false;
                startAutoCapture();
                break;

            case 2:
                // this.mode still holds the previous mode here. Leaving mode 0 for mode 2
                // therefore keeps the label and the status text.
                if (this.mode != 0)
                {
                    labelVisible = false;
                    statusText = "";
                }
                touchEnabled = false;
                stopAutoCapture();
                break;
        }

        // Any value is stored, even one with no case above. Every call clears hintReady and
        // cancels a running countdown.
        this.mode = mode;
        hintReady = false;
        synchronized (this)
        {
            if (countdown != null)
            {
                countdown.cancel();
                countdown = null;
            }
        }
        invalidate();
    }
    /**
     * Runs when the countdown finishes. It clears countdown under the lock, swaps in the capture
     * hint and stops auto capture. It then posts focusAt to the main-thread executor, which reads
     * mode at the time it runs.
     */
    private DepositModel.DepositCallback captureListener = new DepositModel.DepositCallback()
    {
        @Override
        public void onComplete()
        {
            synchronized (DocumentGuideView.this)
            {
                countdown = null;
            }

            DocumentGuideView.this.showCaptureHint();
            DocumentGuideView.this.stopAutoCapture();

            AppExecutors.getInstance().mainThread().execute(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            activity.focusAt(null, mode);
                        }
                    });
        }
    };
}
