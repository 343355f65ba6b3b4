/*
 * Robolectric tests of the onboarding pager: pages are turned with the next button, the
 * notification permission step is answered, and the finished intro's result and stored state are
 * checked. One test starts the launcher, follows the intro intent it sends, and then checks that a
 * second start sends none. The other builds the intro directly with the permission already granted
 * and finishes it by signing in. tap() moves the looper clock and draws frames, so each pager
 * scroll completes before the next check. The @After step closes every screen and calls
 * NoUser.reset(), so no sign-in carries over to the next test.
 */
package cz.dornetix.auto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import app.article.AppSettings;

import cz.dornetix.login.LoginSdk;
import cz.dornetix.login.NoUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the onboarding on the first start, its pages and buttons, and its state. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
        NoUser.reset();
    }

    @Test
    public void firstStartShowsTheIntroAndOnceFinishedTheNextStartSkipsIt() {
        Activity main = Screens.open(Screens.launcher());
        Activity intro = Screens.open(introStartedBy(main, true));
        ViewPager pager = intro.findViewById(R.id.pgr_pg);
        Button next = intro.findViewById(R.id.btn_next);
        Button skip = intro.findViewById(R.id.btn_skip);
        // Six pages. Taps 1 to 4 each move one page, and skip stays invisible before the last
        // page.
        assertEquals(6, pager.getAdapter().getCount());
        for (int page = 1; page <= 4; page++) {
            tap(next, intro);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.INVISIBLE, skip.getVisibility());

        // The fifth page asks for the notification permission and goes on once it is answered.
        tap(next, intro);
        // At page index 4 the next tap requests POST_NOTIFICATIONS alone and the pager stays put
        // until the request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertEquals(4, pager.getCurrentItem());
        // The answer is a denial, which must still let the intro go on.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // tap(null) only runs frames, so the denied answer alone is what moves the pager to the
        // last page.
        tap(null, intro);
        assertEquals(5, pager.getCurrentItem());
        assertEquals("Začít", next.getText().toString());
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Skip on the last page finishes the intro with RESULT_OK.
        tap(skip, intro);
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        Screens.closeAll();
        Activity again = Screens.open(Screens.launcher());
        Screens.settle(again);
        // With wait false, introStartedBy returns at once. Null shows the finished intro was
        // stored and not shown again on the next start.
        assertNull(introStartedBy(again, false));
    }

    @Test
    public void lastPageStartsTheLoginAndSigningInFinishesTheIntro() throws Exception {
        SignIn.prepareDevice();
        SignIn.restartLoginLibrary();
        // The permission is granted before the intro exists, so page five has nothing to ask.
        shadowOf((android.app.Application) Screens.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        // A freshly created intro has state 1; it must reach 2 once sign-in finishes it.
        assertEquals(1, AppSettings.getIntroState(intro));
        Button next = intro.findViewById(R.id.btn_next);
        // Five taps reach the last page; the sixth starts the login.
        for (int page = 1; page <= 6; page++) {
            tap(next, intro);
        }
        // Permission already granted: the fifth page asks nothing.
        assertNull(shadowOf(intro).getLastRequestedPermission());
        // The intro is paused while the sign-in runs and resumed after it. Only then are the
        // finish, the result and the state checked.
        controller.pause();
        SignIn.follow(intro);
        Screens.waitFor("the user signed in", LoginSdk::isLoggedIn);
        controller.resume();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(2, AppSettings.getIntroState(intro));
    }

    /** Taps the button (if any), then lets the screen draw its frames while the pager scrolls. */
    private static void tap(View button, Activity activity) {
        if (button != null) {
            Screens.tap(button);
        }
        // 40 frames of 16 ms, 640 ms of clock in all. Each is followed by a draw, which makes the
        // pager compute its scroll.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(new Canvas());
        }
    }

    /** The intent that started the intro from this activity, waiting for it if asked to. */
    private static Intent introStartedBy(Activity from, boolean wait) {
        // A one-element array, so the lambda can store what it finds.
        Intent[] intro = {null};
        Screens.waitFor("the intro", () -> {
            // Each poll drains every started intent and keeps the last one aimed at the intro, so
            // other started activities are consumed too. With wait false, the condition holds at
            // once and null means no intro was started.
            for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null
                        && started.getComponent().getClassName().equals(IntroActivity.class.getName())) {
                    intro[0] = started;
                }
            }
            return intro[0] != null || !wait;
        });
        return intro[0];
    }
}
