/*
 * Callback for taps on article cards, passing the article and its thumbnail.
 */
package app.ui;

import app.discussion.Article;

import android.widget.ImageView;

/**
 * Told of a tap on an article card, with the card's image view (null where the card has none).
 */
public interface ArticleClickListener {
    void onArticleClick(Article article, ImageView thumb);
}
