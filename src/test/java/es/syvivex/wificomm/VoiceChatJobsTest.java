/*
 * Runs the voice chat end to end over loopback. setUp stores preferences, sets Wi-Fi as connected
 * and installs a fake microphone that fills each read with the next value of mic. It also installs
 * a listener that totals the bytes given to each AudioTrack in played, then starts the activity
 * and points the service at interface lo. Tests act as other devices: DatagramSockets on 127.0.0.x
 * announce to control port 5001 and listen on the audio port. waitFor polls a condition until it
 * holds, and receive returns null after the 300 ms timeout set in device. tearDown stops the chat
 * and closes every socket a test opened.
 */
package es.syvivex.wificomm;

import static es.syvivex.wificomm.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The voice chat over loopback; the other devices are sockets bound to 127.0.0.57 and up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceChatJobsTest.Recorder.class)
public class VoiceChatJobsTest {
    /** MediaRecorder as on a device: stop() on a recorder that is not recording throws; start() fails when refused. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * When set, the next start throws. setUp resets it so a refusal from one test does not
         * carry into another.
         */
        static boolean refuse;

        @Implementation
        protected void start() {
            if (refuse) throw new IllegalStateException("start failed");
            super.start();
        }

        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in state " + getState());
            super.stop();
        }
    }

    /**
     * Addresses for the simulated devices. Each one is a distinct loopback address, so each device
     * can bind its own socket on the same port.
     */
    static final String BOB = "127.0.0.57", EVE = "127.0.0.58", FAY = "127.0.0.59";
    /**
     * The audio port, written to pref_port in setUp so the app sends and receives audio on it.
     */
    static final int AUDIO = 50437;
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    Wificomm_Service service;
    List<DatagramSocket> sockets = new ArrayList<>();
    /**
     * Values the fake microphone cycles through, one per read. It is volatile because the
     * recording thread reads it while a test may replace it.
     */
    volatile byte[] mic = {40};
    /**
     * Bytes played per AudioTrack. A ConcurrentHashMap is used because the listener is called from
     * playback while the test reads the map.
     */
    Map<AudioTrack, Integer> played = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        Recorder.refuse = false;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_nickname", "chatjobs")
                .putString("pref_port", "" + AUDIO).commit();
        app.getSharedPreferences("versionprefs", Context.MODE_PRIVATE).edit().putInt("version_code", 1).commit();
        // An empty scan list, as a device reports, instead of the null Robolectric gives.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        // Wi-Fi reads as connected before the activity starts, so startChat finds a network.
        wifi(NetworkInfo.State.CONNECTED);
        activity = AppHost.start();
        service = AppHost.service;
        service.chatState.interfaceName = "lo";
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int frame;
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Fills the requested range with one mic value, advancing to the next value on
                // each read and wrapping at the end, and sleeps 5 ms so the recording loop does
                // not spin.
                Arrays.fill(b, off, off + n, mic[frame++ % mic.length]);
                try { Thread.sleep(5); } catch (InterruptedException e) { }
                return n;
            }
        });
        // Sums the bytes written per track; a track present as a key proves it played something.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.merge(track, data.length, Integer::sum));
    }

    @After
    public void tearDown() {
        // Stops the chat and closes every device socket so the next test can bind ports 5001 and
        // AUDIO again.
        service.stopChat();
        sockets.forEach(DatagramSocket::close);
    }

    void wifi(NetworkInfo.State state) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                network(state));
    }

    static NetworkInfo network(NetworkInfo.State state) {
        // valueOf maps by name, so it works for CONNECTED and DISCONNECTED and throws for a State
        // with no DetailedState of the same name.
        NetworkInfo.DetailedState detailed = NetworkInfo.DetailedState.valueOf(state.name());
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        // The shadow keeps its own state; the service's link receiver reads the printed one.
        ReflectionHelpers.setField(info, "mState", state);
        ReflectionHelpers.setField(info, "mDetailedState", detailed);
        return info;
    }

    /**
     * A socket standing for another device at ip:port. Reuse-address is set before bind so it can
     * share a port the app also binds, and the 300 ms timeout keeps receive from blocking. The
     * socket is tracked for tearDown.
     */
    DatagramSocket device(String ip, int port) throws Exception {
        DatagramSocket s = new DatagramSocket(null);
        sockets.add(s);
        s.setReuseAddress(true);
        s.setSoTimeout(300);
        s.bind(new InetSocketAddress(ip, port));
        return s;
    }

    void send(String from, int port, byte[] b) throws Exception {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
        }
    }

    void announce(String from, int flags, String name) throws Exception {
        // The packet is the flags byte followed by name@/ip; the leading space only reserves room
        // for that byte. It goes to control port 5001.
        byte[] b = (" " + name + "@/" + from).getBytes();
        b[0] = (byte) flags;
        send(from, 5001, b);
    }

    /** Announces the device until the users list shows it. */
    Peer join(String ip, String name) throws Exception {
        // UDP announcements can be lost or arrive before the app listens, so the announcement is
        // resent until the users list shows the name.
        waitFor(() -> { announce(ip, 1, name); return row(name) >= 0; });
        return peer(ip);
    }

    static byte[] receive(DatagramSocket s) throws Exception {
        // The 600-byte buffer is larger than the 512-byte audio frames the tests expect, and the
        // copy trims the result to the received length.
        DatagramPacket p = new DatagramPacket(new byte[600], 600);
        try {
            s.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    ListView users() {
        return activity.findViewById(R.id.userlist_listview);
    }

    int row(String name) {
        ListView users = users();
        // Each row is built through the adapter rather than read from list children, so rows not
        // yet laid out still count; a null adapter means no rows.
        for (int i = 0; users.getAdapter() != null && i < users.getAdapter().getCount(); i++) {
            TextView text = users.getAdapter().getView(i, null, users).findViewById(R.id.wifiListView);
            if (text.getText().toString().equals(name)) return i;
        }
        return -1;
    }

    Peer peer(String ip) {
        // peers is copied into an array before scanning, so the chat threads can change the
        // collection meanwhile.
        for (Peer p : service.chatController.peers.toArray(new Peer[0])) {
            if (p.address.getHostAddress().equals(ip)) return p;
        }
        return null;
    }

    void startChat() {
        activity.findViewById(R.id.drawer_stream).performClick();
        AppHost.idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerStartsAndStopsChat() throws Exception {
        startChat();
        assertEquals(activity.getString(R.string.wificomm_StopStream), text(R.id.drawer_stream_text));
        join(BOB, "bob");
        DatagramSocket audio = device(BOB, AUDIO);
        // Audio reaching Bob proves the chat is streaming to the joined peer.
        waitFor(() -> receive(audio) != null);
        Thread listener = service.chatController.listenerThread;
        // A second tap on the stream row stops the chat. The peers are cleared, Bob's row
        // disappears, the label goes back to start and the listener thread ends within 3 s.
        activity.findViewById(R.id.drawer_stream).performClick();
        AppHost.idle();
        assertTrue(service.chatController.peers.isEmpty());
        assertEquals(-1, row("bob"));
        assertEquals(activity.getString(R.string.wificomm_StartStream), text(R.id.drawer_stream_text));
        listener.join(3000);
        assertFalse(listener.isAlive());
        // The ended listener has let port 5001 go
        waitFor(() -> { try (DatagramSocket s = new DatagramSocket(5001)) { return true; } catch (BindException e) { return false; } });
    }

    @Test
    public void peersFindEachOther() throws Exception {
        DatagramSocket control = device(BOB, 5001);
        startChat();
        join(BOB, "bob");
        // Once Bob has joined, the app's own announcement reaches Bob's control socket as flag
        // byte 1, then the nickname and @.
        waitFor(() -> { byte[] b = receive(control); return b != null && new String(b).startsWith("\1chatjobs@"); });
    }

    @Test
    public void soundGoesOutAndPlays() throws Exception {
        DatagramSocket audio = device(BOB, AUDIO);
        startChat();
        Peer bob = join(BOB, "bob");
        // Outgoing audio arrives in 512-byte frames whose first and last bytes are the mic value
        // 40. Audio sent back from Bob's address must then reach the AudioTrack held by Bob's peer
        // entry.
        waitFor(() -> { byte[] b = receive(audio); return b != null && b.length == 512 && b[0] == 40 && b[511] == 40; });
        waitFor(() -> { send(BOB, AUDIO, new byte[] {1, 2, 3, 4}); return played.containsKey(bob.audioTrack); });
    }

    @Test
    public void perPeerMuteAndSilenceAreStored() throws Exception {
        startChat();
        join(BOB, "bob");
        ((TabLayout) activity.findViewById(R.id.tabs)).getChildAt(1).performClick();
        AppHost.idleFor(100);
        // The long press opens a menu whose first item mutes Bob's mic, and the row's silence
        // button silences him; both show as muted icons.
        users().getChildAt(row("bob")).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        users().getChildAt(row("bob")).findViewById(R.id.silence).performClick();
        assertEquals(R.drawable.muted_mic, icon("bob", R.id.mute));
        assertEquals(R.drawable.muted_speaker, icon("bob", R.id.silence));
        // Stopping and restarting the chat drops Bob. When he joins again, both flags come back
        // from storage.
        startChat();
        startChat();
        Peer bob = join(BOB, "bob");
        assertTrue(bob.micMuted && bob.silenced);
    }

    @Test
    public void muteAllSilenceAllAndSpeaker() throws Exception {
        startChat();
        Peer bob = join(BOB, "bob");
        // Mute all comes from the drawer, silence from the floating button and the speaker from
        // the drawer. The opposite controls below (floating mute, drawer silence-all, floating
        // speaker) undo all three, so the drawer and the floating buttons share one state.
        activity.findViewById(R.id.drawer_muteAll).performClick();
        activity.findViewById(R.id.fabSilence).performClick();
        activity.findViewById(R.id.drawer_speaker).performClick();
        assertTrue(bob.micMuted && bob.silenced && service.audioManager.isSpeakerphoneOn());
        assertEquals(R.drawable.muted_mic, icon("bob", R.id.mute));
        assertEquals(activity.getString(R.string.wificomm_Unmute_all), text(R.id.drawer_muteAll_text));
        assertEquals(activity.getString(R.string.wificomm_unsilence_all), text(R.id.drawer_silence_text));
        assertEquals(activity.getString(R.string.wificomm_not_use_speaker), text(R.id.drawer_speaker_text));
        // Opens the users tab's floating menu so its mute label can be read; the label already
        // reads Unmute all.
        activity.findViewById(R.id.connection_fabstart).performClick();
        assertEquals(activity.getString(R.string.wificomm_Unmute_all), text(R.id.fabMute_Label));
        activity.findViewById(R.id.fabMute).performClick();
        activity.findViewById(R.id.drawer_silenceAll).performClick();
        activity.findViewById(R.id.fabSpeaker).performClick();
        assertFalse(bob.micMuted || bob.silenced || service.audioManager.isSpeakerphoneOn());
        assertEquals(activity.getString(R.string.wificomm_mute_all), text(R.id.drawer_muteAll_text));
    }

    @Test
    public void seekBarSetsThresholdAndLevelBarShowsLevel() throws Exception {
        // With every sample at 20, the level bar settles at 400 and no frame reaches Bob under the
        // threshold in effect. Sliding the threshold to 300 sets cutAmplitude, and frames start
        // going out.
        mic = new byte[] {20};
        DatagramSocket audio = device(BOB, AUDIO);
        startChat();
        join(BOB, "bob");
        ProgressBar level = activity.findViewById(R.id.rmsbar);
        waitFor(() -> level.getProgress() == 400);
        assertNull(receive(audio));
        slide(300);
        assertEquals(300, activity.cutAmplitude);
        waitFor(() -> receive(audio) != null);
    }

    @Test
    public void drawerRecordRowStartsAndStopsRecording() throws Exception {
        startChat();
        View record = activity.findViewById(R.id.drawer_record);
        // The drawer record row starts a MediaRecorder writing test.3gp in a Wificomm directory,
        // and a second tap stops and releases it.
        record.performClick();
        ShadowMediaRecorder recorder = shadowOf(service.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getOutputPath().endsWith("/Wificomm/test.3gp"));
        record.performClick();
        assertFalse(service.recording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Stopping the chat then stops no recorder a second time
        startChat();
        assertFalse(service.chatEngine.isStreaming);
        // A recorder that fails to start is not taken as recording, so the next tap stops none
        startChat();
        Recorder.refuse = true;
        record.performClick();
        assertFalse(service.recording);
        record.performClick();
        assertNull(service.recorder);
    }

    @Test
    public void chatStartsOnlyOnWifiOrGroup() throws Exception {
        // With Wi-Fi disconnected, the chat does not start. An active group plus a formed P2P
        // group starts it, and P2P info without a formed group stops it again.
        wifi(NetworkInfo.State.DISCONNECTED);
        startChat();
        assertFalse(service.chatEngine.isStreaming);
        service.setGroupActive(true);
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, group));
        AppHost.idle();
        assertTrue(service.chatEngine.isStreaming);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo()));
        AppHost.idle();
        assertFalse(service.chatEngine.isStreaming);
        service.setGroupActive(false);
        // Link changes arrive as NETWORK_STATE_CHANGED broadcasts carrying link properties for lo.
        // A connected state starts the chat within 5 s of idle time, and a disconnected one stops
        // it at once.
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        linkState(link, NetworkInfo.State.CONNECTED);
        AppHost.idleFor(5000);
        assertTrue(service.chatEngine.isStreaming);
        linkState(link, NetworkInfo.State.DISCONNECTED);
        assertFalse(service.chatEngine.isStreaming);
        // Nickname cleared in the settings and no Google account: the chat still starts
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_nickname", "").commit();
        AppHost.controller.pause().resume();
        linkState(link, NetworkInfo.State.CONNECTED);
        AppHost.idleFor(5000);
        assertTrue(service.chatEngine.isStreaming);
    }

    /**
     * Builds the broadcast the link receiver reads: link properties under the key linkProperties,
     * the current WifiInfo, and a NetworkInfo made by network.
     */
    void linkState(LinkProperties link, NetworkInfo.State state) {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("linkProperties", link)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(state)));
        AppHost.idle();
    }

    @Test
    public void announcementFlagsAndPeerIds() throws Exception {
        DatagramSocket control = device(BOB, 5001);
        startChat();
        // The flag byte of the app's own announcement is 1 while only the chat runs and 3 once a
        // group is active.
        assertEquals(1, announcement(control));
        service.setGroupActive(true);
        assertEquals(3, announcement(control));
        join(BOB, "bob");
        // Eve announces flag 2 and never becomes a peer. Bob announcing again adds no second peer
        // with id bob. Fay announces flag 3, joins and is stored with neither mute nor silence
        // set.
        announce(EVE, 2, "eve");
        announce(BOB, 1, "bob");
        waitFor(() -> { announce(FAY, 3, "fay"); return row("fay") >= 0; });
        assertNull(peer(EVE));
        assertEquals(1, Arrays.stream(service.chatController.peers.toArray(new Peer[0])).filter(p -> p.id.equals("bob")).count());
        Peer fay = service.peerDatabase.findPeer("fay");
        assertFalse(fay.micMuted || fay.silenced);
    }

    /**
     * Runs one broadcast round by hand with the marker name vcj@. It reads until a packet ending
     * in that marker arrives, skipping the app's timed announcements, and returns the packet's
     * flag byte.
     */
    int announcement(DatagramSocket control) throws Exception {
        new ControlProtocol.ControlBroadcastTask(service.chatController, "vcj@".getBytes()).run();
        byte[] b;
        do {
            b = receive(control);
        } while (!new String(b).endsWith("vcj@"));
        return b[0];
    }

    @Test
    public void storedFlagsComeBackAndAreHonoured() throws Exception {
        // The constructor takes name, micMuted, silenced: Bob is stored silenced and Eve muted,
        // and each flag applies when that device joins.
        service.peerDatabase.savePeer(new Peer("bob", "false", "true"));
        service.peerDatabase.savePeer(new Peer("eve", "true", "false"));
        DatagramSocket toBob = device(BOB, AUDIO), toEve = device(EVE, AUDIO);
        startChat();
        Peer bob = join(BOB, "bob"), eve = join(EVE, "eve");
        assertTrue(bob.silenced && !bob.micMuted && eve.micMuted && !eve.silenced);
        // Eve's muted mic means no audio is sent to her. Bob being silenced means audio from him
        // is never played, while Eve's audio is.
        waitFor(() -> receive(toBob) != null);
        assertNull(receive(toEve));
        byte[] pcm = {1, 2, 3, 4};
        waitFor(() -> { send(BOB, AUDIO, pcm); send(EVE, AUDIO, pcm); return played.containsKey(eve.audioTrack); });
        assertFalse(played.containsKey(bob.audioTrack));
    }

    @Test
    public void onlyFramesAtOrAboveThresholdGoOut() throws Exception {
        // Reads alternate between frames of 27 and frames of -26. With the threshold at 729 only
        // the 27 frames go out, so five received frames in a row all start with 27.
        mic = new byte[] {27, -26};
        slide(729);
        DatagramSocket audio = device(BOB, AUDIO);
        startChat();
        join(BOB, "bob");
        for (int i = 0; i < 5; i++) {
            byte[] b = receive(audio);
            assertEquals(27, b[0]);
        }
    }

    @Test
    public void silentPeerExpiresAfterTenRounds() throws Exception {
        startChat();
        // Cancelling the timed broadcasts leaves only the rounds run here to count toward Bob's
        // expiry.
        service.chatController.broadcastTimer.cancel();
        Peer bob = join(BOB, "bob");
        Thread.sleep(300);
        ControlProtocol.ControlBroadcastTask round = new ControlProtocol.ControlBroadcastTask(service.chatController, "vcj@".getBytes());
        // The number of open file descriptors before the rounds, read from /proc/self/fd as listed
        // on Linux.
        int files = new File("/proc/self/fd").list().length;
        // Bob stays a peer through ten rounds without announcing and is gone after the eleventh.
        for (int i = 0; i < 10; i++) round.run();
        assertSame(bob, peer(BOB));
        round.run();
        assertNull(peer(BOB));
        // Each round closes the socket it sends from
        assertTrue(new File("/proc/self/fd").list().length < files + 5);
        waitFor(() -> row("bob") < 0);
    }

    @Test
    public void peerDatabaseInsertsOnceThenUpdates() {
        PeerDatabase db = service.peerDatabase;
        // An unknown name yields a peer whose id is the database's unlocatedId object itself. Two
        // saves of one name leave a single row holding the later flags.
        assertSame(db.unlocatedId, db.findPeer("gus").id);
        db.savePeer(new Peer("gus", "true", "false"));
        db.savePeer(new Peer("gus", "false", "true"));
        Peer gus = db.findPeer("gus");
        assertTrue(!gus.micMuted && gus.silenced);
        assertEquals(1, DatabaseUtils.queryNumEntries(db.database, "peers"));
    }

    /**
     * The resource id the row's icon drawable was created from, read through the drawable shadow
     * on a row built by the adapter.
     */
    int icon(String name, int id) {
        ImageView v = users().getAdapter().getView(row(name), null, users()).findViewById(id);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sets the seek bar the way a drag does, by calling the activity's listener for start
     * tracking, the progress change and stop tracking in that order.
     */
    void slide(int value) {
        SeekBar bar = activity.findViewById(R.id.rmsSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
    }
}
