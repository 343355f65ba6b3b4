/*
 * Launches the player from cz.dornetix.videoplayer for a VideoItem. It packs the app name, the
 * item's videos, id, title, text and image, the class names of the main and player activities and
 * an optional ad URL into intent extras, then logs the selection and the start of playback. The
 * subclass itself only adds the stored quality preference and a "Video" screen-view event to the
 * base player.
 */
package cz.dornetix.auto;

import app.discussion.VideoItem;

import app.article.AnalyticsTracker;
import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.article.UiHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import app.fetch.AppUtils;

public class VideoPlayerActivity extends cz.dornetix.videoplayer.VideoPlayerActivity {

    /**
     * Used when no ad came before the video and no source is known for analytics.
     */
    public static void startVideoFromItem(VideoItem videoItem, Activity activity) {
        startVideo(videoItem, false, null, activity);
    }

    /**
     * Does nothing unless the activity is usable and UiHelper.canProceed allows it; followsAd
     * travels as "lvst", and source reaches only AnalyticsTracker.logPlayerStart.
     */
    public static void startVideo(VideoItem videoItem, boolean followsAd, String source, Activity activity) {
        if (AppUtils.isActivityUsable(activity)) {
            if (UiHelper.canProceed(activity)) {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);

                intent.putExtra("apna", activity.getString(R.string.player_app_name));

                // The ad URL under "vstu" is added only when
                // SubscriptionManager.isSubscriptionAllowed returns true; otherwise the extra is
                // absent.
                if (SubscriptionManager.isSubscriptionAllowed(activity)) {
                    intent.putExtra("vstu", "https://pubads.g.doubleclick.net/gampad/ads?iu=/YOUR_NETWORK_CODE/YOUR_AD_UNIT&description_url=http%3A%2F%2Fpublisher.example&tfcd=0&npa=0&sz=1280x720&cust_params=Area%3Dostatni%26Template%3Dbigplayer_play%26site%3Dauto%26target_position%3Dpreroll_1&min_ad_duration=6000&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator=");
                }

                intent.putExtra("maac", MainActivity.class.getName());
                intent.putExtra("viac", VideoPlayerActivity.class.getName());
                intent.putExtra("vifi", videoItem.getVideos());
                intent.putExtra("viid", videoItem.getIdString());
                intent.putExtra("vina", videoItem.getTitle());
                intent.putExtra("vitx", videoItem.getText());
                intent.putExtra("vith", videoItem.getImg());
                intent.putExtra("lvst", followsAd);

                activity.startActivity(intent);

                // An empty title falls back to the item's text, so an item with title "" and text
                // "Crash test" is logged as "Crash test".
                String name = TextUtils.isEmpty(videoItem.getTitle()) ? videoItem.getText() : videoItem.getTitle();
                AnalyticsTracker.logContentSelected("video", videoItem.getIdString(), name);
                AnalyticsTracker.logPlayerStart(videoItem, source);
            }
        }
    }

    @Override
    protected int getPrefferedVideoQuality() {
        // Read from AppSettings each time the player asks for it.
        return AppSettings.getVideoQuality(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.logScreenView("Video", this);
    }

    @Override
    public void onVideoPlaybackStarted() {
        super.onVideoPlaybackStarted();
    }
}
