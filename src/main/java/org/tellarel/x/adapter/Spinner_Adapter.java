/*
 * Adapter for a spinner of plain strings, showing one text view per row. A reused row view carries
 * its ContentViewHolder as a tag so the text view is not looked up again. refresh swaps in a whole
 * new list.
 */
package org.tellarel.x.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.tellarel.x.R;

public class Spinner_Adapter extends BaseAdapter {
    Activity mContext;
    /**
     * The adapter keeps its own copy, so the caller's later edits show only after refresh.
     */
    ArrayList<String> array_servers = new ArrayList<>();

    public Spinner_Adapter(Activity context, ArrayList<String> array_servers) {
        mContext = context;
        this.array_servers.clear();
        this.array_servers.addAll(array_servers);
    }

    @Override
    public int getCount() {
        if (array_servers == null) return 0;
        else return array_servers.size();
    }

    @Override
    public Object getItem(int position) {
        return array_servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change meaning whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup vg) {
        ContentViewHolder holder = new ContentViewHolder();

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_vpn_spinner, null);
            holder.txt_server_name = v.findViewById(R.id.txt_server_name);

            v.setTag(holder);
        } else {
            // A passed-in view is assumed to have been made here, since its tag is cast straight
            // to ContentViewHolder.
            holder = (ContentViewHolder) v.getTag();
        }
        String serverName = array_servers.get(position);
        holder.txt_server_name.setText(serverName);

        return v;
    }

    public class ContentViewHolder {
        public TextView txt_server_name;
    }

    public void refresh(ArrayList<String>newList) {
        this.array_servers.clear();
        this.array_servers.addAll(newList);
        notifyDataSetChanged();
    }
}
