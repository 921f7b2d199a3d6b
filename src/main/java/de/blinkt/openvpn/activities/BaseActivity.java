package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import de.blinkt.openvpn.utils.Utils;

/**
 * The VPN module's screens. Sets the device values in Utils that the screens read; it installs no
 * content, so the screens can still ask for window features after super.onCreate.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen rewrites these shared values when it is created, so they follow the latest
        // screen.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Utils.DEVICE_WIDTH = dm.widthPixels;
        Utils.DEVICE_HEIGHT = dm.heightPixels;
        Utils.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi service or its connection info may be missing; MAC_ADDRESS is then null
        // instead of failing.
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        Utils.MAC_ADDRESS = info == null ? null : info.getMacAddress();
    }
}
