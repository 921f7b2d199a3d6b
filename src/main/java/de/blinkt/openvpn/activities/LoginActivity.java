/*
 * Presents a login screen that posts the entered username and password to a server script, saves
 * them according to the stay-logged-in box, and opens MainActivity when the reply reports success.
 * onCreate inflates the layout, and onInitUI sizes each widget from Utils.DEVICE_HEIGHT, restores
 * saved fields from the PREF preferences and wires the buttons. The login button runs
 * LoginService: onPreExecute copies the fields and opens the shared progress dialog pg,
 * doInBackground makes the HTTP POST, and onPostExecute parses the JSON reply. The cancel button,
 * after a Yes in a confirm dialog, runs CancelVPNSubscription, which posts device identifiers and
 * clears the saved credentials on a "Cancelled" reply.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.fragments.RecoveryLoginFragment;
import de.blinkt.openvpn.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Login screen activity; between calls it keeps only the view references below and the pg dialog
 * used by LoginService.
 */
public class LoginActivity extends BaseActivity{
	
	/**
	 * Name of the SharedPreferences file that holds the Username, Password and IsStayLogin keys,
	 * which onInitUI reads and which are written after a login or a cancellation.
	 */
	public static String PREF = "user";
	
	/**
	 * Progress dialog for login only; startProgress creates it and finishProgress closes it, so
	 * finishProgress needs startProgress to have run first or pg is null. CancelVPNSubscription
	 * keeps its own dialog instead.
	 */
	private ProgressDialog pg;
	
	private TextView mTxtTitle;
	private TextView mTxtBar;
	private EditText mTxtUsername;
	private EditText mTxtPassword;
	private CheckBox mCheckStay;
	private ImageButton mBtnLogin;
	private Button mBtnRecovery;
	private Button mBtnPolicy;
	private Button mBtnTerms;
	private Button mBtnCancel;
	private LinearLayout mLayoutUsername;
	private LinearLayout mLayoutPassword;
	private LinearLayout mLayoutRecovery;
	private LinearLayout mLayoutTerms;
	private ImageView mImgUsername;
	private ImageView mImgPassword;
	private LinearLayout mLayoutBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requesting no title must happen before setContentView or Android throws; tablets and
		// larger are also locked to landscape before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Utils.isLargeThanTablet(LoginActivity.this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.activity_login);
		
		onInitUI();
		
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Looks up the views, scales sizes from the device height in pixels, restores saved fields and
	 * attaches click handlers; it needs setContentView to have run, since every view comes from
	 * activity_login.
	 */
	private void onInitUI(){
		mTxtTitle = (TextView) findViewById(R.id.textview_title);
		mTxtUsername = (EditText) findViewById(R.id.edittext_username);
		mTxtPassword = (EditText) findViewById(R.id.edittext_password);
		mCheckStay = (CheckBox) findViewById(R.id.checkbox_stay);
		mBtnLogin = (ImageButton) findViewById(R.id.btn_login);
		mBtnRecovery = (Button) findViewById(R.id.btn_recovery);
		mBtnPolicy = (Button) findViewById(R.id.btn_policy);
		mBtnTerms = (Button) findViewById(R.id.btn_terms);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mLayoutUsername = (LinearLayout) findViewById(R.id.linearlayout_username);
		mLayoutPassword = (LinearLayout) findViewById(R.id.linearlayout_password);
		mLayoutRecovery = (LinearLayout) findViewById(R.id.linearlayout_recovery);
		mLayoutTerms = (LinearLayout) findViewById(R.id.linearlayout_terms);
		mImgUsername = (ImageView) findViewById(R.id.imageview_username);
		mImgPassword = (ImageView) findViewById(R.id.imageview_password);
		mLayoutBottom = (LinearLayout) findViewById(R.id.linearlayout_bottom);
		mTxtBar = (TextView) findViewById(R.id.textview_bar);
		
		LinearLayout.LayoutParams txtTitleParams = (LinearLayout.LayoutParams) mTxtTitle.getLayoutParams();
		// Every size here uses integer division of the device height; with a height of 1200 the
		// title gets a 40 px top margin and 40 px text.
		txtTitleParams.topMargin = Utils.DEVICE_HEIGHT/30;
		mTxtTitle.setLayoutParams(txtTitleParams);
		mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/30);
		
