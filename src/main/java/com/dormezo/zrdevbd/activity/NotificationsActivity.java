/*
 * Fetches the notification list once when the screen is created and shows each entry as three
 * lines: title, message and sent time. Parsed Notification objects and adapter rows are appended
 * together in one loop. As a result, a row's position is also its index in notifications, and the
 * click listener relies on that to find the link.
 */
package com.dormezo.zrdevbd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.model.Notification;
import com.dormezo.zrdevbd.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's notifications, newest as the service orders them. Tapping one with a link opens it.
 */
public class NotificationsActivity extends AppCompatActivity {
    private final List<Notification> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Utils.setTools("Notifications", this);

        ListView list = findViewById(R.id.notification_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String link = notifications.get(position).getLink();
            // optString gives an empty string for a missing link, so entries without one do
            // nothing when tapped.
            if (!link.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        });

        Utils.getRequest(this, Const.getApiUrl(Const.ACTION_GET_NOTIFICATIONS), response -> {
            try {
                JSONArray array = new JSONObject(response).getJSONArray("notifications");
                // If an entry lacks id, title or message, getInt or getString throws and the loop
                // stops. Rows already added stay, the rest are dropped, and the error toast shows.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    Notification n = new Notification(o.getInt("id"), o.getString("title"), o.getString("message"),
                            o.optString("link"), o.optString("image_url"), o.optString("sent_at"), null);
                    notifications.add(n);
                    adapter.add(n.getTitle() + "\n" + n.getMessage() + "\n" + n.getSentAt());
                }
            } catch (Exception e) {
                showError();
            }
        }, error -> showError());
    }

    private void showError() {
        Toast.makeText(this, "Failed to load notifications", Toast.LENGTH_SHORT).show();
    }
}
