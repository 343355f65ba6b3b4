/*
 * Guards ViewPager's touch interception against the out-of-range pointer-index exception, so a
 * failed check counts as no interception and the gesture stays with the child.
 */
package cz.dornetix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for pages with zoomable images. A pinch that ends while the pager is intercepting can
 * leave it with a pointer index that no longer exists, and ViewPager then throws
 * IllegalArgumentException ("pointerIndex out of range"); such an event is simply not intercepted.
 */
public class HackViewPager extends ViewPager {

    public HackViewPager(Context context) {
        super(context);
    }

    public HackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
