/*
 * Ends a session on behalf of a client app, mirroring LoginActivity. It checks the "cid" extra
 * against the Android ID. On the first onResume it either clears the local auth state directly,
 * when AuthManager.loginHintEnabled is set, or starts the end-session flow with request code 102.
 * logoutStarted and logoutPending play the roles of the login flags, are saved under the same
 * keys, and let onResume handle the return from the logout page. The outcome goes into the result
 * bundle, which finish broadcasts with the logout result action.
 */
package cz.dornetix.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import cz.dornetix.auto.R;

public class LogoutActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * True once a logout has been started or ruled out; stops onResume from starting it again.
     */
    private boolean logoutStarted = false;
    /**
     * Set on the first onPause after logoutStarted, meaning the end-session page has taken over.
     */
    private boolean logoutPending = false;
    private final Bundle result = new Bundle();
    private final AuthManager authFlow = CNCLogin.getInstance().getAuthManager();

    private Intent authResultIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra("cid");
        String androidId = CncUtils.getAndroidId(this);
        // Unlike LoginActivity, a mismatch finishes at once with the error and shows no dialog.
        if (!androidId.equals(clientId)) {
            // must originate from the client
            finishWithResult(false, "Invalid request id", null);
            return;
        }
        setResult(false, "Cancelled", null);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (savedInstanceState == null) {
            checkNetwork();
            // close the animation, almost
            overridePendingTransition(0, 0);
        } else {
            logoutStarted = savedInstanceState.getBoolean("lgn_in");
            logoutPending = savedInstanceState.getBoolean("lgn_st");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logoutStarted = false;
        logoutPending = false;
        checkNetwork();
    }

    private void checkNetwork() {
        if (!CncUtils.isNetworkAvailable(this)) {
            // Blocks the automatic logout in onResume while the no-network dialog is showing.
            logoutStarted = true;
            CncUtils.showOkDialog(getString(R.string.lgn_logout_no_network_title), getString(R.string.lgn_logout_no_network_msg), this::onCloseClicked, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("lgn_in", logoutStarted);
        outState.putBoolean("lgn_st", logoutPending);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than a successful result for request 102 with data leaves
        // authResultIntent null, which handleAuthResponse reports as "Logout cancelled".
        if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            authResultIntent = data;
        }
    }

    private void handleAuthResponse() {
        if (authResultIntent == null) {
            finishWithResult(false, "Logout cancelled", null);
            return;
        }
        authFlow.handleLogoutResponse(authResultIntent, this::onLogoutResult);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (logoutStarted) {
            if (logoutPending) {
                // back from the logout page
                handleAuthResponse();
            }
        } else {
            logoutStarted = true;
            // With the login hint enabled the logout is local only: auth state is reset and
            // success is reported without opening any page.
            if (AuthManager.loginHintEnabled) {
                authFlow.resetAuthState();
                finishWithResult(true, null, null);
            } else {
                authFlow.startEndSession(this, 102);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (logoutStarted) {
            logoutPending = true;
        }
    }

    private void setResult(boolean success, String err, UserInfo userInfo) {
        result.putString("pld", getIntent().getStringExtra("pld"));
        result.putBoolean("rsl", success);
        result.putString("msg", err);
        result.putString("cnd", userInfo != null ? userInfo.serialize() : null);
    }

    /**
     * The token argument is ignored; only the success flag decides the result.
     */
    private void onLogoutResult(boolean success, String accessToken) {
        if (success) {
            finishWithResult(true, null, null);
        } else {
            finishWithResult(false, "Logout failed", null);
        }
    }

    private void finishWithResult(boolean success, String err, UserInfo userInfo) {
        setResult(success, err, userInfo);
        finish();
    }

    @Override
    public void finish() {
        final Intent intent = new Intent();
        intent.setAction(getString(R.string.lgn_result_logout_action));
        intent.setPackage(CNCLogin.appPackage);
        intent.putExtra("cnd", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.finish();
        // close the animation, almost
        overridePendingTransition(0, 0);
    }

    private void onCloseClicked(View view) {
        finish();
    }
}
