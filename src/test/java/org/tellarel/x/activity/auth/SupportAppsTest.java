/*
 * Tests the support button on the sign-up screen and the card payment screen. After a confirming
 * question, the app downloads two support APKs from the stub server and passes each one to the
 * installer. A second press then launches the installed app. One shared helper runs this whole
 * flow, so both screens are held to the same checks.
 */
package org.tellarel.x.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.tellarel.x.AppTestBase;
import org.tellarel.x.Constant;
import org.tellarel.x.activity.payment.Stripe_Pay_Activity;
import org.tellarel.x.utils.Utils;

import java.io.File;
import java.util.List;

public class SupportAppsTest extends AppTestBase {

    /** After the question, both support APKs are downloaded and installed; then the support button opens the app. */
    private void downloadsBothSupportAppsThenLaunches() {
        host.click("img_support");
        assertTrue(host.screen().contains("First we need to download the support apps before we can assist you."));
        // android:id/button1 is the positive button of the framework dialog that asks the
        // question.
        host.click("android:id/button1");

        // Installer intents are expected in download order, main app first and add-on second. Each
        // carries a FileProvider content Uri under the app's external files directory.
        List<Intent> installers = installers();
        assertEquals(2, installers.size());
        File files = host.app.getExternalFilesDir(null);
        assertEquals(FileProvider.getUriForFile(host.app, "org.tellarel.x.provider", new File(files, "TeamViewerQS.apk")),
                installers.get(0).getData());
        assertEquals(FileProvider.getUriForFile(host.app, "org.tellarel.x.provider", new File(files, "TeamViewerQSAddon_aosp_v3.apk")),
                installers.get(1).getData());
        assertTrue(Utils.isPackageInstalled(Constant.LaunchAPKPackage, host.app));

        host.click("img_support");
        // The last intent sent outside the app must be a main-action launch of
        // Constant.LaunchAPKPackage.
        Intent launch = host.outside.get(host.outside.size() - 1);
        assertEquals(Constant.LaunchAPKPackage, launch.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void signUpScreenDownloadsAndInstallsTheSupportAppsThenOpensThem() {
        host.launch();
        assertEquals(SignUpActivity.class, host.current().getClass());

        downloadsBothSupportAppsThenLaunches();
    }

    @Test
    public void cardPaymentScreenDownloadsAndInstallsTheSupportAppsThenOpensThem() throws Exception {
        registerAndConfirm("me@example.com");
        host.launch();
        assertEquals(Stripe_Pay_Activity.class, host.current().getClass());

        downloadsBothSupportAppsThenLaunches();
    }

    @Test
    public void downloadThatFailsOffersRetry() {
        host.launch();
        // Stopping the server after launch lets the sign-up screen load but makes both downloads
        // fail.
        server.stop();
        server = null;

        host.click("img_support");
        host.click("android:id/button1");

        assertTrue(host.screen().contains("Failed to download. Please retry."));
        assertTrue(installers().isEmpty());
    }
}
