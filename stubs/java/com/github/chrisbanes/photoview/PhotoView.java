// Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView, com.github.chrisbanes:PhotoView,
// which Maven Central does not serve): an ImageView that fits its image, zooms by pinch and double
// tap between the scale levels set, pans a zoomed image, and lets the parent take horizontal drags
// once the image cannot move further that way.
package com.github.chrisbanes.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final long ZOOM_DURATION_MS = 200;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];

    private float minScale = 1.0f;
    private float mediumScale = 1.75f;
    private float maxScale = 3.0f;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OnViewDragListener dragListener;
    private OnSingleFlingListener singleFlingListener;
    private ValueAnimator zoomAnimator;
    private int touchSlop;
    private float lastX;
    private float lastY;
    private int lastPointerCount;
    private boolean dragging;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                zoomTo(getScale() * factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Unlike PhotoView, which refuses the listener's fling while the image is zoomed
                // past its default minimum scale, this stub passes single-finger flings on at any
                // zoom. It also never keeps a zoomed image moving after the finger lifts.
                if (singleFlingListener == null || e1 == null
                        || e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                    return false;
                }
                return singleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        // Without a listener of the app's own, a double tap steps minimum -> medium -> maximum -> minimum.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float next = scale < mediumScale - 0.01f ? mediumScale : scale < maxScale - 0.01f ? maxScale : minScale;
                setScale(next, e.getX(), e.getY(), true);
                return true;
            }
        });
        updateBaseMatrix();
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        dragListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        singleFlingListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale) {
        // The levels are stored here without checks, whereas PhotoView throws
        // IllegalArgumentException unless minimum < medium < maximum.
        this.minScale = minimumScale;
        this.mediumScale = mediumScale;
        this.maxScale = maximumScale;
    }

    /** The zoom applied on top of the fitted image: 1 when the image just fits. */
    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        // In this stub zoomTo clamps a scale outside the levels, whereas PhotoView's setScale
        // throws IllegalArgumentException for it.
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        if (!animate) {
            zoomTo(scale, focalX, focalY);
            return;
        }
        zoomAnimator = ValueAnimator.ofFloat(getScale(), scale);
        zoomAnimator.setDuration(ZOOM_DURATION_MS);
        zoomAnimator.addUpdateListener(a -> zoomTo((Float) a.getAnimatedValue(), focalX, focalY));
        zoomAnimator.start();
    }

    /**
     * The requested type is ignored here, whereas PhotoView applies it, such as fit centre or
     * centre crop, to how it fits the image.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // The image is always drawn through the zoom matrix.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getDrawable() == null) {
            return super.onTouchEvent(ev);
        }
        ViewParent parent = getParent();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            dragging = false;
        }
        scaleDetector.onTouchEvent(ev);
        trackDrag(ev, action);
        gestureDetector.onTouchEvent(ev);
        return true;
    }

    private void trackDrag(MotionEvent ev, int action) {
        int count = ev.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += ev.getX(i) / count;
            y += ev.getY(i) / count;
        }
        if (action != MotionEvent.ACTION_MOVE || count != lastPointerCount) {
            // A new finger set starts from where it is, so the image does not jump.
            lastX = x;
            lastY = y;
            lastPointerCount = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN ? count : 0;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
            }
            return;
        }
        float dx = x - lastX;
        float dy = y - lastY;
        if (!dragging) {
            dragging = Math.hypot(dx, dy) >= touchSlop;
        }
        if (dragging) {
            lastX = x;
            lastY = y;
            onDrag(dx, dy);
        }
    }

    private void onDrag(float dx, float dy) {
        if (dragListener != null) {
            dragListener.onDrag(dx, dy);
        }
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
        RectF rect = getDisplayRect();
        boolean atLeftEdge = rect.left >= getPaddingLeft() - 1f;
        boolean atRightEdge = rect.right <= getWidth() - getPaddingRight() + 1f;
        ViewParent parent = getParent();
        if (!scaleDetector.isInProgress() && parent != null
                && ((dx > 0 && atLeftEdge) || (dx < 0 && atRightEdge))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    private void zoomTo(float scale, float focalX, float focalY) {
        float target = Math.max(minScale, Math.min(maxScale, scale));
        float factor = target / getScale();
        suppMatrix.postScale(factor, factor, focalX, focalY);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        if (suppMatrix == null) {
            return; // called by ImageView's constructor, before this class is set up
        }
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        suppMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + viewWidth, getPaddingTop() + viewHeight);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the image over the view (centred where it is smaller), then draws it. */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = bound(rect.left, rect.right, getPaddingLeft(), getWidth() - getPaddingRight());
            float dy = bound(rect.top, rect.bottom, getPaddingTop(), getHeight() - getPaddingBottom());
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    private static float bound(float start, float end, float viewStart, float viewEnd) {
        if (end - start <= viewEnd - viewStart) {
            return (viewStart + viewEnd - start - end) / 2;
        }
        if (start > viewStart) {
            return viewStart - start;
        }
        return end < viewEnd ? viewEnd - end : 0;
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }
}
