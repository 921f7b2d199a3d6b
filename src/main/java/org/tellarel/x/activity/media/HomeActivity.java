/*
 * Runs the home screen of a set-top media app. It loads a home payload from the server, turns each
 * menu's categories into HomeColumnModel rows in array_home, and feeds them to HomeItemAdapter;
 * menu_map caches each menu's parsed content so a repeat visit skips the request. Local broadcasts
 * from other screens patch cached favorites, watching and recommended lists in place, while timed
 * tasks refresh EPG and catalogue data in DatabaseHelper. The settings overlay imports OpenVPN
 * profiles and toggles the tunnel, and chained AsyncTasks download APKs or a player build zip, all
 * reporting through one shared KProgressHUD.
 */
package org.tellarel.x.activity.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.tellarel.x.API;
import org.tellarel.x.BoxXApp;
import org.tellarel.x.Constant;
import org.tellarel.x.R;
import org.tellarel.x.activity.auth.PinCodeVerifyActivity;
import org.tellarel.x.activity.payment.VPNAccessPaymentActivity;
import org.tellarel.x.adapter.CustomSearchAdapter;
import org.tellarel.x.adapter.HomeItemAdapter;
import org.tellarel.x.adapter.Spinner_Adapter;
import org.tellarel.x.db.DatabaseHelper;
import org.tellarel.x.enums.Content;
import org.tellarel.x.enums.DBKey;
import org.tellarel.x.enums.Menu;
import org.tellarel.x.enums.Option;
import org.tellarel.x.enums.Server;
import org.tellarel.x.enums.VPNFileTypes;
import org.tellarel.x.interfaces.ContentButtonFocusListener;
import org.tellarel.x.interfaces.MenuClickListener;
import org.tellarel.x.interfaces.MenuOptionClickListener;
import org.tellarel.x.interfaces.SearchItemSelectLitener;
import org.tellarel.x.interfaces.UnfoldStateListener;
import org.tellarel.x.model.AppModel;
import org.tellarel.x.model.ChannelModel;
import org.tellarel.x.model.ContentModel;
import org.tellarel.x.model.DeviceAppModel;
import org.tellarel.x.model.EPGModel;
import org.tellarel.x.model.HomeColumnModel;
import org.tellarel.x.model.KodiModel;
import org.tellarel.x.model.LiveTVGroupModel;
import org.tellarel.x.model.MediaModel;
import org.tellarel.x.model.MenuModel;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.model.OptionModel;
import org.tellarel.x.model.ProgramModel;
import org.tellarel.x.model.PrologoModel;
import org.tellarel.x.utils.SharePrefUtil;
import org.tellarel.x.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for menu clicks, view clicks, the clock radio group, the VPN
 * switch, the server spinner and OpenVPN state and byte-count callbacks. That is why widgets are
 * wired with HomeActivity.this and why two onCheckedChanged overloads exist: one for the
 * CompoundButton switch and one for the RadioGroup.
 */
