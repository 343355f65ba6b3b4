/*
 * Fetches playable URLs for a video in the background, then either opens the player or shows an
 * error dialog and logs the failure. doInBackground runs fetchVideoUrl, which requests JSON for
 * the video id with headers built from the activity. It applies the entry keyed by the id string
 * to the VideoItem. onPostExecute then passes the resulting code to handleResult. The activity is
 * held weakly and is checked alive both before the request and before any UI work.
 */
package app.ui;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.UiHelper;

import app.discussion.VideoItem;

import app.fetch.ApiClient;
import app.fetch.ApiResult;
import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.DataUtil;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cz.dornetix.auto.R;
import cz.dornetix.auto.VideoPlayerActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VideoUrlTask extends BackgroundTask {

    private final VideoItem video;
    private final WeakReference activityRef;
    private final String articleId;

    public VideoUrlTask(VideoItem video, String articleId, Activity activity) {
        activityRef = new WeakReference(activity);
        this.video = video;
        this.articleId = articleId;
    }

    /**
     * Without an article id, startVideo gets null and the logged error carries no article_id.
     */
    public VideoUrlTask(VideoItem video, Activity activity) {
        activityRef = new WeakReference(activity);
        this.video = video;
        articleId = null;
    }

    /**
     * Returns 0 after applying the JSON and -2 when the response has no JSON. A failed response
     * returns its own error code. It returns -1 when the activity is gone or anything throws, such
     * as a missing key for this video.
     */
    protected Integer fetchVideoUrl(Void... params) {
        if (AppUtils.isActivityAlive((Activity) activityRef.get())) {
            //start fetching video url
            try {
                ApiResult urlResponse = DataUtil.request("https://www.video-site.example/embed/0/getVideoUrl?format=json&ids=" + video.getId()).withParams(ApiClient.getHeaders((Activity) activityRef.get())).toJsonObject();
                if (urlResponse.isSuccessful()) {
                    JSONObject data = urlResponse.getJson();
                    if (data != null) {
                        JSONObject v = data.getJSONObject(video.getIdString());
                        VideoItem.applyJson(video, v);
                        return 0;
                    } else {
                        return -2;
                    }
                } else {
                    return urlResponse.getErrorCode();
                }
            } catch (Exception ignored) {}
        }
        return -1;
    }

    /**
     * video.hasVideos() decides between playing and the
     * error dialog.
     * A failed request (offline, HTTP error) shows the text of its code instead of "not found".
     */
    protected void handleResult(Integer errorCode) {
        super.onPostExecute(errorCode);
        Activity a = (Activity) activityRef.get();
        if (AppUtils.isActivityAlive(a)) {
            // The decision rests on the video's URLs, not on the code, so a video that already had
            // URLs still plays after a failed fetch.
            if (video.hasVideos()) {
                VideoPlayerActivity.startVideo(video, false, articleId, a);
            } else {
                //no urls
                String error = errorCode == 0 || errorCode == -1 ? a.getString(R.string.video_not_found) : DataManager.getErrorText(errorCode, a);
                UiHelper.showDialog(error, a);
                //log player error
                Bundle b = new Bundle();
                // Each failure logs one "player_error" with error_type 1; article_id is added only
                // when it is non-empty.
                b.putString("video_id", video.getIdString());
                b.putBoolean("premium", video.isPaid());
                b.putString("error_message", error);
                b.putInt("error_type", 1);
                if (!TextUtils.isEmpty(articleId))
                    b.putString("article_id", articleId);
                AnalyticsTracker.logEvent("player_error", b);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchVideoUrl((Void[])params);
    }

    @Override
    protected void onPostExecute(Object errorCode) {
        handleResult((Integer)errorCode);
    }
}
