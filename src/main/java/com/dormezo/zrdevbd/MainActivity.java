/*
 * Hosts the main screen fragment inside a side drawer, wires the drawer's browser and settings
 * entries, and on creation starts two independent calls: the server list fetch and the first-open
 * check. The fetched list is cached as a JSON string in Const.SERVERS_JSON, which ServersActivity
 * reuses instead of fetching again, and one server from it is published through defaultServer. A
 * server picked in ServersActivity comes back through onActivityResult and is passed to the same
 * fragment instance that was committed at start.
 */
package com.dormezo.zrdevbd;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.MutableLiveData;

import com.dormezo.zrdevbd.activity.SettingsActivity;
import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.browser.PrivateBrowser;
import com.dormezo.zrdevbd.fragments.MainFragment;
import com.dormezo.zrdevbd.model.Server;
import com.dormezo.zrdevbd.pro.ProConfig;
import com.dormezo.zrdevbd.utils.Utils;

import org.json.JSONObject;

/**
 * The launcher: MainFragment in a drawer. It fetches the server list and posts the first free
 * server as defaultServer, which MainFragment observes.
 */
public class MainActivity extends AppCompatActivity {
    // MainFragment's request code for the server list.
    static final int REQUEST_CODE = 101;

    /**
     * Stays without a value when the fetch fails, when the JSON is bad or when every server has
     * type "0", so observers then never receive one.
     */
    public final MutableLiveData<Server> defaultServer = new MutableLiveData<>();
    DrawerLayout drawer;
    /**
     * Kept so that onActivityResult reaches the exact fragment instance placed in main_container,
     * not a new lookup.
     */
    MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer_layout);
        mainFragment = new MainFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, mainFragment).commit();

        findViewById(R.id.nav_browser).setOnClickListener(v -> openFromDrawer(PrivateBrowser.class));
        findViewById(R.id.nav_settings).setOnClickListener(v -> openFromDrawer(SettingsActivity.class));

        Utils.getRequest(this, Const.buildServerUrl(this), response -> {
            try {
                // The raw array is cached before it is parsed, so ServersActivity can skip its own
                // fetch. If the body lacks that array, the exception reaches the catch before the
                // assignment and the cache keeps its old value. If the array is cached but an
                // entry is malformed, ServersActivity later fails on the same string and shows its
                // own error.
                Const.SERVERS_JSON = new JSONObject(response).getJSONArray(Const.RESPONSE_SERVERS).toString();
                for (Server server : Server.listFrom(Const.SERVERS_JSON)) {
                    // With types "0", "1", "1" in that order, the loop skips the first server,
                    // posts the second and stops. A bad entry anywhere aborts the whole list,
                    // because listFrom throws before the loop begins.
                    if (!"0".equals(server.getType())) {
                        defaultServer.postValue(server);
                        break;
                    }
                }
            } catch (Exception e) {
                showToast("Invalid server list");
            }
        }, error -> showToast("Failed to load servers"));

        // Messages from the first-open check are only shown as toasts. Failures show nothing.
        ProConfig.handleFirstOpen(this, new ProConfig.FirstOpenCallback() {
            @Override
            public void onTrialActivated(String message) {
                showToast(message);
            }

            @Override
            public void onAlreadyOpen(String message) {
                showToast(message);
            }

            @Override
            public void onFailure(String error) {
            }
        });
        ProConfig.updateLastActive(this);
    }

    /**
     * Toggles the start-side drawer, so one control can both open and close it.
     */
    public void openCloseDrawer() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * The drawer is shut first, so it is already closed when the user comes back from the started
     * screen.
     */
    private void openFromDrawer(Class<?> screen) {
        drawer.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, screen));
    }

    private void showToast(String message) {
        // A callback can pass an empty message to stay quiet. The message must not be null, since
        // isEmpty would throw.
        if (!message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The server list returns the chosen server to MainFragment.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // The extra holds the Server that ServersActivity stored under "server". Server is
            // Serializable, so it is read back with getSerializableExtra and cast.
            mainFragment.newServer((Server) data.getSerializableExtra("server"));
        }
    }
}
