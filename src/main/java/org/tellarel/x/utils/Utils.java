package org.tellarel.x.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.tellarel.x.Constant;
import org.tellarel.x.R;

/**
 * Helpers shared by the screens: dialogs, screen and network checks, and time conversions.
 * Server and guide times are UTC strings in the form "yyyy-MM-dd HH:mm:ss"; times shown on screen
 * are in the device's time zone.
 */
public class Utils {

    /**
     * serverFormat parses and prints this with Locale.US in UTC, so the device's language and zone
     * never change the digits.
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Shows the screen full screen, without the status bar.
     */
    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network; isConnected rules out a network
        // that is still connecting.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static int dpToPixel(int dp, Context context) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15, and 3 dp gives 5 (4.5
        // rounded up).
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isValidEmailAddress(String email) {
        // A null email makes matcher throw NullPointerException.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows the message in a one-button dialog titled "Error".
     */
    public static void handleError(Context context, String message) {
        showAlert(context, "Error", message);
    }

    /**
     * Shows the title and message in a one-button dialog; the button closes it.
     */
    public static void showAlert(Context context, String title, String message) {
        // Inflated with a null parent because the dialog supplies the parent, so layout params
        // from the XML root are ignored.
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_singlebutton, null);
        // The androidx AlertDialog needs a context with an AppCompat theme, or creating it throws.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(dialogLayout);

        TextView txt_title = (TextView) dialogLayout.findViewById(R.id.txt_title);
        TextView txt_message = (TextView) dialogLayout.findViewById(R.id.txt_message);

        txt_title.setText(title);
        txt_message.setText(message);

        Button btn_ok = (Button) dialogLayout.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Asks whether to leave the app. Yes finishes the activity; No only closes the dialog.
     */
    public static void showExitAlert(final Activity activity) {
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_doublebutton, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setView(dialogLayout);

        TextView txt_title = (TextView) dialogLayout.findViewById(R.id.txt_title);
        TextView txt_message = (TextView) dialogLayout.findViewById(R.id.txt_message);

        txt_title.setText("Exit");
        txt_message.setText("Do you want to exit the app?");

        Button btn_ok = (Button) dialogLayout.findViewById(R.id.btn_ok);
        btn_ok.setText("Yes");
        Button btn_cancel = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        btn_cancel.setText("No");

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish so it does not outlive its window.
                alertDialog.dismiss();
                activity.finish();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Stops the media player app's background process, so its files can be replaced.
     */
    public static void exitMediaPlayer(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This needs the KILL_BACKGROUND_PROCESSES permission and affects only a process in the
        // background; a player in the foreground keeps running.
        activityManager.killBackgroundProcesses(Constant.MEDIA_PLAYER_PACKAGENAME);
    }

    /**
     * Milliseconds passed since the given time.
     */
    public static long getTimeDiff(long pastMillis) {
        // This uses the wall clock, so changing the device time can make the result negative.
        return new Date().getTime() - pastMillis;
    }

    /**
     * The current time as a UTC "yyyy-MM-dd HH:mm:ss" string.
     */
    public static String getUTCTime() {
        return serverFormat().format(new Date());
    }

    /**
     * Epoch milliseconds of a UTC "yyyy-MM-dd HH:mm:ss" string, or 0 when it cannot be read.
     */
    public static long convertFromDateTime(String dateTime) {
        try {
            return serverFormat().parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // 0 is the epoch, so an unreadable start counts as already begun, and an unreadable
            // end makes checkIsCurrentPro false.
            return 0;
        }
    }

    /**
     * True when now lies from the start (included) to the end (excluded).
     */
    public static boolean checkIsCurrentPro(String start, String end) {
        long now = new Date().getTime();
        // A programme is current at its start instant and no longer current at its end, so
        // back-to-back programmes never overlap.
        return convertFromDateTime(start) <= now && now < convertFromDateTime(end);
    }

    /**
     * The time range of a programme in local time, e.g. "09:00 PM - 10:30 PM".
     */
    public static String convertTimeWith(String start, String end) {
        return formatRange(start, end, "hh:mm a");
    }

    /**
     * The time range of a programme in local 24-hour time, e.g. "21:00 - 22:30".
     */
    public static String convertTimeFormatToHHMM(String start, String end) {
        return formatRange(start, end, "HH:mm");
    }

    /**
     * Milliseconds of a "hh:mm:ss" play time.
     */
    public static long getPlayedMilliTime(String time) {
        // Any number of parts works: "01:02:03" gives 3723 s and "02:03" gives 123 s, so 3,723,000
        // and 123,000 ms. An empty or non-numeric part makes parseLong throw.
        String[] parts = time.split(":");
        long seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds * 1000;
    }

    /**
     * A play time in milliseconds as "hh:mm:ss", the inverse of getPlayedMilliTime.
     */
    public static String getTimeWith(long millis) {
        // Any part below a second is dropped and hours may pass 99, e.g. 3,723,999 ms gives
        // "01:02:03".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    private static SimpleDateFormat serverFormat() {
        // A new formatter is made on every call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatRange(String start, String end, String pattern) {
        // No time zone is set, so this prints in the device's zone; Locale.US keeps AM and PM in
        // English.
        SimpleDateFormat local = new SimpleDateFormat(pattern, Locale.US);
        return local.format(new Date(convertFromDateTime(start))) + " - " + local.format(new Date(convertFromDateTime(end)));
    }

    /**
     * Registers the local receiver while the view is attached to a window and unregisters it on
     * detach, so the broadcast manager neither keeps nor calls list items that are no longer shown.
     */
    public static void registerWhileAttached(final View view, final BroadcastReceiver receiver, final String action) {
        // Call this once per view: each call adds another listener that stays for the view's whole
        // life.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                LocalBroadcastManager.getInstance(v.getContext()).registerReceiver(receiver, new IntentFilter(action));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // getInstance returns one manager per process, so register and unregister reach
                // the same manager.
                LocalBroadcastManager.getInstance(v.getContext()).unregisterReceiver(receiver);
            }
        });
    }
}
