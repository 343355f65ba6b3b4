package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;

/**
 * Draws a divider below each child, inset on both sides by divider_height_with_margin; subclasses
 * override shouldDrawAt to skip positions.
 */
public abstract class DividerDecoration extends RecyclerView.o_2 {
    protected DividerDecoration(Context context) {
        divider = h.a_2.b(context, R.drawable.element_divider);
        dividerInset = (int) context.getResources().getDimension(R.dimen.divider_height_with_margin);
    }

    private final Drawable divider;
    private final int dividerInset;

    public boolean shouldDrawAt(int position) {
        return true;
    }

    @Override
    public void k(Canvas c, RecyclerView parent, RecyclerView.B_2 state) {
        //we will draw our divider after the item
        boolean aminating = parent.getItemAnimator() != null && parent.getItemAnimator().p();
        int left = parent.getPaddingLeft() + dividerInset;
        int right = parent.getWidth() - parent.getPaddingRight() - dividerInset;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final View nextChild;
            if (aminating && (i + 1) < childCount) {
                nextChild = parent.getChildAt(i + 1);
            } else {
                nextChild = null;
            }
            // A negative value skips the child entirely.
            int mn = parent.i0(child);
            if (mn >= 0 && shouldDrawAt(mn)) {
                RecyclerView.q_2 params = (RecyclerView.q_2) child.getLayoutParams();
                // Adding translationY keeps the divider attached to a child that is moving.
                int top = child.getBottom() + (int) child.getTranslationY() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                final int alpha;
                // When aminating is set, a still child followed by a child moving up gets no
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
