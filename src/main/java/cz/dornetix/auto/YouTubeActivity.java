/*
 * Starts the player screen with a video id under the "vid" extra, only when UiHelper.canProceed
 * allows it, and logs a "Youtube" screen view each time the screen resumes.
 */
package cz.dornetix.auto;

import app.article.AnalyticsTracker;
import app.article.UiHelper;

import android.app.Activity;
import android.content.Intent;

/**
 * YouTube player screen.
 */
public class YouTubeActivity extends app.webview.YoutubeActivity {

    public static void startYouTube(String videoId, Activity activity) {
        if (UiHelper.canProceed(activity)) {
            Intent intent = new Intent(activity, YouTubeActivity.class);
            intent.putExtra("vid", videoId);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.logScreenView("Youtube", this);
    }
}
