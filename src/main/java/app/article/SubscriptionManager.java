/*
 * Keeps premium subscription state in static fields derived from purchase records that
 * fetchPurchases downloads into AppSettings, together with an offset between the server clock and
 * the device clock. refreshSubscriptionState parses the stored records, picks the current
 * subscription, writes the static fields and then mirrors them into AnalyticsTracker user
 * properties. The getters return whatever the last refresh produced, so they read null, false or
 * zero until a refresh runs. Push tokens are registered and deleted through signed JSON POSTs sent
 * synchronously over the shared HTTP client. Portal login and logout go through device-scoped
 * portal requests or the login SDK.
 */
package app.article;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.fetch.ApiClient;
import app.fetch.ApiResult;
import app.fetch.AppUtils;
import app.fetch.DataUtil;
import app.fetch.HttpManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.dornetix.login.LoginSdk;

/**
 * Manages premium subscription state, purchase lookups, push token registration and the login SDK handoff.
 *
 * <p>Purchase data is stored locally in AppSettings; the cached refresh evaluates the stored data without fetching it from the server.
 */
public abstract class SubscriptionManager extends ApiClient {

    /**
     * Start of the in-range purchase with the most days from the last refresh, or null when no
     * stored item covered the adjusted current time.
     */
    private static Date startDate;
    private static Date endDate;
    /**
     * Set by the last refresh from the flag read off the chosen items; isSubscriptionAllowed reads
     * it.
     */
    private static boolean premium;
    /**
     * Type of the in-range item with the latest end date, which may be a different item from the
     * one that sets startDate and endDate.
     */
    private static String subscriptionType;
    /**
     * Status code of the in-range item with the latest end date, 0 when none matched.
     */
    private static int status;
    private static String subscriptionName;

    public static ApiResult logout(String userid, Context context) {
        ApiResult result;
        // Offline calls skip the request and return error code -3 instead.
        if (AppUtils.isConnected(context)) {
            result = DataUtil
                    .request("https://www.portal.example/app_export/mobile_app_purchased/"
                            + AppUtils.getDeviceId(context)
                            + "/portal/logout?nickname=" + userid)
                    .withParams(ApiClient.getClientInfo(context)).toJsonObject();

        } else {
            result = ApiResult.error(-3);
        }

        return result;
    }

    public static boolean isSubscriptionAllowed(Context c) {
        // True only when no premium flag was set by the last refresh and the device is connected,
        // so before any refresh it depends on connectivity alone.
        return !premium && AppUtils.isConnected(c);
    }

    public static void refreshSubscription(Context c) {
        // Passes true so the purchases are downloaded and stored before they are evaluated.
        refreshSubscriptionState(true, c);
    }

    // resets and refresh user's subscription data, fetch flag to
    // refresh data from server
    private static void refreshSubscriptionState(boolean navetcerpat,
            Context c) {
        String label = null;
        String code = null;
        String description = null;
        String object_type = null;
        String latest_type = null;
        Date date_start = null;
        Date date_end = null;
        // Starts at epoch 0, so the first in-range item with a later end date replaces it; a later
        // item with an equal end date does not, because after() is strict.
        Date origin = new Date(0);
        boolean logged = false;
        // Starts at -1 so the first in-range item with a day count of -1 or more is taken.
        int days = -1;
        int stat = 0;

        try {

            // Fetching first means the read below sees the freshly stored array, or the previous
            // one if the fetch failed or was skipped.
            if (navetcerpat)
                fetchPurchases(c);

            String content = AppSettings.getStringZero(
                    c);
            if (content != null) {
                JSONArray items = new JSONArray(content);
                JSONObject object;
                // Current time shifted by the stored server-minus-device offset; with a server
                // 5000 ms ahead of the device, the check runs 5 s later than the device clock.
                Date anchor = new Date(
                        System.currentTimeMillis() + AppSettings.getLongB(c));
                Date start;
                Date end;
                String end_text;
                int daysz;
                boolean logg;
                int item_stat;
                String item_description;
                String item_type;
                String item_label;
                String item_code;

                for (int i = 0; i < items.length(); i++) {

                    object = (JSONObject) items.get(i);
                    content = object.getString("date_start");
                    end_text = object.getString("date_end");
                    start = null;

                    end = null;

                    // A missing or non-numeric days value throws here, outside the inner try, and
                    // the outer catch ends the loop, leaving the values picked so far.
                    daysz = Integer.parseInt(object.getString("days"));

                    logg = object.optString("").equals("1");
                    item_stat = object.optInt("status", 0);
                    item_description = object.optString("status_name");
                    item_type = object.optString("type");
                    item_label = object.optString("sub_name");
                    item_code = object.optString("campaign");

                    // pick the current subscription range with the most days
                    try {

                        DateFormat format = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        format.setTimeZone(TimeZone.getTimeZone(""));
                        start = (Date) format.parse(content);
                        end = (Date) format.parse(end_text);


                        // An item counts only when the adjusted time is at or after its start and
                        // strictly before its end.
                        if (start != null && !anchor.before(start)
                                && end != null && anchor.before(end)) {

                            // get the highest ranging end_date
                            if (end.after(origin)) {
                                origin = end;
                                stat = item_stat;
                                description = item_description;
                                latest_type = item_type;
                            }

                            // Uses >=, so among equal day counts the later item in the array wins;
                            // for example items A (30 days, later end) and B (365 days) give
                            // status and type from A but dates, product, name and campaign from B.
                            if (daysz >= days) {

                                // Both branches copy the same fields; the only difference is that
                                // logged becomes true, and it is never reset, so one flagged
                                // candidate keeps premium on.
                                if (logg) {

                                    days = daysz;
                                    date_start = start;
                                    date_end = end;
                                    object_type = item_type;
                                    label = item_label;
                                    code = item_code;

                                    logged = true;

                                } else {

                                    days = daysz;
                                    date_start = start;
                                    date_end = end;
                                    object_type = item_type;
                                    label = item_label;
                                    code = item_code;

                                }

                            }

                        }

                    } catch (Exception e) {

                    }

                }

            }

        } catch (Exception e) {

        }

        // The fields are written only after the loop so that isSubscriptionActive below evaluates
        // the newly picked dates.
        startDate = date_start;
        endDate = date_end;
        status = stat;
        subscriptionType = latest_type;
        subscriptionName = label;
        premium = logged;

        if (isSubscriptionActive(c)) {
            AnalyticsTracker.setSubscriptionActive(true, logged);
            if (date_end != null) {
                DateFormat format = new SimpleDateFormat("",
                        Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone(""));
                AnalyticsTracker.setSubscriptionEndDate(format.format(date_end));
            }
        } else {
            AnalyticsTracker.setSubscriptionActive(false, false);
            AnalyticsTracker.setSubscriptionEndDate(null);
        }

        // These properties come from the item with the most days and are sent as null when no item
        // matched.
        AnalyticsTracker.setSubscriptionProductId(object_type);
        AnalyticsTracker.setSubscriptionName(label);
        AnalyticsTracker.setSubscriptionCampaign(code);
        AnalyticsTracker.setSubscriptionStatus(description);
        AnalyticsTracker.setSubscriptionNoAds(logged);

    }

