/*
 * Builds a NativeAdBuilder around a large native ad layout sized to the screen width. It wires the
 * headline, body and call-to-action views, places ad choices bottom right, adds custom targeting
 * from AdUtils and attaches a NativeAdEventLogger. Any exception during inflating, measuring or
 * building returns null, so callers must handle a missing ad.
 */
package app.ui;

import app.ads.AdUtils;

import app.nativead.NativeAdBuilder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.nativead.NativeAdOptions;

import app.fetch.AppUtils;

import cz.dornetix.auto.R;

public abstract class NativeAdViewFactory {

    public static NativeAdBuilder inflateNativeAd(String adUnitId, ViewGroup viewGroup, Context context) {
        try {
            View adView = LayoutInflater.from(context).inflate(R.layout.native_ads_large_content, viewGroup, false);
            // A height spec of 0 is unspecified, so children measure to their wanted height at the
            // exact screen width.
            adView.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(context), View.MeasureSpec.EXACTLY), 0);
            View mediaView = adView.findViewById(R.id.native_ad_media);
            // For a width of 1080 the height becomes 655 after integer division.
            int width = mediaView.getMeasuredWidth();
            // keep the media view at a 280:170 aspect ratio
            mediaView.getLayoutParams().height =  width * 170 / 280;
            View ctaView = adView.findViewById(R.id.ad_cta_layout);
            // The call-to-action width is fixed to what it measured in this pass.
            ctaView.getLayoutParams().width = ctaView.getMeasuredWidth();
            return new NativeAdBuilder.Builder(context)
                    .setAdId(adUnitId)
                .setAdView(adView)
                .setHeadlineView(R.id.native_ad_title)
                .setBodyView(R.id.native_ad_body)
                .setCallToActionView(R.id.native_ad_call_to_action)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                    .setAdTag(AdUtils.getCustomParams(adUnitId))
                .setListener(new NativeAdEventLogger())
                .build();
        } catch (Exception e) {
            return null;
        }
    }
}
