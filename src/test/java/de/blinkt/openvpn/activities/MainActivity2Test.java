package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.tellarel.x.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class MainActivity2Test extends AppTestBase {

    @Test
    public void downloadedServersConnectAndDisconnect() {
        host.start(new Intent(host.app, MainActivity2.class), -1);
        Spinner spinner = (Spinner) host.find("spinner_server");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add((String) spinner.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("Choose server", "United State", "Canada", "Germany", "United Kingdom",
                "Singapore", "Holland", "India"), names);
        assertEquals("United State", MainActivity2.mVpnProfile.mName);

        spinner.setSelection(4);
        host.settle();
        assertEquals("United Kingdom", MainActivity2.mVpnProfile.mName);
        assertTrue(MainActivity2.mVpnProfile.mCaFilename.startsWith("[[NAME]]United Kingdom_ca_crt[[INLINE]]"));
        assertTrue(MainActivity2.mVpnProfile.mTLSAuthFilename.contains("BEGIN OpenVPN Static key V1"));

        host.click("btn_connect");
        assertEquals("Connected", ((TextView) host.find("textview_status")).getText().toString());
        assertTrue(VpnStatus.isVPNActive());

        host.click("btn_sub_cancel");
        assertEquals("Disconnected", ((TextView) host.find("textview_status")).getText().toString());
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void closedDashboardNoLongerFollowsTheVpn() {
        Activity dashboard = host.start(new Intent(host.app, MainActivity2.class), -1);
        host.click("btn_exit");

        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        host.settle();

        assertEquals("Disconnected", ((TextView) dashboard.findViewById(R.id.textview_status)).getText().toString());
    }

    @Test
    public void unreachableCertificateServiceLeavesTheListEmpty() {
        server.stop();
        server = null;

        host.start(new Intent(host.app, MainActivity2.class), -1);

        assertNull(((Spinner) host.find("spinner_server")).getAdapter());
    }
}
