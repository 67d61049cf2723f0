/*
 * An Android service that runs a voice chat over a joined Wi-Fi network or over a Wi-Fi Direct
 * group this device hosts. onCreate builds the peer database, control protocol, Wi-Fi connector
 * and audio streamer, registers receivers for Bluetooth SCO and network state, and opens the P2P
 * channel. startChat is reached in two ways: startSoftAp schedules it after creating a group, and
 * wifiReceiver schedules it when the joined network reports its link up. Once running, startChat
 * starts the control listener, a periodic origin broadcast, and the encoder and receiver threads,
 * and stopChat tears them down. Shared state lives in chatState and in the running and isStreaming
 * flags, which setStreaming keeps equal. The bound client learns of changes through messages with
 * what 1 and 2 on clientMessenger, and activity and clientMessenger must be set before the chat or
 * soft AP methods run.
 */
package es.syvivex.wificomm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Timer;

public class Wificomm_Service extends Service {

    // ---- Engine References ---

    PeerDatabase peerDatabase;
    /**
     * startChat and stopChat drive its peers list, running flag, listener thread and broadcast
     * timer directly.
     */
    ControlProtocol chatController;
    WifiConnector wifiConnector;
    /**
     * stopChat acts only while this engine's isStreaming is true, and setStreaming writes that
     * flag together with running.
     */
    AudioStreamer chatEngine;
    /**
     * startChat, stopChat, startSoftAp and stopSoftAp send on it without a null check, so it must
     * be set before any of them runs.
     */
    Messenger clientMessenger;


    // ---- Engine State ----
    public volatile boolean running = false;
    public boolean allMuted = false;
    public boolean allSilenced = false;
    public boolean linkReady = false;
    /**
     * Holds the role, the connection state, the joined network id and the interface name, and it
     * is passed as the GroupInfoListener to every requestGroupInfo call.
     */
    NetworkData chatState = new NetworkData();
    /**
     * Created on a successful createGroup to run GroupRefreshTask at once and then every 300000 ms
     * (5 minutes); cancelGroupTimer stops it.
     */
    Timer groupTimer;


    //---- Audio params stubs ----
    int sampleRate;
    int channelConfig;
    int audioEncoding;
    int bufferSize;
    int cutAmplitude;
    int port;
    boolean noiseSuppression;
    int minBufferSize;
    boolean speakerOn;
    ProgressBar rmsBar;
    SeekBar sensitivityBar;

    //---- Audio Recording
    boolean recording = false;
    /**
     * Non-null only between a successful start in startRecording and the next stopRecording.
     */
    MediaRecorder recorder;

    //----
    MainActivity activity;
    /**
     * onBind returns it so that in-process clients reach this instance through getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Messages arriving here go to IncomingHandler.
     */
    final Messenger handlerMessenger = new Messenger(new IncomingHandler());
    /**
     * onDestroy turns Wi-Fi off only when this is true, Wi-Fi is on and keepReceivers is false.
     */
    boolean wifiToDisable = false;
    /**
     * When true, onDestroy leaves both receivers registered and does not touch Wi-Fi.
     */
    boolean keepReceivers = false;
    String logTag = "Wificomm_Service";
    /**
     * Set true in onBind and onRebind and false in onUnbind.
     */
    public boolean bound;

    /**
     * Setting to marshall data between controller and engine
     */
    public final void setParameters(int sampleRate, int channelConfig, int audioEncoding, int bufferSize, int cutAmplitude, int port, boolean noiseSuppression) {
        // Values are stored as given, with no range checks; startChat later derives minBufferSize
        // from sampleRate, channelConfig and audioEncoding.
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioEncoding = audioEncoding;
        this.bufferSize = bufferSize;
        this.cutAmplitude = cutAmplitude;
        this.port = port;
        this.noiseSuppression = noiseSuppression;
    }

    /**
     * Attaches the RMS Level bar of current stream to the controller
     */
    public final void bindRmsBar() {
        // activity must already be set, or this throws NullPointerException.
        rmsBar = activity.findViewById(R.id.rmsbar);
    }


