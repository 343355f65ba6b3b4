/*
 * Runs Firebase Remote Config's fetch-and-activate on a background worker during onboarding and
 * reports the outcome as a Boolean.
 */
package onboarding;

import android.content.Context;

import app.fetch.BackgroundTask;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Loads what the onboarding depends on while its pages are read.
 */
public final class OnboardingLoader {

    private OnboardingLoader() {
    }

    /**
     * Fetches and activates the remote settings (the flags of the screens that follow; the skip
     * button of the last page reads none), so they are current when the onboarding ends. The
     * result is true when new values were activated.
     */
    public static class FetchTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * The remote settings are process-wide, so the context is not kept.
         */
        public FetchTask(Context context) {
        }

        @Override
        protected Boolean doWork(Void... params) {
            try {
                // Tasks.await blocks this worker until the task completes; on the main thread it
                // would throw, so this belongs in doWork.
                return Tasks.await(FirebaseRemoteConfig.getInstance().fetchAndActivate());
            } catch (Exception e) {
                // Fetch failures and interruption both come back as false, the same as nothing new
                // activated.
                return false;
            }
        }
    }
}
