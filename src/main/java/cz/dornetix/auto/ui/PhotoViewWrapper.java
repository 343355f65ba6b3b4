/*
 * Wraps a PhotoView and controls when its parent may take touch events back. It records the
 * child's latest drag deltas and mirrors the child's requests to block parent interception upward.
 * A release reaches the parent only when the last drag was at least 10 sideways and more
 * horizontal than vertical.
 */
package cz.dornetix.auto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;

public class PhotoViewWrapper extends FrameLayout {
    boolean intercepting = false;
    float dragDeltaX = 0;
    float dragDeltaY = 0;

    private void recordDrag(float dx, float dy) {
        this.dragDeltaX = dx;
        this.dragDeltaY = dy;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child must be a PhotoView; any other type fails the cast.
        if (this.getChildCount() > 0) {
            ((PhotoView) this.getChildAt(0)).setOnViewDragListener((dx, dy) -> recordDrag(dx, dy));
        }
    }

    public PhotoViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts for itself. It only keeps the parent out while the child has asked for
        // that, or while two or more fingers are down.
        boolean multiTouch = ev.getPointerCount() > 1;
        ViewParent viewParent = this.getParent();
        if (viewParent != null) {
            viewParent.requestDisallowInterceptTouchEvent(this.intercepting || multiTouch);
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.intercepting = disallowIntercept;
        ViewParent viewParent = this.getParent();
        if (disallowIntercept) {
            if (viewParent != null) {
                viewParent.requestDisallowInterceptTouchEvent(true);
            }
        } else if (Math.abs(this.dragDeltaX) >= 10f) {
            if (Math.abs(this.dragDeltaX) > Math.abs(this.dragDeltaY)) {
                if (viewParent != null) {
                    viewParent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
    }
}
