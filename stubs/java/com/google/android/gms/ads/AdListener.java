// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, com.google.android.gms:play-services-ads,
// which Maven Central does not serve whole): the ad callbacks, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
