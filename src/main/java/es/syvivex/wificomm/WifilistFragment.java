package es.syvivex.wificomm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Timer;

public final class WifilistFragment extends android.support.v4.app.Fragment {
    static String TAG = "WifilistFragment";
    MainActivity activity;
    ListView wifiListView;

    // Inflates the wifi list and hooks it up to the activity's adapter
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        J = true;
        View inflate = layoutInflater.inflate(R.layout.wifilist_fragment, viewGroup, false);
        this.wifiListView = inflate.findViewById(R.id.wifiList_listview);
        if (this.activity != null) {
            this.activity.refreshWifiList();
            this.activity.wifiListView = this.wifiListView;
            this.wifiListView.setAdapter(this.activity.wifiListAdapter);
        }
        return inflate;
    }

    //Called when the page resumes; it is again the Wi-Fi list page of the activity and the adapter
    @Override
    public final void onResume() {
        super.onResume();
        this.activity.pagerAdapter.wifiListFragment = this;
        this.activity.wifiListFragment = this;
        if (!this.activity.wifiInitialized) {
            this.activity.initWifi();
        }

        //start the periodic task from MainActivity, every 5 seconds
        this.activity.refreshTimer = new Timer(false);
        this.activity.refreshTask = new ConnectionRefreshTask(this.activity);
        this.activity.refreshTimer.schedule(this.activity.refreshTask, 5000, 5000);
        if (this.activity.wifiManager.getScanResults() != null) {
            this.activity.setupWifiListView();
        }
        this.activity.updateDrawerViews();
    }
}
