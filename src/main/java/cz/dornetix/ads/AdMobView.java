/*
 * Wraps an Ad Manager banner in a frame that reserves space for it, shows a colored placeholder
 * until an ad arrives, and can refresh the ad on a timer. AdMobViewBuilder collects and checks the
 * settings, then the constructor sizes the frame and placeholder and creates the ad view. Requests
 * go out through loadAd, and the inner AdLoadListener receives the results, updates the adLoaded
 * and loading flags and forwards them to the AdMobViewListener. The view also observes a
 * lifecycle, so window attachment and the pause, resume and destroy events decide when a refresh
 * cycle may start and when everything is torn down.
 */
package cz.dornetix.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import cz.dornetix.auto.R;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AdMobView extends FrameLayout implements LifecycleObserver {
    private final AdManagerAdView adView;
    private final View placeholder;
    /**
     * Set by onPause and cleared by onResume; while true, loadIfReady starts no refresh cycle.
     */
    private boolean paused;
    /**
     * True from onAdLoaded until a failure or resetPlaceholder; both loadIfNotLoaded and
     * loadIfReady check it.
     */
    private boolean adLoaded = false;
    private boolean attached = false;
    /**
     * Marks a pending refresh cycle: loadIfReady sets it, either load result clears it, and the
     * timer task checks it before reloading.
     */
    private boolean loading = false;
    private TimerTask refreshTask;
    private Timer refreshTimer = new Timer();
    private final boolean refreshEnabled;
    private final long refreshInterval;
    private long lastLoadTime;
    private AdMobViewListener listener;
    private Map customParams;

    protected AdMobView(AdMobViewBuilder builder) {
        super(builder.context);
        refreshEnabled = builder.refreshEnabled;
        refreshInterval = builder.refreshInterval;
        listener = builder.listener;
        customParams = builder.customParams;
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        Context context = getContext();
        // With no size list, the single size is wrapped and written back into the builder, so the
        // loop and setAdSizes below see the same array.
        if (builder.adSizes == null) {
            builder.adSizes = new AdSize[]{builder.adSize};
        }
        int maxAdWidth = 0;
        int maxAdHeight = 0;
        // Reserves the largest size so the slot does not jump between sizes. If the widths are 320
        // and 300 and the heights 50 and 250, the slot is 320 by 250.
        for (AdSize adSize : builder.adSizes) {
            maxAdWidth = Math.max(maxAdWidth, adSize.getWidthInPixels(context));
            maxAdHeight = Math.max(maxAdHeight, adSize.getHeightInPixels(context));
        }
        // The placeholder takes the fallback size if one is given, else the largest ad size; the
        // frame's height stays the largest ad height either way.
        int placeholderWidth = maxAdWidth;
        int placeholderHeight = maxAdHeight;
        if (builder.fallbackAdSize != null) {
            placeholderWidth = builder.fallbackAdSize.getWidthInPixels(context);
            placeholderHeight = builder.fallbackAdSize.getHeightInPixels(context);
        }

        MarginLayoutParams viewLayoutParams = new MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxAdHeight);
        viewLayoutParams.bottomMargin = builder.margin;
        viewLayoutParams.topMargin = builder.margin;
        setLayoutParams(viewLayoutParams);

        FrameLayout.LayoutParams placeholderLayoutParams = new FrameLayout.LayoutParams(
                placeholderWidth, placeholderHeight);
        placeholderLayoutParams.gravity = Gravity.CENTER;
        placeholder = new View(getContext());
        placeholder.setLayoutParams(placeholderLayoutParams);
        placeholder.setBackgroundColor(ContextCompat.getColor(context, builder.placeholderColor));
        // Added before the ad view, so the frame draws the ad on top of it; it is hidden once an
        // ad loads.
        addView(placeholder);

        adView = new AdManagerAdView(context);
        adView.setAdSizes(builder.adSizes);
        adView.setAdUnitId(builder.adUnitId);
        adView.setAdListener(new AdLoadListener());
        adView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(adView);

        // Otherwise the caller must start loading with loadAd or loadIfNotLoaded.
        if (builder.loadImmediately) {
            loadIfNotLoaded();
        }
    }

    /**
     * Starts a refresh cycle only when an ad has loaded, the view is attached and not paused, and
     * no cycle is pending; runs after each successful load, on attach and on resume.
     */
    private void loadIfReady() {
        if (loading || !adLoaded || !attached || paused) {
            return;
        }
        loading = true;

        if (listener != null) {
            listener.onAdLoading(adView.getAdUnitId(), adView.getAdSize());
        }
        scheduleRefresh();
    }

    /**
     * Cancels any earlier task first, so at most one refresh is pending per view.
     */
    private void scheduleRefresh() {
        if (!refreshEnabled) {
            return;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        refreshTask = new TimerTask() {
            private void refreshAd() {
                if (loading) {
                    loadAd();
                }
            }
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the reload is posted to the
                // main thread, where the loading flag is checked again.
                new Handler(Looper.getMainLooper()).post(()-> refreshAd());
            }
        };
        // One-shot: the next cycle is scheduled only after the following load succeeds and
        // loadIfReady runs again.
        refreshTimer.schedule(refreshTask, refreshInterval);
    }
    public boolean isAdLoaded(){
        return adLoaded;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        loadIfReady();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        removeAllViews();
        listener = null;
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null) {
            // A cancelled Timer takes no new tasks, so the view is not meant to load or refresh
            // after destroy.
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        adView.destroy();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops new refresh cycles while detached; a task already scheduled is not cancelled here.
        attached = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        adView.pause();
        paused = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        adView.resume();
        paused = false;
        // Restarts the refresh cycle if an ad is already loaded and the view is attached.
        loadIfReady();
    }

    /**
     * Sends a new request on every call; the result arrives in AdLoadListener.
     */
    public void loadAd() {
        lastLoadTime = System.currentTimeMillis();
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        if (customParams != null) {
            // The map is raw, so each key and value must be a String or this loop throws
            // ClassCastException.
            for (Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)customParams.entrySet()) {
                builder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        adView.loadAd(builder.build());

        if (listener != null) {
            listener.onAdRequested(adView.getAdUnitId());
        }
    }

    /**
     * Skips the request when an ad is shown or the SDK reports one still loading, so repeated
     * calls don't stack requests.
     */
    public void loadIfNotLoaded() {
        if (!adLoaded && !adView.isLoading()) {
            loadAd();
        }
    }

    /**
     * Shows the placeholder again and clears adLoaded, so the next loadIfNotLoaded sends a
     * request; the ad view itself is left as is.
     */
    public void resetPlaceholder() {
        placeholder.setVisibility(View.VISIBLE);
        adLoaded = false;
    }
    public void setCustomParams(Map<String,String> params) {
        customParams = params;
    }

    public void setMargin(int margin) {
        // The cast requires the current layout params to be MarginLayoutParams.
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.bottomMargin = margin;
        params.topMargin = margin;
        setLayoutParams(params);
    }
    /**
     * Takes a color value, while the builder takes a color resource id resolved in the
     * constructor.
     */
    public void setPlaceholderColor(int color) {
        placeholder.setBackgroundColor(color);
    }

    private class AdLoadListener extends AdListener {
        @Override
        public void onAdFailedToLoad(LoadAdError loadError) {
            super.onAdFailedToLoad(loadError);
            // On failure the placeholder keeps its current visibility and no refresh is scheduled.
            loading = false;
            adLoaded = false;
            if (listener != null) {
                listener.onAdFailed(adView.getAdUnitId(), loadError);
            }
        }
        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            loading = false;
            adLoaded = true;
            placeholder.setVisibility(View.GONE);
            if (listener != null) {
                listener.onAdLoaded(adView.getAdUnitId(), adView.getAdSize());
            }
            // Starts the next refresh cycle now that adLoaded is true.
            loadIfReady();
        }
        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }
    }

    public static class AdMobViewBuilder {
        private final Context context;
        private String adUnitId;
        private AdSize adSize;
        private AdSize[] adSizes;
        private AdSize fallbackAdSize;
        private AdMobViewListener listener;
        private int margin;
        private Map customParams;
        private int placeholderColor = android.R.color.transparent;
        private boolean refreshEnabled = false;
        private long refreshInterval = 60000;
        private boolean loadImmediately = false;

        public AdMobViewBuilder(Context context) {
            this.context = context;
            // The default margin comes from a dimension resource, cut to whole pixels.
            this.margin = (int) context.getResources().getDimension(R.dimen.adViewMargin);
        }

        /**
         * Missing settings surface as NullPointerException carrying the message.
         */
        private void fail(String msg) {
            throw new NullPointerException(msg);
        }
        public AdMobView build() {
            if (context == null) {
                fail("AdMobView.Builder error: context not defined!");
            }
            // Either a single size or a non-empty size list is enough.
            if (adSize == null && (adSizes == null || adSizes.length==0)) {
                fail("AdMobView.Builder error: ad size not defined!");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                fail("AdMobView.Builder error: ad unit id not defined!");
            }
            return new AdMobView(this);
        }
        public AdMobViewBuilder setAdSizes(AdSize[] adSizes) {
            this.adSizes = adSizes;
            return this;
        }
        public AdMobViewBuilder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }
        public AdMobViewBuilder setCustomParams(Map customParams) {
            this.customParams = customParams;
            return this;
        }
        public AdMobViewBuilder setListener(AdMobViewListener listener) {
            this.listener = listener;
            return this;
        }
        public AdMobViewBuilder setLoadImmediately(boolean loadImmediately) {
            this.loadImmediately = loadImmediately;
            return this;
        }
        public AdMobViewBuilder setMargin(int margin) {
            this.margin = margin;
            return this;
        }
        public AdMobViewBuilder setPlaceholderColor(int placeholderColor) {
            this.placeholderColor = placeholderColor;
            return this;
        }
        public AdMobViewBuilder setFallbackAdSize(AdSize fallbackAdSize) {
            this.fallbackAdSize = fallbackAdSize;
            return this;
        }
    }

    /**
     * Each callback gets the ad unit id as placementId; onAdRequested follows every request, then
     * onAdLoaded or onAdFailed, and onAdLoading marks a refresh cycle starting.
     */
    public interface AdMobViewListener {
        void onAdLoaded(String placementId, AdSize size);
        void onAdFailed(String placementId, LoadAdError loadError);
        void onAdRequested(String placementId);
        void onAdLoading(String placementId, AdSize size);
    }
}