public class HomeActivity extends AppCompatActivity
        implements MenuClickListener,
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener,
        VpnStatus.StateListener,
        VpnStatus.ByteCountListener {
    /**
     * Last intent received on the kodi_build action. It is kept in a field because checkBuild may
     * run much later, after getKodiDetails answers or after DownloadUpdateMediaPlayer finishes,
     * and it reads the Kodi_Name, Last_updated and URL extras from here.
     */
    private Intent intent_build;
    /**
     * Root of the media player's own external files folder, built in initUI from kodi_base_path.
     * update creates it when missing, and ExtractFiles writes the build under its .kodi subfolder.
     */
    private File XBMCPath;
    private Button btn_app_cancel;
    private RecyclerView search_recyclerView;
    /**
     * handleSearch reads search_adapter.array_temp as the current filtered result list to decide
     * between an error, a direct detail lookup or the result screen.
     */
    private CustomSearchAdapter search_adapter;
    private Button btn_vpn_cancel;
    private ImageView img_cancel;
    private Button btn_system_settings;
    private Button btn_wifi_settings;
    private Button btn_application;
    private ProgressBar progress_vpn_state;
    private SwitchCompat switch_vpn_state;
    private SwitchCompat switch_launch_state;
    private View view_settings_launch;
    private View view_settings_vpn_state;
    private View view_settings_vpn;
    private View view_settings_clock;
    private RadioGroup radioGroup_clock;
    private EditText edt_search_title;
    private ImageButton btn_search;
    private Spinner spinner_vpn;

    //Device App Array
    ArrayList<DeviceAppModel> array_device_app = new ArrayList<>();
    //RootLayout
    ConstraintLayout layout_search;
    /**
     * layout_search and layout_settings are full overlays opened from the option row of the home
     * adapter; onBackPressed hides whichever is visible before it falls back to the exit alert.
     */
    ConstraintLayout layout_settings;
    //Img
    ImageView bg_image;
    //Progress
    KProgressHUD progressHUD;
    //Database
    DatabaseHelper databaseHelper;
    //RecyclerView
    RecyclerView home_recyclerView;
    /**
     * Created on the first initHomePage call and only refreshed afterwards. It stays null until
     * the first menu's rows are built, which is why the clock handler checks it;
     * refreshCurrentData dereferences it without a check and assumes a home load already happened.
     */
    HomeItemAdapter home_adapter;

    //Gson
    Gson gson;
    //Handler
    Handler handler_epg_update;
    /**
     * Each handler and runnable pair drives one periodic refresh. updateDatabase creates them,
     * start*UpdateHandler reposts them after each run, and onDestroy removes pending callbacks and
     * nulls the handlers so a late task finishing afterwards posts nothing.
     */
    Runnable runnable_epg_update;
    Handler handler_media_update;
    Runnable runnable_media_update;
    //ArrayList
    ArrayList<EPGModel> array_epg;
    /**
     * Scratch lists filled on background threads by the insert AsyncTasks and then passed to
     * DatabaseHelper. Each task clears its list before filling, so a second run replaces the
     * previous batch instead of appending duplicates.
     */
    ArrayList<PrologoModel> array_logos;
    ArrayList<MovieItemModel> array_movies;
    ArrayList<MovieItemModel> array_series;
    /**
     * Maps a menu name to a LinkedHashMap of category name to model list. The insertion order of
     * the server's ContentData keys becomes the row order on screen, and a menu appears here only
     * after its content was fetched once.
     */
    LinkedHashMap<String, Object> menu_map;
    /**
     * Rows handed to HomeItemAdapter. initialHomeData always puts the menu row at index 0, so
     * every loop that searches for a content row starts at index 1 and the move logic never swaps
     * into index 0.
     */
    ArrayList<HomeColumnModel> array_home = new ArrayList<>();
    /**
     * Option models from the Subcategories array of the home payload. getOption falls back to
     * index 0 when no name matches, so this list must be non-empty before any row is built.
     */
    ArrayList<OptionModel> array_option = new ArrayList<>();
    //BroadCast
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver registered in setLocalBroadCastReceiver is appended here so onDestroy can
     * unregister each of them.
     */
    ArrayList<BroadcastReceiver> array_receivers = new ArrayList<>();
    //Object
    ArrayList<Object> array_menu = new ArrayList<>();
    //Variable
    int index_move = 0;
    /**
     * index_current and index_prev hold the adapter positions of the last focused content button
     * and the one before it, reported through ContentButtonFocusListener; invisibleNavigate hides
     * the extra buttons on index_prev.
     */
    int index_current = 0;
    int index_prev = 0;
    /**
     * temp_menu_index and temp_menu_name record the last clicked menu. The reload handlers compare
     * temp_menu_name with the menu type they changed to decide whether the visible rows must be
     * refreshed.
     */
    int temp_menu_index = 0;
    int recent_app_limits = 10;
    //Boolean
    boolean isMoveState = false;
    /**
     * isOptionMode turns on when a content button gains focus and is cleared by the next UP or
     * DOWN key, after invisibleNavigate has hidden that row's navigate and unfold buttons.
     * isMoveState is true while a row is being reordered with the D-pad.
     */
    boolean isOptionMode = false;
    /**
     * Set once the first menu's rows can be built. UpdateEpgLogoUrl rebuilds the home page after
     * an EPG refresh only when this is true, so a refresh finishing before the home payload does
     * not build rows from empty data.
     */
    boolean isReadyInitialData = false;
    /**
     * True from the start of an EPG refresh until its chain succeeds or a request fails. While it
     * is set, initHomePage and getMediaDetails leave the HUD up so the update message stays
     * visible.
     */
    boolean isRequiredDBUpdate = false;
    /**
     * isLastMenu, isFocusedContent and isFocusedMenu mirror focus reports from the live TV rows,
     * sent on the Is_Last_Menu and Focused_Content actions; dispatchKeyEvent reads them to choose
     * the Focus_State extra it broadcasts.
     */
    boolean isLastMenu = false;
    boolean isFocusedContent = false;
    boolean isFocusedMenu = false;
    //Long
    long epg_update_time = 6 * 60 * 60 * 1000; //6hours
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, while the EPG period above is 6 * 60 * 60 * 1000 =
     * 21,600,000 ms. updateDatabase subtracts the time since the last stored refresh from these to
     * get the first delay.
     */
    long media_update_time = 24 * 60 * 60 * 1000; // 1day

    //String
    String temp_menu_name = Menu.LiveTV.toString();

    /**
     * array_media holds every movie and series row from the database and seeds the search adapter.
     * The three searched lists are rebuilt on each keystroke: movies and series are queried
     * separately and then joined, movies first.
     */
    ArrayList<MediaModel> array_media;
    ArrayList<MediaModel> array_media_searched;
    ArrayList<MediaModel> array_searched_movie;
    ArrayList<MediaModel> array_searched_serie;

    /*------------------------------------------------------*/
    /*--------------Ovpn Declaration is Starting------------*/
    /*------------------------------------------------------*/
    private IOpenVPNServiceInternal mService;
    /**
     * The bind is made in onResume and released in onPause. mService is set when the connection is
     * established and cleared in onServiceDisconnected, and disconnectVPN checks it for null
     * before asking the service to stop.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
    /**
     * UUID of the profile in use, read from the UUID preference that saveProfile writes, so
     * setupVPNServices can find the running profile again when a tunnel is already active.
     */
    private String mProfileUUID = "";
    /**
     * mProfileList and mCountryList are parallel: spinner position i shows mCountryList.get(i) and
     * selects mProfileList.get(i). Fresh imports start both with the hint entry, and
     * onItemSelected relies on the indexes lining up.
     */
    private ArrayList<VpnProfile> mProfileList = new ArrayList<>();
    private ArrayList<String> mCountryList = new ArrayList<>();
    /**
     * Server names to import, one startImportTask each. Import counts as complete when
     * mProfileList reaches serverList.size() + 1, which with these seven names is eight entries
     * including the hint.
     */
    private ArrayList<String> serverList = new ArrayList<>(Arrays.asList(Server.USA.toString()
            , Server.CANADA.toString()
            , Server.GERMANY.toString()
            , Server.UK.toString()
            , Server.SINGAPORE.toString()
            , Server.HOLLAND.toString()
            , Server.INDIA.toString()));
    /**
     * Profile currently chosen in the spinner. It is static, so it outlives this activity
     * instance, and it may hold the hint profile or be null after a failed import; isValid rejects
     * both before connecting.
     */
    public static VpnProfile mVpnProfile;
    private Spinner_Adapter spinner_adapter;
    /**
     * Name of the placeholder spinner entry and of the placeholder VpnProfile; isValid compares a
     * profile's mName with it to refuse connecting.
     */
    private String str_hint = "Select Server";
    /*------------------------------------------------------*/
    /*-------------- Media Play Application ----------------*/
    /*------------------------------------------------------*/
    private String base_absolute_path = "";
    /**
     * Download targets under getExternalFilesDir(null), the app's own external folder, are set in
     * initUI: app.apk for app downloads, update.zip for the build and kodi.apk for the media
     * player.
     */
    private String app_download_path = "";
    private String build_download_path = "";
    private String kodi_apk_download_path = "";
    /**
     * Server version code and APK location of the media player, filled by getKodiDetails. An empty
     * kodi_apk_location tells the kodi_build receiver that the details still have to be fetched
     * before checkMediaPlayer can run.
     */
    private int kodi_web_version = 0;
    private String kodi_apk_location = "";
    /**
     * Name and last-updated stamp of the build being installed, taken from intent_build in
     * checkBuild; ExtractFiles stores this pair in kodi_data after a successful extraction.
     */
    private String kodi_name = "";
    private String last_updated = "";
    private String kodi_base_path = "";
    /**
     * Build name to last-updated stamp, persisted as JSON under KODI_DATA. checkBuild compares the
     * stored stamp with the incoming one to choose between a direct download and a
     * download-or-launch prompt.
     */
    private HashMap<String, String> kodi_data;
    /**
     * Targets for the two support APKs, fetched in order: the second download starts from
     * onActivityResult when the installer for the first returns with request code 201.
     */
    private String firstAPKPath = "";
    private String secondAPKPath = "";

    /**
     * Builds all views and starts the network loads through initUI; the VPN section is set up
     * without a progress dialog only when VPN credentials are already stored, otherwise the switch
     * stays disabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_home);
        initUI();

        //VPN
        if (hasVPNUser()) {
            setupVPNServices(false);
        }
    }

    //Function For UI Data Initialization
    private void initUI() {
        // The order in initUI matters: the HUD, database helper, Gson and list fields must exist
        // before setupSearchUI and getHomeData use them, and setupSettingsUI must bind the overlay
        // views before the home adapter's option clicks can touch them.
        home_recyclerView = findViewById(R.id.home_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(HomeActivity.this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        home_recyclerView.setLayoutManager(linearLayoutManager);
        layout_search = findViewById(R.id.layout_search);
        layout_settings = findViewById(R.id.layout_settings);
        bg_image = findViewById(R.id.bg_image);
        //ProgressBar
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHUD.setCancellable(false);
        //
        databaseHelper = new DatabaseHelper(HomeActivity.this);
        //
        gson = new Gson();
        //
        array_epg = new ArrayList<>();
        array_logos = new ArrayList<>();
        array_movies = new ArrayList<>();
        array_series = new ArrayList<>();

        menu_map = new LinkedHashMap<>();

        base_absolute_path = getExternalFilesDir(null).getAbsolutePath();
        app_download_path = base_absolute_path + "/app.apk";
        build_download_path = base_absolute_path + "/update.zip";
        kodi_apk_download_path = base_absolute_path + "/kodi.apk";
        // Path of the media player's external files folder, built from the shared external storage
        // root and its package name; DeleteOldFiles and ExtractFiles work inside its .kodi
        // subfolder.
        kodi_base_path = Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGENAME + "/files";
        XBMCPath = new File(kodi_base_path);

        firstAPKPath = base_absolute_path + "/TeamViewerQS.apk";
        secondAPKPath = base_absolute_path + "/TeamViewerQSAddon_aosp_v3.apk";

        //Rss Feed
        getRssFeedText();

        //Device App
        getDeviceApps();
        //Search UI
        setupSearchUI();
        //Settings UI
        setupSettingsUI();
        //BroadCast
        setLocalBroadCastReceiver();
        //Main
        getHomeData();
    }


    /**
     * Prepares the search overlay. The adapter starts with every movie and series from the
     * database, each text change reruns the per-type queries and refreshes the adapter, and
     * selecting a row opens its details through getMediaDetails.
     */
    private void setupSearchUI() {
        array_media = new ArrayList<>();
        array_media_searched = new ArrayList<>();
        array_searched_movie = new ArrayList<>();
        array_searched_serie = new ArrayList<>();
        array_media.clear();
        array_media.addAll(databaseHelper.getMovieSerieData());

        btn_search = findViewById(R.id.imgBtn_search);
        btn_search.setOnClickListener(HomeActivity.this);
        edt_search_title = findViewById(R.id.edt_search);
        edt_search_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both database queries run on the UI thread for every edit, and the combined list
                // is movies followed by series, the order the adapter receives.
                String str_search = s.toString();
                array_media_searched.clear();
                array_searched_movie.clear();
                array_searched_serie.clear();
                array_searched_movie.addAll(databaseHelper.getMovieData(str_search));
                array_searched_serie.addAll(databaseHelper.getSerieData(str_search));
                array_media_searched.addAll(array_searched_movie);
                array_media_searched.addAll(array_searched_serie);
                search_adapter.refresh(array_media_searched);
                btn_search.setFocusable(true);
            }
        });

        search_recyclerView = findViewById(R.id.search_recyclerView);
        // Choosing a result goes straight to getMediaDetails, the same path handleSearch takes
        // when exactly one result remains.
        search_adapter = new CustomSearchAdapter(HomeActivity.this, array_media, new SearchItemSelectLitener() {
            @Override
            public void onSelectSearchTitle(MediaModel media) {
                getMediaDetails(media);
            }
        });
        search_recyclerView.setAdapter(search_adapter);
        array_media_searched.clear();
        array_searched_movie.clear();
        array_searched_serie.clear();
        // Pre-fills the searched lists with the same per-type queries the watcher uses, passing
        // "%" as the search text.
        array_searched_movie.addAll(databaseHelper.getMovieData("%"));
        array_searched_serie.addAll(databaseHelper.getSerieData("%"));
        array_media_searched.addAll(array_searched_movie);
        array_media_searched.addAll(array_searched_serie);

    }

    /**
     * Wires the settings overlay. Each row view takes the click and passes focus to the control
     * inside it; the VPN switch stays disabled until setupVPNServices enables it, and the clock
     * group starts from the ClockType preference with 24-hour as default.
     */
    private void setupSettingsUI() {
        //Clock
        view_settings_clock = findViewById(R.id.view_settings_clock);
        view_settings_clock.setOnClickListener(HomeActivity.this);
        //VPN
        view_settings_vpn = findViewById(R.id.view_settings_vpn);
        view_settings_vpn.setOnClickListener(HomeActivity.this);
        //VPN - STATE
        view_settings_vpn_state = findViewById(R.id.view_settings_vpn_state);
        view_settings_vpn_state.setOnClickListener(HomeActivity.this);
        progress_vpn_state = findViewById(R.id.progress_vpn_state);

        //Launch
        view_settings_launch = findViewById(R.id.view_settings_launch);
        view_settings_launch.setOnClickListener(HomeActivity.this);

        //Settings Clock
        radioGroup_clock = findViewById(R.id.radioGroup_time_mode);
        radioGroup_clock.setOnCheckedChangeListener(HomeActivity.this);
        // The listener is attached before check() runs, so the initial check fires
        // onCheckedChanged, which saves the same value back and skips the clock refresh because
        // home_adapter is still null.
        String clockType = SharePrefUtil.getString(HomeActivity.this, "ClockType", Constant.HOURS_24);
        if (clockType.equals(Constant.HOURS_24)) {
            radioGroup_clock.check(R.id.hours24);
        } else if (clockType.equals(Constant.HOURS_12)) {
            radioGroup_clock.check(R.id.hours12);
        }
        //Spinner VPN
        spinner_vpn = findViewById(R.id.spinner_vpn);
        // The spinner starts from mCountryList, which is empty until setupVPNServices fills it;
        // spinner_adapter.refresh is called after each fill so the new names appear.
        spinner_adapter = new Spinner_Adapter(HomeActivity.this, mCountryList);
        spinner_vpn.setAdapter(spinner_adapter);
        //SwitchCompat VPN
        switch_vpn_state = findViewById(R.id.switch_vpn_state);
        switch_vpn_state.setEnabled(false);

        //Buttons
        btn_application = findViewById(R.id.btn_application);
        btn_application.setOnClickListener(HomeActivity.this);
        btn_wifi_settings = findViewById(R.id.btn_wifi_settings);
        btn_wifi_settings.setOnClickListener(HomeActivity.this);
        btn_system_settings = findViewById(R.id.btn_system_settings);
        btn_system_settings.setOnClickListener(HomeActivity.this);
        btn_vpn_cancel = findViewById(R.id.btn_cancel_vpn);
        btn_vpn_cancel.setOnClickListener(HomeActivity.this);
        img_cancel = findViewById(R.id.img_cancel);

        btn_app_cancel = findViewById(R.id.btn_cancel_app);
        btn_app_cancel.setOnClickListener(HomeActivity.this);
    }


    /**
     * Registers the local-broadcast contract with other screens: each action name maps to one
     * receiver below, and every receiver is recorded in array_receivers for onDestroy.
     * LocalBroadcastManager delivers these on the main thread.
     */
    private void setLocalBroadCastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(HomeActivity.this);
        //Movie reload
        BroadcastReceiver reloadMovie = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String str_type = intent.getStringExtra("Type");
                String str_favorite_state = intent.getStringExtra("Favorite");
                String str_movie = intent.getStringExtra("Movie");
                // The movie arrives as JSON in the Movie extra; Type names the menu whose cached
                // lists in menu_map will change, and Favorite carries Added, Removed or an empty
                // string.
                MovieItemModel itemModel = gson.fromJson(str_movie, MovieItemModel.class);
                //UI Thread for Reloading Data, where the home list and its adapter are read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passes ReloadMovie as the event so the movie is moved to the front of
                        // the Watching category; any favorite change in the same intent is applied
                        // first.
                        update_home_movies_data(str_favorite_state, "ReloadMovie", str_type, itemModel);
                    }
                });
            }
        };
        //Fav State
        BroadcastReceiver favoriteState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String str_type = intent.getStringExtra("Type");
                String str_favorite_state = intent.getStringExtra("Favorite");
                String str_movie = intent.getStringExtra("Movie");
                MovieItemModel itemModel = gson.fromJson(str_movie, MovieItemModel.class);
                //UI Thread for Reloading Data, where the home list and its adapter are read.
                if (!str_favorite_state.isEmpty()) {
                    // Only non-empty favorite states cause an update, and the empty event string
                    // skips the Watching step in update_home_movies_data.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update_home_movies_data(str_favorite_state, "", str_type, itemModel);
                        }
                    });
                }
            }
        };

        //ReloadLive channel
        BroadcastReceiver reloadLive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String str_type = intent.getStringExtra("Type");
                String str_channel = intent.getStringExtra("Channel");
                ChannelModel channel = gson.fromJson(str_channel, ChannelModel.class);
                // Runs directly in onReceive, which for local broadcasts is the main thread, so
                // the rebuild in update_home_live_data touches the views safely.
                update_home_live_data(str_type, channel);
            }
        };
        //Download and Launch APK
        BroadcastReceiver appDownload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An installed app is launched unless isNeedUpdate reports that the stored version
                // is older than web_version; a package that is not installed is always downloaded
                // through DownloadUpdate.
                int version = intent.getIntExtra("web_version", 0);
                String packageName = intent.getStringExtra("packageName");
                String str_app = intent.getStringExtra("app");
                AppModel app = gson.fromJson(str_app, AppModel.class);
                if (Utils.isPackageInstalled(packageName, HomeActivity.this)) {
                    if (isNeedUpdate(version, packageName)) {
                        new DownloadUpdate(app_download_path, app).execute();
                    } else {
                        // A launch intent needs a package name, so an empty or null one shows an
                        // error instead of starting anything.
                        if (packageName != null && !packageName.isEmpty()) {
                            Intent intent_launch = getPackageManager().getLaunchIntentForPackage(packageName);
                            startActivity(intent_launch);
                        } else {
                            Utils.handleError(HomeActivity.this, "PackageName is Null or Empty.");
                        }
                    }
                } else {
                    new DownloadUpdate(app_download_path, app).execute();
                }
            }
        };
        //Build downloading receiver
        BroadcastReceiver kodiBuild = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored for checkBuild, which may run only after media player details are fetched
                // or after its APK download finishes.
                intent_build = intent;
                if (kodi_apk_location.isEmpty()) {
                    getKodiDetails();
                } else {
                    checkMediaPlayer();
                }
            }
        };
        BroadcastReceiver vpnPaidSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String str_vpn_state = intent.getStringExtra("VPN_State");
                // Acts only when VPN_State is Settings and credentials are now stored: the VPN
                // section is rebuilt with a progress dialog and the plan cancel controls become
                // visible.
                if (str_vpn_state.equalsIgnoreCase("Settings")) {
                    if (hasVPNUser()) {
                        setupVPNServices(true);
                        img_cancel.setVisibility(View.VISIBLE);
                        btn_vpn_cancel.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        BroadcastReceiver lastMenu = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A report from the last menu item marks the menu as focused and clears content
                // focus, so the next UP key in dispatchKeyEvent can hand focus to the settings
                // row.
                isLastMenu = intent.getBooleanExtra("Is_Last_Menu", false);
                isFocusedContent = false;
                isFocusedMenu = true;
            }
        };
        BroadcastReceiver focusContent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isFocusedContent = intent.getBooleanExtra("Focused_Content", false);
                isFocusedMenu = false;
            }
        };
        BroadcastReceiver supportReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Launches the support package when it is installed. Otherwise the user is asked,
                // and Yes starts the first of two support APK downloads (order 1); its installer
                // result then chains the second download.
                boolean isPackageInstalled = Utils.isPackageInstalled(Constant.LaunchAPKPackage, HomeActivity.this);
                if (isPackageInstalled) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(Constant.LaunchAPKPackage);
                    startActivity(launchIntent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage("First we need to download the support apps before we can assist you.");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new DownloadSupportAPK(1, firstAPKPath, API.inStallAPKLink1).execute();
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
        };

        BroadcastReceiver receiverExitApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // cancelApp broadcasts ExitApp after a successful plan cancellation, and this
                // receiver turns it into finish().
                finish();
            }
        };
        localBroadcastManager.registerReceiver(reloadMovie, new IntentFilter("ReloadMovie"));
        localBroadcastManager.registerReceiver(favoriteState, new IntentFilter("FavoriteState"));
        localBroadcastManager.registerReceiver(reloadLive, new IntentFilter("ReloadLive"));
        localBroadcastManager.registerReceiver(appDownload, new IntentFilter("APP_download"));
        localBroadcastManager.registerReceiver(kodiBuild, new IntentFilter("kodi_build"));
        localBroadcastManager.registerReceiver(vpnPaidSuccess, new IntentFilter("Vpn_Paid_success"));
        localBroadcastManager.registerReceiver(lastMenu, new IntentFilter("Is_Last_Menu"));
        localBroadcastManager.registerReceiver(focusContent, new IntentFilter("Focused_Content"));
        localBroadcastManager.registerReceiver(supportReceiver, new IntentFilter("SupportApp"));
        localBroadcastManager.registerReceiver(receiverExitApp, new IntentFilter("ExitApp"));
        // This list must name the same receivers registered above; a receiver left out here would
        // stay registered after onDestroy.
        array_receivers.addAll(Arrays.asList(reloadMovie, favoriteState, reloadLive, appDownload, kodiBuild, vpnPaidSuccess, lastMenu, focusContent, supportReceiver, receiverExitApp));
    }

    /**
     * Makes sure the media player is installed and current before its build is handled. An
     * installed, current player goes straight to checkBuild; otherwise DownloadUpdateMediaPlayer
     * fetches kodi_apk_location and calls checkBuild after starting the installer.
     */
    private void checkMediaPlayer() {
        boolean isInstalled = Utils.isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGENAME, HomeActivity.this);
        if (isInstalled) {
            if (isNeedUpdate(kodi_web_version, Constant.MEDIA_PLAYER_PACKAGENAME)) {
                new DownloadUpdateMediaPlayer(kodi_apk_location, kodi_apk_download_path, kodi_web_version, Constant.MEDIA_PLAYER_PACKAGENAME).execute();
            } else {
                checkBuild();
            }
        } else {
            new DownloadUpdateMediaPlayer(kodi_apk_location, kodi_apk_download_path, kodi_web_version, Constant.MEDIA_PLAYER_PACKAGENAME).execute();
        }
    }

    /**
     * Compares the Last_updated stamp of the build in intent_build with the stamp saved in
     * KODI_DATA for the same Kodi_Name. An empty store or an unknown build downloads directly; a
     * known build opens a Download-or-Launch prompt worded by whether the stamps match. A known
     * build whose incoming stamp is null or empty does nothing.
     */
    private void checkBuild() {
        kodi_name = intent_build.getStringExtra("Kodi_Name");
        last_updated = intent_build.getStringExtra("Last_updated");
        String build_url = intent_build.getStringExtra("URL");
        String str_kodi_data = SharePrefUtil.getString(HomeActivity.this, "KODI_DATA", "");
        // Gson returns null for the empty default string, so the null branch below covers the
        // first run with nothing stored.
        kodi_data = gson.fromJson(str_kodi_data, new TypeToken<HashMap<String, String>>() {
        }.getType());
        if (kodi_data != null) {
            if (kodi_data.containsKey(kodi_name)) {
                String old_updated = kodi_data.get(kodi_name);
                if (last_updated != null && !last_updated.isEmpty()) {
                    // Equal stamps, compared ignoring case, mean the build has not changed since
                    // it was installed, so the prompt offers a re-download or a launch with the
                    // "no updates" title.
                    if (old_updated.equalsIgnoreCase(last_updated)) {
                        showAlertWith("Would you like to download the build again or launch?", build_url, "There are no updates.");
                    } else {
                        showAlertWith("Your current build has been updated since you last used it. Would you like to download the updated build now?", build_url, "Please update your build");
                    }
                }
            } else {
                new DownloadUpdateBuild(build_url, build_download_path).execute();
            }
        } else {
            new DownloadUpdateBuild(build_url, build_download_path).execute();
        }
    }

    /**
     * Schedules the EPG and catalogue refreshes from the last success times in shared preferences.
     * With no stored time the fetch starts at once; otherwise the first fetch waits the period
     * minus Utils.getTimeDiff of the stored time, or runs now when that is not positive. Example:
     * a 2-hour difference gives 6 h - 2 h = 4 h until the EPG refresh; 7 hours gives -1 h, so it
     * runs now.
     */
    private void updateDatabase() {
        //////////EPG Program//////////
        handler_epg_update = new Handler();
        // The runnables exist before anything is scheduled, so startEPGUpdateHandler and
        // startMediaUpdateHandler always have a target; later runs are reposted from the insert
        // tasks' onPostExecute.
        runnable_epg_update = new Runnable() {
            @Override
            public void run() {
                getEPGPrograms();
            }
        };
        //////////Media///////
        handler_media_update = new Handler();
        runnable_media_update = new Runnable() {
            @Override
            public void run() {
                getMovieSeriesData();
            }
        };

        long lastEpgUpdated = SharePrefUtil.getLong(HomeActivity.this, "EPGUpdatedTime", 0);
        long lastMediaUpdated = SharePrefUtil.getLong(HomeActivity.this, "MediaUpdatedTime", 0);
        long media_diff = 0;
        long epg_diff = 0;
        // Zero is the preference default, meaning no successful catalogue refresh was ever
        // recorded.
        if (lastMediaUpdated == 0) {
            getMovieSeriesData();
        } else {
            long lastTime = Utils.getTimeDiff(lastMediaUpdated);
            media_diff = media_update_time - lastTime;
            if (media_diff > 0) {
                handler_media_update.postDelayed(runnable_media_update, media_diff);
            } else {
                getMovieSeriesData();
            }
        }

        if (lastEpgUpdated == 0) {
            getEPGPrograms();
        } else {
            long lastTime = Utils.getTimeDiff(lastEpgUpdated);
            epg_diff = epg_update_time - lastTime;
            if (epg_diff > 0) {
                handler_epg_update.postDelayed(runnable_epg_update, epg_diff);
            } else {
                getEPGPrograms();
            }
        }
    }

    /**
     * Request 100 returns from MenuOptionsActivity: on OK on a TV device the menu order held by
     * BoxXApp replaces row 0. Request 201 returns from the first support APK installer and starts
     * the second download. Codes 110, 202 and any other are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (BoxXApp.isIsTV()) {
                    array_menu.clear();
                    array_menu.addAll(BoxXApp.getmInstance().getArray_menu());
                    // Row 0 is the menu row that initialHomeData builds first, so the new menu
                    // order goes there before the adapter redraws the menu.
                    array_home.get(0).setCol_arraylist(array_menu);
                    home_adapter.refreshMenu(array_menu);
                }
            }
        } else if (requestCode == 201) {
            new DownloadSupportAPK(2, secondAPKPath, API.inStallAPKLink2).execute();
        } else if (requestCode == 110) {
            Log.e("ContentModel-->", "ContentModel");
        } else {
            Log.e("Other-->", "else");
        }
    }

    /**
     * Acts on key release only and always returns the default dispatch, so normal focus movement
     * still happens. In move mode UP and DOWN swap the moved row with its neighbour; on TV devices
     * each D-pad direction also broadcasts Focus_State to the live rows.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (isOptionMode) {
                        invisibleNavigate();
                        isOptionMode = false;
                    }
                    // The moved row sits at index_move - 1 in array_home. The guard index_move > 2
                    // keeps the swap partner at index 1 or higher, so row 0, the menu, stays
                    // fixed. Example: index_move 4 swaps rows 3 and 2 and becomes 3; at 2 the
                    // guard stops further moves up.
                    if (isMoveState) {
                        if (index_move > 2) {
                            Collections.swap(array_home, index_move - 1, index_move - 2);
                            index_move = index_move - 1;
                            home_recyclerView.smoothScrollToPosition(index_move);
                            home_adapter.updateHome(array_home, isMoveState, index_move, false);
                        }
                    }
                    //This handle live tv channel menu focus.
                    if (BoxXApp.isIsTV()) {
                        Intent focus_state_update = new Intent("Focus_State");
                        // When the last live menu item holds focus, UP sends Focus_Settings plus
                        // Focus_State false once and clears isLastMenu; every other case sends
                        // Focus_State true.
                        if (isLastMenu) {
                            if (isFocusedMenu) {
                                focus_state_update.putExtra("Focus_State", false);
                                Intent menu_intent = new Intent("Focus_Settings");
                                localBroadcastManager.sendBroadcast(menu_intent);
                                isLastMenu = false;
                            } else {
                                focus_state_update.putExtra("Focus_State", true);
                            }
                        } else {
                            focus_state_update.putExtra("Focus_State", true);
                        }
                        localBroadcastManager.sendBroadcast(focus_state_update);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (isOptionMode) {
                        invisibleNavigate();
                        isOptionMode = false;
                    }
                    if (isMoveState) {
                        // Example with 5 rows: index_move 4 swaps rows 3 and 4 and becomes 5,
                        // after which the guard blocks further moves down, so the moved row never
                        // leaves the list.
                        if (index_move < array_home.size()) {
                            Collections.swap(array_home, index_move - 1, index_move);
                            index_move = index_move + 1;
                            home_recyclerView.smoothScrollToPosition(index_move);
                            home_adapter.updateHome(array_home, isMoveState, index_move, false);
                        }
                    }
                    //This handle live tv channel menu focus.
                    if (BoxXApp.isIsTV()) {
                        Intent intent = new Intent("Focus_State");
                        intent.putExtra("Focus_State", true);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    //This handle live tv channel menu focus.
                    if (BoxXApp.isIsTV()) {
                        Intent intent = new Intent("Focus_State");
                        intent.putExtra("Focus_State", true);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    //This handle live tv channel menu focus.
                    if (BoxXApp.isIsTV() && isLastMenu) {
                        // RIGHT reports only on TV devices from the last menu item, and the
                        // Focus_State extra carries whether content currently has focus.
                        Intent intent = new Intent("Focus_State");
                        if (isFocusedContent) {
                            intent.putExtra("Focus_State", true);
                        } else {
                            intent.putExtra("Focus_State", false);
                        }
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // CENTER and ENTER end move mode exactly as finishMoveState does: the new
                    // order is published to BoxXApp, the adapter redraws, and rows may take focus
                    // again.
                    if (isMoveState) {
                        isMoveState = false;
                        BoxXApp.getmInstance().setArray_home(array_home);
                        home_adapter.updateHome(array_home, isMoveState, index_move, true);
                        home_recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    if (isMoveState) {
                        isMoveState = false;
                        BoxXApp.getmInstance().setArray_home(array_home);
                        home_adapter.updateHome(array_home, isMoveState, index_move, true);
                        home_recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    }
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }


    //Handle MenuItem Selection Event.
    @Override
    public void onMenuItemClick(final String menuName, int index) {
        // On non-TV devices menu_has_focus is broadcast before the click is handled.
        if (!BoxXApp.isIsTV()) {
            Intent focus = new Intent("menu_has_focus");
            localBroadcastManager.sendBroadcast(focus);
        }

        // Recording the click lets later reloads from favorites, watching, recommended and EPG
        // refreshes know which menu is on screen.
        temp_menu_index = index;
        temp_menu_name = menuName;

        // Clicking the active live-type menu (LiveTV, Sports, Adult, RT247, LiveMovies or Music)
        // opens LiveTVActivity with that menu name; clicking any other menu makes it active and
        // builds its rows from menu_map or fetches them first. Movies, Series and Kodi do nothing
        // when already active, and Apps opens the device app list instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menuName.equalsIgnoreCase(Menu.LiveTV.toString())) {
                    String menu_live_type = BoxXApp.getmInstance().getActive_Menu();
                    // The active menu is compared with exact equals, while the menu name above was
                    // matched ignoring case.
                    if (menu_live_type.equals(Menu.LiveTV.toString())) {
                        Intent livetv_dashboard = new Intent(HomeActivity.this, LiveTVActivity.class);
                        livetv_dashboard.putExtra("MenuName", Menu.LiveTV.toString());
                        startActivity(livetv_dashboard);
                    } else {
                        BoxXApp.getmInstance().setActive_Menu(Menu.LiveTV.toString());
                        if (menu_map.containsKey(Menu.LiveTV.toString())) {
                            initialHomeData(Menu.LiveTV.toString());
                        } else {
                            getMenuData(Menu.LiveTV.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.Sports.toString())) {
                    String menu_live_type = BoxXApp.getmInstance().getActive_Menu();
                    if (menu_live_type.equals(Menu.Sports.toString())) {
                        Intent livetv_dashboard = new Intent(HomeActivity.this, LiveTVActivity.class);
                        livetv_dashboard.putExtra("MenuName", Menu.Sports.toString());
                        startActivity(livetv_dashboard);
                    } else {
                        BoxXApp.getmInstance().setActive_Menu(Menu.Sports.toString());
                        if (menu_map.containsKey(Menu.Sports.toString())) {
                            initialHomeData(Menu.Sports.toString());
                        } else {
                            getMenuData(Menu.Sports.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.Adult.toString())) {
                    String menu_live_type = BoxXApp.getmInstance().getActive_Menu();
                    if (menu_live_type.equals(Menu.Adult.toString())) {
                        Intent livetv_dashboard = new Intent(HomeActivity.this, LiveTVActivity.class);
                        livetv_dashboard.putExtra("MenuName", Menu.Adult.toString());
                        startActivity(livetv_dashboard);
                    } else {
                        BoxXApp.getmInstance().setActive_Menu(Menu.Adult.toString());
                        if (menu_map.containsKey(Menu.Adult.toString())) {
                            initialHomeData(Menu.Adult.toString());
                        } else {
                            getMenuData(Menu.Adult.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.RT247.toString())) {
                    String menu_live_type = BoxXApp.getmInstance().getActive_Menu();
                    if (menu_live_type.equals(Menu.RT247.toString())) {
                        Intent livetv_dashboard = new Intent(HomeActivity.this, LiveTVActivity.class);
                        livetv_dashboard.putExtra("MenuName", Menu.RT247.toString());
                        startActivity(livetv_dashboard);
                    } else {
                        BoxXApp.getmInstance().setActive_Menu(Menu.RT247.toString());
                        if (menu_map.containsKey(Menu.RT247.toString())) {
                            initialHomeData(Menu.RT247.toString());
                        } else {
                            getMenuData(Menu.RT247.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.LiveMovies.toString())) {
                    String menu_live_type = BoxXApp.getmInstance().getActive_Menu();
                    if (menu_live_type.equals(Menu.LiveMovies.toString())) {
                        Intent livetv_dashboard = new Intent(HomeActivity.this, LiveTVActivity.class);
                        livetv_dashboard.putExtra("MenuName", Menu.LiveMovies.toString());
                        startActivity(livetv_dashboard);
                    } else {
                        BoxXApp.getmInstance().setActive_Menu(Menu.LiveMovies.toString());
                        if (menu_map.containsKey(Menu.LiveMovies.toString())) {
                            initialHomeData(Menu.LiveMovies.toString());
                        } else {
                            getMenuData(Menu.LiveMovies.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.Music.toString())) {
                    String menu_live_type = BoxXApp.getmInstance().getActive_Menu();
                    if (menu_live_type.equals(Menu.Music.toString())) {
                        Intent livetv_dashboard = new Intent(HomeActivity.this, LiveTVActivity.class);
                        livetv_dashboard.putExtra("MenuName", Menu.Music.toString());
                        startActivity(livetv_dashboard);
                    } else {
                        BoxXApp.getmInstance().setActive_Menu(Menu.Music.toString());
                        if (menu_map.containsKey(Menu.Music.toString())) {
                            initialHomeData(Menu.Music.toString());
                        } else {
                            getMenuData(Menu.Music.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.Movies.toString())) {
                    String menu_movies_type = BoxXApp.getmInstance().getActive_Menu();
                    if (!menu_movies_type.equals(Menu.Movies.toString())) {
                        BoxXApp.getmInstance().setActive_Menu(Menu.Movies.toString());
                        if (menu_map.containsKey(Menu.Movies.toString())) {
                            initialHomeData(Menu.Movies.toString());
                        } else {
                            getMenuData(Menu.Movies.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.Series.toString())) {
                    String menu_series_type = BoxXApp.getmInstance().getActive_Menu();
                    if (!menu_series_type.equals(Menu.Series.toString())) {
                        BoxXApp.getmInstance().setActive_Menu(Menu.Series.toString());
                        if (menu_map.containsKey(Menu.Series.toString())) {
                            initialHomeData(Menu.Series.toString());
                        } else {
                            getMenuData(Menu.Series.toString());
                        }
                    }
                } else if (menuName.equalsIgnoreCase(Menu.Apps.toString())) {
                    String menu_apps_type = BoxXApp.getmInstance().getActive_Menu();
                    if (!menu_apps_type.equalsIgnoreCase(Menu.Apps.toString())) {
                        BoxXApp.getmInstance().setActive_Menu(Menu.Apps.toString());
                        if (menu_map.containsKey(Menu.Apps.toString())) {
                            //Menu data is already loaded.
                            initialHomeData(Menu.Apps.toString());
                        } else {
                            //Menu data not loaded yet, request it.
                            getMenuData(Menu.Apps.toString());
                        }
                    } else {
                        //Go Device App List
                        Intent intent = new Intent(HomeActivity.this, DeviceAppsActivity.class);
                        startActivity(intent);
                    }
                } else if (menuName.equalsIgnoreCase(Menu.Kodi.toString())) {
                    String menu_kodi_type = BoxXApp.getmInstance().getActive_Menu();
                    if (!menu_kodi_type.equalsIgnoreCase(Menu.Kodi.toString())) {
                        BoxXApp.getmInstance().setActive_Menu(Menu.Kodi.toString());
                        if (menu_map.containsKey(Menu.Kodi.toString())) {
                            //Menu data is already loaded.
                            initialHomeData(Menu.Kodi.toString());
                        } else {
                            //Menu data not loaded yet, request it.
                            getMenuData(Menu.Kodi.toString());
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back closes the search overlay first, then the settings overlay, and only with neither
        // open shows the exit alert.
        if (layout_search.getVisibility() == View.VISIBLE) {
            layout_search.setVisibility(View.GONE);
        } else if (layout_settings.getVisibility() == View.VISIBLE) {
            layout_settings.setVisibility(View.GONE);
        } else {
            //default with showing exit alert.
            Utils.showExitAlert(HomeActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding each time the activity resumes pairs with the unbind in onPause;
        // BIND_AUTO_CREATE creates the service when it is not running.
        Intent intent = new Intent(HomeActivity.this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    @Override
    protected void onDestroy() {
        // Both refresh timers are stopped and their handlers nulled so a late onPostExecute
        // calling start*UpdateHandler posts nothing. Receivers and VPN listeners are removed so
        // they no longer call into this finished activity.
        stopProgress();
        databaseHelper.closeDatabase();
        stopEPGUpdateHandler();
        handler_epg_update = null;
        stopMediaUpdateHandler();
        handler_media_update = null;
        for (BroadcastReceiver receiver : array_receivers) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
        VpnStatus.removeStateListener(HomeActivity.this);
        VpnStatus.removeByteCountListener(HomeActivity.this);
        super.onDestroy();
    }

    //Handle Clicks
    @Override
    public void onClick(View v) {
        // Row views pass focus to the control they contain; the two VPN rows open the payment
        // screen instead when no VPN credentials are stored.
        switch (v.getId()) {
            case R.id.imgBtn_search:
                handleSearch();
                break;
            case R.id.view_settings_clock:
                radioGroup_clock.requestFocus();
                break;
            case R.id.view_settings_vpn:
                if (hasVPNUser()) {
                    spinner_vpn.requestFocus();
                } else {
                    gotoVPNPayment();
                }
                break;
            case R.id.view_settings_vpn_state:
                if (hasVPNUser()) {
                    switch_vpn_state.requestFocus();
                } else {
                    gotoVPNPayment();
                }

                break;
            case R.id.btn_application:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                startActivity(intent);
                break;
            case R.id.btn_wifi_settings:
                Intent intent_wifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent_wifi);
                break;
            case R.id.btn_system_settings:
                Intent intent_system = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent_system);
                break;
            case R.id.btn_cancel_vpn:
                // Both calls post to the UI thread in call order, so any open HUD is dismissed
                // before the cancel label is shown.
                stopProgress();
                startProgressWith("Canceling vpn ... ");
                cancelVPN();
                break;
            case R.id.btn_cancel_app:
                cancelAppAlert();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only when a real server is selected; the stored credentials are copied into the
        // profile right before connecting. Turning the switch on starts LaunchVPN and locks the
        // spinner; turning it off stops the bound service.
        if (isValid(mVpnProfile)) {
            mVpnProfile.mUsername = BoxXApp.getVPN_UserName();
            mVpnProfile.mPassword = BoxXApp.getVPN_Password();
            if (isChecked) {
                startVPN(mVpnProfile);
                onChangeUIStatus(true);
            } else {
                disconnectVPN();
            }

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Saves the choice under ClockType, the key setupSettingsUI reads, and redraws the clock
        // only once the home adapter exists.
        if (checkedId == R.id.hours12) {
            SharePrefUtil.saveString(HomeActivity.this, "ClockType", Constant.HOURS_12);
            if (home_adapter != null) {
                home_adapter.refreshClock(Constant.HOURS_12);
            }
        } else if (checkedId == R.id.hours24) {
            SharePrefUtil.saveString(HomeActivity.this, "ClockType", Constant.HOURS_24);
            if (home_adapter != null) {
                home_adapter.refreshClock(Constant.HOURS_24);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions beyond the profile list.
        if (mProfileList.size() <= position) {
            return;
        }
        // The previous profile is removed from ProfileManager before the new one is added and its
        // UUID saved.
        removeProfile(mVpnProfile);
        mVpnProfile = mProfileList.get(position);
        saveProfile();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Maps OpenVPN state names to a step from 0 to 7 on progress_vpn_state, on the UI thread. Only
     * CONNECTED reaches 7, which sets the switch text to ON; every other state shows OFF.
     * NOPROCESS and USER_VPN_PERMISSION_CANCELLED also unlock the spinner.
     */
    @Override
    public void updateState(String state, String logmessage, int localRank, ConnectionStatus status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String mstatus = "";
                int mProgress = 0;
                switch (state) {
                    case "CONNECTING":
                        mProgress = 1;
                        mstatus = "Connecting...";
                        break;
                    case "WAIT":
                        mstatus = "Waiting for server reply";
                        mProgress = 2;
                        break;
                    case "AUTH":
                        mstatus = "Authenticating...";
                        mProgress = 3;
                        break;
                    case "GET_CONFIG":
                        mstatus = "Getting configuration...";
                        mProgress = 4;
                        break;
                    case "ASSIGN_IP":
                        mstatus = "Assigning ip address...";
                        mProgress = 5;
                        break;
                    case "ADD_ROUTES":
                        mstatus = "Adding routes...";
                        mProgress = 6;
                        break;
                    case "CONNECTED":
                        mstatus = "Connected";
                        mProgress = 7;
                        break;
                    case "RECONNECTING":
                        mstatus = "Reconnecting...";
                        mProgress = 1;
                        break;
                    case "EXITING":
                        mstatus = "Exiting...";
                        mProgress = 5;
                        break;
                    case "RESOLVE":
                        mstatus = "Resolving...";
                        mProgress = 3;
                        break;
                    case "TCP_CONNECT":
                        mstatus = "Connecting...";
                        mProgress = 1;
                        break;
                    case "CONNECTRETRY":
                        mstatus = "Waiting...";
                        mProgress = 0;
                        break;
                    case "NOPROCESS":
                        mstatus = "Disconnected";
                        mProgress = 0;
                        onChangeUIStatus(false);
                        break;
                    case "USER_VPN_PERMISSION_CANCELLED":
                        mstatus = "Disconnected";
                        mProgress = 0;
                        onChangeUIStatus(false);
                        break;
                    default:
                        mstatus = "Disconnected";
                        mProgress = 0;
                        break;
                }
                Log.e(mstatus, "--------->" + mProgress);
                progress_vpn_state.setProgress(mProgress);
                if (mProgress == 7) {
                    switch_vpn_state.setText("ON");
                } else {
                    switch_vpn_state.setText("OFF");
                }
            }
        });
    }

    @Override
    public void updateByteCount(long in, long diffIn, long out, long diffOut) {

    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    //HTTP Request and Database works.
    private void getHomeData() {
        // Loads the home payload. On success it sets the background, replaces the menu and option
        // lists, merges the menu with any saved Menu_Array order, builds the first menu's rows
        // and, when any live-type menu exists, starts the EPG and catalogue schedules.
        isReadyInitialData = false;
        stopProgress();
        // Both helpers post to the UI thread in call order, so a HUD left from an earlier step is
        // dismissed before the loading label appears.
        startProgress();
        AndroidNetworking.post(API.GET_HOME_DATA_URL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("timestamp", Utils.getUTCTime())
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // Cleared before parsing; the Gson results below then replace both
                            // lists entirely.
                            if (!array_menu.isEmpty()) {
                                array_menu.clear();
                            }
                            if (!array_option.isEmpty()) {
                                array_option.clear();
                            }
                            try {
                                // The result field decides the branch; an error response carries
                                // its text in error, which handleErrorMessage may turn into a
                                // return to PIN verification.
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    String str_bg = response.getString("Background");
                                    // Picasso shows black while loading and on a load error; the
                                    // catch covers failures thrown while the request is being set
                                    // up.
                                    if (!str_bg.isEmpty()) {
                                        try {
                                            Picasso.get()
                                                    .load(str_bg)
                                                    .placeholder(R.color.colorBlack)
                                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                    .memoryPolicy(MemoryPolicy.NO_STORE)
                                                    .error(R.color.colorBlack)
                                                    .into(bg_image);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            bg_image.setImageResource(R.color.colorBlack);
                                        }
                                    } else {
                                        bg_image.setImageResource(R.color.colorBlack);
                                    }
                                    // array_menu is replaced by the server's menu, and the
                                    // MenuModel casts below rely on this Gson element type.
                                    JSONArray menu = response.getJSONArray("Menu");
                                    array_menu = gson.fromJson(menu.toString(), new TypeToken<ArrayList<MenuModel>>() {
                                    }.getType());
                                    // Menu_Array holds a previously saved menu order as JSON; null
                                    // is the default when nothing was saved.
                                    String array_str_menu = SharePrefUtil.getString(HomeActivity.this, "Menu_Array", null);
                                    //
                                    JSONArray options = response.getJSONArray("Subcategories");
                                    array_option = gson.fromJson(options.toString(), new TypeToken<ArrayList<OptionModel>>() {
                                    }.getType());
                                    // Options are published globally and assigned before any row
                                    // is built, because getOption reads array_option for every
                                    // row.
                                    BoxXApp.getmInstance().setArray_option(array_option);
                                    // The merge keeps the saved order: saved names missing from
                                    // the new menu are removed, then new names absent from the
                                    // saved list are appended, all compared ignoring case.
                                    // Example: saved [Movies, LiveTV, Apps] and server [LiveTV,
                                    // Movies, Kodi] give [Movies, LiveTV, Kodi].
                                    if (array_str_menu != null && !array_str_menu.isEmpty()) {
                                        ArrayList<Object> array_old_menu = gson.fromJson(array_str_menu, new TypeToken<ArrayList<MenuModel>>() {
                                        }.getType());
                                        ArrayList<Object> array_merge_menu = new ArrayList<>();
                                        array_merge_menu.clear();
                                        array_merge_menu.addAll(array_old_menu);
                                        //Compare old and new menu data list and cut the off ones.
                                        for (Object item : array_old_menu) {
                                            String name = ((MenuModel) item).getName();
                                            boolean flag = false;
                                            for (Object item_new : array_menu) {
                                                String name_new = ((MenuModel) item_new).getName();
                                                if (name.equalsIgnoreCase(name_new)) {
                                                    flag = true;
                                                    break;
                                                }
                                            }
                                            if (!flag) {
                                                // array_merge_menu holds the same instances as
                                                // array_old_menu, so remove finds the item being
                                                // dropped.
                                                array_merge_menu.remove(item);
                                            }
                                        }
                                        //Compare new and old menu data list and add the new ones.
                                        for (Object item : array_menu) {
                                            String name = ((MenuModel) item).getName();
                                            boolean flag = false;
                                            for (Object item_old : array_old_menu) {
                                                String name_old = ((MenuModel) item_old).getName();
                                                if (name.equalsIgnoreCase(name_old)) {
                                                    flag = true;
                                                    break;
                                                }
                                            }

                                            if (!flag) {
                                                array_merge_menu.add(item);
                                            }
                                        }
                                        if (array_merge_menu.size() == 0) {
                                            stopProgress();
                                            Utils.handleError(HomeActivity.this, "Empty menu data. Please finish your setup");
                                        } else {
                                            // In the saved-order path only a LiveTV MenuName is
                                            // built from this payload; any other first menu is
                                            // requested again through getMenuData.
                                            String str_menu = response.getString("MenuName");
                                            temp_menu_name = str_menu;
                                            //Save menu Array
                                            BoxXApp.getmInstance().setArray_menu(array_merge_menu);
                                            //Save Active_Menu Name
                                            BoxXApp.getmInstance().setActive_Menu(str_menu);
                                            if (str_menu.equalsIgnoreCase(Menu.LiveTV.toString())) {
                                                getSetLiveContentDataWith(response, str_menu);
                                                getSetArrayGroupWith(response, str_menu);
                                                isReadyInitialData = true;
                                                initialHomeData(str_menu);
                                            } else {
                                                //getData By HTTP request.
                                                getMenuData(str_menu);
                                            }
                                        }
                                    } else {
                                        // Without a saved order the server menu is used as it
                                        // came; the first menu entry becomes active, while the
                                        // rows are built for the MenuName the payload names.
                                        BoxXApp.getmInstance().setArray_menu(array_menu);
                                        String menu_type = response.getString("MenuName");
                                        temp_menu_name = menu_type;
                                        if (array_menu.size() == 0) {
                                            stopProgress();
                                            Utils.handleError(HomeActivity.this, "Empty data. Please finish your setup.");
                                        } else {
                                            BoxXApp.getmInstance().setActive_Menu(((MenuModel) array_menu.get(0)).getName());
                                            if (menu_type.equalsIgnoreCase(Menu.LiveTV.toString())
                                                    || menu_type.equalsIgnoreCase(Menu.Sports.toString())
                                                    || menu_type.equalsIgnoreCase(Menu.Adult.toString())
                                                    || menu_type.equalsIgnoreCase(Menu.RT247.toString())
                                                    || menu_type.equalsIgnoreCase(Menu.LiveMovies.toString())
                                                    || menu_type.equalsIgnoreCase(Menu.Music.toString())) {
                                                getSetLiveContentDataWith(response, menu_type);
                                                getSetArrayGroupWith(response, menu_type);
                                            } else if (menu_type.equalsIgnoreCase(Menu.Movies.toString())
                                                    || menu_type.equalsIgnoreCase(Menu.Series.toString())) {
                                                getSetMovieContentDataWith(response, menu_type);
                                            } else if (menu_type.equalsIgnoreCase(Menu.Apps.toString())) {
                                                getSetAppContentDataWith(response, menu_type);
                                            } else if (menu_type.equalsIgnoreCase(Menu.Kodi.toString())){
                                                getSetKodiContentDataWith(response, menu_type);
                                            } else if (menu_type.equalsIgnoreCase(Menu.Gaming.toString())) {

                                            }
                                            isReadyInitialData = true;
                                            initialHomeData(menu_type);
                                        }
                                    }
                                } else {
                                    stopProgress();
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }
                                // Runs after either result branch: the EPG and catalogue refreshes
                                // are scheduled only when the menu contains at least one live-type
                                // entry.
                                boolean isRequiredUpdate = false;
                                for (Object item : array_menu) {
                                    String menu_type = ((MenuModel) item).getName();
                                    if (menu_type.equalsIgnoreCase(Menu.LiveTV.toString())
                                            || menu_type.equalsIgnoreCase(Menu.Sports.toString())
                                            || menu_type.equalsIgnoreCase(Menu.Adult.toString())
                                            || menu_type.equalsIgnoreCase(Menu.RT247.toString())
                                            || menu_type.equalsIgnoreCase(Menu.LiveMovies.toString())
                                            || menu_type.equalsIgnoreCase(Menu.Music.toString())) {
                                        isRequiredUpdate = true;
                                        break;
                                    }
                                }
                                if (isRequiredUpdate) {
                                    updateDatabase();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopProgress();
                                Utils.handleError(HomeActivity.this, "Get home data parse error.");
                            }
                        } else {
                            stopProgress();
                            Utils.handleError(HomeActivity.this, "Get home data response is empty.");
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(HomeActivity.this, "Get home data network error.");
                        stopProgress();
                    }

                });
    }

    /**
     * Fetches one menu's ContentData, stores it in menu_map through the matching getSet*With
     * parser and builds rows for str_menu, the requested name, rather than the MenuName echoed in
     * the response.
     */
    private void getMenuData(final String str_menu) {
        stopProgress();
        startProgress();
        AndroidNetworking.post(API.GET_MENU_DATA_URL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("timestamp", Utils.getUTCTime())
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .addBodyParameter("menu", str_menu)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    String menu_type = response.getString("MenuName");
                                    if (menu_type.equalsIgnoreCase(Menu.LiveTV.toString())
                                            || menu_type.equalsIgnoreCase(Menu.Sports.toString())
                                            || menu_type.equalsIgnoreCase(Menu.Adult.toString())
                                            || menu_type.equalsIgnoreCase(Menu.RT247.toString())
                                            || menu_type.equalsIgnoreCase(Menu.LiveMovies.toString())
                                            || menu_type.equalsIgnoreCase(Menu.Music.toString())) {
                                        getSetLiveContentDataWith(response, menu_type);
                                        getSetArrayGroupWith(response, menu_type);
                                    } else if (menu_type.equalsIgnoreCase(Menu.Movies.toString())
                                            || menu_type.equalsIgnoreCase(Menu.Series.toString())) {
                                        getSetMovieContentDataWith(response, menu_type);
                                    } else if (menu_type.equalsIgnoreCase(Menu.Apps.toString())) {
                                        getSetAppContentDataWith(response, menu_type);
                                    } else if (menu_type.equalsIgnoreCase(Menu.Kodi.toString())){
                                        getSetKodiContentDataWith(response, menu_type);
                                    } else if (menu_type.equalsIgnoreCase(Menu.Gaming.toString())) {

                                    }
                                    isReadyInitialData = true;
                                    initialHomeData(str_menu);
                                } else {
                                    stopProgress();
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopProgress();
                            }
                        } else {
                            stopProgress();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(HomeActivity.this, "Home tv group category get network error.");
                        stopProgress();
                    }
                });
    }

    /**
     * Parses ChannelData into LiveTVGroupModel entries and stores the list in BoxXApp under the
     * menu type. A JSON error stops parsing before the store, so the previously stored groups stay
     * in place.
     */
    private void getSetArrayGroupWith(final JSONObject object, final String menutype) {
        try {
            ArrayList<LiveTVGroupModel> arrayGroup = new ArrayList<>();
            JSONArray groupData = object.getJSONArray("ChannelData");
            for (int i = 0; i < groupData.length(); i++){
                LiveTVGroupModel groupModel = gson.fromJson(groupData.get(i).toString(), LiveTVGroupModel.class);
                arrayGroup.add(groupModel);
            }
            BoxXApp.getmInstance().setArray_live_tv_group(menutype, arrayGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ContentData is an object mapping category name to an array. Non-empty arrays become AppModel
     * lists in key order, empty categories are dropped and get no row, and the new map replaces
     * menu_map's entry. A JSON error leaves menu_map unchanged.
     */
    private void getSetAppContentDataWith(JSONObject object, String menutype) {
        try {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            JSONObject subContent = object.getJSONObject("ContentData");
            Iterator<String> iterator = subContent.keys();
            while (iterator.hasNext()) {
                String categoryName = iterator.next();
                JSONArray dataArray = subContent.getJSONArray(categoryName);
                if (dataArray.length() > 0) {
                    ArrayList<AppModel> array = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<AppModel>>() {
                    }.getType());
                    menu_object.put(categoryName, array);
                }
            }
            menu_map.put(menutype, menu_object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as the app parser but with KodiModel items; initialHomeData later shows them
     * through initAppContentWith.
     */
    private void getSetKodiContentDataWith(JSONObject object, String menutype) {
        try {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            JSONObject subContent = object.getJSONObject("ContentData");
            Iterator<String> iterator = subContent.keys();
            while (iterator.hasNext()) {
                String categoryName = iterator.next();
                JSONArray dataArray = subContent.getJSONArray(categoryName);
                if (dataArray.length() > 0) {
                    ArrayList<KodiModel> array = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<KodiModel>>() {
                    }.getType());
                    menu_object.put(categoryName, array);
                }
            }
            menu_map.put(menutype, menu_object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Live categories become ChannelModel lists; initialHomeData later pairs each channel with its
     * current programme from the database.
     */
    private void getSetLiveContentDataWith(JSONObject object, String menutype) {
        try {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            JSONObject subContent = object.getJSONObject("ContentData");
            Iterator<String> iterator = subContent.keys();
            while (iterator.hasNext()) {
                String categoryName = iterator.next();
                JSONArray dataArray = subContent.getJSONArray(categoryName);
                if (dataArray.length() > 0) {
                    ArrayList<ChannelModel> array = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<ChannelModel>>() {
                    }.getType());
                    menu_object.put(categoryName, array);
                }
            }
            menu_map.put(menutype, menu_object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides filling menu_map, publishes the Favorites category to BoxXApp; it is the same list
     * instance that goes into the map.
     */
    private void getSetMovieContentDataWith(JSONObject object, String menutype) {
        try {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            JSONObject subContent = object.getJSONObject("ContentData");
            Iterator<String> iterator = subContent.keys();
            while (iterator.hasNext()) {
                String categoryName = iterator.next();
                JSONArray dataArray = subContent.getJSONArray(categoryName);
                if (dataArray.length() > 0) {
                    ArrayList<MovieItemModel> array = gson.fromJson(dataArray.toString(), new TypeToken<ArrayList<MovieItemModel>>() {
                    }.getType());
                    menu_object.put(categoryName, array);
                    if (categoryName.equalsIgnoreCase(Content.Favorites.toString())) {
                        BoxXApp.setArray_favorite_movie(array);
                    }
                }
            }
            menu_map.put(menutype, menu_object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds array_home from scratch for one menu: row 0 is the menu list from BoxXApp, then one
     * row per cached category in menu_map order, with live channels joined to their current EPG
     * programme. A menu missing from menu_map yields only the menu row. It ends in initHomePage,
     * which creates or refreshes the adapter.
     */
    private void initialHomeData(String menutype) {
        stopProgress();
        startProgress();
        if (!array_home.isEmpty()) {
            array_home.clear();
        }
        HomeColumnModel option_menu = new HomeColumnModel();
        option_menu.setOptionModel(getOption(Option.Menu.toString()));
        option_menu.setCol_arraylist(BoxXApp.getmInstance().getArray_menu());
        array_home.add(option_menu);
        if (menutype.equalsIgnoreCase(Menu.LiveTV.toString())
                || menutype.equalsIgnoreCase(Menu.Sports.toString())
                || menutype.equalsIgnoreCase(Menu.Adult.toString())
                || menutype.equalsIgnoreCase(Menu.RT247.toString())
                || menutype.equalsIgnoreCase(Menu.LiveMovies.toString())
                || menutype.equalsIgnoreCase(Menu.Music.toString())) {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            // Defaults to an empty map so a menu that was never fetched builds no content rows
            // instead of failing.
            if (menu_map.containsKey(menutype)) {
                menu_object = (LinkedHashMap<String, Object>) menu_map.get(menutype);
            }
            if (menu_object.size() > 0) {
                //Array Channels data.
                ArrayList<ChannelModel> array_model;
                for (String key : menu_object.keySet()) {
                    array_model = (ArrayList<ChannelModel>) menu_object.get(key);
                    // The channel list is copied before use, so the row's list is a separate
                    // ArrayList from the one cached in menu_map.
                    initLiveContentWith(key, new ArrayList<ChannelModel>(array_model));
                }
            }
        } else if (menutype.equalsIgnoreCase(Menu.Movies.toString())
                || menutype.equalsIgnoreCase(Menu.Series.toString())) {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            if (menu_map.containsKey(menutype)) {
                menu_object = (LinkedHashMap<String, Object>) menu_map.get(menutype);
            }
            if (menu_object.size() > 0) {
                ArrayList<MovieItemModel> array_model;
                for (String key : menu_object.keySet()) {
                    array_model = (ArrayList<MovieItemModel>) menu_object.get(key);
                    // Empty movie categories are skipped here; the parser already drops them, and
                    // this check also covers lists later emptied by a favorite removal.
                    if (array_model.size() > 0) {
                        initMovieContentWith(key, new ArrayList<Object>(array_model));
                    }
                }
            }

        } else if (menutype.equalsIgnoreCase(Menu.Apps.toString())) {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            if (menu_map.containsKey(menutype)) {
                menu_object = (LinkedHashMap<String, Object>) menu_map.get(menutype);
            }
            if (menu_object.size() > 0) {
                ArrayList<AppModel> array_model;
                for (String key : menu_object.keySet()) {
                    array_model = (ArrayList<AppModel>) menu_object.get(key);
                    initAppContentWith(key, new ArrayList<Object>(array_model));
                }
            }
        } else if (menutype.equalsIgnoreCase(Menu.Kodi.toString())) {
            LinkedHashMap<String, Object> menu_object = new LinkedHashMap<>();
            if (menu_map.containsKey(menutype)) {
                menu_object = (LinkedHashMap<String, Object>) menu_map.get(menutype);
            }
            if (menu_object.size() > 0) {
                ArrayList<KodiModel> array_model;
                for (String key : menu_object.keySet()) {
                    array_model = (ArrayList<KodiModel>) menu_object.get(key);
                    // Kodi items reuse the app row builder, so both menus produce rows of the same
                    // shape.
                    initAppContentWith(key, new ArrayList<Object>(array_model));
                }
            }
        } else if (menutype.equalsIgnoreCase(Menu.Gaming.toString())) {

        }
        initHomePage(menutype);
    }

    //Initial Live TV Content Data.
    private void initLiveContentWith(String optionName, ArrayList<ChannelModel> array_model) {

        // Builds one ContentModel per channel, combining the channel's id, tvg id and name with
        // its current programme. The database result is read by position, so
        // getCurrentProgramsWith must return one ProgramModel per channel in the same order; a
        // shorter result would throw an index error.
        ArrayList<Object> array_object = new ArrayList<>();
        ArrayList<ProgramModel> array_current_program = databaseHelper.getCurrentProgramsWith(array_model);
        for (int i = 0; i < array_model.size(); i++) {
            ContentModel contentModel = new ContentModel();
            int id = array_model.get(i).getId();
            String tvg_id = array_model.get(i).getTvgid();
            String channel_name = array_model.get(i).getChannel_name();
            contentModel.setId(id);
            contentModel.setTvg_id(tvg_id);
            contentModel.setChannelName(channel_name);
            // Title, description, image and start/end times come from the programme matched by
            // index i.
            ProgramModel programModel = array_current_program.get(i);
            String str_title = programModel.getTitle();
            String str_description = programModel.getDescription();
            String str_imageurl = programModel.getImageurl();
            String str_start_time = programModel.getStart_time();
            String str_end_time = programModel.getEnd_time();
            contentModel.setTitle(str_title);
            contentModel.setDescription(str_description);
            contentModel.setImgUrl(str_imageurl);
            contentModel.setStart_time(str_start_time);
            contentModel.setEnd_time(str_end_time);
            array_object.add(contentModel);
        }
        HomeColumnModel content = new HomeColumnModel();
        content.setOptionModel(getOption(optionName));
        content.setCol_arraylist(array_object);
        array_home.add(content);
    }

    //Initial Movie and Serie Data
    private void initMovieContentWith(String optionName, ArrayList<Object> array_model) {
        // Movie and app rows take their list as given; getOption supplies the row's OptionModel by
        // category name.
        HomeColumnModel content = new HomeColumnModel();
        content.setOptionModel(getOption(optionName));
        content.setCol_arraylist(array_model);
        array_home.add(content);
    }

    private void initAppContentWith(String optionName, ArrayList<Object> array_model) {
        HomeColumnModel content = new HomeColumnModel();
        content.setOptionModel(getOption(optionName));
        content.setCol_arraylist(array_model);
        array_home.add(content);
    }

    /**
     * The first call creates HomeItemAdapter with three callbacks: option clicks open search,
     * settings or the TV menu editor; content focus records positions for invisibleNavigate;
     * unfold starts and ends move mode. Later calls only refresh the data on the UI thread. The
     * HUD stays up while an EPG refresh is running.
     */
    private void initHomePage(final String menu_type) {
        if (home_adapter != null) {
            //Refresh the existing adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    home_adapter.refreshContent(array_home, menu_type);
                }
            });

        } else {
            //Create the adapter on first load.
            home_adapter = new HomeItemAdapter(HomeActivity.this, array_home, menu_type, new MenuOptionClickListener() {
                @Override
                public void onMenuOptionClick(String option_str) {
                    if (option_str.equals(Option.Search.toString())) {
                        layout_settings.setVisibility(View.GONE);
                        layout_search.setVisibility(View.VISIBLE);
                        edt_search_title.requestFocus();
                    } else if (option_str.equals(Option.Settings.toString())) {
                        layout_search.setVisibility(View.GONE);
                        layout_settings.setVisibility(View.VISIBLE);
                        view_settings_clock.requestFocus();
                        // The VPN plan cancel controls show only when credentials are stored.
                        if (hasVPNUser()) {
                            btn_vpn_cancel.setVisibility(View.VISIBLE);
                            img_cancel.setVisibility(View.VISIBLE);
                        } else {
                            btn_vpn_cancel.setVisibility(View.GONE);
                            img_cancel.setVisibility(View.GONE);
                        }
                    } else if (option_str.equals(Option.Menu.toString())) {
                        if (BoxXApp.isIsTV()) {
                            Intent intent = new Intent(HomeActivity.this, MenuOptionsActivity.class);
                            // Request code 100 is handled in onActivityResult, which reloads the
                            // menu row after the user reorders it.
                            startActivityForResult(intent, 100);
                        }
                    } else if (option_str.equals(Option.Content.toString())) {
                        Log.e("ContentModel-->", "This is ContentModel Mode.");
                    }
                }
            }, new ContentButtonFocusListener() {
                @Override
                public void onButtonFocused(int index) {
                    // A focused content button turns option mode on, and the next UP or DOWN hides
                    // the extra buttons of the previously focused row.
                    isOptionMode = true;
                    index_prev = index_current;
                    index_current = index;
                }
            }, new UnfoldStateListener() {
                @Override
                public void enableMoveState(int index) {
                    // Blocking descendant focus keeps rows from taking D-pad focus, so
                    // dispatchKeyEvent can move the row at index_move - 1 instead.
                    isMoveState = true;
                    index_move = index;
                    home_recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }

                @Override
                public void finishMoveState() {
                    isMoveState = false;
                    // The new row order is published to BoxXApp before focus is given back to the
                    // rows.
                    BoxXApp.getmInstance().setArray_home(array_home);
                    home_adapter.updateHome(array_home, isMoveState, index_move, true);
                    home_recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                }
            });
            home_recyclerView.setAdapter(home_adapter);
        }
        if (!isRequiredDBUpdate) {
            stopProgress();
        }
    }

    /**
     * Returns the first option whose name matches ignoring case, or the first option when none
     * does; array_option must not be empty.
     */
    private OptionModel getOption(String optionName) {
        OptionModel optionMenu = array_option.get(0);
        for (int i = 0; i < array_option.size(); i++) {
            if (array_option.get(i).getName().equalsIgnoreCase(optionName)) {
                optionMenu = array_option.get(i);
                break;
            }
        }
        return optionMenu;
    }

    private void invisibleNavigate() {
        // Hides the navigate and unfold buttons of the previously focused row. Positions 0 and 1
        // are never touched, and a row scrolled off screen has no view holder and is skipped.
        if (index_prev > 1) {
            RecyclerView.ViewHolder content = home_recyclerView.findViewHolderForAdapterPosition(index_prev);
            if (content != null) {
                ImageButton imgBtn_navigate = content.itemView.findViewById(R.id.imgBtn_navigate);
                imgBtn_navigate.setVisibility(View.GONE);
                ImageButton imgBtn_unfold = content.itemView.findViewById(R.id.imgBtn_unfold);
                imgBtn_unfold.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The HUD helpers post to the UI thread so network callbacks and background tasks can call
     * them, and they do nothing once the activity is finishing.
     */
    private void startProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    progressHUD.setLabel("Loading...");
                    progressHUD.show();
                }
            }
        });

    }

    private void startProgressWith(final String str_hint) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    progressHUD.setLabel(str_hint);
                    progressHUD.show();
                }
            }
        });
    }

    private void stopProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (progressHUD != null) {
                        if (progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts the EPG refresh chain: InsertEPGDataWith stores programmes and on success calls
     * getEPGImages; UpdateEpgLogoUrl then records the time, rebuilds the rows and reschedules.
     * Network failures clear isRequiredDBUpdate and dismiss the HUD.
     */
    private void getEPGPrograms() {
        isRequiredDBUpdate = true;
        startProgressWith("Please wait while we update your content");
        AndroidNetworking.post(API.GET_EPG_PRO)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .addBodyParameter("timestamp", Utils.getUTCTime())
                .addBodyParameter("deviceid", BoxXApp.getmInstance().getDevice_id())
                .addBodyParameter("macaddress", BoxXApp.getmInstance().getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    new InsertEPGDataWith().execute(response);
                                } else {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(HomeActivity.this, "EPG program parsing Error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        isRequiredDBUpdate = false;
                        stopProgress();
                        Utils.handleError(HomeActivity.this, "EPG program getting network error.");
                    }
                });
    }

    /**
     * Second step of the EPG chain, run only after programmes were stored; a successful reply
     * hands the logo list to UpdateEpgLogoUrl.
     */
    private void getEPGImages() {
        AndroidNetworking.post(API.GET_EPG_IMAGES)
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
                        if (response != null) {
                            try {
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    new UpdateEpgLogoUrl().execute(response);
                                } else {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(HomeActivity.this, "EPG program images parsing error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        isRequiredDBUpdate = false;
                        stopProgress();
                        Utils.handleError(HomeActivity.this, "EPG program images getting network error");
                    }
                });
    }

    /**
     * Pending runs are removed before posting, so at most one EPG refresh is queued; after
     * onDestroy the null handler stops new posts.
     */
    private void startEPGUpdateHandler() {
        stopEPGUpdateHandler();
        if (handler_epg_update != null) {
            handler_epg_update.postDelayed(runnable_epg_update, epg_update_time);
        }
    }

    private void stopEPGUpdateHandler() {
        if (handler_epg_update != null) {
            handler_epg_update.removeCallbacks(runnable_epg_update);
        }
    }


    /**
     * Parses and stores programmes off the UI thread; array_epg is an activity field that each run
     * clears and refills.
     */
    private class InsertEPGDataWith extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            String result = "";
            try {
                JSONArray dataArray = jsonObjects[0].getJSONArray("data");
                array_epg.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    EPGModel epgModel = gson.fromJson(dataArray.get(i).toString(), EPGModel.class);
                    array_epg.add(epgModel);
                }
                databaseHelper.insertEPG_update_Data(array_epg);
                result = "success";
            } catch (JSONException e) {
                e.printStackTrace();
                result = "failed";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Logos are requested only after the programmes were stored.
            if (s.equalsIgnoreCase("success")) {
                getEPGImages();
            }
        }
    }

    /**
     * Parses the programme logo list off the UI thread and writes the logo URLs to the database;
     * the result decides whether the success time is recorded.
     */
    private class UpdateEpgLogoUrl extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            String result = "";
            try {
                JSONArray dataArray = jsonObjects[0].getJSONArray("data");
                array_logos.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    PrologoModel programModel = gson.fromJson(dataArray.get(i).toString(), PrologoModel.class);
                    array_logos.add(programModel);
                }
                databaseHelper.insertEPG_update_ProLogoURL(array_logos);
                result = "success";
            } catch (JSONException e) {
                e.printStackTrace();
                result = "failed";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equalsIgnoreCase("success")) {
                // The stored time feeds updateDatabase's delay on the next launch. Rows are
                // rebuilt so live rows show the new programmes, and the search list is reloaded
                // from the database.
                SharePrefUtil.saveLong(HomeActivity.this, "EPGUpdatedTime", new Date().getTime());
                isRequiredDBUpdate = false;
                if (isReadyInitialData) {
                    initialHomeData(temp_menu_name);
                }
                refreshSearchMediaList();
            }
            // The next EPG refresh is queued a full 6 hours ahead whatever the outcome of this
            // run.
            startEPGUpdateHandler();

        }
    }


    /**
     * Fetches the full movie and series catalogue, which InsertMovieSerieDataWith writes to the
     * database; unlike the EPG chain it shows no progress dialog and does not touch
     * isRequiredDBUpdate.
     */
    private void getMovieSeriesData() {
        AndroidNetworking.post(API.GET_ALL_MOVIE_SERIE_DATA)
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
                        if (response != null) {
                            try {
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    new InsertMovieSerieDataWith().execute(response);
                                } else {
                                    String error = response.getString("error");
                                    handleErrorMessage(error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(HomeActivity.this, "Movie and Serie data parsing error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(HomeActivity.this, "Movie and Serie data getting network error.");
                    }
                });
    }

    /**
     * Same pattern as the EPG timer: remove any pending run, then post one run a full day ahead
     * unless the handler was nulled in onDestroy.
     */
    private void startMediaUpdateHandler() {
        stopMediaUpdateHandler();
        if (handler_media_update != null) {
            handler_media_update.postDelayed(runnable_media_update, media_update_time);
        }
    }

    private void stopMediaUpdateHandler() {
        if (handler_media_update != null) {
            handler_media_update.removeCallbacks(runnable_media_update);
        }
    }


    /**
     * Both the movies and series arrays must be present in data; a missing one fails the whole
     * insert and leaves MediaUpdatedTime at its previous value.
     */
    private class InsertMovieSerieDataWith extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            String result = "";
            try {
                JSONObject dataObject = jsonObjects[0].getJSONObject("data");
                JSONArray movie_dataArray = dataObject.getJSONArray("movies");
                JSONArray serie_dataArray = dataObject.getJSONArray("series");
                array_movies.clear();
                array_series.clear();
                for (int i = 0; i < movie_dataArray.length(); i++) {
                    MovieItemModel movie = gson.fromJson(movie_dataArray.get(i).toString(), MovieItemModel.class);
                    array_movies.add(movie);
                }
                for (int i = 0; i < serie_dataArray.length(); i++) {
                    MovieItemModel movie = gson.fromJson(serie_dataArray.get(i).toString(), MovieItemModel.class);
                    array_series.add(movie);
                }
                databaseHelper.insert_Movies_Series_Data(array_movies, array_series);
                result = "success";
            } catch (JSONException e) {
                e.printStackTrace();
                result = "failed";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equalsIgnoreCase("success")) {
                SharePrefUtil.saveLong(HomeActivity.this, "MediaUpdatedTime", new Date().getTime());
            }
            // The next catalogue refresh is queued a full day ahead after success or failure.
            startMediaUpdateHandler();
        }
    }


    /**
     * Applies a favorite change and then a watch event to the cached lists of menu_type,
     * refreshing the adapter when that menu is on screen. Added puts the movie first in Favorites
     * or creates the category; Removed drops the first entry with the same id and removes the row
     * when it empties; ReloadMovie moves or inserts the movie at the front of Watching.
     */
    private void update_home_movies_data(String favoriteState, String event, String menu_type, MovieItemModel movie) {
        //Favorite Data Reloading.
        if (!favoriteState.isEmpty()) {
            switch (favoriteState) {
                case "Added":
                    if (menu_map.containsKey(menu_type)) {
                        LinkedHashMap<String, Object> menu_object = (LinkedHashMap<String, Object>) menu_map.get(menu_type);
                        // A Favorites row is on screen only when the cached list was non-empty, so
                        // this branch updates that row in place and the else branch appends a new
                        // one.
                        if ((menu_object.get(Content.Favorites.toString()) != null) && (((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString())).size() > 0)) {
                            ArrayList<MovieItemModel> array_fav = new ArrayList<>();
                            array_fav.addAll((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString()));
                            //Add
                            array_fav.add(0, movie);
                            menu_object.put(Content.Favorites.toString(), array_fav);
                            menu_map.put(menu_type, menu_object);

                            //Check the current Active Menu
                            if (temp_menu_name.equals(menu_type)) {
                                // The global favorites list in BoxXApp follows the cache only for
                                // the menu currently on screen.
                                BoxXApp.setArray_favorite_movie((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString()));
                                //Update current UI view.
                                OptionModel option = getOption(Content.Favorites.toString());
                                // Starts at 1 to skip the menu row; the Favorites row is found by
                                // comparing its OptionModel with the one getOption returns.
                                for (int k = 1; k < array_home.size(); k++) {
                                    if (array_home.get(k).getOptionModel().equals(option)) {
                                        ArrayList<Object> array_now = new ArrayList<>((ArrayList<MovieItemModel>) menu_object.get((Content.Favorites.toString())));
                                        array_home.get(k).setCol_arraylist(array_now);
                                        refreshCurrentData(temp_menu_name);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // No cached favorites yet: the category starts with this one movie.
                            ArrayList<MovieItemModel> array_fav = new ArrayList<>();
                            array_fav.add(movie);
                            menu_object.put(Content.Favorites.toString(), array_fav);
                            menu_map.put(menu_type, menu_object);
                            //Check the current Active Menu
                            if (temp_menu_name.equals(menu_type)) {
                                BoxXApp.setArray_favorite_movie((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString()));
                                //Update current UI view.
                                ArrayList<Object> array_now = new ArrayList<>((ArrayList<MovieItemModel>) menu_object.get((Content.Favorites.toString())));
                                // The new Favorites row is appended after the existing rows until
                                // the menu is next rebuilt from menu_map.
                                initMovieContentWith(Content.Favorites.toString(), array_now);
                                refreshCurrentData(temp_menu_name);
                            }
                        }
                    }
                    break;
                case "Removed":
                    if (menu_map.containsKey(menu_type)) {
                        LinkedHashMap<String, Object> menu_object = (LinkedHashMap<String, Object>) menu_map.get(menu_type);
                        if ((menu_object.get(Content.Favorites.toString()) != null) && (((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString())).size() > 0)) {
                            ArrayList<MovieItemModel> array_fav = new ArrayList<>();
                            array_fav.addAll((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString()));
                            // Example: favorites [A, B, C] with B removed become [A, C]; removing
                            // the last item leaves an empty list in menu_map.
                            for (int j = 0; j < array_fav.size(); j++) {
                                if (array_fav.get(j).getId() == movie.getId()) {
                                    array_fav.remove(j);
                                    menu_object.put(Content.Favorites.toString(), array_fav);
                                    menu_map.put(menu_type, menu_object);
                                    //Check the current Active Menu
                                    if (temp_menu_name.equals(menu_type)) {
                                        BoxXApp.setArray_favorite_movie((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString()));
                                        //Update current UI view.
                                        OptionModel option = getOption(Content.Favorites.toString());
                                        for (int k = 1; k < array_home.size(); k++) {
                                            if (array_home.get(k).getOptionModel().equals(option)) {
                                                ArrayList<Object> array_now = new ArrayList<>((ArrayList<MovieItemModel>) menu_object.get(Content.Favorites.toString()));
                                                if (array_now.size() > 0) {
                                                    array_home.get(k).setCol_arraylist(array_now);
                                                } else {
                                                    // An emptied Favorites row is removed from the
                                                    // screen, while menu_map keeps the empty list.
                                                    array_home.remove(k);
                                                }
                                                refreshCurrentData(temp_menu_name);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
            }
        }

        if (event.equals("ReloadMovie")) {
            if (menu_map.containsKey(menu_type)) {
                LinkedHashMap<String, Object> menu_object = (LinkedHashMap<String, Object>) menu_map.get(menu_type);
                if ((menu_object.get(Content.Watching.toString()) != null) && (((ArrayList<MovieItemModel>) menu_object.get(Content.Watching.toString())).size() > 0)) {
                    ArrayList<MovieItemModel> array_watch = new ArrayList<>();
                    array_watch.addAll((ArrayList<MovieItemModel>) menu_object.get(Content.Watching.toString()));
                    // A match is moved to the front; reaching the last index without a match
                    // inserts the movie at the front. Example: [A, B, C] with B gives [B, A, C];
                    // with D gives [D, A, B, C].
                    for (int i = 0; i < array_watch.size(); i++) {
                        if (array_watch.get(i).getId() == movie.getId()) {
                            array_watch.remove(i);
                            array_watch.add(0, movie);
                            menu_object.put(Content.Watching.toString(), array_watch);
                            menu_map.put(menu_type, menu_object);
                            //Check the current Active Menu
                            if (temp_menu_name.equals(menu_type)) {
                                //Update current UI view.
                                OptionModel option = getOption(Content.Watching.toString());
                                for (int j = 1; j < array_home.size(); j++) {
                                    if (array_home.get(j).getOptionModel().equals(option)) {
                                        ArrayList<Object> array_now = new ArrayList<>((ArrayList<MovieItemModel>) menu_object.get((Content.Watching.toString())));
                                        array_home.get(j).setCol_arraylist(array_now);
                                        refreshCurrentData(temp_menu_name);
                                        break;
                                    }
                                }
                            }
                            break;
                        } else {
                            if (i == array_watch.size() - 1) {
                                array_watch.add(0, movie);
                                menu_object.put(Content.Watching.toString(), array_watch);
                                menu_map.put(menu_type, menu_object);
                                //Check the current Active Menu
                                if (temp_menu_name.equals(menu_type)) {
                                    //Update current UI view.
                                    OptionModel option = getOption(Content.Watching.toString());
                                    for (int j = 1; j < array_home.size(); j++) {
                                        if (array_home.get(j).getOptionModel().equals(option)) {
                                            ArrayList<Object> array_now = new ArrayList<>((ArrayList<MovieItemModel>) menu_object.get((Content.Watching.toString())));
                                            array_home.get(j).setCol_arraylist(array_now);
                                            refreshCurrentData(temp_menu_name);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // No Watching category yet: the cached list is created with this movie, and a
                    // row is appended when this menu is showing.
                    ArrayList<MovieItemModel> array_watching = new ArrayList<>();
                    array_watching.add(movie);
                    menu_object.put(Content.Watching.toString(), array_watching);
                    menu_map.put(menu_type, menu_object);
                    //Check the current Active Menu
                    if (temp_menu_name.equals(menu_type)) {
                        ArrayList<Object> array_now = new ArrayList<>((ArrayList<MovieItemModel>) menu_object.get((Content.Watching.toString())));
                        initMovieContentWith(Content.Watching.toString(), array_now);
                        //Update current UI view.
                        refreshCurrentData(temp_menu_name);
                    }
                }
            }
        }
        // The HUD is dismissed after every call, whether or not anything changed.
        stopProgress();
    }

    /**
     * Moves a just-watched channel to the front of the Recommended category, inserting it when
     * absent, and rebuilds the whole home page when that menu is showing. Example: ids [5, 9, 2]
     * with channel 2 give [2, 5, 9]; with channel 7 they give [7, 5, 9, 2].
     */
    private void update_home_live_data(String menu_type, ChannelModel channel) {
        if (menu_map.containsKey(menu_type)) {
            LinkedHashMap<String, Object> menu_object = (LinkedHashMap<String, Object>) menu_map.get(menu_type);
            if ((menu_object.get(Content.Recommended.toString()) != null) && (((ArrayList<ChannelModel>) menu_object.get(Content.Recommended.toString())).size() > 0)) {
                ArrayList<ChannelModel> array_recommend = new ArrayList<>();
                array_recommend.addAll((ArrayList<ChannelModel>) menu_object.get(Content.Recommended.toString()));
                for (int i = 0; i < array_recommend.size(); i++) {
                    if (array_recommend.get(i).getId() == channel.getId()) {
                        array_recommend.remove(i);
                        array_recommend.add(0, channel);
                        menu_object.put(Content.Recommended.toString(), array_recommend);
                        menu_map.put(menu_type, menu_object);
                        break;
                    } else {
                        if (i == array_recommend.size() - 1) {
                            array_recommend.add(0, channel);
                            menu_object.put(Content.Recommended.toString(), array_recommend);
                            menu_map.put(menu_type, menu_object);
                            break;
                        }
                    }
                }
            } else {
                ArrayList<ChannelModel> array_recommend = new ArrayList<>();
                array_recommend.add(channel);
                menu_object.put(Content.Recommended.toString(), array_recommend);
                menu_map.put(menu_type, menu_object);
            }

            if (temp_menu_name.equals(menu_type)) {
                initialHomeData(menu_type);
            }
        }
    }

    /**
     * Refreshes the adapter on the UI thread and dismisses the HUD; home_adapter must already
     * exist.
     */
    private void refreshCurrentData(final String menu_type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                home_adapter.refreshContent(array_home, menu_type);
                progressHUD.dismiss();
            }
        });
    }

    /**
     * One specific server error text sends the user to PIN verification and closes this screen;
     * any other text is shown through Utils.handleError.
     */
    private void handleErrorMessage(String error) {
        if (error.equalsIgnoreCase("Your snapp code is invalid")) {
            Intent intent = new Intent(HomeActivity.this, PinCodeVerifyActivity.class);
            intent.putExtra("KeepState", false);
            startActivity(intent);
            finish();
        } else {
            Utils.handleError(HomeActivity.this, error);
        }
    }

    /**
     * Reloads the full movie and series list from the database into the search adapter after a
     * refresh.
     */
    private void refreshSearchMediaList() {
        array_media.clear();
        array_media.addAll(databaseHelper.getMovieSerieData());
        search_adapter.refresh(array_media);
    }

    /**
     * Branches on the adapter's current filtered list: none shows an error, one opens its details
     * directly, and more go to SearchResultActivity with the typed title and the list serialized
     * as JSON.
     */
    private void handleSearch() {
        int count = search_adapter.array_temp.size();
        if (count == 0) {
            Utils.handleError(HomeActivity.this, "No Search Result. Please try again.");
        } else if (count == 1) {
            getMediaDetails(search_adapter.array_temp.get(0));
        } else {
            Intent intent = new Intent(HomeActivity.this, SearchResultActivity.class);
            intent.putExtra("SearchTitle", edt_search_title.getText().toString());
            intent.putExtra("ResultArray", gson.toJson(search_adapter.array_temp));
            startActivity(intent);
        }
    }


    /**
     * Picks the cancel endpoint from the configured Constant.PAYTYPE. On success the VPN
     * credentials are set to empty strings, so hasVPNUser turns false and the VPN rows lead to the
     * payment screen again.
     */
    private void cancelVPN() {
        String url = "";
        if (Constant.PAYTYPE.equalsIgnoreCase("Stripe")) {
            url = API.CANCEL_VPN;
        } else if (Constant.PAYTYPE.equalsIgnoreCase("Paypal")) {
            url = API.PAYPAL_VPN_SUB_CANCEL;
        }

        AndroidNetworking.post(url)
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
                        // The HUD started by the cancel button is dismissed before the reply is
                        // examined.
                        stopProgress();
                        if (response != null) {
                            try {
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    Utils.handleError(HomeActivity.this, "VPN canceled.");
                                    BoxXApp.setVPN_UserName("");
                                    BoxXApp.setVPN_Password("");
                                    img_cancel.setVisibility(View.GONE);
                                    btn_vpn_cancel.setVisibility(View.GONE);
                                } else {
                                    String error = response.getString("error");
                                    Utils.handleError(HomeActivity.this, error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        stopProgress();
                        Utils.handleError(HomeActivity.this, "Cancel vpn getting network error");
                    }
                });

    }

    /**
     * Looks up a database title with the TMDB search endpoint for its media type and opens
     * MoviesDetailActivity with the first hit, or with a placeholder description when there are no
     * hits.
     */
    private void getMediaDetails(MediaModel selectedMedia) {
        startProgressWith("searching...");
        String media_id = selectedMedia.getMedia_ID();
        String media_title = selectedMedia.getMedia_Title();
        String media_type = selectedMedia.getMedia_Type();
        // Removes a dash, space and four digits; four digits in parentheses; -dd-dd; "- dd.dd."
        // and "dd.dd.", then trims, so the search sees the bare title. Example: "Heat (1234)"
        // becomes "Heat".
        String title = media_title.replaceAll("-\\s\\d\\d\\d\\d", "")
                .replaceAll("\\(\\d\\d\\d\\d\\)", "")
                .replaceAll("\\-\\d\\d\\-\\d\\d", "")
                .replaceAll("\\-\\s\\d\\d\\.\\d\\d\\.", "")
                .replaceAll("\\d\\d\\.\\d\\d\\.", "")
                .trim();
        // Media types other than movies and series use the multi search endpoint.
        String query_url = API.TMDB_HOSTING_URL + "search/multi";
        if (media_type.equals(DBKey.Movies.toString())) {
            query_url = API.TMDB_HOSTING_URL + "search/movie";
        } else if (media_type.equals(DBKey.Series.toString())) {
            query_url = API.TMDB_HOSTING_URL + "search/tv";
        }
        AndroidNetworking.get(query_url)
                .addHeaders("Accept", "application/json")
                .addQueryParameter("api_key", Constant.SERIE_API_KEY)
                .addQueryParameter("language", Constant.API_LANGUAGE)
                .addQueryParameter("query", title)
                .addQueryParameter("page", "1")
                .addQueryParameter("include_adult", "false")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                JSONArray results = response.getJSONArray("results");
                                if (results.length() > 0) {
                                    JSONObject data = results.getJSONObject(0);
                                    MovieItemModel aModel = new MovieItemModel();
                                    aModel.setId(Integer.parseInt(media_id));
                                    aModel.setTitle(title);
                                    aModel.setDescription(data.getString("overview"));
                                    aModel.setImage_path(API.MOVIES_IMAGE_HOSTING_URL + data.getString("backdrop_path"));
                                    aModel.setVideo_path(API.MOVIES_IMAGE_HOSTING_URL_BG + data.getString("backdrop_path"));
                                    // getLong truncates the decimal average, so a vote_average of
                                    // 7.8 is stored as 7.
                                    aModel.setRating(data.getLong("vote_average"));
                                    aModel.setTmdbid(data.getString("id"));
                                    JSONArray genre_jarray = data.getJSONArray("genre_ids");
                                    ArrayList<Integer> genre_array = new ArrayList<>();
                                    for (int i = 0; i < genre_jarray.length(); i++) {
                                        genre_array.add(genre_jarray.getInt(i));
                                    }
                                    aModel.setGenre_ids(genre_array);
                                    Intent intent = new Intent(HomeActivity.this, MoviesDetailActivity.class);
                                    if (media_type.equals(DBKey.Movies.toString())) {
                                        // Movies carry release_date and series first_air_date, so
                                        // the date field is chosen by the media type.
                                        aModel.setReleaseDate(data.getString("release_date"));
                                        intent.putExtra("Type", Menu.Movies.toString());
                                    } else if (media_type.equals(DBKey.Series.toString())) {
                                        aModel.setReleaseDate(data.getString("first_air_date"));
                                        intent.putExtra("Type", Menu.Series.toString());
                                    }
                                    intent.putExtra("Movie", gson.toJson(aModel));
                                    startActivity(intent);
                                } else {
                                    MovieItemModel aModel = new MovieItemModel();
                                    aModel.setId(Integer.parseInt(media_id));
                                    aModel.setTitle(title);
                                    aModel.setDescription("No description available");
                                    Intent intent = new Intent(HomeActivity.this, MoviesDetailActivity.class);
                                    if (media_type.equals(DBKey.Movies.toString())) {
                                        intent.putExtra("Type", Menu.Movies.toString());
                                    } else if (media_type.equals(DBKey.Series.toString())) {
                                        intent.putExtra("Type", Menu.Series.toString());
                                    }
                                    intent.putExtra("Movie", gson.toJson(aModel));
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(HomeActivity.this, "There are some problems in parsing data.");
                            }
                        } else {

                            Log.e("Response--->", "empty response");
                        }
                        // The HUD is left up while an EPG refresh owns it.
                        if (!isRequiredDBUpdate) {
                            stopProgress();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (!isRequiredDBUpdate) {
                            stopProgress();
                        }
                        Utils.handleError(HomeActivity.this, "Media details getting network error.");
                    }
                });
    }


    /**
     * Downloads an app APK to app_download_path with percentage progress in the HUD, then saves
     * the version under the package name and opens the package installer. That saved version is
     * what isNeedUpdate compares on the next launch attempt.
     */
    private class DownloadUpdate extends AsyncTask<String, String, String> {

        String str_download_url = "";
        String str_download_path = "";
        int latest_version = 0;
        String app_packageName = "";

        AppModel app;


        public DownloadUpdate(String str_download_path, AppModel model) {
            this.str_download_url = model.getUrl();
            this.str_download_path = str_download_path;
            // Versionnumber must be an integer string; it becomes the version saved after a
            // successful download.
            this.latest_version = Integer.parseInt(model.getVersionnumber());
            this.app_packageName = model.getPackageName();
            this.app = model;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            progressHUD.setLabel("App Downloading...");
            progressHUD.show();
        }

        /**
         * Not the AsyncTask override, whose parameter type differs; it is called from
         * doInBackground and posts the label change to the UI thread itself.
         */
        void onProgressUpdate(final int current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHUD.setLabel("App Downloading " + current + "%");
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The FileOutputStream opened below truncates an existing file, so a previous download
            // at this path is overwritten.
            File file = new File(str_download_path);
            if (file.exists()) {
                file.deleteOnExit();
            }
            try {
                URL url = new URL(str_download_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Example: lengthOfFile 2,000,000 and total 500,000 give 500,000 * 100 / 2,000,000
                // = 25%. total is a long so the product stays exact for large files, and an
                // unknown length of -1 skips progress.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lengthOfFile > 0) //only if total length is known
                        onProgressUpdate((int) (total * 100 / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
                // closing streams
                output.close();
                input.close();
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgress();
            if (result.equals("success")) {
                // The version is saved under the package name before installing, so the next
                // isNeedUpdate call treats this version as present.
                SharePrefUtil.saveInt(HomeActivity.this, app_packageName, latest_version);
                File file = new File(str_download_path);
                Intent install_intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri contentUri = FileProvider.getUriForFile(HomeActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                    install_intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    install_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    install_intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(install_intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Failed to download. Please retry.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Compares the version saved after the last download of packageName with the server version;
     * -1, the default, means none was recorded, which also starts an uninstall prompt for the
     * package and makes any server version of 0 or more count as newer. Example: saved 3 and
     * server 4 return true; saved 4 and server 4 return false.
     */
    private boolean isNeedUpdate(int version, String packageName) {
        int app_version = SharePrefUtil.getInt(HomeActivity.this, packageName, -1);
        if (app_version < 0) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
        if (app_version < version) {
            return true;
        } else {
            return false;
        }
    }

    //Get Rss FeedText
    private void getRssFeedText() {
        // Fetches the ticker text once at startup and stores it in BoxXApp; only the API token is
        // sent.
        AndroidNetworking.post(API.RSS_URL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", "YOUR_API_TOKEN")
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    BoxXApp.setRssText(response.getString("rssfeed"));

                                } else {
                                    Utils.handleError(HomeActivity.this, "Getting RSS Feed failed.");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.handleError(HomeActivity.this, "Getting RSS Feed failed. Parsing error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(HomeActivity.this, "Getting RSS Feed failed. Network error.");
                    }
                });
    }

    /*--------------------------------------------------------*/
/*                      OVPN Section Starting              */
/*--------------------------------------------------------*/
    private boolean hasVPNUser() {
        // Both username and password must be non-null and non-empty; cancelVPN sets them to empty
        // strings, which this treats as no VPN user.
        if (BoxXApp.getVPN_UserName() != null && !BoxXApp.getVPN_UserName().isEmpty() && BoxXApp.getVPN_Password() != null && !BoxXApp.getVPN_Password().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The VPN extra set to Settings tells the payment screen where it was opened from.
     */
    private void gotoVPNPayment() {
        Intent intent = new Intent(HomeActivity.this, VPNAccessPaymentActivity.class);
        intent.putExtra("VPN", "Settings");
        startActivity(intent);
    }

    /**
     * Fills the server spinner and profile list, then registers for VPN state. Saved VPNCountries
     * and VPNProfiles JSON is reused when present; otherwise the hint entry is added and each
     * server is imported in the background. With a tunnel active the running profile is reloaded
     * by its saved UUID and selected with the spinner locked; when idle the first saved profile
     * becomes current and the spinner is unlocked.
     */
    private void setupVPNServices(boolean needProgress) {
        if (needProgress) {
            startProgressWith("Loading VPN data ... ");
        }
        //SetOnItemSelectListener For Spinner
        spinner_vpn.setOnItemSelectedListener(HomeActivity.this);
        //SetOnCheckedChangeListener For SwitchCompat.
        switch_vpn_state.setEnabled(true);
        // On the first call the listener is not attached yet, so setting the initial state here
        // does not start or stop the VPN.
        switch_vpn_state.setChecked(VpnStatus.isVPNActive());
        switch_vpn_state.setOnCheckedChangeListener(HomeActivity.this);
        String strCountries = SharePrefUtil.getString(HomeActivity.this, "VPNCountries", "");
        String strProfiles = SharePrefUtil.getString(HomeActivity.this, "VPNProfiles", "");
        ArrayList<String> temp_countries = gson.fromJson(strCountries, new TypeToken<ArrayList<String>>() {
        }.getType());
        ArrayList<VpnProfile> temp_profiles = gson.fromJson(strProfiles, new TypeToken<ArrayList<VpnProfile>>() {
        }.getType());
        mCountryList.clear();
        mProfileList.clear();
        boolean isActive = VpnStatus.isVPNActive();
        if (isActive) {
            mProfileUUID = SharePrefUtil.getString(HomeActivity.this, "UUID", "");
            mVpnProfile = ProfileManager.get(this, mProfileUUID);
            onChangeUIStatus(true);
            VpnProfile lastProfile = ProfileManager.getLastConnectedProfile(this);
            // The last connected profile is removed from ProfileManager; the spinner list is
            // rebuilt from the saved JSON instead.
            if (lastProfile != null) {
                removeProfile(lastProfile);
            }
            if (temp_countries != null && !temp_countries.isEmpty()) {
                //Update UI to make ON state.
                mCountryList.addAll(temp_countries);
                mProfileList.addAll(temp_profiles);
                spinner_adapter.refresh(mCountryList);
                for (int i = 0; i < mProfileList.size(); i++) {
                    if (mVpnProfile != null && mVpnProfile.mName.equals(mProfileList.get(i).mName)) {
                        int j = i;
                        // Selection is posted so it applies after the adapter refresh; the spinner
                        // is enabled just long enough to accept setSelection and then locked
                        // again, matching onChangeUIStatus(true).
                        spinner_vpn.post(new Runnable() {
                            @Override
                            public void run() {
                                spinner_vpn.setEnabled(true);
                                spinner_vpn.setSelection(j);
                                spinner_vpn.setEnabled(false);
                            }
                        });
                    }
                }
            } else {
                // No saved servers yet: the hint entry goes first, and each import appends its
                // server after it.
                mCountryList.add(str_hint);
                mProfileList.add(new VpnProfile(str_hint));
                //import new servers
                for (String item : serverList) {
                    startImportTask(item);
                }
            }
        } else {
            VpnProfile vpnProfile = ProfileManager.getLastConnectedProfile(this);
            if (vpnProfile != null) {
                removeProfile(vpnProfile);
            }
            if (temp_countries != null && !temp_countries.isEmpty()) {
                mCountryList.addAll(temp_countries);
                mProfileList.addAll(temp_profiles);
                // The saved list begins with the hint profile, so it becomes current and isValid
                // refuses to connect until another server is chosen.
                mVpnProfile = mProfileList.get(0);
                removeProfile(mVpnProfile);
                saveProfile();
                spinner_adapter.refresh(mCountryList);
            } else {
                mCountryList.add(str_hint);
                mVpnProfile = new VpnProfile(str_hint);
                mProfileList.add(new VpnProfile(str_hint));
                for (String item : serverList) {
                    startImportTask(item);
                }
            }
            onChangeUIStatus(false);
        }
        VpnStatus.addStateListener(HomeActivity.this);
        VpnStatus.addByteCountListener(HomeActivity.this);
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Saves the profile so LaunchVPN can load it by the UUID passed in EXTRA_KEY.
     */
    private void startVPN(VpnProfile vp) {
        getPM().saveProfile(this, vp);

        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Marks the connected profile as disconnected in ProfileManager, then asks the bound service
     * to stop; with no bound service only the profile state changes.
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
     * Locks server choice while connected and unlocks it when disconnected, posted to the UI
     * thread so VPN callbacks can call it.
     */
    public void onChangeUIStatus(final boolean isOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOn) {
                    spinner_vpn.setEnabled(false);
                } else {
                    spinner_vpn.setEnabled(true);
                }
            }
        });

    }

    protected void removeProfile(VpnProfile vp) {
        ProfileManager.getInstance(HomeActivity.this).removeProfile(this, vp);
    }

    /**
     * Adds, saves and lists mVpnProfile in ProfileManager and stores its UUID under UUID, the key
     * setupVPNServices reads when a tunnel is active; mVpnProfile must be non-null.
     */
    private void saveProfile() {
        ProfileManager vpl = ProfileManager.getInstance(HomeActivity.this);
        vpl.addProfile(mVpnProfile);
        vpl.saveProfile(HomeActivity.this, mVpnProfile);
        vpl.saveProfileList(HomeActivity.this);
        SharePrefUtil.saveString(HomeActivity.this, "UUID", mVpnProfile.getUUID().toString());
    }

    /**
     * Rejects a missing profile or the hint entry with a toast, which is what stops the switch
     * from connecting before a server is chosen.
     */
    private boolean isValid(VpnProfile vpn) {
        if (vpn == null || vpn.mName.equals(str_hint)) {
            Toast.makeText(HomeActivity.this, "Please select a server.", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    // The function takes input stream as argument
    // and returns the byte array
    private byte[] readBytesFromFile(InputStream is) {
        // Create an object of ByteArrayOutputStream
        // class
        ByteArrayOutputStream bos
                = new ByteArrayOutputStream();

        // Size of the buffer
        byte[] buffer = new byte[1024];

        // Create a variable to store the length of the
        // buffer
        int len = 0;

        // Loop to read the stream buffer by buffer
        try {
            // The input stream is closed only when reading reaches the end; an IOException skips
            // both closes and returns the bytes gathered before it.
            while (
                    (len = is.read(buffer))
                            != -1) {

                // Write bytes
                bos.write(buffer, 0, len);
            }
            // Close the streams
            bos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Return the byte array that contains the data
        // read so far
        return bos.toByteArray();
    }

    /**
     * Downloads one certificate or key file for a server and wraps it between [[NAME]] and
     * [[INLINE]] markers for the profile's file fields. A failed download yields the markers with
     * empty content. Example: server X and ca_crt give "[[NAME]]X_ca_crt[[INLINE]]" followed by
     * the file text.
     */
    private String getFileAsString(String profileVPN, String extension) {
        // The path is the server's folder from getCountryCode plus the extension, for example
        // "usa/" followed by "ca_crt".
        String filename = getCountryCode(profileVPN) + extension;
        String import_url = API.VPN_CERTIFICATION_URL + filename;
        InputStream is = getFileInputStream(import_url);
        String result = "";
        if (is != null) {
            byte[] strBytes = readBytesFromFile(is);
            // new String decodes with the platform default charset, which is UTF-8 on Android.
            result = new String(strBytes);
        }
        return "[[NAME]]" + profileVPN + "_" + extension + "[[INLINE]]" + result;
    }

    /**
     * Builds an application/x-www-form-urlencoded body from the JSON keys, URL-encoding keys and
     * values as UTF-8 and joining pairs with "&". Example: {a: 1, b: "x y"} gives a=1&b=x+y.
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
     * POSTs the form-encoded API token to import_url with 20-second connect and read timeouts and
     * returns the response stream only on HTTP 200; any other code or an exception returns null.
     */
    private InputStream getFileInputStream(String import_url) {
        InputStream inputStream = null;
        try {
            URL url = new URL(import_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            JSONObject params = new JSONObject();
            params.put("api_token", "YOUR_API_TOKEN");
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Maps a Server name to its folder under the certificate URL; an unknown name gives an empty
     * string, so the path becomes just the file name.
     */
    private String getCountryCode(String profileVPN) {
        String countryCode = "";
        if (profileVPN.equals(Server.USA.toString())) {
            countryCode = "usa/";
        } else if (profileVPN.equals(Server.CANADA.toString())) {
            countryCode = "canada/";
        } else if (profileVPN.equals(Server.GERMANY.toString())) {
            countryCode = "germany/";
        } else if (profileVPN.equals(Server.UK.toString())) {
            countryCode = "uk/";
        } else if (profileVPN.equals(Server.SINGAPORE.toString())) {
            countryCode = "singapore/";
        } else if (profileVPN.equals(Server.HOLLAND.toString())) {
            countryCode = "holland/";
        } else if (profileVPN.equals(Server.INDIA.toString())) {
            countryCode = "india/";
        }
        return countryCode;
    }

    /**
     * Imports one server off the UI thread; doImport appends to the shared lists from the worker.
     * Completion is detected in onPostExecute by list size, when both lists are saved as JSON and
     * the spinner refreshed. A failed import dismisses the HUD and leaves the list short, so the
     * lists are not saved in that run.
     */
    private void startImportTask(final String new_name) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                String filename = getCountryCode(new_name) + VPNFileTypes.OVPN;
                String import_url = API.VPN_CERTIFICATION_URL + filename;
                InputStream is = getFileInputStream(import_url);
                if (is != null) {
                    // Returns 0 after doImport even when parsing fails inside it; only a failed
                    // download returns -1.
                    doImport(is, new_name);
                    return 0;
                } else {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer importresult) {
                super.onPostExecute(importresult);
                //All servers plus the hint entry are in the list.
                if (mProfileList.size() == serverList.size() + 1) {
                    // Example: with seven servers the lists are saved once mProfileList.size()
                    // reaches 8, so the next setupVPNServices call reuses them instead of
                    // importing again.
                    SharePrefUtil.saveString(HomeActivity.this, "VPNCountries", gson.toJson(mCountryList));
                    SharePrefUtil.saveString(HomeActivity.this, "VPNProfiles", gson.toJson(mProfileList));
                    stopProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinner_adapter.refresh(mCountryList);
                            // With a tunnel active, the running profile is found by name and
                            // selected with the spinner locked, as in setupVPNServices.
                            boolean isActive = VpnStatus.isVPNActive();
                            if (isActive) {
                                for (int i = 0; i < mProfileList.size(); i++) {
                                    if (mVpnProfile.mName.equals(mProfileList.get(i).mName)) {
                                        int j = i;
                                        spinner_vpn.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                spinner_vpn.setEnabled(true);
                                                spinner_vpn.setSelection(j);
                                                spinner_vpn.setEnabled(false);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });

                } else if (importresult != 0) {
                    stopProgress();
                }
            }

        }.execute();
    }


    /**
     * Parses the .ovpn config into a profile named after the server and fills its CA, client
     * certificate, client key and TLS auth fields with inline downloads, each another blocking
     * request on this worker thread. The server is added to both lists only after every step
     * succeeds; a read or parse error clears mVpnProfile.
     */
    private void doImport(InputStream is, String newName) {
        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(is);
            cp.parseConfig(isr);
            VpnProfile vp = cp.convertProfile();
            vp.mName = newName;
            vp.mCaFilename = getFileAsString(newName, "ca_crt");
            vp.mClientCertFilename = getFileAsString(newName, "client_crt");
            vp.mClientKeyFilename = getFileAsString(newName, "client_key");
            vp.mTLSAuthFilename = getFileAsString(newName, "ta_key");
            mCountryList.add(newName);
            mProfileList.add(vp);
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            mVpnProfile = null;
        }
    }
    /*--------------------------------------------------------*/
/*                      OVPN Section Ending                 */
/*--------------------------------------------------------*/

    /*--------------------------------------------------------*/
/*                  Kodi Update Section Starting             */
/*--------------------------------------------------------*/
    private void showAlertWith(String message, final String update_url, String title) {
        // Reuses the two-button dialog layout: the first button re-downloads the build, and the
        // second launches the media player as it is installed.
        View view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.custom_dialog_doublebutton, null);
        final AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
        dialog.setView(view);
        TextView txt_title = view.findViewById(R.id.txt_title);
        TextView txt_message = view.findViewById(R.id.txt_message);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        txt_title.setText(title);
        txt_message.setText(message);
        btn_ok.setText("Download");
        btn_cancel.setText("Launch");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new DownloadUpdateBuild(update_url, build_download_path).execute();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent launch = getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGENAME);
                startActivity(launch);
            }
        });
        dialog.show();
    }

    /**
     * Same download-and-install flow as DownloadUpdate, for the media player APK. After opening
     * the installer it continues straight to checkBuild, because startActivity does not wait for
     * the install to finish.
     */
    private class DownloadUpdateMediaPlayer extends AsyncTask<String, String, String> {

        String str_download_url = "";
        String str_download_path = "";
        int latest_version = 0;
        String app_packageName = "";


        public DownloadUpdateMediaPlayer(String str_download_url, String str_download_path, int latest_version, String app_packageName) {
            this.str_download_url = str_download_url;
            this.str_download_path = str_download_path;
            this.latest_version = latest_version;
            this.app_packageName = app_packageName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            progressHUD.setLabel("Media player Downloading ...");
            progressHUD.show();
        }

        void onProgressUpdate(final int current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHUD.setLabel("Media player Downloading " + current + "%");
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File file = new File(str_download_path);
            if (file.exists()) {
                file.deleteOnExit();
            }
            try {
                URL url = new URL(str_download_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lengthOfFile > 0) //only if total length is known
                        onProgressUpdate((int) (total * 100 / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
                // closing streams
                output.close();
                input.close();
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgress();
            if (result.equals("success")) {
                // Saving the version before the install makes isNeedUpdate treat the player as
                // current on the next check.
                SharePrefUtil.saveInt(HomeActivity.this, app_packageName, latest_version);
                File file = new File(str_download_path);
                Intent install_intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri contentUri = FileProvider.getUriForFile(HomeActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                    install_intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    install_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    install_intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(install_intent);
                // Build handling starts right after the installer is opened, using the
                // intent_build stored by the kodi_build receiver.
                checkBuild();

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Failed to download. Please retry.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Downloads the build zip to build_download_path with progress; success continues to
     * DeleteOldFiles, which clears the old addons and userdata before extraction.
     */
    private class DownloadUpdateBuild extends AsyncTask<String, String, String> {

        String str_update_url = "";
        String str_download_path = "";


        public DownloadUpdateBuild(String str_update_url, String str_download_path) {
            this.str_update_url = str_update_url;
            this.str_download_path = str_download_path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            progressHUD.setLabel("Build Downloading ...");
            progressHUD.show();
        }

        void onProgressUpdate(final int current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHUD.setLabel("Build Downloading " + current + "%");
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File file = new File(str_download_path);
            if (file.exists()) {
                file.deleteOnExit();
            }
            try {
                URL url = new URL(str_update_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lengthOfFile > 0) //only if total length is known
                        onProgressUpdate((int) (total * 100 / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
                // closing streams
                output.close();
                input.close();
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgress();
            if (result.equals("success")) {
                // The chain continues DeleteOldFiles, then update, then ExtractFiles, each step
                // started from the previous one's onPostExecute.
                new DeleteOldFiles().execute();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Failed to download. Please retry.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Clears the media player's .kodi/addons and .kodi/userdata folders in the background, then
     * calls update on the UI thread to extract the new build.
     */
    private class DeleteOldFiles extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            progressHUD.setLabel("Clearing...");
            progressHUD.show();
        }

        /**
         * Deletes depth-first because File.delete fails on a non-empty directory. listFiles
         * returns null for an unreadable directory, which would throw and end both deletes in
         * doInBackground's catch.
         */
        void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    DeleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only these two folders are cleared; other files under .kodi remain and are
                // overwritten where the zip contains the same names.
                DeleteRecursive(new File(kodi_base_path + "/.kodi/addons/"));
                DeleteRecursive(new File(kodi_base_path + "/.kodi/userdata/"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stopProgress();
            update();
        }
    }

    /**
     * Unpacks build_download_path into the player's .kodi folder, reporting progress as processed
     * entries over the zip's entry count, and on success records the build name and stamp in
     * KODI_DATA so checkBuild treats it as current. doInBackground returns "ok" either way; the
     * success field carries the outcome.
     */
    private class ExtractFiles extends AsyncTask<String, String, String> {
        /**
         * Set only after every entry is written and both zip handles are closed; onPostExecute
         * reads it to choose between the launch prompt and the failure dialog.
         */
        boolean success = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            progressHUD.setLabel("Extracting ...");
            progressHUD.show();
        }

        void onProgressUpdate(final int current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHUD.setLabel("Extracting " + current + "%");
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                File zip_file = new File(build_download_path);
                ZipInputStream zip = new ZipInputStream(new FileInputStream(zip_file));
                String PATH = XBMCPath.getAbsolutePath() + "/.kodi/";
                // The canonical path resolves ".." segments and symbolic links, so the prefix
                // check below compares real locations.
                String basePath = new File(PATH).getCanonicalPath();
                int size = 0;
                ZipEntry ze = null;

                ZipFile zipfile = new ZipFile(zip_file);
                byte[] buf = new byte[4096];
                int dircount = 0;
                while ((ze = zip.getNextEntry()) != null) {
                    File file = new File(PATH, ze.getName());
                    // Reject entries that would land outside the target directory.
                    String targetPath = file.getCanonicalPath();
                    // Example: base /x/.kodi and entry "../a" resolve to /x/a, which neither
                    // equals the base nor starts with "/x/.kodi/", so extraction stops with an
                    // IOException and the failure dialog is shown.
                    if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
                        throw new IOException("Invalid zip entry: " + ze.getName());
                    // Directories are created for directory entries and for each file's parent, so
                    // entries can arrive in any order.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                    if (ze.isDirectory()) {
                        dircount++;
                        continue;
                    } else {
                        // Opens the output by the PATH string plus the entry name, the same file
                        // whose canonical path was checked above.
                        FileOutputStream fout = new FileOutputStream(PATH + ze.getName());
                        while ((size = zip.read(buf)) != -1) {
                            fout.write(buf, 0, size);
                        }
                        fout.close();
                        dircount++;
                    }
                    // Directories and files both count as processed entries. Example: 40 of 200
                    // entries give 40 * 100 / 200 = 20%.
                    int percentage = dircount * 100 / zipfile.size();
                    onProgressUpdate(percentage);

                }
                zip.close();
                zipfile.close();
                success = true;
                return "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }


            return "ok";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            stopProgress();
            if (success) {
                // kodi_data is null when nothing was stored before, as checkBuild leaves it, so a
                // new map starts the store.
                if (kodi_data == null) {
                    kodi_data = new HashMap<>();
                }
                kodi_data.put(kodi_name, last_updated);
                SharePrefUtil.saveString(HomeActivity.this, "KODI_DATA", gson.toJson(kodi_data));
                //Show if build install success.
                View view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.custom_dialog_doublebutton, null);
                final AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
                dialog.setView(view);
                TextView txt_title = view.findViewById(R.id.txt_title);
                TextView txt_message = view.findViewById(R.id.txt_message);
                Button btn_ok = view.findViewById(R.id.btn_ok);
                Button btn_cancel = view.findViewById(R.id.btn_cancel);
                txt_title.setText("Build successfully installed");
                txt_message.setText("Would you like to launch it now?");
                btn_ok.setText("Yes");
                btn_cancel.setText("No");
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent launch = getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGENAME);
                        startActivity(launch);
                    }
                });
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Failed to extract");
                builder.setMessage("Please ensure Media Player is closed down and not running in the background before trying again. \n If the problem persists restart your device and try again.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).show();
            }
        }

    }

    /**
     * Creates the player's folder when missing, closes the player through Utils.exitMediaPlayer,
     * then extracts the downloaded zip.
     */
    private void update() {
        if (!XBMCPath.exists()) {
            XBMCPath.mkdir();
        }
        // The failure dialog's text asks the user to close the player, which suggests a running
        // player can make extraction fail; closing it first lowers that chance.
        Utils.exitMediaPlayer(HomeActivity.this);
        new ExtractFiles().execute();

    }

    /**
     * Fetches the player's server version code and APK location; on success kodi_apk_location is
     * set, so later kodi_build broadcasts skip this request and go straight to checkMediaPlayer.
     */
    private void getKodiDetails() {
        AndroidNetworking.post(API.KODI_DETAIL)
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
                        if (response != null) {
                            try {
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    // Both fields are set before checkMediaPlayer runs, since it
                                    // passes them to DownloadUpdateMediaPlayer.
                                    kodi_web_version = response.getInt("versionCode");
                                    kodi_apk_location = response.getString("versionLocation");
                                    checkMediaPlayer();
                                } else {
                                    String error = response.getString("error");
                                    Utils.handleError(HomeActivity.this, error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(HomeActivity.this, "Kodi Details getting network error");
                    }
                });
    }
    /*--------------------------------------------------------*/
/*                  Kodi Update Section Ending               */
/*--------------------------------------------------------*/

    /*--------------------------------------------------------*/
/*                  App Section Starting                     */
/*--------------------------------------------------------*/
    private boolean isSystemPackage(PackageInfo pInfo) {
        // True for packages whose ApplicationInfo carries FLAG_SYSTEM.
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Collects label, package name, icon and banner for each non-system installed package and
     * publishes the list to BoxXApp; it runs on the UI thread during initUI.
     */
    private void getDeviceApps() {
        final List<PackageInfo> list_packages = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < list_packages.size(); i++) {
            PackageInfo app = list_packages.get(i);
            if (!isSystemPackage(app)) {
                String name = app.applicationInfo.loadLabel(getPackageManager()).toString();
                String packagename = app.applicationInfo.packageName;
                Drawable icon = app.applicationInfo.loadIcon(getPackageManager());
                Drawable banner = app.applicationInfo.loadBanner(getPackageManager());
                DeviceAppModel model = new DeviceAppModel();
                model.setName(name);
                model.setPackageName(packagename);
                model.setIcon(icon);
                model.setBanner(banner);
                array_device_app.add(model);
            }
        }
        BoxXApp.setArray_device_app(array_device_app);
    }

    /**
     * Confirmation dialog for cancelling the app plan; OK calls cancelApp, and the other button
     * only closes the dialog.
     */
    private void cancelAppAlert() {
        View view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.custom_dialog_doublebutton, null);
        final AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this).create();
        dialog.setView(view);
        TextView txt_title = view.findViewById(R.id.txt_title);
        TextView txt_message = view.findViewById(R.id.txt_message);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        // Sets a taller message area for this dialog only; Utils.dpToPixel converts 70 dp to
        // pixels for the screen density.
        txt_message.getLayoutParams().height = Utils.dpToPixel(70, HomeActivity.this);
        txt_title.setText("Cancel App plan");
        txt_message.setText("Press OK to cancel app plan.");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelApp();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * On success broadcasts ExitApp, which receiverExitApp turns into finish(); failures only show
     * a message.
     */
    private void cancelApp() {
        AndroidNetworking.post(API.CancelPlan)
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
                        if (response != null) {
                            try {
                                String str_result = response.getString("result");
                                if (str_result.equalsIgnoreCase("success")) {
                                    Utils.handleError(HomeActivity.this, "Canceled app plan successfully.");
                                    Intent intent_logout = new Intent("ExitApp");
                                    localBroadcastManager.sendBroadcast(intent_logout);
                                } else {
                                    Utils.handleError(HomeActivity.this, "Failed to cancel app plan. Please try again later.");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.handleError(HomeActivity.this, "Cancel app has some problems in parse.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Utils.handleError(HomeActivity.this, "Failed to cancel app plan. There are networking issue.");
                    }

                });
    }

    /**
     * Downloads one support APK and opens its installer for a result: order 1 uses request 201,
     * which onActivityResult turns into the order-2 download, and order 2 uses 202, which is only
     * logged there.
     */
    private class DownloadSupportAPK extends AsyncTask<String, String, String> {
        int apkOrder;
        String downAPKPath;
        String downUrl;

        public DownloadSupportAPK(int apkOrder, String downAPKPath, String downUrl) {
            this.apkOrder = apkOrder;
            this.downAPKPath = downAPKPath;
            this.downUrl = downUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the Loading HUD when none is up; the download progress then relabels it.
            if (!progressHUD.isShowing()) {
                startProgress();
            }
        }

        void onProgressUpdate(final int current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHUD.setLabel("Downloading " + current + "%");
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File file = new File(downAPKPath);
            if (file.exists()) {
                file.deleteOnExit();
            }
            try {
                URL url = new URL(downUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lengthOfFile > 0) //only if total length is known
                        onProgressUpdate((int) (total * 100 / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
                // closing streams
                output.close();
                input.close();
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgress();
            if (result.equals("success")) {
                File file = new File(downAPKPath);
                Intent install_intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri contentUri = FileProvider.getUriForFile(HomeActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                    install_intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    install_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    install_intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Request codes tie each installer screen back to its place in the two-step
                // support chain handled in onActivityResult.
                if (apkOrder == 1) {
                    startActivityForResult(install_intent, 201);
                } else if (apkOrder == 2) {
                    startActivityForResult(install_intent, 202);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Failed to download. Please retry.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setCancelable(false)
                        .show();
            }
        }
    }
/*--------------------------------------------------------*/
/*                  App Section Ending                     */
/*--------------------------------------------------------*/

}
