/*
 * Draws a divider drawable across the list below each attached child whose adapter position passes
 * shouldDrawAt, which subclasses override to skip rows. The drawable and a side inset are read
 * from resources once in the constructor and reused for every child, with bounds and alpha reset
 * on each draw. Drawing happens in onDrawOver, so dividers sit on top of item content.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;

public abstract class DividerDecoration extends RecyclerView.ItemDecoration {
    protected DividerDecoration(Context context) {
        divider = AppCompatResources.getDrawable(context, R.drawable.element_divider);
        dividerInset = (int) context.getResources().getDimension(R.dimen.divider_height_with_margin);
    }

    private final Drawable divider;
    private final int dividerInset;

    /**
     * The default accepts every position; a subclass returns false for rows that should have no
     * divider below them.
     */
    public boolean shouldDrawAt(int position) {
        return true;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        //we will draw our divider after the item
        boolean animating = parent.getItemAnimator() != null && parent.getItemAnimator().isRunning();
        // The inset is taken off both sides, so a 16 px inset on a 400 px wide list with no
        // padding spans 16 to 384.
        int left = parent.getPaddingLeft() + dividerInset;
        int right = parent.getWidth() - parent.getPaddingRight() - dividerInset;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final View nextChild;
            if (animating && (i + 1) < childCount) {
                nextChild = parent.getChildAt(i + 1);
            } else {
                nextChild = null;
            }
            int position = parent.getChildAdapterPosition(child);
            // A child being removed can report a negative position, and it then gets no divider.
            if (position >= 0 && shouldDrawAt(position)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding translationY keeps the divider under a child that is sliding during an
                // item animation.
                int top = child.getBottom() + (int) child.getTranslationY() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                final int alpha;
                // When animating is set, a still child followed by a child moving up gets no
                // divider; otherwise the child's alpha is used, e.g. 0.5 gives 127.
                if (nextChild == null || (child.getTranslationY() != 0 || nextChild.getTranslationY() >= 0)) {
                    alpha = (int) (child.getAlpha() * 255);
                } else {
                    alpha = 0;
                }
                divider.setAlpha(alpha);
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
