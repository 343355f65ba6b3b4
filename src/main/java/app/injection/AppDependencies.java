package app.injection;

import android.app.Application;

import core.Analytics;
import core.Settings;

import java.util.Map;

/**
 * Supplies the external values of the app graph. These methods are called on every lookup, not
 * once.
 */
public interface AppDependencies {
    Application application();
    Map configMap();
    Settings settings();
    Analytics analytics();
}
