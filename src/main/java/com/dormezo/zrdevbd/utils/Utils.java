/*
 * Static helpers shared by the screens: a lazily created request queue, the device id, image
 * address building and top-bar setup.
 */
package com.dormezo.zrdevbd.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.api.Const;

public class Utils {
    private static RequestQueue requestQueue;

    /** GET url as text on the app's one request queue; both callbacks run on the main thread. */
    public static void getRequest(Context context, String url, Response.Listener<String> onResponse,
                                  Response.ErrorListener onError) {
        // The queue is built on first use from the application context, so it does not hold any
        // one activity and later calls reuse it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(new StringRequest(url, onResponse, onError));
    }

    public static String getDeviceId(Context context) {
        // Reads Settings.Secure.ANDROID_ID for this app on this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The service's address of an image, e.g. imgUrl("flag/", "de.png") gives BASE_URL + "flag/de.png". */
    public static String imgUrl(String folder, String name) {
        return Const.BASE_URL + folder + name;
    }

    /** Titles the screen's top bar and makes its back arrow close the screen. */
    public static void setTools(String title, Activity activity) {
        ((TextView) activity.findViewById(R.id.tool_title)).setText(title);
        // The layout must contain tool_title and tool_back, so call this after setContentView;
        // otherwise findViewById returns null and this throws.
        activity.findViewById(R.id.tool_back).setOnClickListener(v -> activity.finish());
    }
}
