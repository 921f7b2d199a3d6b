package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.tellarel.x.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class MainActivityTest extends AppTestBase {

    private Spinner spinner() {
        return (Spinner) host.find("spinner_server");
    }

    private String status() {
        return ((TextView) host.find("textview_status")).getText().toString();
    }

    private int progress() {
        return ((ProgressBar) host.find("progressbar_status")).getProgress();
    }

    private int shownResource(String idName) {
        return shadowOf(((ImageView) host.find(idName)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bundledServersFillTheListWithTheirFlags() {
        host.start(new Intent(host.app, MainActivity.class), -1);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) {
            names.add((String) spinner().getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("Choose server", "America", "Canada", "Germany", "United Kingdom", "Singapore",
                "Holland", "India"), names);
        View row = spinner().getAdapter().getDropDownView(4, null, spinner());
        ImageView flag = row.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(R.drawable.flag_england, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("America", MainActivity.mVpnProfile.mName);
    }

    @Test
    public void connectWithoutAServerAsksForOne() {
        host.start(new Intent(host.app, MainActivity.class), -1);
        spinner().setSelection(0);
        host.settle();

        host.click("btn_connect");

        assertEquals("Please choose a server.", ShadowToast.getTextOfLatestToast());
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void chosenServerConnectsAndDisconnects() {
        host.start(new Intent(host.app, MainActivity.class), -1);
        spinner().setSelection(3);
        host.settle();
        assertEquals(R.drawable.flag_germany, shownResource("imageview_server"));

        host.click("btn_connect");

        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("Connected", status());
        assertEquals(7, progress());
        assertEquals(R.drawable.button_disconnect, shownResource("btn_connect"));
        assertEquals(R.drawable.ic_home_connected, shownResource("imageview_logo"));
        assertFalse(spinner().isEnabled());
        assertTrue(VpnStatus.isVPNActive());

        host.click("btn_sub_cancel");

        assertEquals("Disconnected", status());
        assertEquals(0, progress());
        assertEquals(R.drawable.button_connect, shownResource("btn_connect"));
        assertTrue(spinner().isEnabled());
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void exitClosesTheDashboard() {
        Activity dashboard = host.start(new Intent(host.app, MainActivity.class), -1);

        host.click("btn_exit");

        assertTrue(dashboard.isFinishing());
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        host.settle();
        assertEquals("Disconnected", ((TextView) dashboard.findViewById(R.id.textview_status)).getText().toString());
    }
}
