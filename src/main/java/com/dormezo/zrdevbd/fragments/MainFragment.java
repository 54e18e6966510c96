/*
 * Drives the main VPN screen: it shows the selected server, the device's public IP and a latency
 * figure, and starts or stops an OpenVPN tunnel through OpenVpnApi and OpenVPNThread. A server
 * choice arrives through MainActivity's defaultServer observer or through newServer, and both lead
 * to prepareVpn. prepareVpn checks connectivity and the premium rule, then startVpnPreparation
 * obtains VPN permission and startVpn launches the tunnel. Service state comes back as local
 * broadcasts, and setStatus maps each state string onto the log text, the button look and the
 * shared vpnStart flag, which the connect button reads to choose between starting and stopping.
 */
package com.dormezo.zrdevbd.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.dormezo.zrdevbd.MainActivity;
import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.activity.NotificationsActivity;
import com.dormezo.zrdevbd.activity.ServersActivity;
import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.databinding.FragmentMainBinding;
import com.dormezo.zrdevbd.interfaces.ChangeServer;
import com.dormezo.zrdevbd.model.Server;
import com.dormezo.zrdevbd.pro.PremiumActivity;
import com.dormezo.zrdevbd.pro.ProConfig;
import com.dormezo.zrdevbd.utils.CheckInternetConnection;
import com.dormezo.zrdevbd.utils.Pref;
import com.dormezo.zrdevbd.utils.Utils;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Set;

/**
 * Implements ChangeServer so that a server picked elsewhere reaches newServer, which switches the
 * displayed server and then connects, restarting the tunnel first if one is up.
 */
public class MainFragment extends Fragment implements ChangeServer {


    // on below line we have created the constant for the request code.
    static final int REQUEST_CODE = 101;
    // The latency hosts' port; the system properties vpn.ping_port, vpn.ping_host_1/2 and vpn.ip_url_1/2 point the
    // latency and IP lookups elsewhere.
    static final int PING_PORT = Integer.getInteger("vpn.ping_port", 53);
    FragmentMainBinding binding;
    CheckInternetConnection connection;
    OpenVPNThread vpnThread = new OpenVPNThread();

    /**
     * Cached root view, built once per fragment instance and handed back on every later
     * onCreateView call.
     */
    View mView;
    OpenVPNService vpnService = new OpenVPNService();
    /**
     * Shared connection flag. It is set by startVpn and by setStatus("CONNECTED"), and cleared by
     * stopVpn and setStatus("DISCONNECTED"); the connect button and prepareVpn read it to decide
     * between starting and stopping.
     */
    boolean vpnStart = false;
    Server server;
    private Pref pref;

    /**
     * Keeps auto-connect to a single attempt per fragment instance, even though defaultServer may
     * emit many times.
     */
    private boolean autoConnectChecked = false;

    public MainFragment() {
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, initialisation and listener setup run only on the first call. Later calls
        // detach the cached root from its old parent, because Android refuses to add a view that
        // already has a parent to a new container.
        if (mView == null) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_main, container, false);
            mView = binding.getRoot();
            initializeAll();

            binding.purchaseLayout.setOnClickListener(view -> {
                // Premium users open the server list. Since the activity starts it for a result,
                // the result is delivered to the activity rather than to this fragment's
                // onActivityResult.
                if (ProConfig.isPremium(getContext())) {
                    Intent intent = new Intent(getActivity(), ServersActivity.class);
                    getActivity().startActivityForResult(intent, REQUEST_CODE);
                } else {
                    startActivity(new Intent(getActivity(), PremiumActivity.class));
                }
            });

            binding.notifications.setOnClickListener(view -> startActivity(new Intent(getActivity(), NotificationsActivity.class)));

