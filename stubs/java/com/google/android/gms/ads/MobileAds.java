// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, com.google.android.gms:play-services-ads,
// which Maven Central does not serve whole). No ad service is reached, so there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
