/*
 * Shows the servers from the shared Const.SERVERS_JSON cache. It fetches and fills the cache first
 * only when the cache is still empty, for example when MainActivity's fetch has not finished or
 * has failed. Choosing a row sets the result and finishes at once, so the caller receives one
 * server per visit.
 */
package com.dormezo.zrdevbd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.adapter.FreeServerAdapter;
import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.model.Server;
import com.dormezo.zrdevbd.utils.Utils;

import org.json.JSONObject;

/**
 * The server list. A tapped server goes back to the caller as the "server" extra with RESULT_OK.
 */
public class ServersActivity extends AppCompatActivity {
    private FreeServerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);
        Utils.setTools("Servers", this);

        adapter = new FreeServerAdapter(this);
        adapter.setOnSelectListener(server -> {
            setResult(RESULT_OK, new Intent().putExtra("server", server));
            finish();
        });
        ((RecyclerView) findViewById(R.id.server_list)).setAdapter(adapter);

        if (Const.SERVERS_JSON.isEmpty()) {
            Utils.getRequest(this, Const.buildServerUrl(this), response -> {
                try {
                    Const.SERVERS_JSON = new JSONObject(response).getJSONArray(Const.RESPONSE_SERVERS).toString();
                    showServers();
                } catch (Exception e) {
                    showError();
                }
            }, error -> showError());
        } else {
            showServers();
        }
    }

    private void showServers() {
        try {
            // Because the cache is stored before it is parsed, a malformed cached string fails
            // here rather than at fetch time. In that case the adapter gets no data and the error
            // toast shows.
            adapter.setData(Server.listFrom(Const.SERVERS_JSON));
        } catch (Exception e) {
            showError();
        }
    }

    private void showError() {
        Toast.makeText(this, "Failed to load servers", Toast.LENGTH_SHORT).show();
    }
}
