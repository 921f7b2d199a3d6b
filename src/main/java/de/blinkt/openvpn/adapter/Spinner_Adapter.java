/*
 * Feeds a list of server name strings to a list-based widget such as a spinner, one text row per
 * entry. The constructor and refresh both copy the given list into the adapter's own list, so
 * changes the caller makes later appear only after refresh, which also tells the widget to redraw.
 */
package de.blinkt.openvpn.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.blinkt.openvpn.R;

import java.util.ArrayList;

public class Spinner_Adapter extends BaseAdapter {

    Activity mContext;
    ArrayList<String> array_servers;

    public Spinner_Adapter(Activity mainActivity, ArrayList<String> array_servers) {
        // The adapter owns this copy; passing a null list to addAll throws a NullPointerException.
        this.array_servers = new ArrayList<String>();
        this.mContext = mainActivity;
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
        // Ids are just positions: the third row, at position 2, has id 2.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentViewHolder holder = new ContentViewHolder();

        // A row is inflated and its holder stored as the tag only when no recycled view is
        // offered; otherwise the holder saved on that view earlier is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_vpn_spinner, null);

            // well set up the ViewHolder
            holder.txt_server_name = (TextView) convertView.findViewById(R.id.txt_server_name);
            convertView.setTag(holder);
        } else {
            holder = (ContentViewHolder) convertView.getTag();
        }

        String mServer = array_servers.get(position);


        // Name
        holder.txt_server_name.setText(mServer);

        return convertView;
    }


    public class ContentViewHolder {
        public TextView txt_server_name;

    }


    public void refresh(ArrayList<String> array_servers) {
        this.array_servers.clear();
        this.array_servers.addAll(array_servers);
        notifyDataSetChanged();
    }
}
