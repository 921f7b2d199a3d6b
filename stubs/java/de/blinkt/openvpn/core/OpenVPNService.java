// Stand-in for ics-openvpn: the VPN service. A tunnel is a device, so none is built: starting it with a
// profile walks VpnStatus through the connect states to CONNECTED on the main looper, and stopVPN
// brings it back to NOPROCESS. Its binder, for START_SERVICE, is the IOpenVPNServiceInternal.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VpnProfile mProfile;

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_KEY);
        VpnProfile profile = ProfileManager.get(this, uuid);
        if (profile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startVPN(profile);
        return START_NOT_STICKY;
    }

    private synchronized void startVPN(final VpnProfile profile) {
        mHandler.removeCallbacksAndMessages(null);
        mProfile = profile;
        ProfileManager.setConnectedVpnProfile(this, profile);
        String server = profile.mServerName + ":" + profile.mServerPort + (profile.mUseUdp ? " (udp)" : " (tcp)");
        postState("CONNECTING", server, ConnectionStatus.LEVEL_START);
        postState("WAIT", server, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        postState("AUTH", server, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        postState("GET_CONFIG", server, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        postState("ASSIGN_IP", server, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        postState("ADD_ROUTES", server, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        postState("CONNECTED", server, ConnectionStatus.LEVEL_CONNECTED);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                VpnStatus.setConnectedVPN(profile.getUUID().toString());
                VpnStatus.updateByteCount(0, 0);
            }
        });
    }

    private synchronized boolean stopVPN() {
        mHandler.removeCallbacksAndMessages(null);
        boolean wasRunning = mProfile != null;
        mProfile = null;
        postState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return wasRunning;
    }

    private void postState(final String state, final String msg, final ConnectionStatus level) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateStateString(state, msg, 0, level);
            }
        });
    }

    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        if (speed) {
            bytes = bytes * 8;
        }
        int unit = speed ? 1000 : 1024;
        String suffix = speed ? "bit/s" : "B";
        if (bytes < unit) {
            return bytes + " " + suffix;
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = "kMGTPE".charAt(exp - 1);
        return String.format(Locale.getDefault(), "%.1f %s%s", bytes / Math.pow(unit, exp), pre, suffix);
    }
}
