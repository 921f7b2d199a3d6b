// Stand-in for ics-openvpn: the VPN status hub. It keeps the last state and byte count and tells its
// listeners each change.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();

    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "";
    private static int mLastStateResId = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long mLastIn = 0;
    private static long mLastOut = 0;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static synchronized boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized void addStateListener(StateListener sl) {
        if (!stateListeners.contains(sl)) {
            stateListeners.add(sl);
            sl.updateState(mLastState, mLastStateMessage, mLastStateResId, mLastLevel);
        }
    }

    public static synchronized void addByteCountListener(ByteCountListener bcl) {
        if (!byteCountListeners.contains(bcl)) {
            byteCountListeners.add(bcl);
        }
    }

    public static synchronized void removeStateListener(StateListener sl) {
        stateListeners.remove(sl);
    }

    public static synchronized void removeByteCountListener(ByteCountListener bcl) {
        byteCountListeners.remove(bcl);
    }

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        mLastState = state;
        mLastStateMessage = msg;
        mLastStateResId = resId;
        mLastLevel = level;
        for (StateListener sl : new ArrayList<>(stateListeners)) {
            sl.updateState(state, msg, resId, level);
        }
    }

    public static synchronized void setConnectedVPN(String uuid) {
        for (StateListener sl : new ArrayList<>(stateListeners)) {
            sl.setConnectedVPN(uuid);
        }
    }

    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - mLastIn;
        long diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener bcl : new ArrayList<>(byteCountListeners)) {
            bcl.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static synchronized String getLastCleanLogMessage(Context c) {
        if (mLastStateMessage == null || mLastStateMessage.isEmpty()) {
            return mLastState;
        }
        return mLastState + ": " + mLastStateMessage;
    }

    public static void logException(Exception e) {
        Log.e("OpenVPN", "Exception", e);
    }
}
