/*
 * Shows the app list held by BoxXApp in a four-column grid, with DeviceAppsAdapter binding each
 * entry to a cell.
 */
package org.tellarel.x.activity.media;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;
import org.tellarel.x.adapter.DeviceAppsAdapter;

public class DeviceAppsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_apps);
        RecyclerView recyclerView_app= findViewById(R.id.recyclerview_app);
        // The span count is fixed at four, so for example 10 apps fill two full rows and leave two
        // cells in a third row.
        recyclerView_app.setLayoutManager(new GridLayoutManager(getApplicationContext(),4));
        DeviceAppsAdapter adapter_apps = new DeviceAppsAdapter(this, BoxXApp.getArray_device_app());
        recyclerView_app.setAdapter(adapter_apps);
    }
}
