/*
 * A singleton subclass of the billing connection that uploads purchase receipts to a server and
 * records the last receipt handled per product id in a preferences file. initialize writes the
 * store id, sync listener and header provider into static fields on every call, creates the
 * instance only the first time, and reconnects. Both send hooks skip a receipt that is already
 * stored or marked as sending. The async path uploads on a background executor with up to three
 * tries, then sendReceipt stores the receipt, clears the mark and notifies. An activity tracker
 * reconnects on activity creation, disconnects when none remain, and remembers the resumed
 * activity for purchaseProduct.
 */
package app.billing;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.HttpManager;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ReceiptSyncManager extends BillingConnection {

    /**
     * volatile so that the double-checked locking in initialize publishes a fully built instance.
     */
    private static volatile ReceiptSyncManager instance;
    /**
     * Raw weak references, so each read casts to Activity or ReceiptListener and may yield null.
     */
    private WeakReference activityRef;
    private WeakReference listenerRef;
    /**
     * These three static fields are overwritten by each initialize call and shared by every
     * caller.
     */
    private static String storeId;
    private static SyncListener syncListener;
    private static HeaderProvider headerProvider;

    private ReceiptSyncManager(Application application) {
        super(application);
        // Registered only in the constructor, so one tracker exists per instance; the superclass
        // constructor has already started a connection.
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    public static ReceiptSyncManager getInstanceForActivity(Activity activity) {
        // Reuses the last stored store id and listener; before any initialize they are null.
        return getInstance(activity.getApplication(), storeId, syncListener);
    }

    public static ReceiptSyncManager getInstance(Application application, String storeId, SyncListener syncListener) {
        return initialize(application, storeId, syncListener, headerProvider);
    }

    public static ReceiptSyncManager initialize(Application application, String storeId, SyncListener syncListener, HeaderProvider headerProvider) {
        ReceiptSyncManager.storeId = storeId;
        ReceiptSyncManager.syncListener = syncListener;
        ReceiptSyncManager.headerProvider = headerProvider;
        if (instance == null) {
            synchronized (ReceiptSyncManager.class) {
                if (instance == null) {
                    instance = new ReceiptSyncManager(application);
                }
            }
        }
        // Runs on every call and does nothing when the client is ready or an attempt is running.
        instance.connect();
        return instance;
    }

    /**
     * Returns 0 when response.isSuccessful() holds, otherwise response.code(), and -2 for any exception while
     * building or sending.
     */
    private int postReceipt(String purchaseToken) {
        try {
            // A blocking call; ReceiptSendTask runs it in doInBackground. The device id goes into
            // both the path and a header.
            String urlString = "https://www.news-site.example/app_export/mobile_app_purchased/" + AppUtils.getDeviceId(this.appContext) + "/" + storeId + "/store";
            // NO_WRAP keeps the encoded receipt on a single line with no line breaks.
            String encodedReceipt = Base64.encodeToString(purchaseToken.getBytes("UTF-8"), Base64.NO_WRAP);

            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("receipt_arr", encodedReceipt)
                    .build();

            Request.Builder requestBuilder = new Request.Builder()
                    .url(urlString)
                    .post(body)
                    .addHeader("CNC-Device-ID", AppUtils.getDeviceId(this.appContext));

            if (headerProvider != null) {
                for (Map.Entry<String, String> header : headerProvider.getHeaders().entrySet()) {
                    // Entries with a null key or value are skipped.
                    if (header.getKey() != null && header.getValue() != null) {
                        requestBuilder.addHeader(header.getKey(), header.getValue());
                    }
                }
            }

            Request request = requestBuilder.build();

            Response response = FirebasePerfOkHttpClient.execute(HttpManager.getInstance().getClient().newCall(request));

            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                // The body is read in full and discarded before the response is closed.
                responseBody.string();
            }

            response.close();

            if (response.isSuccessful()) {
                return 0;
            } else {
                return response.code();
            }
        } catch (Exception ex) {
            return -2;
        }
    }

    @Override
    protected void onPurchasesProcessed(boolean restore) {
        // Forwards to the listener only while its weak reference still holds it.
        super.onPurchasesProcessed(restore);
        if (listenerRef != null) {
            ReceiptListener listener = (ReceiptListener) this.listenerRef.get();
            if (listener != null) {
                listener.onPurchasesProcessed(restore);
            }
        }
    }

    @Override
    protected void onPurchasesStarted(boolean restore) {
        super.onPurchasesStarted(restore);
        if (listenerRef != null) {
            ReceiptListener listener = (ReceiptListener) this.listenerRef.get();
            if (listener != null) {
                listener.onPurchasesStarted(restore);
            }
        }
    }

    @Override
    protected void sendReceipt(String productId, String purchaseToken, ReceiptCallback callback) {
        super.sendReceipt(productId, purchaseToken, callback);
        // The stored value is what both send hooks compare against, and removing the sending mark
        // lets a different receipt for this id be sent later.
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("cncb_r_gp", 0).edit();
        editor.putString(productId, purchaseToken);
        editor.remove("sending_" + productId);
        editor.apply();
        if (syncListener != null) {
            syncListener.onReceiptStored();
        }
        if (listenerRef != null) {
            ReceiptListener listener = (ReceiptListener) this.listenerRef.get();
            if (listener != null) {
                listener.onReceiptSent(productId, purchaseToken);
            }
        }
        if (callback != null) {
            callback.onReceiptDone();
        }
    }

    public void clearReceipts() {
        // Clears stored receipts and sending marks together, so the next processing handles every
        // receipt again.
        this.appContext.getSharedPreferences("cncb_r_gp", 0).edit().clear().apply();
    }

    public void setListener(ReceiptListener listener) {
        // Replaces any earlier listener; it is held weakly, so the caller must keep it reachable.
        this.listenerRef = new WeakReference(listener);
    }

    public void purchaseProduct(String productId) {
        // Needs an activity recorded on resume that is still alive; otherwise nothing happens.
        if (this.activityRef != null) {
            Activity activity = (Activity) this.activityRef.get();
            if (AppUtils.isActivityAlive(activity)) {
                retryPurchase(productId, activity);
            }
        }
    }

    public void restorePurchases() {
        refreshPurchases(true);
    }

    public void refreshPurchasesInBackground() {
        refreshPurchases(false);
    }

    @Override
    protected void sendReceiptIfChanged(final String productId, final String purchaseToken, final ReceiptCallback callback) {
        super.sendReceiptIfChanged(productId, purchaseToken, callback);
        SharedPreferences pref = this.appContext.getSharedPreferences("cncb_r_gp", 0);
        String productValue = pref.getString(productId, "");
        // A mark left by a send that never finished keeps blocking this id until sendReceipt or
        // clearReceipts removes it.
        boolean isSending = pref.getBoolean("sending_" + productId, false);
        if (!productValue.equals(purchaseToken) && !isSending) {
            // Mark the receipt as in flight so it is not handled twice.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("sending_" + productId, true);
            editor.apply();
            // No upload happens on this path: sendReceipt records the receipt and notifies right
            // away on the calling thread.
            sendReceipt(productId, purchaseToken, callback);
        } else if (callback != null) {
            // An already stored or in-flight receipt completes at once, so the purchase counter
            // still advances.
            callback.onReceiptDone();
        }
    }

    @Override
    protected void sendReceiptAsync(String productId, String purchaseToken, ReceiptCallback callback) {
        super.sendReceiptAsync(productId, purchaseToken, callback);
        SharedPreferences pref = this.appContext.getSharedPreferences("cncb_r_gp", 0);
        String productValue = pref.getString(productId, "");
        boolean isSending = pref.getBoolean("sending_" + productId, false);
        if (!productValue.equals(purchaseToken) && !isSending) {
            // Mark the receipt as in flight so it is not uploaded twice.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("sending_" + productId, true);
            editor.apply();
            // Runs on BackgroundTask.EXECUTOR; the callback is called later from onPostExecute
            // through sendReceipt.
            new ReceiptSendTask(productId, purchaseToken, callback).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        } else if (callback != null) {
            callback.onReceiptDone();
        }
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Activities created minus destroyed; it decides when to disconnect.
         */
        private int activeCount = 0;
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activeCount++;
            // Each creation reconnects; connect does nothing when the client is ready or an
            // attempt is running.
            connect();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Remembered weakly for purchaseProduct; a destroyed activity does not stay
            // reachable.
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activeCount--;
            // When the last created activity is destroyed the billing client is released.
            if (activeCount <= 0) {
                disconnect();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    private class ReceiptSendTask extends BackgroundTask<Void, Void, Integer> {

        private final String purchaseToken;
        private final String productId;
        private final ReceiptCallback callback;

        public ReceiptSendTask(String productId, String purchaseToken, ReceiptCallback callback) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return retryReceipt(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishSending(result);
        }

        // Uploads the receipt, trying at most three times until the server accepts it.
        protected Integer retryReceipt(Void... params) {
            // Starting at -2 makes the loop run at least once. Example: 500, 500, then 0 ends
            // after three tries with 0; three failures return the last code.
            int result = -2;
            int attempts = 0;
            while (result != 0 && attempts < 3) {
                result = postReceipt(purchaseToken);
                attempts++;
            }
            return result;
        }

        protected void finishSending(Integer result) {
            super.onPostExecute(result);
            // The result is not checked, so the receipt is stored and its mark cleared even after
            // three failed tries, and it is not uploaded again unless the stored value changes.
            sendReceipt(productId, purchaseToken, callback);
        }

    }

    /**
     * Callbacks on the listener held weakly by setListener.
     */
    public interface ReceiptListener {
        void onPurchasesStarted(boolean restore);

        void onReceiptSent(String productId, String purchaseToken);

        void onPurchasesProcessed(boolean restore);
    }

    /**
     * Static, set through initialize; called each time sendReceipt stores a receipt.
     */
    public interface SyncListener {
        void onReceiptStored();
    }

    /**
     * Supplies extra request headers for each receipt upload.
     */
    public interface HeaderProvider {
        Map<String, String> getHeaders();
    }

    /**
     * Signals that one product's receipt handling finished; BillingConnection counts these per
     * purchase.
     */
    protected interface ReceiptCallback {
        void onReceiptDone();
    }

    public interface DetailsCallback {
        void onDetailsLoaded();
    }

    /**
     * Receives true only when the client is ready after setup; a failed setup or a lost service
     * gives false.
     */
    public interface ConnectionCallback {
        void onConnectionChecked(boolean success);
    }
}
