/*
 * Maps one entry of the service's server list to an object, and a whole JSON array to a list. All
 * fields are Strings set once in the constructor, which keeps the object serializable for passing
 * between activities. Parsing is all-or-nothing: a missing key in any entry throws JSONException,
 * and no list is returned.
 */
package com.dormezo.zrdevbd.model;

import com.dormezo.zrdevbd.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A VPN server from the service's list. Type "0" is a VIP server. It travels in an Intent extra.
 */
public class Server implements Serializable {
    private String country;
    private String flagUrl;
    private String ovpn;
    private String ovpnUserName;
    private String ovpnUserPassword;
    private String type;

    public Server(String country, String flagUrl, String ovpn, String ovpnUserName, String ovpnUserPassword,
                  String type) {
        this.country = country;
        this.flagUrl = flagUrl;
        this.ovpn = ovpn;
        this.ovpnUserName = ovpnUserName;
        this.ovpnUserPassword = ovpnUserPassword;
        this.type = type;
    }

    /** Parses one server object of the service's "servers" array; flagURL names a file under flag/. */
    public static Server fromJson(JSONObject json) throws JSONException {
        // JSON keys differ from the field names: name fills country, configFile fills ovpn, and
        // username and password fill the credentials.
        return new Server(json.getString("name"),
                Utils.imgUrl("flag/", json.getString("flagURL")),
                json.getString("configFile"),
                json.getString("username"),
                json.getString("password"),
                json.getString("type"));
    }

    /** Parses a JSON array of servers, such as Const.SERVERS_JSON. */
    public static List<Server> listFrom(String serversJson) throws JSONException {
        // Input that is not a JSON array throws here, before any entry is read.
        JSONArray array = new JSONArray(serversJson);
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            servers.add(fromJson(array.getJSONObject(i)));
        }
        return servers;
    }

    public String getCountry() {
        return country;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getOvpn() {
        return ovpn;
    }

    public String getOvpnUserName() {
        return ovpnUserName;
    }

    public String getOvpnUserPassword() {
        return ovpnUserPassword;
    }

    public String getType() {
        return type;
    }
}
