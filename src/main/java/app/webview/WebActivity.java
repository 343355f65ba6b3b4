/*
 * Shows a single web page, whose URL comes from the intent extra "vur", in a WebView, with a
 * loading view that has a retry button and a progress bar. onCreate sets up the WebView and either
 * loads the URL or, when no network is reported, shows the loading view. The inner WebClient
 * switches to the loading view on errors, reveals the WebView when a page finishes, and hands
 * links it judges external to AppUtils. The screen is kept on and the connectivity receiver is
 * registered only between onResume and onPause, and a connectivity change reloads the page while
 * the WebView is not yet visible.
 */
package app.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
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

import java.net.URL;

public abstract class WebActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityListener {
    private WebView webView;
    private String url;
    private View loadingView;
    private ProgressBar progressBar;
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Returning true marks every long press as handled, which together with
     * setLongClickable(false) stops any long-press action inside the page.
     */
    private static boolean consumeLongClick(View v) {
        return true;
    }

    /**
     * Bound to the retry button: it hides the loading view, shows the progress bar and loads the
     * start URL again without checking the network first.
     */
    private void reload(View v) {
        updateLoadingViews(false, true);
        webView.loadUrl(url);
    }

    /**
     * Three outcomes: show=true shows the loading view alone and ignores loading; show=false with
     * loading=true shows the progress bar alone; both false hide both.
     */
    private void updateLoadingViews(boolean show, boolean loading) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a URL there is nothing to show, so an absent or empty extra finishes the
        // activity before any view is found, which is why onPause and onResume guard webView
        // against null.
        this.url = getIntent().getStringExtra("vur");

        if (TextUtils.isEmpty(this.url)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_web);
        this.webView = findViewById(R.id.web_view);
        this.loadingView = findViewById(R.id.loading_view);
        this.progressBar = findViewById(R.id.progress_bar);

        this.webView = findViewById(R.id.web_view);
        this.loadingView = findViewById(R.id.loading_view);
        this.progressBar = findViewById(R.id.progress_bar);

        this.webView.getSettings().setAllowFileAccess(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        this.webView.setWebViewClient(new WebClient());
        // Compatibility mode lets the platform decide which insecure subresources may load on a
        // secure page.
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        this.webView.setFocusable(false);
        this.webView.setFocusableInTouchMode(false);
        this.webView.setLongClickable(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setOnLongClickListener(v -> consumeLongClick(v));

        // The progress bar shows first; with no network the loading view replaces it, and the page
        // then loads only through retry or a connectivity change.
        updateLoadingViews(false, true);
        if (AppUtils.isNetworkAvailable(this))
            webView.loadUrl(this.url);
        else
            updateLoadingViews(true, false);
        this.loadingView.findViewById(R.id.retry).setOnClickListener(v -> reload(v));
    }

    @Override
    protected void onPause() {
        // The keep-screen-on flag is cleared here and added in onResume, so it holds only while
        // the activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
        // Paired with register in onResume, so the listener is never called while the activity is
        // paused.
        connectivityReceiver.unregister(this);
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
        connectivityReceiver.register(this, this);
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // The connected flag is not read: any change reloads the start URL as long as the WebView
        // has not been made visible by onPageFinished, and stopLoading first cancels a load still
        // in progress.
        if (webView.getVisibility() != View.VISIBLE) {
            webView.stopLoading();
            webView.loadUrl(this.url);
        }
    }

    /**
     * Both the string-based and the request-based overloads of the error and navigation callbacks
     * are overridden with the same behaviour, so the result does not depend on which one the
     * platform calls.
     */
    private class WebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            updateLoadingViews(true, false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation inside the WebView after the link is passed
            // on; false lets the WebView load it itself.
            boolean external = isExternalUrl(request.getUrl().toString());
            if (external)
              AppUtils.openUri(request.getUrl(), WebActivity.this);
            return external;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            updateLoadingViews(true, false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean external = isExternalUrl(url);
            if (external)
                AppUtils.openUrl(url, WebActivity.this);
            return external;
        }

        // a link stays in the WebView when it is the start URL or has the same non-empty path
        private boolean isExternalUrl(String requestUrl) {
            if (WebActivity.this.url.equalsIgnoreCase(requestUrl))
                return false;
            try {
                String myPath = new URL(WebActivity.this.url).getPath();
                String requestPath = new URL(requestUrl).getPath();
                return TextUtils.isEmpty(myPath) || !myPath.equals(requestPath);
            } catch (Exception e) {
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the first finished page while a network is reported hides both loading views
            // and reveals the WebView; later finishes find it visible and change nothing.
            if (webView.getVisibility() != View.VISIBLE && AppUtils.isNetworkAvailable(WebActivity.this)) {
                updateLoadingViews(false, false);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    };

}
