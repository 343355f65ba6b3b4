/*
 * Callback for taps on video cards, passing the video and its image view.
 */
package app.ui;

import app.discussion.VideoItem;

import android.widget.ImageView;

/**
 * Told of a tap on a video card, with the card's image view.
 */
public interface VideoClickListener {
    void onVideoClick(VideoItem video, ImageView imageView);
}
