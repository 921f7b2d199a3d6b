/*
 * Main screen of a VPN client: it downloads one OpenVPN config per country from a remote folder,
 * parses each into a profile, lists the countries in a spinner, and starts or stops the tunnel
 * through LaunchVPN and the bound OpenVPN service. onCreate seeds a "Choose server" placeholder,
 * then runs one background task per country that fetches the config and four certificate or key
 * files by POST and appends to the parallel lists mCountryList and mProfileList. Once the profile
 * list holds eight entries, the spinner gets its adapter. VpnStatus callbacks drive the status
 * text and progress bar. The service binding lives from onResume to onPause, and the chosen
 * profile's UUID is kept in the "user" preferences.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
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
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.AppsDialogFragment;
import de.blinkt.openvpn.utils.SharePrefUtil;
import de.blinkt.openvpn.utils.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class MainActivity2 extends BaseActivity implements View.OnClickListener, VpnStatus.StateListener, VpnStatus.ByteCountListener {
    /**
     * Name of the preferences file where saveProfile stores the selected profile's UUID under
     * "UUID"; onCreate reads it back when a VPN is already running.
     */
    public static String PREF = "user";
    //UI
    private SpinnerAdapter adapter;
    ImageButton mBtnConnect, mBtnCancel, mBtnApps, mBtnExit;
    TextView mTxtLogin, mTxtApps, mTxtExit;
    Spinner mSpinnerServer;
    TextView mTxtStatus;
    ImageView mImgServer, mImgArrow, mImgLogo;
    RelativeLayout mLayoutBottom, mLayoutMain;
    LinearLayout mLayoutServer, mLayoutLogo;
    ProgressBar mProgressBarStatus;

    /**
     * Binder to the OpenVPN service, set when the binding from onResume connects and cleared on
     * disconnect; disconnectVPN skips stopVPN while it is null.
     */
    private IOpenVPNServiceInternal mService;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // asInterface wraps the raw binder so stopVPN can be called on it directly.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };
    private String mProfileUUID = "";
    /**
     * The profile the Connect button acts on. It is set by the "United State" import when no VPN
     * is active, by spinner selection, or from the stored UUID in onCreate. It is static, so it is
     * shared by every instance of this activity.
     */
    public static VpnProfile mVpnProfile;
    /**
     * Kept index-aligned with mCountryList: doImport appends to both in the same call, and index 0
     * of each is the placeholder. This lets a spinner position index straight into this list.
     */
    private ArrayList<VpnProfile> mProfileList = new ArrayList<VpnProfile>();
    private ArrayList<String> mCountryList = new ArrayList<String>();
    /**
     * Each name here must match a branch in getCountryCode and in doImport; "United State",
     * spelled as written, is the entry doImport makes the default profile.
     */
    private ArrayList<String> serverList = new ArrayList<String>(Arrays.asList("United State", "Canada", "Germany", "United Kingdom", "Singapore", "Holland", "India"));


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Screens with a diagonal of 6.5 inches or more are locked to landscape, and initUI also
        // narrows the main and bottom layouts for them.
        if (Utils.getDiagonalInches(this) >= 6.5) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);

        // Must run before onChangeUIStatus below, which uses mBtnConnect, mImgLogo and
        // mSpinnerServer.
        initUI();
        //set data
        SharePrefUtil.saveString(MainActivity2.this, "Mac_Address", Utils.MAC_ADDRESS);
        SharePrefUtil.saveString(MainActivity2.this, "DeviceID", Utils.DEVICE_ID);
        SharePrefUtil.saveString(MainActivity2.this, "Client", Utils.CLIENT);
        // Both branches rebuild the server list the same way; the active branch also restores
        // mVpnProfile from the stored UUID so onPostExecute can move the spinner to the matching
        // country.
        if (VpnStatus.isVPNActive()) {
            Log.e("VPN Active--->", "Active now");
            mProfileUUID = getSharedPreferences(PREF, Activity.MODE_PRIVATE).getString("UUID", "");
            mVpnProfile = ProfileManager.get(this, mProfileUUID);

            onChangeUIStatus(true);

            // mProfileList starts empty on every new instance, so the list is rebuilt on each
            // onCreate.
            if (mProfileList.size() == 0) {
                // Deletes the last connected profile from ProfileManager's stored list before
                // fresh copies are imported and saved.
                VpnProfile lastProfile = ProfileManager.getLastConnectedProfile(this);
                if (lastProfile != null) {
                    removeProfile(lastProfile);
                }

                // Placeholder at index 0 of both lists; isValid rejects it by this exact name.
                mCountryList.add("Choose server");
                mProfileList.add(new VpnProfile("Choose server"));

                // One AsyncTask per country; completion is detected by counting profiles in
                // onPostExecute rather than by tracking the tasks.
                for (String country : serverList) {
                    startImportTask(country);
                }

            }
        } else {
            Log.e("VPN Active--->", "InActive");
            if (mProfileList.size() == 0) {
                VpnProfile lastProfile = ProfileManager.getLastConnectedProfile(this);
                if (lastProfile != null) {
                    removeProfile(lastProfile);
                }

                mCountryList.add("Choose server");
                mProfileList.add(new VpnProfile("Choose server"));

                for (String country : serverList) {
                    startImportTask(country);
                }

            }
            onChangeUIStatus(false);
        }

        mBtnConnect.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnApps.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);

        // Removed again in onDestroy. The callbacks can arrive off the main thread, which is why
        // updateState posts its work with runOnUiThread.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }

    private void initUI() {
        mLayoutServer = (LinearLayout) findViewById(R.id.linealayout_server);
        mImgServer = (ImageView) findViewById(R.id.imageview_server);

        mImgLogo = (ImageView) findViewById(R.id.imageview_logo);
        mLayoutLogo = (LinearLayout) findViewById(R.id.linealayout_logo);
        mSpinnerServer = (Spinner) findViewById(R.id.spinner_server);

        mTxtStatus = (TextView) findViewById(R.id.textview_status);

        mProgressBarStatus = (ProgressBar) findViewById(R.id.progressbar_status);
        // Max of 7 matches the CONNECTED step in updateState, so a full bar means connected.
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

        // Large screens get the main and bottom panels at half the device height in width, e.g.
        // 960 px when Utils.DEVICE_HEIGHT is 1920.
        if (Utils.getDiagonalInches(this) >= 6.5) {
            ViewGroup.LayoutParams layoutMainParams = mLayoutMain.getLayoutParams();
            layoutMainParams.width = Utils.DEVICE_HEIGHT / 2;
            mLayoutMain.requestLayout();

            ViewGroup.LayoutParams layoutBottomParams = mLayoutBottom.getLayoutParams();
            layoutBottomParams.width = Utils.DEVICE_HEIGHT / 2;
            mLayoutBottom.requestLayout();
        }

        // Sizes below are fractions of Utils.DEVICE_HEIGHT with integer division. For 1920 px the
        // server row is 96 px tall with a 64 px top margin, and the logo block is 512 px tall with
        // a 128 px margin.
        RelativeLayout.LayoutParams layoutServerParams = (RelativeLayout.LayoutParams) mLayoutServer.getLayoutParams();
        layoutServerParams.height = Utils.DEVICE_HEIGHT / 20;
        layoutServerParams.topMargin = Utils.DEVICE_HEIGHT / 30;
        mLayoutServer.setLayoutParams(layoutServerParams);

        RelativeLayout.LayoutParams imgArrowParams = (RelativeLayout.LayoutParams) mImgArrow.getLayoutParams();
        imgArrowParams.height = Utils.DEVICE_HEIGHT / 20;
        imgArrowParams.width = Utils.DEVICE_HEIGHT / 20;
        mImgArrow.setLayoutParams(imgArrowParams);

        RelativeLayout.LayoutParams layoutLogoParams = (RelativeLayout.LayoutParams) mLayoutLogo.getLayoutParams();
        layoutLogoParams.height = Utils.DEVICE_HEIGHT * 4 / 15;
        layoutLogoParams.topMargin = Utils.DEVICE_HEIGHT / 15;
        mLayoutLogo.setLayoutParams(layoutLogoParams);

        RelativeLayout.LayoutParams txtStatusParams = (RelativeLayout.LayoutParams) mTxtStatus.getLayoutParams();
        txtStatusParams.topMargin = Utils.DEVICE_HEIGHT / 15;
        mTxtStatus.setLayoutParams(txtStatusParams);
        // Text size is computed in pixels with integer division: 1920 / 35 gives 54 px.
        mTxtStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);

        RelativeLayout.LayoutParams progressStatusParams = (RelativeLayout.LayoutParams) mProgressBarStatus.getLayoutParams();
        progressStatusParams.topMargin = Utils.DEVICE_HEIGHT / 40;
        mProgressBarStatus.setLayoutParams(progressStatusParams);

        RelativeLayout.LayoutParams connectBtnParams = (RelativeLayout.LayoutParams) mBtnConnect.getLayoutParams();
        connectBtnParams.height = Utils.DEVICE_HEIGHT / 11;
        // Width is 2.7 times the height, computed in double and truncated: 1920 * 2.7 / 11 =
        // 471.27, stored as 471 px.
        connectBtnParams.width = (int)(Utils.DEVICE_HEIGHT * 2.7 / 11);
        connectBtnParams.topMargin = Utils.DEVICE_HEIGHT / 40;
        mBtnConnect.setLayoutParams(connectBtnParams);

        // These params are changed in place rather than through setLayoutParams, so requestLayout
        // below is what applies the new heights.
        mBtnCancel.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;
        mBtnApps.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;
        mBtnExit.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;
        mBtnCancel.requestLayout();
        mBtnApps.requestLayout();
        mBtnExit.requestLayout();

        mTxtLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 45);
        mTxtApps.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 45);
        mTxtExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 45);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Bound here and unbound in onPause, so mService is usable only while the activity is in
        // the foreground and after onServiceConnected has run.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with bindService in onResume.
        unbindService(mConnection);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
    }

    /**
     * Required by VpnStatus.StateListener and left empty.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

        // The switch maps an OpenVPN state name to a step out of 7 and a status text. For example,
        // "GET_CONFIG" shows 4/7 with "Getting configuration...". Unknown names fall to the
        // default of 0 and "Disconnected".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These starting values matter for TCP_CONNECT, which sets only the progress and
                // so keeps "Connecting...".
                int progress = 0;
                String status = "Connecting...";
                switch (state) {
                    case "CONNECTING":
                        progress = 1;
                        status = "Connecting...";
                        break;
                    case "WAIT":
                        progress = 2;
                        status = "Waiting for server reply";
                        break;
                    case "AUTH":
                        progress = 3;
                        status = "Authenticating...";
                        break;
                    case "GET_CONFIG":
                        progress = 4;
                        status = "Getting configuration...";
                        break;
                    case "ASSIGN_IP":
                        progress = 5;
                        status = "Assigning ip address...";
                        break;
                    case "ADD_ROUTES":
                        progress = 6;
                        status = "Adding routes...";
                        break;
                    case "CONNECTED":
                        progress = 7;
                        status = "Connected";
                        break;
                    case "DISCONNECTED":
                        progress = 0;
                        status = "Disconnected";
                        break;
                    case "RECONNECTING":
                        progress = 1;
                        status = "Reconnecting...";
                        break;
                    case "EXITING":
                        progress = 5;
                        status = "Exiting...";
                        break;
                    case "RESOLVE":
                        progress = 3;
                        status = "Resolving...";
                        break;
                    case "TCP_CONNECT":
                        progress = 1;
                        break;
                    case "CONNECTRETRY":
                        progress = 0;
                        status = "Waiting...";
                        break;
                    case "NOPROCESS":
                        // Both NOPROCESS and a cancelled VPN permission also reset the button,
                        // logo and spinner to the disconnected look.
                        onChangeUIStatus(false);
                        progress = 0;
                        status = "Disconnected";
                        break;
                    case "USER_VPN_PERMISSION_CANCELLED":
                        onChangeUIStatus(false);
                        progress = 0;
                        status = "Disconnected";
                        break;
                    default:
                        progress = 0;
                        status = "Disconnected";
                        break;
                }
                mTxtStatus.setText(status);
                mProgressBarStatus.setProgress(progress);
            }
        });
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        Resources res = getResources();
        String.format(getString(R.string.statusline_bytecount),
                OpenVPNService.humanReadableByteCount(in, false,  res),
                OpenVPNService.humanReadableByteCount(diffIn / OpenVPNManagement.mBytecountInterval, true, res),
                OpenVPNService.humanReadableByteCount(out, false, res),
                OpenVPNService.humanReadableByteCount(diffOut / OpenVPNManagement.mBytecountInterval, true, res));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == mBtnConnect) {
            // Only a real server passes. The selected profile gets its credentials set before
            // startOrStopVPN decides whether to start or stop.
            if (isValid(mVpnProfile)) {
                mVpnProfile.mUsername = "VPN_USERNAME";
                mVpnProfile.mPassword = "VPN_PASSWORD";
                startOrStopVPN(mVpnProfile);
            }

        } else if (view == mBtnCancel) {
            // The cancel button only stops a tunnel VpnStatus reports as active; otherwise it does
            // nothing.
            if (VpnStatus.isVPNActive()) {
                disconnectVPN();
            }
        } else if (view == mBtnExit) {
            finish();
        } else if (view == mBtnApps) {
            // Any dialog already shown under the "dialog" tag is removed first. The transaction
            // joins the back stack, so Back dismisses the new dialog.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");

            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            AppsDialogFragment newFragment = new AppsDialogFragment();
            newFragment.show(ft, "dialog");
        }
    }

    /**
     * Returns false and shows a toast for a null profile or the "Choose server" placeholder; any
     * other profile is accepted.
     */
    private boolean isValid(VpnProfile vpnProfile) {
        boolean isValid = true;
        if (vpnProfile == null || vpnProfile.mName.equals("Choose server")) {
            isValid = false;
            Toast.makeText(MainActivity2.this, "Please choose a server.", Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }


    /**
     * pos indexes mProfileList directly because the adapter was built from mCountryList, which has
     * the same order. Positions past the end are ignored. When mVpnProfile is null, a selection
     * changes nothing. Otherwise the old profile is removed from ProfileManager, and the picked
     * one is saved and its UUID stored.
     */
    public class ServerOnItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (mProfileList.size() <= pos) {
                return;
            }

            if (mVpnProfile != null) {
                removeProfile(mVpnProfile);
                mVpnProfile = mProfileList.get(pos);
                saveProfile();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * true shows the connected look: disconnect image, connected logo and a locked spinner. false
     * restores the connect image and disconnected logo, sets "Disconnected" and unlocks the
     * spinner. runOnUiThread lets VpnStatus callbacks call this from any thread.
     */
    public void onChangeUIStatus(boolean status) {
        if (status == true) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnConnect.setImageDrawable(ContextCompat.getDrawable(MainActivity2.this, R.drawable.button_disconnect));
                    mImgLogo.setImageDrawable(ContextCompat.getDrawable(MainActivity2.this, R.drawable.ic_home_connected));
                    mSpinnerServer.setEnabled(false);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnConnect.setImageDrawable(ContextCompat.getDrawable(MainActivity2.this, R.drawable.button_connect));
                    mImgLogo.setImageDrawable(ContextCompat.getDrawable(MainActivity2.this, R.drawable.ic_home_disconnected));
                    mTxtStatus.setText("Disconnected");
                    mSpinnerServer.setEnabled(true);
                }
            });
        }
    }

    private ProfileManager getPM() {

        return ProfileManager.getInstance(this);
    }

    /**
     * The profile is saved to ProfileManager first so LaunchVPN can find it by the UUID passed
     * under EXTRA_KEY.
     */
    private void startVPN(VpnProfile profile) {
        getPM().saveProfile(this, profile);
        Intent intent = new Intent(MainActivity2.this, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);


        startActivity(intent);
    }

    /**
     * The connected profile is first marked disconnected in ProfileManager, then the service is
     * asked to stop over the binder. Without a bound service only the marking happens. A
     * RemoteException is logged through VpnStatus.
     */
    private void disconnectVPN() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /**
     * The toggle depends on the global VPN state. After a start, the UI switches to connected at
     * once, before any state update arrives.
     */
    private void startOrStopVPN(VpnProfile profile) {
        if (VpnStatus.isVPNActive()) {
            disconnectVPN();
        } else {
            startVPN(profile);
            onChangeUIStatus(true);
        }
    }

    /**
     * Runs on the import task's background thread. It parses the config, renames the profile after
     * the country and replaces the four certificate and key fields with inline entries; each one
     * is a separate download.
     */
    private void doImport(InputStream fs, String name) {
        ConfigParser cp = new ConfigParser();
        // try-with-resources closes the reader and with it the downloaded stream.
        try (InputStreamReader reader = new InputStreamReader(fs)) {

            cp.parseConfig(reader);
            VpnProfile vpnProfile = cp.convertProfile();
            vpnProfile.mName = name;

            vpnProfile.mCaFilename = getFileAsString(name, "ca_crt");
            vpnProfile.mClientCertFilename = getFileAsString(name, "client_crt");
            vpnProfile.mClientKeyFilename = getFileAsString(name, "client_key");
            vpnProfile.mTLSAuthFilename = getFileAsString(name, "ta_key");

            // When no VPN is active, the "United State" profile becomes the default mVpnProfile.
            // It is removed and then saved so ProfileManager holds this copy and its UUID is
            // stored.
            if (name.equals("United State")) {
                if (!VpnStatus.isVPNActive()) {
                    mVpnProfile = vpnProfile;
                    removeProfile(mVpnProfile);
                    saveProfile();
                }
                mCountryList.add("United State");
            } else if (name.equals("Canada")) {
                mCountryList.add("Canada");
            } else if (name.equals("Germany")) {
                mCountryList.add("Germany");
            } else if (name.equals("United Kingdom")) {
                mCountryList.add("United Kingdom");
            } else if (name.equals("Singapore")) {
                mCountryList.add("Singapore");
            } else if (name.equals("Holland")) {
                mCountryList.add("Holland");
            } else if (name.equals("India")) {
                mCountryList.add("India");
            }
            // A name outside the seven branches still adds its profile here without adding a
            // country name.
            mProfileList.add(vpnProfile);
        } catch (IOException | ConfigParser.ConfigParseError e) {
            Log.e("MainActivity2", getString(R.string.error_reading_config_file), e);
            // A failed parse or read appends nothing to either list and clears mVpnProfile, so the
            // eight-entry check in onPostExecute never matches.
            mVpnProfile = null;
        }
    }

    protected void removeProfile(VpnProfile profile) {
        ProfileManager.getInstance(this).removeProfile(this, profile);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. On an
     * IOException it returns whatever bytes were collected before the failure.
     */
    private byte[] readBytesFromFile(InputStream inputStream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead = 0;

        try {
            while ((bytesRead = inputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            bos.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    // Builds an inline file entry from the downloaded file content
    private String getFileAsString(String name, String fileName) {
        // Example: name "Canada" and fileName "ca_crt" give "canada/ca_crt" under
        // Utils.DEVICEID_FOLDER_URL + "cert/". The return is "[[NAME]]Canada_ca_crt[[INLINE]]"
        // followed by the body, or by nothing when the download fails. The bytes are decoded with
        // the platform default charset.
        String countryFileName = getCountryCode(name) + fileName;

        String path = Utils.DEVICEID_FOLDER_URL + "cert/" + countryFileName;

        InputStream is = getFileInputStream(path);
        String result = "";
        if (is != null) {
            byte[] fileBytes = readBytesFromFile(is);
            result = new String(fileBytes);
        }
        return "[[NAME]]" + name + "_" + fileName + "[[INLINE]]" + result;
    }

    /**
     * Builds a form body: each key=value pair is URL-encoded as UTF-8 and joined with "&" in the
     * JSONObject's key order. For example, {"a":"b c"} becomes "a=b+c", and an empty object gives
     * "".
     */
    private String encodeParams(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Performs a blocking POST with a form body and 20-second timeouts, so it must run off the
     * main thread. It returns the response stream only on HTTP 200 and returns null for any other
     * code or exception. The caller owns the returned stream and must close it.
     */
    private InputStream getFileInputStream(String urlString) {


        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", "API_TOKEN");
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(encodeParams(jsonObject));
            writer.flush();
            writer.close();
            os.close();

            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                return conn.getInputStream();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Requires a non-null mVpnProfile. Adds it to ProfileManager, persists the profile and the
     * profile list, and records its UUID, which onCreate reads when a VPN is active.
     */
    private void saveProfile() {
        ProfileManager vpl = ProfileManager.getInstance(this);
        vpl.addProfile(mVpnProfile);
        vpl.saveProfile(this, mVpnProfile);
        vpl.saveProfileList(this);
        getSharedPreferences(MainActivity2.PREF, Activity.MODE_PRIVATE)
                .edit()
                .putString("UUID", mVpnProfile.getUUID().toString())
                .apply();
    }

    /**
     * Shows country names in the spinner. The constructor copies the given list, so later changes
     * to mCountryList appear only after refresh.
     */
    public class SpinnerAdapter extends BaseAdapter {
        Activity mContext;
        ArrayList<String> array_servers = new ArrayList<>();

        public SpinnerAdapter(Activity context, ArrayList<String> array_servers) {
            this.mContext = context;
            this.array_servers.clear();
            this.array_servers.addAll(array_servers);
        }

        @Override
        public int getCount() {
            return array_servers == null ? 0 : array_servers.size();
        }

        @Override
        public Object getItem(int position) {
            return array_servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh holder is made each call, but for a recycled view it is replaced by the one
            // stored in the view's tag.
            ContentViewHolder holder = new ContentViewHolder();
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_vpn_spinner, null);

                //detail
                holder.txt_server_name = (TextView) view.findViewById(R.id.txt_server_name);
                view.setTag(holder);
            } else {
                holder = (ContentViewHolder) view.getTag();
            }

            // The list's position order is the spinner's order, which ServerOnItemSelectedListener
            // relies on to index mProfileList.
            String locationItem = array_servers.get(position);
            holder.txt_server_name.setText(locationItem);

            return view;
        }

        /**
         * Replaces the copied names and tells the spinner to redraw.
         */
        public void refresh(ArrayList<String> array_servers) {
            this.array_servers.clear();
            this.array_servers.addAll(array_servers);
            notifyDataSetChanged();
        }

        public class ContentViewHolder {
            public TextView txt_server_name;
        }

    }

    /**
     * Maps a country name to its server folder with a trailing slash, such as "uk/" for "United
     * Kingdom". An unknown name gives "", so paths then point straight into "cert/".
     */
    private String getCountryCode(String name) {
        String countryCode = "";

        if (name.equals("United State")) {
            countryCode = "usa/";
        } else if (name.equals("Canada")) {
            countryCode = "canada/";
        } else if (name.equals("Germany")) {
            countryCode = "germany/";
        } else if (name.equals("United Kingdom")) {
            countryCode = "uk/";
        } else if (name.equals("Singapore")) {
            countryCode = "singapore/";
        } else if (name.equals("Holland")) {
            countryCode = "holland/";
        } else if (name.equals("India")) {
            countryCode = "india/";
        }

        return countryCode;
    }

    /**
     * doInBackground downloads "<folder>ovpn" for the country and imports it, returning 0 on
     * success and -1 when there is no stream. onPostExecute ignores that result and only checks
     * the list size.
     */
    private void startImportTask(final String country) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                String fileName = getCountryCode(country) + "ovpn";
                String path = Utils.DEVICEID_FOLDER_URL + "cert/" + fileName;

                InputStream is = getFileInputStream(path);

                if (is != null) {
                    doImport(is, country);
                    return 0;
                }
                return -1;

            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // Eight is the placeholder plus the seven countries in serverList. The check can
                // match only in the task that finishes after every import has succeeded;
                // onPostExecute already runs on the main thread.
                if (mProfileList.size() == 8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new SpinnerAdapter(MainActivity2.this, mCountryList);
                            mSpinnerServer.setAdapter(adapter);
                            mSpinnerServer.setOnItemSelectedListener(new ServerOnItemSelectedListener());
                            // With no VPN active, the spinner starts on the "United State" profile
                            // chosen during import, so its first selection report keeps that profile
                            // instead of the placeholder.
                            if (!VpnStatus.isVPNActive()) {
                                mSpinnerServer.setSelection(mProfileList.indexOf(mVpnProfile));
                            }

                            // With a VPN running, the country whose name matches the restored
                            // profile is selected. The spinner is briefly enabled so the selection
                            // applies, then locked again. Posting the change delays it until the
                            // view has taken the new adapter.
                            if (VpnStatus.isVPNActive()) {
                                for (int i = 0; i < mProfileList.size(); i++) {
                                    if (mVpnProfile.mName.equals(mProfileList.get(i).mName)) {
                                        final int index = i;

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


                    });
                }

            }
        };
        // Starts the task on AsyncTask's default executor; the download and import then happen in
        // doInBackground.
        task.execute();

    }


}
