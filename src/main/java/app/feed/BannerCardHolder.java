/*
 * Renders one feed article that carries a section as a banner card: the section's title, name and
 * photo on top, plus up to two compact follow-up cards taken from the article's follow-up list.
 * Clicks go to a single BannerListener. A tap on either compact card reports the article stored in
 * that card's tag, and a tap anywhere else on the item reports the bound section. bind may be
 * called again and again as the holder is recycled, and each call resets every view it touches, so
 * no earlier data lingers.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.discussion.Article;
import app.discussion.Section;
import app.fetch.ImageLoader;

import cz.dornetix.auto.R;
import java.util.ArrayList;

/**
 * Container card for Banner/Section articles.
 * Contains the Section hero image/title PLUS two compact follow-up cards below it.
 */
public class BannerCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView image;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView moreLabel;
    private final View leftCard;
    private final View rightCard;
    /**
     * Section from the last bind. It is null before any bind or when the article has none, and a
     * tap on the item is then ignored.
     */
    private Section banner = null;
    private BannerListener listener;

    private BannerCardHolder(View view) {
        super(view);

        image = view.findViewById(R.id.image);
        titleView = view.findViewById(R.id.banner_title);
        subtitleView = view.findViewById(R.id.description);
        moreLabel = view.findViewById(R.id.more);

        leftCard = view.findViewById(R.id.left_card);
        rightCard = view.findViewById(R.id.right_card);

        // Both compact cards share this holder's onClick, which tells them apart only by the
        // Article stored in each view's tag.
        leftCard.setOnClickListener(this);
        rightCard.setOnClickListener(this);

        // Taps on the item outside the compact cards, which handle their own clicks, report the
        // whole section rather than an article.
        itemView.setOnClickListener(this::onMoreClick);
    }

    public static BannerCardHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new BannerCardHolder(inflater.inflate(R.layout.banner_card, parent, false));
    }

    private void onMoreClick(View view) {
        if (listener != null && banner != null) {
            listener.onBannerClick(banner);
        }
    }

    private void bindCard(View card, Article article) {
        // The tag is set even when it is null, so a hidden card from an earlier bind cannot report
        // a stale article on click.
        card.setTag(article);
        if (article != null) {
            card.setVisibility(View.VISIBLE);
            ((TextView) card.findViewById(R.id.title)).setText(article.getTitle());
            card.findViewById(R.id.badge).setVisibility(article.isHighlighted() ? View.VISIBLE : View.GONE);
        } else {
            card.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a single Article that wraps a Section.
     * Any follow-up Articles live in article.getFollowUps(). At most two are
     * shown; a "more" label appears when any exist.
     */
    public void bind(Article article) {
        banner = article.getSection();

        if (banner != null) {
            titleView.setText(banner.getDisplayName());
            subtitleView.setText(banner.getName());
            ImageLoader.createRequest(banner.getPhoto()).into(image);
        } else {
            // Section-less article: clear the texts and the image.
            titleView.setText(null);
            subtitleView.setText(null);
            image.setImageBitmap(null);
        }

        ArrayList<Article> followUps = article.getFollowUps();

        // Show "more" label only if there are follow-up articles
        if (followUps != null && !followUps.isEmpty()) {
            moreLabel.setVisibility(View.VISIBLE);
        } else {
            moreLabel.setVisibility(View.GONE);
        }

        // With one follow-up only the left card shows, with none both cards are gone, and entries
        // past the second are never shown.
        bindCard(leftCard, followUps != null && !followUps.isEmpty() ? followUps.get(0) : null);
        bindCard(rightCard, followUps != null && followUps.size() > 1 ? followUps.get(1) : null);
    }

    public BannerCardHolder setListener(BannerListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        Article tagged = (Article) v.getTag();
        if (tagged != null && listener != null) {
            listener.onCardClick(tagged);
        }
    }

    public interface BannerListener {
        void onBannerClick(Section banner);
        void onCardClick(Article article);
    }
}
