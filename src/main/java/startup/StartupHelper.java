/*
 * Delegates the main screen's first-start work to AppUtils.initialize, passing the activity on;
 * the caller decides it is a fresh start, as no saved state is checked here.
 */
package startup;

import android.app.Activity;

import app.fetch.AppUtils;

/**
 * Work of a fresh start of the main screen (not of a screen recreated from saved state).
 */
public final class StartupHelper {

    private StartupHelper() {
    }

    /**
     * Starts the ad SDK once per process, before the first ad slot of the main screen asks for an
     * ad. The consent decision it honours is the one PrivacyManager keeps (the IABTCF values).
     */
    public static void init(Activity activity) {
        AppUtils.initialize(activity);
    }
}
