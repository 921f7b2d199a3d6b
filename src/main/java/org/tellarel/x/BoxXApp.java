package org.tellarel.x;

import android.app.Application;
import android.app.UiModeManager;
import android.content.res.Configuration;

import com.androidnetworking.AndroidNetworking;

import java.util.ArrayList;
import java.util.HashMap;

import org.tellarel.x.model.ContentModel;
import org.tellarel.x.model.DeviceAppModel;
import org.tellarel.x.model.HomeColumnModel;
import org.tellarel.x.model.LiveTVChannelModel;
import org.tellarel.x.model.LiveTVGroupModel;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.model.OptionModel;

/**
 * The application object. It holds the state the screens share while the app runs: the device
 * identity, the account values from the device check, and the lists loaded from the server. None
 * of it is saved; the screens reload it from the server or the preferences.
 */
public class BoxXApp extends Application {

    /**
     * Set in onCreate, before any activity starts; it is null only before the application has been
     * created.
     */
    private static BoxXApp mInstance;

    // True when the device runs in television UI mode (remote control, focus navigation).
    private static boolean isTV = false;

    // Account values from the device check. Strings start empty, because callers call isEmpty.
    private static String emailAddress = "";
    private static String VPN_UserName = "";
    private static String VPN_Password = "";
    private static String stripe_Publish_Key = "";
    private static String client_ID = "";
    private static String rssText = "";

    // Index of the menu tile that takes focus on the menu options screen.
    public static int temp_menu_index = 0;

    // Lists handed from one screen to the next.
    private static ArrayList<MovieItemModel> array_favorite_movie = new ArrayList<>();
    private static ArrayList<DeviceAppModel> array_device_app = new ArrayList<>();
    private static ArrayList<LiveTVChannelModel> array_live_channel = new ArrayList<>();
    /**
     * This holds ContentModel elements under an Object type; see setArray_live_content.
     */
    private static ArrayList<Object> array_live_content = new ArrayList<>();

