/*
 * Refreshes stored tokens in the background while holding CNCLogin's refreshLock, then acts on the
 * outcome. A token means Validated, and a forced refresh that succeeded also starts a
 * UserInfoThread to reload the profile. No token clears the session and reports Logout. The lock
 * is released in the refresh callback, so the next thread waits until this refresh finishes.
 */
package cz.dornetix.login;

class TokenRefreshThread extends Thread {

    final CNCLogin cncLogin;
    final boolean forceRefresh;

    TokenRefreshThread(CNCLogin cncLogin, boolean forceRefresh) {
        this.cncLogin = cncLogin;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        cncLogin.refreshLock.acquireUninterruptibly();
        boolean shouldRefresh = this.forceRefresh;
        // Missing or stale tokens first send a None event and turn the refresh into a forced one,
        // which also reloads the profile.
        if (!cncLogin.authManager.isAuthorized()) {
            cncLogin.dispatchResult(cncLogin.session, LoginSdk.AuthEvent.None);
            shouldRefresh = true;
        }
        final boolean forced = shouldRefresh;
        this.cncLogin.authManager.refreshToken((success, token) -> handleRefreshResult(forced, success, token));
    }

    private void handleRefreshResult(boolean forced, boolean success, String token) {
        if (token != null) {
            cncLogin.dispatchResult(cncLogin.session, LoginSdk.AuthEvent.Validated);
            if (forced) {
                if (success) {
                    new UserInfoThread(this, token).start();
                } else {
                    cncLogin.dispatchResult(cncLogin.session, LoginSdk.AuthEvent.None);
                }
            }
        } else {
            UserInfo userInfo = cncLogin.session;
            cncLogin.session = null;
            cncLogin.saveSession();
            cncLogin.dispatchResult(userInfo, LoginSdk.AuthEvent.Logout);
        }
        cncLogin.refreshLock.release();
    }
}
