/*
 * Opens a web view screen for a video URL passed under the "vur" extra, only when
 * UiHelper.canProceed allows it, and logs a "WebVideo" screen view each time the screen resumes.
 */
package cz.dornetix.auto;

import app.article.AnalyticsTracker;
import app.article.UiHelper;

import android.app.Activity;
import android.content.Intent;

import app.webview.WebActivity;

public class WebVideoActivity extends WebActivity {

    public static void startWebVideo(String videoUrl, Activity activity) {
        if (UiHelper.canProceed(activity)) {
            Intent intent = new Intent(activity, WebVideoActivity.class);
            intent.putExtra("vur", videoUrl);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.logScreenView("WebVideo", this);
    }
}
