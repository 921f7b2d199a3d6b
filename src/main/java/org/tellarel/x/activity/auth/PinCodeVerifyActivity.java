/*
 * Collects a four-digit pin in four single-character boxes and sends it to the server for this
 * device, or lets the user discard the device registration and go back to sign-up. Typing in one
 * box moves focus to the next, and the last box hides the keyboard so the Next button can be
 * reached. Next joins the four boxes into one string and posts it with the device id and MAC
 * address. The reply decides between moving on to StartUpActivity and showing a mismatch dialog.
 * One shared progress HUD is shown before each request and dismissed at the start of every
 * response and error callback.
 */
package org.tellarel.x.activity.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeVerifyActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView txt_title;
    private Button btn_reenter_email, btn_next;
    private EditText edt_snappcode1,
            edt_snappcode2,
            edt_snappcode3,
            edt_snappcode4;
    /**
     * Taken from the "KeepState" intent extra in onCreate; false when the extra is absent.
     */
    private boolean isKeepState = false;
    /**
     * Spinner HUD created in onCreate; onClick shows it before each request and both request
     * methods' callbacks dismiss it.
     */
    KProgressHUD progressHUD;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_snapp_code_verify);
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        txt_title = (TextView)findViewById(R.id.txt_title);
        edt_snappcode1 = (EditText) findViewById(R.id.edt_snapp_code1);
        edt_snappcode2 = (EditText) findViewById(R.id.edt_snapp_code2);
        edt_snappcode3 = (EditText) findViewById(R.id.edt_snapp_code3);
        edt_snappcode4 = (EditText) findViewById(R.id.edt_snapp_code4);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_reenter_email = (Button) findViewById(R.id.btn_reenter);
        btn_next.setOnClickListener(this);
        btn_reenter_email.setOnClickListener(this);
        Intent intent = getIntent();
        isKeepState = intent.getBooleanExtra("KeepState", false);
        // The address SignUpActivity saves under "EmailAddress" after a successful email
        // registration, or an empty string if nothing was saved.
        String sEmail = SharePrefUtil.getString(this, "EmailAddress", "");
        txt_title.setText("Enter your 4 digit pin from " + sEmail);
        // The four boxes in screen order, so index j + 1 is always the box after box j.
        final ArrayList<EditText> array_codes = new ArrayList<>(Arrays.asList(edt_snappcode1, edt_snappcode2, edt_snappcode3, edt_snappcode4));
        for(int i=0; i<array_codes.size(); i++){
            // j is a final copy of the loop index so each anonymous watcher remembers which box it
            // belongs to.
            final int j = i;
            array_codes.get(i).addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Focus only advances when text is entered; clearing a box leaves focus where
                    // it is, so there is no automatic move back.
                    if(s.length() > 0) {
                        // Boxes 0 to 2 hand focus to the next box. Box 3, the last, instead hides
                        // the soft keyboard and focuses the Next button so the pin can be
                        // submitted.
                        if(j != 3)
                            array_codes.get(j + 1).requestFocus();
                        else {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            btn_next.requestFocus();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        // Back does not leave this screen directly; the activity is handed to Utils.showExitAlert
        // instead.
        Utils.showExitAlert(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_next){
            if(checkValidCodes()){
                // The HUD is made non-cancellable so the user cannot dismiss it while verification
                // is in flight.
                progressHUD.setCancellable(false);
                progressHUD.show();
                // The pin is the four box texts joined in order; for example boxes "4", "0", "7",
                // "2" send "4072". The text is sent as typed, without the trimming checkValidCodes
                // applies.
                confirmPinCode(edt_snappcode1.getText().toString() + edt_snappcode2.getText().toString() + edt_snappcode3.getText().toString() + edt_snappcode4.getText().toString());
            }else{
                // No request is made on this path; the HUD is dismissed in case it is still
                // showing.
                progressHUD.dismiss();
                Utils.showAlert(this, "Input Error", "Please enter the correct snapp code.");
            }

        }else if(view.getId() == R.id.btn_reenter){
            // removeDevice's callbacks dismiss this HUD whether the request succeeds or fails.
            progressHUD.show();
            removeDevice();
        }
    }
    /**
     * True only when each of the four boxes holds at least one non-whitespace character; whether
     * the characters are digits is not checked here.
     */
    private boolean checkValidCodes(){
        if(edt_snappcode1.getText().toString().trim().isEmpty() || edt_snappcode2.getText().toString().trim().isEmpty()
             || edt_snappcode3.getText().toString().trim().isEmpty() || edt_snappcode4.getText().toString().trim().isEmpty())
            return false;
        return true;
    }

    /**
     * Posts this device's id and MAC address to the remove-device endpoint; a "success" reply
     * replaces this screen with SignUpActivity.
     */
    private void removeDevice() {
        AndroidNetworking.post(API.REMOVE_DEVICE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                progressHUD.dismiss();
                // A null reply leaves the screen unchanged apart from the dismissed HUD.
                if(object != null){
                    try {
                        // getString throws JSONException when "result" is missing, which lands in
                        // the catch below.
                        String status = object.getString("result");
                        // Compared ignoring case, so "Success" or "SUCCESS" also count.
                        if(status.equalsIgnoreCase("success")){
                            Intent intent = new Intent(PinCodeVerifyActivity.this, SignUpActivity.class);
                            startActivity(intent);
                            // finish removes this screen from the back stack, so Back from sign-up
                            // does not return here.
                            finish();
                        }else{
                            // A non-success reply is expected to carry an "error" field; if it
                            // does not, the catch reports a parsing error instead.
                            String error = object.getString("error");
                            Utils.handleError(PinCodeVerifyActivity.this, error);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.handleError(PinCodeVerifyActivity.this, "JSON parsing error. Please try again.");
                    }
                }
            }
            @Override
            public void onError(ANError anError) {
                progressHUD.dismiss();
                Utils.showAlert(PinCodeVerifyActivity.this, "Remove device", "Network issue. Please try again.");
            }
        });
    }

    /**
     * Posts the joined pin with the device id and MAC address to the verify endpoint and routes on
     * "result": "success" continues to StartUpActivity, "failed" shows a retry dialog, and any
     * other value changes nothing beyond dismissing the HUD.
     */
    private void confirmPinCode(final String code){
        AndroidNetworking.post(API.VERIFY_PINCODE)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "API_TOKEN_PLACEHOLDER")
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("pin", code)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject object) {
                progressHUD.dismiss();
                if(object != null){
                    try {
                        String status = object.getString("result");
                        if(status.equalsIgnoreCase("success")){
                            Intent intent = new Intent(PinCodeVerifyActivity.this, StartUpActivity.class);
                            startActivity(intent);
                            finish();
                        }else if(status.equalsIgnoreCase("failed")){
                            LayoutInflater inflater = LayoutInflater.from(PinCodeVerifyActivity.this);
                            // Inflated with a null parent because the dialog supplies its own
                            // container through setView.
                            final View dialogLayout = inflater.inflate(R.layout.custom_dialog_singlebutton, null);
                            final AlertDialog dialog = new AlertDialog.Builder(PinCodeVerifyActivity.this).create();
                            dialog.setView(dialogLayout);
                            // This local txt_title belongs to the dialog layout and shadows the
                            // activity's title field.
                            TextView txt_title = (TextView)dialogLayout.findViewById(R.id.txt_title);
                            TextView txt_message  = (TextView)dialogLayout.findViewById(R.id.txt_message);
                            Button btn_ok = (Button) dialogLayout.findViewById(R.id.btn_ok);
                            txt_title.setText("Sorry, that didn't seem to match");
                            // Reads the saved email again, so the message names the same address
                            // as the screen title.
                            txt_message.setText("Double check your Pin Code for " + SharePrefUtil.getString(PinCodeVerifyActivity.this, "EmailAddress", ""));
                            btn_ok.setText("TRY AGAIN");
                            btn_ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Only closes the dialog; nothing clears the boxes, so the
                                    // user can correct single digits.
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.handleError(PinCodeVerifyActivity.this, "JSON parsing error. Please try again.");
                    }
                }
            }
            @Override
            public void onError(ANError anError) {
                progressHUD.dismiss();
                Utils.showAlert(PinCodeVerifyActivity.this, "Confirm PinCode", "Network issue. Please try again.");
            }
        });
    }

}
