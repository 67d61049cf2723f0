package es.syvivex.wificomm;

import android.content.Context;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;
import android.os.Process;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

// Receives the peers' audio packets and writes them to each peer's audio track
final class AudioStreamer$1 implements Runnable {
    final AudioStreamer streamer;

    AudioStreamer$1(AudioStreamer streamer) {
        this.streamer = streamer;
    }

    public final void run() {
        byte[] recieverBuffer;
        WifiManager.WifiLock wifiLock = null;
        WifiManager.MulticastLock multicastWiFiLock = null;
        MulticastSocket multicastSocket = null;
        try {
            int myTid = Process.myTid();
            String str = "priority before change = ";
            String valueOf = String.valueOf(Process.getThreadPriority(myTid));
            new StringBuilder(str.length() + String.valueOf(valueOf).length()).append(str).append(valueOf);
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            str = "priority after change = ";
            valueOf = String.valueOf(Process.getThreadPriority(myTid));
            new StringBuilder(str.length() + String.valueOf(valueOf).length()).append(str).append(valueOf);
            InetAddress localAddress = this.streamer.service.getLocalAddress();
            multicastSocket = new MulticastSocket(this.streamer.service.gainLevel);
            int minBufferSize = AudioRecord.getMinBufferSize(this.streamer.service.sessionMode, this.streamer.service.sampleRate, this.streamer.service.channelCount);
            new StringBuilder().append(minBufferSize).append(" MinBufSize");
            recieverBuffer = new byte[this.streamer.service.encoderMode];
            WifiManager wifiManager = (WifiManager) this.streamer.service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("Wifilock");
            wifiLock.acquire();
            wifiManager = (WifiManager) this.streamer.service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastWiFiLock = wifiManager.createMulticastLock("MulticastLock");
            multicastWiFiLock.setReferenceCounted(true);
            multicastWiFiLock.acquire();
            String ipAddress = localAddress.toString();
            DatagramPacket Packet = new DatagramPacket(recieverBuffer, 0, recieverBuffer.length);
            multicastSocket.setSoTimeout(2000);
            boolean k;
            while (this.streamer.isStreaming) {
                try {
                    multicastSocket.receive(Packet);
                    k = true;
                } catch (IOException e) {
                    valueOf = String.valueOf(e.getMessage());
                    new StringBuilder(valueOf.length() + 11).append("IOException").append(valueOf);
                    k = false;
                }
                if (k) {
                    if (!ipAddress.equals(Packet.getAddress().toString())) {
                        if (!this.streamer.service.chatController.peers.isEmpty()) {
                            InetAddress address = Packet.getAddress();
                            for (int j = this.streamer.service.chatController.peers.size() - 1; j >= 0; j--) {
                                if (this.streamer.service.chatController.peers.get(j).address.toString().equals(address.toString())) {
                                    if (!this.streamer.service.chatController.peers.get(j).muted) {
                                        this.streamer.service.chatController.peers.get(j).audioTrack.write(Packet.getData(), 0, Packet.getLength());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e2) {
            String valueOf = String.valueOf(e2.getMessage());
            String valueOf2 = String.valueOf(e2.getCause());
            new StringBuilder(((14 + valueOf.length()) + 3) + valueOf2.length()).append("SocketException").append(valueOf).append("   ").append(valueOf2);
            e2.printStackTrace();
            this.streamer.stopOnError();
        } catch (IOException e22) {
            e22.printStackTrace();
            String valueOf = String.valueOf(e22.getMessage());
            String valueOf2 = String.valueOf(e22.getCause());
            new StringBuilder(((14 + valueOf.length()) + 3) + valueOf2.length()).append("SocketException").append(valueOf).append("   ").append(valueOf2);
            this.streamer.stopOnError();
        } finally {
            // Released however the loop ends, also when a write to a track throws
            if (multicastWiFiLock != null) multicastWiFiLock.release();
            if (wifiLock != null) wifiLock.release();
            if (multicastSocket != null) multicastSocket.close();
        }
    }
}
