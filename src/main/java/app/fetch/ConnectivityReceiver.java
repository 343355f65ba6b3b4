/*
 * Tracks network availability for one listener. register records the current state and adds the
 * receiver for the connectivity broadcast only once. onReceive re-checks availability on each
 * broadcast and calls the listener only when the state differs from the last one known. unregister
 * removes the receiver and drops the listener. Calling register again while registered just swaps
 * the listener and re-reads the state.
 */
package app.fetch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Tells one listener when the device goes online or offline, while registered. The state at
 * registration is the starting point, so only real changes are reported, on the main thread.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private ConnectivityListener listener;
    /**
     * Last state known, so repeated broadcasts without a real change stay silent.
     */
    private boolean connected;
    /**
     * Keeps the receiver added at most once and lets unregister be called when nothing is added,
     * since unregisterReceiver throws for a receiver that is not registered.
     */
    private boolean registered;

    public void register(Context context, ConnectivityListener listener) {
        this.listener = listener;
        // Re-read on every register, so a change that happened while unregistered is never
        // reported afterwards.
        this.connected = AppUtils.isNetworkAvailable(context);
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean now = AppUtils.isNetworkAvailable(context);
        if (now != connected) {
            connected = now;
            if (listener != null) {
                listener.onConnectivityChanged(now);
            }
        }
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }
}
