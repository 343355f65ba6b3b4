/*
 * Draws one anti-aliased gray arc stroke across the view. The stroke width is 2 dp, computed from
 * the system display density when the view is built.
 */
package cz.dornetix.auto.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.dornetix.auto.R;

public class CommentArcView extends View {
    private Paint arcPaint;
    private float strokeWidth = 1.0F;

    public CommentArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        strokeWidth = 2.0F * Resources.getSystem().getDisplayMetrics().density;
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.arcGray));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval runs from half a stroke in from the left edge to twice the width, and from one
        // view height above the top to half a stroke above the bottom. Angles go clockwise from 3
        // o'clock, so the 70° to 180° sweep curves from the left edge down to the bottom. The
        // half-stroke insets keep the line inside the view. For example, at density 2 the stroke
        // is 4 px and the inset is 2 px.
        canvas.drawArc(strokeWidth / 2, -getHeight(), getWidth()*2, getHeight() - strokeWidth / 2, 70, 110, false, arcPaint);
    }
}
