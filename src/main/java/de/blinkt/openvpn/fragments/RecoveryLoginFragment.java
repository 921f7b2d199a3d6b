/*
 * Shows a dialog where the user enters an email address so that their login details are sent to
 * it. The field starts with the address held in Utils, or with the one last saved in shared
 * preferences if that is empty. A valid address is stored in Utils.EMAIL_ADDRESS;
 * RecoveryLoginDetail then posts it with device identifiers to the server and reports the JSON
 * reply in an alert on the main thread. On success the address is saved to preferences for the
 * next time.
 */
package de.blinkt.openvpn.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RecoveryLoginFragment extends DialogFragment {

    Dialog pDialog;
    public EditText mEdtEmail, mEdtPassword;
    public Button mBtnRequest;
    public LinearLayout mLayoutLogin;

    public ProgressDialog pg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        pg = new ProgressDialog(getActivity());
        pDialog = new Dialog(getActivity());
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.fragment_recovery_login);

        mEdtEmail = (EditText) pDialog.findViewById(R.id.trial_email_edittext);
        mBtnRequest = (Button) pDialog.findViewById(R.id.trial_request_button);


        mEdtEmail.setText(Utils.EMAIL_ADDRESS);
        if(Utils.EMAIL_ADDRESS.isEmpty()) {
            // This value is saved under the key "Email" by onPostExecute after a successful
            // request.
            SharedPreferences pref = getActivity().getSharedPreferences(MainActivity.PREF   , Context.MODE_PRIVATE);
            mEdtEmail.setText(pref.getString("Email", ""));
        }
        mBtnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isValidEmailAddress(mEdtEmail.getText().toString())) {
                    // Must happen before the task is built, because its constructor copies
                    // Utils.EMAIL_ADDRESS.
                    Utils.EMAIL_ADDRESS = mEdtEmail.getText().toString();
                    new RecoveryLoginDetail().execute();
                }else {
                    Toast.makeText(getActivity(), "Please enter your valid email", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return pDialog;
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        String emailRegEx;
        Pattern pattern;
        // Regex for a valid email address
        emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$";
        // Compare the regex with the email address
        pattern = Pattern.compile(emailRegEx);
        Matcher matcher = pattern.matcher(emailAddress);
        if (!matcher.find()) {
            return false;
        }
        return true;
    }

    public class RecoveryLoginDetail extends AsyncTask<String, String, String> {
        /**
         * Copied at construction, so a later change to Utils.EMAIL_ADDRESS does not alter the
         * address this request sends or reports.
         */
        String Emailaddress = "";
        /**
         * Shadows the fragment's pg field; this task shows and dismisses its own dialog.
         */
        ProgressDialog pg;

        public RecoveryLoginDetail() {
            // Built from getActivity(), so the task is created while the fragment is attached, as
            // the button click does.
            this.pg = new ProgressDialog(getActivity());
            this.Emailaddress = Utils.EMAIL_ADDRESS;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Getting data...");
            pg.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if the request throws an IOException; the empty string then makes the
            // JSON parse in onPostExecute fail, so the user sees the "User does not exist." alert.
            String requestResult = "";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "viewVPN.php");

                //Post Data
                BasicNameValuePair pairEmail = new BasicNameValuePair("EmailAddress", String.valueOf(Emailaddress));
                BasicNameValuePair pairMac = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
                BasicNameValuePair pairDevice = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));
                BasicNameValuePair pairClient = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));

                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                nameValuePairList.add(pairEmail);
                nameValuePairList.add(pairMac);
                nameValuePairList.add(pairDevice);
                nameValuePairList.add(pairClient);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairList));

                // The body is read whatever the HTTP status, and its text alone decides the
                // outcome.
                HttpResponse response = httpclient.execute(httppost);
                requestResult = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return requestResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the activity check, so the progress dialog closes even when no
            // result will be shown.
            pg.dismiss();
            // Once this dialog is dismissed there is no activity to show the answer in.
            if (getActivity() == null) return;
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing "status" key makes getString throw, which lands in the catch block
                // below.
                String status = jsonObject.getString("status");
                String message = "";
                if (status.equals("success")) {
                    message = "Your login information has been sent to " + Emailaddress;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Closes both the alert and, if it is still present, this fragment's
                            // own dialog.
                            dialogInterface.dismiss();
                            if (getDialog() != null)
                                getDialog().dismiss();
                        }
                    });
                    builder.show();
                    // save Email address to pref

                    SharedPreferences pref = getActivity().getSharedPreferences(MainActivity.PREF   , Context.MODE_PRIVATE);
                    // commit writes synchronously on the main thread and returns whether it
                    // succeeded; that result is ignored here.
                    pref.edit().putString("Email", Emailaddress).commit();


                } else {
                    message = "User does not exist.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            if (getDialog() != null)
                                getDialog().dismiss();
                        }
                    });
                    builder.show();
                }

            } catch (Exception e) {
                // Any parse or lookup failure, including an empty reply, is reported the same way
                // as an unknown user.
                String message = "User does not exist.";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (getDialog() != null)
                            getDialog().dismiss();
                    }
                });
                builder.show();
            }

        }
    }
}
