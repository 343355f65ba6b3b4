/*
 * Runs an OpenID login for a client app as a transparent activity and reports the outcome as a
 * local broadcast. onCreate rejects requests whose "cid" extra differs from the device Android ID.
 * onResume then starts the authorization flow through AuthManager with request code 101. The flags
 * authInProgress and authStarted survive recreation and let a later onResume tell a first launch
 * from a return from the authorization page. On return, the result intent is handed to AuthManager
 * for a token, UserInfoTask fetches user info JSON off the main thread, and the parsed UserInfo is
 * written into the result bundle that finish broadcasts on every exit.
 */
package cz.dornetix.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import cz.dornetix.auto.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set once a flow has been started or ruled out; while true, onResume never starts another
     * login.
     */
    private boolean authInProgress = false;
    /**
     * Becomes true on the first onPause after authInProgress, marking that the authorization page
     * has taken over the screen.
     */
    private boolean authStarted = false;
    private boolean showLogin = true;
    /**
     * Result extras filled by setResult and sent by finish.
     */
    private final Bundle result = new Bundle();
    private final AuthManager authFlow = CNCLogin.getInstance().getAuthManager();

    private Intent authResultIntent = null;
    private UserInfoTask loginTask;
    private Dialog progressDialog;

    /**
     * Holds the activity weakly so a running fetch does not keep a destroyed activity alive; both
     * callbacks bail out when the activity is gone or onStop has cancelled the task.
     */
    private static class UserInfoTask extends AsyncTask<Void, Void, String> {

        private final String accessToken;
        private final WeakReference<LoginActivity> activityRef;

        public UserInfoTask(String accessToken, LoginActivity activity) {
            activityRef = new WeakReference<>(activity);
            this.accessToken = accessToken;
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            LoginActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            long startTime = System.currentTimeMillis(); // show dialog for at least 2 seconds
            final String json = ApiClient.fetchUserInfo(accessToken);
            // Example: a fetch taking 700 ms leaves remaining at 1300, so the thread sleeps 1300
            // ms; a fetch over 2000 ms makes remaining negative and skips the sleep.
            long remaining = startTime + 2000 - System.currentTimeMillis();
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (Exception ignored) {
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isCancelled()) {
                return;
            }
            LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onUserInfoFetched(s);
        }
    }

    private void onUserInfoFetched(String json) {
        UserInfo userInfo = null;
        try {
            // A null json means the fetch failed; a parse failure is swallowed, leaves userInfo
            // null and is reported below as a deserialisation error.
            if (json != null) {
                userInfo = UserInfo.fromJson(new JSONObject(json));
            } else {
                setResult(false, getString(R.string.lgn_user_info_fetch_err), null);
            }
        } catch (Exception ignored) {
        }
        // Dismissed before showResult so an error dialog never stacks on the progress dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (userInfo == null) {
            showResult(false, getString(json == null ? R.string.lgn_user_info_fetch_err : R.string.lgn_user_info_deserialize_err), null);
        } else {
            showResult(true, null, userInfo);
        }
    }

    protected void showResult(boolean success, String err, UserInfo userInfo) {
        setResult(success, err, userInfo);
        // A failure with a message keeps the activity open behind an OK dialog and finishes only
        // once that is dismissed.
        if (success || err == null) {
            finish();
        } else {
            CncUtils.showOkDialog(getString(R.string.lgn_error), err, this::onErrorDismissed, this);
        }
    }

    private void startUserInfoTask(boolean success, String token) {
        // A failed exchange or an empty token ends the login with an error before any network
        // call.
        if (!success || token == null || token.isEmpty()) {
            showResult(false, getString(R.string.lgn_access_token_err_msg), null);
            return;
        }
        // The token callback can arrive after the activity began finishing; nothing is started
        // then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // When the "lgn_sl" extra is false, the user info is fetched without a progress dialog.
        if (showLogin) {
            ProgressDialog progressDialog = new ProgressDialog(this, R.style.Theme_LoginDialog_Transparent);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.lgn_logging_in));
            progressDialog.show();
            this.progressDialog = progressDialog;
        }
        loginTask = new UserInfoTask(token, this);
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra("cid");
        String androidId = CncUtils.getAndroidId(this);
        // A missing "cid" extra also fails here, since equals(null) is false.
        if (!androidId.equals(clientId)) {
            // must originate from the client; onResume then starts no login
            authInProgress = true;
            showResult(false, "Invalid request id", null);
            return;
        }
        showLogin = getIntent().getBooleanExtra("lgn_sl", true);
        // Default result, so leaving through back press or the system still reports a
        // cancellation.
        setResult(false, "Cancelled", null);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (savedInstanceState == null) {
            checkNetwork();
            // close the animation, almost
            overridePendingTransition(0, 0);
        } else {
            // Restores the flow flags so a recreated activity continues the pending login instead
            // of starting a new one.
            authInProgress = savedInstanceState.getBoolean("lgn_in");
            authStarted = savedInstanceState.getBoolean("lgn_st");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new request resets both flags, so the next onResume starts a fresh login.
        authInProgress = false;
        authStarted = false;
        checkNetwork();
    }

    private void checkNetwork() {
        if (!CncUtils.isNetworkAvailable(this)) {
            // Marks the flow as in progress so onResume starts no login while the no-network
            // dialog is showing.
            authInProgress = true;
            CncUtils.showOkDialog(getString(R.string.lgn_no_network_title), getString(R.string.lgn_no_network_msg), this::onCloseClicked, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("lgn_in", authInProgress);
        outState.putBoolean("lgn_st", authStarted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 101 that carries data is kept; anything else leaves
        // authResultIntent null, which handleAuthResponse reports as "Login cancelled".
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            authResultIntent = data;
        }
    }

    private void handleAuthResponse() {
        if (authResultIntent == null) {
            setResult(false, "Login cancelled", null);
            finish();
            return;
        }
        authFlow.handleAuthResponse(authResultIntent, this::startUserInfoTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (authInProgress) {
            if (authStarted) {
                // back from the authorization page
                handleAuthResponse();
            }
        } else {
            authInProgress = true;
            authFlow.startLogin(this, 101);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (authInProgress) {
            // A pause after a flow was started means another screen took over, so the next
            // onResume handles the return from it.
            authStarted = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here means a fetch still running when the activity leaves the foreground
        // delivers nothing.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void setResult(boolean success, String err, UserInfo userInfo) {
        // Echoes the caller's "pld" extra back unchanged so the client can match the result to its
        // request.
        result.putString("pld", getIntent().getStringExtra("pld"));
        result.putBoolean("rsl", success);
        result.putString("msg", err);
        result.putString("cnd", userInfo != null ? userInfo.serialize() : null);
    }

    @Override
    public void finish() {
        final Intent intent = new Intent();
        intent.setAction(getString(R.string.lgn_result_action));
        intent.setPackage(CNCLogin.appPackage);
        // The whole result bundle travels under the "cnd" extra of an intent aimed at
        // CNCLogin.appPackage.
        intent.putExtra("cnd", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.finish();
        // close the animation, almost
        overridePendingTransition(0, 0);
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onErrorDismissed(View view) {
        finish();
    }
}
