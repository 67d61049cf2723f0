/*
 * A timer task that checks whether a Wi-Fi Direct group still exists and creates a new one when it
 * does not. After a successful creation it requests group info with the service's chatState as
 * listener and marks that state active. A failed creation is ignored, so a later scheduled run
 * tries again.
 */
package es.syvivex.wificomm;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.TimerTask;

final class GroupRefreshTask extends TimerTask {
    final Wificomm_Service service;

    GroupRefreshTask(Wificomm_Service service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.p2pManager.requestGroupInfo(service.p2pChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public final void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                // Only a null group leads to createGroup; any existing group leaves everything as
                // it is.
                if (wifiP2pGroup == null) {
                    service.p2pManager.createGroup(service.p2pChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public final void onSuccess() {
                            service.p2pManager.requestGroupInfo(service.p2pChannel, service.chatState);
                            service.chatState.setState(true);
                        }

                        @Override
                        public final void onFailure(int reason) {
                        }
                    });
                }
            }
        });
    }
}