    // resets and refresh user's subscription data from the locally stored
    // purchases without fetching them from the server
    public static void refreshCachedSubscription(Context c) {
        // Passes false so only the array already in AppSettings is evaluated, with no network
        // call.
        refreshSubscriptionState(false, c);
    }

    private static JSONObject buildSignedRequest(String method,
            JSONObject json) {
        JSONObject auth;
        JSONObject request;

        try {

            // Adds the client fields to the caller's object in place, so the params sent are that
            // same object plus these keys.
            json.put("apiKey", "");
            json.put("deviceType", "android");
            json.put("appVersion", 51);

            DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            String datetime = dateFormat.format(new Date());

            // The signature is a hash of the method name followed by the formatted local datetime,
            // and the same datetime is sent alongside it.
            String sign = method + "" + datetime;

            sign = AppUtils.hash(sign);

            // authorization section with the signed datetime
            auth = new JSONObject();
            auth.put("datetime", datetime);
            auth.putOpt("sign", sign);

            // wrap method, params and auth into the request
            request = new JSONObject();

            request.put("", "2.0");
            request.put("", 1);
            request.put("method", method);
            request.put("params", json);
            request.put("auth", auth);

            return request;

        } catch (Exception e) {

        }

        // Reached only when building the JSON throws; callers check for null and then send
        // nothing.
        return null;
    }

    public static void deleteToken(String token, Context c) {
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);

            JSONObject request = buildSignedRequest("token.delete", json);