    /**
     * TEST METHOD FOR RECORDING AUDIO TO FILE
     */
    public final void startRecording() {
        // Does nothing unless the chat is running; it records the remote submix source as AMR-NB
        // into test.3gp inside a Wificomm folder in external storage.
        if (running) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX);
            File f = Environment.getExternalStorageDirectory();
            new File(f.getAbsolutePath() + "/Wificomm/").mkdirs();
            recorder.setOutputFile(f.getAbsolutePath() + "/Wificomm/" + "test" + ".3gp");
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                // A failed prepare is only logged, so start then throws and the catch below
                // releases the recorder.
                recorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                recorder.start();
            } catch (Throwable e) {
                e.printStackTrace();
                // A recorder that did not start is released and not taken as recording
                recorder.release();
                recorder = null;
                return;
            }
            recording = true;
        }
    }

    /**
     * Stops the recording.
     */
    public final void stopRecording() {
        // A no-op unless startRecording() has made a recorder; a recorder is stopped and released once.
        if (recorder != null) {
            // The flag is cleared first, so it no longer reads as recording even if stop throws.
            recording = false;
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }


    /**
     * Stops the streaming/chat
     */
    public final void stopChat() {
        // Does nothing unless the engine is streaming. setStreaming(false) below clears that flag,
        // so the repeated calls made from stopSoftAp() act only once.
        if (chatEngine.isStreaming) {
            stopRecording();
            // Undoes the Bluetooth SCO routing that startChat may have set up and returns the
            // audio mode to normal.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setStreaming(false);
            chatController.running = false;
            // A cancelled Timer cannot be scheduled again, so each startChat builds a new
            // broadcast timer.
            chatController.broadcastTimer.cancel();
            chatController.peers.removeAll(chatController.peers);
            // The drawer is refreshed after the peers are removed, and the activity then receives
            // the emptied list.
            activity.updateDrawerViews();
            chatController.peers.clear();
            activity.updatePeerList(chatController.peers);
            audioManager.abandonAudioFocus(focusListener);
            //notify activity/chat that engine is stopped
            try {
                // The same what-1 message is sent when the chat starts, so the client sees each
                // change of engine state.
                clientMessenger.send(Message.obtain(null, 1));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set in onCreate; startChat, stopChat and onDestroy use it without a null check.
     */
    AudioManager audioManager;
    // The listener startChat requests audio focus with, so that stopChat abandons that request
    final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus changes are ignored; the listener only serves as the key for the request and its
        // abandon.
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };


    /**
     * Starts the audio streaming
     */
    public final void startChat() {

        // SCO routing is set up only when Bluetooth SCO is usable off-call and A2DP is on; the
        // mode goes to NORMAL before SCO starts and to IN_CALL after.
        if (audioManager.isBluetoothScoAvailableOffCall() && audioManager.isBluetoothA2dpOn()) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        NetworkInfo wifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The chat starts if any one of these is true: system Wi-Fi connected, chatState
        // reporting an active access point, or linkConnected set by wifiReceiver.
        if ((wifi.isConnected() || chatState.isApActive() || linkConnected)) {
            // Only a device that joined a network, with no active access point, marks state 2
            // here; a group owner keeps the state that setGroupActive gave it.
            if (!chatState.isApActive()) {
                setConnectionState(true);
            }
            setStreaming(true);
            // Peers from any earlier session are dropped before the listener starts to fill the
            // list again.
            chatController.peers.removeAll(chatController.peers);
            chatController.running = true;
            // Peers made by the listener size their tracks with this, so it is set before the
            // listener starts rather than left to the recorder thread.
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
            // A thread that has just been built is never alive, so start always runs here and each
            // call starts a new listener.
            chatController.listenerThread = new Thread(new ControlProtocol.ControlListenerRunnable(chatController));
            if (!chatController.listenerThread.isAlive()) {
                chatController.listenerThread.start();
            }
            // A non-daemon timer, so it keeps the process alive until stopChat cancels it.
            chatController.broadcastTimer = new Timer(false);
            String origen;
            byte[] originBytes;

            // The origin sent in broadcasts is "name@" plus the local address when a user name is
            // set. Otherwise it is the part of the first Google account name before '@' (empty with
            // no account), followed by "@". InetAddress.toString() puts a host-name part and "/"
            // before the IP, so both appear in the bytes.
            if (chatController.service.activity.nickname.equals("")) {
                // No user name set, fall back to the first Google account
                AccountManager am = chatController.service.activity.accountManager;
                Account[] accounts = am.getAccountsByType("com.google");
                Account account = accounts.length > 0 ? accounts[0] : null;
                // For an account name "x@y", the split keeps "x", so the bytes sent are those of
                // "x@".
                origen = account != null ? account.name.split("@")[0] : "";
                String finalVal =  origen+"@";
                originBytes = finalVal.getBytes();
            } else {
                // String concatenation turns a null result from getLocalAddress into the text
                // "null" after the '@'.
                String finalVal =  chatController.service.activity.nickname+"@"+ chatController.service.getLocalAddress();
                originBytes = finalVal.getBytes();
            }

            ControlProtocol.ControlBroadcastTask broadcastTask = new ControlProtocol.ControlBroadcastTask(chatController, originBytes);
            // The first broadcast goes out after 5 s and then every 10 s until stopChat cancels
            // the timer.
            chatController.broadcastTimer.schedule(broadcastTask, 5000L, 10000L);
            // The encoder and receiver threads follow the same pattern as the listener, so both
            // start on every call.
            Thread encoderThread = new Thread(new AudioStreamer.AudioEncoderRunnable(chatEngine));
            if (!encoderThread.isAlive()) {
                encoderThread.start();
            }
            Thread receiverThread = new Thread(new AudioStreamer.AudioReceiverRunnable(chatEngine));
            if (!receiverThread.isAlive()) {
                receiverThread.start();
            }
            // The drawer is refreshed and the client is told with what 1 only after every thread
            // has been started.
            this.activity.updateDrawerViews();
            try {
                clientMessenger.send(Message.obtain(null, 1));
            } catch (RemoteException rexc) {
                rexc.printStackTrace();
            }
        }
    }

    /**
     * Picks the local IPv4 address to advertise. With a known interface name it returns that
     * interface's first IPv4 address. Otherwise it scans interfaces according to the role and then
     * falls back to the WifiManager address; when nothing matches it returns null.
     */
    public final InetAddress getLocalAddress() {
        InetAddress inetAddress;
        if (!chatState.interfaceName.equals("")) {
            try {
                inetAddress = getInterfaceAddress(chatState.interfaceName);
            } catch (SocketException ex) {
                ex.printStackTrace();
                inetAddress = null;
            }
            // If the named interface has no IPv4 address, the result is null, and neither the scan
            // nor the WifiManager fallback is tried.
            if (inetAddress != null) {
                return inetAddress;
            }
        } else {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface anInterface = interfaces.nextElement();
                    // Only interfaces that are up, not loopback, not virtual, not point-to-point
                    // and that have a hardware address are examined.
                    if (!(anInterface.isLoopback() || anInterface.isVirtual()) && anInterface.isUp() && !anInterface.isPointToPoint() && anInterface.getHardwareAddress() != null) {
                        InetAddress addr = null;
                        Enumeration<InetAddress> inetAddresses = anInterface.getInetAddresses();
                        while (inetAddresses.hasMoreElements()) {
                            addr = inetAddresses.nextElement();
                            // Only 4-byte addresses (IPv4) qualify. Role 1, set after the group is
                            // created, picks a "p2p" interface while the access point is up. Roles
                            // 0 and 2 pick an interface whose name contains 'w' or 'W'. The first
                            // matching address wins.
                            if ((addr.getAddress().length == 4) && anInterface.isUp()) {
                                //get through all interface addresses
                                if (chatState.role == 1 & chatState.isApActive() && anInterface.getName().contains("p2p")) {
                                    return addr;
                                } else if ((chatState.role == 0 | chatState.role == 2) && (anInterface.getName().contains("w") | anInterface.getName().contains("W"))) {
                                    //WIFI+LINK ADDRESS
                                    return addr;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // Reached only when no interface matched above. The WifiManager address is used only
            // if the connected network id equals chatState.networkId; otherwise the method returns
            // null.
            if (activity.wifiManager.getConnectionInfo().getNetworkId() == chatState.networkId) {
                //connected, so we try by the wifimanager way
                int ip = activity.wifiManager.getConnectionInfo().getIpAddress();

                String ipString = String.format(
                        "%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));

                try {
                    // A numeric string is parsed without a name lookup, so the exception path is
                    // reached only for text that is not a valid address.
                    return InetAddress.getByName(ipString);
                } catch (UnknownHostException ex) {
                    return null;
                }

            }
        }
        return null;
    }

    /**
     * Returns the first IPv4 address of the interface whose name matches exactly. It returns null
     * when there is no such interface or when the interface has only IPv6 addresses.
     */
    private static InetAddress getInterfaceAddress(String interfaceName) throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface current = interfaces.nextElement();
            if (!current.getName().equals(interfaceName)) {
                continue;
            }
            Enumeration<InetAddress> addresses = current.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress current_addr = addresses.nextElement();
                if (current_addr.getAddress().length != 4) {
                    continue;
                }
                return current_addr;
            }
        }
        return null;
    }

    /**
     * Broadcast receiver that switches to communication mode once the Bluetooth SCO link is connected
     */
    BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // A missing extra gives -1 and matches no case, and only the CONNECTED state acts,
                // so other states leave the mode unchanged.
                int extra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (extra) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setBluetoothScoOn(true);
                        break;
                }
            }
        }
    };

/****************************RECEIVERS AND SUCH*************************************************/

    boolean linkConnected = false;
    /**
     * Parses the string form of the NETWORK_STATE_CHANGED extras to find the net id, the
     * link state and the interface name.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Every extra is joined into one string and split on commas, so parsing depends on the
            // toString text of the extras.
            Bundle wifiEvent = intent.getExtras();
            String msg = null;
            for (String key : wifiEvent.keySet()) {
                msg = msg + " " + key + " => " + wifiEvent.get(key) + ";";
            }
            String[] fields = msg.split(",");
            boolean isFound = false;
            boolean linkupStatus = false;
            String interfaceName = "";
            for (String field : fields) {
                if (field.contains("Net ID")) {

                    // The field " Net ID: 3" splits on spaces into "", "Net", "ID:", "3", and
                    // index 3 gives 3; a field of any other shape throws NumberFormatException.
                    int netID = Integer.valueOf(field.split(" ")[3]);
                    //CHECK IF THE JOINED NETWORK MATCHES NET ID
                    isFound = chatState.networkId == netID;
                    continue;
                } else if (field.contains("state")) {
                    // "CONNECTED/CONNECTED" marks the link as up. Any other state field clears
                    // linkConnected, except a "Supplicant state" field, which leaves it as it was.
                    if ((field.contains("CONNECTED/CONNECTED"))) {
                        linkupStatus = true;
                        linkConnected = linkupStatus;
                    } else if (!field.contains("Supplicant state")) {
                        linkConnected = false;
                    }
                    continue;
                } else if (field.contains("LinkAddresses")) {
                    String[] addressAndPrefix = field.split("\\[")[1].split("/");
                    // Takes the second space-separated token after the first '{'; for
                    // "{InterfaceName: wlan0 LinkAddresses: ..." this gives wlan0.
                    interfaceName = field.split("\\{")[1].split(" ")[1];
                    continue;
                }
            }

            // The chat is started only when the event is for the joined network and the link is up.
            // It starts after 5 s, and only if the service is not already running. Any other event
            // stops the chat unless chatState reports an active access point.
            if (isFound & linkupStatus) {
                //WE CAN JUST START ROCKIN CHAT
                chatState.interfaceName = interfaceName;
                if (!running) {
                    //IT WAS NOT RUNNING YET
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startChat();
                        }
                    }, 5000L);
                }
            } else {
                if (!chatState.isApActive()) {
                    // stopChat does nothing unless the engine is streaming, so events that repeat
                    // are harmless.
                    stopChat();
                }
            }
        }
    };
/***********************************************************************************************/


    @Override
    public void onCreate() {
        super.onCreate();
        // The engines are built before the receivers are registered, because wifiReceiver can call
        // stopChat, which uses chatEngine and chatController.
        peerDatabase = new PeerDatabase(this);
        chatController = new ControlProtocol(this);
        wifiConnector = new WifiConnector(this);
        chatEngine = new AudioStreamer(this);
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        // SCO is started here only under the same condition that startChat checks, and scoReceiver
        // sets communication mode once SCO connects.
        if (audioManager.isBluetoothScoAvailableOffCall() && audioManager.isBluetoothA2dpOn()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
        }
        //CONNECTION_STATE
        connectivityFilter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        //SCO STATE
        scoFilter =
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        //REGISTER ON THE BROADCAST
        this.registerReceiver(scoReceiver, scoFilter);
        //LINK STATE
        wifiStateFilter =
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.registerReceiver(wifiReceiver, wifiStateFilter);

        p2pManager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel runs its callbacks on the main looper; startSoftAp, stopSoftAp and
        // GroupRefreshTask all use p2pManager and p2pChannel, so onCreate must run first.
        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
    }

    IntentFilter scoFilter;
    IntentFilter wifiStateFilter;
    IntentFilter connectivityFilter;
    WifiP2pManager p2pManager;
    WifiP2pManager.Channel p2pChannel;

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.bound = false;
        // Returning true makes the next bind go to onRebind, which sets bound again.
        return true; // Enables rebinding
    }

    @Override
    public void onRebind(Intent intent) {
        this.bound = true;
    }



    public final class LocalBinder extends Binder {
        /**
         * Gives in-process clients this instance directly, so they can call its methods without
         * messages.
         */
        Wificomm_Service getService() {
            return Wificomm_Service.this;
        }
    }

    final class IncomingHandler extends Handler {
        @Override
        public final void handleMessage(android.os.Message rmsg) {
            // Messages with what 1 and 3 are accepted and do nothing; any other value goes to the
            // default Handler.
            switch (rmsg.what) {
                case 1:
                    break;
                case 3:
                    break;
                default:
                    super.handleMessage(rmsg);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wifiConnector != null) {
            if (wifiConnector.savedNetworkIds != null) {
                // Each network id recorded by wifiConnector is re-enabled; the true argument asks
                // the system to disable all other networks on each call.
                for (Integer netId : wifiConnector.savedNetworkIds) {
                    wifiConnector.wifiManager.enableNetwork(netId.intValue(), true);
                }
            }
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Streaming flags are cleared only when running, before any soft AP teardown.
        if (running)
            setStreaming(false);
        if (chatState.isApActive())
            stopSoftAp();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both receivers are unregistered unless keepReceivers is true, and Wi-Fi is turned off
        // only when this service marked it for that.
        if (!keepReceivers) {
            unregisterReceiver(scoReceiver);
            unregisterReceiver(wifiReceiver);
            if (wifiManager.isWifiEnabled() & wifiToDisable) {
                wifiManager.setWifiEnabled(false);
                wifiToDisable = false;
            }
        }
        // This runs whether or not a group is active: it stops the chat if it is streaming and
        // asks for any group to be removed.
        stopSoftAp();
    }

    final void cancelGroupTimer() {
        // purge drops cancelled tasks and cancel ends the timer; the field keeps the dead timer,
        // so startSoftAp builds a new one for each group.
        if (groupTimer != null) {
            groupTimer.purge();
            groupTimer.cancel();
        }
    }

    /**
     * Convenience method to create a soft AP group.
     */
    public final boolean startSoftAp() {
        // Wi-Fi is switched on if it is off, and the current network is disabled and disconnected
        // before createGroup is requested.
        if (!activity.wifiManager.isWifiEnabled()) {
            //AUTOSTART WIFI
            activity.enableWifiIfNeeded();
        }
        //DISCONNECT FROM THE CURRENT NETWORK
        activity.wifiManager.disableNetwork(activity.wifiManager.getConnectionInfo().getNetworkId());
        activity.wifiManager.disconnect();
        //REQUEST SOFTAP
        p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public final void onSuccess() {
                // A successful group sets role 1, marks it active and starts the chat 3 s later,
                // while group refresh begins at once and repeats every 5 minutes.
                setRole(1);
                setGroupActive(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startChat();
                    }
                }, 3000L);
                p2pManager.requestGroupInfo(p2pChannel, chatState);
                groupTimer = new Timer(false);
                GroupRefreshTask refreshTask = new GroupRefreshTask(Wificomm_Service.this);
                groupTimer.schedule(refreshTask, 0L, 300000L);
            }

            @Override
            public final void onFailure(int i) {
                // BUSY is handled like success with a 1 s delay, but no refresh timer is started.
                // Every failure, BUSY or not, still requests group info and marks chatState
                // active.
                if (WifiP2pManager.BUSY == i) {
                    setRole(1);
                    setGroupActive(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startChat();
                        }
                    }, 1000L);
                    p2pManager.requestGroupInfo(p2pChannel, chatState);
                }

                p2pManager.requestGroupInfo(p2pChannel, chatState);
                chatState.setState(true);
            }
        });
        //NOTIFY STATE
        try {
            // These what-1 and what-2 messages go out as soon as createGroup is requested, before
            // either callback runs.
            clientMessenger.send(Message.obtain(null, 1));
            clientMessenger.send(Message.obtain(null, 2));
        } catch (RemoteException rexc) {
            rexc.printStackTrace();
        }
        return true;
    }


    /**
     * Stops the currently running group (if any).
     */
    public final boolean stopSoftAp() {
        // The chat is stopped first, while the engine flags still show streaming; the removeGroup
        // callbacks then clear the role, group and flags.
        stopChat();
        p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public final void onSuccess() {
                setRole(0);
                setGroupActive(false);
                setStreaming(false);
                stopChat();
                cancelGroupTimer();
                try {
                    clientMessenger.send(Message.obtain(null, 1));
                    clientMessenger.send(Message.obtain(null, 2));
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
                // Only a successful removal resets chatState entirely; a failed one keeps the
                // interface name and network id.
                chatState.reset();
            }

            @Override
            public final void onFailure(int i) {
                setRole(0);
                setGroupActive(false);
                setStreaming(false);
                stopChat();
                cancelGroupTimer();
                try {
                    clientMessenger.send(Message.obtain(null, 1));
                    clientMessenger.send(Message.obtain(null, 2));
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }
        });
        //NOTIFY TO THE ACTIVITY
        try {
            clientMessenger.send(Message.obtain(null, 1));
            clientMessenger.send(Message.obtain(null, 2));
        } catch (RemoteException rexc) {
            rexc.printStackTrace();
        }
        // Always returns false, while startSoftAp always returns true.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, it does not restart the service on its own.
        return START_NOT_STICKY;
    }


    /*---- Engine Manipulation Methods ----*/
    public final void setStreaming(boolean active) {
        // The engine flag and running are always written together, so the two cannot differ after
        // this call.
        chatEngine.isStreaming = active;
        running = active;
    }

    public final void setGroupActive(boolean active) {
        chatState.setState(active);
    }

    public final boolean isChatActive() {
        // State 2 is the value setConnectionState(true) stores for a device that joined a network.
        return chatState.state == 2;
    }

    public final void setConnectionState(boolean active) {
        if (active) {
            chatState.state = 2;
        } else {
            chatState.state = 0;
        }
    }

    public final void setRole(int role) {
        // Role 1 marks this device as group owner and 0 marks no group; getLocalAddress also
        // accepts role 2 for a Wi-Fi interface.
        chatState.role = role;
    }
}
