/*
 * Static entry point for client apps, layered over the CNCLogin singleton. init sets it up, login
 * and logout are started from an Activity, and the session accessors read the UserInfo held by
 * CNCLogin, returning null when there is no session. A registered listener receives an AuthEvent
 * together with the UserInfo it concerns.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import java.util.Locale;

public abstract class LoginSdk {

    public static synchronized void init(Application application, boolean isDebug) {
        // Passes null as the second argument of CNCLogin.initApp.
        CNCLogin.initApp(application, null, isDebug);
    }

    public static boolean isLoggedIn() {
        return CNCLogin.getInstance().getSession() != null;
    }

    public static UserInfo getCurrentUser() {
        return CNCLogin.getInstance().getSession();
    }

    public static String getUserId() {
        UserInfo userInfo = getCurrentUser();
        if (userInfo != null) {
            return userInfo.getUserId();
        } else {
            return null;
        }
    }

    public static String getEmail() {
        UserInfo userInfo = getCurrentUser();
        if (userInfo != null) {
            return userInfo.getEmail();
        } else {
            return null;
        }
    }

    public static String getDisplayName() {
        UserInfo userInfo = getCurrentUser();
        if (userInfo != null) {
            return userInfo.getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Takes the first character of the given and family names and upper-cases them with the root
     * locale. Example: given "ann" and no family name gives "A"; with both names missing it
     * returns an empty string, not null.
     */
    public static String getInitials() {
        UserInfo userInfo = getCurrentUser();
        if (userInfo != null) {
            StringBuilder sb = new StringBuilder();
            String firstName = userInfo.getGivenName();
            String lastName = userInfo.getFamilyName();
            if (firstName != null && firstName.length() > 0) {
                sb.append(firstName.charAt(0));
            }
            if (lastName != null && lastName.length() > 0) {
                sb.append(lastName.charAt(0));
            }
            return sb.toString().toUpperCase(Locale.ROOT);
        } else {
            return null;
        }
    }

    public static void startLogin(Activity activity) {
        CNCLogin.login(activity);
    }

    public static void startLogout(Activity activity) {
        CNCLogin.logout(activity);
    }

    public static void addListener(LoginListener listener) {
        // Hands the listener to CNCLogin's setListener.
        CNCLogin.getInstance().setListener(listener);
    }

    /**
     * None is the value every UserInfo carries until setEvent assigns another.
     */
    public enum AuthEvent {
        None,
        Login,
        Logout,
        Validated,
        UserInfo,
    }

    public interface LoginListener {

        void onAuthEvent(@Nullable UserInfo userInfo, AuthEvent event);
    }
}
