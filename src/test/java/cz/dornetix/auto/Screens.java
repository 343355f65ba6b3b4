/*
 * Helpers that drive Robolectric activities the way a user and the system would. open resolves an
 * intent against the manifest and builds the activity through its full start; next follows
 * whatever an activity started. tap, pull, frames, waitFor and settle feed input and move the main
 * thread on, while texts and withText search the visible text views. Two static states outlive a
 * test and are reset here: the tap guard's last action time, and AppCompat's list of activity
 * delegates. Tests call closeAll after each test and forgetEarlierActivities before it so neither
 * leaks into the next.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.article.AppSettings;
import app.article.UiHelper;
import app.home.HomeFragment;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens the way Android does, for the start runner and the tests. */
public final class Screens {

    private Screens() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent of the manifest, as the home screen sends it. */
    public static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Starts the activity of the app that the manifest names for the intent, as Android delivers
     * it (created, started, resumed, visible), or null where the intent leaves the app.
     */
    public static Activity open(Intent intent) {
        ResolveInfo target = app().getPackageManager().resolveActivity(intent, 0);
        // Null when no activity matches the intent or the match is in another package, as for a
        // web link.
        if (target == null || !app().getPackageName().equals(target.activityInfo.packageName)) {
            return null;
        }
        // Makes the intent explicit, so the activity built below gets the component it resolved
        // to.
        intent.setClassName(app(), target.activityInfo.name);
        allowTap(); // an opened screen often starts the next one through the tap guard
        try {
            // The class is loaded by the resolved name. setup runs create, start, postCreate and
            // resume, and makes the window visible.
            return Robolectric.buildActivity(
                    Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen as a returning user (onboarding done) starts it, once it shows its tabs. */
    public static MainActivity main() {
        AppSettings.setIntroState(2, app());
        MainActivity main = (MainActivity) open(launcher());
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // The tabs arrive after start-up work. More than one tab means they have loaded.
        waitFor("the tabs", () -> tabs.getTabCount() > 1);
        return main;
    }

    /** The list of the main screen's home tab. */
    public static RecyclerView homeList(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                return fragment.requireView().findViewById(R.id.recyclerView);
            }
        }
        // Null when no HomeFragment is attached yet.
        return null;
    }

    /** The kinds (the adapter's view types) of the list's rows, in order. */
    public static List<Integer> kinds(RecyclerView list) {
        List<Integer> kinds = new ArrayList<>();
        // Reads the adapter rather than the laid-out views, so rows that are off screen are
        // counted too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            kinds.add(list.getAdapter().getItemViewType(i));
        }
        return kinds;
    }

    /** Scrolls the list to the row and returns its holder. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 20 ms on the main looper lets a layout pass place the row. The holder is null if the row
        // is still not bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Pulls the list down by a finger drag, as a user asks for a refresh. */
    public static void pull(SwipeRefreshLayout layout) {
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Steps of 40 dp: the finger goes down at 40 dp, moves nine times 10 ms apart to 400 dp,
        // and lifts at 120 ms.
        float step = layout.getResources().getDisplayMetrics().density * 40;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, step, 0));
        for (int i = 2; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, step * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, step * 10, 0));
        // One second of main-thread time covers the spinner's animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs a view's animation without calling the view's onAnimationEnd, where
        // the spinner hands the refresh on to the list's listener: call it as Android would.
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Matched by its simple class name and called by reflection.
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    /** Lets time pass on the main thread with a frame drawn every 16 ms, so scrolling views move on. */
    public static void frames(View view, int millis) {
        View root = view.getRootView();
        // An off-screen bitmap the size of the root, so each draw runs the views' drawing code.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // For example, 100 ms draws seven frames, at times 0, 16, 32, 48, 64, 80 and 96.
        for (int time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Opens the next activity that the given one started, or null if it started none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Also null when the started intent leaves the app, since open returns null then.
        return intent == null ? null : open(intent);
    }

    /**
     * Closes every activity still open, as Android does when the task is closed (paused, stopped,
     * destroyed), so that none of them outlives the test in the static state of libraries that
     * span tests (AppCompat's list of activities for the night mode, the app's listeners).
     */
    public static void closeAll() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // The steps follow lifecycle order: resumed and started activities are paused, paused ones
        // stopped, then created and stopped ones destroyed. Each stage is read from the monitor
        // only after the previous step has run.
        monitor.getActivitiesInStage(Stage.RESUMED).forEach(instrumentation::callActivityOnPause);
        monitor.getActivitiesInStage(Stage.STARTED).forEach(instrumentation::callActivityOnPause);
        monitor.getActivitiesInStage(Stage.PAUSED).forEach(instrumentation::callActivityOnStop);
        monitor.getActivitiesInStage(Stage.CREATED).forEach(instrumentation::callActivityOnDestroy);
        monitor.getActivitiesInStage(Stage.STOPPED).forEach(instrumentation::callActivityOnDestroy);
    }

    /**
     * Forgets the activities that earlier tests left open, as a new process would: AppCompat keeps
     * every activity's delegate in a static list that spans tests, and recreates each of them
     * when the night mode changes.
     */
    public static void forgetEarlierActivities() throws ReflectiveOperationException {
        // Reaches a private static field of AppCompat by name. If the library renames it, this
        // throws NoSuchFieldException.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /**
     * A user's tap. The app ignores a tap within a second of its last one
     * (UiHelper.isActionAllowed, a static that outlives a test); a user's taps are that far apart.
     */
    public static void tap(View view) {
        allowTap();
        view.performClick();
    }

    public static void allowTap() {
        // Zeroing the static time makes the next tap look a long time after the last one.
        ReflectionHelpers.setStaticField(UiHelper.class, "lastActionTime", 0L);
    }

    /** Runs the main thread (and waits for the app's background work) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 20-second limit on the wall clock. On timeout, fail throws with what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs every due main-thread task, so a condition met by posted work is
            // seen on the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 50 ms pause gives background threads time to post their results.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread until the texts on the screen have stayed the same for two seconds. */
    public static void settle(Activity activity) {
        // One-element arrays hold the state that the lambda changes between polls.
        List<String>[] last = new List[1];
        long[] since = {System.currentTimeMillis()};
        waitFor("the screen to settle", () -> {
            List<String> now = texts(activity.getWindow().getDecorView());
            // Any change restarts the two-second window. A screen that never stops changing runs
            // into waitFor's 20-second limit.
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 2000;
        });
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    /** The first visible view under root whose text is exactly the given text, or null. */
    public static TextView withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        // The collected texts are thrown away; only the views are kept.
        collect(root, new ArrayList<>(), found);
        for (TextView view : found) {
            // contentEquals compares the whole text, so a label that only contains the given text
            // does not match.
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts, List<TextView> views) {
        // Both INVISIBLE and GONE stop the walk, so a hidden parent hides children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become spaces, so a multi-line text compares as one line.
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
            if (views != null) {
                views.add((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, views);
            }
        }
    }
}
