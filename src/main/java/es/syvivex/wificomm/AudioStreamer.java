package es.syvivex.wificomm;

// Streams audio between the peers over UDP
public final class AudioStreamer {
    String TAG = "AudioStreamer";
    boolean isStreaming = false;
    Wificomm_Service service;

    AudioStreamer(Wificomm_Service wifiCommService) {
        this.service = wifiCommService;
    }
}
