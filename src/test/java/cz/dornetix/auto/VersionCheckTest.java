/*
 * Tests what MainActivity does once its version check has been answered: a forced update screen,
 * an optional update, a support prompt, and the rating sheets. Each test edits the server's
 * version answer or the stored rating state before startMain, which waits for
 * MainActivity.isRestored. The rating tests rely on a wait of five days plus seven per postponing,
 * counted from the stored shown time. clickInSheet taps inside the latest dialog and idles the
 * looper so the next sheet or started activity appears.
 */
package cz.dornetix.auto;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.article.AppSettings;
import app.home.UpdateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the version check of a fresh start, the update screen, the support prompt and the rating sheets. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    private final StubServer server = StubServer.start();

    @Before
    public void returningUser() {
        // Every test starts past onboarding, so the launcher opens MainActivity directly.
        AppSettings.setIntroState(2, Screens.app());
    }

    /** The launcher start of a returning user, once its version check has been answered. */
    static MainActivity startMain(Intent intent) {
        MainActivity main = (MainActivity) Screens.open(intent);
        // isRestored serves as the sign that the version check has been answered.
        Screens.waitFor("the version check", () -> MainActivity.isRestored(main));
        return main;
    }

    private static View root(MainActivity main) {
        return main.getWindow().getDecorView();
    }

    @Test
    public void forcedUpdateShowsTheServersTextsAndLink() {
        // A minimum of 52, which the test expects to be above the installed version, forces the
        // update screen carrying the server's texts.
        server.accounts().version().put("minimum", 52);
        server.accounts().version().put("required", Map.of("header", "Nutně aktualizujte",
                "text", "Stará verze.", "button", "Stáhnout", "link", "https://www.publisher.example/app"));
        MainActivity main = startMain(Screens.launcher());

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof UpdateFragment);
        assertNotNull(Screens.withText(root(main), "Stará verze."));
        Screens.tap(Screens.withText(root(main), "Stáhnout"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.publisher.example/app", opened.getDataString());
        // The session extra shows the link opened in a Custom Tab rather than through a plain
        // VIEW.
        assertTrue(opened.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void optionalUpdateKeepsItsOwnTextsAndOpensTheStore() {
        // Only a newer latest and no minimum: an optional update.
        server.accounts().version().put("latest", 52);
        MainActivity main = startMain(Screens.launcher());

        assertNotNull(Screens.withText(root(main), main.getString(R.string.update_title)));
        // The optional screen uses only the app's own strings, so this text must not appear.
        assertNull(Screens.withText(root(main), "K dispozici je nová verze s opravami a novinkami."));
        Screens.tap(Screens.withText(root(main), main.getString(R.string.update_button)));
        assertEquals("market://details?id=cz.dornetix.auto", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportPromptWhenUpToDate() {
        server.accounts().version().put("support", true);
        MainActivity main = startMain(Screens.launcher());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.withText(dialog.getWindow().getDecorView(), main.getString(R.string.dialog_new_support)));
        Screens.tap(Screens.withText(dialog.getWindow().getDecorView(), main.getString(R.string.action_open_app)));
        // The store link is posted after the tap, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=cz.dornetix.auto", shadowOf(main).getNextStartedActivity().getDataString());
        // The prompt shows over an empty container, with no update fragment.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer));
    }

    @Test
    public void firstCheckOnlyRecordsTheTime() {
        startMain(Screens.launcher());

        assertNull(ShadowDialog.getLatestDialog());
        // With no stored time, the first check shows nothing and only stores a time within the
        // last day.
        assertTrue(AppSettings.getRatingShownTime(Screens.app()) > System.currentTimeMillis() - DAY);
    }

    @Test
    public void sheetWaitsFiveDaysPlusAWeekPerPostponing() {
        // Counter 1 means a wait of 5 + 7 = 12 days; 11 days is short of that, so no sheet appears
        // and the stored time stays unchanged.
        long shown = System.currentTimeMillis() - 11 * DAY;
        AppSettings.setRatingCounter(1, Screens.app());
        AppSettings.setRatingShownTime(shown, Screens.app());
        startMain(Screens.launcher());

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(shown, AppSettings.getRatingShownTime(Screens.app()));
    }

    @Test
    public void positiveRatingOpensTheStoreAndStopsTheSheets() {
        AppSettings.setRatingCounter(1, Screens.app());
        // Counter 1 and 12 days ago exactly reaches the 12-day wait, so the sheet shows.
        AppSettings.setRatingShownTime(System.currentTimeMillis() - 12 * DAY, Screens.app());
        MainActivity main = startMain(Screens.launcher());

        // Yes on both sheets in a row ends with a counter of 12 and the store opened.
        clickInSheet(R.id.actionRateYes);
        clickInSheet(R.id.actionRateYes);
        assertEquals(12, AppSettings.getRatingCounter(Screens.app()));
        assertEquals("market://details?id=cz.dornetix.auto", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void negativeRatingWritesToSupport() {
        // With no counter stored, the wait is 5 + 0 days, so 5 days ago is due.
        AppSettings.setRatingShownTime(System.currentTimeMillis() - 5 * DAY, Screens.app());
        MainActivity main = startMain(Screens.launcher());

        clickInSheet(R.id.actionRateNo);
        clickInSheet(R.id.actionRateYes);
        assertEquals(4, AppSettings.getRatingCounter(Screens.app()));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser carries the SENDTO intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void laterPostponesByOne() {
        AppSettings.setRatingShownTime(System.currentTimeMillis() - 5 * DAY, Screens.app());
        startMain(Screens.launcher());

        // Later raises the counter from 0 to 1, so the next wait grows to 12 days.
        clickInSheet(R.id.actionRateLater);
        assertEquals(1, AppSettings.getRatingCounter(Screens.app()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Fails unless the latest dialog is showing, then taps the view with the given id and runs the
     * work that was posted.
     */
    private static void clickInSheet(int id) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        Screens.tap(sheet.findViewById(id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
