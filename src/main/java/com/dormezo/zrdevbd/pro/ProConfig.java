/*
 * Handles local premium state in a private preferences file and the server calls that read or
 * change it. The verify, status and first-open calls save a subscription to preferences on
 * success, before their callbacks run, so callers see isPremium as true inside onSuccess. Each
 * request goes through Utils.getRequest with separate response and error lambdas; a JSON parse
 * failure, a missing required key, or a network error all end in the failure callback with a fixed
 * message. Some methods skip null callbacks and others call them directly, so callers must pass a
 * callback to activateAlternative, getReferralInfo and getSubscriptionPlans.
 */
package com.dormezo.zrdevbd.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.model.SubscriptionPlan;
import com.dormezo.zrdevbd.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Premium state stored in preferences and subscription requests to the server.
 */
public class ProConfig {

    /**
     * All keys below live in this one file; clearSubscription wipes every one of them, not only
     * the subscription keys.
     */
    private static final String PREF_NAME = "premium_prefs";
    private static final String KEY_IS_PREMIUM = "is_premium";
    private static final String KEY_SUBSCRIPTION_TYPE = "subscription_type";
    private static final String KEY_EXPIRY_TIME = "expiry_time";
    private static final String KEY_PURCHASE_TOKEN = "purchase_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String TAG = "ProConfig";

