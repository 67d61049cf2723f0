package es.syvivex.wificomm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

//Listener for the control protocol. Receives and processes the incoming packets on port 5001

final class ControlProtocol$1 implements Runnable {
    final ControlProtocol control;

    ControlProtocol$1(ControlProtocol control) {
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
                                    this.control.peers.get(i).priority = 0;
                                    z = true;
                                }
                            }
                        }
                        if (!z) {
                            new StringBuilder(22 + String.valueOf(peerAddress.toString()).length()).append("Adding to peer list").append(peerAddress.toString());
                            findPeer = control.service.netMonitor.findPeer(peerId);
                            if (findPeer.ssid == control.service.netMonitor.unlocatedId) {
                                control.peers.add((new Peer(peerAddress, peerId, control.service)));
                                control.service.netMonitor.savePeer(control.peers.get(control.peers.size() - 1));
                            } else {
                                control.peers.add((new Peer(peerAddress, peerId, control.service)));
                                control.peers.get((control.peers.size() - 1)).micMuted = findPeer.micMuted;
                                control.peers.get((control.peers.size() - 1)).muted = findPeer.muted;
                            }
                        }
                        control.service.activity.runOnUiThread(new ControlProtocol$3(control));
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
