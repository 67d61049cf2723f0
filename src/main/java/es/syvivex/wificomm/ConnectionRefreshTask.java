/*
 * Timer job that, on each run, asks the activity to refresh its connection while chat is
 * streaming.
 */
package es.syvivex.wificomm;

import java.util.TimerTask;

final class ConnectionRefreshTask extends TimerTask {
    final MainActivity activity;

    ConnectionRefreshTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A null wifiService skips the run rather than throwing.
        if ((this.activity.wifiService != null) && (this.activity.wifiService.chatEngine.isStreaming)) {
            this.activity.refreshConnection();
        }
    }
}
