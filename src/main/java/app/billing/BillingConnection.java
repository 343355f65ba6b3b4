/*
 * Wraps a Play Billing client. It keeps one connection, caches subscription details in
 * preferences, and turns each bought purchase into one receipt send per product id, followed by an
 * acknowledgement. Each entry point first checks isReady; otherwise it starts a connection and
 * continues in a ConnectionCallback, and the shared `connecting` flag stops a second attempt while
 * one runs. Purchases from the listener or from a query go through processPurchase, which calls
 * the overridable send hooks and counts their callbacks with an AtomicInteger, so
 * onPurchasesProcessed runs when the count reaches the list size. The send hooks and the start and
 * processed notifications are empty here, for a subclass to fill.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Serves as the client's purchase listener, since startConnection passes this object to
 * setListener.
 */
abstract class BillingConnection implements PurchasesUpdatedListener {

    /**
     * The application context, so the held reference does not keep any activity alive; subclasses
     * use it for their preference files.
     */
    protected final Context appContext;
    /**
     * Replaced on each new connection attempt and set to null by disconnect; several methods treat
     * null as having no client and skip their work.
     */
    private BillingClient billingClient;
    /**
     * True from the start of an attempt until setup finishes or the service disconnects; entry
     * points check it to avoid a second attempt, and queryWhenReady waits while it holds.
     */
    private boolean connecting = false;

    public BillingConnection(Application application) {
        this.appContext = application.getApplicationContext();
        connect();
    }

    public void connect() {
        startConnection(null);
    }

