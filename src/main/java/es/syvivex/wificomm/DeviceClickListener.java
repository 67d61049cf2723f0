package es.syvivex.wificomm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Handles taps on the network list. The behaviour depends on the clicked item's type, saved flag,
 * capabilities and status. A Wi-Fi Direct row keeps its index in activity.p2pPeers.
 */
public final class DeviceClickListener implements AdapterView.OnItemClickListener
{
    MainActivity activity;
    Wificomm_Service service;
    Context context;
    ArrayList<WifiItem> devices;

    DeviceClickListener(Context context, Wificomm_Service service, ArrayList<WifiItem> devices, MainActivity activity){
        this.activity = activity;
        this.service = service;
        this.context = context;
        this.devices = devices;

    }

    /**
     * This is the method invoked when a device is clicked
     * @param parent
     * @param row
     * @param position
     * @param id
     */
    @Override
    public final void onItemClick(final AdapterView<?> parent, View row, final int position, long id)
    {
        // Items of type 5 are ignored, and type 4 opens the row's context menu instead of
        // connecting.
        if(devices.get(position).type == 5){
            //IT IT'S AN ZEROCONF ITEM
        } else if(devices.get(position).type == 4) {
            //IT Is a p2p item
            parent.showContextMenuForChild(row);
        }else{
            // It's a wifi item
            //If the network is saved

            if(devices.get(position).saved)
            {
                //If wifi is not connected, connect to the saved network directly
                if(!((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
                    //Connect to net without showing the password dialog

                    service.wifiConnector.connect(devices.get(position).ssid, null, devices.get(position).saved, devices.get(position).networkId);
                    // Returns so the capability and status checks below never run for this tap.
                    return;

                }/*Else if the item its already connected*/
                else{

                    //Disconnect
                    WifiInfo info = this.activity.wifiManager.getConnectionInfo();

                    // With no connection info, the tap falls through to the capability and status
                    // checks below.
                    if(null != info){
                        // getSSID() wraps UTF-8 names in double quotes, so "\"Home\"" becomes
                        // "Home" before it is compared with the stored ssid.
                        if(devices.get(position).ssid.equals(info.getSSID().replaceAll("\"", ""))){
                            // Tapping the network already in use only stops the chat and
                            // disconnects, and no reconnect follows.
                            service.stopChat();
                            this.activity.wifiManager.disconnect();


                            return;
                        }else{
                            // For another saved network, the chat is stopped and the current link
                            // dropped before connecting to the tapped one.
                            service.stopChat();
                            this.activity.wifiManager.disconnect();

                            service.wifiConnector.connect(devices.get(position).ssid, null, devices.get(position).saved, devices.get(position).networkId);

                            activity.refreshWifiList();

                            return;
                        }
                    }

                }
            }else if("EMPTY LIST".equals(devices.get(position).capabilities)){
                // A placeholder row joins nothing
                return;
            }

            if("WIFI_DISABLED".equals(devices.get(position).capabilities)) {
                //Alert Dialog Builder
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                //Created dialog View
                LayoutInflater inflater = activity.getLayoutInflater();
                final View dialoglayout = inflater.inflate(R.layout.wifi_disabled, null);
                //Set dialog view
                alertBuilder.setView(dialoglayout);
                //Ok button
                alertBuilder.setPositiveButton(R.string.wificomm_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK hands over to the activity to turn wifi on, and Cancel only closes
                        // the dialog.
                        activity.enableWifiIfNeeded();

                    }
                });

                //Cancel button
                alertBuilder.setNegativeButton(R.string.wificomm_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        //Detener PopUp

                    }
                });
                alertBuilder.show();
            } else if(devices.get(position).status == 5)
            {
                // The role is set to 2 before connecting, and saved is passed as false and
                // networkId as -1 for these items.
                service.setRole(2);
                service.wifiConnector.connect(devices.get(position).ssid, null, false, -1);

            }
            else if( devices.get(position).status != 5 &&
                    devices.get(position).status != WifiP2pDevice.CONNECTED )
            {
                //Set reference status
                service.setRole(1);
                //Declare wifidevice
                WifiP2pDevice device = activity.p2pPeers.get( devices.get(position).index );
                //Create wifieconfig
                WifiP2pConfig config = new WifiP2pConfig();
                //Set device adress
                config.deviceAddress = device.deviceAddress;
                //Set wps device
                config.wps.setup = WpsInfo.PBC;
                //Connect
                activity.wifiService.p2pManager.connect(activity.wifiService.p2pChannel, config, new WifiP2pManager.ActionListener() {

                    @Override
                    public final void onSuccess() {
                        //success logic
                    }

                    // Only failures are shown to the user, and success gives no feedback here.
                    @Override
                    public final void onFailure(int reason) {
                        //failure logic
                        Toast.makeText(activity.getApplicationContext(), "Connect failed. Retry.", Toast.LENGTH_SHORT).show();

                    }
                });
            }

        }
    }



}
