package es.syvivex.wificomm;

// Streams audio between the peers over UDP
public final class AudioStreamer {
    String TAG = "AudioStreamer";
    boolean isStreaming = false;
    Wificomm_Service service;

    AudioStreamer(Wificomm_Service wifiCommService) {
        this.service = wifiCommService;
    }

    // A sender or receiver thread that ends on an error stops the chat on the main thread, so the
    // streaming flag does not stay set with nothing streaming.
    final void stopOnError() {
        service.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                service.stopChat();
            }
        });
    }
}
