package es.syvivex.wificomm;

import android.content.Context;
import android.media.AudioRecord;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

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

    // Receives the peers' audio packets and writes them to each peer's audio track
    static final class AudioReceiverRunnable implements Runnable {
        final AudioStreamer streamer;

        AudioReceiverRunnable(AudioStreamer streamer) {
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
                multicastSocket = new MulticastSocket(this.streamer.service.port);
                int minBufferSize = AudioRecord.getMinBufferSize(this.streamer.service.sampleRate, this.streamer.service.channelCount, this.streamer.service.bytesPerSample);
                new StringBuilder().append(minBufferSize).append(" MinBufSize");
                recieverBuffer = new byte[this.streamer.service.bufferSize];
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
                                        if (!this.streamer.service.chatController.peers.get(j).silenced) {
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

    // Records the microphone and sends the audio to the peers when it is loud enough
    static final class AudioEncoderRunnable implements Runnable {
        final AudioStreamer streamer;

        AudioEncoderRunnable(AudioStreamer streamer) {
            this.streamer = streamer;
        }

        public final void run() {
            DatagramSocket datagramSocket = null;
            AudioRecord audioRecord = null;
            PowerManager.WakeLock wakeLock = null;
            try {
                int myTid = Process.myTid();
                String str = "priority before change = ";
                String valueOf = String.valueOf(Process.getThreadPriority(myTid));
                new StringBuilder(str.length() + String.valueOf(valueOf).length()).append(str).append(valueOf);
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                str = "priority after change = ";
                valueOf = String.valueOf(Process.getThreadPriority(myTid));
                new StringBuilder(str.length() + String.valueOf(valueOf).length()).append(str).append(valueOf);
                this.streamer.service.minBufferSize = AudioRecord.getMinBufferSize(this.streamer.service.sampleRate, this.streamer.service.channelCount, this.streamer.service.bytesPerSample);
                datagramSocket = new DatagramSocket();
                byte[] SendingBufferAudio = new byte[this.streamer.service.bufferSize];
                audioRecord = new AudioRecord(7, this.streamer.service.sampleRate, this.streamer.service.channelCount, this.streamer.service.bytesPerSample, this.streamer.service.minBufferSize);
                if (Build.VERSION.SDK_INT >= 16) {
                    if (this.streamer.service.noiseSuppression) {
                        NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    }
                }
                audioRecord.startRecording();
                PowerManager powerManager = (PowerManager) this.streamer.service.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(1, "MyWakeLock");
                wakeLock.acquire();
                int read;
                int i = 0;
                while (this.streamer.isStreaming) {
                    read = audioRecord.read(SendingBufferAudio, 0, this.streamer.service.bufferSize);
                    double d = 0.0d;
                    int i2 = 0;
                    while (i2 < read) {
                        d += (double) (SendingBufferAudio[i2] * SendingBufferAudio[i2]);
                        i2++;
                    }
                    int i3;
                    if (read > 0) {
                        d /= (double) read;
                        if (i == 10) {
                            if (this.streamer.service.rmsBar != null) {
                                this.streamer.service.rmsBar.setProgress((int) d);
                            } else {
                                this.streamer.service.bindRmsBar();
                            }
                            i3 = 0;
                        } else {
                            i3 = i;
                        }
                    } else {
                        i3 = i;
                        d = 0.0d;
                    }
                    i = i3 + 1;
                    if (((int) d) >= this.streamer.service.cutAmplitude) {
                        for (i3 = 0; i3 < this.streamer.service.chatController.peers.size(); i3++) {
                            if (!this.streamer.service.chatController.peers.get(i3).micMuted) {
                                DatagramPacket datagramPacket = new DatagramPacket(SendingBufferAudio, this.streamer.service.bufferSize, this.streamer.service.chatController.peers.get(i3).address, this.streamer.service.port);
                                datagramSocket.send(datagramPacket);
                            }
                        }
                    }
                }
                if (this.streamer.service.rmsBar != null) {
                    this.streamer.service.rmsBar.setProgress(0);
                }
            } catch (UnknownHostException e2) {
                e2.printStackTrace();
                this.streamer.stopOnError();
            } catch (IOException e3) {
                e3.printStackTrace();
                this.streamer.stopOnError();
            } finally {
                // Released however the loop ends, also when a send fails
                if (audioRecord != null) audioRecord.release();
                if (wakeLock != null) wakeLock.release();
                if (datagramSocket != null) datagramSocket.close();
            }
        }
    }
}
