package de.blinkt.openvpn.utils;

import android.content.Context;

/**
 * The VPN module's own settings file, apart from the app's.
 */
public class SharePrefUtil {

    private static final String PREFS_NAME = "vpn_module";

    /**
     * apply writes to disk in the background; the value is visible in memory at once.
     */
    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
