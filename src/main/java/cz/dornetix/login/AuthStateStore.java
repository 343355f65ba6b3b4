/*
 * Persists an AppAuth AuthState as a JSON string in a private SharedPreferences file and keeps an
 * in-memory copy, so later reads skip deserialising it again. Callers get the process-wide store
 * through getInstance and read with getState. They write through saveState or the two update
 * methods, which load the current state, fold in a response and write the result back. The lock
 * serialises preference reads and writes, while the atomic cache lets threads racing on the first
 * read agree on one AuthState object.
 */
package cz.dornetix.login;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

class AuthStateStore {

    /**
     * Holds the single store weakly, so once no caller references it, a later getInstance builds a
     * new store, which reloads state from preferences on its first read.
     */
    private static final AtomicReference<WeakReference<AuthStateStore>> instance = new AtomicReference<>(new WeakReference<>(null));

    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<AuthState> cachedState;

    private AuthStateStore(Context context) {
        this.prefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
        this.lock = new ReentrantLock();
        this.cachedState = new AtomicReference<AuthState>();
    }

    @AnyThread
    @NonNull
    public static AuthStateStore getInstance(@NonNull Context context) {
        AuthStateStore store = instance.get().get();
        if (store == null) {
            // Uses the application context so the store never keeps an Activity alive.
            store = new AuthStateStore(context.getApplicationContext());
            instance.set(new WeakReference<>(store));
        }
        return store;
    }

    @NonNull
    private AuthState readState() {
        lock.lock();
        try {
            String currentState = prefs.getString("state", null);
            if (currentState == null) {
                // A missing entry yields an empty, unauthorised AuthState rather than null, so
                // callers never need a null check.
                return new AuthState();
            }
            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                // Unparseable JSON is treated the same as no stored state.
                return new AuthState();
            }
        } finally {
            lock.unlock();
        }
    }

    private void writeState(@Nullable AuthState state) {
        lock.lock();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (state == null) {
                editor.remove("state");
            } else {
                editor.putString("state", state.jsonSerializeString());
            }
            // commit writes synchronously and reports failure, which is raised as an exception, so
            // saveState never caches state that did not reach disk.
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the current auth state.
     */
    @NonNull
    public AuthState getState() {
        if (cachedState.get() != null) {
            return cachedState.get();
        }
        AuthState state = readState();
        // If another thread cached a state first, its object wins and this freshly read copy is
        // dropped, so every caller mutates the same instance.
        if (cachedState.compareAndSet(null, state)) {
            return state;
        } else {
            return cachedState.get();
        }
    }

    /**
     * Replaces the current auth state with the provided value.
     *
     * @return {@code state}, for convenience.
     */
    @NonNull
    public AuthState saveState(@Nullable AuthState state) {
        writeState(state);
        // The cache is set only after the write succeeded; saving null clears both the preference
        // and the cache, so the next getState returns a fresh empty AuthState.
        cachedState.set(state);
        return state;
    }

    /**
     * Updates the current authorization state from an authorization response
     * and stores it.
     */
    @NonNull
    public AuthState updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException ex) {
        AuthState state = getState();
        // update mutates the shared cached object in place before it is persisted.
        state.update(response, ex);
        return saveState(state);
    }

    /**
     * Updates the current authorization state from a token response
     * and stores it.
     */
    @NonNull
    public AuthState updateAfterTokenResponse(
            @Nullable TokenResponse response,
            @Nullable AuthorizationException ex) {
        AuthState state = getState();
        state.update(response, ex);
        return saveState(state);
    }
}
