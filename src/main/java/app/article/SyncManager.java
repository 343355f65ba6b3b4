/*
 * Runs subscription sync in the background and tells a single registered listener when it has
 * finished. The three static entry points each start a SyncTask on BackgroundTask.executor. The
 * task can log in or log out with SubscriptionManager, then refreshes the subscription. When the
 * task finishes with its context still alive, onResult reaches the process-wide singleton through
 * dispatchDone, which calls onDone on the listener if one is set.
 */
package app.article;

import android.content.Context;

import app.fetch.BackgroundTask;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class SyncManager {

    private Listener listener;
    /**
     * Singleton created on first use; getInstance is synchronized, so threads that call it at the
     * same time still create only one instance.
     */
    private static volatile SyncManager instance;

    public synchronized static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }

        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener(Listener ref) {
        // Clears the listener only when ref equals the current one, so an old screen removing
        // itself cannot unregister a newer listener.
        if (listener != null && listener.equals(ref)) {
            listener = null;
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onDone();
        }
    }

    private static class SyncTask extends BackgroundTask<Void, Void, Integer> {

        private final boolean loginFirst;
        private final boolean logoutFirst;
        private final String userId;
        /**
         * Holds the context weakly so a pending task does not keep an activity alive; runTask and
         * onResult both check whether it has been collected.
         */
        private final WeakReference contextRef;

        public SyncTask(String userId, boolean loginFirst, boolean logoutFirst, Context context) {
            this.userId = userId;
            this.loginFirst = loginFirst;
            this.logoutFirst = logoutFirst;

            this.contextRef = new WeakReference(context);
        }

        @Override
        protected Integer runTask(Void... voids) {

            Context context = (Context) contextRef.get();

            if (context != null) {
                // When both flags are set, login runs before logout, and either one runs before
                // refreshSubscription; each public starter sets at most one flag.
                if (loginFirst) {
                    SubscriptionManager.login(userId, context);
                }

                if (logoutFirst) {
                    SubscriptionManager.logout(userId, context);
                }

                SubscriptionManager.refreshSubscription(context);

                return 0;
            }

            // -1 marks that the context was gone before the work ran, so nothing was synced and
            // onResult skips the listener.
            return -1;
        }

        @Override
        protected void onResult(Integer result) {
            super.onResult(result);

            if (result != -1 && contextRef.get() != null) {
                SyncManager.dispatchDone(SyncManager.getInstance());
            }
        }

    }

    public static void refreshAll(Context context) {
        new SyncTask("", false, false, context).executeOnExecutor(BackgroundTask.executor);
    }

    public static void syncAfterLogin(String userId, Context context) {
        new SyncTask(userId, true, false, context).executeOnExecutor(BackgroundTask.executor);
    }

    public static void syncAfterLogout(String userId, Context context) {
        new SyncTask(userId, false, true, context).executeOnExecutor(BackgroundTask.executor);
    }

    static void dispatchDone(SyncManager manager) {
        manager.notifyListener();
    }

    public interface Listener {
        void onDone();
    }
}