		LinearLayout.LayoutParams imgUsernameParams = (LinearLayout.LayoutParams) mImgUsername.getLayoutParams();
		imgUsernameParams.height = Utils.DEVICE_HEIGHT/15;
		// Width keeps a 90:99 ratio and is evaluated left to right, so a height of 1200 gives an
		// icon 80 px high and 80*90/99 = 72 px wide.
		imgUsernameParams.width = Utils.DEVICE_HEIGHT/15 * 90 / 99 ;
		mImgUsername.setLayoutParams(imgUsernameParams);
		
		LinearLayout.LayoutParams imgPasswordParams = (LinearLayout.LayoutParams) mImgPassword.getLayoutParams();
		imgPasswordParams.height = Utils.DEVICE_HEIGHT/15;
		imgPasswordParams.width = Utils.DEVICE_HEIGHT/15 * 90 / 99 ;
		mImgPassword.setLayoutParams(imgPasswordParams);
		
		// On large screens the username row is fixed to height/2.2, e.g. 1200/2.2 = 545 px after
		// the int cast; otherwise it keeps its layout width.
		if (Utils.isLargeThanTablet(LoginActivity.this)){
			LinearLayout.LayoutParams layoutUsernameParams = (LinearLayout.LayoutParams) mLayoutUsername.getLayoutParams();
			layoutUsernameParams.width = (int) (Utils.DEVICE_HEIGHT/2.2);
			mLayoutUsername.setLayoutParams(layoutUsernameParams);
		}
		
		LinearLayout.LayoutParams layoutPasswordParams = (LinearLayout.LayoutParams) mLayoutPassword.getLayoutParams();
		// Same width rule as the username row, plus a top margin of height/50, which is 24 px at
		// 1200.
		if (Utils.isLargeThanTablet(LoginActivity.this)){
			layoutPasswordParams.width = (int) (Utils.DEVICE_HEIGHT/2.2);
		}
		layoutPasswordParams.topMargin = Utils.DEVICE_HEIGHT/50;
		mLayoutPassword.setLayoutParams(layoutPasswordParams);
		
		LinearLayout.LayoutParams checkStayParams = (LinearLayout.LayoutParams) mCheckStay.getLayoutParams();
		checkStayParams.topMargin = Utils.DEVICE_HEIGHT/50;
		mCheckStay.setLayoutParams(checkStayParams);
		
		LinearLayout.LayoutParams btnLoginParams = (LinearLayout.LayoutParams) mBtnLogin.getLayoutParams();
		btnLoginParams.height = Utils.DEVICE_HEIGHT/10;
		// The login image keeps a 307:111 ratio: a 1200 px screen gives height 120 and width
		// 120*307/111 = 331 px after truncation.
		btnLoginParams.width = (Utils.DEVICE_HEIGHT/10) * 307 / 111;
		btnLoginParams.topMargin = Utils.DEVICE_HEIGHT/10;
		mBtnLogin.setLayoutParams(btnLoginParams);
		
		LinearLayout.LayoutParams layoutBottomParams = (LinearLayout.LayoutParams) mLayoutBottom.getLayoutParams();
		layoutBottomParams.topMargin = Utils.DEVICE_HEIGHT/10;
		mLayoutBottom.setLayoutParams(layoutBottomParams);
		// Large screens lay the bottom links out in one row and make mTxtBar visible.
		if (Utils.isLargeThanTablet(LoginActivity.this)){
			mLayoutBottom.setOrientation(LinearLayout.HORIZONTAL);
			mTxtBar.setVisibility(View.VISIBLE);
		}
		
