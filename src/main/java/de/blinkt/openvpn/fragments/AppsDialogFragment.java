/*
 * Shows a large dialog listing apps read from a remote text file; tapping a row launches the app
 * if it is installed, or offers its store page. onCreateDialog builds the dialog, wraps the empty
 * mAppList in AppsListAdapter and starts GetAppsList, whose entries reach mAppList on the main
 * thread. Item clicks index mAppList by the clicked position, which matches the rows because the
 * adapter renders that same list. Each row's logo comes from the entry's drawable if one is set,
 * otherwise it is loaded from the entry's URL with Picasso.
 */
package de.blinkt.openvpn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.utils.Utils;
import de.blinkt.openvpn.utils.WaitDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppsDialogFragment extends DialogFragment {

    private ListView mListview;
    public AppsListAdapter adapter;
    public ArrayList<App> mAppList;
    private PackageManager pm;

    /**
     * One line of the remote list; the fields start empty rather than null.
     */
    private class App {
        public String mName = "";
        public String mPackage = "";
        public String mLogoURL = "";
        public Drawable mLogoDrawable = null;
    }
    /**
     * The list file sits in the folder whose URL Utils provides; doInBackground opens this URL
     * directly.
     */
    private String apps_url = Utils.DEVICEID_FOLDER_URL + "apps.txt";

    /**
     * Reads the list in the background into its own list; onPostExecute adds those entries to
     * mAppList, the list the adapter shares, and notifies it.
     */
    public class GetAppsList extends AsyncTask<String, String, String> {
        Context mContext;
        /**
         * success is set only after the whole file has been read, and onPostExecute picks its
         * branch from it.
         */
        boolean isShowSpinner, success;
        WaitDialog mSpinner;
        String name, url;
        ArrayList<String> mList;
        /**
         * Written only by the background thread and read in onPostExecute after that thread has
         * finished.
         */
        ArrayList<App> mLoaded = new ArrayList<App>();
        boolean isReadFailed = false;

        /**
         * Uses getActivity(), so the task is created while the fragment has an activity, as
         * onCreateDialog does.
         */
        public GetAppsList() {
            this.mSpinner = new WaitDialog(getActivity());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Download Text content of list; the stream is closed however the read ends.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new URL(apps_url).openStream()))) {
                String str;
                while ((str = r.readLine()) != null) {
                    App a = new App();
                    // Fields are split by ';' in the order logo URL, name, package; a line with
                    // fewer than three fields, such as a blank one, is skipped.
                    if (str.split(";").length < 3) continue;
                    a.mPackage = str.split(";")[2];
                    a.mName = str.split(";")[1];
                    a.mLogoURL = str.split(";")[0];
                    // Runs off the main thread, so entries go to the task's own list; the shared
                    // list gets them in onPostExecute.
                    mLoaded.add(a);
                }
                    r.close();
                success = true;
                return "ok";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isReadFailed = true;
            }
            // Reached after a caught exception with success still false, so onPostExecute takes
            // the failure branch; lines read before the error stay in mLoaded and are still shown.
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Added before the success check, so a partial read still contributes its entries
            // whenever the list is next redrawn.
            mAppList.addAll(mLoaded);
            if (this.success) {
                // The fragment may be detached by the time the download ends; notifying (and, on
                // failure, the toast) is skipped then.
                if(isAdded()) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if(isAdded()) {
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog pDialog = new Dialog(getActivity());
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.fragment_apps_dialog);
        // Sizes the window to about 90% of each screen dimension using integer division: a width
        // of 1080 gives 1080 - 108 = 972 pixels.
        pDialog.getWindow().setLayout(Utils.DEVICE_WIDTH - Utils.DEVICE_WIDTH / 10, Utils.DEVICE_HEIGHT - Utils.DEVICE_HEIGHT / 10);


        mAppList = new ArrayList<App>();
        mListview = (ListView) pDialog.findViewById(R.id.listView);


        pm = getActivity().getPackageManager();
        pm.getInstalledApplications(0);

        // The adapter holds mAppList itself, so it shows every entry the download task adds to it.
        adapter = new AppsListAdapter(getActivity(), mAppList);
        mListview.setAdapter(adapter);
        // Started after the adapter is set, so the entries it delivers already have a list view to
        // appear in.
        new GetAppsList().execute();

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An installed app is launched through its launch intent; any exception raised
                // while launching shows a toast instead of ending the dialog.
                if(isPackageInstalled(mAppList.get(position).mPackage, getActivity())) {
                    try {
                        Intent LaunchIntent = getActivity().getPackageManager()
                                .getLaunchIntentForPackage(mAppList.get(position).mPackage);
                        startActivityForResult(LaunchIntent, 1);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Sorry, cannot run the application.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For a package the device does not have, the user is asked before the store
                    // page for that package is opened.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("This app is not on your device but we found it on the playstore");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openAppStore(mAppList.get(position).mPackage);
                        }
                    });
                    builder.show();
                }
            }
        });
        return pDialog;
    }
    /**
     * Tries the store app's market URI first; if no activity handles it, the
     * ActivityNotFoundException falls back to the web details page, and if that also fails, a
     * toast asks the user to install a handler.
     */
    public void openAppStore(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Please install Google Play or Web browser first", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A package counts as installed exactly when the package manager can return its info; the
     * NameNotFoundException thrown otherwise becomes false.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public class AppsListAdapter extends BaseAdapter {

        private Activity activity;

        /**
         * This is the very list object passed in, not a copy, so items the caller adds show up
         * after notifyDataSetChanged.
         */
        public List<App> mList;

        public AppsListAdapter(Activity activity, List<App> mList) {
            this.mList = mList;
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Replaced by the saved holder when a recycled view is passed in; only freshly
            // inflated rows keep this one.
            ContentViewHolder holder = new ContentViewHolder();


            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_item, null);

                // well set up the ViewHolder
                holder.mImg = (ImageView) convertView.findViewById(R.id.icon);
                holder.mTxtTitle = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {

                holder = (ContentViewHolder) convertView.getTag();
            }

            App app = mList.get(position);

            // A preset drawable takes priority; otherwise Picasso loads the logo URL into the
            // row's image view, which may be a recycled one.
            if(app.mLogoDrawable != null) {
                holder.mImg.setImageDrawable(app.mLogoDrawable);

            }else {
                Picasso.get().load(app.mLogoURL)
                        .into(holder.mImg);
            }
            holder.mTxtTitle.setText(app.mName);

            return convertView;
        }


        public class ContentViewHolder {
            public ImageView mImg;
            public TextView mTxtTitle;
        }


        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the App entry itself, so callers must cast it back.
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
