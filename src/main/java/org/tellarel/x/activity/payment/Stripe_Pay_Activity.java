/*
 * Takes card details and an email, checks them with the Stripe Card model, then charges by the
 * "PayType" extra: AppAccess and VPN turn the card into a token and post it to the backend, and
 * IPTV confirms a payment intent whose client secret came in with the launching intent. When the
 * backend answers "incomplete" it also returns a client secret and a subscription id.
 * confirmPayment then starts Stripe's confirmation, whose outcome comes back through
 * onActivityResult, which posts to the backend again with payment_success "true". The card,
 * amount, payType and the two saved subscription ids are shared fields that link these steps. The
 * support icon either launches an installed package or downloads two installer files in turn with
 * DownloadSupportAPK, chained through request code 201.
 */
package org.tellarel.x.activity.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.Token;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.activity.media.WebSiteActivity;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the pay button and the help and support icons, told apart by view id.
 */
public class Stripe_Pay_Activity extends AppCompatActivity implements View.OnClickListener{

    EditText edt_email,edt_card,edt_expire_month,edt_expire_year,edt_cvc;
    Button btn_pay;

    KProgressHUD progressHUD;
    /**
     * Set in onClick just before any charge starts and read again by confirmPayment, so
     * confirmPayment only works after onClick has built a card in this instance.
     */
    Card card;

    LocalBroadcastManager localBroadcastManager;

    Stripe stripe;
    /**
     * Read from the "PayType" extra in onCreate and compared case-insensitively in onCreate,
     * onClick and onActivityResult, so the same value picks the labels, the first request and the
     * request sent after confirmation.
     */
    String payType="";
    /**
     * Sent to the backend as String.valueOf(amount), e.g. 9.99 becomes "9.99"; for IPTV it comes
     * from the "amount" extra and is 0 when that extra is absent.
     */
    double amount=0;
    String description="";

    /**
     * Only filled for VPN; payVPN compares it with "launch" to choose between opening HomeActivity
     * and reporting a "Settings" state.
     */
    String str_vpn_state="";

    /**
     * Saved from an "incomplete" VPN response and sent back as "subid" once Stripe confirmation
     * succeeds.
     */
    String vpn_sub_id="";
    /**
     * Same role as vpn_sub_id, for the AppAccess subscription flow.
     */
    String app_access_sub_id="";

    TextView txt_appaccess_option;
    TextView txt_total_cost;
    TextView txt_recurring;

    ImageView img_help,img_support;

    /**
     * Both paths point into the app-specific external files directory, which the FileProvider URI
     * in onPostExecute has to be able to serve.
     */
    String firstAPKPath="";
    String secondAPKPath="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_pay);

        txt_appaccess_option=(TextView)findViewById(R.id.txt_option);
        txt_total_cost=(TextView) findViewById(R.id.txt_total_cost);
        txt_recurring=(TextView)findViewById(R.id.txt_recurring);

        edt_email= (EditText) findViewById(R.id.edt_email);
        edt_card= (EditText) findViewById(R.id.edt_card);
        edt_expire_month= (EditText) findViewById(R.id.edt_expiredate_month);
        edt_expire_year= (EditText)findViewById(R.id.edt_expiredate_year);
        edt_cvc= (EditText) findViewById(R.id.edt_cvc);

