/*
 * Binds a full-width article card with a title, an optional category, a highlight badge, a
 * half-star rating and a cover image, and sends taps on its click area to an ArticleClickListener
 * along with the image. The cover height is computed once in the constructor and is not measured:
 * it is the app's available width minus twice the rating margin, kept at a 280:170 ratio.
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

// a full-size article card that also shows a star rating
public class RatedCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;
    private final TextView subtitleView;
    private final View badge;
    private final LinearLayout ratingBar;
    private final ImageView image;
    private final View container;
    private Article item;
    private ArticleClickListener listener;

    private RatedCardHolder(View view) {
        super(view);

        // The cast applies to getDimension before the doubling, so the fraction is dropped first
        // and the whole pixels are then doubled. For example, 12.5 px becomes 12, then 24.
        int padding = (int) view.getResources().getDimension(R.dimen.rating_margin) * 2;
        container = view.findViewById(R.id.cover);
        image = view.findViewById(R.id.image);
        subtitleView = view.findViewById(R.id.subtitle);
        titleView = view.findViewById(R.id.title);
        badge = view.findViewById(R.id.badge);
        ratingBar = view.findViewById(R.id.ratings);

        int width = AppUtils.getAvailableWidth(view.getContext()) - padding;
        // For example, 1000 px available minus 24 px of padding leaves 976, so the cover is 976 *
        // 170 / 280 = 592 px after integer division.
        int height = width * 170 / 280;

        container.getLayoutParams().height = height;

        View clickSpace = view.findViewById(R.id.click);
        clickSpace.setOnClickListener(this);
    }

    public static RatedCardHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new RatedCardHolder(inflater.inflate(R.layout.fp_rated_holder, parent, false));
    }

    private void showRating(int rating) {
        if (rating > 0) {
            // Five stars of two points each: star i is empty for a rating at most 2i, half at 2i +
            // 1, and full from 2i + 2. For example, 4 gives full, full, empty, empty, empty. A
            // rating of 0 or below hides the bar.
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

        badge.setVisibility(article.isHighlighted() ? View.VISIBLE : View.GONE);

        showRating(article.getVotes());

        // A missing image URL hides the cover and clears the bitmap, so a recycled card drops the
        // earlier picture.
        if (TextUtils.isEmpty(article.getImageUrl())) {
            container.setVisibility(View.GONE);
            image.setImageBitmap(null);
        } else {
            container.setVisibility(View.VISIBLE);
            ImageLoader.createRequest(article.getImageUrl()).into(image);
        }

        // The accessibility label uses the numbered title, not the plain title shown on the card.
        itemView.setContentDescription(article.getNumberedTitle());
    }

    public RatedCardHolder setListener(ArticleClickListener listener) {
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