    /**
     * These are instance fields, unlike the account values, so they are reached through
     * getmInstance().
     */
    private String device_id = "";
    private String macAddress = "";
    private String active_Menu = "";
    private ArrayList<Object> array_menu = new ArrayList<>();
    private ArrayList<HomeColumnModel> array_home = new ArrayList<>();
    private ArrayList<OptionModel> array_option = new ArrayList<>();
    // Menu name -> channel groups of that menu.
    private HashMap<String, ArrayList<LiveTVGroupModel>> array_live_tv_group = new HashMap<>();
    // Menu name -> (group id -> channels of that group).
    private HashMap<String, HashMap<String, ArrayList<LiveTVChannelModel>>> live_tv_channels = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Read once at start; a later UI-mode change is not picked up.
        isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // The networking library is set up once here, before any screen sends a request.
        AndroidNetworking.initialize(getApplicationContext());
    }

    public static BoxXApp getmInstance() {
        return mInstance;
    }

    public static boolean isIsTV() {
        return isTV;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_id() {
        return this.device_id;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setActive_Menu(String active_Menu) {
        this.active_Menu = active_Menu;
    }

    public String getActive_Menu() {
        return this.active_Menu;
    }

    /**
     * The setters keep the caller's list itself, so changes made by either side are seen by both.
     */
    public void setArray_menu(ArrayList<Object> array_menu) {
        this.array_menu = array_menu;
    }

    public ArrayList<Object> getArray_menu() {
        return this.array_menu;
    }

    public void setArray_home(ArrayList<HomeColumnModel> array_home) {
        this.array_home = array_home;
    }

    public void setArray_option(ArrayList<OptionModel> array_option) {
        this.array_option = array_option;
    }

    /**
     * This replaces any groups set earlier for the same menu; a null menu name is a key of its
     * own.
     */
    public void setArray_live_tv_group(String menuName, ArrayList<LiveTVGroupModel> groups) {
        this.array_live_tv_group.put(menuName, groups);
    }

    /**
     * Returns an empty list for a menu whose groups were never set.
     */
    public ArrayList<LiveTVGroupModel> getArray_live_tv_group(String menuName) {
        ArrayList<LiveTVGroupModel> groups = this.array_live_tv_group.get(menuName);
        // The empty list is new on every call and is not stored, so adding to it changes nothing
        // here.
        return groups != null ? groups : new ArrayList<LiveTVGroupModel>();
    }

    /**
     * Caches the channels of one group of one menu; getLive_tv_channels reads them back.
     */
    public void add_Live_tv_channels(String groupID, ArrayList<LiveTVChannelModel> channels, String menuName) {
        // Creates the menu's map on first use; a second call for the same group replaces its
        // channels.
        HashMap<String, ArrayList<LiveTVChannelModel>> groups = this.live_tv_channels.get(menuName);
        if (groups == null) {
            groups = new HashMap<>();
            this.live_tv_channels.put(menuName, groups);
        }
        groups.put(groupID, channels);
    }

    /**
     * The cached channels of a menu by group id; empty for a menu with nothing cached.
     */
    public HashMap<String, ArrayList<LiveTVChannelModel>> getLive_tv_channels(String menuName) {
        HashMap<String, ArrayList<LiveTVChannelModel>> groups = this.live_tv_channels.get(menuName);
        // As in getArray_live_tv_group, the empty map is not stored.
        return groups != null ? groups : new HashMap<String, ArrayList<LiveTVChannelModel>>();
    }

    /**
     * Stored as given: a null here ends the empty-string default that callers rely on for isEmpty.
     */
    public static void setEmailAddress(String emailAddress) {
        BoxXApp.emailAddress = emailAddress;
    }

    public static String getEmailAddress() {
        return emailAddress;
    }

    public static void setVPN_UserName(String VPN_UserName) {
        BoxXApp.VPN_UserName = VPN_UserName;
    }

    public static String getVPN_UserName() {
        return VPN_UserName;
    }

    public static void setVPN_Password(String VPN_Password) {
        BoxXApp.VPN_Password = VPN_Password;
    }

    public static String getVPN_Password() {
        return VPN_Password;
    }

    public static void setStripe_Publish_Key(String stripe_Publish_Key) {
        BoxXApp.stripe_Publish_Key = stripe_Publish_Key;
    }

    public static String getStripe_Publish_Key() {
        return stripe_Publish_Key;
    }

    public static void setClient_ID(String client_ID) {
        BoxXApp.client_ID = client_ID;
    }

    public static String getClient_ID() {
        return client_ID;
    }

    public static void setRssText(String rssText) {
        BoxXApp.rssText = rssText;
    }

    public static String getRssText() {
        return rssText;
    }

    public static void setArray_favorite_movie(ArrayList<MovieItemModel> array_favorite_movie) {
        BoxXApp.array_favorite_movie = array_favorite_movie;
    }

    public static ArrayList<MovieItemModel> getArray_favorite_movie() {
        return array_favorite_movie;
    }

    public static void setArray_device_app(ArrayList<DeviceAppModel> array_device_app) {
        BoxXApp.array_device_app = array_device_app;
    }

    public static ArrayList<DeviceAppModel> getArray_device_app() {
        return array_device_app;
    }

    public static void setArray_live_channel(ArrayList<LiveTVChannelModel> array_live_channel) {
        BoxXApp.array_live_channel = array_live_channel;
    }

    public static ArrayList<LiveTVChannelModel> getArray_live_channel() {
        return array_live_channel;
    }

    /**
     * Takes the home row's list as it is; every element must be a ContentModel, because
     * getArray_live_content hands them out as such.
     */
    public static void setArray_live_content(ArrayList<Object> array_live_content) {
        BoxXApp.array_live_content = array_live_content;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<ContentModel> getArray_live_content() {
        // This is an unchecked cast through a wildcard. Nothing checks the elements here, so a
        // non-ContentModel element fails with ClassCastException only where it is read as one.
        return (ArrayList<ContentModel>) (ArrayList<?>) array_live_content;
    }
}
