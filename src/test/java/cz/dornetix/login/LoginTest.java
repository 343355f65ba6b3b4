/*
 * Robolectric tests drive sign-in and sign-out through MainActivity's navigation drawer against a
 * StubServer that also plays the account server. They check the drawer text, LoginSdk's state, the
 * server's pairing of this device and the token grants the server saw. Before each test, the
 * device is prepared, the intro state is set and the login library is rebuilt through reflection
 * as a new process would have it, and only then is MainActivity set up. Library events pass
 * through the test's listener into a shared list that the tests poll with Screens.waitFor. signIn
 * empties that list, so later checks see only what followed.
 */
package cz.dornetix.login;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import app.article.AppSettings;
import app.fetch.AppUtils;

import com.google.android.material.navigation.NavigationView;

import cz.dornetix.auto.App;
import cz.dornetix.auto.MainActivity;
import cz.dornetix.auto.R;
import cz.dornetix.auto.SavedActivity;
import cz.dornetix.auto.Screens;
import cz.dornetix.auto.SignIn;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and sign-out through the drawer, the stored session and its refresh (job 18). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final StubServer server = StubServer.start();
    /**
     * A copy-on-write list, so the waitFor predicates can stream or search it while the listener
     * appends, without a ConcurrentModificationException even across threads.
     */
    private final List<LoginSdk.AuthEvent> events = new CopyOnWriteArrayList<>();
    /** Sees the events on their way to the app's own listener. */
    private final LoginSdk.LoginListener listener = (user, event) -> {
        // Each event is recorded first and then passed to App.onAuthEvent, so the app still
        // handles every event.
        events.add(event);
        ((App) Screens.app()).onAuthEvent(user, event);
    };
    /**
     * This is replaced in storedSessionReadBackAfterRestart once the first activity is destroyed,
     * and the helpers always read the current one.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startAsReturningUser() throws Exception {
        SignIn.prepareDevice();
        AppSettings.setIntroState(2, Screens.app());
        // The library is rebuilt before MainActivity is set up, so the activity sees the fresh
        // singletons and the test's listener from its start.
        restartLoginLibrary();
        main = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup();
    }

    @Test
    public void signInFromDrawerThenSignOut() {
        signIn();
        // The email and the initials JN come from the drawer header, and the server must also have
        // paired this device's id with the account.
        assertEquals("jana.novakova@example.com", drawerText(R.id.emailView));
        assertEquals("JN", drawerText(R.id.loginView));
        assertEquals("jana.novakova@example.com", server.accounts().pairedAccount(device()));

        // Sign-out goes through the same drawer menu. Its results are polled, not asserted at
        // once, because the header and the server's unpairing may change later than the menu.
        drawer().getMenu().performIdentifierAction(R.id.actionLogout, 0);
        Screens.next(main.get());
        Screens.waitFor("the drawer without the user", () -> userBlock().getVisibility() == View.GONE);
        assertFalse(LoginSdk.isLoggedIn());
        assertTrue(drawer().getMenu().findItem(R.id.actionLogin).isVisible());
        Screens.waitFor("the device unpaired", () -> server.accounts().pairedAccount(device()) == null);
    }

    @Test
    public void storedSessionReadBackAfterRestart() throws Exception {
        signIn();
        // The access token is kept to prove that the rebuilt library reads the stored session back
        // instead of signing in anew.
        String token = AuthStateStore.getInstance(Screens.app()).getState().getAccessToken();
        main.pause().stop().destroy();

        restartLoginLibrary();
        main = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup();
        // This is checked right after setup, before any server check has been waited for, so the
        // name comes from stored state.
        assertEquals("Jana Nováková", drawerText(R.id.usernameView));
        assertEquals("JN", LoginSdk.getInitials());
        assertEquals(token, AuthStateStore.getInstance(Screens.app()).getState().getAccessToken());
        // signIn cleared the events, so this UserInfo can only come from the check made after the
        // restart.
        Screens.waitFor("the foreground check of the session", () -> events.contains(LoginSdk.AuthEvent.UserInfo));
        assertEquals("Jana Nováková", LoginSdk.getDisplayName());
    }

    @Test
    public void expiredTokenRefreshedWhenAppComesToForeground() {
        // With a token lifetime set, the expired token is refreshed on return.
        // rejectedUserInfoKeepsTheUser sets no lifetime and sees no refresh at all.
        server.accounts().setAccessTokenLifetime(30);
        signIn();
        server.accounts().expireAccessTokens();

        toBackgroundAndBack();
        Screens.waitFor("the user info after the refresh", () -> events.contains(LoginSdk.AuthEvent.UserInfo));
        // The server saw the sign-in's code grant and then exactly one refresh grant, in that
        // order, and the token stored after them is valid.
        assertEquals(List.of("authorization_code", "refresh_token"), server.accounts().tokenGrants());
        assertTrue(server.accounts().isAccessTokenValid(
                AuthStateStore.getInstance(Screens.app()).getState().getAccessToken()));
        assertEquals("Jana Nováková", LoginSdk.getDisplayName());
    }

    @Test
    public void revokedSessionSignsOutWhenAppComesToForeground() {
        server.accounts().setAccessTokenLifetime(30);
        signIn();
        // Revoked refresh tokens make the refresh fail, which must end in a Logout event, an
        // emptied drawer and an unpaired device.
        server.accounts().revokeRefreshTokens();

        toBackgroundAndBack();
        Screens.waitFor("the sign-out", () -> events.contains(LoginSdk.AuthEvent.Logout));
        assertFalse(LoginSdk.isLoggedIn());
        Screens.waitFor("the drawer without the user", () -> userBlock().getVisibility() == View.GONE);
        assertNull(server.accounts().pairedAccount(device()));
    }

    @Test
    public void rejectedUserInfoKeepsTheUser() {
        signIn();
        server.accounts().expireAccessTokens();

        toBackgroundAndBack();
        Screens.waitFor("the user info check", () -> events.contains(LoginSdk.AuthEvent.UserInfo));
        // Without a lifetime no refresh grant is made. The expired token is used as it is, and its
        // rejection leaves the name and initials in place.
        assertEquals(List.of("authorization_code"), server.accounts().tokenGrants());
        assertEquals("Jana Nováková", LoginSdk.getDisplayName());
        assertEquals("JN", LoginSdk.getInitials());
    }

    @Test
    public void refusedCodeExchangeShowsErrorAndSignsNobodyIn() {
        // The token endpoint refuses the code exchange with 400 invalid_grant.
        server.override("login.example", "POST", "/connect/token/?",
                r -> Response.json(400, Map.of("error", "invalid_grant")));
        drawer().getMenu().performIdentifierAction(R.id.actionLogin, 0);
        SignIn.follow(main.get());
        // The newest dialog is the error, and its message must be the app's
        // lgn_access_token_err_msg string.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Screens.app().getString(R.string.lgn_access_token_err_msg),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor("the error to close", () -> !error.isShowing());
        assertFalse(LoginSdk.isLoggedIn());

        // After the error is dismissed, a new sign-in must start LoginActivity, so the refusal
        // leaves the library ready for another try.
        drawer().getMenu().performIdentifierAction(R.id.actionLogin, 0);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestWithoutTheDeviceIdShowsErrorAndStartsNoSignIn() {
        // Waiting for the endpoint first makes the error come from the intent, which carries no
        // extras, and not from configuration that has not loaded yet.
        Screens.waitFor("the sign-in configuration", () -> CNCLogin.getInstance().getAuthManager().getEndpointUri() != null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(main.get(), LoginActivity.class)).setup().get();
        // No activity is started for a result, and the dialog's positive button must finish the
        // screen.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid request id", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor("the screen to close", login::isFinishing);
    }

    /** A screen started while the foreground refresh still runs waits for it, and finds the token fresh. */
    @Test
    public void refreshStartedDuringAnotherWaitsForIt() {
        // The sign-in's token gets a lifetime so the return to the foreground refreshes it, and
        // the lifetime is cleared before the refreshed token is issued.
        server.accounts().setAccessTokenLifetime(30);
        signIn();
        server.accounts().setAccessTokenLifetime(null);
        // The first token request after this sleeps 1000 ms, removes the override and forwards the
        // same Content-Type and body to the real endpoint, so only that one refresh is slow.
        // SavedActivity opens while it waits.
        server.override("login.example", "POST", "/connect/token/?", r -> {
            Thread.sleep(1000);
            server.clearOverrides();
            return server.fetch("POST", "https://login.example/connect/token", Map.of("Content-Type", r.header("Content-Type")), r.body);
        });
        toBackgroundAndBack();
        Screens.open(new Intent(Screens.app(), SavedActivity.class));
        Screens.waitFor("both refreshes", () -> events.stream().filter(LoginSdk.AuthEvent.Validated::equals).count() == 2);
        assertEquals(1, events.stream().filter(LoginSdk.AuthEvent.None::equals).count());
    }

    @Test
    public void userPassedInParcelKeepsDisplayName() throws Exception {
        UserInfo user = UserInfo.fromJson(new JSONObject(Map.of("sub", "u1001", "email", "jana.novakova@example.com",
                "given_name", "Jana", "family_name", "Nováková")));
        Parcel parcel = Parcel.obtain();
        // setDataPosition(0) rewinds the parcel so CREATOR reads from the start what writeToParcel
        // wrote. The display name joins the given and family names with a space.
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("Jana Nováková", UserInfo.CREATOR.createFromParcel(parcel).getDisplayName());
        parcel.recycle();
    }

    /** Taps the drawer's sign-in, plays the browser, and waits for the user in the drawer. */
    private void signIn() {
        drawer().getMenu().performIdentifierAction(R.id.actionLogin, 0);
        SignIn.follow(main.get());
        Screens.waitFor("the user in the drawer", () -> "Jana Nováková".equals(drawerText(R.id.usernameView)));
        // Events from the sign-in itself are dropped, so each test's waits see only what followed.
        events.clear();
    }

    private void toBackgroundAndBack() {
        // Pause and stop, then restart and resume, so the library's registered lifecycle callbacks
        // see the activity leave and come back.
        main.pause().stop();
        main.restart().resume();
    }

    /**
     * The login library as a new process has it: App.onCreate's init and listener on fresh
     * singletons, which read the stored session and state.
     */
    private void restartLoginLibrary() throws Exception {
        Application app = (Application) Screens.app();
        Field instance = CNCLogin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The old instance is unregistered first, while the field still reaches it, so it no
        // longer reacts to activity changes alongside the new one.
        app.unregisterActivityLifecycleCallbacks((CNCLogin) instance.get(null));
        instance.set(null, null);
        Field store = AuthStateStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        ((AtomicReference<WeakReference<AuthStateStore>>) store.get(null)).set(new WeakReference<>(null));
        LoginSdk.init(app, false);
        LoginSdk.addListener(listener);
    }

    private NavigationView drawer() {
        return main.get().findViewById(R.id.navigationView);
    }

    private View userBlock() {
        // The user block sits in the drawer's first header view.
        return drawer().getHeaderView(0).findViewById(R.id.userLayer);
    }

    private String drawerText(int id) {
        return String.valueOf(((TextView) userBlock().findViewById(id)).getText());
    }

    private static String device() {
        // The device id that the server's pairing is keyed by.
        return AppUtils.getDeviceId(Screens.app());
    }
}
