/*
 * Writes info logs under the tag "CNCLogin" only while enabled; initApp sets this from its isDebug
 * flag.
 */
package cz.dornetix.login;

import android.util.Log;

abstract class Logger {

    public static boolean enabled = false;

    public static void log(String message) {
        if (enabled) {
            Log.i("CNCLogin", message);
        }
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