    /**
     * Returns at once when already ready or while an attempt runs, and then the given callback is
     * never invoked.
     */
    public void startConnection(final ReceiptSyncManager.ConnectionCallback callback) {
        if (isReady() || connecting) {
            return;
        }

        connecting = true;

        // A client that exists but is not ready is ended before the new one replaces it.
        if (billingClient != null) {
            disconnect();
        }

        billingClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Cleared before either outcome is reported, so a callback that starts another
                // attempt is not blocked.
                connecting = false;
                // A non-OK setup result (no billing service on the device) reports a failed
                // connection, as a lost service does.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (billingClient.isReady()) {
                        // Each successful setup also syncs the purchases the store already holds,
                        // as a non-restore refresh.
                        queryPurchases(false);
                    }
                    // Posted through a Handler bound to the looper of the thread running this
                    // listener, so the callback runs after the listener returns.
                    new Handler().post(() -> notifyConnected(callback));
                } else {
                    new Handler().post(() -> notifyFailed(callback));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
                new Handler().post(() -> notifyFailed(callback));
            }

            private void notifyConnected(ReceiptSyncManager.ConnectionCallback callback) {
                if (callback != null) {
                    // Reports the live ready state rather than true, so a client disconnected
                    // before the post runs yields false.
                    callback.onConnectionChecked(isReady());
                }
            }

            private static void notifyFailed(ReceiptSyncManager.ConnectionCallback callback) {
                if (callback != null) {
                    callback.onConnectionChecked(false);
                }
            }
        });
    }

    public void disconnect() {
        // Any exception from endConnection is swallowed; the client is set to null regardless, so
        // isReady is false afterwards.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ignored) {
        }
        billingClient = null;
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    public void loadDetails(List<String> ids, ReceiptSyncManager.DetailsCallback callback) {
        // Starts with attempt 0; the callback runs only after the details have been cached.
        queryWhenReady(ids, 0, callback);
    }

    // Waits for a running connection attempt, polling up to ten times.
    private void queryWhenReady(final List<String> ids, final int attempt, final ReceiptSyncManager.DetailsCallback callback) {
        // Ready: query now. Idle: connect, then query. Connecting: retry later. For example,
        // attempts 0 to 9 each schedule a retry 500 ms later, so waiting lasts about five seconds;
        // at attempt 10 nothing runs and the callback is not called.
        if (isReady()) {
            queryDetails(ids, callback);
        } else if (!connecting) {
            startConnection(connected -> queryIfConnected(ids, callback, connected));
        } else if (attempt < 10) {
            new Handler().postDelayed(() -> retryQuery(ids, attempt, callback), 500);
        }
    }

    private void queryDetails(List<String> ids, ReceiptSyncManager.DetailsCallback callback) {
        // With no client the callback is still called, so a waiting caller proceeds, but nothing
        // is cached.
        if (billingClient == null && callback != null) {
            callback.onDetailsLoaded();
        }
        if (billingClient == null) {
            return;
        }
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // Only the "subs" type is queried, so in-app products never reach the cache.
        builder.setSkusList(ids).setType("subs");
        billingClient.querySkuDetailsAsync(builder.build(), (result, skuDetailsList) -> cacheDetails(callback, result, skuDetailsList));
    }

    public String getCachedDetails(String productId) {
        // Returns the raw JSON written by cacheDetails, or null for an id that was never loaded.
        return appContext.getSharedPreferences("cncb_i_gp", 0).getString(productId, null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any error, including a cancelled purchase, or a null list returns without notifying the
        // start or processed hooks.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            result.getResponseCode();
            return;
        }
        if (!purchases.isEmpty()) {
            // Purchases arriving through the listener are reported with restore set to true.
            onPurchasesStarted(true);
            // Example: with two purchases, the second completion raises the count to 2, which
            // reaches the size of 2 and ends the batch.
            AtomicInteger processed = new AtomicInteger();
            for (Purchase purchase : purchases) {
                processPurchase(purchase, () -> onAllProcessed(processed, purchases));
            }
        }
    }

    private void onAllProcessed(AtomicInteger processed, List<Purchase> purchases) {
        if (processed.incrementAndGet() >= purchases.size()) {
            onPurchasesProcessed(true);
        }
    }

    public void processPurchase(final Purchase purchase, final ReceiptSyncManager.ReceiptCallback callback) {
        // Other states (a pending purchase) count as done, with no receipt.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // Called without a null check, so callers must pass a callback.
            callback.onReceiptDone();
            return;
        }

        // Subscriptions go through sendReceiptAsync and other purchases through
        // sendReceiptIfChanged; both hooks get the purchase's original JSON as their purchaseToken
        // argument.
        if (isAutoRenewing(purchase)) {
            final ArrayList<String> ids = purchase.getSkus();
            // One counter per purchase; each product id's send completion increments it, and the
            // purchase callback runs when it reaches the number of ids.
            final AtomicInteger sent = new AtomicInteger();
            for (String productId : ids) {
                sendReceiptAsync(productId, purchase.getOriginalJson(), () -> onSubscriptionSent(purchase, sent, ids, callback));
            }
        } else {
            final ArrayList<String> ids = purchase.getSkus();
            AtomicInteger sent = new AtomicInteger();
            for (String productId : ids) {
                sendReceiptIfChanged(productId, purchase.getOriginalJson(), () -> onInAppSent(purchase, sent, ids, callback));
            }
        }
    }

    protected boolean isAutoRenewing(Purchase purchase) {
        try {
            JSONObject obj = new JSONObject(purchase.getOriginalJson());
            // Only the key's presence counts, not its value, so a purchase whose JSON carries
            // autoRenewing false still takes the subscription route; unparsable JSON counts as not
            // auto-renewing.
            return obj.has("autoRenewing");
        } catch (Exception ex) {
            return false;
        }
    }

    private void onSubscriptionSent(Purchase purchase, AtomicInteger sent, ArrayList<String> productIds, ReceiptSyncManager.ReceiptCallback callback) {
        // Acknowledgement is requested after every product id's send completes, not once per
        // purchase.
        acknowledgeIfNeeded(purchase);
        int value = sent.incrementAndGet();
        if (value >= productIds.size() && callback != null) {
            callback.onReceiptDone();
        }
    }

    private void onInAppSent(Purchase purchase, AtomicInteger sent, ArrayList<String> productIds, ReceiptSyncManager.ReceiptCallback callback) {
        acknowledgeIfNeeded(purchase);
        int value = sent.incrementAndGet();
        if (value >= productIds.size() && callback != null) {
            callback.onReceiptDone();
        }
    }

    /**
     * The three send hooks are empty here; an override must end by calling the callback, or the
     * purchase's counter never completes.
     */
    protected void sendReceiptAsync(String productId, String purchaseToken, ReceiptSyncManager.ReceiptCallback callback) {
    }

    protected void sendReceiptIfChanged(String productId, String purchaseToken, ReceiptSyncManager.ReceiptCallback callback) {
    }

    protected void sendReceipt(String productId, String purchaseToken, ReceiptSyncManager.ReceiptCallback callback) {
    }

    /**
     * Called before purchases are processed; restore tells a restore request apart from a
     * background refresh.
     */
    protected void onPurchasesStarted(boolean restore) {
    }

    /**
     * Called when a batch of purchases has finished processing, or when there was nothing to
     * process.
     */
    protected void onPurchasesProcessed(boolean restore) {
    }

    private void acknowledgeIfNeeded(Purchase purchase) {
        if (purchase.isAcknowledged()) {
            return;
        }
        // While a connection attempt is running nothing is requested, so the purchase stays
        // unacknowledged until it is processed again.
        if (isReady()) {
            acknowledgePurchase(purchase);
        } else if (!connecting) {
            startConnection(connected -> acknowledgeIfConfirmed(purchase, connected));
        }
    }

    private void acknowledgeIfConfirmed(Purchase purchase, boolean connected) {
        if (connected) {
            acknowledgePurchase(purchase);
        }
    }

    private void acknowledgePurchase(final Purchase purchase) {
        // Checked again because the client may have been disconnected between scheduling and
        // running this call.
        if (purchase.isAcknowledged() || billingClient == null) {
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The acknowledgement result is read and discarded.
        billingClient.acknowledgePurchase(params, result -> logAcknowledgeResult(purchase, result));
    }

    private static void logAcknowledgeResult(Purchase purchase, BillingResult result) {
        result.getResponseCode();
    }

    private void retryQuery(List<String> ids, int attempt, ReceiptSyncManager.DetailsCallback callback) {
        // Raising the attempt by one is what bounds the polling in queryWhenReady.
        queryWhenReady(ids, attempt + 1, callback);
    }

    private void queryIfConnected(List<String> ids, ReceiptSyncManager.DetailsCallback callback, boolean connected) {
        // A failed connection drops the request without calling the details callback.
        if (connected) {
            queryDetails(ids, callback);
        }
    }

    // Caches the raw details of each product under its id.
    private void cacheDetails(ReceiptSyncManager.DetailsCallback callback, BillingResult result, List<SkuDetails> skuDetailsList) {
        // On a non-OK result the cache is unchanged and the callback is not called.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null) {
                SharedPreferences.Editor editor = appContext.getSharedPreferences("cncb_i_gp", 0).edit();
                for (SkuDetails details : skuDetailsList) {
                    String productId = details.getSku();
                    details.getPrice();
                    details.getType();
                    // Entries are keyed by product id, so a later load overwrites those ids and
                    // leaves other keys in place.
                    editor.putString(productId, details.getOriginalJson());
                }
                // apply updates the in-memory preferences at once and writes to disk later, so
                // getCachedDetails sees the new values right away.
                editor.apply();
            }
            if (callback != null) {
                callback.onDetailsLoaded();
            }
        }
    }

    protected void retryPurchase(String productId, Activity activity) {
        // Always launches as a subscription. While a connection attempt is running nothing happens
        // and the caller is not told.
        if (isReady()) {
            launchPurchase(productId, "subs", activity);
        } else if (!connecting) {
            startConnection(connected -> launchSubscriptionFlow(productId, activity, connected));
        }
    }

    private void launchSubscriptionFlow(String productId, Activity activity, boolean connected) {
        if (connected) {
            launchPurchase(productId, "subs", activity);
        }
    }

    protected void refreshPurchases(boolean restore) {
        // The start notification comes first, so each path below ends in onPurchasesProcessed,
        // including failure and empty results.
        onPurchasesStarted(restore);
        if (isReady()) {
            queryPurchases(restore);
        } else {
            startConnection(connected -> refreshPurchasesWhenConnected(restore, connected));
        }
    }

    private void refreshPurchasesWhenConnected(boolean restore, boolean connected) {
        if (connected) {
            queryPurchases(restore);
        } else {
            // Without a billing service there is nothing to query; the started refresh ends.
            onPurchasesProcessed(restore);
        }
    }

    // Queries subscriptions first, then in-app purchases, and processes both together.
    private void queryPurchases(final boolean restore) {
        if (billingClient == null) {
            // With no client the refresh ends at once, keeping start and processed paired.
            onPurchasesProcessed(restore);
            return;
        }
        // Filled by two chained async callbacks. The handler is created on the caller's thread so
        // the final notification is posted back there.
        final ArrayList<Purchase> purchases = new ArrayList<>();
        final Handler handler = new Handler();
        QueryPurchasesParams subsQuery = QueryPurchasesParams.newBuilder().setProductType("subs").build();
        billingClient.queryPurchasesAsync(subsQuery, (subsResult, subsPurchases) -> queryInApps(purchases, handler, restore, subsResult, subsPurchases));
    }

    private void queryInApps(ArrayList<Purchase> purchases, Handler handler, boolean restore, BillingResult subResult, List<Purchase> subPurchases) {
        // A failed subscription query adds nothing, but the in-app query still runs.
        if (subResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases.addAll(subPurchases);
        }
        QueryPurchasesParams inAppQuery = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
        billingClient.queryPurchasesAsync(inAppQuery, (queryResult, queryPurchases) -> processAllPurchases(purchases, handler, restore, queryResult, queryPurchases));
    }

    private void processAllPurchases(ArrayList<Purchase> purchases, Handler handler, boolean restore, BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases.addAll(list);
        }
        // Example: one subscription plus two in-app purchases gives three, and the processed
        // notification is posted when the third completes.
        if (!purchases.isEmpty()) {
            AtomicInteger count = new AtomicInteger();
            for (Purchase purchase : purchases) {
                processPurchase(purchase, () -> postProcessedWhenDone(count, purchases, handler, restore));
            }
        } else {
            // An empty result still posts the processed notification, so the start notification is
            // matched.
            handler.post(() -> notifyEmpty(restore));
        }
    }

    private void notifyEmpty(boolean restore) {
        onPurchasesProcessed(restore);
    }

    private void postProcessedWhenDone(AtomicInteger count, ArrayList<Purchase> purchases, Handler handler, boolean restore) {
        if (count.incrementAndGet() >= purchases.size()) {
            handler.post(() -> notifyProcessed(restore));
        }
    }

    private void notifyProcessed(boolean restore) {
        onPurchasesProcessed(restore);
    }

    private void launchPurchase(String productId, String productType, Activity activity) {
        if (billingClient == null) {
            return;
        }

        // Queries details for the single id afresh rather than reading the cache.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(Collections.singletonList(productId));
        builder.setType(productType);
        billingClient.querySkuDetailsAsync(builder.build(), (result, skuDetailsList) -> launchPurchaseFlow(productId, activity, productType, result, skuDetailsList));
    }

    private void launchPurchaseFlow(String productId, Activity activity, String productType, BillingResult result, List<SkuDetails> skuDetailsList) {
        // Only an exact id match starts the flow; a null list or no match starts nothing and tells
        // no caller. The launch result code is discarded.
        if (skuDetailsList != null) {
            SkuDetails selected = null;
            for (SkuDetails details : skuDetailsList) {
                if (details.getSku().equals(productId)) {
                    selected = details;
                    break;
                }
            }
            if (selected != null) {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(selected).build();
                billingClient.launchBillingFlow(activity, params).getResponseCode();
            }
        }
    }
}
