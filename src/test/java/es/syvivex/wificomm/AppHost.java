package es.syvivex.wificomm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Does the host's part (see ../shared/JOBS.md): builds Wificomm_Service, registers its binder for
 * bindService, then starts MainActivity and runs the main looper.
 */
final class AppHost {
    static Wificomm_Service service;
    static ActivityController<MainActivity> controller;

    /** A returning user: nickname set and help already seen, so no dialog opens at the start. */
    static MainActivity startReturningUser(Intent... intent) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_nickname", "tester").commit();
        app.getSharedPreferences("versionprefs", Context.MODE_PRIVATE).edit().putInt("version_code", 1).commit();
        return start(intent);
    }

    /** Starts MainActivity with the given intent, if any, else the launcher's. */
    static MainActivity start(Intent... intent) {
        Application app = RuntimeEnvironment.getApplication();
        // A device gives an empty scan list before the first scan; Robolectric's shadow gives null
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wifi.getScanResults() == null) {
            shadowOf(wifi).setScanResults(new ArrayList<>());
        }
        service = Robolectric.buildService(Wificomm_Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Wificomm_Service.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent.length > 0 ? intent[0] : null).setup();
        idle();
        return controller.get();
    }

    /** The Wi-Fi network is connected, as ConnectivityManager reports it. */
    static void wifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Runs what the main looper has due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main looper, until the condition holds; fails after 10 s. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; !cond.call(); i++) {
            assertTrue(i < 200);
            Thread.sleep(50);
            idle();
        }
    }

    /** Lets the main looper's clock run on, running the delayed tasks that fall due. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
