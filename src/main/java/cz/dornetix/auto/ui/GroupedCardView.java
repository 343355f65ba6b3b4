/*
 * Draws a card that can join its neighbours into one visually continuous group. setCardStyle sets
 * the card's margins, corner radius and content padding, and its parent's bottom padding,
 * according to the card's position in the group. setBaseMargin, setBorderWidth and setCornerRadius
 * must be called before setCardStyle. setCardStyle reads those values, and a repeated style
 * returns early without applying them again.
 */
package cz.dornetix.auto.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

public class GroupedCardView extends CardView {
    /**
     * A 4 dp gap, computed from the system display density.
     */
    private static final int gapPx = (int) (4.0F * Resources.getSystem().getDisplayMetrics().density);

    private int cardStyle = -1;
    private int baseMargin = 0;
    private float cornerRadius = 0;
    private float borderWidth = 0;

    public GroupedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseMargin(int baseMargin) {
        this.baseMargin = baseMargin;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    /**
     * @param newStyle 0 single card, 1 first card of a group, 2 middle card, 3 last card
     */
    public void setCardStyle(int newStyle) {
        // Because of this early return, later changes to the margin, border or radius take effect
        // only when the style changes.
        if (newStyle == cardStyle) return;

        cardStyle = newStyle;

        // The parent must be a View. Only a single card gets bottom padding on it; every other
        // style sets that padding to 0.
        View parent = (View) getParent();
        int paddingBottom = newStyle == 0 ? gapPx : 0;
        parent.setPadding(0, 0, 0, paddingBottom);

        int borderW = (int)borderWidth;
        ViewGroup.MarginLayoutParams cardLp = (ViewGroup.MarginLayoutParams)getLayoutParams();

        if (newStyle == 0) {
            cardLp.topMargin = baseMargin;
            // Subtracting the gap offsets the parent's gap padding, so the total space below the
            // card stays baseMargin. For example, a base of 16 with a gap of 8 gives a margin of 8
            // plus padding of 8.
            cardLp.bottomMargin = baseMargin - gapPx;
            setRadius(cornerRadius);
            setContentPadding(borderW, borderW, borderW, borderW);
        } else if (newStyle == 1) {
            cardLp.topMargin = baseMargin;
            // A negative bottom margin of one radius pulls the next card up under this card's
            // rounded bottom corners. The extra bottom padding keeps content clear of that
            // overlap. The last card mirrors this at its top, and middle cards have square corners
            // and no margins.
            cardLp.bottomMargin = -(int) cornerRadius;
            setRadius(cornerRadius);
            setContentPadding(borderW, borderW, borderW, (int) cornerRadius);
        } else if (newStyle == 2) {
            cardLp.topMargin = 0;
            cardLp.bottomMargin = 0;
            setRadius(0);
            setContentPadding(borderW, 0, borderW, 0);
        } else if (newStyle == 3) {
            cardLp.topMargin = -(int) cornerRadius;
            cardLp.bottomMargin = baseMargin;
            setRadius(cornerRadius);
            setContentPadding(borderW, (int) cornerRadius, borderW, borderW);
        }
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
