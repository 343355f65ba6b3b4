package app.ads.reward;

import ads.AdRequestSource;

import android.content.Context;

import com.google.android.gms.internal.ads.co;
import com.google.android.gms.internal.ads.wp;

/**
 * Holds the load arguments so the load can be carried out later through run(); the fields never
 * change after construction.
 */
public final class RewardedAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequestSource request;
    public final RewardedAdCallback callback;

    public RewardedAdLoadTask(Context context, String adUnitId, AdRequestSource request,
                       RewardedAdCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only IllegalStateException is caught; it goes to co.c(context).a with the
        // "RewardedAd.load" tag. Any other exception leaves run().
        try {
            new wp(this.context, this.adUnitId).d(this.request.toRequest(), this.callback);
        } catch (IllegalStateException e) {
            co.c(this.context).a(e, "RewardedAd.load");
        }
    }
}
