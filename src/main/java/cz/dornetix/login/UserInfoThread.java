package cz.dornetix.login;

/**
 * accessToken holds the access token used for the profile fetch. UserInfo is dispatched even if
 * that fetch failed.
 */
class UserInfoThread extends Thread {

    final TokenRefreshThread refreshThread;
    final String accessToken;

    UserInfoThread(TokenRefreshThread refreshThread, String token) {
        this.accessToken = token;
        this.refreshThread = refreshThread;
    }

    @Override
    public void run() {
        refreshThread.cncLogin.updateUserInfo(this.accessToken);
        refreshThread.cncLogin.dispatchResult(refreshThread.cncLogin.session, LoginSdk.AuthEvent.UserInfo);
    }
}
