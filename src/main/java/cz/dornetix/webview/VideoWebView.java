/*
 * WebView subclass adding no behaviour; its only constructor is the two-argument one that layout
 * inflation calls, so it cannot be created from code with a context alone.
 */
package cz.dornetix.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the article body (layout_embed_web_article, id webview). ArticlePageView sets
 * its settings, clients and content through the plain WebView API; videos embedded in the body
 * go full screen through the WebChromeClient the host gives to ArticlePageView.setupViews.
 */
public class VideoWebView extends WebView {

    public VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
