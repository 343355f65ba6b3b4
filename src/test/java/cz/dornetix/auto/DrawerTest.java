/*
 * Opens the main screen as a returning user, slides the navigation drawer open and taps its
 * entries by their visible text. Each test checks which activity or intent a tap starts, how the
 * widget entry behaves with and without pin support, and how the subscription card looks once the
 * server holds a receipt. openDrawer must run before tap(), which looks inside the drawer on the
 * opened main screen. tap() climbs from the text to its clickable ancestor, runs pending
 * main-thread work and returns the next started activity.
 */
package cz.dornetix.auto;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.article.AppSettings;
import app.fetch.AppUtils;
import cz.dornetix.auto.widget.WidgetProvider;
import cz.dornetix.login.LoginActivity;
import cz.dornetix.login.NoUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the drawer's items, footer links and subscription card, tapped on the open drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DrawerTest {

    /**
     * A new server for each test instance, so a receipt recorded in one test is not seen by the
     * others.
     */
    private final StubServer server = StubServer.start();
    private MainActivity main;

    @Before
    public void returningUser() {
        AppSettings.setIntroState(2, Screens.app());
        // Now is stored as the rating prompt's shown time before the main screen starts.
        AppSettings.setRatingShownTime(System.currentTimeMillis(), Screens.app());
        SignIn.prepareDevice();
        // Nobody is signed in, so the drawer offers the login entry.
        NoUser.reset();
    }

    private void openDrawer() {
        // The main screen is started from the launcher intent through VersionCheckTest's helper.
        main = VersionCheckTest.startMain(Screens.launcher());
        // The home button opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = main.findViewById(R.id.navDraw);
        // Robolectric draws no frames: each step runs what a drawn frame runs for the slide.
        for (int frame = 0; frame < 20 && !drawer.isDrawerOpen(Gravity.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    /** Taps the view with the text. */
    private Intent tap(int textId) throws InterruptedException {
        // The text is searched for only inside the drawer. When it is missing, the assertion
        // message names that text.
        View item = Screens.withText(main.findViewById(R.id.navDraw), main.getString(textId));
        assertNotNull(main.getString(textId), item);
        // The text view may not be clickable itself, so the search climbs parents until it finds
        // one with a click listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        Screens.tap(item);
        // Idling runs the work the click posted, so any activity start has been recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void myAccountOpensInACustomTab() throws Exception {
        openDrawer();
        // The session extra shows the link was opened as a custom tab and not as a plain view
        // intent.
        Intent opened = tap(R.string.action_my_auto);
        assertEquals("https://account.example", opened.getDataString());
        assertTrue(opened.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void termsLinkOpensInACustomTab() throws Exception {
        openDrawer();
        Intent opened = tap(R.string.terms);
        assertEquals("https://www.publisher.example/podminky-uzivani", opened.getDataString());
        assertTrue(opened.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        openDrawer();
        // getNextStartedActivity consumes each intent it returns, so the four taps in a row each
        // see only their own start.
        assertEquals(SavedActivity.class.getName(), tap(R.string.action_saved).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tap(R.string.action_settings).getComponent().getClassName());
        assertEquals(PurchaseActivity.class.getName(), tap(R.string.action_subscribe).getComponent().getClassName());
        Intent login = tap(R.string.action_login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is actually opened and finished, and the looper is idled so it has
        // closed before the test ends.
        Screens.open(login).finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void introOpensOnlyWithNotificationsOn() throws Exception {
        openDrawer();
        assertEquals(IntroActivity.class.getName(), tap(R.string.action_intro).getComponent().getClassName());
        // With notifications off, the same entry opens the system notification settings instead of
        // the intro.
        AppSettings.setNotificationsEnabled(false, main);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tap(R.string.action_intro).getAction());
    }

    @Test
    public void feedbackMailCarriesTheDeviceAndSubscription() throws Exception {
        openDrawer();
        Intent chooser = tap(R.string.action_feedback);
        // Feedback goes through a chooser whose wrapped intent is the mail itself.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(main.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // No receipt was recorded in this test, so the subscription line reads "Ne", and the
        // device line carries the same id the app computes.
        assertTrue(body, body.contains("Zařízení: " + AppUtils.getDeviceId(main) + "\n"));
        assertTrue(body, body.contains("Předplatné: Ne\n"));
    }

    @Test
    public void widgetIsPinnedWhereTheLauncherCan() throws Exception {
        openDrawer();
        AppWidgetManager manager = AppWidgetManager.getInstance(main);
        // With pin support on, one widget id exists for the provider after the tap, and bit 1 of
        // the settings is no longer clear.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        tap(R.string.action_widget);
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(main, WidgetProvider.class)).length);
        assertFalse(AppSettings.isBitClear(1, main));
    }

    @Test
    public void widgetHintWhereTheLauncherCannotPin() throws Exception {
        openDrawer();
        // Without pin support, a dialog is shown instead, and its actionRateLater button closes
        // it.
        shadowOf(AppWidgetManager.getInstance(main)).setRequestPinAppWidgetSupported(false);
        tap(R.string.action_widget);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.actionRateLater));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void subscriptionCardShowsTheServersSubscription() throws Exception {
        // The receipt is recorded under the device id and "auto" before the drawer opens, so the
        // main screen finds it when it loads the subscription.
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("orderId", "GPA.1");
        purchase.put("packageName", "cz.dornetix.auto");
        purchase.put("productId", "premium_month");
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("purchaseToken", "t1");
        purchase.put("autoRenewing", true);
        server.accounts().recordReceipt(AppUtils.getDeviceId(Screens.app()), "auto", purchase);
        openDrawer();
        // The card appears only after the server answers. Once it shows, the subscribe button is
        // gone.
        Screens.waitFor("the subscription card", () -> main.findViewById(R.id.subCardLayer).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) main.findViewById(R.id.subTitleView)).getText().toString().startsWith("Předplatné: "));
        assertEquals(View.GONE, main.findViewById(R.id.actionSubscriptionButton).getVisibility());
    }
}
