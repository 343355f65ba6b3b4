package cz.dornetix.login;

/**
 * userInfoJson holds the access token used for the profile fetch. UserInfo is dispatched even if
 * that fetch failed.
 */
class UserInfoThread extends Thread {

    final TokenRefreshThread refreshThread;
    final String userInfoJson;

    UserInfoThread(TokenRefreshThread refreshThread, String token) {
        this.userInfoJson = token;
        this.refreshThread = refreshThread;
    }

    @Override
    public void run() {
        refreshThread.cncLogin.updateUserInfo(this.userInfoJson);
        refreshThread.cncLogin.dispatchResult(refreshThread.cncLogin.session, LoginSdk.AuthEvent.UserInfo);
    }
}
