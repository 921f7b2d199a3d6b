/*
 * Shows a hosted PayPal checkout page in a WebView for either app access or VPN access, chosen by
 * the "PayType" extra, then polls the server once a minute to learn when that subscription has
 * turned active. onCreate builds the page URL from the device id, MAC address and price, loads it,
 * and schedules one delayed check. Each check either moves on to the next screen and finishes this
 * one, or schedules the same check again a minute later. The start and stop helpers share the two
 * Handler fields with onDestroy, which cancels pending checks and then nulls the handlers.
 */
package org.tellarel.x.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPal_Pay_Activity extends AppCompatActivity {

    /**
     * Used only on the VPN path, to tell listening screens such as VPNAccessPaymentActivity that
     * payment succeeded.
     */
    LocalBroadcastManager localBroadcastManager;

    WebView webView;
    /**
     * loadUrl is assigned only for the two known pay types. PayType has to be supplied by the
     * caller, because every later branch calls equalsIgnoreCase on it.
     */
    String loadUrl,PayType;

    /**
     * There is one Handler per subscription kind. Each is set to null in onDestroy, and the start
     * and stop helpers check for that null.
     */
    Handler handler_app_sub_state_check, handler_vpn_sub_state_check;
    Runnable runnable_app_sub_state, runnable_vpn_sub_state;

    /**
     * Delay between polls in milliseconds: 60 * 1000 = 60000, so there is one server check per
     * minute.
     */
    long check_time = 60*1000;
    /**
     * Holds the caller's "VPN_State" extra. It stays empty for app access and may be null if the
     * caller omits it, which the reversed "launch".equalsIgnoreCase comparisons tolerate.
     */
    String str_vpn_state="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal_pay);

        webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps page navigations and redirects from the checkout inside this
        // WebView instead of handing them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        PayType = getIntent().getStringExtra("PayType");

        if (PayType.equalsIgnoreCase("AppAccess")) {
            // The device id is appended directly to the base URL, followed by the MAC address and
            // the price, each after a slash.
            loadUrl = API.PAYPAL_APP_ACCESS_CHARGE+BoxXApp.getmInstance().getDevice_id()+"/"+BoxXApp.getmInstance().getMacAddress()+"/"+Constant.STR_APP_ACCESS_PRICE_PAYPAL;
        } else if (PayType.equalsIgnoreCase("VPN")) {
            loadUrl = API.PAYPAL_VPN_ACCESS_CHARGE+BoxXApp.getmInstance().getDevice_id()+"/"+BoxXApp.getmInstance().getMacAddress()+"/"+Constant.STR_VPN_PRICE_PAYPAL;
            // Remembered so the success handler can tell whether this VPN purchase is part of the
            // first-run "launch" flow.
            str_vpn_state = getIntent().getStringExtra("VPN_State");
        }

        webView.loadUrl(loadUrl);

        // Poll the server periodically until the subscription becomes active
        handler_app_sub_state_check = new Handler();
        handler_vpn_sub_state_check = new Handler();
        // Both runnables are built whatever the PayType, but only one of them is ever scheduled
        // below.
        runnable_app_sub_state = new Runnable() {
            @Override
            public void run() {
                checkAppAccessSubState();
            }
        };

        runnable_vpn_sub_state = new Runnable() {
            @Override
            public void run() {
                checkVPNSubState();
            }
        };

        // Only the first check is scheduled here, one minute after the page starts loading. Later
        // checks are scheduled again from the response handlers.
        if (PayType.equalsIgnoreCase("AppAccess")) {
            startAppAccessSubStateCheckHandler();
        } else if (PayType.equalsIgnoreCase("VPN")) {
            startVPNSubStateCheckHandler();
        }

    }

    @Override
    protected void onDestroy() {
        // Removing the callbacks first stops a queued check from firing after the screen is gone.
        // Nulling afterwards makes the start helpers skip rescheduling if a request already in
        // flight returns later.
        stopAppAccessSubStateCheckHandler();
        stopVPNSubStateCheckHandler();

        handler_app_sub_state_check = null;
        handler_vpn_sub_state_check = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // During app-access payment the back key shows the exit alert rather than closing this
        // screen. The VPN flow closes normally.
        if (PayType.equalsIgnoreCase("AppAccess")) {
            Utils.showExitAlert(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts the device id and MAC address to the app-access check endpoint. A "success" result
     * with status "ACTIVE" ends polling. A success with any other status schedules the check again
     * in one minute. Any other result, a parse error or a network error leaves no further check
     * scheduled.
     */
    private void checkAppAccessSubState() {
        AndroidNetworking.post(API.PAYPAL_APPACCESS_SUB_CHECK)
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

                        try {
                            if (response != null) {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    String status = response.getString("status");
                                    if (status.equalsIgnoreCase("ACTIVE")) {
                                        // VPNAccessPaymentActivity writes this flag when it opens,
                                        // so once the VPN offer has been shown, a paid app access
                                        // goes straight to HomeActivity.
                                        if (SharePrefUtil.getBoolean(PayPal_Pay_Activity.this, "Has_Showed_VPN_Pay", false)) {
                                            Intent intent = new Intent(PayPal_Pay_Activity.this, HomeActivity.class);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(PayPal_Pay_Activity.this, VPNAccessPaymentActivity.class);
                                            // "launch" tells the VPN screen it was opened from
                                            // this first-run flow, which changes what its skip and
                                            // back actions do.
                                            intent.putExtra("VPN", "launch");
                                            startActivity(intent);
                                        }
                                        // Finishing removes the payment page from the back stack,
                                        // so pressing back on the next screen does not return to
                                        // it.
                                        finish();
                                    } else {
                                        startAppAccessSubStateCheckHandler();
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.handleError(PayPal_Pay_Activity.this, "Check App access subscription getting parsing error.");
                        }


                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(PayPal_Pay_Activity.this, "Check App access subscription getting network error.");
                    }
                });
    }

    /**
     * Uses the same request and polling rules as checkAppAccessSubState, against the VPN check
     * endpoint. An active reply also carries VPN credentials.
     */
    private void checkVPNSubState() {
        AndroidNetworking.post(API.PAYPAL_VPN_SUB_CHECK)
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

                        try {
                            if (response != null) {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    String status = response.getString("status");
                                    if (status.equalsIgnoreCase("ACTIVE")) {
                                        String vpn_username = response.getString("vpn_username");
                                        String vpn_password = response.getString("vpn_password");
                                        // The credentials are stored before the navigation and
                                        // broadcast below.
                                        BoxXApp.setVPN_UserName(vpn_username);
                                        BoxXApp.setVPN_Password(vpn_password);
                                        // In the launch flow, the app opens HomeActivity and also
                                        // broadcasts, so a VPNAccessPaymentActivity waiting behind
                                        // this screen closes itself. Otherwise only the broadcast
                                        // is sent, with state "Settings".
                                        if ("launch".equalsIgnoreCase(str_vpn_state)) {
                                            Intent intent = new Intent(PayPal_Pay_Activity.this, HomeActivity.class);
                                            startActivity(intent);
                                            Intent localIntent = new Intent("Vpn_Paid_success");
                                            localIntent.putExtra("VPN_State","launch");
                                            localBroadcastManager.sendBroadcast(localIntent);
                                        } else {
                                            Intent localIntent = new Intent("Vpn_Paid_success");
                                            localIntent.putExtra("VPN_State","Settings");
                                            localBroadcastManager.sendBroadcast(localIntent);
                                        }
                                        finish();
                                    } else {
                                        startVPNSubStateCheckHandler();
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.handleError(PayPal_Pay_Activity.this, "Check vpn subscription getting parsing error.");
                        }


                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(PayPal_Pay_Activity.this, "Check vpn subscription getting network error.");
                    }
                });
    }

    /**
     * Removing any pending callback first keeps at most one check queued per handler, even when
     * this is called again from a response. The null check skips scheduling once onDestroy has
     * run.
     */
    private void startAppAccessSubStateCheckHandler() {
        stopAppAccessSubStateCheckHandler();
        if (handler_app_sub_state_check != null) {
            handler_app_sub_state_check.postDelayed(runnable_app_sub_state, check_time);
        }
    }

    private void stopAppAccessSubStateCheckHandler() {
        if (handler_app_sub_state_check != null) {
            handler_app_sub_state_check.removeCallbacks(runnable_app_sub_state);
        }
    }

    private void startVPNSubStateCheckHandler() {
        stopVPNSubStateCheckHandler();
        if (handler_vpn_sub_state_check != null) {
            handler_vpn_sub_state_check.postDelayed(runnable_vpn_sub_state, check_time);
        }
    }

    private void stopVPNSubStateCheckHandler() {
        if (handler_vpn_sub_state_check != null) {
            handler_vpn_sub_state_check.removeCallbacks(runnable_vpn_sub_state);
        }
    }
}
