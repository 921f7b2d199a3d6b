/*
 * Runs the main VPN screen: it imports seven bundled OpenVPN client configs from the app's raw
 * resources, lists them in a server spinner, and starts or stops the tunnel for the chosen
 * profile. Each import runs as an AsyncTask and appends to two parallel lists, one of display
 * names and one of profiles. A task's completion fills the spinner only once both lists hold eight
 * entries. Choosing a server re-saves it through ProfileManager and stores its UUID in the "user"
 * preferences, which onCreate reads back when a tunnel is already up. Connection state arrives
 * through VpnStatus listeners, which set the status text and progress bar, while disconnecting
 * goes through the OpenVPNService binding held between onResume and onPause.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConfigParser.ConfigParseError;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.AppsDialogFragment;
import de.blinkt.openvpn.fragments.Utils.FileType;
import de.blinkt.openvpn.utils.SharePrefUtil;
import de.blinkt.openvpn.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Registers itself as the click handler for the four bottom buttons and as a VpnStatus state and
 * byte-count listener.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, VpnStatus.StateListener, VpnStatus.ByteCountListener {
  /**
   * Country keys double as import names, profile names and spinner labels; UK is the exception,
   * since its spinner label is "United Kingdom" while its profile keeps this key.
   */
  private static final String UK = "UnitedKingdom";
  private static final String USA = "America";
  private static final String Canada = "Canada";
  private static final String Germany = "Germany";
  private static final String Singapore = "Singapore";
  private static final String Holland = "Holland";
  private static final String India = "India";
  /**
   * The profile that Connect will launch; it is static, so it is shared by every instance of this
   * screen, and the import and selection code both overwrite it.
   */
  public static VpnProfile mVpnProfile;
  /**
   * Name of the SharedPreferences file that holds the UUID of the last saved profile under the key
   * "UUID".
   */
  public static String PREF = "user";
  private AsyncTask<Void, Void, Integer> mImportTask;
  private IOpenVPNServiceInternal mService;
  private String mLastStatusMessage;
  private String client_ovpn_path;
  LinearLayout mLayoutServer;
  ImageView mImgServer;
  ImageView mImgArrow;
  ImageView mImgLogo;
  LinearLayout mLayoutLogo;
  Spinner mSpinnerServer;
  TextView mTxtStatus;
  ProgressBar mProgressBarStatus;
  ImageButton mBtnConnect;
  ImageButton mBtnCancel;
  ImageButton mBtnApps;
  ImageButton mBtnExit;
  TextView mTxtLogin;
  TextView mTxtApps;
  TextView mTxtExit;
  RelativeLayout mLayoutBottom;
  RelativeLayout mLayoutMain;
    private transient List<String> mPathsegments;
  private String mEmbeddedPwFile;
  private ServerListAdapter adapter;
  /**
   * Holds the internal service interface only while bound; mService stays null before
   * onServiceConnected and after a disconnect, and disconnectVPN checks for that.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = IOpenVPNServiceInternal.Stub.asInterface(service);
    }

    public void onServiceDisconnected(ComponentName arg0) {
      mService = null;
    }
  };
  /**
   * Index i of this list and of mCountryList describe the same server, with index 0 being the
   * "Choose server" placeholder; the spinner position is used directly as an index here.
   */
  private ArrayList<VpnProfile> mProfileList = new ArrayList<>();
  private List<String> mCountryList = new ArrayList<>();
  private String mAliasName = null;
  /**
   * Filled only when a running tunnel is found at startup, from the stored "UUID" preference.
   */
  private String mProfileUUID = "";

  /**
   * Builds the screen, seeds both lists with the placeholder and starts the seven imports, then
   * shows a connected or disconnected state depending on whether a tunnel is already running.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A diagonal of 6.5 inches or more counts as a tablet and is locked to landscape; anything
    // smaller is locked to portrait.
    if(Utils.getDiagonalInches(this) >= 6.5) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.activity_main);
    initUI();
    // Copies the device identifiers and client value held in Utils into SharedPreferences via
    // SharePrefUtil.
    SharePrefUtil.saveString(this, "Mac_Address", Utils.MAC_ADDRESS);
    SharePrefUtil.saveString(this, "DeviceID", Utils.DEVICE_ID);
    SharePrefUtil.saveString(this, "Client", Utils.CLIENT);
    client_ovpn_path="android.resource://" + getApplicationContext().getPackageName()+"/raw/";
    // When a tunnel is already up, the current profile is looked up by the UUID saved in
    // saveProfile, and the spinner is later locked on it.
    if(VpnStatus.isVPNActive()){
      mVpnProfile = ProfileManager.get(this,mProfileUUID = getSharedPreferences(PREF,Context.MODE_PRIVATE).getString("UUID",""));
      onChangeUIStatus(true);
      // The list is always empty for a new instance, so the imports run on every creation; the
      // last connected profile is removed first so the reimported copies take its place.
      if(mProfileList.size() == 0){
        VpnProfile lastConnectedProfile = ProfileManager.getLastConnectedProfile(this);
        if(lastConnectedProfile != null) removeProfile(lastConnectedProfile);
        // The placeholder goes in first so it sits at index 0 of both lists before any import
        // appends.
        mCountryList.add("Choose server");
        mProfileList.add(new VpnProfile("Choose server"));
        startImportTask(Uri.parse(client_ovpn_path + "usa_clients"), USA);
        startImportTask(Uri.parse(client_ovpn_path + "canada_clients"), Canada);
        startImportTask(Uri.parse(client_ovpn_path + "germany_clients"), Germany);
        startImportTask(Uri.parse(client_ovpn_path + "uk_clients"), UK);
        startImportTask(Uri.parse(client_ovpn_path + "singapore_clients"), Singapore);
        startImportTask(Uri.parse(client_ovpn_path + "holland_clients"), Holland);
        startImportTask(Uri.parse(client_ovpn_path + "india_clients"), India);
      }
    }else{
      if(mProfileList.size() == 0){
        VpnProfile lastConnectedProfile = ProfileManager.getLastConnectedProfile(this);
        if(lastConnectedProfile != null) removeProfile(lastConnectedProfile);
        mCountryList.add("Choose server");
        mProfileList.add(new VpnProfile("Choose server"));
        startImportTask(Uri.parse(client_ovpn_path + "usa_clients"), USA);
        startImportTask(Uri.parse(client_ovpn_path + "canada_clients"), Canada);
        startImportTask(Uri.parse(client_ovpn_path + "germany_clients"), Germany);
        startImportTask(Uri.parse(client_ovpn_path + "uk_clients"), UK);
        startImportTask(Uri.parse(client_ovpn_path + "singapore_clients"), Singapore);
        startImportTask(Uri.parse(client_ovpn_path + "holland_clients"), Holland);
        startImportTask(Uri.parse(client_ovpn_path + "india_clients"), India);
      }
      onChangeUIStatus(false);
    }
    mBtnConnect.setOnClickListener(this);
    mBtnCancel.setOnClickListener(this);
    mBtnApps.setOnClickListener(this);
    mBtnExit.setOnClickListener(this);

    // These listeners are removed in onDestroy; both registrations must stay paired with those
    // removals.
    VpnStatus.addStateListener(this);
    VpnStatus.addByteCountListener(this);
  }

  /**
   * Looks up the views and sizes them as fractions of the device height, so the layout scales with
   * the screen.
   */
  private void initUI(){
    mLayoutServer = (LinearLayout) findViewById(R.id.linealayout_server);
    mImgServer = (ImageView) findViewById(R.id.imageview_server);
    mImgLogo = (ImageView) findViewById(R.id.imageview_logo);
    mLayoutLogo = (LinearLayout) findViewById(R.id.linealayout_logo);
    mSpinnerServer = (Spinner) findViewById(R.id.spinner_server);
    mTxtStatus = (TextView) findViewById(R.id.textview_status);
    mProgressBarStatus = (ProgressBar) findViewById(R.id.progressbar_status);
    // Seven matches the largest progress value updateState sets, which is the value for
    // "Connected".
    mProgressBarStatus.setMax(7);
    mBtnConnect = (ImageButton) findViewById(R.id.btn_connect);
    mBtnCancel = (ImageButton) findViewById(R.id.btn_sub_cancel);
    mBtnApps = (ImageButton) findViewById(R.id.btn_apps);
    mBtnExit = (ImageButton) findViewById(R.id.btn_exit);
    mBtnConnect.setScaleType(ImageView.ScaleType.FIT_XY);
    mBtnCancel.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mBtnApps.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mBtnExit.setScaleType(ImageView.ScaleType.FIT_CENTER);

    mTxtLogin = (TextView) findViewById(R.id.textview_login);
    mTxtApps = (TextView) findViewById(R.id.textview_apps);
    mTxtExit = (TextView) findViewById(R.id.textview_exit);
    mLayoutBottom = (RelativeLayout) findViewById(R.id.relativelayout_bottom);
    mLayoutMain = (RelativeLayout) findViewById(R.id.relativelayout_main);
    mImgArrow = (ImageView) findViewById(R.id.imageview_array);
    // On tablets the main and bottom panels get half the device height as their width, keeping
    // them narrow in landscape.
    if(Utils.getDiagonalInches(this) >= 6.5) {
      mLayoutMain.getLayoutParams().width = Utils.DEVICE_HEIGHT / 2;
      mLayoutMain.requestLayout();
      mLayoutBottom.getLayoutParams().width = Utils.DEVICE_HEIGHT / 2;
      mLayoutBottom.requestLayout();
    }



    RelativeLayout.LayoutParams layoutServerParams = (RelativeLayout.LayoutParams) mLayoutServer.getLayoutParams();
    // With a device height of 1920 px this gives a 96 px server row with a 64 px top margin.
    layoutServerParams.height = Utils.DEVICE_HEIGHT / 20;
    layoutServerParams.topMargin = Utils.DEVICE_HEIGHT / 30;
    mLayoutServer.setLayoutParams(layoutServerParams);
    RelativeLayout.LayoutParams imgArrowParams = (RelativeLayout.LayoutParams) mImgArrow.getLayoutParams();
    imgArrowParams.height = Utils.DEVICE_HEIGHT / 20;
    imgArrowParams.width = Utils.DEVICE_HEIGHT / 20;
    mImgArrow.setLayoutParams(imgArrowParams);

    RelativeLayout.LayoutParams layoutLogoParams = (RelativeLayout.LayoutParams) mLayoutLogo.getLayoutParams();
    layoutLogoParams.height = Utils.DEVICE_HEIGHT*4 / 15;
    layoutLogoParams.topMargin = Utils.DEVICE_HEIGHT / 15;
    mLayoutLogo.setLayoutParams(layoutLogoParams);

    RelativeLayout.LayoutParams txtStatusParams = (RelativeLayout.LayoutParams) mTxtStatus.getLayoutParams();
    txtStatusParams.topMargin = Utils.DEVICE_HEIGHT / 15;
    mTxtStatus.setLayoutParams(txtStatusParams);
    mTxtStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utils.DEVICE_HEIGHT / 35);

    RelativeLayout.LayoutParams progressStatusParams = (RelativeLayout.LayoutParams) mProgressBarStatus.getLayoutParams();
    progressStatusParams.topMargin = Utils.DEVICE_HEIGHT / 40;
    mProgressBarStatus.setLayoutParams(progressStatusParams);

    RelativeLayout.LayoutParams connectBtnParams = (RelativeLayout.LayoutParams) mBtnConnect.getLayoutParams();
    connectBtnParams.height = Utils.DEVICE_HEIGHT / 11;
    // The button keeps a 2.7:1 width-to-height ratio; with a height of 1920 px it is 174 px high
    // and (int)(1920*2.7/11) = 471 px wide.
    connectBtnParams.width = (int)(Utils.DEVICE_HEIGHT*2.7 / 11);
    connectBtnParams.topMargin = Utils.DEVICE_HEIGHT / 40;
    mBtnConnect.setLayoutParams(connectBtnParams);

    mBtnCancel.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;
    mBtnApps.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;
    mBtnExit.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;
    mBtnCancel.requestLayout();
    mBtnApps.requestLayout();
    mBtnExit.requestLayout();
    mTxtLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utils.DEVICE_HEIGHT / 45);
    mTxtApps.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utils.DEVICE_HEIGHT / 45);
    mTxtExit.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utils.DEVICE_HEIGHT / 45);
  }
  /**
   * Binds with the START_SERVICE action so OpenVPNService hands back its internal control binder;
   * this is paired with the unbind in onPause.
   */
  @Override protected void onResume() {
    super.onResume();
    Intent intent = new Intent(this, OpenVPNService.class);
    intent.setAction(OpenVPNService.START_SERVICE);
    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  @Override protected void onPause() {
    super.onPause();
    // Unbinding here matches the bind in onResume, so the binding exists only while the screen is
    // in the foreground.
    unbindService(mConnection);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Stops VpnStatus from calling back into a destroyed activity.
    VpnStatus.removeStateListener(this);
    VpnStatus.removeByteCountListener(this);
  }

  /**
   * Maps the OpenVPN state string to a label and a progress value in two passes, first to an index
   * from 0 to 14 and then from that index to the text and the bar position; the UI work is posted
   * to the main thread because callers may be on other threads.
   */
  @Override public void updateState(final String state, String logmessage, int localizedResId,
      ConnectionStatus level) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        mLastStatusMessage = VpnStatus.getLastCleanLogMessage(MainActivity.this);
        // A state not matched below keeps index 7, so it shows "Disconnected" with an empty bar.
        int status = 7;
        String statusText;
        switch (state) {
          case "CONNECTING":
            status = 0;
            break;
          case "WAIT":
            status = 1;
            break;
          case "AUTH":
            status = 2;
            break;
          case "GET_CONFIG":
            status = 3;
            break;
          case "ASSIGN_IP":
            status = 4;
            break;
          case "ADD_ROUTES":
            status = 5;
            break;
          case "CONNECTED":
            status = 6;
            break;
          case "DISCONNECTED":
            status = 7;
            break;
          case "RECONNECTING":
            status = 8;
            break;
          case "EXITING":
            status = 9;
            break;
          case "RESOLVE":
            status = 10;
            break;
          case "TCP_CONNECT":
            status = 11;
            break;
          case "CONNECTRETRY":
            status = 12;
            break;
          case "NOPROCESS":
            status = 13;
            break;
          case "USER_VPN_PERMISSION_CANCELLED":
            status = 14;
            break;
        }

        // Turns the index into the bar value shown; for example "AUTH" gives index 2, the text
        // "Authenticating..." and progress 3 of 7, while "CONNECTED" gives index 6 and a full bar
        // of 7.
        switch (status) {
          case 0:
            statusText = "Connecting...";
            status = 1;
            break;
          case 1:
            statusText = "Waiting for server reply";
            status = 2;
            break;
          case 2:
            statusText = "Authenticating...";
            status = 3;
            break;
          case 3:
            statusText = "Getting configuration...";
            status = 4;
            break;
          case 4:
            statusText = "Assigning ip address...";
            status = 5;
            break;
          case 5:
            statusText = "Adding routes...";
            status = 6;
            break;
          case 6:
            statusText = "Connected";
            status = 7;
            break;
          case 7:
            statusText = "Disconnected";
            status = 0;
            break;
          case 8:
            statusText = "Reconnecting...";
            status = 1;
            break;
          case 9:
            statusText = "Exiting...";
            status = 5;
            break;
          case 10:
            statusText = "Resolving...";
            status = 3;
            break;
          case 11:
            statusText = "Connecting...";
            status = 1;
            break;
          case 12:
            statusText = "Waiting...";
            status = 0;
            break;
          case 13:
            statusText = "Disconnected";
            status = 0;
            // The tunnel process is gone, so the buttons, logo and spinner go back to the
            // disconnected state as well as the text.
            onChangeUIStatus(false);
            break;
          case 14:
            statusText = "Disconnected";
            status = 0;
            onChangeUIStatus(false);
            break;
          default:
            statusText = "Disconnected";
            status = 0;
            break;
        }

        Log.e(statusText, "--------->" + status);
        mTxtStatus.setText(statusText);
        // The same value is written to the log, tagged with the status text.
        mProgressBarStatus.setProgress(status);
       }
    });
  }

  /**
   * Receives traffic totals and deltas from VpnStatus.
   */
  @Override public void updateByteCount(long in, long out, long diffIn, long diffOut) {
    Resources res = getResources();
    // The deltas are divided by OpenVPNManagement.mBytecountInterval to turn them into a rate over
    // the reporting interval before they are formatted.
    String byteIn = String.format(getString(R.string.statusline_bytecount),
        OpenVPNService.humanReadableByteCount(in, false, res),
        OpenVPNService.humanReadableByteCount(diffIn / OpenVPNManagement.mBytecountInterval, true, res),
        OpenVPNService.humanReadableByteCount(out, false, res),
        OpenVPNService.humanReadableByteCount(diffOut / OpenVPNManagement.mBytecountInterval, true, res));

    runOnUiThread(new Runnable() {
      @Override public void run() {
      }
    });
  }

  /**
   * Dispatches by comparing the clicked view with each button. Connect toggles the tunnel, Cancel
   * only disconnects a running one, Exit finishes the activity and Apps opens the apps dialog.
   */
  @Override public void onClick(View v) {
    if(v == mBtnConnect){
      if(isValid(mVpnProfile)){
        // Fixed strings are written into the profile's username and password fields just before it
        // is launched.
        mVpnProfile.mUsername = "VPN_USERNAME";
        mVpnProfile.mPassword = "VPN_PASSWORD";
        startOrStopVPN(mVpnProfile);
      }
    }else if(v == mBtnCancel){
      // Nothing happens when no tunnel is active.
      if(VpnStatus.isVPNActive()) disconnectVPN();
    }else if(v == mBtnExit){
      finish();
    }else if(v == mBtnApps){
      openDialogFragment();
    }
  }

  /**
   * Rejects a null profile and the "Choose server" placeholder, and shows a toast in either case.
   */
  private boolean isValid(VpnProfile profile){
      if(profile!=null && !profile.mName.equals("Choose server")) return true;
      else {
        Toast.makeText(this,"Please choose a server.",Toast.LENGTH_SHORT).show();
        return false;
      }
  }

  /**
   * Swaps the button and logo images and locks or unlocks the server spinner; it posts to the UI
   * thread because it is called both from onCreate and from status callbacks.
   */
  public void onChangeUIStatus(boolean connected){
    if(connected){
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mBtnConnect.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.button_disconnect));
          mImgLogo.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.ic_home_connected));
          mSpinnerServer.setEnabled(false);
        }
      });
    }else{
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mBtnConnect.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.button_connect));
          mImgLogo.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.ic_home_disconnected));
          mTxtStatus.setText("Disconnected");
          mSpinnerServer.setEnabled(true);
        }
      });
    }
  }

  /**
   * Removes any dialog already shown under the "dialog" tag so only one copy is open; adding to
   * the back stack lets Back undo the transaction, and show commits it.
   */
  private void openDialogFragment(){
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag( "dialog" );
    if( prev != null )
      ft.remove( prev );
    ft.addToBackStack( null );
    // Create and show the dialog.
    DialogFragment alertDialog = new AppsDialogFragment();
    alertDialog.show( ft, "dialog" );
  }
  private ProfileManager getPM() {
    return ProfileManager.getInstance(this);
  }

  /**
   * The profile is saved first so LaunchVPN can find it through the UUID passed in the intent.
   */
  private void startVPN(VpnProfile profile) {
    getPM().saveProfile(this, profile);
    Intent intent = new Intent(this, LaunchVPN.class);
    intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
    intent.setAction(Intent.ACTION_MAIN);
    startActivity(intent);
  }

  /**
   * The profile is marked as disconnected even when no service is bound; the stop request itself
   * needs the binding from onResume.
   */
  private void disconnectVPN(){
    ProfileManager.setConntectedVpnProfileDisconnected(this);
    if(mService!=null){
      try {
        mService.stopVPN(false);
      } catch (RemoteException e) {
        VpnStatus.logException(e);
      }
    }
  }

  /**
   * Chooses between the two actions by whether a tunnel is running, not by the button image; the
   * connected UI is set right away, before any state update arrives.
   */
  private void startOrStopVPN(VpnProfile profile){
    if(VpnStatus.isVPNActive()){
      disconnectVPN();
    }else{
      startVPN(profile);
      onChangeUIStatus(true);
    }
  }

  /**
   * Required by the listener interface; it does nothing here.
   */
  @Override public void setConnectedVPN(String uuid) {
  }

  /**
   * Loads one bundled config off the main thread and then, once the lists are complete, fills and
   * positions the spinner. It uses execute() and so the default serial executor, which runs the
   * imports one at a time in the order they were started.
   */
  private void startImportTask(final Uri data, final String name){
    mImportTask = new AsyncTask<Void, Void, Integer>() {
      private ProgressBar mProgress;

      @Override protected void onPreExecute() {
        mProgress = new ProgressBar(MainActivity.this);
      }

      // Returns -2 only when the resource can't be opened on Android M or newer; otherwise it
      // returns 0. Parse errors are handled inside doImport and don't change the result.
      @Override protected Integer doInBackground(Void... params) {
        try {
          InputStream is = getContentResolver().openInputStream(data);
          doImport(is,name);
        } catch (FileNotFoundException | SecurityException e) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return -2;
          }
        }
        return 0;
      }

      @Override protected void onPostExecute(Integer result) {
        // The spinner is filled once all seven country profiles plus the placeholder are loaded
        if(result == 0 && mProfileList.size() == 8 && mCountryList.size() == 8){
          adapter = new ServerListAdapter(MainActivity.this, mCountryList);
          mSpinnerServer.setAdapter(adapter);
          mSpinnerServer.setOnItemSelectedListener(new ServerOnItemSelectedListener());
          // With no tunnel active, the spinner starts on the USA profile chosen during import, so
          // its first selection report keeps that profile instead of the placeholder.
          if(!VpnStatus.isVPNActive()) mSpinnerServer.setSelection(mProfileList.indexOf(mVpnProfile));
          // With a tunnel running, the row whose name matches the restored profile is selected.
          // The spinner is briefly enabled so the selection can be set, then locked again; this is
          // posted so it runs after the adapter is attached.
          if(VpnStatus.isVPNActive()){
            for(int j=0;j<mProfileList.size();j++){
              if(mVpnProfile.mName.equals(mProfileList.get(j).mName)){
                final int index = j;
                mSpinnerServer.post(new Runnable() {
                  @Override
                  public void run() {
                    mSpinnerServer.setEnabled(true);
                    mSpinnerServer.setSelection(index);
                    mSpinnerServer.setEnabled(false);
                  }
                });
              }
            }
          }
        }
      }
    }.execute();
  }

  /**
   * Parses one config into a VpnProfile named with the country key, inlines its certificate, key,
   * TLS-auth, PKCS12 and CRL references from raw resources, and appends it to both lists together.
   * If the parse or a read fails, neither list grows and mVpnProfile becomes null, which keeps the
   * lists below the eight entries the spinner needs.
   */
  private void doImport (InputStream is, String name) {
    ConfigParser cp = new ConfigParser();
    try (InputStreamReader isr = new InputStreamReader(is)) {
      cp.parseConfig(isr);
      VpnProfile vpnProfile=cp.convertProfile();
      vpnProfile.mName=name;

      String pkcs12Filename=vpnProfile.mPKCS12Filename;

      vpnProfile.mCaFilename = embedFile(vpnProfile.mCaFilename, FileType.CA_CERTIFICATE, false);
      vpnProfile.mClientCertFilename = embedFile(vpnProfile.mClientCertFilename, FileType.CLIENT_CERTIFICATE, false);
      vpnProfile.mClientKeyFilename = embedFile(vpnProfile.mClientKeyFilename, FileType.KEYFILE, false);
      vpnProfile.mTLSAuthFilename = embedFile(vpnProfile.mTLSAuthFilename, FileType.TLS_AUTH_FILE, false);
      vpnProfile.mPKCS12Filename = embedFile(vpnProfile.mPKCS12Filename, FileType.PKCS12, false);
      // For the CRL the last argument is true, so a file that can't be found yields null instead
      // of keeping the reference.
      vpnProfile.mCrlFilename = embedFile(vpnProfile.mCrlFilename, FileType.CRL_FILE, true);
      mEmbeddedPwFile=cp.getAuthUserPassFile();
      mEmbeddedPwFile = embedFile(cp.getAuthUserPassFile(), FileType.USERPW_FILE, false);
      // The USA profile becomes the default selection when no tunnel is running. It is removed and
      // saved again so its UUID is written to preferences.
      if(name.equals(USA)){
        if(!VpnStatus.isVPNActive()){
          mVpnProfile = vpnProfile;
          removeProfile(vpnProfile);
          saveProfile();
        }
        mCountryList.add(USA);
      }else if(name.equals(Canada)){
        mCountryList.add(Canada);
      }else if(name.equals(Germany)){
        mCountryList.add(Germany);
      }else if(name.equals(UK)){
        // The UK entry gets a spaced display label; ServerListAdapter matches this exact text to
        // choose the flag.
        mCountryList.add("United Kingdom");
      }else if(name.equals(Singapore)){
        mCountryList.add(Singapore);
      }else if(name.equals(Holland)){
        mCountryList.add(Holland);
      }else if(name.equals(India)){
        mCountryList.add(India);
      }
      mProfileList.add(vpnProfile);
    } catch (IOException e) {
      Log.e("MainActivity", getString(R.string.error_reading_config_file), e);
      mVpnProfile = null;
      return;
    } catch (ConfigParseError e) {
      Log.e("MainActivity", getString(R.string.error_reading_config_file), e);
      mVpnProfile = null;
      return;
    }
  }

  /**
   * Removes the profile from the ProfileManager singleton, passing this activity as context.
   */
  protected void removeProfile(VpnProfile showProfile) {
    ProfileManager.getInstance(this).removeProfile(this, showProfile);
  }

  /**
   * Registers mVpnProfile with ProfileManager, saves it and the profile list, and records its UUID
   * under "UUID". onCreate reads that key to restore the profile while a tunnel is active.
   */
  private void saveProfile(){
    ProfileManager vpl=ProfileManager.getInstance(this);
    vpl.addProfile(mVpnProfile);
    vpl.saveProfile(this, mVpnProfile);
    vpl.saveProfileList(this);
    SharedPreferences prefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
    prefs.edit().putString("UUID", mVpnProfile.getUUID().toString()).apply();
  }

  /**
   * Replaces a file reference with inline content; for example "ca.crt" has the base name "ca",
   * resolves to raw/ca and comes back as "[[NAME]]ca.crt[[INLINE]]" followed by the file text. A
   * null name gives null, and a name already embedded is returned unchanged.
   */
  private String embedFile(String filename, FileType type, boolean onlyFindFileNoEmbed) {
    if (filename == null) {
      return null;
    }

    // Already embedded, nothing to do
    String[] s = filename.split("\\.");
    // Only the text before the first dot is kept as the name; the text after it is passed on as
    // the extension.
    filename = s[0];
    if (VpnProfile.isEmbedded(filename)) {
      return filename;
    }

    // The reference is looked up as a raw resource of the app, not as a path on storage.
    Uri possibleFile = findFile(filename);
    if (possibleFile == null) {
      return onlyFindFileNoEmbed ? null : filename;
    } else {
      return readFileContent(possibleFile, s[1], false);
    }
  }

  /**
   * Reads the resource fully and prefixes it with the embedded-file markers; it returns null if
   * the read throws. Without base64 the bytes are decoded with the platform default charset.
   */
  String readFileContent(Uri possibleFile, String ext, boolean base64encode) {
    byte[] filedata;
    try {
      filedata = readBytesFromFile(possibleFile);
    } catch (IOException e) {
      return null;
    }

    String data;
    if (base64encode) {
      data = Base64.encodeToString(filedata, Base64.DEFAULT);
    } else {
      data = new String(filedata);
    }

    // The name written into the marker is the part of the URI after "/raw/", plus the extension.
    return "[[NAME]]" + possibleFile.toString().split("/raw/")[1] + "." + ext + "[[INLINE]]" + data;
  }

  /**
   * Copies the stream into memory in 1 KB chunks. An error while reading is caught and whatever
   * was read so far is returned, but a failure to open the stream is thrown to the caller.
   */
  private byte[] readBytesFromFile(Uri possibleFile) throws IOException {
    InputStream inStream = getContentResolver().openInputStream(possibleFile);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];

    try {
      int len;
      while ((len=inStream.read(buffer)) != -1) {
        bos.write(buffer, 0, len);
      }
      bos.close();
      inStream.close();
    } catch (IOException e) {
    }
    return bos.toByteArray();
  }

  /**
   * Searches the file system for a readable file. The candidate directories are built from
   * mPathsegments, the external storage root and "/", and the file name is tried from its shortest
   * tail to its full form against each one.
   */
  private File findFileRaw(String filename) {
    if (filename == null || filename.equals(""))
      return null;

    File sdcard = Environment.getExternalStorageDirectory();

    // Test if the file is absolute...
    File root = new File("/");
    HashSet<File> testDirs = new HashSet<File>();

    int i;
    // Add the context of the external files to search pathes
    for (i = mPathsegments.size() - 1 ; i >= 0; i--) {
      String ppath="";
      for (int j = 0 ; j <= i; j++) {
        ppath += "/" + mPathsegments.get(j);
      }
      // For a prefix like "/primary:dir/file.ovpn", the text after the colon is URL-decoded and
      // its last segment dropped, giving "dir", which is then resolved under external storage.
      if (ppath.indexOf(':')!=-1 && ppath.lastIndexOf('/') > ppath.indexOf(':')) {
        String path = ppath.substring(ppath.indexOf(':') + 1, ppath.length());
        try {
          path = URLDecoder.decode(path,"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        path = path.substring(0, path.lastIndexOf('/'));
        testDirs.add(new File(sdcard,path));


      }
      testDirs.add(new File(ppath));
    }

    testDirs.add(sdcard);
    testDirs.add(root);


    // For "keys/ca.crt" each directory is tried with "ca.crt" first and "keys/ca.crt" second. The
    // first readable match wins, and the directories are visited in HashSet order, which has no
    // set sequence.
    String[] split = filename.split("/");
    for (File rootdir : testDirs) {
      String suffix = "";
      for (i = split.length-1; i >= 0; i--) {
        if (i==split.length-1)
          suffix = split[i];
        else
          suffix = split[i] + "/" + suffix;
        File challenge = new File(rootdir, suffix);
        if (challenge.canRead()) {
          return challenge;
        }
      }
    }
    return null;
  }

  /**
   * Builds the raw resource URI from the part of the name before the first dot, so "ta.key" points
   * at raw/ta.
   */
  private Uri findFile(String filename) {

    return Uri.parse(client_ovpn_path+filename.split("\\.")[0]);
  }

  /**
   * Supplies the spinner rows from the display-name list, reusing each inflated row through its
   * view holder.
   */
  public class ServerListAdapter extends BaseAdapter {

    private Activity activity;
    public List<String> mList;

    public ServerListAdapter(Activity a, List<String> list) {
      mList = list;
      activity = a;
    }

    public class ContentViewHolder {
      public ImageView mImg;
      public TextView mTxtTitle;
    }

    public int getCount() {
      return ((mList == null) ? 0 : mList.size());
    }

    public Object getItem(int position) {
      return mList.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
      ContentViewHolder holder;
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) activity
            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.listview_item, null);
        holder = new ContentViewHolder();
        holder.mImg = (ImageView) view.findViewById(R.id.icon);
        holder.mTxtTitle = (TextView) view.findViewById(R.id.name);
        view.setTag(holder);
      } else {
        holder = (ContentViewHolder) view.getTag();
      }
      String type = mList.get(position);
      holder.mImg.getLayoutParams().width = Utils.DEVICE_HEIGHT/10;
      // Sizes the flag at a 171:90 ratio with integer math; a height of 1920 px gives 192 px wide
      // and 192*90/171 = 101 px high.
      holder.mImg.getLayoutParams().height = Utils.DEVICE_HEIGHT/10 * 90/171;
      holder.mImg.requestFocus();
      holder.mImg.setScaleType(ImageView.ScaleType.FIT_XY);
      // The placeholder row has no flag and greyer text than the country rows.
      if (type.equals("Choose server")){
        holder.mImg.setVisibility(View.GONE);
        holder.mTxtTitle.setTextColor(Color.parseColor("#333333"));
      }else{
        holder.mImg.setVisibility(View.VISIBLE);
        holder.mTxtTitle.setTextColor(Color.parseColor("#000000"));
      }
      holder.mTxtTitle.setText(type);
      holder.mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utils.DEVICE_HEIGHT / 35);
      LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.mTxtTitle.getLayoutParams();
      param.leftMargin = Utils.DEVICE_HEIGHT / 40;
      holder.mTxtTitle.setLayoutParams(param);
      // Labels are compared with the display text, so the UK row matches "United Kingdom" rather
      // than the UK key.
      switch(type){
        case USA:
            holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_american));
          break;
        case Canada:
          holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_canada));
          break;
        case Germany:
          holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_germany));
          break;
        case "United Kingdom":
          holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_england));
          break;
        case Singapore:
          holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_singapore));
          break;
        case Holland:
          holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_holland));
          break;
        case India:
          holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_india));
          break;
        default:
          holder.mImg.setVisibility(View.GONE);
      }
       return view;
    }
  }

  /**
   * Updates the current profile and the server flag when the spinner selection changes.
   */
  public class ServerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id)
    {
      // Hides the flag inside the collapsed spinner row, because the chosen flag is shown in
      // mImgServer beside it.
      if(view != null){
        ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.name);
        imgIcon.setVisibility(View.GONE);
      }
      // Ignores a position with no matching profile, for example when the spinner reports a
      // position before all imports have been added.
      if(mProfileList.size()<=pos) return;
      // The previous profile is removed before the new one is saved, so only the current selection
      // stays registered and its UUID is the one stored. Picking the placeholder stores it too,
      // and isValid then blocks Connect.
      removeProfile(mVpnProfile);
      mVpnProfile = mProfileList.get(pos);
      saveProfile();
      // Profile names hold the country keys, so the UK case matches "UnitedKingdom"; the
      // placeholder falls to the default and gets the generic server icon.
      switch(mProfileList.get(pos).mName){
        case USA:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_american));
          break;
        case Canada:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_canada));
          break;
        case Germany:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_germany));
          break;
        case UK:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_england));
          break;
        case Singapore:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_singapore));
          break;
        case Holland:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_holland));
          break;
        case India:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.flag_india));
          break;
        default:
          mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.ic_server));
          break;
      }
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
  }
}