            binding.category.setOnClickListener(view -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openCloseDrawer();
                }
            });

        } else {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSubscriptionUI();
    }

    private void updateSubscriptionUI() {
    }

    private void initializeAll() {
        pref = new Pref(getContext());
        // Fills the IP and ping fields at once, before any server has been emitted.
        fetchPublicIP();
        ((MainActivity) getActivity()).defaultServer.observe(getActivity(), server -> {
            // Runs on each defaultServer emission. The status is redrawn from the local vpnStart
            // flag rather than queried from the service.
            this.server = server;
            if (vpnStart) {
                setStatus("CONNECTED");
            } else {
                setStatus("DISCONNECTED");
            }
            binding.countryName.setText(this.server.getCountry());
            updateCurrentVipServerIcon(this.server.getFlagUrl());
            fetchPublicIP(); // Refresh IP detail on server change

            // Auto-connect needs the preference to be on, no tunnel started, and no earlier
            // attempt by this instance; the flag is set before prepareVpn so a quick re-emission
            // cannot trigger a second attempt.
            if (pref.isAutoConnectEnabled() && !vpnStart && !autoConnectChecked) {
                autoConnectChecked = true;
                prepareVpn();
            }
        });

        connection = new CheckInternetConnection();


        // Connection states arrive as the "connectionState" local broadcast. Registration sits
        // inside the first-inflation path, so one fragment instance registers one receiver, and
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initializeAll so the receiver no longer calls setStatus
        // on a destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Shows placeholders, then tries the first IP lookup URL; on a network error it tries the
     * second, and if that also fails it shows "N/A". With no context or no binding it returns
     * before doing anything, including the ping.
     */
    private void fetchPublicIP() {
        if (getContext() == null)
            return;
        if (binding == null)
            return;
        binding.ipAddressTv.setText("Fetching...");
        binding.pingTv.setText("...");
        Utils.getRequest(getContext(), System.getProperty("vpn.ip_url_1", "https://api.ipify.org?format=text"), response -> {
            // The response may arrive after the fragment has been detached, so the view is touched
            // only while the fragment is still added and bound.
            if (isAdded() && binding != null && response != null) {
                binding.ipAddressTv.setText(response.trim());
            }
        }, error -> {
            // Fallback to another service if ipify fails
            if (getContext() != null) {
                Utils.getRequest(getContext(), System.getProperty("vpn.ip_url_2", "https://ifconfig.me/ip"), response -> {
                    if (isAdded() && binding != null && response != null) {
                        binding.ipAddressTv.setText(response.trim());
                    }
                }, err -> {
                    if (isAdded() && binding != null)
                        binding.ipAddressTv.setText("N/A");
                });
            }
        });

        // The latency probe starts right away on its own thread, in parallel with the IP requests
        // rather than after them.
        fetchPing();
    }

    /**
     * Measures latency as the wall-clock time of one TCP connect to the first host on PING_PORT.
     * For example, a start of 1000 and an end of 1042 give "42 ms". If the connect throws, the
     * same probe is tried on the second host, and if that fails too the field shows "N/A".
     */
    private void fetchPing() {
        if (getContext() == null)
            return;
        new Thread(() -> {
            try {
                long start = System.currentTimeMillis();
                // Check connectivity to Google DNS to measure baseline latency
                java.net.Socket socket = new java.net.Socket();
                // The 1500 ms timeout caps each attempt; a timeout throws and moves the probe on
                // to the fallback host.
                socket.connect(new java.net.InetSocketAddress(System.getProperty("vpn.ping_host_1", "8.8.8.8"), PING_PORT), 1500);
                long end = System.currentTimeMillis();
                socket.close();
                long ping = end - start;

                // Views may only be changed on the main thread, so the result is posted there, and
                // only while the fragment is still attached.
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (binding != null) {
                            binding.pingTv.setText(ping + " ms");
                        }
                    });
                }
            } catch (Exception e) {
                // If 8.8.8.8 fails, try 1.1.1.1
                try {
                    long start = System.currentTimeMillis();
                    java.net.Socket socket = new java.net.Socket();
                    socket.connect(new java.net.InetSocketAddress(System.getProperty("vpn.ping_host_2", "1.1.1.1"), PING_PORT), 1500);
                    long end = System.currentTimeMillis();
                    socket.close();
                    long ping = end - start;
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (binding != null)
                                binding.pingTv.setText(ping + " ms");
                        });
                    }
                } catch (Exception ex) {
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (binding != null)
                                binding.pingTv.setText("N/A");
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner request is sent each time the view is created, and its response decides
        // whether the banner card is shown.
        fetchBanner();

        // One button serves both actions, chosen by vpnStart.
        binding.btnConnect.setOnClickListener(v -> {
            if (vpnStart) {
                stopVpn();
            } else {
                prepareVpn();
            }
        });

        binding.currentConnectionLayout.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), ServersActivity.class);
                getActivity().startActivityForResult(intent, REQUEST_CODE);
            }
        });

        // status
        isServiceRunning();
        // The status redraw just before this uses the service's static status, so the screen
        // matches a tunnel that was already running when the view was created.
        VpnStatus.initLogCache(getActivity().getCacheDir());
    }

    /**
     * Acts only when the response's success flag is true. An active banner shows the card and
     * loads the returned HTML, an inactive one hides it, and a false success flag leaves the card
     * as it was. Parse errors and network errors are only logged.
     */
    private void fetchBanner() {
        String url = Const.getApiUrl(Const.ACTION_GET_BANNER);
        Utils.getRequest(getContext(), url, response -> {
            try {
                android.util.Log.d("BannerDebug", "Response: " + response);
                org.json.JSONObject obj = new org.json.JSONObject(response);
                if (obj.getBoolean(Const.RESPONSE_SUCCESS)) {
                    boolean active = obj.optBoolean("active", false);
                    android.util.Log.d("BannerDebug", "Active: " + active);

                    if (active) {
                        binding.bannerCard.setVisibility(View.VISIBLE);
                        String html = obj.optString("html", "");
                        android.util.Log.d("BannerDebug", "HTML: " + html);

                        binding.bannerWebView.getSettings().setJavaScriptEnabled(true);
                        binding.bannerWebView.setBackgroundColor(
                                android.graphics.Color.TRANSPARENT);
                        // With a null base URL, the HTML string is rendered directly as the page
                        // content.
                        binding.bannerWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    } else {
                        binding.bannerCard.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("BannerDebug", "Error", e);
                e.printStackTrace();
            }
        }, error -> {
            android.util.Log.e("BannerDebug", "Network Error: " + error);
        });
    }

    /**
     * Checks run in order: connectivity, then a selected server, then the premium rule, and only
     * after all pass does permission and connection start. Called while vpnStart is true, it stops
     * the tunnel instead.
     */
    private void prepareVpn() {
        if (!vpnStart) {
            if (getInternetStatus()) {

                // VIP servers require a premium plan
                boolean isPremium = ProConfig.isPremium(getContext());

                if (server != null) {
                    // Type "0" servers need premium. Non-premium users are sent to PremiumActivity
                    // and no connection is attempted. With no server selected yet, none is.
                    if ("0".equals(server.getType()) && !isPremium) {
                        showToast("VIP access requires premium plan!");
                        startActivity(new Intent(getActivity(), PremiumActivity.class));
                        return;
                    }
                } else {
                    showToast("No server selected!");
                    return;
                }

                // Permission is asked for before the subscription check runs, so that check does
                // not hold up the connection.
                startVpnPreparation();
                // Update status if changed elsewhere
                ProConfig.checkSubscriptionStatus(getContext(), null);
            } else {
                showToast("No internet connection!");
            }
        } else {
            stopVpn();
        }
    }

    /**
     * Scans Const.SERVERS_JSON for the first entry whose type is not "0", counting a missing type
     * as "1", and builds a Server from it. With no such entry, or if any field fails to parse, it
     * returns the current server.
     */
    private Server getFreeServer() {
        try {
            org.json.JSONArray jsonArray = new org.json.JSONArray(Const.SERVERS_JSON);
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (!"0".equals(jsonObject.optString("type", "1"))) {
                    return new Server(jsonObject.getString("name"),
                            Utils.imgUrl("flag/", jsonObject.getString("flagURL")),
                            jsonObject.getString("configFile"),
                            jsonObject.getString("username"),
                            jsonObject.getString("password"),
                            jsonObject.getString("type"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return server; // Fallback to current
    }

    /**
     * VpnService.prepare returns null when permission is already granted, so the tunnel starts at
     * once. Otherwise the system consent screen is launched, and onActivityResult starts the
     * tunnel once the user allows it.
     */
    private void startVpnPreparation() {
        // Checking permission for network monitor
        Intent intent = VpnService.prepare(getContext());

        if (intent != null) {
            startActivityForResult(intent, 1);
        } else {
            startVpn();//have already permission
        }

        // Update log
        setStatus("connecting");
    }

    /**
     * Stop vpn
     *
     * @return boolean: VPN status
     */
    public boolean stopVpn() {
        // Stops the tunnel through OpenVPNThread's static stop call, then marks the screen
        // disconnected. It returns true on success and false if anything in that sequence throws.
        try {
            OpenVPNThread.stop();
            setStatus("DISCONNECTED");
            vpnStart = false;
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Any RESULT_OK result starts the tunnel with the current server; every other result shows
        // the denial toast.
        if (resultCode == Activity.RESULT_OK) {
            startVpn();
        } else {
            showToast("Permission Deny !! ");
        }
    }

    /**
     * Depends on connection, which is created in initializeAll, so this must only be called after
     * the first inflation.
     */
    public boolean getInternetStatus() {
        return connection.netCheck(getActivity());
    }

    public void isServiceRunning() {
        // Reads the service's last reported status and feeds it through the same state mapping
        // that the broadcasts use.
        setStatus(OpenVPNService.getStatus());
    }


    /**
     * Start the VPN
     */
    private void startVpn() {
        // Reads the config and credentials from the selected server, so a server must already be
        // set before this runs.
        try {

            String configData = server.getOvpn();
            String username = server.getOvpnUserName();
            String password = server.getOvpnUserPassword();

            String dns1 = null;
            String dns2 = null;
            String dnsType = pref.getDnsType();

            // The two named DNS types map to fixed address pairs, and "custom" uses the saved
            // pair. Any other type leaves both values null, and they are passed to OpenVpnApi as
            // null.
            if ("google".equals(dnsType)) {
                dns1 = "8.8.8.8";
                dns2 = "8.8.4.4";
            } else if ("cloudflare".equals(dnsType)) {
                dns1 = "1.1.1.1";
                dns2 = "1.0.0.1";
            } else if ("custom".equals(dnsType)) {
                dns1 = pref.getCustomDns1();
                dns2 = pref.getCustomDns2();
            }

            boolean splitTunnelingEnabled = pref.isSplitTunnelingEnabled();
            Set<String> selectedApps = pref.getSelectedApps();

            // vpnStart and the "Connecting..." text are set only after this call returns. A
            // RemoteException skips both, leaving the flag and the screen as they were.
            OpenVpnApi.startVpn(getContext(), configData, server.getCountry(), username, password, dns1, dns2,
                    splitTunnelingEnabled, selectedApps);
            binding.logTv.setText("Connecting...");
            vpnStart = true;
            // Button animation
            buttonAnim("l");


        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status change with corresponding vpn connection status
     *
     * @param connectionState
     */
    public void setStatus(String connectionState) {

        // A null state, and any state not listed below, leaves the screen and vpnStart unchanged.
        if (connectionState != null)
            switch (connectionState) {
                case "DISCONNECTED":
                    vpnStart = false;
                    // Resets the service's stored status, so a later isServiceRunning call does
                    // not redraw a stale state.
                    OpenVPNService.setDefaultStatus();
                    binding.logTv.setText("Disconnected");
                    binding.logTv.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.text_secondary));
                    buttonAnim("s");
                    fetchPublicIP(); // Reset info on disconnect
                    break;
                case "CONNECTED":
                    // Keeps the flag right when the state arrives by broadcast or through
                    // isServiceRunning, not only when this fragment started the tunnel.
                    vpnStart = true;// it will use after restart this activity
                    binding.logTv.setText("Securely Connected");
                    binding.logTv.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.color_connect));
                    buttonAnim("c");
                    // Fetch IP again after connection is established
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        if (isAdded())
                            fetchPublicIP();
                    }, 1000);
                    break;
                case "AUTH":
                case "WAIT":
                case "RECONNECTING":
                    binding.logTv.setText("Securing Connection...");
                    binding.logTv.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.color_connecting));
                    buttonAnim("l");
                    break;
                case "NONETWORK":
                    binding.logTv.setText("No Connection");
                    binding.logTv.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.color_disconnect));
                    buttonAnim("l");
                    break;
            }

    }

    /**
     * Keeps only the text before the first "-" in each byte string and adds "/s". For example, "12
     * kB-340 kB" becomes "12 kB/s". The default " " becomes " /s".
     */
    public void updateConnectionStatus(String duration, String byteIn, String byteOut) {
        String in = byteIn.split("-")[0];
        String out = byteOut.split("-")[0];
        binding.byteInTv.setText(in + "/s");
        binding.byteOutTv.setText(out + "/s");
    }


    /**
     * Receive broadcast message
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The state and the traffic figures are handled in separate try blocks, so a
                // failure while updating the state does not stop the traffic update.
                setStatus(intent.getStringExtra("state"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String duration = intent.getStringExtra("duration");
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");

                // Missing extras get defaults, so the split in updateConnectionStatus always has a
                // string to work on.
                if (duration == null)
                    duration = "00:00:00";
                if (byteIn == null)
                    byteIn = " ";
                if (byteOut == null)
                    byteOut = " ";
                updateConnectionStatus(duration, byteIn, byteOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Method to show toast
     *
     * @param message
     */
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Glide loads the flag image from the URL into the selected-server icon, tied to the
     * activity's lifecycle.
     */
    public void updateCurrentVipServerIcon(String url) {
        Glide.with(getActivity())
                .load(url)
                .into(binding.selectedServerIcon);
    }

    /**
     * Choosing a server always leads to a connection attempt. If a tunnel is up it is stopped
     * first, and prepareVpn runs one second later; otherwise prepareVpn runs at once.
     */
    @Override
    public void newServer(Server server) {
        this.server = server;
        binding.countryName.setText(server.getCountry());
        updateCurrentVipServerIcon(server.getFlagUrl());
        fetchPublicIP();

        if (vpnStart) {
            stopVpn();
            // Wait a bit for VPN to fully stop before starting new one
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                prepareVpn();
            }, 1000);
        } else {
            prepareVpn();
        }
    }


    /**
     * Callers pass "c" for connected, "l" for connecting or no network, and "s" for disconnected.
     * The checks use contains and test "c" before "l", so the first match wins, and any string
     * without either letter gets the disconnected look.
     */
    private void buttonAnim(String mode) {

        if (mode.contains("c")) {
            binding.vpnBtn.setImageResource(R.drawable.ic_security);
            binding.vpnBtn.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_connect));
            binding.btnConnect.setBackgroundResource(R.drawable.connected_gradient);
            binding.btnConnect.setAlpha(1.0f);
            binding.btnText.setText(R.string.stop);
            binding.btnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_connect));
        } else if (mode.contains("l")) {
            binding.vpnBtn.setImageResource(R.drawable.ic_power);
            binding.vpnBtn.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_connecting));
            binding.btnConnect.setBackgroundResource(R.drawable.connection_gradient);
            binding.btnConnect.setAlpha(0.8f);
            binding.btnText.setText(R.string.fetching);
            binding.btnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_connecting));
        } else {
            binding.vpnBtn.setImageResource(R.drawable.ic_power);
            binding.vpnBtn.setColorFilter(ContextCompat.getColor(getActivity(), R.color.text_secondary));
            binding.btnConnect.setBackgroundResource(R.drawable.disconnected_gradient);
            binding.btnConnect.setAlpha(1.0f);
            binding.btnText.setText(R.string.start);
            binding.btnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_secondary));
        }

    }
}
