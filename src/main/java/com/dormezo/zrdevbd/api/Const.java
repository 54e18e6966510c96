/*
 * Holds the backend address, the action names, and the request and response field names, and
 * builds request URLs from them. Every request goes to one endpoint, and the action query
 * parameter chooses the operation. getApiUrl builds that base query, and the build methods add
 * further parameters, including the device ID from Utils. The base address is read from the system
 * property once, when the class loads.
 */
package com.dormezo.zrdevbd.api;

import android.content.Context;

import com.dormezo.zrdevbd.utils.Utils;

public class Const {
    // Base URL, which the system property vpn.base_url can point elsewhere (e.g. at the backend stand-in)
    public static final String BASE_URL = System.getProperty("vpn.base_url", "https://vpn-service.example/");
    /**
     * Every action uses this path. BASE_URL must end with a slash because "api/api" is added to it
     * directly.
     */
    public static final String API_ENDPOINT = BASE_URL + "api/api";

    // API Actions
    public static final String ACTION_FIRST_OPEN = "first_open";
    public static final String ACTION_GET_BANNER = "get_banner";
    public static final String ACTION_GET_PLANS = "get_plans";
    public static final String ACTION_GET_SERVERS = "get_servers";
    public static final String ACTION_VERIFY_SUBSCRIPTION = "verify_subscription";
    public static final String ACTION_UPDATE_LAST_ACTIVE = "update_last_active";
    public static final String ACTION_GET_NOTIFICATIONS = "get_notifications";

    /**
     * Account-related actions, sent through the same action parameter.
     */
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_GET_USER_STATUS = "get_user_status";
    public static final String ACTION_GET_REFERRAL_INFO = "get_referral_info";


    // Parameter Keys
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_PURCHASE_TOKEN = "purchase_token";
    public static final String PARAM_PRODUCT_ID = "product_id";

    /**
     * Parameters for account and referral requests.
     */
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_FULL_NAME = "full_name";
    public static final String PARAM_REFERRAL_CODE = "referral_code";


    // Response Keys
    public static final String RESPONSE_SERVERS = "servers";
    public static final String RESPONSE_WELCOME_MESSAGE = "welcome_message";
    public static final String RESPONSE_SUCCESS = "success";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_IS_PREMIUM = "is_premium";
    public static final String RESPONSE_EXPIRY_TIME = "expiry_time";
    public static final String RESPONSE_PLAN = "plan";

    /**
     * The response keys for email and full name use the same strings as the matching request
     * parameters.
     */
    public static final String RESPONSE_USER_ID = "user_id";
    public static final String RESPONSE_USER_EMAIL = "email";
    public static final String RESPONSE_USER_FULL_NAME = "full_name";


    /**
     * Not final and start empty; any code can overwrite them, and the new value is seen
     * everywhere.
     */
    public static String SERVERS_JSON = "";
    public static String SERVERS = "";

    /**
     * The same value as BASE_URL under another name; policy is the "policy" path under it.
     */
    public static final String base = BASE_URL;
    public static final String policy = BASE_URL + "policy";

    // Build complete API URL
    public static String getApiUrl(String action) {
        // Example: getApiUrl("get_plans") gives API_ENDPOINT followed by "?action=get_plans". The
        // action is inserted exactly as given.
        return API_ENDPOINT + "?" + PARAM_ACTION + "=" + action;
    }

    // Build complete server list URL with device ID
    public static String buildServerUrl(Context context) {
        // The query already begins with "?" from getApiUrl, so the device ID is added with
        // "&device_id=".
        return getApiUrl(ACTION_GET_SERVERS) + "&" + PARAM_DEVICE_ID + "=" + Utils.getDeviceId(context);
    }

    // Build complete verify subscription URL
    public static String buildVerifySubscriptionUrl(Context context, String purchaseToken, String productId) {
        // Builds the same prefix by hand instead of calling getApiUrl. Parameters come in this
        // order: action, purchase_token, product_id, device_id.
        return API_ENDPOINT + "?" +
                PARAM_ACTION + "=" + ACTION_VERIFY_SUBSCRIPTION + "&" +
                PARAM_PURCHASE_TOKEN + "=" + purchaseToken + "&" +
                PARAM_PRODUCT_ID + "=" + productId + "&" +
                PARAM_DEVICE_ID + "=" + Utils.getDeviceId(context);
    }
}
