/*
 * Builds the general preference screen from an XML resource and wires each row to a handler that
 * writes AppSettings or forwards to the hosting SettingsActivity, if there is one.
 * onCreatePreferences fills the theme and video-quality lists, hides or sets up switches, and
 * installs click listeners. Values kept in fields, the cache size and the bottom padding, are
 * applied again when the preferences or the list are created later. A hidden gesture lives on the
 * version row: onTouch marks a press, onDevTapped counts calls during it, and the eighth call
 * toggles developer mode and suppresses the Play Store link that a version click otherwise opens.
 */
package app.home;

import app.discussion.VideoItem;

import app.article.AnalyticsTracker;
import app.article.RemoteConfigHelper;
import app.article.AppSettings;
import app.article.UiHelper;

import app.fetch.AppUtils;
import app.fetch.PrivacyManager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;
import cz.dornetix.auto.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the app, besides some options it needs info about Activity.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * -1 means the size is pending, -2 an error and 0 empty, and a positive value is formatted by
     * AppUtils.formatSize; starting at -1 makes the row show the waiting text first.
     */
    private long deleteCacheSize = -1;
    private int bottomPadding = 0;
    private RecyclerView recyclerView;
    /**
     * touching is true between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the version row;
     * tapCount counts the onDevTapped calls within that press.
     */
    private boolean touching = false;
    private int tapCount = 0;

    /**
     * Runs each time the version row is attached, and setOnTouchListener replaces any listener set
     * on that view earlier.
     */
    private void setTouchTracker(View view) {
        // Install touch listener.
        view.setOnTouchListener((v, e) -> onTouch(v, e));
    }

    private void updateVersionSummary() {
        // Show version string.
        Context context = getContext();
        Preference pref = (Preference) findPreference("pref_version");
        if (context != null && pref != null) {
            // The two literal values fill the version_string format, and developer mode appends a
            // DEV suffix.
            String string = getString(R.string.version_string, "3.0.1", 51);
            if (AppSettings.isDeveloperMode(context)) {
                string += " DEV";
            }
            pref.setSummary(string);
        }
    }

    private SettingsActivity getSettingsActivity() {
        FragmentActivity activity = this.getActivity();
        // Returns null when a different activity hosts the fragment or when it is detached, and
        // every caller checks for null before forwarding.
        return activity instanceof SettingsActivity ? (SettingsActivity) activity : null;
    }

    private String qualityLabel(int q) {
        // Used to translate video quality.
        switch (q) {
            case 0: return getString(R.string.quality_auto);
            case 360: return getString(R.string.quality_360p);
            case 480: return getString(R.string.quality_480p);
            case 720: return getString(R.string.quality_720p);
            case 1080: return getString(R.string.quality_1080p);
        }
        // Any other value falls back to the number with a p suffix, so 240 becomes "240p".
        return q + "p";
    }

    /**
     * value is an index because onCreatePreferences sets the entry values to "0".."count-1". For example, "2" picks
     * the third entry name for the summary.
     */
    private boolean onThemeChanged(Context context, ListPreference pref, Preference cpref, Object value) {
        int selected = Integer.parseInt(value.toString());
        AppSettings.setThemeMode(selected, context);
        pref.setSummary(pref.getEntries()[selected]);
        Activity activity = getActivity();
        if (activity != null) {
            // Set night mode for this activity.
            UiHelper.applyNightModeForActivity(activity);
            // recreate rebuilds the activity so the new night mode takes effect on its whole view
            // tree.
            activity.recreate();
        }
        return true;
    }

    private boolean onVideoQualityChanged(Context context, ListPreference pref, Preference cpref, Object value) {
        // Here the value is the quality number itself, not an index, because onCreatePreferences
        // uses quality numbers as entry values.
        int quality = Integer.parseInt(value.toString());
        AppSettings.setVideoQuality(quality, context);
        pref.setSummary(qualityLabel(quality));
        return true;
    }

    private boolean onSoftKeysChanged(Context context, Preference pref, Object value) {
        // Returns true in every case so the switch keeps the new value; the setting and the
        // activity are updated only when the value is a Boolean.
        if (value instanceof Boolean) {
            AppSettings.setFlagOn00((Boolean) value, context);
            SettingsActivity sa = getSettingsActivity();
            if (sa != null) {
                sa.onAdsChanged();
            }
        }
        return true;
    }

    private boolean onDeleteCacheClicked(Preference pref) {
        SettingsActivity sa = getSettingsActivity();
        // Clicks do nothing while the size is pending (-1), has failed (-2) or is zero.
        if (sa != null && deleteCacheSize > 0) {
            sa.onClearCacheClick();
        }
        return true;
    }

    /**
     * Static because it only touches the PrivacyManager singleton.
     */
    private static boolean onConsentClicked(Preference pref) {
        PrivacyManager.getInstance().clearCache();
        return true;
    }

    private boolean onDeleteAccountClicked(Preference pref) {
        SettingsActivity sa = getSettingsActivity();
        if (sa != null) {
            sa.showAccountDialog();
        }
        return true;
    }

    /**
     * Opens the Play Store only while tapCount is non-negative; it is negative only from a
     * developer-mode toggle in onDevTapped until the next ACTION_DOWN.
     */
    private boolean onVersionClicked(Context context, Preference pref) {
        // Skipped right after the hidden developer mode was toggled.
        if (this.tapCount >= 0) {
            UiHelper.openPlayStore(context);
        }
        return true;
    }

    private boolean onTouch(View view, MotionEvent event) {
        // Track touch state and reset tap count.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touching = true;
            this.tapCount = 0;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.touching = false;
        }
        // Returning false leaves the event unconsumed, so the row's normal click handling still
        // runs.
        return false;
    }

    private boolean onNotificationsChanged(Preference pref, Object value) {
        if (value instanceof Boolean) {
            boolean enable = (boolean) (Boolean) value;
            SettingsActivity sa = getSettingsActivity();
            if (sa != null) {
                // The activity's answer becomes the listener's result, and false makes the
                // preference keep its old checked state; non-Boolean values and a missing activity
                // are also rejected.
                return sa.setNotificationsEnabled(enable);
            }
        }
        return false;
    }

    /**
     * The size is stored first so onCreatePreferences can reapply it when the preference is created after the size
     * arrives.
     */
    public void setDeleteCacheSize(long size) {
        // Show amount of cache that app uses.
        this.deleteCacheSize = size;
        Preference pref = (Preference) findPreference("pref_delete_cache");
        if (pref != null) {
            if (size == -1) {
                pref.setSummary(R.string.progress_wait);
            } else if (size == -2) {
                pref.setSummary(R.string.cache_delete_error);
            } else if (size == 0) {
                pref.setSummary(getString(R.string.delete_cache, "0 MB"));
            } else {
                pref.setSummary(getString(R.string.delete_cache, AppUtils.formatSize(size)));
            }
        }
    }

    public void setupNotificationPref() {
        // Enable notifications switch only active when system notifications are enabled.
        Context context = getContext();
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference("pref_notifications");
        if (context != null && pref != null) {
            // The switch shows as on only when the system allows notifications for the app and the
            // stored app setting is on; if either is off, it shows as off.
            boolean value = (NotificationManagerCompat.from(context)).areNotificationsEnabled() && AppSettings.isNotificationsEnabled(context);
            // Remove listener while changing value.
            pref.setOnPreferenceChangeListener(null);
            pref.setChecked(value);
            pref.setOnPreferenceChangeListener((cp, nv) -> onNotificationsChanged(cp, nv));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Create view of preferences.
        setPreferencesFromResource(R.xml.pref_general, rootKey);
        Context context = getContext();

        if (context != null) {
            // Theme selector.
            ListPreference theme = (ListPreference) findPreference("pref_theme");
            if (theme != null) {
                // Entry values are replaced by index strings, so three entries get "0", "1" and
                // "2"; the saved theme mode number then selects its entry, and onThemeChanged can
                // index getEntries.
                int count = theme.getEntries().length;
                List indexValues = new ArrayList();
                for (int i = 0; i < count; ++i) {
                    indexValues.add(Integer.toString(i));
                }
                // Restore saved selection each time view is created.
                CharSequence[] entryValues = (CharSequence[]) indexValues.toArray(new String[0]);
                theme.setEntryValues(entryValues);
                int themeMode = AppSettings.getThemeMode(context);
                theme.setValue(Integer.toString(themeMode));
                theme.setSummary((CharSequence) theme.getEntry());
                theme.setOnPreferenceChangeListener((cp, nv) -> onThemeChanged(context, theme, cp, nv));
            }

            // Video resolution selector.
            ListPreference quality = (ListPreference) findPreference("pref_video_quality");
            if (quality != null) {
                // Screen size is used to bound list of resolutions.
                int screenSize = Math.min(AppUtils.getScreenWidth(context), AppUtils.getScreenHeight(context));
                List labels = new ArrayList();
                List values = new ArrayList();
                for (int i = 0; i < VideoItem.QUALITIES.length; ++i) {
                    if (VideoItem.QUALITIES[i] <= screenSize) {
                        labels.add(qualityLabel(VideoItem.QUALITIES[i]));
                        values.add(Integer.toString(VideoItem.QUALITIES[i]));
                    }
                }
                int savedQuality = AppSettings.getVideoQuality(context);
                // Restore saved selection.
                quality.setEntries((CharSequence[]) labels.toArray(new String[0]));
                quality.setEntryValues((CharSequence[]) values.toArray(new String[0]));
                quality.setValue(Integer.toString(savedQuality));
                // The summary comes from qualityLabel rather than getEntry, so it still reads
                // correctly when the saved quality was filtered out of the list.
                quality.setSummary((CharSequence) qualityLabel(savedQuality));
                quality.setOnPreferenceChangeListener((cp, nv) -> onVideoQualityChanged(context, quality, cp, nv));
            }

            // Softkeys switch, hidden without navigation bar.
            SwitchPreferenceCompat softkeys = (SwitchPreferenceCompat) findPreference("pref_softkeys");
            if (softkeys != null && this.getActivity() != null) {
                int navBarHeight = AppUtils.getNavBarHeight(this.getActivity());
                // A height of 0 or less counts as no navigation bar, and the switch is then hidden
                // without a listener.
                if (navBarHeight > 0) {
                    softkeys.setChecked(AppSettings.getFlag00(context));
                    softkeys.setOnPreferenceChangeListener((cp, nv) -> onSoftKeysChanged(context, cp, nv));
                } else {
                    softkeys.setVisible(false);
                }
            }

            // Notifications switch.
            setupNotificationPref();

            // Delete cache button.
            Preference cache = (Preference) findPreference("pref_delete_cache");
            if (cache != null) {
                // Reapplies the size stored in the field: the waiting text on first creation, or
                // the last known size when the preferences are rebuilt.
                setDeleteCacheSize(this.deleteCacheSize);
                cache.setOnPreferenceClickListener((cp) -> onDeleteCacheClicked(cp));
            }
            // Privacy consent button.
            Preference consent = (Preference) findPreference("pref_consent");
            if (consent != null) {
                // The row is visible only while hasConsent returns true at creation time.
                consent.setVisible(PrivacyManager.getInstance().hasConsent());
                consent.setOnPreferenceClickListener((cp) -> onConsentClicked(cp));
            }
            // Delete account button.
            Preference account = (Preference) findPreference("pref_delete_account");
            if (account != null) {
                account.setOnPreferenceClickListener((cp) -> onDeleteAccountClicked(cp));
            }
            // Show version
            Preference version = (Preference) findPreference("pref_version");
            if (version != null) {
                updateVersionSummary();
                // R.id.viewMessage is the id that onCreateRecyclerView's attach listener looks for to install the
                // touch tracker.
                version.setViewId(R.id.viewMessage);
                version.setOnPreferenceClickListener((cp) -> onVersionClicked(context, cp));
            }
        }
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Create list view with bottom padding.
        this.recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // Turning off clip to padding lets rows scroll through the bottom padding instead of
        // stopping above it.
        this.recyclerView.setClipToPadding(false);
        this.recyclerView.setVerticalScrollBarEnabled(false);
        this.recyclerView.setPadding(0, 0, 0, this.bottomPadding);
        final RecyclerView list = this.recyclerView;
        // Install touch tracker on the version row.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Nothing to do here.
            }
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Find tracked view.
                view = view.findViewById(R.id.viewMessage);
                if (view != null) {
                    SettingsFragment.this.setTouchTracker(view);
                }
            }
        });
        return list;
    }

    public void setBottomPadding(int padding) {
        // Store padding to apply before createView is called.
        this.bottomPadding = padding;
        if (this.recyclerView != null) {
            this.recyclerView.setPadding(0, 0, 0, padding);
        }
    }

    public void onDevTapped() {
        if (this.touching) {
            // The pre-increment counts this call, so the eighth call during one press reaches 8;
            // touching is then cleared so further calls in the same press do nothing.
            if (++this.tapCount >= 8) {
                this.touching = false;
                this.tapCount = Integer.MIN_VALUE;
                Context context = this.getContext();
                if (context != null) {
                    // Toggle developer mode.
                    boolean isEnabled = !AppSettings.isDeveloperMode(context);
                    AppSettings.setDeveloperMode(isEnabled, context);
                    AnalyticsTracker.setDeveloperMode(isEnabled);
                    // After the toggle, the remote config is fetched again with a null argument,
                    // and the version summary is redrawn to add or drop the DEV suffix.
                    RemoteConfigHelper.fetchRemoteConfig(null);
                    updateVersionSummary();
                }
            }
        }
    }

}
