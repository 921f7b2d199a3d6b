/*
 * Offers four paid IPTV subscription lengths plus an optional free trial, and completes the chosen
 * one through Stripe, PayPal or a direct trial request. onCheckedChanged records the choice, and
 * onClick turns it into the amount and description fields and routes by Constant.PAYTYPE: Stripe
 * first fetches a client secret and opens Stripe_Pay_Activity, while PayPal opens the SDK's
 * PaymentActivity. Both are started with request code 102, so onActivityResult tells them apart by
 * PAYTYPE, and a confirmed PayPal payment is then reported to the server by completeIPTVPayment
 * using the stored fields. The screen finishes on a successful trial or PayPal report, or on
 * RESULT_OK from the Stripe screen.
 */
package org.tellarel.x.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class IPTVAccessPaymentActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * 0 means none, 1 to 4 are the paid lengths and 5 is the trial; the value is also forwarded to
     * the Stripe screen as Option.
     */
    int selected_option = 0;
    /**
     * amount and description are set in onClick and read later by completeIPTVPayment after PayPal
     * returns, so they hold the last package the user submitted.
     */
    double amount = 0;
    String type = "";
    String description = "";
    RadioGroup radioGroup;
    RadioButton radioButton_option1;
    RadioButton radioButton_option2;
    RadioButton radioButton_option3;
    RadioButton radioButton_option4;
    RadioButton radioButton_trial;

    KProgressHUD progressHUD;

    Button btn_next;

    // Paypal
    PayPalConfiguration config;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_p_t_v_access_payment);

        radioGroup = (RadioGroup)findViewById(R.id.radio_group_iptv_pay_option);
        radioGroup.setOnCheckedChangeListener(this);

        radioButton_option1 =  (RadioButton) findViewById(R.id.radioButton_option1);
        radioButton_option2 =  (RadioButton) findViewById(R.id.radioButton_option2);
        radioButton_option3 = (RadioButton) findViewById(R.id.radioButton_option3);
        radioButton_option4 = (RadioButton) findViewById(R.id.radioButton_option4);

        // The labels come from the Constant price strings, while the charged amount comes from the
        // separate numeric Constant values in onClick, not from this text.
        radioButton_option1.setText(Constant.STR_IPTV_1_MONTH_PRICE + " - 1 Month");
        radioButton_option2.setText(Constant.STR_IPTV_3_MONTHS_PRICE + " - 3 Month");
        radioButton_option3.setText(Constant.STR_IPTV_6_MONTHS_PRICE + " - 6 Month");
        radioButton_option4.setText(Constant.STR_IPTV_12_MONTHS_PRICE + " - 12 Month");




        btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        // The trial is radio button option5; its visibility is decided below from the launching
        // intent.
        radioButton_trial = (RadioButton)findViewById(R.id.radioButton_option5);

        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // The Type extra decides whether the trial is offered: the phrase "Client must pay first",
        // matched case-insensitively, hides it, and any other value shows it.
        type = getIntent().getStringExtra("Type");

        if(type.equalsIgnoreCase("Client must pay first")){
            radioButton_trial.setVisibility(View.GONE);
        }else{
            radioButton_trial.setVisibility(View.VISIBLE);
        }

        // The live PayPal service is configured and started only when a client id is set.
        if(!BoxXApp.getClient_ID().isEmpty()) {
            config = new PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_LIVE).clientId(BoxXApp.getClient_ID()).merchantName(getResources().getString(R.string.app_name));

            Intent intent = new Intent(IPTVAccessPaymentActivity.this, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            startService(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next :
                // Progress is shown before any check; it is dismissed by the empty-selection
                // branch, by the network callbacks, or by onActivityResult after PayPal returns.
                startProgress();
                if(selected_option != 0){
                    switch (selected_option)
                    {
                        case 1:
                            amount = Constant.IPTV_1_MONTH_PRICE;
                            description = "1 month";
                            break;
                        case 2:
                            amount = Constant.IPTV_3_MONTHS_PRICE;
                            description = "3 months";
                            break;

                        case 3:
                            amount = Constant.IPTV_6_MONTHS_PRICE;
                            description = "6 months";
                            break;

                        case 4:
                            amount = Constant.IPTV_12_MONTHS_PRICE;
                            description = "12 months";
                            break;

                        // The trial returns early so no payment route runs; its HUD is dismissed
                        // in the accessFreeTrial callbacks.
                        case 5:
                            accessFreeTrial();
                            return;
                        default:
                            break;
                    }

                    // Routing uses the case-insensitive PAYTYPE setting; only the names Stripe and
                    // Paypal start a payment.
                    if (Constant.PAYTYPE.equalsIgnoreCase("Stripe")) {

                        getClientSecret(amount,description);

                    }else if (Constant.PAYTYPE.equalsIgnoreCase("Paypal")){

                        paywithPayPal(amount, description);

                    }
                }
                else{
                    stopProgress();
                    Utils.showAlert(IPTVAccessPaymentActivity.this,"Warning","Please select one package for app access");
                }

                break;
        }
    }

    /**
     * Holds the last payment built by paywithPayPal.
     */
    PayPalPayment thingToBuy;

    private void paywithPayPal(double price, String name) {

        // Building the BigDecimal from String.valueOf(price) gives an exact 47.99 for a price of
        // 47.99, instead of the long binary expansion that new BigDecimal(double) would give.
        // PAYMENT_INTENT_SALE asks PayPal for an immediate sale.
        thingToBuy = new PayPalPayment(new BigDecimal(String.valueOf(price)), Constant.STR_CURRENCY, name,
                PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        // Request code 102 is shared with the Stripe launch in getClientSecret.
        startActivityForResult(intent, 102);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both payment screens use 102, so PAYTYPE picks the branch. Progress is dismissed for
        // every result code, including a cancel.
        if (requestCode == 102) {
            stopProgress();
            if (resultCode == RESULT_OK) {

                if (Constant.PAYTYPE.equalsIgnoreCase("Stripe")) {
                    // For Stripe, RESULT_OK ends the flow here, and this file makes no further
                    // server call.
                    finish();
                }
                else if(Constant.PAYTYPE.equalsIgnoreCase("Paypal")) {
                    // Only a non-null confirmation triggers the server report; completeIPTVPayment
                    // reads the amount and description set by the preceding onClick.
                    PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    if (confirm != null) {
                        completeIPTVPayment();
                    }
                }
            }


        }
    }


    /**
     * Posts the trial as an already-successful charge, with stripeToken "FreeTrial", amount "0"
     * and payment_success "true", and no email. The screen finishes when result is success.
     */
    public void accessFreeTrial(){

        AndroidNetworking.post(API.IPTV_CHARGE)
                .addHeaders("Accept","application/json")
                .addBodyParameter("api_token","YOUR_API_TOKEN")
                .addBodyParameter("stripeToken","FreeTrial")
                .addBodyParameter("deviceid",BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress",BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("amount",String.valueOf(0))
                .addBodyParameter("description", "Free Trial")
                .addBodyParameter("payment_success", "true")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopProgress();
                        if(response != null){
                            try {
                                String result = response.getString("result");
                                // A missing result or error key throws JSONException, which is
                                // only logged, so the user gets no message.
                                if(result.equalsIgnoreCase("success")){
                                    finish();
                                }
                                else
                                {
                                    String error = response.getString("error");
                                    Utils.handleError(IPTVAccessPaymentActivity.this,error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        Utils.handleError(IPTVAccessPaymentActivity.this, "Free Trial request failed");

                    }
                });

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
            // option5 is the trial button, which onClick handles through accessFreeTrial.
            case R.id.radioButton_option5:
                selected_option = 5;
                break;
        }
    }

    /**
     * Sends the same fields as the app-access request plus the description, with payment_success
     * "false". On success it opens Stripe_Pay_Activity with PayType IPTV, the secret, the amount,
     * the description and the selected option.
     */
    private void getClientSecret(double amount, String description) {

        AndroidNetworking.post(API.IPTV_CHARGE)
                .addHeaders("Accept","application/json")
                .addBodyParameter("api_token","YOUR_API_TOKEN")
                .addBodyParameter("deviceid",BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress",BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email",BoxXApp.getEmailAddress())
                .addBodyParameter("amount",String.valueOf(amount))
                .addBodyParameter("description", description)
                .addBodyParameter("payment_success", "false")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopProgress();
                        if(response != null){
                            try {
                                String result = response.getString("result");
                                if(result.equalsIgnoreCase("success")){

                                    String client_secret = response.getString("payment_intent_client_secret");

                                    Intent intent = new Intent(IPTVAccessPaymentActivity.this,Stripe_Pay_Activity.class);
                                    intent.putExtra("PayType","IPTV");
                                    intent.putExtra("client_secret",client_secret);
                                    intent.putExtra("amount",amount);
                                    intent.putExtra("description",description);
                                    intent.putExtra("Option",selected_option);

                                    // Started for a result with code 102, so onActivityResult
                                    // closes this screen on RESULT_OK.
                                    startActivityForResult(intent, 102);
                                }
                                else
                                {
                                    String error = response.getString("error");
                                    Utils.handleError(IPTVAccessPaymentActivity.this,error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        Utils.handleError(IPTVAccessPaymentActivity.this ,"IPTV access payment getting network error");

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

    /**
     * Reports a confirmed PayPal payment with payment_success "true" and the stored amount and
     * description, and finishes on success. Unlike the other handlers, a parse error here is also
     * shown to the user.
     */
    private void completeIPTVPayment() {

        // Progress is shown again because onActivityResult dismissed it before calling this
        // method.
        startProgress();

        AndroidNetworking.post(API.IPTV_CHARGE)
                .addHeaders("Accept","application/json")
                .addBodyParameter("api_token","YOUR_API_TOKEN")
                .addBodyParameter("deviceid",BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress",BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email",BoxXApp.getEmailAddress())
                .addBodyParameter("amount",String.valueOf(amount))
                .addBodyParameter("description", description)
                .addBodyParameter("payment_success", "true")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopProgress();
                        if(response != null){
                            try {
                                String result = response.getString("result");
                                if(result.equalsIgnoreCase("success")){
                                    finish();
                                }
                                else
                                {
                                    String error = response.getString("error");
                                    Utils.handleError(IPTVAccessPaymentActivity.this,error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(IPTVAccessPaymentActivity.this,"IPTV access payment getting parsing error");
                            }
                        }
                    }


                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        Utils.handleError(IPTVAccessPaymentActivity.this,"IPTV access payment getting network error");
                    }
                });

    }
}
