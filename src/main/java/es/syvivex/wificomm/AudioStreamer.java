/*
 * Carries microphone audio between chat peers as UDP datagrams on the service's port, using two
 * runnables that take the shared isStreaming flag as their loop condition. AudioEncoderRunnable
 * reads the recorder, measures a loudness level, drives the service's rmsBar and sends each loud
 * enough buffer to every peer whose mic is not muted. AudioReceiverRunnable listens on the same
 * port and writes each packet to the audio track of the peer it came from, unless that peer is
 * silenced. Both read the peer list from chatController and the audio settings from the service.
 * Clearing isStreaming ends both loops within one read or timeout, and an IOException in either
 * one stops the chat.
 */
package es.syvivex.wificomm;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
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

// Streams audio between the peers over UDP
public final class AudioStreamer {
    String TAG = "AudioStreamer";
    /**
     * Both loops run only while this is true, so it has to be set before their threads start and
     * cleared to stop them.
     */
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
            byte[] receiveBuffer;
            WifiManager.WifiLock wifiLock = null;
            WifiManager.MulticastLock multicastWiFiLock = null;
            MulticastSocket multicastSocket = null;
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // The local address is kept as text so that packets this device sends to itself
                // are dropped below.
                InetAddress localAddress = this.streamer.service.getLocalAddress();
                // Bound to the service port, the same port the encoder sends to; no group is
                // joined, so it takes the unicast datagrams.
                multicastSocket = new MulticastSocket(this.streamer.service.port);
                receiveBuffer = new byte[this.streamer.service.bufferSize];
                WifiManager wifiManager = (WifiManager) this.streamer.service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A Wi-Fi lock and a reference-counted multicast lock are held for the whole loop
                // and released in finally.
                wifiLock = wifiManager.createWifiLock("Wifilock");
                wifiLock.acquire();
                multicastWiFiLock = wifiManager.createMulticastLock("MulticastLock");
                multicastWiFiLock.setReferenceCounted(true);
                multicastWiFiLock.acquire();
                String ipAddress = localAddress.toString();
                DatagramPacket packet = new DatagramPacket(receiveBuffer, 0, receiveBuffer.length);
                // With a two-second timeout, receive returns at least that often, so a cleared
                // isStreaming ends the loop even when no packet arrives.
                multicastSocket.setSoTimeout(2000);
                boolean received;
                while (this.streamer.isStreaming) {
                    try {
                        // A timeout or receive error only skips this round.
                        multicastSocket.receive(packet);
                        received = true;
                    } catch (IOException e) {
                        received = false;
                    }
                    if (received) {
                        if (!ipAddress.equals(packet.getAddress().toString())) {
                            if (!this.streamer.service.chatController.peers.isEmpty()) {
                                InetAddress address = packet.getAddress();
                                // Every matching peer gets the bytes up to this packet's
                                // getLength, not the whole buffer.
                                for (int j = this.streamer.service.chatController.peers.size() - 1; j >= 0; j--) {
                                    if (this.streamer.service.chatController.peers.get(j).address.toString().equals(address.toString())) {
                                        if (!this.streamer.service.chatController.peers.get(j).silenced) {
                                            this.streamer.service.chatController.peers.get(j).audioTrack.write(packet.getData(), 0, packet.getLength());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only setup failures reach here, since receive errors are caught inside the loop.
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
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // minBufferSize comes from the current sample rate, channel and encoding and sizes
                // the recorder's internal buffer; reads use bufferSize instead.
                this.streamer.service.minBufferSize = AudioRecord.getMinBufferSize(this.streamer.service.sampleRate, this.streamer.service.channelConfig, this.streamer.service.audioEncoding);
                datagramSocket = new DatagramSocket();
                byte[] sendBuffer = new byte[this.streamer.service.bufferSize];
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, this.streamer.service.sampleRate, this.streamer.service.channelConfig, this.streamer.service.audioEncoding, this.streamer.service.minBufferSize);
                // NoiseSuppressor exists from API 16 and is attached only when the service enables
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (this.streamer.service.noiseSuppression) {
                        NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    }
                }
                audioRecord.startRecording();
                PowerManager powerManager = (PowerManager) this.streamer.service.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
                // A partial wake lock keeps the CPU running while recording; it is released in
                // finally.
                wakeLock.acquire();
                int read;
                int frames = 0;
                while (this.streamer.isStreaming) {
                    read = audioRecord.read(sendBuffer, 0, this.streamer.service.bufferSize);
                    // level is the mean of the squared signed bytes read, with no square root; for
                    // example, bytes 10 and -10 give (100 + 100) / 2 = 100.
                    double level = 0.0d;
                    int index = 0;
                    while (index < read) {
                        level += sendBuffer[index] * sendBuffer[index];
                        index++;
                    }
                    int framesBefore;
                    // The bar is updated only on a read with data when frames equals 10, after
                    // which frames restarts at 1. From the start that is the 11th read, then every
                    // 10th. If the bar is not bound yet, the service is asked to bind it instead.
                    if (read > 0) {
                        level /= read;
                        if (frames == 10) {
                            if (this.streamer.service.rmsBar != null) {
                                this.streamer.service.rmsBar.setProgress((int) level);
                            } else {
                                this.streamer.service.bindRmsBar();
                            }
                            framesBefore = 0;
                        } else {
                            framesBefore = frames;
                        }
                    } else {
                        framesBefore = frames;
                        // A failed or empty read counts as silence, so nothing is sent for it.
                        level = 0.0d;
                    }
                    frames = framesBefore + 1;
                    // The truncated level is compared to cutAmplitude, which the sensitivity
                    // slider sets; for example, with cutAmplitude 100, a level of 99.9 becomes 99
                    // and is not sent.
                    if (((int) level) >= this.streamer.service.cutAmplitude) {
                        for (int j = 0; j < this.streamer.service.chatController.peers.size(); j++) {
                            if (!this.streamer.service.chatController.peers.get(j).micMuted) {
                                // Each datagram carries bufferSize bytes of sendBuffer to the
                                // peer's address on the service port.
                                DatagramPacket datagramPacket = new DatagramPacket(sendBuffer, this.streamer.service.bufferSize, this.streamer.service.chatController.peers.get(j).address, this.streamer.service.port);
                                datagramSocket.send(datagramPacket);
                            }
                        }
                    }
                }
                // On a normal stop the level bar goes back to 0.
                if (this.streamer.service.rmsBar != null) {
                    this.streamer.service.rmsBar.setProgress(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A setup or send failure ends streaming through stopOnError.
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
