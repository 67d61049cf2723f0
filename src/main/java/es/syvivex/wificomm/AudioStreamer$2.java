package es.syvivex.wificomm;

import android.content.Context;
import android.media.AudioRecord;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

// Records the microphone and sends the audio to the peers when it is loud enough
final class AudioStreamer$2 implements Runnable {
    final AudioStreamer streamer;

    AudioStreamer$2(AudioStreamer streamer) {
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
            this.streamer.service.pendingState = AudioRecord.getMinBufferSize(this.streamer.service.sessionMode, this.streamer.service.sampleRate, this.streamer.service.channelCount);
            datagramSocket = new DatagramSocket();
            byte[] SendingBufferAudio = new byte[this.streamer.service.encoderMode];
            audioRecord = new AudioRecord(7, this.streamer.service.sessionMode, this.streamer.service.sampleRate, this.streamer.service.channelCount, this.streamer.service.pendingState);
            if (Build.VERSION.SDK_INT >= 16) {
                if (this.streamer.service.useAudioFocus) {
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
                read = audioRecord.read(SendingBufferAudio, 0, this.streamer.service.encoderMode);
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
                if (((int) d) >= this.streamer.service.bufferSize) {
                    for (i3 = 0; i3 < this.streamer.service.chatController.peers.size(); i3++) {
                        if (!this.streamer.service.chatController.peers.get(i3).micMuted) {
                            DatagramPacket datagramPacket = new DatagramPacket(SendingBufferAudio, this.streamer.service.encoderMode, this.streamer.service.chatController.peers.get(i3).address, this.streamer.service.gainLevel);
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
