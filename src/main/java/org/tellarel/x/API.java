/*
 * Builds each endpoint address once, when the class loads, by appending a fixed path to BASE_URL,
 * so all of them point at the same back end. Callers only read these constants; nothing here sends
 * a request. Addresses ending in "/" are bases that still need a segment appended, while the rest
 * are complete as written.
 */
package org.tellarel.x;

/**
 * The addresses the app calls. Every one hangs off one base address, the setting "boxx.server"
 * (a system property), which points at the back end; runs and tests point it at this machine.
 */
public class API {

    /**
     * Read once at class initialization, and every constant below is concatenated from it at that
     * moment, so setting the property after the class is first touched changes none of them. The
     * default ends in "/" because each path is appended with no separator.
     */
    public static final String BASE_URL = System.getProperty("boxx.server", "http://127.0.0.1:8089/");

    // Device, sign-up and PIN
    public static final String CHECK_DEVICE_ID = BASE_URL + "api/checkdeviceid";
    /**
     * Each "api/" address is complete as written; no segment is appended to it here.
     */
    public static final String REGISTER_EMAIL = BASE_URL + "api/registeremail";
    public static final String AddPhone = BASE_URL + "api/addphone";
    public static final String REMOVE_DEVICE = BASE_URL + "api/removedevice";
    public static final String VERIFY_PINCODE = BASE_URL + "api/verifypincode";
    public static final String CancelPlan = BASE_URL + "api/cancelplan";

    // Payments
    public static final String APP_ACCESS_CHARGE = BASE_URL + "api/appaccesscharge";
    public static final String IPTV_CHARGE = BASE_URL + "api/iptvcharge";
    public static final String VPN_ACCESS_CHARGE = BASE_URL + "api/vpnaccesscharge";
    public static final String CANCEL_VPN = BASE_URL + "api/cancelvpn";
    /**
     * Ends in "/" so a price segment can follow; Constant keeps those segments matched to the
     * amounts, e.g. appending "9.99" gives BASE_URL + "paypal/appaccess/9.99".
     */
    public static final String PAYPAL_APP_ACCESS_CHARGE = BASE_URL + "paypal/appaccess/";
    public static final String PAYPAL_VPN_ACCESS_CHARGE = BASE_URL + "paypal/vpnaccess/";
    public static final String PAYPAL_APPACCESS_SUB_CHECK = BASE_URL + "api/paypalappaccesssubcheck";
    public static final String PAYPAL_VPN_SUB_CHECK = BASE_URL + "api/paypalvpnsubcheck";
    public static final String PAYPAL_VPN_SUB_CANCEL = BASE_URL + "api/paypalvpnsubcancel";

    // Home, menus and background refresh
    public static final String GET_HOME_DATA_URL = BASE_URL + "api/gethomedata";
    /**
     * These are not compile-time constants, because BASE_URL is computed at run time, so callers
     * read them from this class instead of inlining a copy.
     */
    public static final String GET_MENU_DATA_URL = BASE_URL + "api/getmenudata";
    public static final String GET_EPG_PRO = BASE_URL + "api/getepgpro";
    public static final String GET_EPG_IMAGES = BASE_URL + "api/getepgimages";
    public static final String GET_ALL_MOVIE_SERIE_DATA = BASE_URL + "api/getallmovieseriedata";
    public static final String RSS_URL = BASE_URL + "api/rss";
    public static final String KODI_DETAIL = BASE_URL + "api/kodidetail";

    // Live TV
    public static final String GET_LIVE_TV_CHANNEL_LIST_URL = BASE_URL + "api/getlivetvchannellist";
    public static final String GET_LIVE_TV_CHANNEL_DATA_URL = BASE_URL + "api/getlivetvchanneldata";
    public static final String LIVETV_RECORD = BASE_URL + "api/livetvrecord";

    // Movies and series
    public static final String GET_MOVIE_DATA = BASE_URL + "api/getmoviedata";
    public static final String GET_SERIE_DATA = BASE_URL + "api/getseriedata";
    public static final String GET_EPISODE_LIST = BASE_URL + "api/getepisodelist";
    public static final String GET_LAST_WATCHED_EPISODEID = BASE_URL + "api/getlastwatchedepisodeid";
    public static final String MOVIE_RECORD = BASE_URL + "api/movierecord";
    public static final String SERIE_RECORD = BASE_URL + "api/serierecord";
    public static final String ADD_FAVORITE_MOVIE = BASE_URL + "api/addfavoritemovie";
    public static final String ADD_FAVORITE_SERIE = BASE_URL + "api/addfavoriteserie";
    public static final String REMOVE_FAVORITE_MOVIE = BASE_URL + "api/removefavoritemovie";
    public static final String REMOVE_FAVORITE_SERIE = BASE_URL + "api/removefavoriteserie";

    // The movie database, its images, and the subtitle host
    public static final String TMDB_HOSTING_URL = BASE_URL + "tmdb/3/";
    /**
     * These two image bases end without "/", so any path appended to them must start with one to
     * form a valid address.
     */
    public static final String MOVIES_IMAGE_HOSTING_URL = BASE_URL + "tmdb/t/p/w500";
    public static final String MOVIES_IMAGE_HOSTING_URL_BG = BASE_URL + "tmdb/t/p/original";
    /**
     * Ends in "/", ready for a search segment.
     */
    public static final String SUBTITLE_HOST = BASE_URL + "subtitles/search/";

    // VPN certificates
    public static final String VPN_CERTIFICATION_URL = BASE_URL + "VPN/cert/";

    // Pages, media and downloads
    public static final String autoPlayVideoLink = BASE_URL + "files/signup_video.mp4";
    /**
     * Pages and downloads also come from BASE_URL, so they move with the boxx.server setting too.
     */
    public static final String IntroLink = BASE_URL + "pages/intro.html";
    public static final String helpLink = BASE_URL + "pages/help.html";
    public static final String newsLink = BASE_URL + "pages/news.html";
    public static final String ExtraLink = BASE_URL + "pages/extra.html";
    public static final String marketLink = BASE_URL + "pages/market.html";
    public static final String cancelLink = BASE_URL + "pages/cancel.html";
    public static final String inStallAPKLink1 = BASE_URL + "files/support1.apk";
    public static final String inStallAPKLink2 = BASE_URL + "files/support2.apk";
}
