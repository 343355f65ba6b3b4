/*
 * Checks the offers screen and the rule that only a completed purchase unlocks paid articles and
 * galleries, judged by the stub server's account records. buy() builds a purchase from JSON in
 * Play's format and hands it straight to ReceiptSyncManager's listener; before each test that
 * manager's static instance is cleared by reflection, so no state from an earlier test is reused.
 * Each outcome is checked three ways: the server's receipts and subscription flag for this device,
 * SubscriptionManager's own answer, and what a reader then sees in an article body and a gallery
 * counter.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.billing.ReceiptSyncManager;
import app.fetch.AppUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import cz.dornetix.login.LoginSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.AccountData;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Subscription and purchase (job 19): the offers, and the rules that only a purchase makes a
 * subscription. Google Play is not here: the billing library answers that it has no service, so
 * the purchases are the test's own, handed to the app's billing listener as Play hands them on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // tall enough for the reader's body row to be laid out
public class PurchaseTest {

    private final StubServer server = StubServer.start();

    /**
     * Device, intro state, billing listener and login library are all reset before any screen
     * opens.
     */
    @Before
    public void newProcess() throws Exception {
        SignIn.prepareDevice();
        AppSettings.setIntroState(2, Screens.app());
        newBillingListener();
        SignIn.restartLoginLibrary();
    }

    /** The billing library's listener as a new process has it (the JVM keeps it from test to test). */
    static void newBillingListener() throws ReflectiveOperationException {
        // Throws NoSuchFieldException if the field is renamed, which fails every test at setup.
        Field billing = ReceiptSyncManager.class.getDeclaredField("instance");
        billing.setAccessible(true);
        // A static field, so the object argument is null; the next getInstanceForActivity call
        // then has no earlier instance to return.
        billing.set(null, null);
    }

    @Test
    public void drawerCardOpensTheOffers() {
        Activity main = Screens.open(Screens.launcher());
        // Collects every text on the screen opened from the drawer card; the message shows them
        // all if one is missing.
        List<String> texts = Screens.texts(openFromDrawer(main).getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Předplatné", "Co získáte", "Měsíc", "Rok",
                "Předplatné na webu", "Předplatit", "Obnovit nákupy")));
        // prices come only from the store's product details, and the store has none here
        assertFalse(texts.contains("99 Kč"));
    }

    @Test
    public void noSubscriptionWithoutPurchase() throws Exception {
        // The premium link must land on the purchase screen.
        Activity screen = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://premium/"))));
        assertTrue(screen instanceof PurchaseActivity);
        View root = screen.getWindow().getDecorView();

        Screens.tap(Screens.withText(root, "Předplatit"));
        // Not signed in, a tap on the subscribe button asks to sign in first instead of starting a
        // purchase.
        assertTrue(dialogTexts().contains(screen.getString(R.string.title_login_before_purchase)));
        ShadowDialog.getLatestDialog().dismiss();

        // restore: the store has nothing; the screen says so instead of waiting for ever
        Screens.tap(screen.findViewById(R.id.purchase));
        Screens.waitFor("the restore to end", () -> dialogTexts().contains(screen.getString(R.string.purchase_error)));
        ShadowDialog.getLatestDialog().dismiss();

        // a pending purchase (not paid yet) is no purchase: nothing uploaded, no endless progress
        buy(screen, "premium_month", 4);
        // Waits until the progress dialog is gone, so a pending purchase must not leave it
        // showing.
        Screens.waitFor("the pending purchase handled", () -> !ShadowDialog.getLatestDialog().isShowing());

        assertTrue(server.accounts().receipts(device()).isEmpty());
        assertFalse(server.accounts().isSubscriptionActive(device()));
        assertFalse(SubscriptionManager.isSubscriptionActive(screen));
        assertFalse(screen.isFinishing());
        assertFalse(readerHtml(1002).contains("Odstavec 4 článku 1002"));
        // An empty counter means the gallery opened on its lock page.
        assertEquals("", galleryCounter(2001)); // the lock page
    }

    @Test
    public void purchaseIsUploadedAndOpensThePaywalls() throws Exception {
        Activity main = Screens.open(Screens.launcher());
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.actionLogin, 0);
        SignIn.follow(main);
        Screens.waitFor("the user signed in", LoginSdk::isLoggedIn);
        Activity screen = openFromDrawer(main);

        Screens.tap(Screens.withText(screen.getWindow().getDecorView(), "Předplatit"));
        assertTrue(dialogTexts().contains(screen.getString(R.string.purchase_confirm_headline)));
        // The log is cleared and made verbose for the billing tag, so the message awaited below
        // can only come from this purchase attempt.
        ShadowLog.clear();
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Screens.waitFor("the billing library's answer", () -> ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(log -> log.msg.equals("Billing service unavailable on device.")));

        // the test's own purchase, as Play would hand it on after the purchase flow
        buy(screen, "premium_month", 0);
        // The screen closes with RESULT_OK once the purchase has been handled.
        Screens.waitFor("the purchase screen to close", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Exactly one receipt for this device, with the product id and store the app sent.
        List<AccountData.Receipt> receipts = server.accounts().receipts(device());
        assertEquals(1, receipts.size());
        assertEquals("premium_month", receipts.get(0).productId());
        assertEquals("auto", receipts.get(0).store);
        assertTrue(server.accounts().isSubscriptionActive(device()));
        assertTrue(SubscriptionManager.isSubscriptionActive(screen));
        // Paragraph 4 of article 1002 and the full gallery counter are only shown with an active
        // subscription.
        assertTrue(readerHtml(1002).contains("Odstavec 4 článku 1002"));
        assertEquals("1/3", galleryCounter(2001));
    }

    private static Activity openFromDrawer(Activity main) {
        View header = ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0);
        Screens.tap(header.findViewById(R.id.actionSubscriptionButton));
        Activity screen = Screens.next(main);
        // The message names the activity actually opened if it is not the purchase screen.
        assertTrue(String.valueOf(screen), screen instanceof PurchaseActivity);
        return screen;
    }

    /** A purchase in Play's form, handed to the app's listener of the billing library. */
    static void buy(Activity screen, String productId, int purchaseState) throws Exception {
        // purchaseState is placed as given and the token comes from the product id, so
        // "premium_month" gives "token-premium_month"; the time is now, and the purchase is not
        // acknowledged yet.
        String json = "{\"orderId\":\"GPA.0001\",\"packageName\":\"cz.dornetix.auto\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token-" + productId + "\",\"autoRenewing\":true,\"acknowledged\":false}";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The same static listener the app uses, reached through the screen, receives an OK result
        // with this single purchase.
        ReceiptSyncManager.getInstanceForActivity(screen).onPurchasesUpdated(ok, List.of(new Purchase(json, "signature")));
    }

    /** The HTML the reader shows for the article opened by its link. */
    private static String readerHtml(int id) {
        Activity reader = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://clanek/" + id + "/"))));
        String[] html = {""};
        // Waits until some WebView holds a body with its first paragraph, so a missing later
        // paragraph means it was withheld, not still loading.
        Screens.waitFor("the article body", () -> (html[0] = webHtml(reader.getWindow().getDecorView())).contains("Odstavec 1"));
        return html[0];
    }

    /** The page counter of the gallery opened from the photo strip of the article. */
    private static String galleryCounter(int id) {
        Activity reader = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://clanek/" + id + "/"))));
        // the strip is in the article's header row, there only once the article is laid out
        View[] strip = {null};
        // The assignment inside the condition keeps the found slot for the tap below.
        Screens.waitFor("the photo strip", () -> (strip[0] = reader.findViewById(R.id.slot0)) != null && strip[0].isShown());
        Screens.tap(strip[0]);
        Activity gallery = Screens.next(reader);
        Screens.waitFor("the gallery", () -> gallery.findViewById(R.id.pager).isShown());
        return ((TextView) gallery.findViewById(R.id.text_pages)).getText().toString();
    }

    private static String webHtml(View view) {
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            return data == null ? "" : data.data;
        }
        StringBuilder out = new StringBuilder();
        // Walks the tree depth-first and joins the last loaded HTML of every WebView; other leaf
        // views and WebViews with nothing loaded add "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(webHtml(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog has been shown or the latest one is dismissed, so callers can use
        // contains without a null check.
        return dialog != null && dialog.isShowing() ? Screens.texts(dialog.getWindow().getDecorView()) : List.of();
    }

    private static String device() {
        // Receipts and subscription state on the server are looked up by this device id.
        return AppUtils.getDeviceId(Screens.app());
    }
}
