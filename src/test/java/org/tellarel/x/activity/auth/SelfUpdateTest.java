/*
 * Tests the update check that runs on launch. When the stub server reports a higher version code,
 * the app downloads boxX2.apk into its external files directory and hands it to the package
 * installer. When the file is rejected, the app deletes it and offers a retry instead. Intents the
 * app sends outside itself are collected in host.outside, and installerOpened is true when
 * installers() returns any intent. Each success case also reads the installed version code
 * afterwards and expects it to be 2.
 */
package org.tellarel.x.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.activity.media.HomeActivity;

import java.io.File;

public class SelfUpdateTest extends AppTestBase {

    /**
     * The path the update is expected at; the rejection tests assert that no file is left there.
     */
    private File download() {
        return new File(host.app.getExternalFilesDir(null), "boxX2.apk");
    }

    private boolean installerOpened() {
        return !installers().isEmpty();
    }

    @Test
    public void higherVersionDownloadsTheUpdateSignedLikeTheAppAndHandsItToTheInstaller() throws Exception {
        registerAndConfirm("me@example.com");
        server.setVersionCode("2");

        host.launch();

        assertTrue(labelShown("Downloading 100%"));
        // The last intent sent outside the app is taken as the installer request: a view of the
        // APK type with read permission granted on a FileProvider content Uri.
        Intent installer = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(FileProvider.getUriForFile(host.app, "org.tellarel.x.provider", download()), installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Once the installer is opened, no activity of the app is left current.
        assertNull(host.current());
        assertEquals(2, host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).getLongVersionCode());
    }

    @Test
    public void versionsCompareAsNumbers() throws Exception {
        // Installed version 10 against server version 9: compared as text, "9" sorts after "10",
        // so this test passes only when the codes are compared as numbers.
        host.installApp(host.app.getPackageName(), 10);
        registerAndConfirm("me@example.com");
        server.markPaid(DEVICE);
        server.setVersionCode("9");

        host.launch();

        assertEquals(HomeActivity.class, host.current().getClass());
        assertFalse(download().exists());
        assertFalse(installerOpened());
    }

    @Test
    public void updateSignedWithAnotherKeyIsDeletedAndRetryIsOffered() throws Exception {
        registerAndConfirm("me@example.com");
        server.setVersionCode("2");
        // A signer other than the app's makes the download fail the check. Setting the release
        // signer back before clicking button1, the dialog's positive button, then shows that the
        // retry downloads and installs.
        server.downloads.setUpdateSigner("CN=Someone else");

        host.launch();

        assertTrue(host.screen().contains("Failed to download. Please retry."));
        assertFalse(download().exists());
        assertFalse(installerOpened());
        assertEquals(StartUpActivity.class, host.current().getClass());

        server.downloads.setUpdateSigner("CN=Box X2 release");
        host.click("button1");

        assertTrue(installerOpened());
        assertEquals(2, host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).getLongVersionCode());
    }

    @Test
    public void updateOnMarshmallowGoesToTheInstallerAsAFile() throws Exception {
        registerAndConfirm("me@example.com");
        server.setVersionCode("2");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Marshmallow only around the launch and restored in finally, so
        // later tests see the real value. At that level the installer must get a plain file Uri
        // instead of a FileProvider one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            host.launch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertEquals(Uri.fromFile(download()), installers().get(0).getData());
        assertEquals(2, host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).getLongVersionCode());
    }

    @Test
    public void fileThatIsNoApkIsDeletedAndRetryIsOffered() throws Exception {
        registerAndConfirm("me@example.com");
        server.setVersionCode("2");
        // Pointing the download at an image file gives a file that is no APK.
        server.setVersionLocation("/files/images/background.png");

        host.launch();

        assertTrue(host.screen().contains("Failed to download. Please retry."));
        assertFalse(download().exists());
        assertFalse(installerOpened());
    }
}
