package app.ui;

import F2.m_2;

import U5.NativeAdBuilder;

import android.os.Bundle;

import app.article.AnalyticsTracker;

/**
 * Logs native ad loads and failures; clicks are not logged.
 */
public class NativeAdEventLogger implements NativeAdBuilder.NativeAdListener {

    @Override
    public void onAdLoaded(String s) {
        Bundle b = new Bundle();
        b.putString("ad_id", s);
        AnalyticsTracker.logEvent("native_ad_load", b);
    }

    @Override
    public void onAdClicked(String s) {
    }

    /**
     * adLoadError must be non-null; fields mirror those of "ad_error".
     */
    @Override
    public void onAdFailed(String s, m_2 adLoadError) {
        Bundle b = new Bundle();
        b.putString("ad_id", s);
        b.putString("error_code", Integer.toString(adLoadError.a()));
        b.putString("error_message", adLoadError.c());
        b.putString("error_domain", adLoadError.b());
        AnalyticsTracker.logEvent("native_ad_error", b);
    }
}
