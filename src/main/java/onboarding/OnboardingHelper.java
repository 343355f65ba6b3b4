/*
 * Shows the intro whenever the stored state is anything but the completed value, so an intro still
 * at state 1 is shown again.
 */
package onboarding;

import android.content.Context;

import app.article.AppSettings;

/**
 * State of the onboarding (IntroActivity): AppSettings' intro state is 1 while it is shown and 2
 * once it is completed.
 */
public final class OnboardingHelper {

    private OnboardingHelper() {
    }

    /**
     * True until the onboarding has been completed once.
     */
    public static boolean shouldShow(Context context) {
        return AppSettings.getIntroState(context) != 2;
    }
}
