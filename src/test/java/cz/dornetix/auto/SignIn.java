package cz.dornetix.auto;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import cz.dornetix.login.LoginActivity;
import cz.dornetix.login.LoginSdk;

import net.openid.appauth.AuthorizationManagementActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in that the app's login starts, as a device with a browser runs it: the login screen,
 * AppAuth's authorization activity, the stand-in's authorization endpoint in place of the browser
 * page, and the redirect back into the app.
 */
final class SignIn {

    private SignIn() {
    }

    /**
     * A device id and a browser, which the login needs, and the login library as a new process has
     * it: its singleton, which the JVM keeps from test to test, starts again from this test's state.
     */
    static void prepareDevice() throws ReflectiveOperationException {
        Field instance = Class.forName("cz.dornetix.login.CNCLogin").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LoginSdk.init((Application) Screens.app(), false);
        Settings.Secure.putString(Screens.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ShadowPackageManager pm = shadowOf(Screens.app().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = browser.getPackageName();
        info.signatures = new Signature[]{new Signature("00")};
        pm.installPackage(info);
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** Completes the login that the given activity has just started; the user is then signed in. */
    static void complete(Activity from) {
        Intent started;
        do {
            started = shadowOf(from).getNextStartedActivity();
        } while (started.getComponent() == null
                || !started.getComponent().getClassName().equals(LoginActivity.class.getName()));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started).setup();
        ShadowActivity.IntentForResult[] auth = {null};
        Screens.waitFor("the authorization request", () -> {
            ShadowActivity.IntentForResult request = shadowOf(login.get()).getNextStartedActivityForResult();
            if (request != null && request.requestCode == 101) {
                auth[0] = request;
            }
            return auth[0] != null;
        });
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, auth[0].intent).setup();
        login.pause().stop();
        Intent page = shadowOf(management.get()).getNextStartedActivity();
        String redirect = StubServer.start().fetch("GET", page.getDataString(), Map.of(), null).headers.get("Location");
        Activity receiver = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        management.pause().stop().newIntent(shadowOf(receiver).getNextStartedActivity()).restart().start().resume();
        shadowOf(login.get()).receiveResult(auth[0].intent,
                shadowOf(management.get()).getResultCode(), shadowOf(management.get()).getResultIntent());
        login.restart().start().resume();
        Screens.waitFor("the sign-in", LoginSdk::isLoggedIn);
    }
}
