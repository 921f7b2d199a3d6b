/*
 * Decides where the app goes at launch. Sideloaded builds first get the right to install packages,
 * then every build requests runtime permissions, optionally plays an intro video at most once per
 * 24 hours, checks connectivity and posts device identifiers to a server. The server's reply opens
 * sign-up, PIN verification, home or a payment screen, or starts a self-update. The update is
 * downloaded on a background task into updatePath and is kept only if its package name and
 * signatures match the installed app; then it goes to the system installer. Request codes 10, 20,
 * 30, 40 and 50 bring the permission and settings round trips back into this chain.
 */
package org.tellarel.x.activity.auth;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.activity.payment.PayPal_Pay_Activity;
import org.tellarel.x.activity.payment.Stripe_Pay_Activity;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class StartUpActivity extends AppCompatActivity {

    /**
     * Plays the bundled intro clip. Its completion listener records the time and then moves on to
     * the network check.
     */
    VideoView introVideo;

    /**
     * One HUD is shared by the device check and the download. It is shown and dismissed only
     * through startProgress and stopProgress, which post to the UI thread.
     */
    KProgressHUD progressHUD;

    /**
     * Filled in by runApplication from ANDROID_ID and sent as the deviceid form field.
     */
    String deviceID = "";
    /**
     * Holds the value from getUniquePseudoID, not a value read from a network interface, and is
     * sent as the macaddress field.
     */
    String macAddress = "";

    /**
     * Set once in onCreate and read by both doInBackground and onPostExecute, so the download and
     * the install intent refer to the same file.
     */
    String updatePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_start_up);

        introVideo = (VideoView)findViewById(R.id.introVideo);
        // An android.resource URI addresses the raw resource by its numeric id under this
        // package's name.
        Uri uri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.intro_video_small);
        introVideo.setVideoURI(uri);

        introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Stores the completion time in local time as yyyy-MM-dd HH:mm:ss. IsOver24Hours
                // splits exactly this layout, so changing one format requires changing the other.
                SharePrefUtil.saveString(StartUpActivity.this, "IntroVideo", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                introVideo.setVisibility(View.GONE);
                // Finishing the video is one of the routes into the network check. playVideo takes
                // the other route directly when no video is due.
                checkNetworkAndRun();
            }
        });

        // The update archive goes to app-specific external storage, which needs the FileProvider
        // path on N and later.
        updatePath = getExternalFilesDir(null).getAbsolutePath() + "/boxX2.apk";

        // Created once here. The label is set each time the HUD is shown, because the download
        // overwrites it with a percentage.
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // App-store builds never self-update, since isNeedUpdate returns false for them, so they
        // skip the install-permission step.
        if (Constant.isAppStore)
        {
            checkPermission();
        }
        else
        {
            checkInstall();
        }

    }

    // Builds a pseudo-unique identifier from hardware build properties and the serial number
    private String getUniquePseudoID()
    {
        // Each build string contributes only its length mod 10. For example, a 7-character BOARD
        // adds the digit 7, giving a 9-character string: "35" followed by seven digits.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String serial = "";
        try
        {
            // Reads Build.SERIAL by reflection. Any exception from the lookup or from toString
            // falls to the catch block.
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The two String hash codes, sign-extended to long, become the high and low halves.
            // The same build strings and serial therefore always give the same UUID text.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e)
        {
            // A fixed constant replaces the serial hash, so the result then depends only on the
            // build-property digits.
            return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
        }
    }

    private String getDeviceID()
    {
        // Returns the ANDROID_ID string from the secure settings provider.
        return android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    private void checkInstall()
    {
        // The per-app install right only exists from Android O, so older versions go straight to
        // the permission step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (getPackageManager().canRequestPackageInstalls()) {

                checkPermission();

            } else {

                // Opens this package's page in the unknown-sources settings. Request code 20
                // brings control back to checkInstall, so the screen repeats until the right is
                // granted.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, 20);

            }
        }
        else
        {
            checkPermission();
        }
    }

    private void checkPermission()
    {
        // Requests the same array it just checked. The answer arrives in
        // onRequestPermissionsResult with code 10.
        if (!hasPermissions(this, getPermissions()))
        {
            ActivityCompat.requestPermissions(this, getPermissions(), 10);
        }
        else
        {
            playVideo();

        }
    }

    private boolean hasPermissions(Context context, String... permissions)
    {
        // Before Android M, permissions are granted at install time, so this returns true. It also
        // returns true when context or permissions is null, or when the array is empty.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    private String[] getPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // On P and later the list adds FOREGROUND_SERVICE and REQUEST_DELETE_PACKAGES to the
            // five permissions requested on older versions.
            return new String[]{ Manifest.permission.INTERNET,  Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.REQUEST_DELETE_PACKAGES};

        }
        else
        {
            return new String[]{ Manifest.permission.INTERNET,  Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        }
    }

    /**
     * Returns true for an empty array, which is why the caller checks the length separately.
     */
    public boolean allPermissionsGranted(int[] grantResults)
    {
        for(int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == 10)
        {
            // An empty grantResults array, as produced when the request is interrupted, is treated
            // like a denial and leads to the dialog.
            if (grantResults.length > 0 && allPermissionsGranted(grantResults))
            {
                playVideo();
            }
            else
            {
                View dialogLayout = LayoutInflater.from(StartUpActivity.this).inflate(R.layout.custom_dialog_singlebutton, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(StartUpActivity.this).create();
                alertDialog.setView(dialogLayout);

                TextView txt_title = (TextView)dialogLayout.findViewById(R.id.txt_title);
                TextView txt_message = (TextView)dialogLayout.findViewById(R.id.txt_message);

                txt_title.setText("Permissions");
                txt_message.setText("Some additional permissions must be granted for Box X2 to function correctly");

                Button btn_ok = (Button)dialogLayout.findViewById(R.id.btn_ok);

                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        alertDialog.dismiss();
                        // recreate reruns onCreate, which re-enters checkInstall or
                        // checkPermission and asks again. The only way forward is therefore to
                        // grant every permission.
                        recreate();

                    }
                });

                alertDialog.show();
            }
        }
        else
        {
            // Other request codes are passed to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 20 means the user is back from the unknown-sources page, so the install right is
        // checked again.
        if (requestCode == 20)
        {
            checkInstall();
        }
        else if (requestCode == 30 || requestCode == 40 || requestCode == 50)
        {
            // Codes 30, 40 and 50 come from the three settings screens the network dialog can
            // open. Each retries the network check whatever the result code.
            checkNetworkAndRun();
        }
    }

    private void playVideo()
    {
        // When the video is not required, control goes straight to the network check.
        if (Constant.isRequiredIntroVideo)
        {
            String value = SharePrefUtil.getString(this, "IntroVideo", "");
            // An empty value means the video has never played to the end, because the key is
            // written only in the completion listener.
            if (value.isEmpty())
            {
                introVideo.setVisibility(View.VISIBLE);
                introVideo.start();
            }
            else
            {
                // Replays the video when the last completion is at least 24 hours old, or when the
                // stored time lies in the future.
                if (IsOver24Hours(value))
                {
                    introVideo.setVisibility(View.VISIBLE);
                    introVideo.start();
                }
                else
                {
                    introVideo.setVisibility(View.GONE);
                    checkNetworkAndRun();
                }
            }
        }
        else
        {
            checkNetworkAndRun();
        }
    }

    private void checkNetworkAndRun()
    {
        // Only when a network is reported available does the device check run. Otherwise a dialog
        // offers two settings screens.
        if (Utils.isNetworkAvailable(this))
        {
            runApplication();
        }
        else
        {
            View dialogLayout = LayoutInflater.from(this).inflate(R.layout.custom_dialog_doublebutton, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setView(dialogLayout);

            TextView txt_title = (TextView)dialogLayout.findViewById(R.id.txt_title);
            TextView txt_message = (TextView)dialogLayout.findViewById(R.id.txt_message);

            Button btn_ok = (Button)dialogLayout.findViewById(R.id.btn_ok);
            // The ok button is relabelled and opens application settings with code 50. The cancel
            // button opens Wi-Fi settings with code 30.
            btn_ok.setText("View Applications");
            Button btn_cancel = (Button)dialogLayout.findViewById(R.id.btn_cancel);
            btn_cancel.setText("Manage Settings");

            // Fixes the message area at 70 dp, converted to pixels for this display.
            txt_message.getLayoutParams().height = Utils.dpToPixel(70, this);

            txt_title.setText("Network Error");
            txt_message.setText("There is a problem with your connection");

            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertDialog.dismiss();

                    try
                    {
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        // Code 50 returns through onActivityResult to checkNetworkAndRun.
                        startActivityForResult(intent, 50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertDialog.dismiss();

                    try
                    {
                        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(intent, 30);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        // Used only when launching the Wi-Fi settings throws. It returns with code
                        // 40 to the same retry.
                        final Intent intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
                        startActivityForResult(intent, 40);
                    }
                }
            });

            alertDialog.show();

        }
    }

    private void runApplication()
    {
        // The HUD is shown before the request and dismissed first thing in both onResponse and
        // onError.
        startProgress();

        deviceID = getDeviceID();
        macAddress = getUniquePseudoID();

        // The ids are kept on the application singleton, and the request body reads them back from
        // there, so later screens see the same values that were sent.
        BoxXApp.getmInstance().setDevice_id(deviceID);
        BoxXApp.getmInstance().setMacAddress(macAddress);

        // A form-encoded POST with three fields. The reply is parsed as a JSON object and handled
        // on the listener below.
        AndroidNetworking.post(API.CHECK_DEVICE_ID)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        stopProgress();

                        if (response != null)
                        {
                            try
                            {
                                // getString throws JSONException for a missing key. Any absent
                                // field on the success path therefore ends in the catch block with
                                // the parsing-error message.
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success"))
                                {

                                    String emailAddress = response.getString("email");
                                    String access = response.getString("access_state");
                                    String version = response.getString("versioncode");
                                    String updateLocation = response.getString("versionlocation");
                                    String publishableKey = response.getString("publishable_key");
                                    String client_ID = response.getString("client_id");
                                    String vpnUserName = response.getString("vpn_username");
                                    String vpnPassword = response.getString("vpn_password");

                                    // The email is saved both in preferences and on the
                                    // application class.
                                    SharePrefUtil.saveString(StartUpActivity.this, "EmailAddress", emailAddress);

                                    BoxXApp.setEmailAddress(emailAddress);
                                    BoxXApp.setVPN_UserName(vpnUserName);
                                    BoxXApp.setVPN_Password(vpnPassword);
                                    BoxXApp.setStripe_Publish_Key(publishableKey);
                                    BoxXApp.setClient_ID(client_ID);

                                    // The payment type is set only when exactly one of the Stripe
                                    // key and the PayPal client id is non-empty. If both or
                                    // neither are set, Constant.PAYTYPE keeps its previous value.
                                    if (!publishableKey.isEmpty() && client_ID.isEmpty())
                                    {
                                        Constant.PAYTYPE = "Stripe";
                                    }
                                    else if (publishableKey.isEmpty() && !client_ID.isEmpty())
                                    {
                                        Constant.PAYTYPE = "Paypal";
                                    }

                                    // An available update takes priority over every access state,
                                    // so even a user with access updates first.
                                    if (isNeedUpdate(version))
                                    {
                                        updateApp(updateLocation);
                                    }
                                    else if (access.equalsIgnoreCase("access"))
                                    {

                                        Intent intent = new Intent(StartUpActivity.this, HomeActivity.class);
                                        StartUpActivity.this.startActivity(intent);
                                        StartUpActivity.this.finish();
                                    }
                                    else if (access.equalsIgnoreCase("access_subscription"))
                                    {
                                        Intent intent = new Intent(StartUpActivity.this, HomeActivity.class);
                                        StartUpActivity.this.startActivity(intent);
                                        StartUpActivity.this.finish();
                                    }
                                    else if (access.equalsIgnoreCase("expired") || access.equalsIgnoreCase("user needs to pay"))
                                    {
                                        if (Constant.PAYTYPE.equalsIgnoreCase("Stripe"))
                                        {
                                            Intent intent = new Intent(StartUpActivity.this, Stripe_Pay_Activity.class);
                                            intent.putExtra("PayType", "AppAccess");
                                            StartUpActivity.this.startActivity(intent);
                                        }
                                        else if (Constant.PAYTYPE.equalsIgnoreCase("Paypal"))
                                        {
                                            Intent intent = new Intent(StartUpActivity.this, PayPal_Pay_Activity.class);
                                            intent.putExtra("PayType", "AppAccess");
                                            StartUpActivity.this.startActivity(intent);
                                        }

                                        StartUpActivity.this.finish();
                                    }
                                    else
                                    {
                                        // Any other access_state text is reported as an API
                                        // problem.
                                        Utils.handleError(StartUpActivity.this, "There are some problems in api response.");
                                    }

                                }
                                else
                                {
                                    // On failure, the error text is compared case-insensitively
                                    // with two known messages. Any other text is shown as it is.
                                    String error = response.getString("error");
                                    if (error.equalsIgnoreCase("Device does not exist"))
                                    {
                                        Intent intent = new Intent(StartUpActivity.this, SignUpActivity.class);
                                        StartUpActivity.this.startActivity(intent);
                                        StartUpActivity.this.finish();
                                    }
                                    else if (error.equalsIgnoreCase("Device is not confirmed"))
                                    {
                                        Intent intent = new Intent(StartUpActivity.this, PinCodeVerifyActivity.class);
                                        // Opens PIN verification with KeepState set to false.
                                        intent.putExtra("KeepState", false);
                                        StartUpActivity.this.startActivity(intent);
                                        StartUpActivity.this.finish();
                                    }
                                    else
                                    {
                                        Utils.handleError(StartUpActivity.this, error);
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                Utils.handleError(StartUpActivity.this, "CheckDeviceID parsing Error. Please try again.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                        stopProgress();

                        // A transport or HTTP failure shows a fixed message. No retry starts here.
                        Utils.handleError(StartUpActivity.this, "Device Check Network Error. Please try again.");
                    }
                });

    }

    private void startProgress()
    {
        // Posting to the UI thread lets these helpers be called from network callbacks or from the
        // AsyncTask.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressHUD.setLabel("Loading...");
                // Not cancellable, so the user cannot dismiss the HUD during the check or the
                // download.
                progressHUD.setCancellable(false);
                progressHUD.show();

            }
        });
    }

    private void stopProgress()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressHUD.dismiss();

            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back shows the exit confirmation instead of leaving this screen directly.
        Utils.showExitAlert(this);
    }

    private boolean isNeedUpdate(String version)
    {
        boolean isNeed = false;

        if (Constant.isAppStore)
        {
            // App-store builds never update, so the versioncode and versionlocation fields are
            // ignored for them.
            return false;
        }

        // For example, a server value of "12" with 11 installed gives true. An installed 12 or 13
        // gives false.
        int latestVersionCode = Integer.parseInt(version);
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersionCode = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                // getLongVersionCode packs versionCodeMajor into the high 32 bits. The int cast
                // keeps only the low 32 bits, which is the plain versionCode.
                currentVersionCode = (int) pInfo.getLongVersionCode();
            }
            else
            {
                currentVersionCode = pInfo.versionCode;
            }
            if (currentVersionCode < latestVersionCode)
            {
                isNeed = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the app's own package is not found, the method falls through and returns false.
            e.printStackTrace();
        }

        return isNeed;
    }

    private boolean isSignedLikeThisApp(File apk)
    {
        PackageManager pm = getPackageManager();
        // Reads the archive's package name and signatures without installing it. The call returns
        // null for a file that cannot be parsed.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects a file that cannot be parsed, is unsigned, or declares a different package name.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName))
        {
            return false;
        }
        try
        {
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order. The same
            // certificates in a different order therefore do not match.
            return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void updateApp(String updateLocation)
    {
        // An empty location shows an error and starts no download.
        if (updateLocation.isEmpty())
        {
            stopProgress();

            Utils.handleError(this, "Invalid version location.");
        }
        else
        {
            // The download runs on the AsyncTask's background thread. The result is handled in
            // onPostExecute on the UI thread.
            new DownloadUpdate().execute(updateLocation);
        }
    }


    /**
     * Returns true when oldTime is 24 hours or more before now, or later than now. Both times are
     * read in the default time zone.
     */
    public boolean IsOver24Hours(String oldTime)
    {
        boolean value = false;

        Date currentDate = new Date();
        // The current time is formatted and then re-parsed so that both sides go through the same
        // layout and lose sub-second precision alike.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);

        String[] curTime = currentTime.split(" ");
        String[] curDate = curTime[0].split("-");
        String[] curHour = curTime[1].split(":");

        int cur_year = Integer.parseInt(curDate[0]);
        int cur_month = Integer.parseInt(curDate[1]);
        int cur_day = Integer.parseInt(curDate[2]);
        int cur_hour = Integer.parseInt(curHour[0]);
        int cur_minute = Integer.parseInt(curHour[1]);
        int cur_seconds = Integer.parseInt(curHour[2]);

        // oldTime must match yyyy-MM-dd HH:mm:ss. Any other shape throws, either from array
        // indexing or from parseInt.
        String[] oldTimeParts = oldTime.split(" ");
        String[] oldDate = oldTimeParts[0].split("-");
        String[] oldHour = oldTimeParts[1].split(":");

        int old_year = Integer.parseInt(oldDate[0]);
        int old_month = Integer.parseInt(oldDate[1]);
        int old_day = Integer.parseInt(oldDate[2]);
        int old_hour = Integer.parseInt(oldHour[0]);
        int old_minute = Integer.parseInt(oldHour[1]);
        int old_seconds = Integer.parseInt(oldHour[2]);

        // GregorianCalendar months are zero-based, hence the -1 on both dates.
        Calendar c1 = new GregorianCalendar(cur_year, cur_month - 1, cur_day, cur_hour, cur_minute, cur_seconds);
        Calendar c2 = new GregorianCalendar(old_year, old_month - 1, old_day, old_hour, old_minute, old_seconds);

        // Example: old 08:00:00 and now 07:59:59 the next day give 86,399,000 ms. That is below
        // the 86,400,000 ms limit, so the result is false.
        long difference = c1.getTimeInMillis() - c2.getTimeInMillis();

        if (difference >=0) {

            // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int, so the product does not
            // overflow.
            if (difference >= 24 *60 * 60 * 1000)
            {
                value = true;
            }

        } else {

            // A negative difference, meaning the stored time is ahead of the clock, also counts as
            // over 24 hours.
            value = true;
        }

        return value;
    }


    /**
     * Takes the URL as its parameter and returns "success" or "false". The declared progress type
     * goes unused because progress is reported through the method below.
     */
    private class DownloadUpdate extends AsyncTask<String, String, String> {

        public DownloadUpdate()
        {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the HUD only if it is not already showing, so a second show call is avoided.
            if (!progressHUD.isShowing())
            {
                startProgress();
            }
        }

        /**
         * Not the AsyncTask override, because its signature differs. It is called on the
         * background thread, so it posts the label change to the UI thread itself.
         */
        void onProgressUpdate(final int percentage) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressHUD.setLabel("Downloading " +percentage + "%");

                }
            });

        }

        @Override
        protected String doInBackground(String... urls)
        {

            // Allow file:// URIs to be handed to other apps without a crash
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // deleteOnExit only schedules deletion at VM exit. The FileOutputStream below
            // truncates any existing file anyway.
            File outputFile = new File(updatePath);
            if (outputFile.exists())
            {
                outputFile.deleteOnExit();
            }

            int count;
            try {
                URL url = new URL(urls[0]);
                // This connection is used only to read the content length. The data itself is read
                // through a second stream from url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();
                // The content length is -1 when the server sends no length, and then no percentage
                // updates are shown.
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    if (lengthOfFile > 0)
                    {
                        // Example: 512,000 of 2,048,000 bytes gives 25%. total is a long, so total
                        // * 100 cannot overflow for large files.
                        onProgressUpdate((int) ((total * 100) / lengthOfFile));
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // The signature check runs after both streams are closed. On a mismatch the file
                // is deleted and the retry dialog follows.
                if (!isSignedLikeThisApp(outputFile))
                {
                    outputFile.delete();
                    return "false";
                }

                return "success";

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception, such as a malformed URL or an I/O error, ends here and produces the
            // retry dialog.
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            stopProgress();

            if(result.equals("success"))
            {
                File file = new File(updatePath);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority packageName + ".provider" must match the FileProvider declared
                    // for the app, or getUriForFile throws.
                    Uri downloaded_apk_uri = FileProvider.getUriForFile(StartUpActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                    installIntent.setDataAndType(downloaded_apk_uri, "application/vnd.android.package-archive");
                    // The grant flags let the installer read the content URI of the downloaded
                    // archive.
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                else
                {
                    installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                StartUpActivity.this.startActivity(installIntent);
                // The activity finishes after handing the archive to the installer.
                StartUpActivity.this.finish();
            }
            else
            {
                new AlertDialog.Builder(StartUpActivity.this)
                        .setTitle("Error")
                        .setMessage("Failed to download. Please retry.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry reruns the whole device check, which can start the
                                // download again.
                                runApplication();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }
}
