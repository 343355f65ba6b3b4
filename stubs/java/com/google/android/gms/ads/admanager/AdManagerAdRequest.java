// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest (Google Mobile Ads,
// com.google.android.gms:play-services-ads, which Maven Central does not serve whole): an Ad Manager
// request with custom targeting; no ad service reads the targeting.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {

    private AdManagerAdRequest() {
    }

    public static final class Builder {

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
