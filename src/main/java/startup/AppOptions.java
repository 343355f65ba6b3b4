/*
 * Initialises the default FirebaseApp from resource options; FirebaseApp.getInstance and the
 * services' getInstance calls depend on this having run first in the process.
 */
package startup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Start of the Firebase services (Crashlytics, Analytics, Messaging) for the whole process. The
 * project settings come from the string resources that FirebaseOptions.fromResource reads
 * (res/values/firebase.xml).
 */
public final class AppOptions {

    private AppOptions() {
    }

    /**
     * Called first in App.onCreate, before any Firebase service is asked for its instance.
     */
    public static void init(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
