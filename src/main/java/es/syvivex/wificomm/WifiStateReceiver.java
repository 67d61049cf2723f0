/*
 * Tracks wifi on/off broadcasts for the activity. The constructor registers this receiver for
 * network-state and wifi-state changes. onReceive then sets activity.lastWifiStatus true when wifi
 * is enabled and false when it is disabled. When wifi goes from enabled to disabled while the flag
 * was still true, it schedules a drawer and wifi list refresh three seconds later.
 */
package es.syvivex.wificomm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Registers itself on the given activity and keeps activity.lastWifiStatus in step with wifi state
 * broadcasts.
 */
public final class WifiStateReceiver extends BroadcastReceiver {

    String tag = "WifiStatusListener";
    MainActivity activity;

    public WifiStateReceiver(MainActivity activity){
        this.activity = activity;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        activity.registerReceiver(this, intentFilter);
    }


    @Override
    public final void onReceive(Context context, Intent intent){
        // Network-state broadcasts carry no wifi-state extra, so getInt returns its default 0 (the
        // disabling state) and neither branch below runs for them.
        Bundle extras = intent.getExtras();
        //If wifi is now disabled
        if( extras.getInt(WifiManager.EXTRA_WIFI_STATE) == WifiManager.WIFI_STATE_DISABLED ){
            //If the previous state was enabled
            if( extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE) == WifiManager.WIFI_STATE_ENABLED && activity.lastWifiStatus){
                // Refresh the activity after a short delay
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public final void run() {
                        activity.updateDrawerViews();
                        activity.refreshWifiList();
                    }
                }, 3000L);
            }
            // Cleared after the check above, so repeated disabled broadcasts schedule only one
            // refresh until an enabled broadcast sets the flag again.
            activity.lastWifiStatus = false;
        }

        if(extras.getInt(WifiManager.EXTRA_WIFI_STATE) == WifiManager.WIFI_STATE_ENABLED){
            activity.lastWifiStatus = true;
        }





    }
}
