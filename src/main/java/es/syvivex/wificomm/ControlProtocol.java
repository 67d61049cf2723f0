package es.syvivex.wificomm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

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
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(5001));
                byte[] bArr = new byte[32];
                DatagramPacket packet = new DatagramPacket(bArr, 0, bArr.length);
                this.control.service.getLocalAddress();
                socket.setSoTimeout(2000);
                boolean z;
                while (this.control.running) {
                    try {
                        socket.receive(packet);
                        z = true;
                    } catch (IOException e) {
                        z = false;
                    }
                    if (z) {
                        if ((bArr[0] & 1) == 1) {
                            int i;
                            String str;
                            InetAddress peerAddress;
                            Peer findPeer;
                            byte[] bArr2 = new byte[(bArr.length - 1)];
                            for (i = 1; i < bArr.length; i++) {
                                bArr2[i - 1] = bArr[i];
                            }
                            str = new String(bArr2);
                            String socketAddress = String.valueOf(packet.getSocketAddress());
                            new StringBuilder(((String.valueOf(str).length() + 14) + String.valueOf(socketAddress).length()) + 6).append("Received ID: ").append(str).append(" from ").append(socketAddress);
                            String peerId = str.split("@")[0];
                            peerAddress = packet.getAddress();
                            z = false;
                            if (!this.control.peers.isEmpty()) {
                                for (i = 0; i < this.control.peers.size(); i++) {
                                    String addressString = peerAddress.toString();
                                    String peerAddress2 = this.control.peers.get(i).address.toString();
                                    new StringBuilder(((10 + String.valueOf(addressString).length()) + 5) + String.valueOf(peerAddress2).length()).append("Comparing").append(addressString).append("with").append(peerAddress2);
                                    if (this.control.peers.get(i).address.toString().equals(peerAddress.toString())) {
                                        this.control.peers.get(i).missedRounds = 0;
                                        z = true;
                                    }
                                }
                            }
                            if (!z) {
                                new StringBuilder(22 + String.valueOf(peerAddress.toString()).length()).append("Adding to peer list").append(peerAddress.toString());
                                findPeer = control.service.peerDatabase.findPeer(peerId);
                                if (findPeer.id == control.service.peerDatabase.unlocatedId) {
                                    control.peers.add((new Peer(peerAddress, peerId, control.service)));
                                    control.service.peerDatabase.savePeer(control.peers.get(control.peers.size() - 1));
                                } else {
                                    control.peers.add((new Peer(peerAddress, peerId, control.service)));
                                    control.peers.get((control.peers.size() - 1)).micMuted = findPeer.micMuted;
                                    control.peers.get((control.peers.size() - 1)).silenced = findPeer.silenced;
                                }
                            }
                            control.service.activity.runOnUiThread(new PeerListRefresh(control));
                            control.service.activity.postRefresh();
                        }
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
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

        ControlBroadcastTask(ControlProtocol control, byte[] bArr) {
            super();
            this.control = control;
            this.message = bArr;
        }

        public final void run() {
            DatagramSocket datagramSocket = null;
            try {
                if (this.control.running) {
                    String substring;
                    String[] split;
                    String str;
                    InetAddress localAddress = this.control.service.getLocalAddress();
                    if (localAddress != null) {
                        substring = localAddress.toString().substring(1);
                        split = substring.split("\\.");
                        str = split[0];
                        substring = split[1];
                        String str2 = split[2];
                        datagramSocket = new DatagramSocket();
                        byte[] obj = new byte[(this.message.length + 1)];
                        if (this.control.service.chatState.isApActive()) {
                            obj[0] = (byte) (obj[0] | 2); // Sets the 0x02 flag in the control byte
                        } else {
                            obj[0] = (byte) (obj[0] & -3); // Clears the 0x02 flag in the control byte
                        }
                        if (this.control.service.chatEngine.isStreaming) {
                            obj[0] = (byte) (obj[0] | 1); // Sets the 0x01 flag in the control byte
                        } else {
                            obj[0] = (byte) (obj[0] & -2); // Clears the 0x01 flag in the control byte
                        }
                        for (int i = 0; i < this.message.length; i++) {
                            obj[i + 1] = this.message[i];
                        }
                        String str3 = "Sending : ";
                        String valueOf = String.valueOf(new String(obj));
                        new StringBuilder(str3.length() + String.valueOf(valueOf).length()).append(str3).append(valueOf);
                        for (int i2 = 1; i2 < 255; i2++) {
                            InetAddress target = InetAddress.getByName(str + "." + substring + "." + str2 + "." + String.valueOf(i2));
                            if (!target.equals(localAddress)) {
                                datagramSocket.send(new DatagramPacket(obj, obj.length, target, 5001));
                            }
                        }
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
            } catch (SocketException e) {
            } catch (UnknownHostException e2) {
            } catch (IOException e3) {
            } finally {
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
