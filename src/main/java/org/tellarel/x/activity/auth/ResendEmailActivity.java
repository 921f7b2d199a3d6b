/*
 * Shows the address an email was sent to and polls the server once a minute to see whether this
 * device has become registered. A self-rescheduling Runnable on a Handler created in onCreate
 * drives the polling, and onDestroy removes it. A successful check stores the returned email and
 * VPN credentials in BoxXApp and opens StartUpActivity. A "device does not exist" reply, or the
 * resend button, sends the user back to SignUpActivity.
 */
package org.tellarel.x.activity.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class ResendEmailActivity extends AppCompatActivity implements View.OnClickListener {
    Button btn_resend;
    TextView txt_sub_title;

    Handler handler;
    Runnable checkRunnable;
    /**
     * Poll interval in milliseconds: 1000 * 60 = 60000, one minute.
     */
    long checkTime = 1000*60;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_resend_email);
        Intent i = getIntent();
        String email = i.getStringExtra("Email");
        btn_resend = (Button) findViewById(R.id.btn_resend);
        btn_resend.setOnClickListener(this);
        txt_sub_title = (TextView) findViewById(R.id.txt_sub_title);
        txt_sub_title.setText("Sent to "+email);

        handler = new Handler();
        // Each run checks once and then reposts itself, so checks repeat every checkTime until
        // stopHandler removes the callback. The first check happens one interval after
        // startHandler, not immediately.
        checkRunnable = new Runnable() {
            public void run() {
                checkRegisterState();
                handler.postDelayed(this, checkTime);
            }
        };
        startHandler();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_resend){
            // Resending is done by returning to the sign-up screen, which replaces this one.
            Intent i = new Intent(this, SignUpActivity.class);
            startActivity(i);
            finish();
        }

    }
    @Override
    protected void onDestroy() {
        // Removes the pending check so the loop ends with the activity; the handler reference is
        // dropped afterwards.
        stopHandler();
        handler = null;
        super.onDestroy();
    }
    @Override
    public void onBackPressed(){
        Utils.showExitAlert(this);
    }


    private void startHandler() {
        // Clearing first leaves at most one pending copy of checkRunnable, even if startHandler
        // runs twice.
        stopHandler();
        handler.postDelayed(checkRunnable, checkTime);
    }

    private void stopHandler() {
        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
    }

    /**
     * Sends the device id and MAC address to the device-check endpoint; the reply, handled
     * asynchronously, decides whether this screen stays.
     */
    private void checkRegisterState() {
        AndroidNetworking.post(API.CHECK_DEVICE_ID)
                .addHeaders("Accept", "application/json")
                .setContentType("application/x-www-form-urlencoded")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    // Compared ignoring case. A success reply must carry "email", "vpn_username"
                    // and "vpn_password"; if any is missing, the catch reports a parsing error and
                    // none of them is stored.
                    if(result.equalsIgnoreCase("success")){
                        String sEmail = response.getString("email");
                        String sVPNUserName = response.getString("vpn_username");
                        String sVPNPassword = response.getString("vpn_password");
                        BoxXApp.setVPN_UserName(sVPNUserName);
                        BoxXApp.setVPN_Password(sVPNPassword);
                        BoxXApp.setEmailAddress(sEmail);
                        Intent intent = new Intent(ResendEmailActivity.this, StartUpActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        String error = response.getString("error");
                        // Only this error text, in any case, restarts sign-up; other errors are
                        // passed to Utils.handleError.
                        if(error.equalsIgnoreCase("device does not exist")){
                            Intent intent = new Intent(ResendEmailActivity.this, SignUpActivity.class);
                            startActivity(intent);
                            finish();
                        }else
                            Utils.handleError(ResendEmailActivity.this, error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.handleError(ResendEmailActivity.this, "CheckDeviceID parsing Error. Please try again.");
                }
            }
            @Override
            public void onError(ANError anError) {
                // Network failures are reported on each attempt; run has already queued the next
                // check before this callback fires.
                Utils.handleError(ResendEmailActivity.this, "CheckDeviceID Network Error. Please try again.");

            }
        });
    }
}