        btn_pay=(Button)findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);


        img_help=(ImageView)findViewById(R.id.img_help);
        img_support=(ImageView)findViewById(R.id.img_support);

        img_help.setOnClickListener(this);
        img_support.setOnClickListener(this);


        // Built once here so the download task, its retry and the second chained download all
        // write to the same two files.
        firstAPKPath=getExternalFilesDir(null).getAbsolutePath()+"/TeamViewerQS.apk";
        secondAPKPath=getExternalFilesDir(null).getAbsolutePath()+"/TeamViewerQSAddon_aosp_v3.apk";

        // The Stripe client is created with the publishable key and is used for token creation,
        // payment confirmation and reading the confirmation result.
        stripe=new Stripe(this, BoxXApp.getStripe_Publish_Key());
        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        // A single HUD instance is shared by payments and downloads, so startProgress and
        // stopProgress always act on the same dialog.
        progressHUD=KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        edt_email.setText(BoxXApp.getEmailAddress());


        // The three branches below compare against "AppAccess", "VPN" and "IPTV"; any other value
        // leaves the labels and amount at their defaults.
        payType=getIntent().getStringExtra("PayType");

        if(payType.equalsIgnoreCase("AppAccess")){

            txt_recurring.setVisibility(View.VISIBLE);


            // The charged amount comes from a constant, while the shown total is a separate
            // preformatted string constant.
            amount=Constant.APP_ACCESS_PRICE;
            txt_appaccess_option.setText("1 Month Box X2 access & support");

            txt_total_cost.setText(Constant.STR_APP_ACCESS_PRICE);

        }else if(payType.equalsIgnoreCase("VPN")){

            txt_recurring.setVisibility(View.VISIBLE);

            txt_appaccess_option.setText("VPN Access");

            amount=Constant.VPN_PRICE;

            // Kept for payVPN, which passes it on in the "Vpn_Paid_success" broadcast.
            str_vpn_state=getIntent().getStringExtra("VPN_State");

            txt_total_cost.setText(Constant.STR_VPN_PRICE);


        }else if(payType.equalsIgnoreCase("IPTV")){

            // IPTV is a one-off charge, so the recurring notice is hidden, unlike AppAccess and
            // VPN.
            txt_recurring.setVisibility(View.GONE);


            txt_appaccess_option.setText("Choose an option for IPTV");

            // For IPTV the amount and description come from the caller, along with the client
            // secret read later in onClick.
            amount=getIntent().getDoubleExtra("amount",0);

            description=getIntent().getStringExtra("description");

            // The option only changes the shown label and total; the charged amount is still the
            // "amount" extra.
            int option=getIntent().getIntExtra("Option",0);


            // Values 1 to 4 map to the 1, 3, 6 and 12 month labels; 0 and any value with no case
            // keep the generic "Choose an option for IPTV" text and leave the total unchanged.
            switch (option){

                case 0:

                    break;

                case 1:

                    txt_appaccess_option.setText("1 Month");
                    txt_total_cost.setText(Constant.STR_IPTV_1_MONTH_PRICE);


                    break;

                case 2:

                    txt_appaccess_option.setText("3 Months");
                    txt_total_cost.setText(Constant.STR_IPTV_3_MONTHS_PRICE);


                    break;

                case 3:

                    txt_appaccess_option.setText("6 Months");
                    txt_total_cost.setText(Constant.STR_IPTV_6_MONTHS_PRICE);


                    break;

                case 4:

                    txt_appaccess_option.setText("12 Months");
                    txt_total_cost.setText(Constant.STR_IPTV_12_MONTHS_PRICE);

                    break;




            }

        }

        // Gives live feedback only; a month this watcher warns about is still caught later by
        // card.validateExpiryDate in onClick.
        edt_expire_month.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                int int_month;
                try {
                    // An empty field or partial input that is not a number makes parseInt throw,
                    // and the watcher returns quietly.
                    int_month=Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    // empty or partial input, nothing to validate yet
                    return;
                }

                // E.g. typing "1" then "3" gives "13", which is over 12 and raises the toast.
                if(int_month>12 || int_month<0){
                    Toast.makeText(Stripe_Pay_Activity.this,"Enter a valid month",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.btn_pay){

            // The HUD is shown before validation, so every early return below has to call
            // stopProgress first.
            startProgress();

            String number=edt_card.getText().toString();
            String cvc=edt_cvc.getText().toString();
            String str_exp_month=edt_expire_month.getText().toString();
            String str_exp_year=edt_expire_year.getText().toString();

            // This check runs before the parseInt calls below, which would throw on an empty
            // string.
            if(number.isEmpty() || cvc.isEmpty() || str_exp_month.isEmpty() || str_exp_year.isEmpty()){

                stopProgress();

                Utils.handleError(Stripe_Pay_Activity.this,"There are empty fields. Please enter correctly.");

                return;
            }

            int int_expire_month= Integer.parseInt(edt_expire_month.getText().toString());
            int int_expire_year= Integer.parseInt(edt_expire_year.getText().toString());


            // Month and year are passed as plain ints; whether they form a valid future date is
            // left to validateExpiryDate.
            card=Card.create(number,int_expire_month,int_expire_year,cvc);

            // The combined card check and the email check are tested together so a single branch
            // handles every validation failure.
            boolean isValid=card.validateCard();


            String str_email=edt_email.getText().toString();

            boolean isEmailValid=Utils.isValidEmailAddress(str_email);

            if(!isValid ||!isEmailValid){

                stopProgress();

                // Checks run from card number to expiry to CVC to email, and only the first
                // failing one is reported; the last branch covers a card that fails validateCard
                // even though each part passed.
                if(!card.validateNumber()){
                    Utils.handleError(Stripe_Pay_Activity.this,"The card number that you entered is invalid");

                }else if(!card.validateExpiryDate()){
                    Utils.handleError(Stripe_Pay_Activity.this,"The expiration date that you entered is invalid");

                }else if(!card.validateCVC()){
                    Utils.handleError(Stripe_Pay_Activity.this,"The CVC code that you entered is invalid");

                }else if(!isEmailValid){
                    Utils.handleError(Stripe_Pay_Activity.this,"The Email address that you entered is invalid");

                }else{
                    Utils.handleError(Stripe_Pay_Activity.this,"The card details that you entered are invalid");
                }



                return;
            }




            // A first subscription call carries the new token, an empty subid and payment_success
            // "false"; the backend replies "active" or "incomplete".
            if(payType.equalsIgnoreCase("AppAccess")){

                stripe.createCardToken(card, new ApiResultCallback<Token>() {
                    @Override
                    public void onSuccess(Token result) {

                        // The token id stands in for the raw card number in the request to the
                        // backend.
                        String strToken=result.getId();

                        payApp_Subscription(strToken,"","false");
                    }

                    @Override
                    public void onError(Exception e) {

                        Utils.handleError(Stripe_Pay_Activity.this,"There are some error in creating stripe card token.");

                        // The HUD is closed after the message because the token request failed and
                        // no backend call follows.
                        stopProgress();
                    }
                });

            }else if(payType.equalsIgnoreCase("IPTV")){


                // The payment intent already exists, so IPTV skips token creation and the first
                // backend call and goes straight to Stripe confirmation.
                String client_secret = getIntent().getStringExtra("client_secret");

                confirmPayment(client_secret);


            }
            else if(payType.equalsIgnoreCase("VPN")){


                // Same token step as AppAccess, but the result goes to the VPN endpoint via
                // payVPN.
                stripe.createCardToken(card, new ApiResultCallback<Token>() {
                    @Override
                    public void onSuccess(Token result) {

                        String strToken=result.getId();

                        payVPN(strToken,"","false");
                    }

                    @Override
                    public void onError(Exception e) {

                        Utils.handleError(Stripe_Pay_Activity.this,"There are some error in creating stripe card token.");




                        stopProgress();
                    }
                });



            }

        }else if(v.getId()==R.id.img_help){
            // Opens the intro page in the in-app web view.
            Intent intent=new Intent(Stripe_Pay_Activity.this, WebSiteActivity.class);
            intent.putExtra("webUrl", API.IntroLink);
            startActivity(intent);
        }else if(v.getId()==R.id.img_support){


            // If the support package is already installed, its launch intent is started and
            // nothing is downloaded.
            if(Utils.isPackageInstalled(Constant.LaunchAPKPackage,this)){

                Intent intent = getPackageManager().getLaunchIntentForPackage(Constant.LaunchAPKPackage);
                startActivity(intent);

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(Stripe_Pay_Activity.this);
                builder.setMessage("First we need to download the support apps before we can assist you.");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Download 1 starts here; its installer returns with request code 201, and
                        // onActivityResult then starts download 2.
                        new DownloadSupportAPK(1,firstAPKPath,API.inStallAPKLink1).execute();

                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });

                builder.show();
            }

        }

    }



    private void payApp(){


        AndroidNetworking.post(API.APP_ACCESS_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email", BoxXApp.getEmailAddress())
                .addBodyParameter("amount", String.valueOf(amount))
                .addBodyParameter("payment_success","true")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        stopProgress();

                        if (response != null) {

                            try {
                                String success= response.getString("result");

                                if(success.equalsIgnoreCase("success")){

                                    Intent intent = new Intent("Paid_success");
                                    localBroadcastManager.sendBroadcast(intent);

                                    boolean hasShowedVPNPay=SharePrefUtil.getBoolean(Stripe_Pay_Activity.this, "Has_Showed_VPN_Pay", false);

                                    if(hasShowedVPNPay){
                                        Intent intent1=new Intent(Stripe_Pay_Activity.this,HomeActivity.class);
                                        startActivity(intent1);
                                    }else{
                                        Intent intent1=new Intent(Stripe_Pay_Activity.this, VPNAccessPaymentActivity.class);
                                        intent1.putExtra("VPN","launch");
                                        startActivity(intent1);
                                    }

                                    finish();

                                }else{
                                    String str_error=response.getString("error");

                                    Utils.handleError(Stripe_Pay_Activity.this,str_error);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        stopProgress();

                        Utils.handleError(Stripe_Pay_Activity.this,"Payment - App access payment getting network error");

                    }
                });




    }

    /**
     * Called twice per subscription: first from onClick with the card token, "" and "false", and
     * then from onActivityResult with "", the saved app_access_sub_id and "true" after Stripe
     * confirmation.
     */
    private void payApp_Subscription(String strToken, String str_subid, String payment_success){


        AndroidNetworking.post(API.APP_ACCESS_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("stripeToken",strToken)
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email", BoxXApp.getEmailAddress())
                .addBodyParameter("amount", String.valueOf(amount))
                .addBodyParameter("subid",str_subid)
                .addBodyParameter("payment_success",payment_success)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The HUD is closed before parsing; for an "incomplete" status Stripe's
                        // own screen takes over, and onActivityResult shows the HUD again.
                        stopProgress();

                        if (response != null) {

                            try {
                                // A response without a "result" key, or a success without
                                // "status", throws JSONException, which is only printed, so the
                                // screen stays open with no message.
                                String success= response.getString("result");

                                if(success.equalsIgnoreCase("success")){

                                    String str_status=response.getString("status");

                                    // "active" means the subscription is paid; the
                                    // "Has_Showed_VPN_Pay" preference then picks HomeActivity or
                                    // the VPN payment offer as the next screen.
                                    if(str_status.equalsIgnoreCase("active")){

                                        boolean hasShowedVPNPay=SharePrefUtil.getBoolean(Stripe_Pay_Activity.this, "Has_Showed_VPN_Pay", false);

                                        if(hasShowedVPNPay){
                                            Intent intent1=new Intent(Stripe_Pay_Activity.this,HomeActivity.class);
                                            startActivity(intent1);
                                        }else{
                                            Intent intent1=new Intent(Stripe_Pay_Activity.this, VPNAccessPaymentActivity.class);
                                            intent1.putExtra("VPN","launch");
                                            startActivity(intent1);
                                        }


                                        // Finishing after starting the next screen takes this
                                        // payment screen off the back stack.
                                        finish();

                                    }else if(str_status.equalsIgnoreCase("incomplete")){

                                        // "incomplete" means Stripe still needs the card
                                        // confirmed; the subid is kept so the request after
                                        // confirmation can name the same subscription.
                                        String strClientSecret=response.getString("client_secret");
                                        app_access_sub_id=response.getString("subid");

                                        confirmPayment(strClientSecret);


                                    }


                                }else{
                                    // On failure the backend text in "error" is shown as is.
                                    String str_error=response.getString("error");

                                    Utils.handleError(Stripe_Pay_Activity.this,str_error);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        stopProgress();

                        Utils.handleError(Stripe_Pay_Activity.this,"Payment - App access payment getting network error");

                    }
                });




    }

    /**
     * Only called from onActivityResult after Stripe confirmation succeeds, so it always reports
     * payment_success "true" with the IPTV description.
     */
    private void payIPTV(){


        AndroidNetworking.post(API.IPTV_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email", BoxXApp.getEmailAddress())
                .addBodyParameter("amount", String.valueOf(amount))
                .addBodyParameter("description",description)
                .addBodyParameter("payment_success","true")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        stopProgress();

                        if (response != null) {

                            try {
                                String success= response.getString("result");

                                if(success.equalsIgnoreCase("success")){

                                    // RESULT_OK tells the activity that started this one for a
                                    // result that the IPTV charge went through.
                                    setResult(RESULT_OK);

                                    finish();



                                }else{
                                    String str_error=response.getString("error");

                                    Utils.handleError(Stripe_Pay_Activity.this,str_error);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        stopProgress();

                        Utils.handleError(Stripe_Pay_Activity.this,"Payment - IPTV access payment getting network error");

                    }
                });




    }

    /**
     * Same two-call pattern as payApp_Subscription: token, "" and "false" from onClick, then "",
     * vpn_sub_id and "true" from onActivityResult.
     */
    private void payVPN(String strToken,String str_subid,String payment_success){


        AndroidNetworking.post(API.VPN_ACCESS_CHARGE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("stripeToken",strToken)
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("email", BoxXApp.getEmailAddress())
                .addBodyParameter("amount", String.valueOf(amount))
                .addBodyParameter("subid",str_subid)
                .addBodyParameter("payment_success",payment_success)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        stopProgress();

                        if (response != null) {

                            try {
                                String success= response.getString("result");

                                if(success.equalsIgnoreCase("success")){


                                    String str_status=response.getString("status");

                                    if(str_status.equalsIgnoreCase("active")){

                                        // An active VPN subscription comes with credentials, which
                                        // are stored through BoxXApp before anything is broadcast.
                                        String str_vpn_user_name=response.getString("vpn_username");
                                        String str_vpn_password=response.getString("vpn_password");

                                        BoxXApp.setVPN_UserName(str_vpn_user_name);
                                        BoxXApp.setVPN_Password(str_vpn_password);

                                        // The literal is put first so a null str_vpn_state, as
                                        // when no "VPN_State" extra was sent, takes the else
                                        // branch instead of throwing.
                                        if("launch".equalsIgnoreCase(str_vpn_state)){

                                            Intent intent1=new Intent(Stripe_Pay_Activity.this,HomeActivity.class);
                                            startActivity(intent1);

                                            // Listeners of "Vpn_Paid_success" get the "launch"
                                            // state, after HomeActivity has been started.
                                            Intent intent=new Intent("Vpn_Paid_success");
                                            intent.putExtra("VPN_State","launch");
                                            localBroadcastManager.sendBroadcast(intent);

                                        }else{

                                            // Any state other than "launch" is reported as
                                            // "Settings", and no new screen is opened.
                                            Intent intent=new Intent("Vpn_Paid_success");
                                            intent.putExtra("VPN_State","Settings");
                                            localBroadcastManager.sendBroadcast(intent);

                                        }

                                        finish();

                                    }else if(str_status.equalsIgnoreCase("incomplete")){

                                        String strClientSecret=response.getString("client_secret");
                                        // Kept for the follow-up payVPN call made in
                                        // onActivityResult.
                                        vpn_sub_id=response.getString("subid");

                                        confirmPayment(strClientSecret);


                                    }



                                }else{
                                    String str_error=response.getString("error");

                                    Utils.handleError(Stripe_Pay_Activity.this,str_error);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        stopProgress();

                        Utils.handleError(Stripe_Pay_Activity.this,"Payment - VPN access payment getting network error");

                    }
                });




    }


    private void startProgress(){

        // The check keeps the HUD from being shown on a window that is already closing, e.g. after
        // finish() in a response handler.
        if (!isFinishing()) {

            progressHUD.setLabel("Processing payment ...");
            // It cannot be cancelled, so the user cannot dismiss it while a charge or download is
            // running.
            progressHUD.setCancellable(false);
            progressHUD.show();
        }


    }

    private void stopProgress(){

        if (!isFinishing()) {
            // The null and isShowing checks make repeated calls harmless, which matters because
            // several paths call stopProgress more than once.
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // the first support APK installer returned, continue with the second one
        if(requestCode==201){
            // Request code 201 is the installer for download 1 returning; download 2 starts then,
            // whatever the result code.
            new DownloadSupportAPK(2,secondAPKPath, API.inStallAPKLink2).execute();
        }else{

            // Every other request code is handed to Stripe, which reads the outcome of the
            // confirmation started in confirmPayment.
            stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(PaymentIntentResult result) {

                    // The HUD was closed when the first response arrived, so it is shown again for
                    // the follow-up backend call.
                    startProgress();
                    if(payType.equalsIgnoreCase("AppAccess")){

                        // The token is empty here because the card was already charged through the
                        // confirmed intent; only the saved subid is sent.
                        payApp_Subscription("",app_access_sub_id,"true");


                    }else if(payType.equalsIgnoreCase("IPTV")){

                        payIPTV();

                    }else if(payType.equalsIgnoreCase("VPN")){

                        payVPN("",vpn_sub_id,"true");

                    }

                }

                @Override
                public void onError(Exception e) {

                    // No follow-up request is sent, so the backend never receives payment_success
                    // "true" for this attempt.
                    stopProgress();
                    Utils.handleError(Stripe_Pay_Activity.this,"There are some problems in payment.");


                }
            });
        }


    }

    private void confirmPayment(String client_secret) {

        // Payment method parameters come from the card built in onClick; the client secret names
        // the payment intent to confirm.
        PaymentMethodCreateParams params = PaymentMethodCreateParams.create(card.toPaymentMethodParamsCard());
        // Stripe opens its own screen when needed, and the result comes back through
        // onActivityResult.
        stripe.confirmPayment(this, ConfirmPaymentIntentParams
                .createWithPaymentMethodCreateParams(params, client_secret));
    }

    /**
     * apkOrder chooses the request code used for the installer, 1 for 201 and 2 for 202, and so
     * which step follows.
     */
    private class DownloadSupportAPK extends AsyncTask<String, String, String> {

        int apkOrder;
        String downAPKPath="";
        String downUrl="";

        public DownloadSupportAPK(int apkOrder, String downAPKPath, String downUrl) {
            this.apkOrder = apkOrder;
            this.downAPKPath = downAPKPath;
            this.downUrl = downUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // During a retry or a chained download the HUD may still be showing, so it is only
            // started when it is hidden.
            if(!progressHUD.isShowing()){
                startProgress();

            }


        }

        @Override
        protected String doInBackground(String... f_url) {

            int count;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The same path is reused, so a file from an earlier attempt is overwritten by the
            // FileOutputStream below.
            File file = new File(downAPKPath);
            if (file.exists()) {
                file.deleteOnExit();

            }
            try {
                URL url = new URL(downUrl);
                URLConnection connection = url.openConnection();
                // The connection is opened only to read the content length; the data is read from
                // a second stream opened by url.openStream.
                connection.connect();
                // content length is used to show a 0-100% progress
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                // Output stream
                OutputStream output = new FileOutputStream(file);

                // The 1 KB buffer is filled repeatedly; each read returns how many bytes are
                // valid, and -1 at end of stream ends the loop.
                byte data[] = new byte[1024];

                // total is a long so total * 100 cannot overflow, e.g. 30 MB * 100 is past the int
                // range; with 512000 of 1024000 bytes the label shows 50%.
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // Progress is published only when the server sent a length, since
                    // getContentLength returns -1 when it is unknown.
                    total += count;
                    // publishing the progress
                    if (lengthOfFile > 0)
                        onProgressUpdate((int) (total * 100 / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Any exception during connect, read or write skips this and returns "false",
                // which onPostExecute turns into the retry dialog.
                return "success";

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }

        /**
         * Updating progress bar
         */
        void onProgressUpdate(final int progress) {
            // setting progress percentage
            Stripe_Pay_Activity.this.runOnUiThread(new Runnable(){
                // This runs on the background thread, so the label update is posted to the UI
                // thread.
                @Override
                public void run() {
                    progressHUD.setLabel("Downloading " + progress+"%");
                }
            });

        }

        /**
         * After completing background task **
         */
        @Override
        protected void onPostExecute(String result) {
            // The HUD is closed before either the installer or the error dialog appears.
            super.onPostExecute(result);
            stopProgress();

            // Only this exact string counts as success; "false" leads to the retry dialog.
            if (result.equals("success")) {

                File file = new File(downAPKPath);
                Intent i = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".provider", so a FileProvider with
                    // that authority has to cover the external files path.
                    Uri contentUri = FileProvider.getUriForFile(Stripe_Pay_Activity.this, Stripe_Pay_Activity.this.getApplicationContext().getPackageName() + ".provider",
                            file);
                    i.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    // The grant flags let the installer read the content URI, which it could not
                    // open without them.
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    // Before N, a plain file URI is passed, which the StrictMode call above does
                    // not affect.
                    i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                switch (apkOrder) {

                    case 1:
                        // Code 201 makes onActivityResult start download 2 once this installer
                        // returns.
                        startActivityForResult(i,201);
                        break;
                    case 2:
                        // Code 202 marks the last installer; onActivityResult passes it to the
                        // else branch.
                        startActivityForResult(i,202);
                        break;
                }


            } else {
                // The dialog cannot be cancelled, so the only way out is Retry.
                new AlertDialog.Builder(Stripe_Pay_Activity.this).setTitle("Error").setMessage("Failed to download. Please retry.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // An AsyncTask instance can only be executed once, so a retry
                                // builds a new task with the same order, path and URL.
                                new DownloadSupportAPK(apkOrder, downAPKPath, downUrl).execute();
                            }
                        }).setCancelable(false).show();
            }

        }

    } // end of downloading apk

}
