/*
 * Plays one YouTube video, whose id comes from the intent extra "vid", by loading a generated page
 * that embeds the player in an iframe with autoplay. onCreate sets up the WebView and calls
 * loadVideo, or shows the loading view with retry when no network is reported. When the first page
 * finishes, YoutubeClient sets pendingTap, dispatches a synthetic tap through simulateTap and
 * fades the WebView in 450 ms later; every navigation it sees is handed to AppUtils instead. The
 * resumed and pendingTap flags link the lifecycle callbacks to simulateTap, so taps are sent only
 * while resumed and are repeated on each later resume. onDestroy blanks and destroys the WebView.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.fetch.AppUtils;
import app.fetch.ConnectivityReceiver;

import cz.dornetix.auto.R;

import java.nio.charset.StandardCharsets;

public abstract class YoutubeActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityListener {
    private WebView webView;
    private View loadingView;
    private String videoId;
    private ProgressBar progressBar;
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * True only between onResume and onPause; simulateTap checks it so that no event is dispatched
     * while the activity is paused.
     */
    private boolean resumed = false;
    /**
     * Set on the first finished page and never cleared, so every later onResume posts another tap.
     */
    private boolean pendingTap = false;

    private static boolean consumeLongClick(View v) {
        return true;
    }

    /**
     * Bound to the retry button; loadVideo itself shows the progress bar again before the page is
     * rebuilt.
     */
    private void reload(View v) {
        updateLoadingViews(false, true);
        loadVideo(videoId);
    }

    // dispatches a tap near the left edge at half the height to start playback
    private void simulateTap() {
        // The tap also needs the device to be interactive according to AppUtils. Both events share
        // downTime, with eventTime 100 ms after it, and land at x=1 and half the screen height:
        // for a 1920-pixel screen that is (1, 960).
        if (resumed && AppUtils.isInteractive(this)) {
            int centerY = AppUtils.getScreenHeight(this) / 2;
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;
            float touchX = 1;
            MotionEvent downEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    touchX,
                    centerY,
                    0
            );
            webView.dispatchTouchEvent(downEvent);

            MotionEvent upEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    touchX,
                    centerY,
                    0
            );
            // An ACTION_UP at the same point after the ACTION_DOWN completes the pair as a tap.
            webView.dispatchTouchEvent(upEvent);
        }
    }

    private void updateLoadingViews(boolean show, boolean loading) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Protected so subclasses can load another id; it shows the progress bar, while the WebView
     * keeps its current visibility until onPageFinished reveals it.
     */
    protected void loadVideo(String videoId) {
        updateLoadingViews(false, true);
        String html= "    <!DOCTYPE html>\n" +
                "        <html>\n" +
                "        <head>" +
                "            <style type=\"text/css\">" +
                "                .ytWrapper {" +
                "                    width:100%;" +
                "                    height:99vh;" +
                "                    display:block;" +
                "                    gravity:center;" +
                "                }" +
                "                    iframe { border: 0; }" +
                "                    body {" +
                "                    margin:0;" +
                "                    background-color:black;" +
                "                }" +
                "            </style>" +
                "        </head>" +
                "        <body>\n" +
                "            <div class=\"ytWrapper\">" +
                "                <iframe id=\"player\" type=\"text/html\" width=\"100%\" height=\"100%\"\n" +
                "                src=\"https://www.youtube.com/embed/[video_id]?autoplay=1&playsinline=1&fs=0&rel=0\"\n" +
                "                frameborder=\"0\"></iframe>" +
                "            </div>" +
                "        </body>\n" +
                "    </html>\n";
        // videoId is URI-encoded before substitution, so characters such as &, ? or double quotes
        // cannot alter the embed URL or the attribute. For example "a&b" becomes "a%26b". The page
        // goes in as base64, which loadData does not percent-decode, so the escapes stay as they are.
        html = html.replace("[video_id]", Uri.encode(videoId));
        // The base64 encoding argument tells loadData that the data is base64; NO_PADDING leaves
        // out the trailing '=' characters.
        webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        // An absent or empty id finishes the activity before any view is found, leaving webView
        // null for the later null checks.
        this.videoId = getIntent().getStringExtra("vid");
        if (TextUtils.isEmpty(this.videoId)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_web);
        this.webView = findViewById(R.id.web_view);
        loadingView = findViewById(R.id.loading_view);
        progressBar = findViewById(R.id.progress_bar);

        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        this.webView.setWebViewClient(new YoutubeClient());
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        this.webView.setFocusable(false);
        this.webView.setFocusableInTouchMode(false);
        this.webView.setLongClickable(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setOnLongClickListener(v -> consumeLongClick(v));
        // Unlike the no-network branch, loadVideo shows the progress bar itself before loading.
        if (AppUtils.isNetworkAvailable(this))
            loadVideo(videoId);
        else
            updateLoadingViews(true, false);
        this.loadingView.findViewById(R.id.retry).setOnClickListener(v -> reload(v));
    }

    @Override
    protected void onDestroy() {
        // Loading about:blank replaces the player page before destroy, and clearing the field
        // makes the later null checks skip the destroyed WebView.
        super.onDestroy();
        if (this.webView != null) {
            this.webView.loadUrl("about:blank");
            this.webView.destroy();
            this.webView = null;
        }
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
        // Cleared before any posted tap can run, so simulateTap does nothing once the activity is
        // paused.
        resumed = false;
        this.connectivityReceiver.unregister(this);
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onResume();
        resumed = true;
        if (this.webView != null) {
            this.webView.onResume();
            if (pendingTap) {
                // Posting puts the tap on the UI message queue, so it runs after onResume has
                // returned rather than inside it.
                webView.post(() -> simulateTap());
            }
        }
        this.connectivityReceiver.register(this, this);

    }

    @Override
    public void onConnectivityChanged(boolean connected) {

    }

    /**
     * Every navigation the client is asked about is handed to AppUtils and returns true, so the
     * WebView always stays on the generated page.
     */
    private class YoutubeClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            updateLoadingViews(true, false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            AppUtils.openUri(request.getUrl(), YoutubeActivity.this);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.openUrl(url, YoutubeActivity.this);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            updateLoadingViews(true, false);
        }

        /**
         * Hides both loading views, then shows the WebView with the platform fade_in animation.
         */
        private void fadeInView(WebView v) {
            updateLoadingViews(false, false);
            v.setVisibility(View.VISIBLE);
            v.startAnimation(AnimationUtils.loadAnimation(YoutubeActivity.this, android.R.anim.fade_in));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // On the first finished page while a network is reported, the tap is sent at once, and
            // the WebView is faded in 450 ms later; a visible WebView skips all of this.
            if (view.getVisibility() != View.VISIBLE && AppUtils.isNetworkAvailable(YoutubeActivity.this)) {
                pendingTap = true;
                simulateTap();
                view.postDelayed(() -> fadeInView(view), 450);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    };


}
