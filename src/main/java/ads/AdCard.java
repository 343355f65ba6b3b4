/*
 * Wraps one Ad Manager banner view in a frame that centres it at a fixed size, and keeps a ready
 * flag in step with the view's load callbacks. Every request goes through loadAd, so the first
 * request from the constructor, the retry in prepareForDisplay and the renewal in recycle never
 * overlap, and no request is made after destroy. pause, resume and destroy pass the host's
 * lifecycle on to the banner view.
 */
package ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

/**
 * One full-page ad slot of the photo gallery: a medium rectangle banner centred on the page. The
 * gallery keeps a small pool of these; each card requests its ad as soon as it is made, so a card
 * is ready before its slot is reached, and asks for a fresh ad once a shown one leaves the pager.
 */
public class AdCard extends FrameLayout {

    private static final String AD_UNIT_ID = "/AD_NETWORK_CODE/publisher/motoring/mobile_rectangle/gallery";
    private static final AdSize AD_SIZE = AdSize.MEDIUM_RECTANGLE;

    private final AdManagerAdView adView;
    private boolean loaded = false;
    /**
     * Set only by destroy and never cleared, so loadAd refuses every later request for this card.
     */
    private boolean destroyed = false;

    public AdCard(Context context) {
        super(context);
        adView = new AdManagerAdView(context);
        adView.setAdSizes(AD_SIZE);
        adView.setAdUnitId(AD_UNIT_ID);
        // The listener is attached before the first request, so that request's outcome always
        // reaches the loaded flag.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loaded = false;
            }
        });
        addView(adView, createAdLayoutParams());
        loadAd();
    }

    private LayoutParams createAdLayoutParams() {
        Context context = getContext();
        // The banner's size in dp is converted with the current density: the medium rectangle is
        // 300 by 250 dp, so at density 2 the view gets 600 by 500 pixels.
        return new LayoutParams(AD_SIZE.getWidthInPixels(context), AD_SIZE.getHeightInPixels(context), Gravity.CENTER);
    }

    private void loadAd() {
        // Skips while a request is still running, so calling prepareForDisplay or recycle right
        // after construction does not start a second request.
        if (!destroyed && !adView.isLoading()) {
            adView.loadAd(new AdManagerAdRequest.Builder().build());
        }
    }

    /**
     * True once an ad has arrived and has not been shown and recycled since.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Called just before the card is added to a page: without an ad yet, another request is made.
     */
    public void prepareForDisplay() {
        if (!loaded) {
            loadAd();
        }
    }

    /**
     * Called when the card leaves the pager: the ad it showed is used up, so the next one is
     * requested for the card's next slot.
     */
    public void recycle() {
        // Cleared first, so isLoaded stays false until the next onAdLoaded; if a request is still
        // running, loadAd adds none, and that request's result sets the flag.
        loaded = false;
        loadAd();
    }

    /**
     * Sizes the ad again after a configuration change (the density or the screen may differ).
     */
    public void refreshLayout() {
        adView.setLayoutParams(createAdLayoutParams());
        requestLayout();
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        adView.destroy();
    }
}