    public static void setPremium(boolean premium, Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_IS_PREMIUM, premium);
        // Turning premium off also zeroes the expiry, so a stale future expiry cannot make
        // isPremium true again later.
        if (!premium) editor.putLong(KEY_EXPIRY_TIME, 0);
        editor.apply();
    }

    public static boolean isPremium(Context context) {
        SharedPreferences prefs = getPreferences(context);
        boolean isPremium = prefs.getBoolean(KEY_IS_PREMIUM, false);
        long expiryTime = prefs.getLong(KEY_EXPIRY_TIME, 0);
        // An expiry of 0 or less means no end date, so the flag alone grants premium. For example,
        // a flag of true with an expiry one second in the past returns false.
        return isPremium && (expiryTime <= 0 || expiryTime >= System.currentTimeMillis());
    }

    /**
     * Always sets the premium flag to true; the expiry is stored as given, so an expiry of 0 means
     * no end date under isPremium.
     */
    public static void saveSubscription(Context context, String type, long expiryTime) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_IS_PREMIUM, true);
        editor.putString(KEY_SUBSCRIPTION_TYPE, type);
        editor.putLong(KEY_EXPIRY_TIME, expiryTime);
        editor.apply();
    }

    /**
     * Removes every key in the file, including the stored purchase token, not just the premium
     * flag and expiry.
     */
    public static void clearSubscription(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    public static String getSubscriptionType(Context context) {
        return getPreferences(context).getString(KEY_SUBSCRIPTION_TYPE, "none");
    }

    public static long getExpiryTime(Context context) {
        return getPreferences(context).getLong(KEY_EXPIRY_TIME, 0);
    }

    public static String getPurchaseToken(Context context) {
        return getPreferences(context).getString(KEY_PURCHASE_TOKEN, "");
    }

    public static void setPurchaseToken(Context context, String token) {
        getPreferences(context).edit().putString(KEY_PURCHASE_TOKEN, token).apply();
    }
    
    public static String getFormattedExpiryDate(Context context) {
        long t = getExpiryTime(context);
        // An expiry of 0 is shown as "N/A"; any other value is read as epoch milliseconds and
        // formatted in the device locale.
        if (t == 0) return "N/A";
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(t));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // --- Server Verification Logic ---

    public interface ServerVerifyCallback {
        void onSuccess(long expiryTime, String plan);

        void onFailure(String error);
    }

    /**
     * On success the server must return an expiry; the plan name falls back to the one requested.
     * The subscription is saved before onSuccess runs, and a missing success or expiry key lands
     * in the catch with the generic message.
     */
    public static void verifyPurchaseOnServer(Context context, String purchaseToken, String plan, ServerVerifyCallback callback) {
        String url = Const.buildVerifySubscriptionUrl(context, purchaseToken, plan);
        Utils.getRequest(context, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean(Const.RESPONSE_SUCCESS)) {
                    long expiry = obj.getLong(Const.RESPONSE_EXPIRY_TIME);
                    String p = obj.optString(Const.RESPONSE_PLAN, plan);
                    saveSubscription(context, p, expiry);
                    if (callback != null) callback.onSuccess(expiry, p);
                    Log.d(TAG, "Subscription verified successfully. Expiry: " + expiry);
                } else {
                    String msg = obj.optString(Const.RESPONSE_MESSAGE, "Verification failed");
                    if (callback != null) callback.onFailure(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) callback.onFailure("Invalid response from server");
            }
        }, error -> {
            Log.e(TAG, "Network error during verification", error);
            if (callback != null) callback.onFailure("Network connection failed");
        });
    }

    /**
     * Asks the server for this device's status and mirrors it locally: an active result saves the
     * subscription, anything else clears preferences. A response with success false leaves local
     * state untouched.
     */
    public static void checkSubscriptionStatus(Context context, ServerVerifyCallback callback) {
        String deviceId = Utils.getDeviceId(context);
        String url = Const.API_ENDPOINT + "?action=get_user_status&device_id=" + deviceId;
        Utils.getRequest(context, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean(Const.RESPONSE_SUCCESS)) {
                    boolean isPremium = obj.optBoolean(Const.RESPONSE_IS_PREMIUM, false);
                    long expiry = obj.optLong(Const.RESPONSE_EXPIRY_TIME, 0);
                    String plan = obj.optString(Const.RESPONSE_PLAN, "none");
                    String status = obj.optString("status", "none");
                    String token = obj.optString("purchase_token", "");
                    // Saved before the active check, so a token returned by the server is stored
                    // even when the subscription turns out inactive.
                    if (!token.isEmpty()) setPurchaseToken(context, token);
                    // All three must hold: the premium flag, a status of exactly "active", and an
                    // expiry later than now. For example, an active status with an expiry already
                    // in the past still clears local state.
                    if (isPremium && "active".equals(status) && expiry > System.currentTimeMillis()) {
                        saveSubscription(context, plan, expiry);
                        if (callback != null) callback.onSuccess(expiry, plan);
                    } else {
                        // Also wipes the purchase token stored a few lines above, because
                        // clearSubscription empties the whole file.
                        clearSubscription(context);
                        if (callback != null) callback.onFailure("Subscription not active");
                    }
                } else {
                    if (callback != null) callback.onFailure(obj.optString(Const.RESPONSE_MESSAGE));
                }
            } catch (Exception e) {
                if (callback != null) callback.onFailure("Parse error");
            }
        }, e -> {
            if (callback != null) callback.onFailure("Network error");
        });
    }

    /**
     * Registers the caller's token and product for this device; on success only the token is
     * stored, and premium is not saved. onSuccess always receives an expiry of 0 with the product
     * id as the plan.
     */
    public static void activateAlternative(Context context, String productId, String purchaseToken, ServerVerifyCallback callback) {
        String url = Const.API_ENDPOINT + "?action=verify_subscription" +
                "&purchase_token=" + purchaseToken +
                "&product_id=" + productId +
                "&device_id=" + Utils.getDeviceId(context);
        Utils.getRequest(context, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean(Const.RESPONSE_SUCCESS)) {
                    setPurchaseToken(context, purchaseToken);
                    callback.onSuccess(0, productId);
                } else {
                    callback.onFailure(obj.optString(Const.RESPONSE_MESSAGE, "Activation failed"));
                }
            } catch (Exception e) {
                callback.onFailure("Server Error");
            }
        }, e -> callback.onFailure("Network Error"));
    }

    /**
     * Fire-and-forget ping; both outcomes are only logged and no callback is taken.
     */
    public static void updateLastActive(Context context) {
        String deviceId = Utils.getDeviceId(context);
        String url = Const.getApiUrl(Const.ACTION_UPDATE_LAST_ACTIVE) + "&device_id=" + deviceId;
        Utils.getRequest(context, url, response -> {
            Log.d(TAG, "Last active updated: " + response);
        }, e -> {
            Log.e(TAG, "Failed to update last active");
        });
    }
    public interface FirstOpenCallback {

        void onTrialActivated(String message);

        void onAlreadyOpen(String message);

        void onFailure(String error);
    }

    /**
     * On a first open the server may grant premium, and then the expiry is required and the
     * subscription is saved before onTrialActivated. Otherwise onAlreadyOpen gets the welcome
     * message, which is empty when the server sends none.
     */
    public static void handleFirstOpen(Context context, FirstOpenCallback callback) {
        String deviceId = Utils.getDeviceId(context);
        String url = Const.getApiUrl(Const.ACTION_FIRST_OPEN) + "&device_id=" + deviceId;
        Utils.getRequest(context, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean(Const.RESPONSE_SUCCESS)) {
                    String welcomeMsg = obj.optString(Const.RESPONSE_WELCOME_MESSAGE, "");
                    if (obj.optBoolean(Const.RESPONSE_IS_PREMIUM, false)) {
                        long expiry = obj.getLong(Const.RESPONSE_EXPIRY_TIME);
                        // The plan name defaults to "3 Days Trial" when the response omits it.
                        saveSubscription(context, obj.optString(Const.RESPONSE_PLAN, "3 Days Trial"), expiry);
                        if (callback != null) callback.onTrialActivated(welcomeMsg);
                    } else {
                        if (callback != null) callback.onAlreadyOpen(welcomeMsg);
                    }
                } else {
                    if (callback != null) callback.onFailure(obj.optString(Const.RESPONSE_MESSAGE));
                }
            } catch (Exception ignored) {
                if (callback != null) callback.onFailure("Parse error during first open");
            }
        }, error -> {
            if (callback != null) callback.onFailure("Network error during first open");
        });
    }

    public interface ReferralInfoCallback {

        void onSuccess(JSONObject info);

        void onFailure(String error);
    }

    /**
     * Hands the whole response object to onSuccess, success flag included, so the caller reads
     * whichever fields it needs.
     */
    public static void getReferralInfo(Context context, ReferralInfoCallback callback) {
        String deviceId = Utils.getDeviceId(context);
        String url = Const.getApiUrl(Const.ACTION_GET_REFERRAL_INFO) + "&device_id=" + deviceId;
        Utils.getRequest(context, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean(Const.RESPONSE_SUCCESS)) {
                    callback.onSuccess(obj);
                } else {
                    callback.onFailure(obj.optString(Const.RESPONSE_MESSAGE, "Failed to load info"));
                }
            } catch (Exception e) {
                callback.onFailure("Error parsing referral info");
            }
        }, error -> callback.onFailure("Network error"));
    }

    public interface PlansCallback {

        void onResult(List<SubscriptionPlan> plans);

        void onError(String error);
    }

    /**
     * Plans keep the server's array order, which matters because the adapter treats the first plan
     * as the savings baseline. A missing "plans" array, or a bad entry in it, sends the whole
     * result to onError; no partial list is returned.
     */
    public static void getSubscriptionPlans(Context context, PlansCallback callback) {
        String url = Const.getApiUrl(Const.ACTION_GET_PLANS);
        Utils.getRequest(context, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getBoolean(Const.RESPONSE_SUCCESS)) {
                    JSONArray array = obj.getJSONArray("plans");
                    List<SubscriptionPlan> planList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        planList.add(new SubscriptionPlan(array.getJSONObject(i)));
                    }
                    callback.onResult(planList);
                } else {
                    callback.onError(obj.optString(Const.RESPONSE_MESSAGE, "Failed to load plans"));
                }
            } catch (Exception e) {
                callback.onError("Error parsing plans");
            }
        }, error -> callback.onError("Network error fetching plans"));
    }
}
