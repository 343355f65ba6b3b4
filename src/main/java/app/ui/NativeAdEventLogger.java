/*
 * Logs native ad events: a load logs "native_ad_load" with the ad id, and a failure logs
 * "native_ad_error" with the code, message and domain as strings.
 */
package app.ui;

import app.nativead.NativeAdBuilder;

import com.google.android.gms.ads.LoadAdError;

import android.os.Bundle;

import app.article.AnalyticsTracker;

public class NativeAdEventLogger implements NativeAdBuilder.NativeAdListener {

    @Override
    public void onAdLoaded(String adId) {
        Bundle b = new Bundle();
        b.putString("ad_id", adId);
        AnalyticsTracker.logEvent("native_ad_load", b);
    }

    /**
     * Clicks are not reported.
     */
    @Override
    public void onAdClicked(String adId) {
    }

    @Override
    public void onAdFailed(String adId, LoadAdError adLoadError) {
        Bundle b = new Bundle();
        b.putString("ad_id", adId);
        b.putString("error_code", Integer.toString(adLoadError.getCode()));
        b.putString("error_message", adLoadError.getMessage());
        b.putString("error_domain", adLoadError.getDomain());
        AnalyticsTracker.logEvent("native_ad_error", b);
    }
}
