/*
 * Replaces a text range with the same text drawn over a rounded rectangle, using the span's own
 * background and text colors. The constructor applies one padding, margin and offset value to both
 * sides. getSize reports the width the layout reserves, and draw paints the box and text at the x
 * the layout then passes in.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final float cornerRadius;
    private final float leftPadding;
    private final float rightPadding;
    private final float leftMargin;
    private final float rightMargin;
    private final float topOffset;
    private final float bottomOffset;

    public RoundedBackgroundSpan(final int backgroundColor, final int textColor,
                                 float padding, float margin, float offset, final float cornerRadius) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.cornerRadius = cornerRadius;
        leftPadding = padding;
        rightPadding = padding;
        leftMargin = margin;
        rightMargin = margin;
        topOffset = offset;
        bottomOffset = offset;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // With padding 4, margin 2 and text 50 px wide, this reserves 2 + 4 + 50 + 4 = 60 px,
        // truncated to int.
        return (int) (leftMargin + leftPadding + paint.measureText(text.subSequence(start, end).toString()) + rightPadding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        float textWidth = paint.measureText(text.subSequence(start, end).toString());
        // Top and bottom both move by offset, so the box shifts down by that amount rather than
        // growing.
        final RectF rect = new RectF(x - leftPadding + leftMargin, top + topOffset, x + textWidth + rightPadding + leftMargin + rightMargin, bottom + bottomOffset);

        // The paint passed in is recolored twice; the text color is set last and stays on the
        // paint after drawing.
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + leftPadding, y, paint);
    }
}