		// Field text uses height/35 (34 px at 1200) and the link buttons use height/48 (25 px).
		mTxtUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/35);
		mTxtPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/35);
		mCheckStay.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/35);
		mBtnRecovery.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/48);
		mBtnPolicy.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/48);
		mBtnTerms.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/48);
		mBtnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/48);
		
		// Missing keys give empty fields. A stored password is non-empty only if a previous login
		// saved it with the stay box checked, because every other write sets it to "".
		mTxtUsername.setText(getSharedPreferences(PREF, MODE_PRIVATE).getString("Username", ""));
		mTxtPassword.setText(getSharedPreferences(PREF, MODE_PRIVATE).getString("Password", ""));
		
		// The checkbox follows the saved IsStayLogin flag, which defaults to false.
		if (getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("IsStayLogin", false)){
			mCheckStay.setChecked(true);
			getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean("IsStayLogin", true).apply();
		}
		
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation runs first, so no request is sent with an empty field; each click
				// starts a new task instance because an AsyncTask can execute only once.
				if (isValidate()) new LoginService().execute();
			}
		});
		
		mBtnRecovery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any earlier dialog tagged dialog2 is removed in the same transaction, so only
				// one recovery dialog shows; adding to the back stack lets Back pop it, and show
				// commits the transaction.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
		        Fragment prev = getFragmentManager().findFragmentByTag("dialog2");
		        if (prev != null) {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        
		        DialogFragment newFragment = new RecoveryLoginFragment();
		        newFragment.show(ft, "dialog2");
			}
		});
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle("Confirm");
				builder.setMessage("Would you like to cancel your subscription for Example VPN?");
				
				builder.setCancelable(true);
				// Only Yes starts CancelVPNSubscription; No, or a tap outside the dialog (it is
				// cancelable), just closes it.
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new CancelVPNSubscription().execute();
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
		});
		
		mBtnPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tries an external viewer first; if no app handles ACTION_VIEW, the
				// ActivityNotFoundException falls back to WebActivity, which gets the address
				// through its static loadUrl field, set before startActivity.
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy/"));
		    		startActivity(intent);
		    	}catch (ActivityNotFoundException e) {
		    		Intent intent = new Intent(LoginActivity.this, WebActivity.class);
		        	WebActivity.loadUrl = "https://www.vendor.example/privacy-policy/";
			        startActivity(intent);
		    	}
			}
		});
		
		mBtnTerms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same fallback as the policy button, with the terms page address.
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms-conditions-use/"));
		    		startActivity(intent);
		    	}catch (ActivityNotFoundException e) {
		    		Intent intent = new Intent(LoginActivity.this, WebActivity.class);
		        	WebActivity.loadUrl = "https://www.vendor.example/terms-conditions-use/";
			        startActivity(intent);
		    	}
			}
		});
	}
	
	/**
	 * Returns false and shows one toast for the first empty field, checking username before
	 * password; only emptiness is tested, so a field of spaces passes.
	 */
	private boolean isValidate(){
		if (mTxtUsername.getText().toString().isEmpty()){
			Toast.makeText(LoginActivity.this, "Please enter username.", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mTxtPassword.getText().toString().isEmpty()){
			Toast.makeText(LoginActivity.this, "Please enter password.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Non-cancelable, so Back cannot dismiss it; it stays until finishProgress is called.
	 */
	private void startProgress(){
		pg = new ProgressDialog(this);
		pg.setMessage("Logging in...");
		pg.setCancelable(false);
		pg.show();
	}
	private void finishProgress(){
		pg.dismiss();
	}
	
	/**
	 * Shows message as a short toast.
	 */
	private void handleError(String message){
		Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows str in a non-cancelable dialog titled Test with a single Ok button.
	 */
	private void showTestAlert(String str){
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("Test");
		builder.setMessage(str);
		
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	
	/**
	 * Posts MacAddress, DeviceID and Client from Utils as a form to cancelVPN.php and acts on the
	 * plain-text reply; its String arguments are not read.
	 */
	public class CancelVPNSubscription extends AsyncTask<String, String, String> {
		
		/**
		 * Created along with the task, separate from the activity's pg field, so the two dialogs
		 * do not share state.
		 */
		ProgressDialog pg = new ProgressDialog(LoginActivity.this);
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Cancelling subscription...");
            pg.show();
        }
		
		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "cancelVPN.php");
			NameValuePair macaddress = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
			NameValuePair deviceId = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));
			NameValuePair client = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));
			
			// result stays null when the request throws IOException, and onPostExecute reports
			// that as a retry message.
			String result = null;
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(macaddress);
				nameValuePairs.add(deviceId);
				nameValuePairs.add(client);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
			pg.dismiss();
            // Three outcomes: null means the request failed. Exactly "Cancelled" (case-sensitive)
            // shows that text, clears the saved credentials and stay flag so the next start shows
            // empty fields, and closes the activity. Any other body is treated as having no
            // subscription and also closes the activity, without clearing anything.
            if (result == null){
            	Toast.makeText(LoginActivity.this, "Sorry, please try again later.", Toast.LENGTH_LONG).show();
            }else if (result.equals("Cancelled")){
            	Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();
            	
        		getSharedPreferences(PREF, MODE_PRIVATE).edit()
            		.putString("Username", "")
            		.putString("Password", "")
            		.putBoolean("IsStayLogin", false).apply();
            	finish();
            }else{
            	Toast.makeText(LoginActivity.this, "You don't have subscription for VPN", Toast.LENGTH_LONG).show();
            	finish();
            }
        }
	}
	
	public class LoginService extends AsyncTask<String, Void, String> {
		
		/**
		 * Copied from the fields on the UI thread in onPreExecute, so doInBackground does not
		 * touch views.
		 */
		String Username = "";
		String Password = "";

		@Override
        protected void onPreExecute() {
            Username = mTxtUsername.getText().toString();
            Password = mTxtPassword.getText().toString();
            
            startProgress();
        }
		
		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpclient = new DefaultHttpClient();
			// Sends Username, Password and Client as a URL-encoded form body to checkVPN.php and
			// returns the reply body as a string.
			HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "checkVPN.php");
			NameValuePair username = new BasicNameValuePair("Username", Username);
			NameValuePair password = new BasicNameValuePair("Password", Password);
			NameValuePair client = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));
			// result starts empty rather than null, so after an IOException onPostExecute receives
			// an empty string.
			String result = "";
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(username);
				nameValuePairs.add(password);
				nameValuePairs.add(client);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());
				finishProgress();
			} catch (IOException e) {
				e.printStackTrace();
				// the progress dialog is not cancelable, so close it on failure too
				finishProgress();
			}
			
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
			try{
				// Expects a JSON object with a status string. An empty or non-JSON reply, or one
				// without status, throws and shows the Error dialog in the catch; any status other
				// than exactly success shows the incorrect-credentials toast.
				JSONObject json = new JSONObject(result);
	            String status = json.getString("status");
	            
	            if (status.equals("success")){
	            	// On success the username is always saved. The password and IsStayLogin true
	            	// are kept only when the stay box is checked; otherwise the password is
	            	// blanked and the flag cleared. This decides what onInitUI restores next time.
	            	if(mCheckStay.isChecked()){
	            		getSharedPreferences(PREF, MODE_PRIVATE).edit()
		            		.putString("Username", Username)
		            		.putString("Password", Password)
		            		.putBoolean("IsStayLogin", true).apply();
	            	}else{
	            		getSharedPreferences(PREF, MODE_PRIVATE).edit()
		            		.putString("Username", Username)
		            		.putString("Password", "")
		            		.putBoolean("IsStayLogin", false).apply();
	            	}
	            	// MainActivity is started and this activity finished, so Back from
	            	// MainActivity does not return to the login screen.
	            	Intent i = new Intent(LoginActivity.this, MainActivity.class);
	            	startActivity(i);
	            	
	            	finish();
	            }else{
	            	handleError("Username and Password are incorrect.");
	            }
				
			}catch (Exception e) {
				// Non-cancelable error dialog that only closes, leaving the user on the login
				// screen to retry.
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle("Error");
				builder.setMessage("Sorry, please try again later.");
				
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
        }
	}

}
