/*
 * Draws a fixed 72 dp square icon made of a white outer ring, a smaller inner ring and a
 * horizontal bar across the inner ring's diameter. Sizes are computed once from the ThemeColors
 * screen density, and onMeasure reports them whatever the parent asks.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class ProgressRingView extends View
{

    private int viewWidth;
    private int viewHeight;
    private float outerRadius;
    private float innerRadius;
    private float outerStrokeWidth;
    private float innerStrokeWidth;
    private Path linePath;
    private Paint paint;

    public ProgressRingView(Context context)
    {
        super(context);
        computeSizes(context);
    }

    private void computeSizes(Context context)
    {
        ThemeColors settings = ThemeColors.getInstance();
        float density = settings.getScreenDensity(context);
        viewWidth = (int) (72 * density);
        viewHeight = (int) (72 * density);
        outerStrokeWidth = 2 * density;
        innerStrokeWidth = 3 * density;
        // Subtracting the stroke width keeps the stroke inside the view. At density 2 the view is
        // 144 px, the outer radius is 70 and the inner radius is (144 - 6) / 5 = 27.6.
        outerRadius = (viewWidth - outerStrokeWidth) / 2;
        innerRadius = (viewWidth - innerStrokeWidth) / 5;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (paint == null)
        {
            paint = new Paint();
            linePath = new Path();
        }
        // A one-pixel black shadow is set before both rings and the bar, and stays on the paint
        // between draws.
        paint.setShadowLayer(1, 1, -1, Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(outerStrokeWidth);
        paint.setAlpha(0xf2);
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, outerRadius, paint);

        paint.setStrokeWidth(innerStrokeWidth);
        paint.setAlpha(0xff);
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, innerRadius, paint);

        linePath.reset();
        // The bar stops one inner stroke width short of the inner ring on each side.
        linePath.moveTo(viewWidth / 2f - innerRadius + innerStrokeWidth, viewHeight / 2f);
        linePath.lineTo(viewWidth / 2f + innerRadius - innerStrokeWidth, viewHeight / 2f);

        canvas.drawPath(linePath, paint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
