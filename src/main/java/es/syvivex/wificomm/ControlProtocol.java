/*
 * Finds chat peers on the local /24 network with a UDP announcement protocol on port 5001.
 * ControlBroadcastTask, run by a Timer, sends a control byte plus the message to every other host
 * address and ages the peers list. ControlListenerRunnable receives announcements, adds unknown
 * senders with their stored mute settings and resets the age of known ones. Both work on the
 * shared peers list and do nothing once running is false. PeerListRefresh hands the list to the
 * activity on the UI thread after each accepted announcement.
 */
package es.syvivex.wificomm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//Control protocol used to find other devices connected to the same network
public final class ControlProtocol {
    /**
     * Shared by the listener thread, which adds peers and resets them, and the broadcast task,
     * which ages and removes them; the audio code reads it too.
     */
    ArrayList<Peer> peers = new ArrayList();
    private String TAG = "ControlProtocol";
    Timer broadcastTimer;
    Wificomm_Service service;
    Thread listenerThread;
    /**
     * The listener loop and each broadcast round both check this flag.
     */
    boolean running;

    ControlProtocol(Wificomm_Service wifiCommService) {
        this.service = wifiCommService;
    }

    //Listener for the control protocol. Receives and processes the incoming packets on port 5001
    static final class ControlListenerRunnable implements Runnable {
        final ControlProtocol control;

        ControlListenerRunnable(ControlProtocol control) {
            this.control = control;
        }

        public final void run() {
            DatagramSocket socket = null;
            try {
                socket = DatagramChannel.open().socket();
                // Address reuse is set before bind, since setting it afterwards has no defined
                // effect.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(5001));
                // Longer announcements are cut to 32 bytes: one control byte and up to 31 bytes of
                // text.
                byte[] buffer = new byte[32];
                DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
                this.control.service.getLocalAddress();
                // The two-second timeout lets the loop see running turn false without needing a
                // packet.
                socket.setSoTimeout(2000);
                boolean received;
                while (this.control.running) {
                    try {
                        socket.receive(packet);
                        received = true;
                    } catch (IOException e) {
                        received = false;
                    }
                    if (received) {
                        // Only announcements with the 0x01 flag, which the broadcaster sets while
                        // its audio is streaming, are accepted; all others are ignored.
                        if ((buffer[0] & 1) == 1) {
                            int i;
                            String origin;
                            InetAddress peerAddress;
                            Peer storedPeer;
                            // All 31 bytes after the control byte are decoded, not just the
                            // received length, and the id is the text before the first '@'; for
                            // example, "phone@x" gives "phone".
                            byte[] originBytes = new byte[(buffer.length - 1)];
                            for (i = 1; i < buffer.length; i++) {
                                originBytes[i - 1] = buffer[i];
                            }
                            origin = new String(originBytes);
                            String peerId = origin.split("@")[0];
                            peerAddress = packet.getAddress();
                            boolean known = false;
                            if (!this.control.peers.isEmpty()) {
                                // A known address has its missedRounds reset to 0, which keeps it
                                // from being aged out.
                                for (i = 0; i < this.control.peers.size(); i++) {
                                    if (this.control.peers.get(i).address.toString().equals(peerAddress.toString())) {
                                        this.control.peers.get(i).missedRounds = 0;
                                        known = true;
                                    }
                                }
                            }
                            if (!known) {
                                // For a new address, the database entry for the id decides the
                                // settings. The unlocatedId result means there is no stored entry,
                                // so the new peer is saved; otherwise the stored micMuted and
                                // silenced flags are copied onto it.
                                storedPeer = control.service.peerDatabase.findPeer(peerId);
                                if (storedPeer.id == control.service.peerDatabase.unlocatedId) {
                                    control.peers.add((new Peer(peerAddress, peerId, control.service)));
                                    control.service.peerDatabase.savePeer(control.peers.get(control.peers.size() - 1));
                                } else {
                                    control.peers.add((new Peer(peerAddress, peerId, control.service)));
                                    control.peers.get((control.peers.size() - 1)).micMuted = storedPeer.micMuted;
                                    control.peers.get((control.peers.size() - 1)).silenced = storedPeer.silenced;
                                }
                            }
                            // The list goes to the activity on the UI thread, and then a refresh
                            // is posted.
                            control.service.activity.runOnUiThread(new PeerListRefresh(control));
                            control.service.activity.postRefresh();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the socket closes its channel too, and port 5001 is free for the next chat
                if (socket != null) socket.close();
            }
        }
    }

    // Broadcaster task of the control protocol
    static final class ControlBroadcastTask extends TimerTask {
        final ControlProtocol control;
        final byte[] message;

        ControlBroadcastTask(ControlProtocol control, byte[] message) {
            super();
            this.control = control;
            this.message = message;
        }

        public final void run() {
            DatagramSocket datagramSocket = null;
            try {
                // Each Timer run is one round; once running is cleared, rounds do nothing.
                if (this.control.running) {
                    String address;
                    String[] octets;
                    String first;
                    InetAddress localAddress = this.control.service.getLocalAddress();
                    if (localAddress != null) {
                        address = localAddress.toString().substring(1);
                        octets = address.split("\\.");
                        first = octets[0];
                        String second = octets[1];
                        String third = octets[2];
                        datagramSocket = new DatagramSocket();
                        // Byte 0 is the control byte, with 0x02 set while the AP is active and
                        // 0x01 while audio is streaming; the message follows from byte 1.
                        byte[] announcement = new byte[(this.message.length + 1)];
                        if (this.control.service.chatState.isApActive()) {
                            announcement[0] = (byte) (announcement[0] | 2); // Sets the 0x02 flag in the control byte
                        } else {
                            announcement[0] = (byte) (announcement[0] & -3); // Clears the 0x02 flag in the control byte
                        }
                        if (this.control.service.chatEngine.isStreaming) {
                            announcement[0] = (byte) (announcement[0] | 1); // Sets the 0x01 flag in the control byte
                        } else {
                            announcement[0] = (byte) (announcement[0] & -2); // Clears the 0x01 flag in the control byte
                        }
                        for (int i = 0; i < this.message.length; i++) {
                            announcement[i + 1] = this.message[i];
                        }
                        // Sends to hosts .1 to .254 of the local /24 and skips its own address,
                        // which makes 253 datagrams per round.
                        for (int host = 1; host < 255; host++) {
                            InetAddress target = InetAddress.getByName(first + "." + second + "." + third + "." + String.valueOf(host));
                            if (!target.equals(localAddress)) {
                                datagramSocket.send(new DatagramPacket(announcement, announcement.length, target, 5001));
                            }
                        }
                        // Ages the peers: each round adds one missed round, and the listener
                        // resets the count to 0. A peer that has reached 10 is removed, so after
                        // ten rounds without a heard announcement it goes on the eleventh.
                        if (!this.control.peers.isEmpty()) {
                            for (int j = 0; j < this.control.peers.size(); j++) {
                                if (this.control.peers.get(j).missedRounds >= 10) {
                                    // The next peer moves into j, so j is looked at again
                                    this.control.peers.remove(j--);
                                } else {
                                    this.control.peers.get(j).missedRounds++;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                // A failed send ends this round early, and the socket is closed either way.
                if (datagramSocket != null) datagramSocket.close();
            }
        }
    }

    //Auxiliary method to allow updating UI objects from a secondary thread (this case the listener)
    static final class PeerListRefresh implements Runnable {
        final ControlProtocol control;

        PeerListRefresh(ControlProtocol control) {
            this.control = control;
        }

        public final void run() {
            this.control.service.activity.updatePeerList(this.control.peers);
        }
    }
}
