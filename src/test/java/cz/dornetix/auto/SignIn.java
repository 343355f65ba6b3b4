/*
 * Drives an AppAuth sign-in under Robolectric with no real browser and no second process.
 * prepareDevice has to run first: it stores the ANDROID_ID and registers a package whose activity
 * answers http and https VIEW intents, so the authorization page resolves. follow then builds each
 * activity the chain starts and moves it through the lifecycle states Android would. browse
 * fetches the authorization URL from StubServer and turns its 302 Location into the VIEW intent
 * the redirect receiver gets. restartLoginLibrary resets the login library's singletons by
 * reflection, so a test sees the library as a fresh process would.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import cz.dornetix.login.LoginSdk;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of a sign-in that are not the app's, for the start runner and the tests: the
 * device (an ANDROID_ID, and a browser app, without which AppAuth opens no authorization page)
 * and the browser (it opens the authorization page on the stand-in, whose login user is signed
 * in, and hands its redirect back to the app as a VIEW link).
 */
public final class SignIn {

    /**
     * Only static helpers, so no instances.
     */
    private SignIn() {
    }

    /** The device's ANDROID_ID (LoginActivity checks its request against it) and a browser app. */
    public static void prepareDevice() {
        Settings.Secure.putString(Screens.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d0a2b3c4d5e6f");
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1";
        browser.signatures = new Signature[]{new Signature("0102")};
        ShadowPackageManager pm = shadowOf(Screens.app().getPackageManager());
        pm.installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, "org.example.browser.Browser");
        // addIntentFilterForActivity needs the component registered before a filter can be
        // attached to it.
        pm.addActivityIfNotPresent(component);
        // Both categories and both schemes, so this activity matches the implicit queries made for
        // web links.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Follows the sign-in that the activity has just started to its end, as Android and the
     * browser would: LoginActivity sends the authorization request through AppAuth's activity,
     * the browser opens it and follows the stand-in's redirect back to the app's redirect
     * receiver, AppAuth's activity hands the response back to LoginActivity, which finishes
     * once the user is signed in, or shows an error dialog.
     */
    public static Activity follow(Activity from) {
        // The activity that from has just started is the sign-in screen; setup runs create, start
        // and resume on it.
        ActivityController<?> login = controller(shadowOf(from).getNextStartedActivity()).setup();
        // A one-slot array, because the lambda below can only write through an effectively final
        // holder.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The request may be built after resume, so waitFor polls until a startActivityForResult
        // has been recorded.
        Screens.waitFor("the authorization request",
                () -> (request[0] = shadowOf(login.get()).getNextStartedActivityForResult()) != null);
        // The caller pauses before the started activity comes up, as on a device.
        login.pause();
        ActivityController<?> authorization = controller(request[0].intent).setup();
        // The authorization activity's first start is the browser intent for the page; it is only
        // read here and is never built as an activity.
        Intent page = shadowOf(authorization.get()).getNextStartedActivity();
        authorization.pause().stop();
        login.stop();
        // browse answers with the redirect link, and controller resolves that link to the app's
        // redirect receiver, which on setup starts an intent back at the authorization activity.
        ActivityController<?> receiver = controller(browse(page)).setup();
        // The authorization activity is still alive, so the intent arrives through newIntent;
        // restart and resume let it process the response and set its result.
        authorization.newIntent(shadowOf(receiver.get()).getNextStartedActivity()).restart().resume();
        receiver.pause().stop().destroy();
        ShadowActivity result = shadowOf(authorization.get());
        // The original request intent is passed back so the shadow can match it to its request
        // code.
        shadowOf(login.get()).receiveResult(request[0].intent, result.getResultCode(), result.getResultIntent());
        authorization.pause().stop().destroy();
        // The result is delivered before onResume, in the same order as onActivityResult on a
        // device.
        login.restart().resume();
        // Two endings count: the screen finishing after sign-in, or an AlertDialog showing an
        // error.
        Screens.waitFor("the sign-in to end", () -> login.get().isFinishing()
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Torn down only on success; after an error it stays open so the caller can read the
        // dialog.
        if (login.get().isFinishing()) {
            login.pause().stop().destroy();
        }
        return login.get();
    }

    /**
     * The login library as a new process has it (the JVM keeps its singletons from test to test):
     * App.onCreate's init and listener on fresh singletons, which read this test's stored state.
     */
    @SuppressWarnings("unchecked")
    public static void restartLoginLibrary() throws ReflectiveOperationException {
        Application app = (Application) Screens.app();
        // The old CNCLogin instance is registered as a lifecycle callback, so it is unregistered
        // before being dropped; otherwise it would keep receiving activity events next to the new
        // one.
        Field instance = Class.forName("cz.dornetix.login.CNCLogin").getDeclaredField("instance");
        instance.setAccessible(true);
        app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) instance.get(null));
        instance.set(null, null);
        Field store = Class.forName("cz.dornetix.login.AuthStateStore").getDeclaredField("instance");
        store.setAccessible(true);
        ((AtomicReference<WeakReference<?>>) store.get(null)).set(new WeakReference<>(null));
        // Same order as App.onCreate: init first, then App itself added as listener.
        LoginSdk.init(app, false);
        LoginSdk.addListener((App) app);
    }

    /** The browser: opens the page on the stand-in and gives back the VIEW link it redirects to. */
    private static Intent browse(Intent page) {
        // The page is fetched from the server directly, with no headers and no body.
        Response answer = StubServer.start().fetch("GET", page.getDataString(), Map.of(), null);
        // The response body is the failure message, so a wrong status shows what the server
        // answered.
        assertEquals(new String(answer.body), 302, answer.status);
        // BROWSABLE is added because the redirect is a link a browser hands on.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(answer.headers.get("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * Resolves the intent through the package manager, makes it explicit with the resolved class,
     * and builds a controller for that class; an unknown class fails the test through an
     * AssertionError.
     */
    private static ActivityController<?> controller(Intent intent) {
        ResolveInfo target = Screens.app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(Screens.app(), target.activityInfo.name);
        try {
            return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
