package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.tellarel.x.AppTestBase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.fragments.AppsDialogFragment;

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
    public void appsReachTheListOnlyWithItsNotification() {
        host.start(new Intent(host.app, MainActivity.class), -1);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.find("btn_apps").performClick();
        host.current().getFragmentManager().executePendingTransactions();
        AppsDialogFragment apps = (AppsDialogFragment) host.current().getFragmentManager().findFragmentByTag("dialog");

        assertEquals(0, apps.adapter.getCount());
        host.settle();
        assertEquals(3, apps.adapter.getCount());
    }

    @Test
    public void blankLineInTheListIsSkipped() throws Exception {
        File list = File.createTempFile("apps", ".txt");
        Files.write(list.toPath(), "speedtest.png;Speed Test;org.example.speedtest\n\nfiles.png;File Manager;org.example.files\n".getBytes());
        host.start(new Intent(host.app, MainActivity.class), -1);
        AppsDialogFragment apps = new AppsDialogFragment();
        Field url = AppsDialogFragment.class.getDeclaredField("apps_url");
        url.setAccessible(true);
        url.set(apps, list.toURI().toString());

        apps.show(host.current().getFragmentManager(), "dialog");
        host.settle();

        assertEquals(2, apps.adapter.getCount());
    }

    @Test
    public void failedDownloadAfterTheDialogClosedIsQuiet() {
        host.start(new Intent(host.app, MainActivity.class), -1);
        server.stop();
        server = null;

        host.find("btn_apps").performClick();
        FragmentManager fragments = host.current().getFragmentManager();
        fragments.executePendingTransactions();
        ((DialogFragment) fragments.findFragmentByTag("dialog")).dismiss();
        fragments.executePendingTransactions();
        host.settle();

        assertEquals(MainActivity.class, host.current().getClass());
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
