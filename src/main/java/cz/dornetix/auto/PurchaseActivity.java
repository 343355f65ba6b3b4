/*
 * Shows a purchase screen built from an offer JSON and drives the purchase, login and restore
 * flows around it. The JSON comes either from the launching intent or from RemoteConfigHelper.
 * showOffers inflates label, promo and product cards, and each product card binds prices from
 * ReceiptSyncManager's cached details, then binds again once loadDetails calls back. A product tap
 * goes through startPurchase, which either confirms and calls purchaseProduct or asks for login
 * first; loginStarted, purchaseAfterLogin and pendingPurchaseData carry that pending purchase
 * across onResume and SyncManager's onDone. Billing and sync callbacks end the activity with
 * result -1 as soon as SubscriptionManager reports an active subscription.
 */
package cz.dornetix.auto;

import app.article.RemoteConfigHelper;
import app.article.SubscriptionManager;
import app.article.SyncManager;
import app.article.UiHelper;
import app.article.AnalyticsTracker;
import app.billing.ReceiptSyncManager;
import app.fetch.AppUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered with SyncManager only between onResume and onPause, and with ReceiptSyncManager from
 * onCreate until onDestroy.
 */
public class PurchaseActivity extends BaseActivity implements SyncManager.Listener, ReceiptSyncManager.ReceiptListener {
    private ReceiptSyncManager billingManager;
    private View loadingView;
    private View contentView;
    private View loggedOutView;
    private TextView loggedInLabel;
    private View errorView;
    private TextView errorText;
    private Button retryButton;
    private Dialog progressDialog;
    /**
     * Shared by every product card: hidden at the start of showOffers, and shown by bindPrices
     * whenever any product's cached details carry a free trial period.
     */
    private TextView trialLabel;
    /**
     * Set only by onLoginRequested, the login offered before a purchase, and consumed once in
     * onResume.
     */
    private boolean loginStarted = false;
    /**
     * Armed in onResume when the pre-purchase login succeeded; onDone clears it and calls
     * startPurchase again with pendingPurchaseData.
     */
    private boolean purchaseAfterLogin = false;
    /**
     * Product id last passed to startPurchase, kept so the purchase can resume after the login
     * round trip.
     */
    private String pendingPurchaseData = null;
    /**
     * True from launchPurchaseFlow until a failed onPurchasesProcessed, so the error dialog
     * appears only for restores this screen started.
     */
    private boolean purchaseInProgress = false;

    /**
     * Drops zero cents from formatted prices: "129,00 Kč" becomes "129 Kč" and "4.00" becomes "4".
     * Every occurrence is removed, not only a trailing one.
     */
    private String stripDecimals(String price) {
        return price.replace(",00", "").replace(".00", "");
    }

    // Text between the first two '|' markers is shown bold in the given color; the markers are removed.
    public static void applyHighlight(String text, TextView textView, int color) {
        // Empty or null text returns without calling setText, so the view keeps whatever it showed
        // before.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int firstPipe = text.indexOf("|");
        int lastPipe = -1;
        if (firstPipe >= 0) {
            lastPipe = text.indexOf("|", firstPipe + 1);
            // With a single '|', lastPipe stays -1, so the marker is left in the text and no span
            // is applied.
            if (lastPipe >= 0) {
                // The end index is the second marker's position less one, because removing the
                // first marker shifts the text left. For "Save |50%| now" the markers are at 5 and
                // 9, so the span runs 5 to 8, which is "50%" in "Save 50% now". replace removes
                // every '|', including any beyond the second.
                lastPipe--;
                text = text.replace("|", "");
            }
        }
        SpannableString content = new SpannableString(text);
        if (firstPipe >= 0 && lastPipe >= 0) {
            content.setSpan(new ForegroundColorSpan(color), firstPipe, lastPipe, 0);
            content.setSpan(new StyleSpan(Typeface.BOLD), firstPipe, lastPipe, 0);
        }
        textView.setText(content);
    }

