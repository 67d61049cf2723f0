/*
 * Drives MainActivity under Robolectric through AppHost and checks the tab strip, drawer, nickname
 * dialog, settings reload, help overlay, disconnect, floating menus and drawer rows per connection
 * state. Each test first assigns field a, using AppHost.start when it checks the first-run dialogs
 * and AppHost.startReturningUser otherwise. AppHost.controller then replays pause and resume so
 * the activity rereads its preferences. The private helpers nav, drawerOpen, helps and prefs read
 * state off the activity, Robolectric's dialog log and the default preferences, and they need a to
 * be set before they run.
 */
package es.syvivex.wificomm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The activity under test, assigned at the top of every test; nav and drawerOpen look their
     * views up on it, so they must not run before that.
     */
    MainActivity a;

    @Test
    public void start() {
        a = AppHost.start();
        ViewGroup tabs = a.findViewById(R.id.tabs);
        // Four tabs in the order of the titles array; the cast assumes each tab child is a
        // TextView.
        assertEquals(4, tabs.getChildCount());
        String[] titles = {"Wi-Fi list", "Users", "Network data", "QR scanner"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // The activity must have bound the service and hold the same instance AppHost exposes, so
        // tests can drive AppHost.service and see the effect on screen.
        assertTrue(a.serviceBound);
        assertSame(AppHost.service, a.wifiService);
        assertFalse(drawerOpen());
        // The navigation button toggles the drawer: one click opens it and a second click closes
        // it.
        nav().performClick();
        assertTrue(drawerOpen());
        nav().performClick();
        assertFalse(drawerOpen());
        // On first start one help overlay is showing, and the latest alert dialog is the nickname
        // prompt, recognised by its username field.
        assertEquals(1, helps());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.username));
    }

    @Test
    public void nickname() {
        a = AppHost.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        ((EditText) again.findViewById(R.id.username)).setText("Ana");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // A non-empty name is stored under pref_nickname and copied into the activity's nickname
        // field.
        assertEquals("Ana", prefs().getString("pref_nickname", null));
        assertEquals("Ana", a.nickname);
    }

    @Test
    public void googleAccountGivesTheNickname() {
        Account account = new Account("ana@gmail.com", "com.google");
        // With a com.google account on the device, its name becomes the nickname and no nickname
        // dialog is ever created, so the latest alert dialog stays null.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        a = AppHost.start();
        assertEquals("ana@gmail.com", prefs().getString("pref_nickname", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settings() {
        a = AppHost.startReturningUser();
        // Not the first resume: the pages are again the ones the activity writes to
        AppHost.controller.pause().resume();
        // The options row only records an intent for SettingsActivity under Robolectric, so the
        // settings screen is built separately to edit a preference through its fragment.
        a.findViewById(R.id.drawer_options).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("pref_cutAmplitude")).setText("300");
        AppHost.controller.pause().resume();
        assertEquals(300, a.cutAmplitude);
        assertEquals(300, ((SeekBar) a.findViewById(R.id.rmsSeekBar)).getProgress());
    }

    @Test
    public void preferencesThatDoNotParseFallBackToDefaults() {
        a = AppHost.startReturningUser();
        // Each of these values fails to parse as an integer: a word, an empty string, a number
        // with a suffix and a decimal. The key pref_buferSize is spelled as the app reads it.
        prefs().edit().putString("pref_cutAmplitude", "loud").putString("pref_port", "").putString("pref_sampleRate", "8k")
                .putString("pref_buferSize", "1.5").commit();
        AppHost.controller.pause().resume();
        // After the resume each field holds its fallback: 700, 50005, 8000 and 512.
        assertEquals(700, a.cutAmplitude);
        assertEquals(50005, a.port);
        assertEquals(8000, a.sampleRate);
        assertEquals(512, a.bufferSize);
    }

    @Test
    public void helpOverlay() {
        a = AppHost.startReturningUser();
        android.widget.Toolbar toolbar = a.findViewById(R.id.my_awesome_toolbar);
        // The help menu item opens the overlay dialog, and after 300 ms the Wi-Fi list's first
        // entry is the tutorial network.
        toolbar.getMenu().performIdentifierAction(R.id.action_help, 0);
        Dialog help = ShadowDialog.getLatestDialog();
        AppHost.idleFor(300);
        assertEquals(a.getString(R.string.wificomm_nh_tutorial_wifi), a.wifiEntries.get(0).ssid);
        ImageView image = help.findViewById(R.id.help_overlay_image);
        // Each of eleven taps replaces the overlay image with a new bitmap, checked by identity.
        // By the end of these steps the tutorial has set the level bar to 1000.
        for (int step = 0; step < 11; step++) {
            Bitmap before = ((BitmapDrawable) image.getDrawable()).getBitmap();
            help.findViewById(R.id.help_overlay).performClick();
            AppHost.idleFor(400);
            assertNotSame("step " + step, before, ((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        assertEquals(1000, ((ProgressBar) a.findViewById(R.id.rmsbar)).getProgress());
        // The twelfth tap closes the overlay, clears helpShowing and undoes the tutorial state:
        // the level bar returns to 0 and the Wi-Fi list is empty.
        help.findViewById(R.id.help_overlay).performClick();
        AppHost.idle();
        assertFalse(help.isShowing());
        assertFalse(a.helpShowing);
        assertEquals(0, ((ProgressBar) a.findViewById(R.id.rmsbar)).getProgress());
        assertTrue(a.wifiEntries.isEmpty());
    }

    @Test
    public void helpShownOnFirstRunAndAfterAnUpgradeOnly() {
        a = AppHost.startReturningUser();
        // helps counts every overlay still showing, so the expected counts accumulate: a stored 0
        // brings up one overlay, 1 and 2 bring up no more, and -1 brings up a second.
        int[] stored = {0, 1, 2, -1};
        int[] shown = {1, 1, 1, 2};
        for (int i = 0; i < 4; i++) {
            a.getSharedPreferences("versionprefs", Context.MODE_PRIVATE).edit().putInt("version_code", stored[i]).commit();
            AppHost.controller.pause().resume();
            assertEquals("stored " + stored[i], shown[i], helps());
        }
    }

    @Test
    public void disconnect() {
        a = AppHost.startReturningUser();
        // A saved network "home" is added to the shadow WifiManager and enabled, and the chat
        // state points at it on the loopback interface so that startChat can run.
        AppHost.wifiConnected();
        WifiManager wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"home\"";
        int id = wifi.addNetwork(config);
        wifi.enableNetwork(id, false);
        Wificomm_Service service = AppHost.service;
        service.chatState.networkId = id;
        service.chatState.interfaceName = "lo";
        service.startChat();
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_muteAll).getVisibility());
        nav().performClick();
        // Disconnect in the drawer closes the drawer, stops streaming, disables the saved network,
        // resets networkId to -1, hides mute-all and sets the stream row's label back to start.
        a.findViewById(R.id.drawer_disconnect).performClick();
        assertFalse(drawerOpen());
        assertFalse(service.chatEngine.isStreaming);
        assertFalse(shadowOf(wifi).isNetworkEnabled(id));
        assertEquals(-1, service.chatState.networkId);
        assertEquals(View.GONE, a.findViewById(R.id.drawer_muteAll).getVisibility());
        assertEquals(a.getString(R.string.wificomm_StartStream),
                ((TextView) a.findViewById(R.id.drawer_stream_text)).getText().toString());
        service.stopChat();
    }

    @Test
    public void fabMenus() {
        a = AppHost.startReturningUser();
        // For each tab, the button that opens its floating menu and one button inside that menu;
        // the parent of that inner button is the menu view whose alpha is checked.
        int[] starts = {R.id.wifilist_fragment_fabStart, R.id.connection_fabstart, R.id.apdata_fabstart, R.id.qrscan_fabstart};
        int[] fabs = {R.id.FabCreateWifi, R.id.fabAP, R.id.apdata_createAP, R.id.changeCamera};
        ViewGroup tabs = a.findViewById(R.id.tabs);
        for (int page = 0; page < 4; page++) {
            tabs.getChildAt(page).performClick();
            View menu = (View) a.findViewById(fabs[page]).getParent();
            a.findViewById(starts[page]).performClick();
            // The 2000 ms idle lets the expand animation finish, so the alpha can be compared to
            // exactly 1.
            AppHost.idleFor(2000);
            assertTrue(a.fabsExpanded);
            assertEquals(1f, menu.getAlpha(), 0);
            // On the QR scanner tab the menu is closed by switching to the first tab, not by a
            // second tap on its start button.
            if (page == 3) {
                tabs.getChildAt(0).performClick();
            } else {
                a.findViewById(starts[page]).performClick();
            }
            AppHost.idleFor(1000);
            assertFalse(a.fabsExpanded);
            assertEquals(0f, menu.getAlpha(), 0);
        }
        // The first tab's menu labels its access-point action by group state: Enable AP while no
        // group is active, and Disable AP when the menu is reopened after setGroupActive(true).
        // The middle tap closes the menu in between.
        TextView label = a.findViewById(R.id.wificlist_fab_createAP);
        a.findViewById(starts[0]).performClick();
        assertEquals(a.getString(R.string.wificomm_EnableAP), label.getText().toString());
        a.findViewById(starts[0]).performClick();
        AppHost.service.setGroupActive(true);
        a.findViewById(starts[0]).performClick();
        assertEquals(a.getString(R.string.wificomm_DisableAP), label.getText().toString());
    }

    @Test
    public void drawerRowsPerState() {
        a = AppHost.startReturningUser();
        // Drawer rows follow the state and are refreshed by an explicit updateDrawerViews call
        // after each change. Without Wi-Fi, disconnect is hidden. With Wi-Fi alone, disconnect
        // shows and network data is hidden. An active group shows network data and hides QR scan
        // and silence-all. Streaming shows mute-all and silence-all.
        assertEquals(View.GONE, a.findViewById(R.id.drawer_disconnect).getVisibility());
        AppHost.wifiConnected();
        a.updateDrawerViews();
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_disconnect).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_wifi_data).getVisibility());
        AppHost.service.setGroupActive(true);
        a.updateDrawerViews();
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_wifi_data).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_scanqr).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_silenceAll).getVisibility());
        AppHost.service.setStreaming(true);
        a.updateDrawerViews();
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_muteAll).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_silenceAll).getVisibility());
    }

    /**
     * Finds the navigation button as the toolbar's first ImageButton child.
     */
    private View nav() {
        ViewGroup toolbar = a.findViewById(R.id.my_awesome_toolbar);
        for (int i = 0; ; i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
    }

    private boolean drawerOpen() {
        return ((android.support.v4.widget.DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Counts the dialogs that contain the help overlay view and are still showing, so a dismissed
     * overlay drops out of the count.
     */
    private int helps() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.help_overlay) != null && dialog.isShowing()) count++;
        }
        return count;
    }

    /**
     * The default preferences of the Robolectric application, the store the tests write pref_*
     * keys to before a resume.
     */
    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
