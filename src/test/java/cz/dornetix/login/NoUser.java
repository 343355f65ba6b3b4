/*
 * reset signs the library out by nulling the process-wide CNCLogin's session and calling
 * saveSession. It then broadcasts the sign-in result action locally to end any pending sign-in,
 * and idles the main looper so the broadcast is delivered before reset returns.
 */
package cz.dornetix.login;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.dornetix.auto.R;
import cz.dornetix.auto.Screens;

import static org.robolectric.Shadows.shadowOf;

/**
 * Nobody signed in, as at a first start: the login library keeps its session in a process-wide
 * singleton, which outlives a test's Application.
 */
public final class NoUser {

    private NoUser() {
    }

    public static void reset() {
        CNCLogin login = CNCLogin.getInstance();
        login.session = null;
        login.saveSession();
        // A sign-in that an earlier test started but never ran keeps the library waiting for its
        // LoginActivity's result; the result a closing LoginActivity sends ends it.
        LocalBroadcastManager.getInstance(Screens.app())
                .sendBroadcast(new Intent(Screens.app().getString(R.string.lgn_result_action)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
