package es.syvivex.wificomm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TimerTask;

// Broadcaster task of the control protocol

final class ControlProtocol$2 extends TimerTask {
    final ControlProtocol control;
    final byte[] message;

    ControlProtocol$2(ControlProtocol control, byte[] bArr) {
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
                    if (this.control.service.chatState.isConnected()) {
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
                            if (this.control.peers.get(j).priority >= 10) {
                                // The next peer moves into j, so j is looked at again
                                this.control.peers.remove(j--);
                            } else {
                                this.control.peers.get(j).priority++;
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
