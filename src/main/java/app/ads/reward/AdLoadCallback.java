/*
 * Callback interface with one method, onReady, taking no arguments.
 */
package app.ads.reward;

public interface AdLoadCallback {
    void onReady();
}
