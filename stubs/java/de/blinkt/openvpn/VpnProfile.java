// Stand-in for ics-openvpn: a VPN profile as plain data (Gson stores it as JSON). File fields hold a file
// name or embedded content in the form "[[NAME]]<name>[[INLINE]]<content>" / "[[INLINE]]<content>".
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    public static final String INLINE_TAG = "[[INLINE]]";
    public static final String DISPLAYNAME_TAG = "[[NAME]]";

    private UUID mUuid;
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mUsername;
    public String mPassword;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mCrlFilename;

    public VpnProfile(String name) {
        mUuid = UUID.randomUUID();
        mName = name;
    }

    public static boolean isEmbedded(String data) {
        if (data == null) {
            return false;
        }
        return data.startsWith(INLINE_TAG) || data.startsWith(DISPLAYNAME_TAG);
    }

    public UUID getUUID() {
        return mUuid;
    }
}
