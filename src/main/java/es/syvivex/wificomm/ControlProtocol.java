package es.syvivex.wificomm;

import java.util.ArrayList;
import java.util.Timer;

//Control protocol used to find other devices connected to the same network
public final class ControlProtocol {
    ArrayList<Peer> peers = new ArrayList();
    private String TAG = "ControlProtocol";
    Timer broadcastTimer;
    Wificomm_Service service;
    Thread listenerThread;
    boolean running;

    ControlProtocol(Wificomm_Service wifiCommService) {
        this.service = wifiCommService;
    }

}
