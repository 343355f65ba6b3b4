// Stand-in for com.google.android.gms.ads.nativead.NativeAd (Google Mobile Ads,
// com.google.android.gms:play-services-ads, which Maven Central does not serve whole): a loaded
// native ad's texts. The stand-in AdLoader never loads one.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();
}
