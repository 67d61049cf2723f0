package es.syvivex.wificomm;

import java.util.TimerTask;

final class MainActivity$15 extends TimerTask {
    final MainActivity this$0;

    MainActivity$15(MainActivity activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Scan requests are made only while scanning is enabled.
        if (this.this$0.timerActive) {
            this.this$0.wifiManager.startScan();
        }

    }
}
