/*
 * Exercises the Wi-Fi list with scripted WifiManager and P2P shadows. start seeds the scan results
 * and launches a returning user, save and connectTo shape the saved configurations and the
 * connection, and broadcast sends an intent then idles so the receivers run. rows renders every
 * adapter row into its text plus a saved marker, tap renders the list before clicking a row, and
 * longPress returns the context menu dialog or null. P2p's static fields carry the device list
 * into requestPeers and bring the last connect config back out.
 */
package es.syvivex.wificomm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;

/** The Wi-Fi list, a tap on a network, Wi-Fi Direct devices, the list's context menu, Wi-Fi off and on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiJobsTest.P2p.class)
public class WifiJobsTest {
    /** Robolectric's P2P shadow answers no peer request and keeps no connect config: these two do. */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        /**
         * The devices handed to each requestPeers call, set by a test before the peers-changed
         * broadcast.
         */
        static WifiP2pDeviceList peers;
        /**
         * The config of the latest connect call; the action listener is never called back.
         */
        static WifiP2pConfig connected;

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
            l.onPeersAvailable(peers);
        }

        @Implementation
        protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener l) {
            connected = config;
        }
    }

    private final WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    private MainActivity a;
    private ListView list;

    /** Starts with these (SSID, capabilities) scan results; Robolectric gives null, a device an empty list. */
    private void start(String... scan) {
        ArrayList<ScanResult> results = new ArrayList<>();
        // Arguments come in (SSID, capabilities) pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < scan.length; i += 2) {
            results.add(scan(scan[i], scan[i + 1]));
        }
        shadowOf(wm).setScanResults(results);
        a = AppHost.startReturningUser();
        list = a.findViewById(R.id.wifiList_listview);
    }

    private void connectTo(String ssid, int id) {
        AppHost.wifiConnected();
        // Connection info with the given SSID bytes and network id, set after AppHost marks Wi-Fi
        // as connected.
        shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setNetworkId(id).build());
    }

    private int save(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        // The SSID is quoted, as WifiConfiguration expects for text names; addNetwork returns the
        // new network id.
        c.SSID = "\"" + ssid + "\"";
        return wm.addNetwork(c);
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private void broadcast(String action) {
        a.sendBroadcast(new Intent(action));
        AppHost.idle();
    }

    /** The rows as drawn: each row's text, "+" when its saved icon shows. */
    private String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView saved = row.findViewById(R.id.saved);
            // The saved marker compares constant states, because the row holds its own Drawable
            // instance while the resource's state is shared.
            out.append(((TextView) row.findViewById(R.id.wifiListView)).getText())
                    .append(saved.getDrawable() != null && saved.getDrawable().getConstantState()
                            == a.getDrawable(R.drawable.ic_save_black_48dp).getConstantState() ? "+" : "").append(",");
        }
        return out.toString();
    }

    /** Draws the list (the adapter marks saved rows as it draws) and taps the row. */
    private void tap(int position) {
        rows();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.idle();
    }

    /** Long press on a row: returns the context menu the app opens, or null. */
    private AlertDialog longPress(int position) {
        AppHost.idle();
        // Clears the dialog log so that a long press opening nothing returns null rather than an
        // earlier dialog.
        ShadowAlertDialog.reset();
        list.getChildAt(position).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Depth-first search for a clickable TextView whose text is exactly the given string, used to
     * find an on-screen message or its action.
     */
    private static TextView bar(View v, String text) {
        if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = bar(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void scanResultsBroadcastListsConnectedThenAcceptedNetworksOnce() {
        // With locked networks hidden, the connected Home comes first and is marked saved. Cafe
        // appears once even though it was scanned twice with different capabilities, and the WPA2
        // network and the empty SSID are left out.
        prefs().putBoolean("pref_displayRedNetworks", false).commit();
        start();
        save("Home");
        connectTo("Home", 1);
        shadowOf(wm).setScanResults(Arrays.asList(scan("Home", "[WPS][ESS]"), scan("Cafe", "[WPS][ESS]"),
                scan("Cafe", "[WPA-PSK-TKIP][ESS]"), scan("Locked", "[WPA2-PSK-CCMP][ESS]"), scan("", "[WPS][ESS]")));
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        assertEquals("Home+,Cafe,", rows());
    }

    @Test
    public void listRules() {
        // Locked networks hidden and only locked ones around: the placeholder, from the start on
        prefs().putBoolean("pref_displayRedNetworks", false).commit();
        start("Locked", "[WPA2-PSK-CCMP][ESS]");
        assertEquals("No networks found,", rows());
        prefs().putBoolean("pref_displayRedNetworks", true).commit();
        // Showing locked networks takes effect on resume. After refreshWifiList, an active group
        // adds a "You are the access point" row on top.
        AppHost.controller.pause().resume();
        assertEquals("Locked,", rows());
        AppHost.service.setGroupActive(true);
        a.refreshWifiList();
        assertEquals("You are the access point,Locked,", rows());
    }

    @Test
    public void tapSavedNetworkJoinsIt() {
        start("Cafe", "[WPS][ESS]");
        int id = save("Cafe");
        assertEquals("Cafe+,", rows());
        // Tapping a row whose SSID is saved enables that saved id with the others disabled, and
        // records the SSID in the chat state.
        tap(0);
        assertEquals(Pair.create(id, true), shadowOf(wm).getLastEnabledNetwork());
        assertEquals("Cafe", AppHost.service.chatState.ssid);
    }

    @Test
    public void tapRules() {
        // The SSID is written as name//.password: the tap saves a network with SSID Cafe and
        // pre-shared key pa.ss, then enables it.
        start("Cafe//.pa.ss", "[WPS][ESS]");
        tap(0);
        WifiConfiguration c = wm.getConfiguredNetworks().get(0);
        assertEquals("\"Cafe\" \"pa.ss\"", c.SSID + " " + c.preSharedKey);
        assertEquals(Pair.create(c.networkId, true), shadowOf(wm).getLastEnabledNetwork());

        // A placeholder row joins nothing: the group stays this device's
        AppHost.service.setGroupActive(true);
        a.refreshWifiList();
        tap(0);
        assertTrue(AppHost.service.chatState.isApActive());
        assertEquals(1, wm.getConfiguredNetworks().size());
        AppHost.service.setGroupActive(false);

        // While connected to Home with the chat running, tapping Cafe stops the chat and enables
        // Cafe's configuration.
        save("Home");
        connectTo("Home", 7);
        a.refreshWifiList();
        AppHost.service.chatState.interfaceName = "lo";
        AppHost.service.startChat();
        tap(0);
        assertFalse(AppHost.service.chatEngine.isStreaming);
        assertEquals(c.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);

        // With Wi-Fi off, a tap opens a dialog whose positive button turns Wi-Fi back on.
        wm.setWifiEnabled(false);
        a.refreshWifiList();
        tap(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(wm.isWifiEnabled());
    }

    @Test
    public void refusedConfigurationJoinsNothing() {
        start("Cafe", "[WPS][ESS]");
        // addNetwork fails, so nothing is enabled, networkId stays -1 and no chat starts.
        shadowOf(wm).setAddNetworkFailure();
        tap(0);
        assertNull(shadowOf(wm).getLastEnabledNetwork());
        assertEquals(-1, AppHost.service.chatState.networkId);
        assertFalse(AppHost.service.isChatActive());
    }

    @Test
    public void peersBroadcastListsDevicesAndTapConnectsToTheTappedOne() {
        start();
        // The P2P receiver stays registered across a pause and resume
        AppHost.controller.pause().resume();
        AppHost.idle();
        P2p.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(device("aa:00"), device("bb:00"))));
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        String rows = rows();
        // Both device rows appear in no fixed order, so either order is accepted. The tap is then
        // checked against whichever comes first, taking the first five characters as its address.
        assertTrue(rows, rows.equals("aa:00,bb:00,") || rows.equals("bb:00,aa:00,"));
        tap(0);
        assertEquals(rows.substring(0, 5), P2p.connected.deviceAddress);
    }

    @Test
    public void longPressDeleteRemovesEverySavedConfigurationOfThatSsid() {
        start("Cafe", "[WPS][ESS]", "Home", "[WPS][ESS]");
        save("Cafe");
        int home = save("Home");
        save("Cafe");
        // Home is listed before Cafe here. The menu's title is the row's SSID, and its third item
        // deletes every configuration with that SSID, both Cafe entries, leaving only Home.
        assertEquals("Home+,Cafe+,", rows());
        AlertDialog menu = longPress(1);
        assertEquals("Cafe", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(2);
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertEquals(home, wm.getConfiguredNetworks().get(0).networkId);
    }

    @Test
    public void menuConnectDisconnectAndPlaceholder() {
        start("Open", "[WPS][ESS]");
        // Menu item 0 on the open network saves and enables it and starts the chat. Item 1 on the
        // connected network disables it and ends the chat.
        shadowOf(longPress(0)).clickOnItem(0);
        int id = wm.getConfiguredNetworks().get(0).networkId;
        assertEquals(Pair.create(id, true), shadowOf(wm).getLastEnabledNetwork());
        assertTrue(AppHost.service.isChatActive());

        connectTo("Open", id);
        a.refreshWifiList();
        shadowOf(longPress(0)).clickOnItem(1);
        assertFalse(shadowOf(wm).isNetworkEnabled(id));
        assertFalse(AppHost.service.isChatActive());

        // Connect on a Wi-Fi Direct device row connects to that device, as a tap on it does
        P2p.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(device("cc:00"))));
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        shadowOf(longPress(1)).clickOnItem(0);
        assertEquals("cc:00", P2p.connected.deviceAddress);

        // With a group active, the first row is a placeholder: a long press opens no menu and
        // shows the help overlay instead.
        AppHost.service.setGroupActive(true);
        a.refreshWifiList();
        assertNull(longPress(0));
        assertTrue(a.helpShowing);
    }

    @Test
    public void wifiTurnedOnAtStartWatchedAndTurnedOffOnExit() {
        wm.setWifiEnabled(false);
        connectTo("Home", 1);
        start();
        // Wi-Fi found off at start is turned on, and a bar on screen says so.
        assertTrue(wm.isWifiEnabled());
        assertNotNull(bar(a.getWindow().getDecorView(), "Wi-Fi is off, turning it on"));

        // An enabled broadcast is followed by Wi-Fi going off with a disabled broadcast. After 3 s
        // the list holds only the off row, and clicking the bar turns Wi-Fi on.
        a.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        wm.setWifiEnabled(false);
        a.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        AppHost.idleFor(3000);
        assertEquals("Wi-Fi is off,", rows());
        bar(a.getWindow().getDecorView(), "Wi-Fi is off").performClick();
        assertTrue(wm.isWifiEnabled());

        // With the exit setting left at its default, finishing and destroying the activity turns
        // Wi-Fi off. The next test sets pref_disable_network_on_exit to false and Wi-Fi stays on.
        a.finish();
        AppHost.controller.pause().stop().destroy();
        assertFalse(wm.isWifiEnabled());
    }

    @Test
    public void exitKeepsWifiWhenTheSettingSaysSo() {
        prefs().putBoolean("pref_disable_network_on_exit", false).commit();
        wm.setWifiEnabled(false);
        start();
        a.finish();
        AppHost.controller.pause().stop().destroy();
        assertTrue(wm.isWifiEnabled());
    }

    /**
     * Name and address are the same string, so the text a row shows can be compared with the
     * address a connect receives.
     */
    private static WifiP2pDevice device(String address) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = address;
        d.deviceAddress = address;
        d.status = WifiP2pDevice.AVAILABLE;
        return d;
    }

    /**
     * A ScanResult with only SSID and capabilities set; every other field keeps its default.
     */
    private static ScanResult scan(String ssid, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        return r;
    }
}
