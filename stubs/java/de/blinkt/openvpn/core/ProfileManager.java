// Stand-in for ics-openvpn: keeps the VPN profiles and the last connected one in the app's
// SharedPreferences, each profile as Gson JSON.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_LIST = "vpnlist";
    private static final String KEY_PROFILE = "vpn_";
    private static final String KEY_LAST_CONNECTED = "lastConnectedProfile";

    private static final Gson gson = new Gson();
    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadVPNList(context);
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadVPNList(Context context) {
        List<String> uuids = gson.fromJson(prefs(context).getString(KEY_LIST, null),
                new TypeToken<ArrayList<String>>() {
                }.getType());
        if (uuids == null) {
            return;
        }
        for (String uuid : uuids) {
            VpnProfile vp = readProfile(context, uuid);
            if (vp != null) {
                profiles.put(uuid, vp);
            }
        }
    }

    private static VpnProfile readProfile(Context context, String uuid) {
        String json = prefs(context).getString(KEY_PROFILE + uuid, null);
        return json == null ? null : gson.fromJson(json, VpnProfile.class);
    }

    public static VpnProfile get(Context context, String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        ProfileManager pm = getInstance(context);
        synchronized (pm) {
            VpnProfile vp = pm.profiles.get(uuid);
            if (vp == null) {
                vp = readProfile(context, uuid);
            }
            return vp;
        }
    }

    public static VpnProfile getLastConnectedProfile(Context context) {
        return get(context, prefs(context).getString(KEY_LAST_CONNECTED, null));
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(KEY_LAST_CONNECTED, profile.getUUID().toString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(KEY_LAST_CONNECTED).apply();
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(KEY_PROFILE + profile.getUUID().toString(), gson.toJson(profile)).apply();
    }

    public synchronized void saveProfileList(Context context) {
        prefs(context).edit().putString(KEY_LIST, gson.toJson(new ArrayList<>(profiles.keySet()))).apply();
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        if (profile == null) {
            return;
        }
        String uuid = profile.getUUID().toString();
        profiles.remove(uuid);
        prefs(context).edit()
                .remove(KEY_PROFILE + uuid)
                .putString(KEY_LIST, gson.toJson(new ArrayList<>(profiles.keySet())))
                .apply();
    }
}
