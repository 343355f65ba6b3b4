/*
 * Hosts a WebView's full-screen video: onShowCustomView moves the page's video view into the
 * holder, hides the content and makes the window full screen, and onHideCustomView undoes each
 * step before telling the WebView its view is released. customView and customViewCallback are set
 * together and are non-null exactly while a video is shown, which is what handleBackPressed checks
 * so the host can route back presses here first.
 */
package player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

/**
 * Plays a web page's video full screen: the view the page hands over goes into the video holder,
 * which covers the content until the video leaves full screen or back is pressed.
 */
public class PlayerController extends WebChromeClient {

    private final View contentContainer;
    private final ViewGroup videoHolder;
    private final Activity activity;
    private View customView;
    private CustomViewCallback customViewCallback;

    protected PlayerController(View contentContainer, ViewGroup videoHolder, Activity activity) {
        this.contentContainer = contentContainer;
        this.videoHolder = videoHolder;
        this.activity = activity;
    }

    public static PlayerController create(View contentContainer, ViewGroup videoHolder, Activity activity) {
        return new PlayerController(contentContainer, videoHolder, activity);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a video is shown is released at once, so the holder never holds
        // two views.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        videoHolder.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoHolder.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the content laid out at its size under the video, unlike GONE.
        contentContainer.setVisibility(View.INVISIBLE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        videoHolder.removeView(customView);
        videoHolder.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The fields are cleared before the callback runs, so a call back into onHideCustomView
        // finds no video and returns.
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        callback.onCustomViewHidden();
    }

    /**
     * Leaves full screen if a video is shown there; returns whether the back press was used.
     */
    public boolean handleBackPressed() {
        if (customView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
