/*
 * Lets the user pick one of four app-access packages, asks the backend for a payment client secret
 * for the matching amount, and hands that secret to Stripe_Pay_Activity. onCheckedChanged stores
 * the choice in selected_option, the Next button maps it to a fixed amount and posts it, and the
 * response callback opens the payment screen. This screen does not wait for a result from the
 * payment screen; it closes when a local broadcast with action Paid_success arrives. Next is
 * disabled while a request is pending and re-enabled whenever the activity resumes.
 */
package org.tellarel.x.activity.payment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAccessPaymentActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * 0 means no package chosen yet; onCheckedChanged sets 1 to 4 and onClick refuses to go on
     * while it is 0.
     */
    int selected_option = 0;
    /**
     * Set from selected_option in onClick just before the request is sent.
     */
    double amount = 0;

    RadioGroup radioGroup;

    KProgressHUD progressHUD;


    Button btn_next;

    LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_access_payment);

        radioGroup = (RadioGroup)findViewById(R.id.radio_group_pay_option);
        radioGroup.setOnCheckedChangeListener(this);

        btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);


        localBroadcastManager = LocalBroadcastManager.getInstance(AppAccessPaymentActivity.this);

        // This is how a completed payment closes the screen, since the payment screen is started
        // with startActivity rather than for a result.
        android.content.BroadcastReceiver myReceiver = new android.content.BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                AppAccessPaymentActivity.this.finish();
            }
        };

        localBroadcastManager.registerReceiver(myReceiver,new IntentFilter("Paid_success"));


        // Created once here and reused by startProgress and stopProgress, so those must not run
        // before onCreate.
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables Next after onClick disabled it, for example when the user returns from the
        // payment screen without paying.
        btn_next.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next :
                // Progress is shown before the check, so both branches must dismiss it: the
                // empty-selection branch does so below, the request branch in its response and
                // error callbacks.
                startProgress();
                if(selected_option != 0){
                    // Blocks a second request while one is pending.
                    btn_next.setEnabled(false);
                    switch (selected_option)
                    {
                        // For example, option 2 gives amount 47.99, which is posted as the string
                        // "47.99".
                        case 1:amount = 29.99;break;
                        case 2:amount = 47.99;break;
                        case 3:amount = 64.99;break;
                        case 4:amount = 79.99;break;
                        default:
                            break;
                    }

                    getClientSecret(amount);
                }
                else{
                    stopProgress();
                    Utils.showAlert(AppAccessPaymentActivity.this,"Warning","Please select one package for app access");
                }

                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radioButton_option1:
                selected_option = 1;
                break;
            case R.id.radioButton_option2:
                selected_option = 2;
                break;
            case R.id.radioButton_option3:
                selected_option = 3;
                break;
            case R.id.radioButton_option4:
                selected_option = 4;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; an exit confirmation is shown instead.
        Utils.showExitAlert(AppAccessPaymentActivity.this);
    }

    /**
     * Posts a form-encoded request with the device id, MAC address, email and amount, and
     * payment_success "false" to mark that nothing has been paid yet. The amount parameter shadows
     * the field and is what the listener forwards to the payment screen.
     */
    private void getClientSecret(double amount){


        AndroidNetworking.post(API.APP_ACCESS_CHARGE)
                .addHeaders("Accept","application/json")
                .addBodyParameter("api_token","YOUR_API_TOKEN")
                .addBodyParameter("deviceid",BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress",BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email",BoxXApp.getEmailAddress())
                .addBodyParameter("amount",String.valueOf(amount))
                .addBodyParameter("payment_success", "false")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed first so the HUD closes on every response, including a null or
                        // malformed one.
                        stopProgress();
                        if(response != null){
                            try {
                                // getString throws JSONException if result, or a later key, is
                                // missing; that is only logged, so the user sees no message and
                                // Next stays disabled until onResume.
                                String result = response.getString("result");
                                if(result.equalsIgnoreCase("success")){

                                    String client_secret = response.getString("payment_intent_client_secret");

                                    // Started without a result request; completion reaches this
                                    // screen only through the Paid_success broadcast.
                                    Intent intent = new Intent(AppAccessPaymentActivity.this,Stripe_Pay_Activity.class);
                                    intent.putExtra("PayType","AppAccess");
                                    intent.putExtra("client_secret",client_secret);
                                    intent.putExtra("amount",amount);
                                    startActivity(intent);

                                }
                                else
                                {
                                    String error = response.getString("error");
                                    Utils.handleError(AppAccessPaymentActivity.this,error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        Utils.handleError(AppAccessPaymentActivity.this ,"App access payment getting network error");
                    }
                });

    }

    private void startProgress() {
        progressHUD.setLabel("Wait a moment ...");
        progressHUD.setCancellable(false);
        progressHUD.show();
    }
    private void stopProgress(){
        progressHUD.dismiss();
    }

}
