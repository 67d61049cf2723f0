/*
 * Runs the app's main screen: a tab pager of fragments (Wi-Fi list, connection, access point data,
 * camera), a side drawer and fans of floating buttons, all acting on a bound Wificomm_Service that
 * holds the chat, audio and Wi-Fi connection state. onResume starts and binds the service.
 * onServiceConnected then pushes the audio settings, points the list adapters at the service's
 * peer list, starts a periodic scan timer and pairs two Messengers so the service can ask for
 * refreshes. Scan broadcasts, Wi-Fi Direct events and service messages all lead to refreshWifiList
 * and updateDrawerViews, which rebuild what is shown from wifiManager and wifiService. Many
 * handlers use wifiService directly, so they depend on the binding having completed. A help
 * overlay draws step-by-step hints onto a bitmap, with arrows aimed at live views.
 */
package es.syvivex.wificomm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Lets the anonymous listeners and the service connection reach the activity, where this would
     * mean the inner object. onServiceConnected hands it to the service.
     */
    MainActivity activity = this;

    /**
     * Saved to the instance state bundle under "lastWifistatus" and read back from it in onCreate.
     */
    boolean lastWifiStatus = false;
    boolean pendingWifiToggle = false;
    WifiManager wifiManager;
    PowerManager powerManager;
    AudioManager audioManager;

    WifiAdapter wifiListAdapter;

    ListView wifiListView;
    ArrayList<WifiItem> wifiEntries = new ArrayList<>();

    List<WifiP2pDevice> p2pPeers = new ArrayList<>();

    /**
     * Audio defaults. loadPreferences replaces them with the stored preference strings, and
     * setParameters sends them to the service in onServiceConnected and StartStreaming.
     */
    public int sampleRate = 8000;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Shared by onServiceConnected, which sets it to the number of scan results, and
     * refreshWifiList, which uses it as its loop index and passes it into the access point and
     * placeholder rows.
     */
    int scanCount = 0;
    Context context = this;
    /**
     * Set when enableWifiIfNeeded turns Wi-Fi on. It survives recreation through the saved state,
     * makes the service set wifiToDisable, and lets onDestroy switch Wi-Fi off again when the exit
     * preference is on.
     */
    boolean activatedWifi = false;
    boolean enabled = true;
    /**
     * Both this value (512) and the port default (50005) are also the fallbacks loadPreferences
     * uses when the stored strings do not parse.
     */
    int bufferSize = 512;
    int port = 50005;
    /**
     * QR text held until the service is bound; onServiceConnected connects with it when
     * pendingQrScan is set.
     */
    String pendingQrContents;

    ViewPager viewPager;
    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    String nickname;
    /**
     * Sensitivity threshold from "pref_cutAmplitude" (default 700). It goes to the service when
     * the service connects and to the connection seek bar in onResume. StartStreaming sends the
     * seek bar's current position instead.
     */
    int cutAmplitude;

    boolean noiseSuppression;
    boolean cpuUse;

    AccountManager accountManager;

    FloatingActionButton fabStart;
    FloatingActionButton fabRecord;
    TextView fabRecordLabel;
    FloatingActionButton fabConnectionScanQr;
    TextView fabConnectionScanQrLabel;
    FloatingActionButton fabAp;
    TextView fabApLabel;
    FloatingActionButton fabMute;
    TextView fabMuteLabel;
    FloatingActionButton fabSilence;
    TextView fabSilenceLabel;
    FloatingActionButton fabSpeaker;
    TextView fabSpeakerLabel;
    FloatingActionButton fabDisconnect;
    TextView fabDisconnectLabel;
    FloatingActionButton fabWifiListStart;
    FloatingActionButton fabCreateWifi;
    TextView fabCreateWifiLabel;
    FloatingActionButton fabScanQrCode;
    FloatingActionButton fabApInPeerfragment;
    TextView fabApInPeerfragmentLabel;
    FloatingActionButton fabShareAp;
    TextView fabShareApLabel;
    FloatingActionButton fabQrScanStart;
    FloatingActionButton fabRotateCamera;
    Toolbar toolbar;
    /**
     * From "pref_displayRedNetworks". When false, refreshWifiList keeps only scanned networks
     * whose capability string is one of three exact values.
     */
    boolean showRedNetworks;
    /**
     * onDestroy turns Wi-Fi off only if this flag and activatedWifi are both set while the
     * activity is finishing.
     */
    boolean disableNetworkOnExit;

    SharedPreferences preferences;
    IntentFilter p2pIntentFilter;
    IntentFilter connectivityIntentFilter;
    WifilistFragment wifiListFragment;
    ConnectionFragment connectionFragment;
    CameraFragment cameraFragment;
    APDataFragment dataFragment;
    /**
     * Set by initWifi once p2pReceiver is registered. onPause and onResume then unregister and
     * register it together with the scan receiver.
     */
    boolean p2pReceiverRegistered;
    /**
     * Each entry's refresh runs once the service has connected. wifiService is set just before
     * this, so a refreshable may use the service.
     */
    ArrayList<Refreshable> refreshQueue = new ArrayList<>();

    /**
     * Tracks whether the pause/resume pair currently holds the scan receiver. The Wi-Fi Direct
     * receiver and the status timer are torn down under the same flag.
     */
    boolean scanReceiverRegistered;
    boolean timerActive;
    TimerTask statusTimerTask;
    Timer statusTimer;
    ArrayList<Peer> peerList;
    ListView userListView;
    PeerAdapter userAdapter;
    /**
     * Handed to the service as clientMessenger, so messages the service sends are handled by
     * MessageHandler on the main thread.
     */
    Messenger activityMessenger = new Messenger(new MessageHandler());
    Messenger serviceMessenger;
    boolean serviceBound = false;
    /**
     * Set by onActivityResult when a QR scan ends before the service is bound, and cleared once
     * onServiceConnected has used the stored text.
     */
    boolean pendingQrScan = false;

    /**
     * Finishes the start-up that onResume begins with bindService. Most of the activity's
     * service-dependent wiring happens in the callback below.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder and gives back the service object
            // itself, so later calls reach it directly and not through IPC.
            Wificomm_Service.LocalBinder serviceBinder = (Wificomm_Service.LocalBinder) service;
            wifiService = serviceBinder.getService();
            // serviceBound goes true before the refreshables run and before the updateDrawerViews
            // call at the end, which does nothing while the flag is false.
            serviceBound = true;
            for (Refreshable refreshable : refreshQueue) {
                refreshable.refresh();
            }
            // The service gets direct references to the seek bar and to the connection page's
            // level bar, so it can update them itself.
            SeekBar seekBar = findViewById(R.id.rmsSeekBar);
            wifiService.sensitivityBar = seekBar;
            // Sends the preference values loaded in onResume. Here the threshold is the
            // cutAmplitude preference, not the seek bar's position.
            wifiService.setParameters(sampleRate, channelConfig, audioEncoding, bufferSize, cutAmplitude, port, noiseSuppression);
            if (wifiListFragment != null) {
                wifiService.rmsBar = connectionFragment.rmsProgressBar;
            }
            wifiService.activity = activity;
            // peerList becomes the service's own list. The adapters, the context menu and the mute
            // and silence handlers then change the same Peer objects the service uses.
            peerList = wifiService.chatController.peers;
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The user adapter built in onCreate was made while peerList was still null. Both
            // adapters are rebuilt here, the user adapter over the service's peers.
            wifiListAdapter = new WifiAdapter(MainActivity.this, wifiEntries, MainActivity.this);
            if (wifiListFragment != null) {
                setupWifiListView();
            }
            userAdapter = new PeerAdapter(MainActivity.this, peerList, MainActivity.this);
            if (connectionFragment != null) {
                setupUserListView();
            }

            // Seeds scanCount with the size of the last scan results, which refreshWifiList also
            // passes into its access point row.
            scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                scanCount = scanResults.size();
            }

            // There is no periodic scanning while this device runs the access point. onResume
            // applies the same rule when it restarts the timer.
            if (!wifiService.chatState.isApActive()) {
                startStatusTimer();
            }
            // Completes a QR connection whose result arrived before the binding existed. The flag
            // is cleared so it is not used again.
            if (pendingQrScan) {
                wifiService.wifiConnector.connect(pendingQrContents, null, false, -1);
                pendingQrScan = false;
            }

            // Tells the service that this app switched Wi-Fi on.
            if (activatedWifi) {
                wifiService.wifiToDisable = true;
            }
            // Pairs the two messengers: the activity talks to the service's handler, and the
            // service answers through activityMessenger.
            serviceMessenger = new Messenger(wifiService.handlerMessenger.getBinder());
            wifiService.clientMessenger = activityMessenger;
            updateDrawerViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the messenger are cleared; wifiService keeps its last value.
            serviceBound = false;
            serviceMessenger = null;
        }
    };
    /**
     * Replaces the whole Wi-Fi Direct peer list on each callback, so peers that have gone drop out
     * of the next refresh.
     */
    WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            p2pPeers.clear();
            p2pPeers.addAll(peers.getDeviceList());
            refreshWifiList();
        }
    };
    /**
     * Registered by initWifi with p2pIntentFilter, and afterwards by onResume whenever
     * p2pReceiverRegistered is set.
     */
    BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Peer changes are fetched asynchronously. The answer comes back to
                // peerListListener, which stores the peers and rebuilds the list.
                if (wifiService.p2pManager != null) {
                    wifiService.p2pManager.requestPeers(wifiService.p2pChannel, peerListListener);
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // A formed group means a Wi-Fi Direct link now exists, so the chat starts and a
                // toast confirms it. Any other connection change stops the chat.
                WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                if (p2pInfo.groupFormed) {
                    Toast.makeText(getApplicationContext(), R.string.wificomm_Connected, Toast.LENGTH_LONG).show();
                    wifiService.startChat();
                } else {
                    wifiService.stopChat();
                }
            }
        }
    };
    /**
     * Every scan-complete broadcast rebuilds the Wi-Fi list, whether the scan came from the status
     * timer or from elsewhere on the device.
     */
    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshWifiList();
        }
    };

    /**
     * True when the activity was recreated from saved state. onResume then does not switch Wi-Fi
     * on by itself.
     */
    private boolean restoredState = false;
    /**
     * Cleared by GetApData.
     */
    boolean pendingApData = false;
    /**
     * One-shot flag: the next enableWifiIfNeeded call that finds Wi-Fi off clears it and skips
     * turning Wi-Fi on.
     */
    boolean suppressWifiEnable = false;
    /**
     * Whether fabStart's last tap expanded the buttons. The next tap collapses them instead.
     */
    boolean fabsExpanded = false;
    Intent serviceIntent;
    WifiStateReceiver wifiStateReceiver;
    Timer refreshTimer;
    TimerTask refreshTask;
    String tag = "MainActivity";
    /**
     * Created with the activity on the main thread, so postRefresh runs refreshWifiList there even
     * when it is called from another thread.
     */
    final Handler handler = new Handler();
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshWifiList();
        }
    };
    /**
     * While true, refreshWifiList shows only the tutorial row, which help step 4 points at.
     */
    boolean helpShowing = false;

    SectionsPagerAdapter pagerAdapter;
    PageChangeListener pageChangeListener;
    List<ScanResult> scanResults;
    ConnectivityManager connectivityManager;
    Wificomm_Service wifiService;
    WifiInfo currentNetwork;
    /**
     * Set by initWifi together with p2pReceiverRegistered.
     */
    boolean wifiInitialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the two Wi-Fi flags and marks the state as restored. That keeps onResume from
        // switching Wi-Fi on again after a rotation or other recreation.
        if (savedInstanceState != null) {
            activatedWifi = savedInstanceState.getBoolean("activatedWifi");
            lastWifiStatus = savedInstanceState.getBoolean("lastWifistatus");
            restoredState = true;
        }
        setContentView(R.layout.main_frag); // Setting your view to the layout

        toolbar = findViewById(R.id.my_awesome_toolbar);
        // Only the help item does anything, but every menu click is reported as handled.
        toolbar.inflateMenu(R.menu.toolbar_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_help) {
                    showHelpOverlay();
                }
                return true;
            }
        });

        toolbar.setNavigationIcon(R.mipmap.wificomm_iconv2);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.White));
        accountManager = AccountManager.get(this);

        // drawerLayout is assigned a few lines below. That happens before any click can reach this
        // listener.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                    drawerLayout.closeDrawers();
                else
                    drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // serviceBound is still false here, so this call returns without touching the drawer. The
        // real update comes from onServiceConnected.
        updateDrawerViews();

        drawerLayout = findViewById(R.id.drawer_layout);
        // The pager adapter gets this activity so it can create the page fragments and fill in
        // their references.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), MainActivity.this);

        viewPager = findViewById(R.id.container);
        pageChangeListener = new PageChangeListener(this);
        // The page listener is attached before the adapter. The tabs are tied to the pager only
        // after the adapter is set, so they are built from its pages.
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        bindFabs();
        // With readAgain false, the XML defaults are written only the first time, so
        // loadPreferences reads stored values from then on.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        loadPreferences();
        // The system managers come from the application context. The null checks keep any instance
        // that is already set.
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (powerManager == null) {
            powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }

        if (wifiListAdapter == null) {
            wifiListAdapter = new WifiAdapter(this, wifiEntries, this);
        }
        // peerList is still null at this point; onServiceConnected replaces this adapter with one
        // over the service's peers.
        if (userAdapter == null) {
            userAdapter = new PeerAdapter(this, peerList, this);
        }
        // The Wi-Fi Direct filter is built now but registered only by initWifi and, after that, by
        // onResume.
        p2pIntentFilter = new IntentFilter();
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        connectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Runs WifiStateCheck on the UI thread.
        checkWifiState();
    }

    /**
     * Turns Wi-Fi on when it is off, unless suppressWifiEnable asks to skip once. A snackbar goes
     * to the current page's coordinator layout when the adapter finds one, or else to the pager's
     * root view. activatedWifi records that this app turned Wi-Fi on, which the service and
     * onDestroy use.
     */
    final void enableWifiIfNeeded() {
        if (!wifiManager.isWifiEnabled()) {
            if (suppressWifiEnable) {
                suppressWifiEnable = false;
            } else {
                if (pageChangeListener != null) {
                    if (pagerAdapter.findCurrentCoordinator() != null) {
                        Snackbar.make(pagerAdapter.findCurrentCoordinator(), R.string.wificomm_WifiDisabled).show();
                    } else {
                        Snackbar.make(viewPager.getRootView(), R.string.wificomm_WifiDisabled).show();
                    }
                }
                wifiManager.setWifiEnabled(true);
                activatedWifi = true;
            }
        }
    }

    /**
     * Fans the given buttons out from the main button and skips nulls. Each button becomes
     * clickable only when its own animation ends. In portrait they stack upward: the nth button
     * moves n times 66 dp over n times 300 ms, so the first moves -66 dp in 300 ms and the second
     * -132 dp in 600 ms. A button inside a LinearLayout moves its parent, so the label goes with
     * it. Square screens take the landscape branch.
     */
    private void showFabs(final FloatingActionButton... fabs) {
        if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            int fabIndex = 1;
            for (final FloatingActionButton fab : fabs) {
                if (fab != null) {
                    if (fab.getParent() instanceof LinearLayout) {
                        final LinearLayout linearLayout = (LinearLayout) fab.getParent();
                        float translationPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fabIndex * -66, getResources().getDisplayMetrics());

                        linearLayout.animate()
                                .alpha(1)
                                .setDuration(fabIndex * 300)
                                .translationY(translationPixels)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        fab.setClickable(true);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                        fabIndex++;
                    } else {
                        fab.animate()
                                .alpha(1)
                                .setDuration(fabIndex * 300)
                                .translationY(fabIndex * -132)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        fab.setClickable(true);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                        fabIndex++;
                    }
                }
            }
        } else {
            int colIndex = 1;
            int rowIndex = 0;
            for (final FloatingActionButton fab : fabs) {
                if (fab != null) {
                    // Landscape puts the buttons in two columns. With dp = -66: button 1 gets Y
                    // -66 and X 0, button 2 gets Y -132 and X 0. colIndex then reaches 3 and
                    // rowIndex becomes 1, so button 3 gets Y -66 and X -165 (-66 times 2.5), and
                    // button 4 gets Y -132 and X -165. rowIndex grows only once, so a fifth button
                    // would get Y -198.
                    int dp = -66;
                    int[] offsets = new int[2];
                    if (colIndex >= 3)
                        offsets[0] = (colIndex - 2) * dp;
                    else
                        offsets[0] = colIndex * dp;
                    offsets[1] = (((int) (dp * (rowIndex * 2.5f))));
                    if (fab.getParent() instanceof LinearLayout) {
                        final LinearLayout linearLayout = (LinearLayout) fab.getParent();
                        // offsets[0] is the vertical shift and offsets[1] the horizontal one. Both
                        // are in dp and are converted to pixels with the display metrics.
                        float translation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsets[0], getResources().getDisplayMetrics());
                        float translationX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsets[1], getResources().getDisplayMetrics());
                        linearLayout.animate()
                                .alpha(1)
                                .setDuration(colIndex * 300)
                                .translationY(translation)
                                .translationX(translationX)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        fab.setClickable(true);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                        colIndex++;
                        if (colIndex == 3)
                            rowIndex++;
                    } else {
                        // A button with no LinearLayout parent only moves up in landscape, by
                        // colIndex times 132 raw pixels, without the dp conversion.
                        fab.animate()
                                .alpha(1)
                                .setDuration(colIndex * 300)
                                .translationY(colIndex * -132)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        fab.setClickable(true);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                        colIndex++;
                        if (colIndex == 3)
                            rowIndex++;
                    }
                }
            }
        }
    }

    /**
     * Rebinds first so the hide acts on the views currently found by id. It then sends all twelve
     * secondary buttons back; fabStart and fabWifiListStart are not touched. Clearing fabsExpanded
     * makes the next fabStart tap expand again.
     */
    final void collapseFabs() {
        bindFabs();
        hideFabs(fabCreateWifi, fabScanQrCode, fabRotateCamera, fabDisconnect, fabMute, fabSilence, fabSpeaker, fabAp, fabConnectionScanQr, fabRecord, fabShareAp, fabApInPeerfragment);
        fabsExpanded = false;
    }

    /**
     * Reverses showFabs: alpha goes to 0 and the translation to 0 on both axes over 300 ms. The
     * button turns unclickable only when the animation ends. A LinearLayout parent is moved in
     * place of the button, as in showFabs.
     */
    private void hideFabs(final FloatingActionButton... fabs) {
        for (final FloatingActionButton fab : fabs) {
            if (fab != null) {
                if (fab.getParent() instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) fab.getParent();
                    linearLayout.animate()
                            .alpha(0)
                            .setDuration(300)
                            .translationY(0)
                            .translationX(0)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    fab.setClickable(false);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();

                } else {
                    fab.animate()
                            .alpha(0)
                            .setDuration(300)
                            .translationY(0)
                            .translationX(0)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    fab.setClickable(false);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
                }
            }
        }
    }

    /**
     * Looks every button and label up by id across the whole activity. Those on a page whose
     * fragment has no view yet come back null, and showFabs and hideFabs skip nulls.
     */
    final void bindFabs() {
        fabConnectionScanQr = findViewById(R.id.connection_scanQR);
        fabConnectionScanQrLabel = findViewById(R.id.connection_scanQRLabel);
        fabRecord = findViewById(R.id.fabRecord);
        fabRecordLabel = findViewById(R.id.fabRecord_Label);
        fabAp = findViewById(R.id.fabAP);
        fabApLabel = findViewById(R.id.fabAP_Label);
        fabStart = findViewById(R.id.connection_fabstart);
        fabMute = findViewById(R.id.fabMute);
        fabSilence = findViewById(R.id.fabSilence);
        fabSpeaker = findViewById(R.id.fabSpeaker);
        fabDisconnect = findViewById(R.id.fabDisconnect);
        fabMuteLabel = findViewById(R.id.fabMute_Label);
        fabSilenceLabel = findViewById(R.id.fabSilence_Label);
        fabSpeakerLabel = findViewById(R.id.fabSpeaker_Label);
        fabDisconnectLabel = findViewById(R.id.fabDisconnect_Label);
        fabApInPeerfragment = findViewById(R.id.apdata_createAP);
        fabApInPeerfragmentLabel = findViewById(R.id.apdata_createAPLabel);
        fabShareAp = findViewById(R.id.apdata_shareAP);
        fabShareApLabel = findViewById(R.id.apdata_shareAP_text);
        fabQrScanStart = findViewById(R.id.qrscan_fabstart);
        fabRotateCamera = findViewById(R.id.changeCamera);
        fabWifiListStart = findViewById(R.id.wifilist_fragment_fabStart);
        fabCreateWifiLabel = findViewById(R.id.wificlist_fab_createAP);
        fabCreateWifi = findViewById(R.id.FabCreateWifi);
        fabScanQrCode = findViewById(R.id.FabScanQRCODE);
    }

    /**
     * Toggles recording on the service after collapsing the buttons.
     */
    public void fabRecord(View view) {
        collapseFabs();
        hideFabs();
        if (wifiService.recording) {
            wifiService.stopRecording();
        } else {
            wifiService.startRecording();
        }
    }

    /**
     * The first tap rebinds and fans out the buttons for the current page, setting icons and
     * labels from the service's current state. The next tap collapses them. The onResume casts
     * show the pages: 0 Wi-Fi list, 1 connection, 2 access point data, 3 camera.
     */
    public void fabStart(View view) {
        if (!fabsExpanded) {
            bindFabs();
            if (viewPager.getCurrentItem() == 0) {
                // Page 0 offers access point create or delete, plus a QR scan. The icon and label
                // name the action the button would take: delete when an access point is up, create
                // otherwise.
                if (wifiService.chatState.isApActive()) {
                    fabCreateWifi.setImageResource(R.drawable.delete_wifi_v4);
                    fabCreateWifiLabel.setText(R.string.wificomm_DisableAP);
                } else {
                    fabCreateWifi.setImageResource(R.drawable.new_wifi_v4);
                    fabCreateWifiLabel.setText(R.string.wificomm_EnableAP);
                }
                showFabs(fabCreateWifi, fabScanQrCode);
            }
            if (viewPager.getCurrentItem() == 2) {
                if (wifiService.chatState.isApActive()) {
                    fabApInPeerfragment.setImageResource(R.drawable.delete_wifi_v4);
                    fabApInPeerfragmentLabel.setText(R.string.wificomm_DisableAP);
                } else {
                    fabApInPeerfragment.setImageResource(R.drawable.new_wifi_v4);
                    fabApInPeerfragmentLabel.setText(R.string.wificomm_EnableAP);
                }
                // The share button joins the access point button only when the chat state holds a
                // non-empty passphrase.
                boolean hasPassword = !wifiService.chatState.passphrase.isEmpty();
                if (wifiService.chatState.passphrase != null & hasPassword) {
                    showFabs(fabApInPeerfragment, fabShareAp);
                } else {
                    showFabs(fabApInPeerfragment);
                }
            }
            if (viewPager.getCurrentItem() == 3) {
                showFabs(fabRotateCamera);
            }
            if (viewPager.getCurrentItem() == 1) {
                // allMuted true means everything is muted, so the FAB offers to unmute.
                // allSilenced works the same way for silence.
                if (wifiService.allMuted) {
                    fabMute.setImageResource(R.drawable.ic_mic_white_24dp);
                    fabMuteLabel.setText(R.string.wificomm_Unmute_all);
                } else {
                    fabMute.setImageResource(R.drawable.ic_mic_off_white_24dp);
                    fabMuteLabel.setText(R.string.wificomm_mute_all);
                }
                if (wifiService.allSilenced) {
                    fabSilence.setImageResource(R.drawable.ic_volume_up_white_24dp);
                    fabSilenceLabel.setText(R.string.wificomm_unsilence_all);
                } else {
                    fabSilence.setImageResource(R.drawable.ic_volume_off_white_24dp);
                    fabSilenceLabel.setText(R.string.wificomm_silence_all);
                }
                if (wifiService.speakerOn) {
                    fabSpeaker.setImageResource(R.drawable.ic_headset_mic_white_24dp);
                    fabSpeakerLabel.setText(R.string.wificomm_not_use_speaker);
                } else {
                    fabSpeaker.setImageResource(R.drawable.ic_speaker_phone_white_24dp);
                    fabSpeakerLabel.setText(R.string.wificomm_use_speaker);
                }
                if (wifiService.recording) {
                    fabRecordLabel.setText(R.string.wificomm_stop_recording);
                    fabRecord.setImageResource(R.drawable.ic_clear_white_24dp);
                } else {
                    fabRecordLabel.setText(R.string.wificomm_start_recording);
                    fabRecord.setImageResource(R.drawable.ic_save_white_24dp);
                }
                if (wifiService.chatState.isApActive()) {
                    fabAp.setImageResource(R.drawable.delete_wifi_v4);
                    fabApLabel.setText(R.string.wificomm_DisableAP);
                } else {
                    fabAp.setImageResource(R.drawable.new_wifi_v4);
                    fabApLabel.setText(R.string.wificomm_EnableAP);
                }
                // On page 1, the buttons depend on the state. With the access point up and
                // streaming: AP, mute, silence and speaker. Streaming as a client: disconnect in
                // place of AP. Not streaming: only AP and QR scan.
                if (wifiService.chatState.isApActive() & wifiService.chatEngine.isStreaming) {
                    showFabs(fabAp, fabMute, fabSilence, fabSpeaker);
                } else if (wifiService.chatEngine.isStreaming) {
                    showFabs(fabDisconnect, fabMute, fabSilence, fabSpeaker);
                } else {
                    showFabs(fabAp, fabConnectionScanQr);
                }
            }
            // Set even when the current page offered no buttons, so the following tap only
            // collapses.
            fabsExpanded = true;
        } else {
            collapseFabs();
        }
    }

    /**
     * Collapses the fan and opens the create or delete access point dialog, depending on the
     * current state.
     */
    public void fabCreateWifi(View view) {
        collapseFabs();
        showCreateApDialog();
    }

    /**
     * Collapses the fan and switches the pager to page 4 through LaunchQrScaner.
     */
    public void fabScanQROnClick(View view) {
        collapseFabs();
        LaunchQrScaner();
    }

    public void rotateCameraOnclick(View view) {
        collapseFabs();
        if (cameraFragment.cameraSource != null) {
            // Flips the facing value: 0 becomes (0 - 1) * -1 = 1, and 1 becomes 0. The old source
            // is released before a new one is built with that facing. With no source yet, a source
            // is built with the facing already stored.
            cameraFragment.cameraFacing = (cameraFragment.cameraSource.getCameraFacing() - 1) * -1;
            cameraFragment.releaseCamera();
        }
        cameraFragment.createCameraSource();
        cameraFragment.startCameraSource();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these two flags survive recreation; onCreate reads them back under the same keys.
        outState.putBoolean("activatedWifi", activatedWifi);
        outState.putBoolean("lastWifistatus", lastWifiStatus);
    }

    @Override
    public void onDestroy() {
        // Wi-Fi is switched off only when this app turned it on, the exit preference allows it,
        // and the activity is really finishing rather than being recreated.
        if (activatedWifi && disableNetworkOnExit && isFinishing()) {
            wifiManager.setWifiEnabled(false);
            activatedWifi = false;
        }
        // A finishing activity unbinds and also stops the service. unbindService throws
        // IllegalArgumentException, a RuntimeException, when the connection is no longer
        // registered, for example after onPause has unbound it, so the call is wrapped.
        if (isFinishing()) {
            try {
                if (serviceBound) {
                    unbindService(serviceConnection);
                }
            } catch (RuntimeException exception) {
                exception.getMessage();
            }
            stopService(serviceIntent);
        } else {
            // When the activity is only being recreated, the service keeps running and just this
            // binding is released.
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause, before the superclass call, so it is not held
        // while the activity is in the background.
        if (cameraFragment != null) {
            cameraFragment.releaseCamera();
        }
        super.onPause();

        // Receivers and the timer are torn down only when the screen is on. A pause caused by the
        // screen turning off keeps scans and Wi-Fi Direct events flowing.
        if (powerManager.isInteractive()) {
            if (scanReceiverRegistered) {
                // Unregistered also when no status timer runs (access point up), as the flag is
                // cleared below and the next resume registers it again.
                unregisterReceiver(scanReceiver);
                if (statusTimer != null) {
                    timerActive = false;
                    // cancel stops future runs and purge drops the cancelled task. Setting the
                    // reference to null leaves startStatusTimer to build a fresh timer on the next
                    // resume.
                    statusTimer.cancel();
                    statusTimer.purge();
                    statusTimer = null;
                }
                if (p2pReceiverRegistered) {
                    unregisterReceiver(p2pReceiver);
                }
                scanReceiverRegistered = false;
            }
            // On a finishing pause the service is stopped only when nothing still needs it: no
            // receivers it keeps, no access point and no active chat.
            if (serviceBound & isFinishing() && !wifiService.keepReceivers && !wifiService.chatState.isApActive() && !wifiService.isChatActive()) {
                unbindService(serviceConnection);
                stopService(serviceIntent);
            }
        }

        // The WifiStateReceiver created in onResume is unregistered on every pause, whatever the
        // screen state, and any refresh timer is cancelled.
        unregisterReceiver(wifiStateReceiver);
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Left registered by a pause with the screen off, it is not registered a second time
        if (!scanReceiverRegistered) registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiStateReceiver = new WifiStateReceiver(this);
        loadPreferences();
        // The service is started as well as bound, so it can outlive the binding. BIND_AUTO_CREATE
        // creates it if it is not running yet. The binding result arrives later in
        // onServiceConnected.
        serviceIntent = new Intent(this, Wificomm_Service.class);
        serviceIntent.setAction("es.syvivex.wificomm.main");
        if (!serviceBound) {
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (powerManager.isInteractive() && !scanReceiverRegistered) {
            scanReceiverRegistered = true;
            registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            if (p2pReceiverRegistered) {
                registerReceiver(p2pReceiver, p2pIntentFilter);
            }
            // The status timer that onPause cancelled starts again, as in onServiceConnected.
            if (serviceBound && !wifiService.chatState.isApActive()) {
                startStatusTimer();
            }
        }

        // The fragment manager may have recreated the fragments, so each one the adapter knows
        // about is taken over and given this activity again.
        if (pagerAdapter == null) {
            pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        }
        if (pageChangeListener != null) pageChangeListener.activity = this;
        if (pagerAdapter.cameraFragment != null) {
            cameraFragment = pagerAdapter.cameraFragment;
            cameraFragment.activity = this;
        }
        if (pagerAdapter.wifiListFragment != null) {
            wifiListFragment = pagerAdapter.wifiListFragment;
            wifiListFragment.activity = this;
        }
        if (pagerAdapter.connectionFragment != null) {
            connectionFragment = pagerAdapter.connectionFragment;
            connectionFragment.activity = this;
        }
        if (pagerAdapter.dataFragment != null) {
            dataFragment = pagerAdapter.dataFragment;
            dataFragment.activity = this;
        }
        // When the Wi-Fi list fragment is set, the connection fragment's seek bar is set to the
        // preference threshold and the list is rebuilt if scan results are available.
        if (wifiListFragment != null) {
            if (connectionFragment.seekBar != null) {
                connectionFragment.seekBar.setProgress(cutAmplitude);
            }
            List<ScanResult> map = wifiManager.getScanResults();
            if (map != null) {
                refreshWifiList();
            }
        }

        try {
            // Shows the help overlay on first run (no stored code, so -1) or after an upgrade,
            // then stores the current code. For example, a stored 5 and a current 6 show help and
            // store 6. A stored 7 and a current 6 store 6 without help.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences sharedPreferences = getSharedPreferences("versionprefs", Context.MODE_PRIVATE);
            int foundVersion = sharedPreferences.getInt("version_code", -1);
            if (versionCode != foundVersion) {
                if (foundVersion == -1) {
                    showHelpOverlay();
                } else {
                    if (versionCode > foundVersion) {
                        showHelpOverlay();
                    }
                }
                sharedPreferences.edit().putInt("version_code", versionCode).commit();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Pages 0 to 3 are fetched from the adapter and kept both on the adapter and on this activity.
        pagerAdapter.wifiListFragment = (WifilistFragment) pagerAdapter.getItem(0);
        pagerAdapter.activity.wifiListFragment = pagerAdapter.wifiListFragment;
        pagerAdapter.connectionFragment = (ConnectionFragment) pagerAdapter.getItem(1);
        pagerAdapter.activity.connectionFragment = pagerAdapter.connectionFragment;
        pagerAdapter.dataFragment = (APDataFragment) pagerAdapter.getItem(2);
        pagerAdapter.activity.dataFragment = pagerAdapter.dataFragment;
        pagerAdapter.cameraFragment = (CameraFragment) pagerAdapter.getItem(3);
        pagerAdapter.activity.cameraFragment = pagerAdapter.cameraFragment;

        // Wi-Fi is switched on automatically only on a fresh start, not after recreation. The
        // single & evaluates both sides.
        if (!wifiManager.isWifiEnabled() & !restoredState) {
            enableWifiIfNeeded();
        }
        // Wires the list view and rebuilds the list on every resume, whether or not the service is
        // bound yet.
        setupWifiListView();
        Intent intent = getIntent();
        // Handles a viewed link that carries an SSID query parameter. SSID and PASSWORD are the
        // parameter names ShareConnection writes. A confirmation dialog titled with the SSID joins
        // the network on OK.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData().getQueryParameter("SSID") != null) {
            // The link is asked about once, not again on every resume
            setIntent(new Intent());
            Uri webUri = intent.getData();
            // getQueryParameter already decodes the value. Any "%20" still left is replaced with a
            // space, so a value that decodes to "My%20Net" becomes "My Net".
            final String ssid = webUri.getQueryParameter("SSID").replaceAll("%20", " ");
            final String password = webUri.getQueryParameter("PASSWORD");
            AlertDialog.Builder joinDialog = new AlertDialog.Builder(context);
            joinDialog.setTitle(ssid);
            joinDialog.setPositiveButton(R.string.wificomm_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    joinSharedNetwork(ssid, password);
                }
            });
            joinDialog.setNegativeButton(R.string.wificomm_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            joinDialog.show();
        }
        if (viewPager.getCurrentItem() == 4) {
            this.pagerAdapter.cameraFragment.activity = this;
        }

        // With no nickname stored, the first account of type "com.google" supplies one;
        // getAccountsByType returns an empty array when there is none. Without such an account the
        // user must type a name in a dialog that cannot be cancelled.
        if (preferences.getString("pref_nickname", "").equals("")) {
            Account foundAcount = null;
            Account[] lAcounts = accountManager.getAccountsByType("com.google");
            if (lAcounts.length > 0) {
                foundAcount = lAcounts[0];
            }
            if (foundAcount != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pref_nickname", foundAcount.name);
                editor.commit();
            } else {
                showUsernameDialog();
            }
        }
    }

    /**
     * Joins the network from a confirmed link and records its SSID and password in the chat state.
     */
    private void joinSharedNetwork(final String ssid, final String password) {
        if (wifiService != null) {
            // The connect string is the SSID, then "//.", then the password, the form WifiConnector
            // splits. The same connect call takes raw QR contents in onActivityResult.
            wifiService.wifiConnector.connect(ssid + "//." + password, null, false, -1);
            wifiService.chatState.setNetwork(ssid, password);
        } else {
            // If the service is not bound yet, connect is retried once after 1000 ms on the main
            // thread. The retry does not call setNetwork.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiService.wifiConnector.connect(ssid + "//." + password, null, false, -1);
                }
            }, 1000);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu position indexes wifiEntries or peerList directly, so these lists must match
        // what the adapters show.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (v.getId() == R.id.wifiList_listview) {
            // Rows of type 4 get no context menu. Rows whose capabilities are "EMPTY LIST" are
            // placeholders, so a long press on them opens the help overlay instead.
            if (wifiEntries.get(acmi.position).type != 4) {
                if ("EMPTY LIST".equals(wifiEntries.get(acmi.position).capabilities)) {
                    showHelpOverlay();
                } else {
                    menu.setHeaderTitle(wifiEntries.get(acmi.position).ssid);
                    MenuInflater menuInflater = getMenuInflater();
                    menuInflater.inflate(R.menu.menu_wifilist, menu);
                }
            }
        } else if (v.getId() == R.id.userlist_listview) {
            // The title is the peer id. Of each pair, mute or unmute and silence or unsilence,
            // only the item that flips the peer's current state is made visible.
            if (peerList != null) {
                menu.setHeaderTitle(peerList.get(acmi.position).id);
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.menu_peer, menu);
                if (peerList.get(acmi.position).micMuted) {
                    MenuItem item = menu.findItem(R.id.unmute);
                    item.setVisible(true);
                } else {
                    MenuItem item = menu.findItem(R.id.mute);
                    item.setVisible(true);
                }
                if (peerList.get(acmi.position).silenced) {
                    MenuItem item = menu.findItem(R.id.unsilence);
                    item.setVisible(true);
                } else {
                    MenuItem item = menu.findItem(R.id.silence);
                    item.setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the same AdapterContextMenuInfo, so it indexes the list of the
        // view the menu was opened on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            // Mute and unmute share the same toggle, and so do silence and unsilence, since the
            // menu showed only the fitting item. Each change is saved to the peer database, and
            // the list refresh is posted to the main thread.
            case R.id.mute:
                peerList.get(info.position).micMuted = !peerList.get(info.position).micMuted;
                wifiService.peerDatabase.savePeer(peerList.get(info.position));
                postRefresh();
                return true;
            case R.id.silence:
                peerList.get(info.position).silenced = !peerList.get(info.position).silenced;
                wifiService.peerDatabase.savePeer(peerList.get(info.position));
                postRefresh();
                return true;
            case R.id.unmute:
                peerList.get(info.position).micMuted = !peerList.get(info.position).micMuted;
                wifiService.peerDatabase.savePeer(peerList.get(info.position));
                postRefresh();
                return true;
            case R.id.unsilence:
                peerList.get(info.position).silenced = !peerList.get(info.position).silenced;
                wifiService.peerDatabase.savePeer(peerList.get(info.position));
                postRefresh();
                return true;
            case R.id.delete:

                // Configured networks store their SSID in double quotes, so an entry "Home"
                // matches the configuration whose SSID is "\"Home\"". The loop runs backward and
                // removes every match. It shows a toast and refreshes the list after each removal.
                List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
                for (int i = wifiList.size() - 1; i >= 0; i--) {
                    if (wifiList.get(i).SSID.equals("\"" + wifiEntries.get(info.position).ssid + "\"")) {
                        int networkId = wifiList.get(i).networkId;
                        Toast.makeText(getApplicationContext(),
                                "Deleting" + wifiList.get(i).SSID + "Netid" + String.valueOf(networkId), Toast.LENGTH_SHORT).show();
                        wifiManager.removeNetwork(wifiList.get(i).networkId);
                        refreshWifiList();
                    }
                }
                return true;
            case R.id.connect:
                // A Wi-Fi Direct device row (type 1) connects to that device as a tap on it does.
                // Type 2 sets the role before connecting; other types leave it.
                if (wifiEntries.get(info.position).type == 1) {
                    return wifiListView.performItemClick(info.targetView, info.position, info.id);
                }
                if (wifiEntries.get(info.position).type == 2) {
                    wifiService.setRole(2);
                }
                wifiService.wifiConnector.connect(wifiEntries.get(info.position).ssid,
                        null,
                        wifiEntries.get(info.position).saved,
                        wifiEntries.get(info.position).networkId);
                refreshWifiList();
                return true;
            // Stops the chat and marks the service disconnected first. It then disables the
            // current network, so the system does not rejoin it automatically, and disconnects.
            case R.id.disconnect:
                wifiService.stopChat();
                wifiService.setConnectionState(false);
                wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
                wifiManager.disconnect();
                refreshWifiList();
                updateDrawerViews();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks for a nickname in a dialog that cannot be cancelled. OK with an empty field opens the
     * dialog again. Otherwise the name is committed, and loadPreferences updates the nickname
     * field.
     */
    final void showUsernameDialog() {
        AlertDialog.Builder usernameDialog = new AlertDialog.Builder(context);
        LayoutInflater usernameDialogInflater = getLayoutInflater();
        View dialogView = usernameDialogInflater.inflate(R.layout.neededusernamedialog, null);
        usernameDialog.setView(dialogView);
        final TextView body = dialogView.findViewById(R.id.Body);
        TextView title = dialogView.findViewById(R.id.Title);
        body.setText(R.string.wificomm_needUsername_body);
        title.setText(R.string.wificomm_needUsername_title);
        final EditText nicknameEditText;
        nicknameEditText = dialogView.findViewById(R.id.username);
        // The field starts filled with "RandomName" plus a random int, which may be negative, for
        // example "RandomName-42", so pressing OK alone still stores a name.
        String uniqueID = "RandomName" + new Random().nextInt();
        nicknameEditText.setText(uniqueID);
        usernameDialog
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String enteredName = nicknameEditText.getText().toString();
                        if (enteredName.isEmpty()) {
                            showUsernameDialog();
                        } else {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("pref_nickname", nicknameEditText.getText().toString());
                            editor.commit();
                            loadPreferences();
                        }

                    }
                });

        usernameDialog.setCancelable(false);
        usernameDialog.show();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Request code 0 is the QR scan. Its text comes in the "SCAN_RESULT" extra, percent-escaped
        // as QrCodeGenerator.BitmapTask wrote it, and is decoded back.
        if (reqCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                contents = Uri.decode(contents);
                // Before binding, the decoded text waits in pendingQrContents for
                // onServiceConnected.
                if (serviceBound) {
                    wifiService.wifiConnector.connect(contents, null, false, -1);
                } else {
                    pendingQrScan = true;
                    pendingQrContents = contents;
                }

            }
        }
    }

    /**
     * Builds one of two dialogs from the service's access point state: create when none is active,
     * delete when one is. Both have a cancel button that does nothing.
     */
    public final void showCreateApDialog() {
        AlertDialog.Builder createAPDialog = new AlertDialog.Builder(context);
        if (!wifiService.chatState.isApActive()) {
            LayoutInflater apMenuInflator = getLayoutInflater();
            View dialogView = apMenuInflator.inflate(R.layout.createapdialog, null);
            createAPDialog.setView(dialogView);
            final EditText passwordEditText = dialogView.findViewById(R.id.apmenu_passWord);
            final EditText ssidEditText = dialogView.findViewById(R.id.apmenu_ssid);
            CheckBox useSecurityCheckBox = dialogView.findViewById(R.id.apmenu_usesPassWord);
            TextView alertText = dialogView.findViewById(R.id.apmenu_warning);
            // From API 16 onward the SSID, password and security controls are hidden, and a Wi-Fi
            // Direct message is shown instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                passwordEditText.setVisibility(View.GONE);
                ssidEditText.setVisibility(View.GONE);
                useSecurityCheckBox.setVisibility(View.GONE);
                alertText.setText(R.string.wificomm_apmenu_messageP2P);
            }
            createAPDialog.setPositiveButton(R.string.wificomm_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // startSoftAp's result becomes the group-active flag. One second later the
                    // pager moves to the access point data page and refreshes it.
                    wifiService.setGroupActive(wifiService.startSoftAp());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(2);
                            pagerAdapter.dataFragment.refresh();
                        }
                    }, 1000);
                }
            });
            createAPDialog.setNegativeButton(R.string.wificomm_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        } else if (wifiService.chatState.isApActive()) {
            LayoutInflater apMenuInflator = getLayoutInflater();
            View dialogView = apMenuInflator.inflate(R.layout.delete_ap, null);
            createAPDialog.setView(dialogView);
            createAPDialog.setPositiveButton(R.string.wificomm_Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Whatever stopSoftAp returns, the second setGroupActive call leaves the group
                    // marked inactive. The data page is refreshed in between.
                    wifiService.setGroupActive(wifiService.stopSoftAp());
                    pagerAdapter.dataFragment.refresh();
                    wifiService.setGroupActive(false);
                }
            });
            createAPDialog.setNegativeButton(R.string.wificomm_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        }
        createAPDialog.show();
    }

    /**
     * Rebuilds wifiEntries from scratch and notifies the adapter, so it belongs on the main
     * thread; postRefresh gets it there. The first WifiItem argument is the row type. Rows whose
     * capabilities are "EMPTY LIST" are placeholders, and the context menu handles them
     * differently.
     */
    public final void refreshWifiList() {
        if (wifiManager.isWifiEnabled()) {
            wifiEntries.clear();
            if (!helpShowing) {
                NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // The first row describes this device. When the service runs an access point, it
                // is a type-2 row with the access point text. Otherwise, when Wi-Fi is connected,
                // it is a type-3 row for the joined network, with quotes stripped from the SSID
                // and the MAC address in the capabilities slot.
                if (wifiService != null && wifiService.chatState.isApActive()) {
                    wifiEntries.add(new WifiItem(2, getResources().getString(R.string.wificomm_you_are_ap),
                            "EMPTY LIST", scanCount));
                } else if (wifi.isConnected()) {
                    currentNetwork = wifiManager.getConnectionInfo();
                    if (!currentNetwork.getSSID().equals(null)) {
                        WifiItem currentWifiITem = new WifiItem(3, currentNetwork.getSSID().replaceAll("\"", ""),
                                currentNetwork.getMacAddress(), 1);
                        wifiEntries.add(currentWifiITem);
                    }
                }
                // Wi-Fi Direct peers follow, last peer first, each with its index in p2pPeers.
                for (int i = p2pPeers.size() - 1; i >= 0; i--) {
                    wifiEntries.add(new WifiItem(p2pPeers.get(i).deviceName, p2pPeers.get(i).deviceAddress, p2pPeers.get(i).status, i));
                }

                // scanCount becomes the loop index. It runs from the last result down to 0 and
                // ends at -1 when there are results.
                scanResults = wifiManager.getScanResults();
                scanCount = scanResults.size() - 1;

                for (; scanCount >= 0; scanCount--) {
                    if (!scanResults.get(scanCount).SSID.isEmpty()) {
                        boolean isInList = false;
                        // An SSID already in the list is not added again; the check covers every
                        // row added so far, including the connected network and peer names.
                        // Results with an empty SSID, as hidden networks report, are skipped.
                        for (int i = wifiEntries.size() - 1; i >= 0; i--) {
                            if (scanResults.get(scanCount).SSID.equals(wifiEntries.get(i).ssid)) {
                                isInList = true;
                            }
                        }
                        if (!isInList) {
                            // With showRedNetworks off, only results whose capability string
                            // exactly equals one of the three listed values are added. Any other
                            // set of flags, or the same flags in another order, is left out.
                            if (showRedNetworks) {
                                wifiEntries.add(new WifiItem(2, scanResults.get(scanCount).SSID, scanResults.get(scanCount).capabilities,
                                        scanCount));
                            } else {
                                if (scanResults.get(scanCount).capabilities.equals("[WPS][ESS]") ||
                                        scanResults.get(scanCount).capabilities.equals("[WPA-PSK-TKIP][ESS]") || scanResults.get(scanCount).capabilities.equals("[WPA2-PSK-CCMP][WPS][ESS][P2P]")) {
                                    wifiEntries.add(new WifiItem(2, scanResults.get(scanCount).SSID, scanResults.get(scanCount).capabilities,
                                            scanCount));
                                }
                            }
                        }

                        // The placeholder row is added only while handling index 0 with a
                        // non-empty SSID and nothing listed yet. Its text depends on whether this
                        // device runs the access point.
                        if (scanCount == 0 && wifiEntries.isEmpty()) {
                            if (wifiService != null && wifiService.chatState.isApActive()) {
                                wifiEntries.add(new WifiItem(2, getResources().getString(R.string.wificomm_you_are_ap),
                                        "EMPTY LIST", scanCount));
                            } else {
                                wifiEntries.add(new WifiItem(2, getResources().getString(R.string.wificomm_empty_list),
                                        "EMPTY LIST", scanCount));
                            }
                        }
                    }
                }
            } else {
                // During the help overlay a single tutorial row replaces the real list.
                wifiEntries.clear();
                wifiEntries.add(new WifiItem(3,
                        getResources().getString(R.string.wificomm_nh_tutorial_wifi), "[WPA-PSK-TKIP][ESS]",
                        0));
            }

            wifiListAdapter.notifyDataSetChanged();
        } else {
            // With Wi-Fi off, the list holds just one row, with capabilities "WIFI_DISABLED".
            wifiEntries.clear();
            wifiEntries
                    .add(new WifiItem(2,
                            getString(
                                    R.string.wificomm_wifiWasDisabled
                            ),
                            "WIFI_DISABLED", 0));

            wifiListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers the Wi-Fi Direct receiver. From then on p2pReceiverRegistered makes onPause and
     * onResume handle it together with the scan receiver.
     */
    final void initWifi() {
        registerReceiver(p2pReceiver, p2pIntentFilter);
        p2pReceiverRegistered = true;
        wifiInitialized = true;
    }

    final void checkWifiState() {
        runOnUiThread(new WifiStateCheck(this));
    }

    /**
     * Runs the control protocol's peer list refresh for the service's chat controller on the UI
     * thread.
     */
    final void refreshConnection() {
        runOnUiThread(new ControlProtocol.PeerListRefresh(wifiService.chatController));
    }

    /**
     * Safe to call from any thread, because the refresh runs through the main-thread handler.
     */
    final void postRefresh() {
        handler.post(refreshRunnable);
    }

    /**
     * Starts a non-daemon timer whose task first runs after 5 s and then every 30 s. The task runs
     * on the timer thread and asks for a scan only while the Wi-Fi list page is visible. The
     * results come back through scanReceiver, which rebuilds the list on the main thread. Each
     * call makes a new timer and overwrites statusTimer, which onPause cancels.
     */
    final void startStatusTimer() {
        statusTimer = new Timer(false);
        timerActive = true;
        statusTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (wifiListFragment != null) {
                    if (wifiListFragment.isVisible()) {
                        wifiManager.startScan();
                    }
                }
            }
        };
        statusTimer.schedule(statusTimerTask, 5000, 30000);
    }

    /**
     * Wires the list only when the Wi-Fi list fragment and its view exist, and rebuilds the list
     * either way. DeviceClickListener gets wifiService as it stands at call time, so
     * onServiceConnected calls this again once the service exists.
     */
    final void setupWifiListView() {
        if (wifiListFragment != null) {
            wifiListView = findViewById(R.id.wifiList_listview);
            if (wifiListView != null) {
                wifiListView.setOnItemClickListener(new DeviceClickListener(context, wifiService, wifiEntries, this));
                wifiListView.setAdapter(wifiListAdapter);
                this.registerForContextMenu(wifiListView);
            }
        }
        refreshWifiList();
    }

    /**
     * peerList is taken from the service's chat controller whenever the list view is found, so
     * that path needs wifiService to be set. The adapter set is whatever userAdapter holds at that
     * moment.
     */
    final void setupUserListView() {
        if (connectionFragment != null) {
            userListView = findViewById(R.id.userlist_listview);
            if (userListView != null) {
                peerList = wifiService.chatController.peers;
                userListView.setAdapter(userAdapter);
                this.registerForContextMenu(userListView);
            }
        }
    }

    /**
     * Same toggle as fabRecord, without collapsing the buttons.
     */
    public void recordOnclickListener(View view) {
        if (wifiService.recording) {
            wifiService.stopRecording();
        } else {
            wifiService.startRecording();
        }
    }

    /**
     * Flips the speakerphone through the service's audio manager and mirrors the change in
     * speakerOn, which fabStart reads for its icon. The drawer asks the audio manager for the
     * speakerphone state directly.
     */
    public void speakerOnclickListener(View view) {
        if (wifiService != null) {
            wifiService.audioManager.setSpeakerphoneOn(!wifiService.audioManager.isSpeakerphoneOn());
            wifiService.speakerOn = !wifiService.speakerOn;
        }
        collapseFabs();
        drawerLayout.closeDrawers();

        updateDrawerViews();
    }

    public void silenceAllOnclickListener(View view) {
        for (Peer peer : peerList) {
            // Every peer's silenced flag becomes the inverse of the old allSilenced value, and then
            // allSilenced flips. Example: with allSilenced false, all peers become silenced and
            // allSilenced becomes true, which fabStart shows as "unsilence all".
            peer.silenced = !wifiService.allSilenced;
        }
        wifiService.allSilenced = !wifiService.allSilenced;
        collapseFabs();
        // Shows the connection page, so the changed peer rows are in view.
        viewPager.setCurrentItem(1);
        userAdapter.notifyDataSetChanged();
        drawerLayout.closeDrawers();
        updateDrawerViews();

    }

    public void muteAllOnclickListener(View view) {
        for (Peer peer : peerList) {
            // Same pattern with allMuted and each peer's micMuted flag.
            peer.micMuted = !wifiService.allMuted;
        }
        wifiService.allMuted = !wifiService.allMuted;
        collapseFabs();
        viewPager.setCurrentItem(1);
        userAdapter.notifyDataSetChanged();
        drawerLayout.closeDrawers();
        updateDrawerViews();
    }

    /**
     * The button sits four levels below the list row, so four getParent calls reach the row, whose
     * parent is the ListView. getPositionForView then gives the index into peerList. Changing how
     * deeply the row layout nests the button breaks this lookup.
     */
    public void muteOnclickListener(View view) {
        View listItemRoot = (View) view.getParent().getParent().getParent().getParent();
        ListView parentList = (ListView) listItemRoot.getParent();
        int index = parentList.getPositionForView(listItemRoot);
        peerList.get(index).micMuted = !peerList.get(index).micMuted;
        wifiService.peerDatabase.savePeer(peerList.get(index));
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Same row lookup as muteOnclickListener, toggling the peer's silenced flag and saving the
     * peer.
     */
    public void silenceOnclickListener(View view) {
        View listItemRoot = (View) view.getParent().getParent().getParent().getParent();
        ListView parentList = (ListView) listItemRoot.getParent();
        int index = parentList.getPositionForView(listItemRoot);
        peerList.get(index).silenced = !peerList.get(index).silenced;
        wifiService.peerDatabase.savePeer(peerList.get(index));
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the chat when this device runs the access point, when a chat is already active, or
     * when Wi-Fi is connected; in that last case the service is first marked connected. Each path
     * sends the seek bar's current position as the threshold. Otherwise a dialog explains that
     * there is neither a network nor an access point, and its OK button opens the create dialog.
     */
    public void StartStreaming() {
        if (wifiService.chatState.isApActive()) {
            SeekBar seekBar = findViewById(R.id.rmsSeekBar);
            wifiService.setParameters(sampleRate, channelConfig, audioEncoding, bufferSize, seekBar.getProgress(), port, noiseSuppression);
            wifiService.startChat();
        } else if (wifiService.isChatActive()) {
            SeekBar seekBar = findViewById(R.id.rmsSeekBar);
            wifiService.setParameters(sampleRate, channelConfig, audioEncoding, bufferSize, seekBar.getProgress(), port, noiseSuppression);
            wifiService.startChat();
        } else if (((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            wifiService.setConnectionState(true);
            SeekBar seekBar = findViewById(R.id.rmsSeekBar);
            wifiService.setParameters(sampleRate, channelConfig, audioEncoding, bufferSize, seekBar.getProgress(), port, noiseSuppression);
            wifiService.startChat();
        } else {
            AlertDialog.Builder apNotCreatedDialog = new AlertDialog.Builder(context);
            LayoutInflater apNotCreatedDialogInflater = getLayoutInflater();
            View dialogView = apNotCreatedDialogInflater.inflate(R.layout.ap_not_created, null);
            apNotCreatedDialog.setView(dialogView);
            TextView upperTextView = dialogView.findViewById(R.id.upper_text);
            TextView bottomTextView = dialogView.findViewById(R.id.botom_text);
            bottomTextView.setText(R.string.wificomm_autocreateAP_no_wifipresent);
            upperTextView.setText(R.string.wificomm_not_conected_or_ap);
            apNotCreatedDialog
                    .setPositiveButton(R.string.wificomm_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showCreateApDialog();
                        }
                    }).setNegativeButton(R.string.wificomm_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            apNotCreatedDialog.show();
        }
    }

    /**
     * Replaces userAdapter with one over the given peers. If the list view is still missing,
     * setAdapter throws NullPointerException, which is caught, and the view is looked up again for
     * the next call. notifyDataSetChanged runs on the new adapter either way.
     */
    final void updatePeerList(ArrayList<Peer> peers) {
        setupUserListView();
        userAdapter = new PeerAdapter(context, peers, this);
        if (userListView == null) {
            userListView = findViewById(R.id.userlist_listview);
        }
        try {
            userListView.setAdapter(userAdapter);
        } catch (NullPointerException exeption) {
            userListView = findViewById(R.id.userlist_listview);
        }
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Compares the default display's width and height. 1080 by 1920 gives portrait, 1920 by 1080
     * gives landscape, and equal sides give square.
     */
    private int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (width == height)
            return Configuration.ORIENTATION_SQUARE;
        else {
            if (width < height) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }

    // Steps through the help overlay pages on each tap
    private void showHelpOverlay() {
        // The translucent dialog without a title bar lays the help image over the live screen.
        // Setting helpShowing and rebuilding the list puts the tutorial row into the Wi-Fi list,
        // which step 4 points at.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.help_overlay);
        RelativeLayout mainLayout = dialog.findViewById(R.id.help_overlay);
        helpShowing = true;
        refreshWifiList();
        final View.OnClickListener listener = new View.OnClickListener() {
            // Counts taps: the first tap shows step 0, and the twelfth, step 11, closes the
            // overlay.
            int step = 0;

            @Override
            public void onClick(View v) {
                final ImageView image = dialog.findViewById(R.id.help_overlay_image);
                boolean closeDialog = false;
                switch (step) {
                    case 0: {
                        image.setImageBitmap(renderHelpBitmap(0, image));
                    }
                    break;
                    case 1: {
                        // Steps that open the drawer or change views first blank the image and
                        // draw 350 ms later, so renderHelpBitmap measures the views where they end
                        // up.
                        drawerLayout.openDrawer(Gravity.LEFT);
                        image.setImageResource(R.drawable.blanc_image48dp);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(renderHelpBitmap(1, image));
                            }
                        }, 350);
                    }
                    break;
                    case 2: {
                        // The drawer is switched to its access point look for this step: QR scan
                        // hidden, network data shown.
                        LinearLayout wifiData = findViewById(R.id.drawer_wifi_data);
                        LinearLayout scanQR = findViewById(R.id.drawer_scanqr);
                        scanQR.setVisibility(View.GONE);
                        wifiData.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.blanc_image48dp);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(renderHelpBitmap(2, image));
                            }
                        }, 350);
                    }
                    break;
                    case 3: {
                        image.setImageBitmap(renderHelpBitmap(3, image));
                    }
                    break;
                    case 4: {
                        drawerLayout.closeDrawers();
                        image.setImageBitmap(renderHelpBitmap(4, image));
                    }
                    break;
                    case 5: {
                        viewPager.setCurrentItem(1);
                        image.setImageBitmap(renderHelpBitmap(5, image));
                    }
                    break;
                    case 6: {
                        image.setImageBitmap(renderHelpBitmap(6, image));
                    }
                    break;
                    case 7: {
                        final LinearLayout disconnectLayout = findViewById(R.id.drawer_disconnect);
                        disconnectLayout.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.blanc_image48dp);
                        drawerLayout.openDrawer(Gravity.LEFT);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(renderHelpBitmap(7, image));
                            }
                        }, 350);
                    }
                    break;
                    case 8:
                        image.setImageBitmap(renderHelpBitmap(8, image));
                        break;
                    case 9: {
                        image.setImageBitmap(renderHelpBitmap(9, image));
                    }
                    break;
                    case 10: {
                        image.setImageBitmap(renderHelpBitmap(10, image));
                    }
                    break;
                    // Last step: the level bar that steps 5 and 6 filled is reset, the pager
                    // returns to the Wi-Fi list and the dialog is dismissed.
                    case 11: {
                        ((ProgressBar) findViewById(R.id.rmsbar)).setProgress(0);
                        viewPager.setCurrentItem(0);
                        closeDialog = true;
                    }

                }
                if (closeDialog) {
                    dialog.dismiss();
                }
                step++;
            }
        };
        mainLayout.setOnClickListener(listener);
        // However the dialog goes away, the real list and drawer are rebuilt and helpShowing is
        // cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                helpShowing = false;
                refreshWifiList();
                updateDrawerViews();
            }
        });
        dialog.show();
        // The intro page is drawn after 200 ms, once the dialog's image view has a size.
        // renderHelpBitmap sizes its bitmap from that view, and a bitmap with zero width or height
        // cannot be created.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ImageView image = dialog.findViewById(R.id.help_overlay_image);
                image.setImageBitmap(renderHelpBitmap(-1, image));
            }
        }, 200);
    }

    //get a rect along the view
    private static Rect getViewRect(View view) {
        // Gives the view's bounds in screen coordinates. A null view gives an empty rectangle at
        // 0,0.
        Rect rect = new Rect();
        int[] loc = new int[2];
        if (view != null) {
            view.getLocationOnScreen(loc);
            rect.left = loc[0];
            rect.top = loc[1];
            rect.right = rect.left + view.getWidth();
            rect.bottom = rect.top + view.getHeight();
        }
        return rect;
    }

    /**
     * Style 1 puts the control points at (endX, startY) and (startX, endY), so the curve leaves
     * and arrives horizontally. Style 2 swaps them, so it leaves and arrives vertically. Any other
     * style gives a path with only a moveTo, which draws nothing.
     */
    private static Path buildCurve(int startX, int startY, int endX, int endY, int style) {
        Path path = new Path();
        path.moveTo(startX, startY);

        if (style == 1)
            path.cubicTo(endX, startY, startX, endY, endX, endY);
        if (style == 2)
            path.cubicTo(startX, endY, endX, startY, endX, endY);

        return path;
    }

    // Returns the baseline of the last drawn line
    private static int drawMultilineText(String str, int x, int y, Paint paint, Canvas canvas) {
        // Each line moves down by -ascent + descent. With ascent -30 and descent 8 the step is 38,
        // so three lines drawn from y 100 sit at 100, 138 and 176, and 176 is returned.
        String[] lines = str.split("\n");
        int lastY = y;
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            lastY = y;
            y = (int) (y + (-paint.ascent() + paint.descent()));
        }
        return lastY;
    }

    // origin 3 anchors the end point at the first line, 4 at the last line
    private static Point drawTextBlock(String text, int x, int y, Paint paint, Canvas canvas, int origin) {

        // Draws like drawMultilineText but returns a point for an arrow to aim at. Its y is the
        // baseline of the first line (origin 3) or the last line (origin 4). Its x is that line's
        // measured width, not a screen position. Any other origin leaves the point at 0,0.
        Point endPoint = new Point();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if ((i == 0) & (origin == 3)) {
                endPoint.y = y;
                endPoint.x = (int) paint.measureText(lines[i]);
            }
            if ((origin == 4) & (i == lines.length - 1)) {
                endPoint.y = y;
                endPoint.x = (int) paint.measureText(lines[i]);
            }
            canvas.drawText(lines[i], x, y, paint);
            y = (int) (y + (-paint.ascent() + paint.descent()));

        }
        return endPoint;
    }

    /**
     * Draws help step id onto a transparent bitmap the size of the overlay image. Text is placed
     * at fractions of the display size, and arrows point toward live views found by id. Several
     * steps also change drawer views to show the state they describe. An id outside -1 to 10 gives
     * an empty bitmap.
     */
    public final Bitmap renderHelpBitmap(int id, ImageView imageView) {
        Rect imageRect = getViewRect(imageView);
        Bitmap bitmap = Bitmap.createBitmap(imageRect.width(), imageRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float density = (getResources().getDisplayMetrics().density);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Screen y values are shifted by the difference between display height and image height to
        // land in bitmap coordinates. For example, a 1920 px display with an 1845 px image gives
        // 75, so a view centred at screen y 200 is aimed at y 125. Some steps also use this value
        // as the top margin for their text.
        int dimmensionOffset = height - imageRect.height();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Purisa.ttf"));
        // Text size is 20 times the density, for example 40 px at density 2.
        textPaint.setTextSize(density * 20f);
        textPaint.setStrokeWidth(10);

        Paint linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(10);

        TextView managerText = findViewById(R.id.drawer_manager_text);
        ImageView managerImage = findViewById(R.id.drawer_manager_image);
        LinearLayout wifiData = findViewById(R.id.drawer_wifi_data);
        LinearLayout scanQrLayout = findViewById(R.id.drawer_scanqr);
        TextView streamText = findViewById(R.id.drawer_stream_text);
        ProgressBar rmsBar = findViewById(R.id.rmsbar);
        final LinearLayout disconnectLayout = findViewById(R.id.drawer_disconnect);

        switch (id) {
            case -1: {
                Point origin13 = new Point();
                origin13.x = width / 6;
                origin13.y = (height / 5);
                int length13 = origin13.x * 5;
                TextWrapper wrapper16 = new TextWrapper(getResources().getString(R.string.wificomm_nh_introhelp));
                // The intro text starts a sixth of the way across and a fifth of the way down,
                // wrapped to five sixths of the width.
                drawTextBlock(wrapper16.wrap(length13, textPaint), origin13.x, origin13.y, textPaint, canvas, 3);
            }
            break;
            case 0:
                Point origin = new Point();
                origin.x = width / 3;
                origin.y = height / 3;
                int length = origin.x * 2;
                TextWrapper wrapper = new TextWrapper(getResources().getString(R.string.wificomm_nh_opendrawer));
                String textToWrite = wrapper.wrap(length, textPaint);
                // The block starts one line height below a third of the screen height plus the
                // block's own wrapped height. The arrow runs from 44 px right of the left edge of
                // the toolbar's child at index 1 to the start of the first line.
                Point endPoint = drawTextBlock(textToWrite, origin.x, wrapper.measureHeight(textPaint) + origin.y + TextWrapper.lineHeight(textPaint), textPaint, canvas, 3);
                Rect layoutRect = getViewRect(toolbar.getChildAt(1));
                Path path = buildCurve(layoutRect.left + 44, layoutRect.centerY() - dimmensionOffset, origin.x, endPoint.y, 1);
                canvas.drawPath(path, linePaint);
                break;
            case 1:
                // The drawer is shown in its create state while this step points at its manager
                // entry.
                managerImage.setImageResource(R.drawable.new_wifi_v4);
                managerText.setText(R.string.wificomm_drawer_createwifi);

                Point origin2 = new Point();
                origin2.x = width / 3;
                origin2.y = (height / 2);
                int length2 = (width / 3) * 2;
                Point headerOrigin = new Point();
                headerOrigin.x = width / 3;
                headerOrigin.y = dimmensionOffset;
                TextWrapper headerWrapper = new TextWrapper(getResources().getString(R.string.wificomm_nh_need_net));
                drawMultilineText(headerWrapper.wrap(length2, textPaint), headerOrigin.x, headerOrigin.y, textPaint, canvas);
                TextWrapper wrapper2 = new TextWrapper(getResources().getString(R.string.wificomm_nh_create_ap));
                Point endPoint2 = drawTextBlock(wrapper2.wrap(length2, textPaint), origin2.x, headerOrigin.y + headerWrapper.measureHeight(textPaint) + TextWrapper.lineHeight(textPaint), textPaint, canvas, 3);
                TextWrapper wrapper3 = new TextWrapper(getResources().getString(R.string.wificomm_nh_follow));
                // The third block starts three line heights below the first line of the second
                // block.
                drawTextBlock(wrapper3.wrap(length2, textPaint), origin2.x, endPoint2.y + TextWrapper.lineHeight(textPaint) * 2 + TextWrapper.lineHeight(textPaint), textPaint, canvas, 3);
                Rect manager = getViewRect(findViewById(R.id.drawer_manager));
                Path path2 = buildCurve(manager.left + 44, manager.centerY() - dimmensionOffset, origin2.x, endPoint2.y, 1);
                canvas.drawPath(path2, linePaint);
                break;
            case 2:
                managerImage.setImageResource(R.drawable.delete_wifi_v4);
                managerText.setText(R.string.wificomm_drawer_deletewifi);
                scanQrLayout.setVisibility(View.GONE);
                wifiData.setVisibility(View.VISIBLE);
                Point origin3 = new Point();
                origin3.x = width / 3;
                origin3.y = dimmensionOffset;
                int length3 = origin3.x * 2;
                TextWrapper wrapper4 = new TextWrapper(getResources().getString(R.string.wificomm_nh_wifidata));
                Point endPoint3 = drawTextBlock(wrapper4.wrap(length3, textPaint), origin3.x, origin3.y, textPaint, canvas, 4);
                Rect dataRect = getViewRect(findViewById(R.id.drawer_wifi_data));
                Path path4 = buildCurve(dataRect.left + 44, dataRect.centerY() - dimmensionOffset, origin3.x, endPoint3.y, 1);
                canvas.drawPath(path4, linePaint);
                Point origin4 = new Point();
                origin4.x = width / 3;
                origin4.y = endPoint3.y + (TextWrapper.lineHeight(textPaint) * 2);
                TextWrapper wrapper5 = new TextWrapper(getResources().getString(R.string.wificomm_nh_allowconection));
                drawMultilineText(wrapper5.wrap(length3, textPaint), origin4.x, origin4.y, textPaint, canvas);
                break;
            case 3:
                scanQrLayout.setVisibility(View.VISIBLE);
                wifiData.setVisibility(View.GONE);
                managerImage.setImageResource(R.drawable.new_wifi_v4);
                managerText.setText(R.string.wificomm_drawer_createwifi);
                Point origin5 = new Point();
                origin5.x = width / 3;
                origin5.y = height / 4;
                int length5 = origin5.x * 2;
                TextWrapper wrapper6 = new TextWrapper(getResources().getString(R.string.wificomm_nh_have_net));
                Point endPoint4 = drawTextBlock(wrapper6.wrap(length5, textPaint), origin5.x, origin5.y, textPaint, canvas, 4);
                Rect scanQrRect = getViewRect(findViewById(R.id.drawer_scanqr));
                Path path5 = buildCurve(scanQrRect.left + 44, scanQrRect.centerY() - dimmensionOffset, origin5.x, endPoint4.y, 1);
                canvas.drawPath(path5, linePaint);
                break;
            case 4:
                Point origin6 = new Point();
                origin6.x = width / 40;
                origin6.y = height / 2;
                int length6 = (width / 3) * 2;
                TextWrapper wrapper7 = new TextWrapper(getResources().getString(R.string.wificomm_nh_connected));
                Point endPoint5 = drawTextBlock(wrapper7.wrap(length6, textPaint), origin6.x, origin6.y, textPaint, canvas, 3);
                // Aims at the connected button in the list's first row, which during the overlay
                // is the tutorial row. The ring around it has a radius equal to the button's
                // width.
                View ConnectedView = wifiListView.getChildAt(0).findViewById(R.id.button_connected);
                Rect ConectedRect = getViewRect(ConnectedView);
                Path path6 = buildCurve(ConectedRect.centerX() - ConectedRect.width(), ConectedRect.centerY() - dimmensionOffset, length6, endPoint5.y, 1);
                canvas.drawPath(path6, linePaint);
                canvas.drawCircle(ConectedRect.exactCenterX(), ConectedRect.exactCenterY() - dimmensionOffset, ConectedRect.width(), linePaint);
                break;
            case 5:
                // Fills the level bar so the demonstrated control looks active. The last help step
                // resets it.
                rmsBar.setProgress(1000);
                Point origin7 = new Point();
                origin7.x = width / 40;
                origin7.y = height / 3;
                int length7 = (width / 3) * 2;
                TextWrapper wrapper8 = new TextWrapper(getResources().getString(R.string.wificomm_nh_autostream));
                drawTextBlock(wrapper8.wrap(length7, textPaint), origin7.x, origin7.y, textPaint, canvas, 3);
                break;
            case 6:
                rmsBar.setProgress(1000);
                Point origin8 = new Point();
                origin8.x = width / 40;
                origin8.y = dimmensionOffset;
                int length8 = (width / 3) * 2;
                TextWrapper wrapper9 = new TextWrapper(getResources().getString(R.string.wificomm_nh_rmsbar));
                Point endPoint7 = drawTextBlock(wrapper9.wrap(length8, textPaint), origin8.x, origin8.y, textPaint, canvas, 4);
                Rect barRect = getViewRect(findViewById(R.id.rmsbar));
                // These style 2 arrows run from the bar centres to the anchor line of each text
                // block, using the line's width as x.
                Path path7 = buildCurve(barRect.centerX(), barRect.centerY() - dimmensionOffset, endPoint7.x, endPoint7.y, 2);
                canvas.drawPath(path7, linePaint);
                Point origin9 = new Point();
                origin9.x = width / 40;
                origin9.y = height / 2;
                int length9 = (width / 40) * 39;
                TextWrapper wrapper10 = new TextWrapper(getResources().getString(R.string.wificomm_nh_seekbar));
                Point endPoint8 = drawTextBlock(wrapper10.wrap(length9, textPaint), origin9.x, origin9.y, textPaint, canvas, 3);
                Rect seekBar = getViewRect(findViewById(R.id.rmsSeekBar));
                Path path8 = buildCurve(seekBar.centerX(), seekBar.centerY() - dimmensionOffset, endPoint8.x, endPoint8.y, 2);
                canvas.drawPath(path8, linePaint);
                break;
            case 7:
                // The drawer is made to look as it does while streaming: stop-stream label and
                // disconnect entry shown.
                streamText.setText(R.string.wificomm_StopStream);
                disconnectLayout.setVisibility(View.VISIBLE);
                Point origin11 = new Point();
                origin11.x = width / 3;
                origin11.y = dimmensionOffset;
                int length11 = (width / 3) * 2;
                TextWrapper wrapper12 = new TextWrapper(getResources().getString(R.string.wificomm_nh_disconnect));
                Point endPoint9 = drawTextBlock(wrapper12.wrap(length11, textPaint), origin11.x, origin11.y, textPaint, canvas, 4);
                Rect disconnectRect = getViewRect(findViewById(R.id.drawer_disconnect));
                Path path9 = buildCurve(disconnectRect.left + 44, disconnectRect.centerY() - dimmensionOffset, origin11.x, endPoint9.y, 2);
                canvas.drawPath(path9, linePaint);
                Point origin12 = new Point();
                origin12.x = width / 7;
                origin12.y = (height / 8) * 4;
                int length12 = (width / 7) * 6;
                TextWrapper wrapper13 = new TextWrapper(getResources().getString(R.string.wificomm_nh_stopstream));
                Point endPoint10 = drawTextBlock(wrapper13.wrap(length12, textPaint), origin12.x, origin12.y, textPaint, canvas, 3);
                Rect streamRect = getViewRect(findViewById(R.id.drawer_stream));
                Path path10 = buildCurve(streamRect.left + 44, streamRect.centerY() - dimmensionOffset, origin12.x, endPoint10.y, 2);
                canvas.drawPath(path10, linePaint);
                break;
            case 8:
                managerImage.setImageResource(R.drawable.delete_wifi_v4);
                managerText.setText(R.string.wificomm_drawer_deletewifi);
                Point deleteOrigin = new Point();
                deleteOrigin.x = width / 3;
                deleteOrigin.y = dimmensionOffset;
                int deleteLength = (width / 3) * 2;
                TextWrapper wrapper11 = new TextWrapper(getResources().getString(R.string.wificomm_nh_deletewifi));
                Point deleteEndPoint = drawTextBlock(wrapper11.wrap(deleteLength, textPaint), deleteOrigin.x, deleteOrigin.y, textPaint, canvas, 4);
                Rect deleteRect = getViewRect(findViewById(R.id.drawer_manager));
                Path deletePath = buildCurve(deleteRect.left + 44, deleteRect.centerY() - dimmensionOffset, deleteOrigin.x, deleteEndPoint.y, 2);
                canvas.drawPath(deletePath, linePaint);
                break;
            case 9:
                Point origin10 = new Point();
                origin10.x = width / 6;
                origin10.y = (height / 6);
                int lenght10 = origin10.x * 5;
                TextWrapper wrapper15 = new TextWrapper(getResources().getString(R.string.wificomm_nh_fabButtons));
                drawTextBlock(wrapper15.wrap(lenght10, textPaint), origin10.x, origin10.y, textPaint, canvas, 3);
                break;
            case 10: {
                TextWrapper wrapper17 = new TextWrapper(getResources().getString(R.string.wificomm_nh_enjoy));
                Point centerOrigin = new Point();
                // The x position is half the screen width minus half the width of the whole
                // unwrapped text, measured as a single line.
                centerOrigin.x = (width / 2) - ((int) textPaint.measureText(wrapper17.text) / 2);
                centerOrigin.y = (height / 2);
                int parragraphLength = (width / 3) * 2;
                drawTextBlock(wrapper17.wrap(parragraphLength, textPaint), centerOrigin.x, centerOrigin.y, textPaint, canvas, 4);
            }
            break;
            default:
                break;
        }
        return bitmap;
    }

    /**
     * Numeric settings are stored as strings and parsed. A value that does not parse, such as
     * "abc", throws NumberFormatException, a RuntimeException, and the default applies (8000, 512,
     * 50005, 700). A stored value of another type makes the getter throw ClassCastException, which
     * is caught the same way.
     */
    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        cpuUse = preferences.getBoolean("pref_cpuuse", true);

        try {
            sampleRate = Integer.parseInt(preferences.getString("pref_sampleRate", String.valueOf(8000)));
        } catch (RuntimeException parseException) {
            sampleRate = 8000;
        }

        try {
            bufferSize = Integer.parseInt(preferences.getString("pref_buferSize", String.valueOf(512)));
        } catch (RuntimeException parseException) {
            bufferSize = 512;
        }
        try {
            port = Integer.parseInt(preferences.getString("pref_port", String.valueOf(50005)));
        } catch (RuntimeException parseException) {
            port = 50005;
        }

        try {
            cutAmplitude = Integer.parseInt(preferences.getString("pref_cutAmplitude", String.valueOf(700)));
        } catch (RuntimeException parseException) {
            cutAmplitude = 700;
        }
        try {
            noiseSuppression = preferences.getBoolean("pref_NSR", true);
        } catch (RuntimeException parseException) {
            noiseSuppression = true;
        }

        showRedNetworks = preferences.getBoolean("pref_displayRedNetworks", true);
        disableNetworkOnExit = preferences.getBoolean("pref_disable_network_on_exit", true);
        nickname = preferences.getString("pref_nickname", "");
    }

    /**
     * Clears the chat state's network id before showing the dialog, then collapses the buttons.
     */
    public void CreateAP(View view) {
        drawerLayout.closeDrawers();
        wifiService.chatState.networkId = -1;
        showCreateApDialog();
        collapseFabs();
    }

    public void OpenOptions(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Drawer entry for StartStreaming: it closes the drawer first and collapses the buttons after.
     */
    public void StartStreaming(View view) {
        drawerLayout.closeDrawers();
        StartStreaming();
        collapseFabs();
    }

    /**
     * Opens the access point data page and clears pendingApData.
     */
    public void GetApData(View view) {
        drawerLayout.closeDrawers();
        pendingApData = false;
        viewPager.setCurrentItem(2);
        collapseFabs();
    }

    /**
     * Stops the chat and disables the network id the chat state holds. The id is then reset to -1,
     * and the list, drawer and buttons are updated.
     */
    public void Disconnect(View view) {
        drawerLayout.closeDrawers();
        wifiService.stopChat();
        wifiManager.disableNetwork(wifiService.chatState.networkId);
        wifiService.chatState.networkId = -1;
        refreshWifiList();
        updateDrawerViews();
        collapseFabs();
    }

    /**
     * Shares a link built from a fixed prefix, the localized path, and the URI-encoded SSID and
     * passphrase as SSID and PASSWORD parameters, the same names onResume reads from a viewed
     * link. For example, an SSID "My Net" is written as "My%20Net".
     */
    public void ShareConnection(View view) {
        String prefix = "http://wificomm.example/";
        String shareID = getResources().getString(R.string.weblocalization);
        String shareNeT = "?SSID=";
        String shareKey = "&PASSWORD=";

        String share = prefix + shareID + shareNeT + Uri.encode(wifiService.chatState.ssid) + shareKey + Uri.encode(wifiService.chatState.passphrase);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, share);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, "Share using"));
        collapseFabs();
    }

    public void HelpOverlay(View view) {
        showHelpOverlay();
    }

    /**
     * Sets the drawer entries from Wi-Fi connectivity, the access point state, chat activity and
     * streaming, in that order, and later blocks override earlier ones. For a connected client
     * with no access point that is streaming with a passphrase, the share entry is shown, then
     * hidden by the no-access-point block, then shown again by the streaming block. Does nothing
     * until the service is bound.
     */
    public final void updateDrawerViews() {
        if (serviceBound) {
            TextView managerText = findViewById(R.id.drawer_manager_text);
            ImageView managerImage = findViewById(R.id.drawer_manager_image);
            LinearLayout wifiData = findViewById(R.id.drawer_wifi_data);
            LinearLayout scanQrLayout = findViewById(R.id.drawer_scanqr);
            TextView streamText = findViewById(R.id.drawer_stream_text);
            LinearLayout streamLayout = findViewById(R.id.drawer_stream);
            LinearLayout disconnectLayout = findViewById(R.id.drawer_disconnect);
            LinearLayout muteAllLayout = findViewById(R.id.drawer_muteAll);
            LinearLayout silenceAllLayout = findViewById(R.id.drawer_silenceAll);
            LinearLayout shareWifiLayout = findViewById(R.id.drawer_share_wifi);
            LinearLayout speakerLayout = findViewById(R.id.drawer_speaker);
            if (((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                disconnectLayout.setVisibility(View.VISIBLE);
                shareWifiLayout.setVisibility(View.VISIBLE);
            } else {
                disconnectLayout.setVisibility(View.GONE);
                shareWifiLayout.setVisibility(View.GONE);
            }
            if (wifiService.chatState.isApActive()) {
                managerImage.setImageResource(R.drawable.delete_wifi_v4);
                managerText.setText(R.string.wificomm_drawer_deletewifi);
                wifiData.setVisibility(View.VISIBLE);
                scanQrLayout.setVisibility(View.GONE);
                shareWifiLayout.setVisibility(View.VISIBLE);
            } else {
                managerImage.setImageResource(R.drawable.new_wifi_v4);
                managerText.setText(R.string.wificomm_drawer_createwifi);
                wifiData.setVisibility(View.GONE);
                scanQrLayout.setVisibility(View.VISIBLE);
                shareWifiLayout.setVisibility(View.GONE);
            }
            // An active chat shows the QR scan entry and the create label, even when the access
            // point block has just set the delete look.
            if (wifiService.isChatActive()) {
                scanQrLayout.setVisibility(View.VISIBLE);
                managerImage.setImageResource(R.drawable.new_wifi_v4);
                managerText.setText(R.string.wificomm_Create);
            }
            if (wifiService.chatEngine.isStreaming) {
                if (!wifiService.chatState.passphrase.equals("")) {
                    shareWifiLayout.setVisibility(View.VISIBLE);
                }
                muteAllLayout.setVisibility(View.VISIBLE);
                silenceAllLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.VISIBLE);
                TextView speakerText = findViewById(R.id.drawer_speaker_text);
                ImageView speakerIcon = findViewById(R.id.drawer_speaker_Icon);
                if (audioManager.isSpeakerphoneOn()) {
                    speakerIcon.setImageResource(R.drawable.ic_headset_mic_white_24dp);
                    speakerText.setText(R.string.wificomm_not_use_speaker);
                } else {
                    speakerIcon.setImageResource(R.drawable.ic_speaker_phone_white_24dp);
                    speakerText.setText(R.string.wificomm_use_speaker);
                }
                if (wifiService.allMuted) {
                    TextView muteAllText = findViewById(R.id.drawer_muteAll_text);
                    ((ImageView) findViewById(R.id.drawer_muteAll_Icon))
                            .setImageResource(R.drawable.ic_mic_white_24dp);
                    muteAllText.setText(R.string.wificomm_Unmute_all);
                } else {
                    TextView muteAllText = findViewById(R.id.drawer_muteAll_text);
                    ((ImageView) findViewById(R.id.drawer_muteAll_Icon))
                            .setImageResource(R.drawable.ic_mic_off_white_24dp);
                    muteAllText.setText(R.string.wificomm_mute_all);
                }
                if (wifiService.allSilenced) {
                    TextView silenceText = findViewById(R.id.drawer_silence_text);
                    ((ImageView) findViewById(R.id.drawer_silenceAll_Icon))
                            .setImageResource(R.drawable.ic_volume_up_white_24dp);
                    silenceText.setText(R.string.wificomm_unsilence_all);
                } else {
                    TextView silenceText = findViewById(R.id.drawer_silence_text);
                    ((ImageView) findViewById(R.id.drawer_silenceAll_Icon))
                            .setImageResource(R.drawable.ic_volume_off_white_24dp);
                    silenceText.setText(R.string.wificomm_silence_all);
                }
                streamText.setText(R.string.wificomm_StopStream);
                // The stream entry's click action is replaced on each update to match the state:
                // stop while streaming, start otherwise.
                streamLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.closeDrawers();
                        wifiService.stopChat();
                    }
                });
            } else {
                muteAllLayout.setVisibility(View.GONE);
                silenceAllLayout.setVisibility(View.GONE);
                streamText.setText(R.string.wificomm_StartStream);
                // The speaker entry stays visible in both states; only the mute-all and
                // silence-all entries hide when not streaming.
                speakerLayout.setVisibility(View.VISIBLE);
                streamLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.closeDrawers();
                        wifiService.startChat();
                    }
                });
            }
        }
    }

    /**
     * Both variants close the drawer and switch the pager to page 4; the no-argument one serves
     * code callers such as fabScanQROnClick.
     */
    public void LaunchQrScaner(View view) {
        drawerLayout.closeDrawers();
        viewPager.setCurrentItem(4);
    }

    public void LaunchQrScaner() {
        drawerLayout.closeDrawers();
        viewPager.setCurrentItem(4);
    }

    /**
     * Handles what the service sends through activityMessenger, on the main thread where the
     * handler was created: 1 refreshes the drawer and 2 rebuilds the Wi-Fi list. Other codes go to
     * the default handler.
     */
    final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateDrawerViews();
                    break;
                case 2:
                    refreshWifiList();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
