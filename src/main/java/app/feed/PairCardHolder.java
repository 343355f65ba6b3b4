/*
 * Binds two articles into one row, and each half shows a title, an optional category, a highlight
 * badge and an image. The constructor gathers each half's views into a PairHalfViews bundle from
 * the first two children of the pair group, then sizes both covers from one measured width. Each
 * half's click area carries a tag of 0 or 1, and onClick uses that tag to choose which stored
 * article and image to pass to the ArticleClickListener.
 */
package app.feed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.discussion.Article;
import app.fetch.AppUtils;
import app.fetch.ImageLoader;
import app.ui.ArticleClickListener;
import cz.dornetix.auto.R;

// a row that squeezes two feed articles into a single list entry, side by side
public class PairCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final PairHalfViews leftViews;

    private final PairHalfViews rightViews;

    /**
     * Left and right articles from the last bind; onClick picks between them using the tapped
     * view's tag.
     */
    private Article leftItem;

    private Article rightItem;

    private ArticleClickListener listener;

    private PairCardHolder(View view) {
        super(view);

        LinearLayout pairGroup = view.findViewById(R.id.pair_group);

        leftViews = new PairHalfViews();
        // Child 0 is the left half and child 1 the right, so the group must hold both.
        leftViews.root = pairGroup.getChildAt(0);
        leftViews.cover = leftViews.root.findViewById(R.id.cover);
        leftViews.image = leftViews.root.findViewById(R.id.image);
        leftViews.subtitleView = leftViews.root.findViewById(R.id.subtitle);
        leftViews.titleView = leftViews.root.findViewById(R.id.title);
        leftViews.badge = leftViews.root.findViewById(R.id.badge);

        rightViews = new PairHalfViews();
        rightViews.root = pairGroup.getChildAt(1);
        rightViews.cover = rightViews.root.findViewById(R.id.cover);
        rightViews.image = rightViews.root.findViewById(R.id.image);
        rightViews.subtitleView = rightViews.root.findViewById(R.id.subtitle);
        rightViews.titleView = rightViews.root.findViewById(R.id.title);
        rightViews.badge = rightViews.root.findViewById(R.id.badge);

        // both halves share a fixed 280:170 cover ratio, sized from the width of one half
        view.measure(
                View.MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(view.getContext()), View.MeasureSpec.EXACTLY),
                0
        );

        // Only the left cover is measured, and the right cover takes the same height. For example,
        // a half 520 px wide gives 520 * 170 / 280 = 315 px, with integer division dropping the
        // fraction.
        int coverHeight = leftViews.cover.getMeasuredWidth() * 170 / 280;

        leftViews.cover.getLayoutParams().height = coverHeight;
        rightViews.cover.getLayoutParams().height = coverHeight;

        View clickLeft = leftViews.root.findViewById(R.id.click);
        // These Integer tags are what onClick reads to tell the halves apart; the views themselves
        // are never compared.
        clickLeft.setTag(0);
        clickLeft.setOnClickListener(this);

        View clickRight = rightViews.root.findViewById(R.id.click);
        clickRight.setTag(1);
        clickRight.setOnClickListener(this);
    }

    public static PairCardHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new PairCardHolder(inflater.inflate(R.layout.fp_pair_holder, parent, false));
    }

    private void bindHalf(Article item, PairHalfViews views) {
        views.titleView.setText(item.getTitle());

        if (TextUtils.isEmpty(item.getCategoryName())) {
            views.subtitleView.setVisibility(View.GONE);
        } else {
            views.subtitleView.setText(item.getCategoryName());
            views.subtitleView.setVisibility(View.VISIBLE);
        }

        views.badge.setVisibility(item.isHighlighted() ? View.VISIBLE : View.GONE);

        ImageLoader.createRequest(item.getImageUrl()).into(views.image);

        views.root.setContentDescription(item.getNumberedTitle());
    }

    public void bind(Article article, Article secondArticle) {
        leftItem = article;
        rightItem = secondArticle;

        bindHalf(leftItem, leftViews);
        // bindHalf reads both arguments, so each half needs a non-null article.
        bindHalf(rightItem, rightViews);
    }

    public PairCardHolder setListener(ArticleClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();

        if (listener != null) {
            // Any tag other than 0 selects the right half.
            Article tappedItem = index == 0 ? leftItem : rightItem;
            PairHalfViews tappedViews = index == 0 ? leftViews : rightViews;
            listener.onArticleClick(tappedItem, tappedViews.image);
        }
    }

    /**
     * Plain bundle of one half's views, filled once in the constructor and reused on every bind.
     */
    private static class PairHalfViews {
        View root;
        View cover;
        ImageView image;
        TextView titleView;
        TextView subtitleView;
        View badge;
    }
}
