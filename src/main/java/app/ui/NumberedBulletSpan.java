/*
 * Draws number + 1 followed by suffix in the leading margin of a paragraph's first line, in
 * highlightColor when highlighted and otherwise in normalColor. For example, number 0 with suffix
 * "." draws "1.". Every line reserves indent pixels.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import java.util.Locale;

public class NumberedBulletSpan implements LeadingMarginSpan
{
    private final int indent;
    private final int normalColor;
    private final int highlightColor;
    private final boolean highlighted;
    private final int number;
    private final String suffix;

    public NumberedBulletSpan(int indent, int number, String suffix, boolean highlighted, int normalColor, int highlightColor)
    {
        this.indent = indent;
        this.number = number;
        this.suffix = suffix;
        this.highlighted = highlighted;
        this.normalColor = normalColor;
        this.highlightColor = highlightColor;
    }

    @Override
    public int getLeadingMargin(boolean first)
    {
        return indent;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int lineStart, int lineEnd, boolean first, Layout layout)
    {
        // the layout draws the paragraph's text with the same paint afterwards
        int textColor = paint.getColor();
        paint.setColor(highlighted ? highlightColor : normalColor);
        if (first)
        {
            // Only the first line gets the label. It is drawn at the margin's x, aligned by
            // whatever text alignment the paint already has.
            canvas.drawText(String.format(Locale.US, "%d%s", number + 1, suffix), x, baseline, paint);
        }
        paint.setColor(textColor);
    }
}
