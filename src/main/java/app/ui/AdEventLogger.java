/*
 * Turns banner ad callbacks into analytics events through AnalyticsTracker.logEvent, each carrying
 * the ad id under "ad_id". A successful load logs "ad_load", with the same size formatting as
 * onAdLoading. A failure logs "ad_error", flattening the LoadAdError code, message and domain into
 * the bundle.
 */
package app.ui;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import android.os.Bundle;

import app.article.AnalyticsTracker;

import cz.dornetix.ads.AdMobView;

public class AdEventLogger implements AdMobView.AdMobViewListener {

    /**
     * Requests produce no event; only the loading, loaded and failed callbacks log anything.
     */
    @Override
    public void onAdRequested(String adId) {
    }

    /**
     * Logged as "ad_visible_impression"; "ad_size" is written as widthxheight and left out when no
     * size is given.
     */
    @Override
    public void onAdLoading(String adId, AdSize adSize) {
        Bundle param = new Bundle();
        param.putString("ad_id", adId);
        if (adSize != null) {
            param.putString("ad_size", adSize.getWidth() + "x" + adSize.getHeight());
        }
        AnalyticsTracker.logEvent("ad_visible_impression", param);
    }

    @Override
    public void onAdLoaded(String adId, AdSize adSize) {
        Bundle param = new Bundle();
        param.putString("ad_id", adId);
        if (adSize != null) {
            param.putString("ad_size", adSize.getWidth() + "x" + adSize.getHeight());
        }
        AnalyticsTracker.logEvent("ad_load", param);
    }

    @Override
    public void onAdFailed(String adId, LoadAdError adLoadError) {
        Bundle param = new Bundle();
        param.putString("ad_id", adId);
        // The code is written as a string like every other value, so all parameters in these
        // bundles are strings.
        param.putString("error_code", Integer.toString(adLoadError.getCode()));
        param.putString("error_message", adLoadError.getMessage());
        param.putString("error_domain", adLoadError.getDomain());
        AnalyticsTracker.logEvent("ad_error", param);
    }
}
