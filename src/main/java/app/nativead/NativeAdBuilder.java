/*
 * Shows one native ad in a FrameLayout. The Builder collects the ad unit, the inflated ad layout
 * with the IDs of its headline, body and call-to-action views, the AdChoices corner, custom
 * targeting and a listener. build wraps the layout in a NativeAdView that starts out GONE. loadAd
 * makes a fresh AdLoader per request: a loaded ad goes to bindAd, which fills the texts, hands the
 * ad over, destroys the previous one and shows the view, while failures and clicks go straight to
 * the listener. onDestroy marks the view so ads arriving later are thrown away.
 */
package app.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Map;

/**
 * A native ad row: the given ad layout inside a NativeAdView, loaded through an AdLoader for one ad
 * unit. The layout stays hidden until an ad has been bound into it; each load replaces the ad
 * shown before.
 */
public class NativeAdBuilder extends FrameLayout {

    public interface NativeAdListener {
        void onAdLoaded(String adId);

        void onAdClicked(String adId);

        void onAdFailed(String adId, LoadAdError error);
    }

    private final String adId;
    /**
     * One of the NativeAdOptions ADCHOICES_ constants; the Builder defaults it to top right.
     */
    private final int adChoicesPlacement;
    /**
     * Each entry becomes a custom targeting pair on every request; null sends none.
     */
    private final Map<String, String> adTag;
    private final NativeAdView nativeAdView;
    private NativeAdListener listener;
    private AdLoader adLoader;
    private NativeAd nativeAd;
    /**
     * Set only by onDestroy and never cleared, so after it loadAd does nothing and bindAd destroys
     * any ad that still arrives.
     */
    private boolean destroyed;

    protected NativeAdBuilder(Builder builder) {
        super(builder.context);
        adId = builder.adId;
        adChoicesPlacement = builder.adChoicesPlacement;
        adTag = builder.adTag;
        listener = builder.listener;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        nativeAdView = new NativeAdView(builder.context);
        nativeAdView.addView(builder.adView);
        // An ID that is not found in the layout gives a null view here, which setText later skips.
        nativeAdView.setHeadlineView(builder.adView.findViewById(builder.headlineViewId));
        nativeAdView.setBodyView(builder.adView.findViewById(builder.bodyViewId));
        nativeAdView.setCallToActionView(builder.adView.findViewById(builder.callToActionViewId));
        // Hidden until bindAd, so an empty row takes no space before an ad arrives.
        nativeAdView.setVisibility(View.GONE);
        addView(nativeAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Requests a new ad for the ad unit; a request still under way is left to finish.
     */
    public void loadAd() {
        // While a loader is still loading, repeated calls are dropped instead of starting requests
        // side by side.
        if (destroyed || (adLoader != null && adLoader.isLoading())) {
            return;
        }
        // Built anew on each call; the old loader is replaced only once its request has ended.
        adLoader = new AdLoader.Builder(getContext(), adId)
                .forNativeAd(this::bindAd)
                .withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(adChoicesPlacement).build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (listener != null) {
                            listener.onAdFailed(adId, error);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (listener != null) {
                            listener.onAdClicked(adId);
                        }
                    }
                })
                .build();
        AdManagerAdRequest.Builder request = new AdManagerAdRequest.Builder();
        if (adTag != null) {
            // For example, a map {section=auto} adds targeting key section with value auto.
            for (Map.Entry<String, String> entry : adTag.entrySet()) {
                request.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        adLoader.loadAd(request.build());
    }

    public void reload() {
        loadAd();
    }

    public void refresh() {
        loadAd();
    }

    private void bindAd(NativeAd ad) {
        // An ad can still arrive after onDestroy; it is destroyed at once instead of being shown.
        if (destroyed) {
            ad.destroy();
            return;
        }
        setText(nativeAdView.getHeadlineView(), ad.getHeadline());
        setText(nativeAdView.getBodyView(), ad.getBody());
        setText(nativeAdView.getCallToActionView(), ad.getCallToAction());
        nativeAdView.setNativeAd(ad);
        // The previous ad is destroyed only after the new one is bound, and not when the same
        // object is delivered again.
        if (nativeAd != null && nativeAd != ad) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        nativeAdView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onAdLoaded(adId);
        }
    }

    private static void setText(View view, String text) {
        // Views that are not TextViews, null included, are left untouched.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            // A missing asset makes the view INVISIBLE rather than GONE, so the layout keeps its
            // size.
            view.setVisibility(text == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void onDestroy() {
        destroyed = true;
        listener = null;
        // Detaches itself, so the container holding it no longer shows a released view.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        nativeAdView.destroy();
        nativeAd = null;
        removeAllViews();
    }

    public static class Builder {
        private final Context context;
        private String adId;
        private View adView;
        private int headlineViewId;
        private int bodyViewId;
        private int callToActionViewId;
        private int adChoicesPlacement = NativeAdOptions.ADCHOICES_TOP_RIGHT;
        private Map<String, String> adTag;
        private NativeAdListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder setAdView(View adView) {
            this.adView = adView;
            return this;
        }

        public Builder setHeadlineView(int id) {
            this.headlineViewId = id;
            return this;
        }

        public Builder setBodyView(int id) {
            this.bodyViewId = id;
            return this;
        }

        public Builder setCallToActionView(int id) {
            this.callToActionViewId = id;
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            this.adChoicesPlacement = placement;
            return this;
        }

        public Builder setAdTag(Map<String, String> adTag) {
            this.adTag = adTag;
            return this;
        }

        public Builder setListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here. setAdView must have been called, since the constructor adds
         * that layout and searches it.
         */
        public NativeAdBuilder build() {
            return new NativeAdBuilder(this);
        }
    }
}
