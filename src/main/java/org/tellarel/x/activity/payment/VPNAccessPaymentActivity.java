/*
 * Offers the VPN subscription as a single radio option. When it is chosen, Next starts the Stripe
 * or PayPal payment screen according to Constant.PAYTYPE and passes on the "VPN" extra it was
 * opened with as "VPN_State". Opening this screen sets the "Has_Showed_VPN_Pay" preference, and a
 * local "Vpn_Paid_success" broadcast from the payment screen closes it. The "launch" state decides
 * where skipping and the back key lead.
 */
package org.tellarel.x.activity.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.activity.media.HomeActivity;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;

public class VPNAccessPaymentActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver vpnPaidReceiver;

    RadioGroup radioGroup;
    RadioButton radioButton;
    Button btn_next;

    /**
     * Set when the only radio button is checked and never cleared, so once the option is chosen,
     * Next always goes to payment.
     */
    boolean isCheckedVPN = false;
    String str_vpn_state = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v_p_n_access_payment);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        radioButton = (RadioButton) findViewById(R.id.radioButton);
        // The label is the price constant followed by " per Month".
        radioButton.setText(Constant.STR_VPN_PRICE + " per Month");

        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Close this screen once the VPN payment has succeeded
        vpnPaidReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        localBroadcastManager.registerReceiver(vpnPaidReceiver,
                new IntentFilter("Vpn_Paid_success"));

        // Saved every time the screen opens, so PayPal_Pay_Activity will later skip this screen
        // after app access and go straight home.
        SharePrefUtil.saveBoolean(this, "Has_Showed_VPN_Pay", true);

        // "launch" is set by the app-access payment flow. Other callers may leave it null, which
        // the comparisons below allow.
        str_vpn_state = getIntent().getStringExtra("VPN");
    }

    @Override
    public void onClick(View v) {
        // With no option chosen, Next acts as a skip: in the launch flow it opens HomeActivity,
        // otherwise it just closes. If PAYTYPE matches neither provider, nothing starts.
        switch (v.getId()) {
            case R.id.btn_next:
                if (isCheckedVPN) {
                    if (Constant.PAYTYPE.equalsIgnoreCase("Stripe")) {
                        Intent stripe_intent = new Intent(VPNAccessPaymentActivity.this, Stripe_Pay_Activity.class);
                        stripe_intent.putExtra("PayType", "VPN");
                        stripe_intent.putExtra("VPN_State", str_vpn_state);
                        startActivityForResult(stripe_intent, 103);
                    } else if (Constant.PAYTYPE.equalsIgnoreCase("Paypal")) {
                        Intent paypal_intent = new Intent(VPNAccessPaymentActivity.this, PayPal_Pay_Activity.class);
                        paypal_intent.putExtra("PayType", "VPN");
                        paypal_intent.putExtra("VPN_State", str_vpn_state);
                        startActivityForResult(paypal_intent, 103);
                    }
                } else {
                    if ("launch".equalsIgnoreCase(str_vpn_state)) {
                        startActivity(new Intent(VPNAccessPaymentActivity.this, HomeActivity.class));
                    }
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radioButton:
                isCheckedVPN = true;
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        localBroadcastManager.unregisterReceiver(vpnPaidReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Mirrors PayPal_Pay_Activity: in the launch flow, back opens the exit alert instead of
        // closing.
        if ("launch".equalsIgnoreCase(str_vpn_state)) {
            Utils.showExitAlert(this);
        } else {
            super.onBackPressed();
        }
    }
}
