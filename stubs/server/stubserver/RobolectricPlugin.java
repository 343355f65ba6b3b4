/*
 * Each sandbox starts from the data files, with no overrides and no recorded requests.
 */
package stubserver;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Starts the content server stand-in inside each Robolectric sandbox before the Application is
 * created (registered in src/test/resources/META-INF/services), so the app's first requests
 * already reach it, and gives every test the data as the files hold it.
 */
public class RobolectricPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        StubServer server = StubServer.start();
        server.clearOverrides();
        server.clearRequests();
        server.data().reload();
    }
}
