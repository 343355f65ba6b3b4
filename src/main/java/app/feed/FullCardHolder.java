/*
 * Builds and binds a full-width article card with a title, an optional category line, a parts
 * icon, a highlight badge, a 0 to 10 half-star rating and a cover image. The constructor sizes the
 * cover once: it measures the newly inflated layout at screen width, then fixes the cover height
 * at a 280:170 ratio of the measured width. createInflated also inflates the expand stub, so that
 * content exists before the first bind. Taps on the click area pass the bound article and the
 * image view to an ArticleClickListener.
 */
package app.feed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.discussion.Article;
import app.fetch.AppUtils;
import app.fetch.ImageLoader;
import app.ui.ArticleClickListener;
import cz.dornetix.auto.R;

// a full-size article card with an image, title, category and an optional expand section
public class FullCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView icon;
    private final ViewStub stub;
    private final View badge;
    private final ImageView image;
    private final LinearLayout ratingBar;
    private final View cover;
    /**
     * Exposed publicly and not read anywhere inside this class.
     */
    public final View extra;
    private Article item;
    private ArticleClickListener listener;

    private FullCardHolder(View view) {
        super(view);

        extra = view.findViewById(R.id.extra_holder);
        cover = view.findViewById(R.id.cover);
        image = view.findViewById(R.id.image);
        subtitleView = view.findViewById(R.id.subtitle);
        titleView = view.findViewById(R.id.title);
        icon = view.findViewById(R.id.icon);
        badge = view.findViewById(R.id.badge);
        ratingBar = view.findViewById(R.id.ratings);
        stub = view.findViewById(R.id.expand);

        // cover keeps a fixed 280:170 ratio; on narrow screens the title gets three lines
        view.measure(
                View.MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(view.getContext()), View.MeasureSpec.EXACTLY),
                0
        );

        // The measure call above uses an exact width equal to the screen width and a height spec
        // of 0, which is UNSPECIFIED mode, so the cover's width is known before the view is
        // attached. For example, a cover 1080 px wide gets 1080 * 170 / 280 = 655 px, because
        // integer division drops the fraction.
        int coverWidth = cover.getMeasuredWidth();
        int calculatedHeight = coverWidth * 170 / 280;
        cover.getLayoutParams().height = calculatedHeight;

        if (AppUtils.getScreenWidthDp(view.getContext()) <= 320) {
            titleView.setLines(3);
        }

        View clickSpace = view.findViewById(R.id.click);
        clickSpace.setOnClickListener(this);
    }

    public static FullCardHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new FullCardHolder(inflater.inflate(R.layout.fp_full_holder, parent, false));
    }

    public static FullCardHolder createInflated(LayoutInflater inflater, ViewGroup parent) {
        FullCardHolder holder = create(inflater, parent);
        // A ViewStub can be inflated only once, and it is inflated here right after creation.
        holder.stub.inflate();

        return holder;
    }

    /**
     * The rating counts half-stars. Each of the five stars covers two points: star i is empty when
     * the rating is at most 2i, half when it is 2i + 1, and full from 2i + 2. For example, 7 gives
     * full, full, full, half, empty. Zero or a negative rating hides the bar. The bar needs at
     * least five ImageView children.
     */
    private void showRating(int rating) {
        if (rating > 0) {
            for (int i = 0; i < 5; i++) {
                ImageView star = (ImageView) ratingBar.getChildAt(i);
                int index = i * 2;

                if (rating <= index) {
                    star.setImageResource(R.drawable.rate_disabled);
                } else if (rating == index + 1) {
                    star.setImageResource(R.drawable.rate_half);
                } else if (rating >= index + 2) {
                    star.setImageResource(R.drawable.rate_enabled);
                }
            }

            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
        }
    }

    public void bind(Article article) {
        item = article;
        titleView.setText(article.getTitle());

        if (TextUtils.isEmpty(article.getCategoryName())) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(article.getCategoryName());
            subtitleView.setVisibility(View.VISIBLE);
        }

        icon.setVisibility(article.hasParts() ? View.VISIBLE : View.GONE);
        badge.setVisibility(article.isHighlighted() ? View.VISIBLE : View.GONE);

        showRating(article.getVotes());

        // With no image URL the cover collapses and the bitmap is cleared, so a recycled holder
        // does not keep the previous article's picture.
        if (TextUtils.isEmpty(article.getImageUrl())) {
            cover.setVisibility(View.GONE);
            image.setImageBitmap(null);
        } else {
            cover.setVisibility(View.VISIBLE);
            ImageLoader.createRequest(article.getImageUrl()).into(image);
        }

        itemView.setContentDescription(article.getNumberedTitle());
    }

    public FullCardHolder setListener(ArticleClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onArticleClick(item, image);
        }
    }
}
