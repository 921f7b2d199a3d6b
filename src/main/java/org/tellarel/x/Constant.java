package org.tellarel.x;

/**
 * Fixed values of the app: build switches, prices, package names of the helper apps, clock
 * settings and the movie database query values.
 */
public class Constant {

    // Store builds neither ask for the install-packages permission nor update themselves.
    public static final boolean isAppStore = false;
    // The start screen plays the intro video on first launch and once a day after that.
    public static final boolean isRequiredIntroVideo = true;

    // "Stripe" or "Paypal", set by the start screen from the keys of the device check reply.
    public static String PAYTYPE = "";

    // Prices. Each display string and PayPal path segment matches its amount.
    public static final String STR_CURRENCY = "USD";
    /**
     * Doubles cannot hold these amounts exactly, so round rather than truncate when turning them
     * into cents.
     */
    public static final double APP_ACCESS_PRICE = 9.99;
    public static final String STR_APP_ACCESS_PRICE = "$9.99";
    public static final String STR_APP_ACCESS_PRICE_PAYPAL = "9.99";
    public static final double VPN_PRICE = 4.99;
    public static final String STR_VPN_PRICE = "$4.99";
    public static final String STR_VPN_PRICE_PAYPAL = "4.99";
    /**
     * The longer plans cost less per month, e.g. 139.99 / 12 is about 11.67 against 14.99.
     */
    public static final double IPTV_1_MONTH_PRICE = 14.99;
    public static final double IPTV_3_MONTHS_PRICE = 39.99;
    public static final double IPTV_6_MONTHS_PRICE = 74.99;
    public static final double IPTV_12_MONTHS_PRICE = 139.99;
    public static final String STR_IPTV_1_MONTH_PRICE = "$14.99";
    public static final String STR_IPTV_3_MONTHS_PRICE = "$39.99";
    public static final String STR_IPTV_6_MONTHS_PRICE = "$74.99";
    public static final String STR_IPTV_12_MONTHS_PRICE = "$139.99";

    // Helper apps: the remote support app and the media player.
    public static final String LaunchAPKPackage = "com.teamviewer.quicksupport.market";
    public static final String MEDIA_PLAYER_PACKAGENAME = "org.xbmc.kodi";

    // Values of the "ClockType" preference, and the clock patterns for each.
    public static final String HOURS_24 = "24";
    public static final String HOURS_12 = "12";
    /**
     * hh is the 12-hour clock and a adds AM or PM; HH runs from 00 to 23.
     */
    public static final String HOURS_FORMAT_24 = "HH:mm";
    public static final String HOURS_FORMAT_12 = "hh:mm a";

    // Movie database query values.
    public static final String SERIE_API_KEY = "YOUR_TMDB_API_KEY";
    public static final String API_LANGUAGE = "en-US";
}
