// Stand-in for com.github.chrisbanes.photoview.OnViewDragListener (PhotoView,
// com.github.chrisbanes:PhotoView, which Maven Central does not serve): told of each drag step.
package com.github.chrisbanes.photoview;

public interface OnViewDragListener {

    void onDrag(float dx, float dy);
}
