package app.ui;

import app.discussion.VideoItem;

import android.widget.ImageView;

/**
 * Loads a video's image into the given view.
 */
public interface VideoImageLoader {
    void load(VideoItem video, ImageView imageView);
}
