package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.tellarel.x.AppTestBase;

import de.blinkt.openvpn.R;

public class AppsDialogFragmentTest extends AppTestBase {

    private ListView openApps() {
        host.start(new Intent(host.app, MainActivity.class), -1);
        host.click("btn_apps");
        return (ListView) host.find("listView");
    }

    private void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    @Test
    public void appsListShowsEachAppWithItsLogo() {
        ListView list = openApps();

        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Web Browser", ((TextView) row.findViewById(R.id.name)).getText().toString());
        host.waitFor(1);
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void installedAppIsLaunched() {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.files";
        pm.installPackage(info);
        ComponentName main = new ComponentName("org.example.files", "org.example.files.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        ListView list = openApps();

        clickRow(list, 2);

        assertEquals(main, host.outside.get(host.outside.size() - 1).getComponent());
    }

    @Test
    public void missingAppOffersTheStore() {
        ListView list = openApps();

        clickRow(list, 0);
        assertTrue(host.screen().contains("This app is not on your device but we found it on the playstore"));
        AlertDialog offer = (AlertDialog) host.dialogs().get(host.dialogs().size() - 1);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        assertEquals("market://details?id=org.example.speedtest",
                host.outside.get(host.outside.size() - 1).getDataString());
    }
}
