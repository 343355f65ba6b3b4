package app.ui;

import app.discussion.Article;

import android.widget.ImageView;

/**
 * Loads the image for an ad Article into the given thumbnail view.
 */
public interface AdImageLoader {
    void load(Article ad, ImageView thumb);
}
