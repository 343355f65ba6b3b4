/*
 * Reads and clears consent in the default SharedPreferences. init must be called once with the
 * Application before getInstance, which returns null until then. hasConsent checks the stored TC
 * string, and clearCache removes every IABTCF_ key in one batched edit.
 */
package app.fetch;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Consent state of the user, as kept in the app's default preferences under the keys of the IAB
 * Transparency and Consent Framework (IABTCF_*), where a consent dialog stores it and the ad and
 * analytics libraries read it.
 */
public class PrivacyManager {
    private static final String KEY_PREFIX = "IABTCF_";
    private static final String KEY_CONSENT = "IABTCF_TCString";

    private static volatile PrivacyManager instance;

    private final SharedPreferences preferences;

    private PrivacyManager(Application application) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * Synchronized together with the null check, so a second init keeps the first instance.
     */
    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new PrivacyManager(application);
        }
    }

    public static PrivacyManager getInstance() {
        return instance;
    }

    /**
     * True once a consent decision is stored.
     */
    public boolean hasConsent() {
        // A missing key and an empty string both count as no decision.
        return !TextUtils.isEmpty(preferences.getString(KEY_CONSENT, null));
    }

    /**
     * Forgets the stored decision, so consent is asked for again.
     */
    public void clearCache() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : new ArrayList<>(preferences.getAll().keySet())) {
            // Only keys with the IABTCF_ prefix are removed, so the app's other preferences stay.
            if (key.startsWith(KEY_PREFIX)) {
                editor.remove(key);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // hasConsent already sees the change.
        editor.apply();
    }
}
