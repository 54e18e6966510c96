/*
 * Holds direct references to the main screen's views, each looked up once by id from the given
 * root in the constructor. The root must already contain the inflated fragment_main views. Any id
 * that is not found leaves its field null for good, since the fields are final. Nothing is bound
 * to data here: callers read and write the views through these fields.
 */
package com.dormezo.zrdevbd.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.dormezo.zrdevbd.R;

/**
 * The binding of fragment_main, as the data binding compiler would make it: a field for each view
 * with an id that MainFragment uses.
 */
public class FragmentMainBinding extends ViewDataBinding {
    public final View category;
    public final View notifications;
    public final View currentConnectionLayout;
    public final ImageView selectedServerIcon;
    public final TextView countryName;
    public final View purchaseLayout;
    public final View btnConnect;
    public final ImageView vpnBtn;
    public final TextView btnText;
    public final TextView logTv;
    public final TextView ipAddressTv;
    public final TextView pingTv;
    public final TextView byteInTv;
    public final TextView byteOutTv;
    public final View bannerCard;
    public final WebView bannerWebView;

    /**
     * findViewById searches the whole subtree under root, so the views may sit at any depth.
     */
    public FragmentMainBinding(View root) {
        super(root);
        category = root.findViewById(R.id.category);
        notifications = root.findViewById(R.id.notifications);
        currentConnectionLayout = root.findViewById(R.id.current_connection_layout);
        selectedServerIcon = root.findViewById(R.id.selected_server_icon);
        countryName = root.findViewById(R.id.country_name);
        purchaseLayout = root.findViewById(R.id.purchase_layout);
        btnConnect = root.findViewById(R.id.btn_connect);
        vpnBtn = root.findViewById(R.id.vpn_btn);
        btnText = root.findViewById(R.id.btn_text);
        logTv = root.findViewById(R.id.log_tv);
        ipAddressTv = root.findViewById(R.id.ip_address_tv);
        pingTv = root.findViewById(R.id.ping_tv);
        byteInTv = root.findViewById(R.id.byte_in_tv);
        byteOutTv = root.findViewById(R.id.byte_out_tv);
        bannerCard = root.findViewById(R.id.banner_card);
        bannerWebView = root.findViewById(R.id.banner_web_view);
    }
}
