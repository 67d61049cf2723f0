package es.syvivex.wificomm;

//Auxiliary method to allow updating UI objects from a secondary thread (this case the listener)
final class ControlProtocol$3 implements Runnable {
    final ControlProtocol control;

    ControlProtocol$3(ControlProtocol control) {
        this.control = control;
    }

    public final void run() {
        this.control.service.activity.updatePeerList(this.control.peers);
    }
}
