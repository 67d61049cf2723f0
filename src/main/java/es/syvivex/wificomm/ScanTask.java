/*
 * Timer job that asks the activity's WifiManager for a Wi-Fi scan on each run.
 */
package es.syvivex.wificomm;

import java.util.TimerTask;

final class ScanTask extends TimerTask {
    final MainActivity activity;

    ScanTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // When timerActive is false, the run does nothing.
        if (this.activity.timerActive) {
            this.activity.wifiManager.startScan();
        }

    }
}
