package es.syvivex.wificomm;

import java.util.TimerTask;

final class MainActivity$13 extends TimerTask {
    final MainActivity this$0;

    MainActivity$13(MainActivity activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Refreshes only while a connection exists and its status is active; otherwise the tick
        // does nothing.
        if ((this.this$0.wifiService != null) && (this.this$0.wifiService.chatEngine.isStreaming)) {
            this.this$0.refreshConnection();
        }
    }
}
