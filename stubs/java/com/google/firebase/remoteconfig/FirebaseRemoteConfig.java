// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config,
// com.google.firebase:firebase-config, which Maven Central does not serve whole). It fetches a JSON
// object of key -> string value from the config server, keeps the fetched set until activate()
// makes it the active one, and answers the getters from the active set with Firebase's defaults
// ("" / false / 0) for absent keys.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    static final String CONFIG_URL = "https://config.example/remote-config";
    private static final int FETCH_TIMEOUT_MS = 60_000;
    private static final Pattern TRUE_VALUES = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    // One worker thread, so settings, fetches and activations run in the order they were asked for.
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remote-config");
        thread.setDaemon(true);
        return thread;
    });

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    /**
     * The fetched and active sets live only in memory, so each new process starts with every
     * getter at its default; the real client keeps both on disk across restarts.
     */
    private Map<String, String> fetched;
    private long fetchedAtMillis;
    private boolean fetchedPending;
    private Map<String, String> active = Collections.emptyMap();

    /**
     * This always gives an instance, while the real getInstance throws IllegalStateException until
     * the default FirebaseApp is initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.call(executor, () -> {
            synchronized (this) {
                this.settings = settings;
            }
            return null;
        });
    }

    /** Fetches unless the last successful fetch is younger than the given interval. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.call(executor, () -> {
            fetchIfOlderThan(minimumFetchIntervalInSeconds);
            return null;
        });
    }

    /** Makes the fetched values active; true when a fetched set not yet active was activated. */
    public Task<Boolean> activate() {
        return Tasks.call(executor, this::activateFetched);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(executor, () -> {
            long interval;
            synchronized (this) {
                interval = settings.getMinimumFetchIntervalInSeconds();
            }
            fetchIfOlderThan(interval);
            return activateFetched();
        });
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(String key) {
        String value = active.get(key);
        return value != null && TRUE_VALUES.matcher(value.trim()).matches();
    }

    public synchronized long getLong(String key) {
        String value = active.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private void fetchIfOlderThan(long intervalSeconds) throws Exception {
        synchronized (this) {
            if (fetched != null && System.currentTimeMillis() - fetchedAtMillis < intervalSeconds * 1000L) {
                return;
            }
        }
        Map<String, String> values = download();
        synchronized (this) {
            fetched = values;
            fetchedAtMillis = System.currentTimeMillis();
            fetchedPending = true;
        }
    }

    private synchronized boolean activateFetched() {
        if (!fetchedPending) {
            return false;
        }
        active = fetched;
        fetchedPending = false;
        return true;
    }

    private static Map<String, String> download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
        try {
            connection.setConnectTimeout(FETCH_TIMEOUT_MS);
            connection.setReadTimeout(FETCH_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Remote config fetch failed: HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }
}
