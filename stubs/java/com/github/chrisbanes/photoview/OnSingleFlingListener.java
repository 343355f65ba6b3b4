// Stand-in for com.github.chrisbanes.photoview.OnSingleFlingListener (PhotoView,
// com.github.chrisbanes:PhotoView, which Maven Central does not serve): told of one-finger flings.
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
