/*
 * Registers this device with an email and a phone number, and offers a help page and a
 * remote-support app around an intro video. Submitting validates both fields, posts the email,
 * saves it to preferences on success, then posts the phone number and moves to
 * PinCodeVerifyActivity once both calls succeed. The support icon either launches the package
 * named by Constant.LaunchAPKPackage or, after the user agrees, downloads and installs two support
 * APKs in turn. The first install is started for result 201, and onActivityResult for that code
 * starts the second download. DownloadSupportAPK runs each download on a background thread and
 * drives the shared progress HUD.
 */
package org.tellarel.x.activity.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.WebSiteActivity;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {
    VideoView videoView;
    EditText edt_email;
    EditText edt_phone;
    ImageButton btn_submit;
    /**
     * Trimmed field values captured on submit; phone is read later, inside signWithEmail's
     * callback, when it calls addPhoneNumber.
     */
    String email, phone;
    KProgressHUD progressHUD;
    ImageView img_help, img_support;

    /**
     * Destination paths in the app-specific external files directory, set in onCreate; each
     * download task writes its APK there before opening the installer.
     */
    String firstAPKPath = "";
    String secondAPKPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_sign_up);
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        videoView = (VideoView)findViewById(R.id.videoView);
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_phone = (EditText) findViewById(R.id.edt_phoneNumber);
        btn_submit = (ImageButton) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        img_help = (ImageView)findViewById(R.id.img_help);
        img_support = (ImageView)findViewById(R.id.img_support);
        img_help.setOnClickListener(this);
        img_support.setOnClickListener(this);
        firstAPKPath = getExternalFilesDir(null).getAbsolutePath() + "/TeamViewerQS.apk";
        secondAPKPath = getExternalFilesDir(null).getAbsolutePath() + "/TeamViewerQSAddon_aosp_v3.apk";

        String emailAddress = BoxXApp.getEmailAddress();
        // Prefills the email only when BoxXApp returns a non-empty address.
        if(!emailAddress.isEmpty())
            edt_email.setText(emailAddress);

        videoView.setVideoPath(API.autoPlayVideoLink);
        videoView.start();



    }
    /**
     * Resets the label to "Loading..." on each call, since a download leaves a percentage label on
     * the shared HUD.
     */
    private void startProgress(){
        progressHUD.setLabel("Loading...");
        progressHUD.setCancellable(false);
        progressHUD.show();
    }
    private void stopProgress(){
        progressHUD.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the video when returning from the help page or the support app, both of which
        // pause it before leaving.
        if(!videoView.isPlaying())
            videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_submit) {
            email = edt_email.getText().toString().trim();
            phone = edt_phone.getText().toString().trim();
            // When both fields are empty, the email warning is the one shown. Only the email gets
            // a format check; the phone number just has to be non-empty.
            if (email.isEmpty() || phone.isEmpty()) {
                if (email.isEmpty())
                    Utils.showAlert(this, "Warning", "Please enter the email.");
                else
                    Utils.showAlert(this, "Warning", "Please enter the phone number.");
            } else {
                if (!Utils.isValidEmailAddress(email))
                    Utils.showAlert(this, "Invalid Email", "Please enter the correct email.");
                else {
                    //network action
                    signWithEmail(email);
                }
            }
        }else if(view.getId() == R.id.img_help){
            if(videoView.isPlaying())
                videoView.pause();
            Intent browserIntent = new Intent(SignUpActivity.this, WebSiteActivity.class);
            browserIntent.putExtra("webUrl", API.IntroLink);
            startActivity(browserIntent);
        }else if(view.getId() == R.id.img_support){
            if(videoView.isPlaying())
                videoView.pause();

            // Launches the support app directly if it is installed; otherwise the user is asked
            // first, and Yes starts with the first APK.
            if(!Utils.isPackageInstalled(Constant.LaunchAPKPackage, this)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("First we need to download the support apps before we can assist you.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        new DownloadSupportAPK(1, firstAPKPath, API.inStallAPKLink1).execute();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }else{
                Intent intent = getPackageManager().getLaunchIntentForPackage(Constant.LaunchAPKPackage);
                startActivity(intent);
            }
        }
    }
    /**
     * Posts the email with the device id and MAC address. Only an exact, case-sensitive "success"
     * continues: the address is saved under "EmailAddress" for PinCodeVerifyActivity to show, then
     * addPhoneNumber runs.
     */
    private void signWithEmail(final String email) {
        startProgress();
        AndroidNetworking.post(API.REGISTER_EMAIL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email", email)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                // The HUD is dismissed here before addPhoneNumber is called, so the phone request
                // runs without it.
                stopProgress();
                if (object != null) {
                    try {
                        String status = object.getString("result");
                        if (status.equals("success")) {
                            SharePrefUtil.saveString(SignUpActivity.this, "EmailAddress", email);
                            addPhoneNumber(phone);
                        } else {
                            String error_message = object.getString("error");
                            Utils.handleError(SignUpActivity.this, error_message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.handleError(SignUpActivity.this, "JSON parsing error. Please try again.");
                    }
                }
            }
            @Override
            public void onError(ANError anError) {
                stopProgress();
                Utils.handleError(SignUpActivity.this, "Sign in Network Error. Please try again.");
            }
        });
    }
    /**
     * Posts the phone number for the same device; a case-sensitive "success" replaces this screen
     * with PinCodeVerifyActivity, and anything else passes the server's "error" text to
     * Utils.handleError.
     */
    private void addPhoneNumber(final String sPhoneNumber){
        AndroidNetworking.post(API.AddPhone)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("phone", sPhoneNumber)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                stopProgress();
                if (object != null) {
                    try {
                        String status = object.getString("result");
                        if(status.equals("success")){
                            Intent intent = new Intent(SignUpActivity.this, PinCodeVerifyActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            String error_message = object.getString("error");
                            Utils.handleError(SignUpActivity.this, error_message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.handleError(SignUpActivity.this, "JSON parsing error. Please try again.");
                    }
                }
            }
            @Override
            public void onError(ANError anError) {
                stopProgress();
                Utils.handleError(SignUpActivity.this, "Sign in phone number network error. Please try again.");
            }
        });
    }

    @Override
    public void onBackPressed(){
        Utils.showExitAlert(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 marks the return from the first APK's installer, and whatever the resultCode, the
        // second APK download starts. Code 202, from the second install, is not handled here.
        if(requestCode == 201){
            new DownloadSupportAPK(2, secondAPKPath, API.inStallAPKLink2).execute();
        }
    }
    /**
     * One download-and-install run: apkOrder (1 or 2) picks the installer's request code,
     * downAPKPath is the destination and downUrl the source. Progress goes through the int
     * overload below rather than publishProgress.
     */
    private class DownloadSupportAPK extends AsyncTask<String, String, String> {
        String downAPKPath;
        String downUrl;
        int apkOrder;
        public DownloadSupportAPK(int order, String apkpath, String apklink){
            this.apkOrder = order;
            this.downAPKPath = apkpath;
            this.downUrl = apklink;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips showing when the HUD is already up, for example after a retry.
            if(!progressHUD.isShowing())
                startProgress();
        }

        /**
         * A plain method, not an override of AsyncTask's onProgressUpdate. doInBackground calls it
         * on the worker thread, so it posts the label change to the UI thread.
         */
        void onProgressUpdate(final int percent){
            runOnUiThread(new Runnable(){
                public void run(){
                    progressHUD.setLabel("Downloading " + percent + "%");
                }
            });
        }
        @Override
        protected String doInBackground(String... f_url) {
            // On Android N and later, StrictMode's file-URI check is turned off through
            // reflection; any failure is only printed, and the download continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File outputFile = new File(downAPKPath);
            if (outputFile.exists()) {
                // deleteOnExit only schedules deletion for when the VM exits; the FileOutputStream
                // opened below truncates an existing file, so the new download replaces it.
                outputFile.deleteOnExit();
            }
            try {
                URL url = new URL(downUrl);//Create Download URl
                URLConnection c = url.openConnection();//Open Url Connection
                c.connect();//connect the URL Connection
                // -1 when the server sends no length; then no percentage is reported.
                int lengthOfFile = c.getContentLength();
                // The bytes come from a second stream opened on the URL; the connection above only
                // supplies the length.
                InputStream in = new BufferedInputStream(url.openStream(), 8192);
                FileOutputStream fos = new FileOutputStream(outputFile);//Get OutputStream for NewFile Location
                byte[] buffer = new byte[1024];
                int count = 0;//init length
                long total = 0;
                while ((count = in.read(buffer)) != -1) {
                    total += count;
                    // total is a long, so total * 100 does not overflow on large files. For
                    // example, 3145728 of 12582912 bytes gives 314572800 / 12582912 = 25%.
                    if (lengthOfFile > 0)
                        onProgressUpdate((int) ((total * 100) / lengthOfFile));
                    fos.write(buffer, 0, count);//Write new file
                }
                //Close all connection after doing task
                fos.flush();
                fos.close();
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a malformed URL or an I/O error, yields "false", which
                // onPostExecute turns into a retry dialog.
                return "false";
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgress();
            if (result.equals("success")) {
                File toInstall = new File(downAPKPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On N and later the file is shared through FileProvider under the authority
                    // package name + ".provider", which must match a declared provider. The flags
                    // grant the installer access to the URI.
                    Uri apkUri = FileProvider.getUriForFile(SignUpActivity.this, getApplicationContext().getPackageName() + ".provider", toInstall);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    // Older versions pass a plain file URI to the installer.
                    intent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
                }
                // The request code tells onActivityResult which install just returned: 201 starts
                // the second download, and 202 is the end of the chain.
                if(apkOrder == 1)
                    startActivityForResult(intent, 201);
                else if(apkOrder == 2)
                    startActivityForResult(intent, 202);
            }else{
                // The dialog cannot be cancelled, so it closes only through Retry.
                new AlertDialog.Builder(SignUpActivity.this).setTitle("Error").setMessage("Failed to download. Please retry.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A fresh task is created because an AsyncTask instance can
                                // execute only once; it reuses this task's order, path and URL.
                                new DownloadSupportAPK(apkOrder, downAPKPath, downUrl).execute();
                            }
                        }).setCancelable(false).show();
            }
        }
    }
}
