/*
 * Decides whether a touch falls outside the dialog's content area and, if it does, sends the
 * dialog a changed copy of the event so the dialog handles it as an outside touch. Touches inside
 * the area are left for normal view handling. The content bounds are recomputed from the content
 * view and the stored insets on every event.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {

    private final Dialog dialog;
    /**
     * Left and top insets shift the content bounds, because the content view's position is
     * measured without them.
     */
    private final int insetLeft;
    private final int insetTop;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect viewInsets) {
        this.dialog = dialog;
        this.insetLeft = viewInsets.left;
        this.insetTop = viewInsets.top;
        // Touch slop for the window, scaled for the display density, used to place the synthetic
        // down event.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View content = v.findViewById(android.R.id.content);
        final int x0 = content.getLeft() + insetLeft;
        final int x1 = x0 + content.getWidth();
        final int y0 = content.getTop() + insetTop;
        final int y1 = y0 + content.getHeight();
        // Returning false for inside touches lets the view and its children handle them as usual.
        boolean isInside = new RectF(x0, y0, x1, y1).contains(event.getX(), event.getY());
        if (isInside) {
            return false;
        }
        // Works on a copy, so the original event passed to the view is not changed.
        MotionEvent e = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            e.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // Before API 28, dispatch a down event placed just beyond the touch slop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // This replaces any outside action set above. For example, a slop of 16 places the
            // down event at (-17, -17).
            e.setAction(MotionEvent.ACTION_DOWN);
            e.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        // The dialog's handling result becomes this listener's result.
        return dialog.onTouchEvent(e);
    }
}
