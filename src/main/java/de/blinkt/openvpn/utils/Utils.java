package de.blinkt.openvpn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import org.tellarel.x.API;

/**
 * The VPN module's device values (set by BaseActivity), its account scripts' folder on the back
 * end, and screen-size checks.
 */
public class Utils {

    // The folder of the VPN account scripts and files, on the app's back end.
    public static final String DEVICEID_FOLDER_URL = API.BASE_URL + "VPN/";

    public static final String CLIENT = "boxx";

    /**
     * These stay 0 and null until a BaseActivity has been created.
     */
    public static int DEVICE_WIDTH;
    public static int DEVICE_HEIGHT;
    public static String DEVICE_ID;
    public static String MAC_ADDRESS;
    public static String EMAIL_ADDRESS = "";

    /**
     * True for large and extra-large screens: the size bits are masked out of screenLayout and
     * compared by their ordered values.
     */
    public static boolean isLargeThanTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The diagonal comes from pixels over dots per inch, e.g. 1920/320 = 6 and 1080/320 = 3.375
     * give about 6.88 inches.
     */
    public static double getDiagonalInches(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }
}
