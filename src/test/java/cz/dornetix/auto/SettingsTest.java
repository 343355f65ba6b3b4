/*
 * Drives the settings screen on a 1000 dp tall screen. The tests pick choices from list dialogs,
 * move the font slider, switch notifications against the stub server, measure and clear the cache,
 * unlock developer mode and register a signed-in account. AppCompat's delegate list is cleared
 * before each test, and after it every open activity is closed and NoUser reset, since both
 * persist across tests. row, pick, answer and dialogText find rows, choices and dialog buttons by
 * their visible text.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.article.AppSettings;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.slider.Slider;

import cz.dornetix.login.LoginSdk;
import cz.dornetix.login.NoUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the settings screen, each row kept under the key its readers use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsTest {

    @Test
    public void darkThemeChosenInTheSettingsTurnsNightModeOn() {
        AppSettings.setIntroState(2, Screens.app());
        Activity main = Screens.open(Screens.launcher());
        NavigationView drawer = main.findViewById(R.id.navigationView);
        // The drawer's menu action starts settings, and Screens.next opens the intent it started.
        drawer.getMenu().performIdentifierAction(R.id.actionSettings, 0);
        Activity settings = Screens.next(main);
        pick(settings, "Vzhled", "Tmavý");

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // AppCompat recreates its activities when the night mode changes, so the resumed
        // SettingsActivity is looked up rather than reusing the one held in settings.
        Activity shown = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof SettingsActivity).findFirst().get();
        // Masking uiMode keeps only its night bits.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, shown.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertNotNull(Screens.withText(shown.findViewById(R.id.container), "Tmavý"));
    }

    @Test
    public void systemThemeHoldsAfterRestartAndOnlyAnUpdateDefaultsToDark() {
        // An update from version 50, whose users had no theme stored: dark once.
        AppSettings.setVersionCode(50, Screens.app());
        // Version code 50 stored before the restart: the test expects theme mode 2 after it.
        restart();
        assertEquals(2, AppSettings.getThemeMode(Screens.app()));
        // This version's start stores its code; the user then picks the system's theme.
        AppSettings.setVersionCode(51, Screens.app());
        // The settings screen is built directly, without the main screen.
        pick(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Vzhled", "Podle systému");
        restart();
        // 0 is the stored value for the system's theme, matched by MODE_NIGHT_FOLLOW_SYSTEM.
        assertEquals(0, AppSettings.getThemeMode(Screens.app()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void fontSizeStepIsShownInThePreviewAndReadByTheReader() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView preview = settings.findViewById(R.id.preview);
        float normal = preview.getTextSize();
        ((Slider) settings.findViewById(R.id.slider)).setValue(4);
        // Slider value 4 is the step the test expects to scale text by 1.3. The 1-pixel tolerance
        // absorbs rounding.
        assertEquals(normal * 1.3f, preview.getTextSize(), 1f);

        AppSettings.setIntroState(2, Screens.app());
        // A deep link for article 1001. The main screen starts the reader as a separate activity.
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://clanek/1001/")));
        Intent[] started = {null};
        // The one-element array keeps the intent captured in the lambda.
        Screens.waitFor("the reader", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        Activity reader = Screens.open(started[0]);
        Screens.waitFor("the article", () -> reader.findViewById(R.id.article_title) != null);
        TextView title = reader.findViewById(R.id.article_title);
        // The heading dimension times the same 1.3 shows that the reader uses the stored step.
        assertEquals(reader.getResources().getDimension(R.dimen.font_size_heading) * 1.3f, title.getTextSize(), 1f);
    }

    @Test
    public void notificationSwitchSyncsPushAndSendsToSystemSettingsWhenTheyAreOff() {
        StubServer server = StubServer.start();
        AppSettings.setPushToken("push-token-1", Screens.app());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        View notifications = row(settings, "Upozornění");

        // The first tap turns push off and the second turns it on, registering the stored token.
        // The third removes it from the server.
        Screens.tap(notifications);
        assertFalse(AppSettings.isNotificationsEnabled(settings));
        Screens.tap(notifications);
        Screens.waitFor("the token registered", () -> server.accounts().pushTokens().containsKey("push-token-1")
                && AppSettings.isPushSubscribed(settings));
        Screens.tap(notifications);
        Screens.waitFor("the token deleted", () -> !server.accounts().pushTokens().containsKey("push-token-1"));

        // Notifications off in the system: the dialog offers its settings; on return with them
        // allowed, push is on again.
        NotificationManager manager = settings.getSystemService(NotificationManager.class);
        // With the system's notifications off, the tap leaves the setting off and shows a dialog.
        shadowOf(manager).setNotificationsEnabled(false);
        Screens.tap(notifications);
        assertFalse(AppSettings.isNotificationsEnabled(settings));
        assertTrue(dialogText("Upozornění jsou vypnutá v nastavení systému."));
        answer("Nastavení");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // Stop, restart and resume mirror leaving for the system's settings and coming back. The
        // setting is checked right after the resume.
        controller.pause().stop();
        shadowOf(manager).setNotificationsEnabled(true);
        controller.restart().resume();
        assertTrue(AppSettings.isNotificationsEnabled(settings));
        Screens.waitFor("the token registered again", () -> server.accounts().pushTokens().containsKey("push-token-1"));
    }

    @Test
    public void cacheSizeIsMeasuredAndClearedByATap() throws Exception {
        File file = new File(Screens.app().getCacheDir(), "cached");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 3 × 1024 × 1024 = 3 145 728 bytes, which the row is expected to show as 3.0 MB.
            out.write(new byte[3 * 1024 * 1024]);
        }
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View cache = row(settings, "Smazat mezipaměť");
        // Polled, since the size shows up only after setup.
        Screens.waitFor("the size", () -> Screens.withText(cache, "Smazat mezipaměť (3.0 MB)") != null);
        Screens.tap(cache);
        Screens.waitFor("the cache cleared", () -> Screens.withText(cache, "Smazat mezipaměť (0 MB)") != null);
        assertFalse(file.exists());
    }

    @Test
    public void eightTapsWhileHoldingTheVersionRowToggleDeveloperMode() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View version = row(settings, "Verze");
        View cap = settings.findViewById(R.id.top_cap);
        // Eight taps on the top cap, with the version row not held, leave developer mode off.
        for (int i = 0; i < 8; i++) {
            Screens.tap(cap);
        }
        assertFalse(AppSettings.isDeveloperMode(settings));

        // An ACTION_DOWN with no ACTION_UP keeps the version row held. Seven taps leave the mode
        // off; the eighth turns it on.
        version.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < 7; i++) {
            Screens.tap(cap);
        }
        assertFalse(AppSettings.isDeveloperMode(settings));
        Screens.tap(cap);
        assertTrue(AppSettings.isDeveloperMode(settings));
        Screens.waitFor("the DEV mark", () -> Screens.withText(settings.findViewById(R.id.container), "Verze 3.0.1 (51) DEV") != null);
        // Releases the hold. The tap on the row that follows must start no activity.
        version.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Screens.tap(version);
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void accountRowRegistersTheSignedInUserOnceThenFindsItExists() throws Exception {
        StubServer server = StubServer.start();
        // The device and the login library are prepared before the screen is built.
        SignIn.prepareDevice();
        SignIn.restartLoginLibrary();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View account = row(settings, "Účet");
        // Signed out, the account row's dialog offers sign-in. SignIn.follow then takes the flow
        // started from settings to its end.
        Screens.tap(account);
        answer("Přihlásit se");
        SignIn.follow(settings);
        Screens.waitFor("the user signed in", LoginSdk::isLoggedIn);

        // Signed in, the dialog offers to continue. The first tap registers u1001 on the server,
        // and the second is told the account exists.
        Screens.tap(account);
        answer("Pokračovat");
        Screens.waitFor("the answer", () -> dialogText("Registrace proběhla."));
        assertTrue(server.accounts().isRegistered("u1001"));
        Screens.tap(account);
        answer("Pokračovat");
        Screens.waitFor("the answer", () -> dialogText("Účet už existuje."));
    }

    @Before
    public void forgetEarlierScreens() throws Exception {
        Screens.forgetEarlierActivities();
    }

    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
        NoUser.reset();
    }

    /** Restarts the app's process state as a new start does: the Application's onCreate. */
    private static void restart() {
        ((App) Screens.app()).onCreate();
    }

    /** The settings row with the given title. */
    private static View row(Activity settings, String title) {
        RecyclerView list = settings.findViewById(androidx.preference.R.id.recycler_view);
        View row = Screens.withText(list, title);
        // Climbs from the title text to the list's direct child. A title not on screen makes
        // withText return null, and this loop then throws.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static void pick(Activity settings, String title, String choice) {
        Screens.tap(row(settings, title));
        // Polls until ShadowDialog has a latest dialog to use.
        Screens.waitFor("the choices", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice's index among the list's visible texts is the position clicked. A missing
        // choice gives -1.
        shadowOf(dialog.getListView()).performItemClick(Screens.texts(dialog.getListView()).indexOf(choice));
        // The always-true condition just idles the main looper once, so work posted by the click
        // runs.
        Screens.waitFor("the choice applied", () -> true);
    }

    private static void answer(String button) {
        // The dialog may appear after later main-thread work, so the wait lasts until it is
        // showing and has the button.
        Screens.waitFor("the dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && Screens.withText(dialog.getWindow().getDecorView(), button) != null;
        });
        Screens.tap(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
        Screens.waitFor("the answer taken", () -> true);
    }

    /**
     * Looks only at the most recent dialog, and only while it is showing.
     */
    private static boolean dialogText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Screens.withText(dialog.getWindow().getDecorView(), text) != null;
    }
}