            if (request != null) {

                RequestBody requestBody = RequestBody.create(
                        request.toString(),
                        MediaType
                                .get("application/json; charset=utf-8"));

                // generate a request and fire it against
                // endpoint
                Request httpRequest = new Request.Builder()
                        .url(
                                "https://notifications.publisher.example/api/")
                        .post(requestBody).build();

                // A synchronous OkHttp call; on Android running it on the main thread throws
                // NetworkOnMainThreadException, which the catch below would swallow.
                Response response = FirebasePerfOkHttpClient.execute(HttpManager.getInstance()
                        .getClient().newCall(httpRequest));

                ResponseBody rb = response.body();

                String resp = null;
                if (rb != null) {
                    resp = rb.string();
                }

                response.close();

                // evaluate the response and check the error
                json = resp != null ? new JSONObject(resp) : null;

                // A parsed body without an "error" object counts as success; any failure,
                // including unparsable JSON, leaves the push flag unchanged.
                if (json != null && json.optJSONObject("error") == null) {
                    AppSettings.setPushSubscribed(false, c);
                }
            }
        } catch (Exception e) {

        }
    }

    public static long fetchServerTime() {
        JSONObject json = DataUtil
                .request("https://www.portal.example/ping/").toJsonObject()
                .getObject();
        // The ping's time is read as seconds and scaled to milliseconds, so 1000 becomes 1000000;
        // a missing response yields 0 and a missing field 0 as well.
        return json != null ? json.optLong("time") * 1000 : 0;
    }

    public static String getEndDateText() {
        String text = null;
        if (endDate != null) {

            DateFormat formatter = new SimpleDateFormat("",
                    Locale.getDefault());
            // Returns null when the last refresh picked no subscription.
            text = formatter.format(endDate);
        }

        return text;
    }

    public static String getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * The name ("sub_name") of the subscription picked by the last refresh, or null.
     */
    public static String getSubscriptionName() {
        return subscriptionName;
    }

    /**
     * End of the subscription picked by the last refresh, in ms, or null.
     */
    public static Long getExpiration() {
        // Boxed so the caller can tell no subscription (null) from a real end time.
        return endDate != null ? endDate.getTime() : null;
    }

    public static int getStatus() {
        return status;
    }

    private static void fetchPurchases(Context c) {

        if (AppUtils.isConnected(c)) {

            // Requests the purchases list for this device, sending the client info as parameters.
            ApiResult result = DataUtil
                    .request("https://www.portal.example/app_export/mobile_app_purchased/" + AppUtils
                            .getDeviceId(c) +
                            "/portal/get")
                    .withParams(ApiClient.getClientInfo(c)).toJsonArray();

            JSONArray items = result.getArray();

            Date date = null;

            // A null array, for example from a failed request, leaves both stored values
            // untouched; an empty array still replaces the stored purchases.
            if (items != null) {
                // save the raw data in shared preferences
                AppSettings.setStringZero(items.toString(), c);
                if (items.length() > 0) {
                    // take the date of the last item
                    try {

                        DateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone(""));

                        // Each pass overwrites date, so the one used is from the last item; a
                        // parse failure on any item jumps to the catch and the offset is not
                        // updated.
                        for (int i = 0; i < items.length(); i++) {

                            date = (Date) dateFormat.parse(((JSONObject) items
                                    .get(i)).getString("date"));

                        }

                        if (date != null) {
                            // Stores the server-minus-device offset that refreshSubscriptionState
                            // and isSubscriptionActive add to the device clock.
                            AppSettings.setStringZero(
                                    items.toString(), c);
                            // offset between that date and the device clock
                            AppSettings.setLongB(
                                    date.getTime()
                                            - System.currentTimeMillis(),
                                    c);
                        }

                    } catch (Exception e) {

                    }

                }

            }

        }

    }

    public static boolean isSubscriptionActive(Context c) {
        Date now = new Date(
                System.currentTimeMillis() + AppSettings.getLongB(c));
        // Uses the fields from the last refresh, so it is false before any refresh and checks the
        // same half-open range as the selection loop.
        return startDate != null && endDate != null && !now.before(startDate)
                && now.before(endDate);
    }

    public static void openAccount(Context c) {
        UiHelper.openUrlInCustomTab("https://myaccount.publisher.example/", c);
    }

    public static void registerToken(String token, Context c) {
        try {
            JSONObject json = new JSONObject();

            json.put("token", token);
            // Registers the token with an empty topic list and this device's ID.
            json.put("topics", new JSONArray());
            json.put("deviceId", AppUtils.getDeviceId(c));

            JSONObject request = buildSignedRequest("token.insert", json);

            if (request != null) {

                RequestBody requestBody = RequestBody.create(
                        request.toString(),
                        MediaType
                                .get("application/json; charset=utf-8"));

                // generate a request and fire it against
                // endpoint
                Request httpRequest = new Request.Builder()
                        .url(
                                "https://notifications.publisher.example/api/")
                        .post(requestBody).build();

                Response response = FirebasePerfOkHttpClient.execute(HttpManager.getInstance()
                        .getClient().newCall(httpRequest));

                ResponseBody rb = response.body();

                String resp = null;
                if (rb != null) {
                    resp = rb.string();
                }

                response.close();

                // evaluate the response and check the error
                json = resp != null ? new JSONObject(resp) : null;

                if (json != null && json.optJSONObject("error") == null) {
                    // Marks push as subscribed only on a response without an "error" object;
                    // deleteToken clears the same flag.
                    AppSettings.setPushSubscribed(true, c);
                }
            }
        } catch (Exception e) {

        }
    }

    public static ApiResult login(String userid, Context c) {

        ApiResult result;

        if (AppUtils.isConnected(c)) {
            result = DataUtil
                    .request("https://www.portal.example/app_export/mobile_app_purchased/"
                            + AppUtils.getDeviceId(c)
                            + "/portal/login?nickname=" + userid)
                    .withParams(ApiClient.getClientInfo(c)).toJsonObject();

        } else {
            // Offline calls return error code -3 without contacting the portal.
            result = ApiResult.error(-3);
        }

        return result;
    }

    public static void startLogin(Activity c) {
        // Opens the SDK login flow only when the SDK reports no logged-in user, so repeated taps
        // do nothing once logged in.
        if (!LoginSdk.isLoggedIn()) {
            LoginSdk.startLogin(c);
        }
    }

    public static void startLogout(Activity c) {

        // Starts the SDK logout only for a logged-in user; the portal logout request is separate
        // and handled by logout.
        if (LoginSdk.isLoggedIn()) {
            LoginSdk.startLogout(c);
        }
    }

}