    /**
     * errorShown selects the message for an empty JSON and whether retry is offered. Callers pass
     * true when the JSON came from RemoteConfigHelper.
     */
    private void showOffers(String json, boolean errorShown) {
        // True gives the purchase_problem message with a retry that refetches remote config; false
        // gives purchase_timeout with no retry. Either way a RuntimeException is logged to
        // Crashlytics.
        if (TextUtils.isEmpty(json)) {
            showError(getString(errorShown ? R.string.purchase_problem : R.string.purchase_timeout), errorShown);
            Exception e = new RuntimeException("Empty purchase screen, baseOffer: " + errorShown);
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        } else {
            // Before cards are built, the loading view is shown, any earlier error is hidden and
            // the shared trial label is reset, so bindPrices can show it again.
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            trialLabel.setVisibility(View.GONE);
        }
        // Any exception below, such as malformed JSON or a non-object array entry, lands in the
        // catch; views added before the failure stay in place.
        try {
            JSONObject offer = new JSONObject(json);
            LayoutInflater inflater = LayoutInflater.from(this);
            final TextView labelView = findViewById(R.id.label);
            // Missing keys fall back to the premium_feature and purchase strings.
            labelView.setText(offer.optString("label", getString(R.string.premium_feature)));
            final TextView titleView = findViewById(R.id.title);
            titleView.setText(offer.optString("title", getString(R.string.purchase)));
            final TextView textView = findViewById(R.id.subtitle);
            textView.setText(offer.optString("text"));
            // The subtitle is highlighted from its own text, so the span between markers in "text"
            // turns bold mint.
            if (!TextUtils.isEmpty(textView.getText())) {
                applyHighlight(textView.getText().toString(), textView, androidx.core.content.ContextCompat.getColor(this, R.color.mint));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            final LinearLayout promoLayout = findViewById(R.id.cardsPromo);
            // Each "promo" entry is a section with an optional title and a string list "items". A
            // section with no items is skipped entirely, title included.
            JSONArray promoArray = offer.optJSONArray("promo");
            if (promoArray != null) {
                for (int i = 0; i < promoArray.length(); i++) {
                    JSONObject promo = promoArray.getJSONObject(i);
                    final String itemTitle = promo.optString("title");
                    final JSONArray itemList = promo.optJSONArray("items");
                    if (itemList != null && itemList.length() > 0) {
                        if (!TextUtils.isEmpty(itemTitle)) {
                            final TextView titleTextView = (TextView) inflater.inflate(R.layout.textview_bubble, promoLayout, false);
                            // Titles after the first get the subtitle text size. setTextSize takes
                            // sp, so the pixel dimension is divided by display density, which
                            // matches sp at the default font scale.
                            if (i > 0) {
                                float textSize = getResources().getDimension(R.dimen.subtitle_textsize);
                                DisplayMetrics dm = getResources().getDisplayMetrics();
                                titleTextView.setTextSize(textSize / dm.density);
                            }
                            titleTextView.setText(itemTitle);
                            promoLayout.addView(titleTextView);
                        }
                        for (int b = 0; b < itemList.length(); b++) {
                            final String itemText = itemList.getString(b);
                            final TextView itemTextView = (TextView) inflater.inflate(R.layout.textview_label_promo, promoLayout, false);
                            applyHighlight(itemText, itemTextView, itemTextView.getCurrentTextColor());
                            promoLayout.addView(itemTextView);
                        }
                    }
                }
            }
            final LinearLayout productsLayout = findViewById(R.id.cards);
            JSONArray productsArray = offer.optJSONArray("products");
            if (productsArray != null) {
                for (int i = 0; i < productsArray.length(); i++) {
                    JSONObject product = productsArray.getJSONObject(i);
                    // A missing "type" reads as 0, a standard purchase card. Type 2 uses
                    // card_premium with the same binding, type 1 builds a promo card below, and
                    // any other value adds no card.
                    final int type = product.optInt("type");
                    final int logo = product.optInt("logo");
                    final String productId = product.optString("id");
                    final String productTitle = product.optString("title");
                    final String productSubtitle = product.optString("subtitle");
                    final String productPrice = product.optString("price");
                    final String productDuration = product.optString("duration");
                    final String productDescription = product.optString("text");
                    final String productLabel = product.optString("label");
                    final String buttonText = product.optString("button");
                    final String url = product.optString("url");
                    final JSONArray features = product.optJSONArray("feature");
                    final JSONArray features2 = product.optJSONArray("feature2");
                    final String feature2Title = product.optString("feature2_title");
                    int resId = type == 1 ? R.layout.card_promo : R.layout.purchase_card;
                    if (type == 2) {
                        resId = R.layout.card_premium;
                    }
                    if (type == 0 || type == 2) {
                        final View productCard = inflater.inflate(resId, productsLayout, false);
                        // Only logo value 2 shows the header logo.
                        if (logo == 2) {
                            productCard.findViewById(R.id.headerLogo).setVisibility(View.VISIBLE);
                        } else {
                            productCard.findViewById(R.id.headerLogo).setVisibility(View.GONE);
                        }
                        final TextView productTitleView = productCard.findViewById(R.id.title);
                        productTitleView.setText(productTitle);
                        productTitleView.setVisibility(TextUtils.isEmpty(productTitle) ? View.GONE : View.VISIBLE);
                        final TextView productSubtitleView = productCard.findViewById(R.id.subtitle);
                        applyHighlight(productSubtitle, productSubtitleView, productSubtitleView.getCurrentTextColor());
                        productSubtitleView.setVisibility(TextUtils.isEmpty(productSubtitle) ? View.GONE : View.VISIBLE);
                        final TextView productPriceView = productCard.findViewById(R.id.price);
                        productPriceView.setText(productPrice);
                        productPriceView.setVisibility(TextUtils.isEmpty(productPrice) ? View.GONE : View.VISIBLE);
                        final TextView productDurationView = productCard.findViewById(R.id.duration);
                        productDurationView.setText(productDuration);
                        // Binds prices from whatever details are already cached, then binds again
                        // once loadDetails calls back for this single id.
                        bindPrices(productPriceView, productDurationView, productSubtitleView, productId);
                        List<String> productIds = new ArrayList<>();
                        productIds.add(productId);
                        // Each card requests details for its own id alone. runOnUiThread inside
                        // refreshPricesOnUi makes the rebind run on the UI thread whichever thread
                        // calls back.
                        billingManager.loadDetails(productIds, () -> PurchaseActivity.this.refreshPricesOnUi(productPriceView, productDurationView, productSubtitleView, productId));

                        final TextView productDescriptionView = productCard.findViewById(R.id.description);
                        applyHighlight(productDescription, productDescriptionView, androidx.core.content.ContextCompat.getColor(this, R.color.mauve));
                        productDescriptionView.setVisibility(TextUtils.isEmpty(productDescription) ? View.GONE : View.VISIBLE);
                        if (!TextUtils.isEmpty(productLabel)) {
                            TextView labelText = productCard.findViewById(R.id.cardLabel);
                            labelText.setVisibility(View.VISIBLE);
                            labelText.setText(productLabel);
                        }
                        // "feature2" lines and their optional title are added only when "feature"
                        // exists. With no "feature" array the whole feature block is hidden and
                        // "feature2" is ignored.
                        ViewGroup featuresLayout = productCard.findViewById(R.id.features);
                        if (features != null) {
                            for (int f = 0; f < features.length(); f++) {
                                final String featureText = features.getString(f);
                                // productsLayout only supplies layout params, since attachToRoot
                                // is false; the line is added to the card's featuresLayout.
                                final TextView featureView = (TextView) inflater.inflate(R.layout.feature_line, productsLayout, false);
                                applyHighlight(featureText, featureView, featureView.getCurrentTextColor());
                                featuresLayout.addView(featureView);
                            }
                            if (features2 != null) {
                                if (!TextUtils.isEmpty(feature2Title)) {
                                    final View titleLayout = inflater.inflate(R.layout.feature_title, productsLayout, false);
                                    TextView titleText = titleLayout.findViewById(R.id.title);
                                    titleText.setText(feature2Title);
                                    featuresLayout.addView(titleLayout);
                                }
                                for (int f = 0; f < features2.length(); f++) {
                                    final String featureText = features2.getString(f);
                                    final TextView featureView = (TextView) inflater.inflate(R.layout.feature_line, productsLayout, false);
                                    applyHighlight(featureText, featureView, featureView.getCurrentTextColor());
                                    featuresLayout.addView(featureView);
                                }
                            }
                        } else {
                            featuresLayout.setVisibility(View.GONE);
                        }
                        final Button purchaseButton = productCard.findViewById(R.id.button);
                        if (!TextUtils.isEmpty(buttonText)) {
                            purchaseButton.setText(buttonText);
                        }
                        // A product with a "url" opens it in a custom tab instead of purchasing;
                        // without one, the tap starts a purchase of the card's id.
                        purchaseButton.setOnClickListener((view) -> onProductClicked(url, productId, view));
                        productsLayout.addView(productCard);
                    }
                    if (type == 1) {
                        // Promo cards get no price or feature lines and do not call loadDetails;
                        // their button follows the same url-or-purchase rule.
                        final View promoCard = inflater.inflate(R.layout.card_promo, productsLayout, false);
                        final TextView cardTitle = promoCard.findViewById(R.id.title);
                        cardTitle.setText(productTitle);
                        cardTitle.setVisibility(TextUtils.isEmpty(productTitle) ? View.GONE : View.VISIBLE);
                        final TextView cardSubtitle = promoCard.findViewById(R.id.subtitle);
                        applyHighlight(productSubtitle, cardSubtitle, cardSubtitle.getCurrentTextColor());
                        cardSubtitle.setVisibility(TextUtils.isEmpty(productSubtitle) ? View.GONE : View.VISIBLE);
                        final TextView cardDescription = promoCard.findViewById(R.id.description);
                        applyHighlight(productDescription, cardDescription, androidx.core.content.ContextCompat.getColor(this, R.color.mint));
                        cardDescription.setVisibility(TextUtils.isEmpty(productDescription) ? View.GONE : View.VISIBLE);
                        final Button button = promoCard.findViewById(R.id.button);
                        if (!TextUtils.isEmpty(buttonText)) {
                            button.setText(buttonText);
                        }
                        button.setOnClickListener((view) -> onPromoClicked(url, productId, view));
                        productsLayout.addView(promoCard);
                    }
                }
            }
            // The login and purchase buttons are wired only when every card binds without an
            // exception.
            findViewById(R.id.login).setOnClickListener((view) -> onLoginClicked(view));
            findViewById(R.id.purchase).setOnClickListener((view) -> onPurchaseClicked(view));
        } catch (Exception e) {
            // The raw JSON is attached as a Crashlytics custom key alongside the exception, and
            // the error is shown without retry.
            FirebaseCrashlytics.getInstance().setCustomKey("purchase_screen_android", json);
            FirebaseCrashlytics.getInstance().recordException(e);
            showError(getString(R.string.purchase_problem), false);
        }
    }

    private void refreshPrices(TextView priceView, TextView durationView, TextView subtitleView, String id) {
        bindPrices(priceView, durationView, subtitleView, id);
    }

    private void refreshPricesOnUi(TextView priceView, TextView durationView, TextView subtitleView, String id) {
        // runOnUiThread runs the rebind at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> refreshPrices(priceView, durationView, subtitleView, id));
    }

    private void onProductClicked(String url, String productId, View view) {
        // canProceed gates every tap; when it returns false the tap does nothing.
        if (!UiHelper.canProceed(this)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            startPurchase(productId);
        } else {
            UiHelper.openUrlInCustomTab(url, view.getContext());
        }
    }

    private void onPromoClicked(String url, String productId, View view) {
        if (!UiHelper.canProceed(this)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            startPurchase(productId);
        } else {
            UiHelper.openUrlInCustomTab(url, view.getContext());
        }
    }

    private void onLoginClicked(View view) {
        // Unlike onLoginRequested, this leaves loginStarted false, so a login from here never
        // resumes a pending purchase.
        SubscriptionManager.startLogin(this);
    }

    private void onPurchaseClicked(View view) {
        if (UiHelper.canProceed(this)) {
            // This button restores existing purchases rather than buying one; the outcome arrives
            // in onPurchasesProcessed.
            launchPurchaseFlow();
        }
    }

    private void onLoginRequested(View view) {
        // Set before leaving for login so that onResume, on return, can tell this login was for a
        // purchase.
        loginStarted = true;
        SubscriptionManager.startLogin(this);
    }

    private void onConfirmPurchase(String productId, DialogInterface dialogInterface, int i) {
        // The confirm dialog is closed before purchaseProduct starts the billing call for the
        // chosen id.
        dialogInterface.dismiss();
        billingManager.purchaseProduct(productId);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onTermsClicked(View view) {
        UiHelper.openUrlInCustomTab("https://www.publisher.example/podminky-placeneho-obsahu", this);
    }

    private static void openAppSettings(Activity activity, View view) {
        // Opens subscription settings for this app's package and the subscription type
        // SubscriptionManager reports.
        AppUtils.openSubscriptionSettings("cz.dornetix.auto", SubscriptionManager.getSubscriptionType(), activity);
    }

    private void reloadOffers() {
        // Runs once the remote config fetch has called back: retry is re-enabled, and the screen
        // is rebuilt from the fetched id with retry offered again on failure.
        retryButton.setEnabled(true);
        showOffers(RemoteConfigHelper.getPurchaseScreenId(), true);
    }

    private void onRetryClicked(View view) {
        // Disabled while the fetch runs, so repeated taps start no further fetches before
        // reloadOffers re-enables it.
        retryButton.setEnabled(false);
        RemoteConfigHelper.fetchRemoteConfig(() -> PurchaseActivity.this.reloadOffers());
    }

    private void bindPrices(TextView productPriceView, TextView productDurationView, TextView productSubtitleView, String productId) {
        // priceText stays null unless cached details parse and contain "price"; that null decides
        // the visibility at the end.
        String priceText = null;
        try {
            String priceJson = billingManager.getCachedDetails(productId);
            if (!TextUtils.isEmpty(priceJson)) {
                JSONObject priceJsonObject = new JSONObject(priceJson);
                // getString throws when "price" is missing, which lands in the catch and leaves
                // price and duration hidden.
                priceText = priceJsonObject.getString("price");
                priceText = stripDecimals(priceText);
                productPriceView.setText(priceText);
                String introPeriod = priceJsonObject.optString("introductoryPricePeriod");
                String introPrice = priceJsonObject.optString("introductoryPrice");
                introPrice = stripDecimals(introPrice);
                String freePeriod = priceJsonObject.optString("freeTrialPeriod");
                String discountLabel = null;
                // Only "P1M" and "P1Y", in any case, produce a discount label. An
                // introductoryPrice of "49,00 Kč" with P1M formats discount_first_month with "49
                // Kč"; other periods leave the subtitle as the offer gave it.
                if (!TextUtils.isEmpty(introPeriod)) {
                    if (introPeriod.equalsIgnoreCase("p1m")) {
                        discountLabel = getString(R.string.discount_first_month, introPrice);
                    } else if (introPeriod.equalsIgnoreCase("p1y")) {
                        discountLabel = getString(R.string.discount_first_year, introPrice);
                    }
                }
                if (!TextUtils.isEmpty(discountLabel)) {
                    applyHighlight(discountLabel, productSubtitleView, productSubtitleView.getCurrentTextColor());
                }
                // Visibility follows the text now in the subtitle, either the offer's subtitle or
                // the discount label.
                productSubtitleView.setVisibility(TextUtils.isEmpty(productSubtitleView.getText()) ? View.GONE : View.VISIBLE);
                // Any product with a free trial shows the shared trial label; nothing in this
                // method hides it again.
                if (!freePeriod.isEmpty()) {
                    trialLabel.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // Price details missing or malformed; the price stays hidden.
        }
        // With nothing cached yet, price and duration are hidden even if the offer JSON gave a
        // price, until a later bind finds cached details.
        productPriceView.setVisibility(!TextUtils.isEmpty(priceText) ? View.VISIBLE : View.GONE);
        productDurationView.setVisibility(productPriceView.getVisibility());
    }

    private void showLoginPrompt() {
        // The login button goes through onLoginRequested, so a successful login resumes the
        // pending purchase; cancel has no action.
        UiHelper.buildAndShowDialog(getString(R.string.title_login_before_purchase), getString(R.string.text_login_before_purchase), getString(R.string.menu_login), (view) -> PurchaseActivity.this.onLoginRequested(view), getString(R.string.cancel), null, this);
    }

    private void showConfirmDialog(String productId) {
        // contentLayout only supplies layout params; the dialog attaches the view through setView.
        final View checkoutLayout = getLayoutInflater().inflate(R.layout.content_auto_renew_permission, findViewById(R.id.contentLayout), false);
        final TextView termsLink = checkoutLayout.findViewById(R.id.termsLink);
        termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsLink.setOnClickListener((view) -> onTermsClicked(view));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setTitle(R.string.purchase_confirm_headline);
        builder.setMessage(R.string.purchase_confirm_body);
        builder.setView(checkoutLayout);
        builder.setPositiveButton(R.string.dialog_ok, (dlg, i) -> onConfirmPurchase(productId, dlg, i));
        builder.setNegativeButton(R.string.dialog_cancel, (dlg, i) -> dismissDialog(dlg, i));
        final Dialog dlg = builder.create();
        // Outside taps don't dismiss it, so only the two buttons or back close it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    public static void start(Activity activity) {
        // A null value makes onCreate read the offers from RemoteConfigHelper instead.
        startWithData(activity, null);
    }

    public static void startWithData(Activity activity, String purchaseData) {
        // Nothing opens when a subscription is already active or canProceed returns false.
        if (SubscriptionManager.isSubscriptionActive(activity) || !UiHelper.canProceed(activity)) {
            return;
        }
        int status = SubscriptionManager.getStatus();
        // Status 4 or 5 shows a dialog whose settings button calls openAppSettings, and the screen
        // is not opened.
        if (status == 5 || status == 4) {
            UiHelper.showThreeButtonDialog(R.string.subscribtion_active_on_device_title, R.string.subscribtion_active_on_device, R.string.menu_settings, (view) -> openAppSettings(activity, view), R.string.cancel, null, activity);
            return;
        }
        Intent intent = new Intent(activity, PurchaseActivity.class);
        if (purchaseData != null) {
            // "pd" holds offer JSON. onCreate passes it to showOffers with errorShown false, so an
            // empty value shows purchase_timeout without retry.
            intent.putExtra("pd", purchaseData);
        }
        // The caller receives result -1 for request code 7001 when onDone or onPurchasesProcessed
        // finds an active subscription.
        activity.startActivityForResult(intent, 7001);
    }

    private void showError(String message, boolean showRetry) {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(message);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        if (showRetry) {
            // The listener is set only when retry is shown; hiding retry leaves any earlier
            // listener attached.
            retryButton.setOnClickListener((view) -> onRetryClicked(view));
        }
    }

    @Override
    public void onReceiptSent(String receiptData, String receiptMessage) {
    }

    @Override
    protected void applyInsetsHeights(int top, int bottom) {
        super.applyInsetsHeights(top, bottom);
        // Only the bottom inset is applied here, and any other padding on these two views is set
        // to 0.
        contentView.setPadding(0, 0, 0, bottom);
        errorView.setPadding(0, 0, 0, bottom);
    }

    @Override
    public void onPurchasesProcessed(boolean isFailure) {
        // Only failures dismiss the progress dialog here. After a success it stays open, and
        // onDestroy dismisses it if it is still showing.
        if (isFailure && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Checked on every result, not only after launchPurchaseFlow, so any processed purchase
        // that activates the subscription closes the screen with -1.
        if (SubscriptionManager.isSubscriptionActive(this)) {
            setResult(-1);
            finish();
        } else if (isFailure && purchaseInProgress) {
            purchaseInProgress = false;
            if (!SubscriptionManager.isSubscriptionActive(this)) {
                UiHelper.showResourceDialog(R.string.purchase_error, this);
            }
        }
    }

    @Override
    public void onPurchasesStarted(boolean isStarting) {
        // The isShowing check keeps repeated start callbacks from showing the dialog twice.
        if (isStarting && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onDone() {
        // An active subscription ends the screen first; only otherwise does a purchase waiting on
        // login restart.
        if (SubscriptionManager.isSubscriptionActive(this)) {
            setResult(-1);
            finish();
        } else if (purchaseAfterLogin) {
            purchaseAfterLogin = false;
            String data = pendingPurchaseData;
            // An empty pending id means no card started a purchase, so nothing restarts.
            if (!TextUtils.isEmpty(data)) {
                startPurchase(data);
            }
        }
    }

    public void startPurchase(String purchaseData) {
        // Stored before the login check so it survives the login round trip.
        pendingPurchaseData = purchaseData;
        if (cz.dornetix.login.LoginSdk.isLoggedIn()) {
            showConfirmDialog(purchaseData);
        } else {
            showLoginPrompt();
        }
    }

    public void launchPurchaseFlow() {
        // Set before restorePurchases so that a failure reported during or after the call counts
        // as this screen's restore.
        purchaseInProgress = true;
        billingManager.restorePurchases();
    }

    public void updateLoginState() {
        // Called from onCreate and every onResume, so the label reflects a login made elsewhere.
        if (cz.dornetix.login.LoginSdk.isLoggedIn()) {
            loggedInLabel.setVisibility(View.VISIBLE);
            loggedOutView.setVisibility(View.GONE);
            final String loginMessage = getResources().getString(R.string.logged_in_user, cz.dornetix.login.LoginSdk.getDisplayName());
            loggedInLabel.setText(loginMessage);
        } else {
            loggedInLabel.setVisibility(View.GONE);
            loggedOutView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // billingManager and the views must be set before showOffers, which calls bindPrices and
        // loadDetails and touches loadingView, errorView and trialLabel.
        billingManager = ReceiptSyncManager.getInstanceForActivity(this);
        billingManager.setListener(this);
        setContentView(R.layout.activity_purchase);
        loadingView = findViewById(R.id.loadingLayout);
        contentView = findViewById(R.id.content);
        trialLabel = findViewById(R.id.trialLabel);
        loggedOutView = findViewById(R.id.loginLayout);
        loggedInLabel = findViewById(R.id.loggedInLabel);
        errorView = findViewById(R.id.errorLayout);
        errorText = findViewById(R.id.errorText);
        retryButton = findViewById(R.id.retry);
        // Created once and reused by onPurchasesStarted, onPurchasesProcessed and onDestroy.
        progressDialog = UiHelper.createLoadingDialog(this);
        setupInsets(findViewById(R.id.activityRoot));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        Intent intent = getIntent();
        if (intent.hasExtra("pd")) {
            String offers = intent.getStringExtra("pd");
            showOffers(offers, false);
        } else {
            showOffers(RemoteConfigHelper.getPurchaseScreenId(), true);
        }
        updateLoginState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener keeps later billing callbacks from reaching this destroyed
        // activity, and dismissing the dialog avoids leaking its window.
        billingManager.setListener(null);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with setListener in onResume, so SyncManager holds this activity as listener only
        // while it is resumed.
        SyncManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setListener(this);
        updateLoginState();
        // loginStarted is consumed on the first return. purchaseAfterLogin arms only if the user
        // is now logged in, and onDone acts on it.
        if (loginStarted) {
            loginStarted = false;
            if (cz.dornetix.login.LoginSdk.isLoggedIn()) {
                purchaseAfterLogin = true;
            }
        }
        AnalyticsTracker.logScreenView("Purchase", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like system back.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
}
