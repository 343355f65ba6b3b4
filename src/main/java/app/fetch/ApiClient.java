/*
 * Builds requests to the app's API through DataUtil, each carrying the client headers from
 * getHeaders. checkVersion runs a blocking request, copies the reply's status, support flag and
 * update texts into private preferences, and returns the status. getUpdateTexts and
 * isSupportPromptEnabled read those saved values without network access, so they reflect the last
 * successful check. registerUser sends the user's id, email and name as query parameters and
 * returns the raw result.
 */
package app.fetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cz.dornetix.login.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls to the app's own API: the client headers sent with its requests, the version check with
 * the texts it brings, and the registration of a signed-in user. The last version reply is kept in
 * private preferences, so its texts and flags can be read on the main thread.
 */
public abstract class ApiClient {
    private static final String API = "https://www.news-portal.example/app_export/";
    private static final String PREFS = "api_client";

    public ApiClient() {
    }

    /**
     * Request headers that describe this client: device id, app version, platform and system
     * version.
     */
    public static Map<String, String> getHeaders(Context context) {
        // A new map is built on every call, so callers such as registerUser can add entries
        // without touching the headers of other requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("CNC-Device-ID", AppUtils.getDeviceId(context));
        headers.put("CNC-App-Version", String.valueOf(getVersionCode(context)));
        headers.put("CNC-Platform", "android");
        headers.put("CNC-OS-Version", String.valueOf(Build.VERSION.SDK_INT));
        return headers;
    }

    /**
     * Both this and getClientInfo are other names for getHeaders and return a fresh map each time.
     */
    public static Map<String, String> getParams(Context context) {
        return getHeaders(context);
    }

    public static Map<String, String> getClientInfo(Context context) {
        return getHeaders(context);
    }

    /**
     * Asks the server about this version: 0 up to date, 1 show the support prompt, 2 an update is
     * offered, 3 an update is required. Any failure counts as 0. Runs the request on the calling
     * thread.
     */
    public static int checkVersion(String packageName, int versionCode, Context context) {
        ApiResult result = DataUtil.request(API + "mobile_app_version/" + packageName + "/" + versionCode)
                .withParams(getHeaders(context)).toJsonObject();
        JSONObject json = result.getJson();
        // A failed request, or a reply that is not a JSON object, leaves the values saved from the
        // last good reply untouched.
        if (!result.isSuccess() || json == null) {
            return 0;
        }
        int status = json.optInt("status", 0);
        JSONObject update = json.optJSONObject("update");
        // An absent update object is treated as empty, so each saved text becomes "" through
        // optString's default.
        if (update == null) {
            update = new JSONObject();
        }
        // The raw status is saved before the range check below, so a reply with status 7 is stored
        // as 7 while the method returns 0.
        getPreferences(context).edit()
                .putInt("status", status)
                .putBoolean("support", json.optBoolean("support", false))
                .putString("update_header", update.optString("header"))
                .putString("update_text", update.optString("text"))
                .putString("update_button", update.optString("button"))
                .putString("update_link", update.optString("link"))
                .apply();
        return status >= 0 && status <= 3 ? status : 0;
    }

    /**
     * Header, text, button label and button link of the update screen from the last version reply;
     * an entry is "" where the server sent none.
     */
    public static String[] getUpdateTexts(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return new String[]{
                prefs.getString("update_header", ""),
                prefs.getString("update_text", ""),
                prefs.getString("update_button", ""),
                prefs.getString("update_link", "")};
    }

    public static boolean isSupportPromptEnabled(Context context) {
        return getPreferences(context).getBoolean("support", false);
    }

    /**
     * Registers the signed-in user with this device. The reply's "status" tells the outcome
     * ("ok", "exists", ...). Runs the request on the calling thread.
     */
    public static ApiResult registerUser(UserInfo user, Context context) {
        if (user == null) {
            return ApiResult.ofCode(-1);
        }
        Map<String, String> headers = getHeaders(context);
        // The bearer header is added only when the user has a token; without one the request
        // carries the client headers alone.
        if (!TextUtils.isEmpty(user.getToken())) {
            headers.put("Authorization", "Bearer " + user.getToken());
        }
        // Each user field is percent-encoded, so a display name with spaces or & signs reaches the
        // server as one parameter value.
        String url = API + "mobile_app_register/" + AppUtils.getDeviceId(context)
                + "?uid=" + Uri.encode(user.getUserId())
                + "&email=" + Uri.encode(user.getEmail())
                + "&name=" + Uri.encode(user.getDisplayName());
        return DataUtil.request(url).withParams(headers).toJsonObject();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long getVersionCode(Context context) {
        try {
            // Read as a long from the installed package; 0 when the package manager does not know
            // the app's own package.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
