/*
 * Robolectric tests that drive MainActivity and the service that AppHost builds, through clicks,
 * dialogs, intents and shadowed Wi-Fi, P2P and camera managers. The P2P shadow is given a fixed
 * group, so creating an access point yields SSID and PASS. A join is checked against the networks
 * configured in the shadow WifiManager. Helpers create and remove the access point and wait for
 * its views. They also open the QR page with two cameras and build NV21 frames, both to feed the
 * camera and to decode the QR image.
 */
package es.syvivex.wificomm;

import static es.syvivex.wificomm.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** The access point, its link and QR code, joining from them. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointJobsTest {
    /**
     * The space in SSID is what makes the shared link and the QR text carry %20.
     */
    private static final String SSID = "DIRECT-ab Phone", PASS = "pA55.word";
    private MainActivity activity;

    /**
     * AppHost.service is static, so this acts on the service started last by the test that just
     * ran.
     */
    @After
    public void stopChat() {
        AppHost.service.stopChat();
        AppHost.service.cancelGroupTimer();
    }

    @Test
    public void createAccessPoint() throws Exception {
        createAp(R.id.drawer_manager);
        assertEquals(1, AppHost.service.chatState.role);
        // After creation the pager must show page index 2, the access point data page.
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(SSID, ((TextView) activity.findViewById(R.id.apdata_ssid)).getText().toString());
        assertEquals(PASS, ((TextView) activity.findViewById(R.id.apdata_password)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qrcode).getVisibility());
        // isStreaming is checked only after idleFor has moved the looper clock on 3000 ms and run
        // the delayed tasks that fell due.
        AppHost.idleFor(3000);
        assertTrue(AppHost.service.chatEngine.isStreaming);
    }

    @Test
    public void removeAccessPoint() throws Exception {
        createAp(R.id.FabCreateWifi);
        AppHost.idleFor(3000);
        assertTrue(AppHost.service.chatEngine.isStreaming);
        removeAp(R.id.apdata_createAP);
        assertEquals(View.GONE, activity.findViewById(R.id.qrcode).getVisibility());
        NetworkData state = AppHost.service.chatState;
        assertEquals(0, state.role);
        assertFalse(state.isActive());
        // Concatenating ssid and passphrase checks both at once: the result is "" only when both
        // are empty.
        assertEquals("", state.ssid + state.passphrase);
        assertFalse(AppHost.service.chatEngine.isStreaming);
    }

    @Test
    public void shareAccessPoint() throws Exception {
        createAp(R.id.drawer_manager);
        activity.findViewById(R.id.drawer_share_wifi).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The link is the chooser's EXTRA_INTENT text; the space in SSID must appear encoded as
        // %20.
        assertEquals("http://wificomm.example/join?SSID=DIRECT-ab%20Phone&PASSWORD=pA55.word",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void joinFromSharedLink() {
        // A link without an SSID asks nothing
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://wificomm.example/join?PASSWORD=pa55.word")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://wificomm.example/join?SSID=Cafe%20Net&PASSWORD=pa55.word")));
        // A link that names an SSID opens a dialog titled with the decoded name.
        assertEquals("Cafe Net", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ok();
        assertJoined("Cafe Net", "pa55.word");
        // Once answered, the link asks no more when the app comes back
        ShadowAlertDialog.reset();
        AppHost.controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scanQrCode() throws Exception {
        Bitmap qr = createAp(R.id.drawer_manager);
        CameraFragment page = openQrPage();
        // page.camera is set only once the camera source has opened the camera. The frame is sized
        // to its preview size, so the byte count matches width*height*3/2.
        Camera.Size size = page.camera.getParameters().getPreviewSize();
        shadowOf(page.camera).invokePreviewCallback(frame(qr, size.width, size.height));
        AppHost.idle();
        assertJoined(SSID, PASS);

        activity.findViewById(R.id.changeCamera).performClick();
        // Facing 1 is the front camera, so the switch must both rebuild the source and open camera
        // id 1.
        assertEquals(1, page.cameraSource.getCameraFacing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Leaving the app and coming back while the QR page shows: the camera runs again
        AppHost.controller.pause().stop().restart().resume();
        // The surface must be made again, because the preview starts the camera source only once
        // its surface exists.
        createSurface(page);
        assertTrue(page.camera != null);

        // %2F%2F decodes to "//", giving "Cafe Net//.pa55.word". The part before "//." becomes the
        // SSID and the part after it the key.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Cafe%20Net%2F%2F.pa55.word"));
        assertJoined("Cafe Net", "pa55.word");
    }

    @Test
    public void pagesAndTimersWorkAfterPauseAndResume() throws Exception {
        start();
        AppHost.controller.pause().resume();
        AppHost.idle();
        // The status timer scans again: a network found shows with no broadcast from the test
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        cafe.capabilities = "[WPS][ESS]";
        shadowOf(wifi()).setScanResults(Arrays.asList(cafe));
        ListView wifiList = activity.findViewById(R.id.wifiList_listview);
        // waitFor sleeps in real time between looper runs, so work done off the main thread has
        // time to land; it fails after 200 tries.
        waitFor(() -> wifiList.getAdapter().getCount() == 1);

        openAp(R.id.drawer_manager);
        assertEquals(SSID, ((TextView) activity.findViewById(R.id.apdata_ssid)).getText().toString());
        AppHost.idleFor(3000);
        assertTrue(AppHost.service.chatEngine.isStreaming);
        // With no announcement coming in, the refresh timer redraws the users list over the service's peers
        AppHost.service.chatController.broadcastTimer.cancel();
        ListView users = activity.findViewById(R.id.userlist_listview);
        // The old adapter is kept so the wait ends only when a new adapter object is set, not
        // merely when the count changes.
        ListAdapter shown = users.getAdapter();
        waitFor(() -> users.getAdapter() != shown);

        removeAp(R.id.drawer_manager);
        CameraFragment page = openQrPage();
        // With the default back facing, the first camera opened is id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.changeCamera).performClick();
        assertEquals(1, page.cameraSource.getCameraFacing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void screenTurns() throws Exception {
        start();
        // The activity is rebuilt for the new orientation, and the scan below must reach the new
        // instance's list.
        turn(Configuration.ORIENTATION_LANDSCAPE);
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe//.pa.ss";
        cafe.capabilities = "[WPS][ESS]";
        shadowOf(wifi()).setScanResults(Arrays.asList(cafe));
        // Here the scan-results broadcast is sent directly, unlike the timer-driven scan in the
        // pause and resume test.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHost.idle();
        ListView list = activity.findViewById(R.id.wifiList_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The scanned SSID "Cafe//.pa.ss" is split at "//.", so the join uses SSID "Cafe" and key
        // "pa.ss".
        assertJoined("Cafe", "pa.ss");

        openAp(R.id.drawer_manager);
        assertEquals(SSID, ((TextView) activity.findViewById(R.id.apdata_ssid)).getText().toString());
        AppHost.idleFor(3000);
        // The role and stream state live in the service, so the rebuilt activity must still show
        // them after turning back to portrait.
        turn(Configuration.ORIENTATION_PORTRAIT);
        assertTrue(AppHost.service.chatEngine.isStreaming);
        assertEquals(1, AppHost.service.chatState.role);
        assertEquals(activity.getString(R.string.wificomm_drawer_deletewifi), ((TextView) activity.findViewById(R.id.drawer_manager_text)).getText().toString());
        assertEquals(activity.getString(R.string.wificomm_StopStream), ((TextView) activity.findViewById(R.id.drawer_stream_text)).getText().toString());

        removeAp(R.id.drawer_manager);
        // The QR page of the twice-rebuilt activity must still open a camera.
        assertTrue(openQrPage().camera != null);
    }

    @Test
    public void softApResultsSetTheState() {
        start();
        Wificomm_Service service = AppHost.service;
        // The shadow P2P manager reports this group to any group-info request, giving SSID, PASS
        // and loopback.
        shadowOf(service.p2pManager).setGroupInfo(service.p2pChannel, group());
        // BUSY: the group is already there, taken as created
        shadowOf(service.p2pManager).setNextActionFailure(WifiP2pManager.BUSY);
        // Even though the action fails with BUSY, startSoftAp returns true and the group's data is
        // stored.
        assertTrue(service.startSoftAp());
        AppHost.idle();
        assertEquals(1, service.chatState.role);
        assertTrue(service.chatState.isApActive());
        assertEquals(SSID + PASS, service.chatState.ssid + service.chatState.passphrase);
        // A failed removal resets role and state but keeps the group's data
        shadowOf(service.p2pManager).setNextActionFailure(WifiP2pManager.ERROR);
        // A failed removal makes stopSoftAp return false.
        assertFalse(service.stopSoftAp());
        AppHost.idle();
        assertEquals(0, service.chatState.role);
        assertFalse(service.chatState.isActive());
        assertEquals(SSID, service.chatState.ssid);
        // Any other failure: no AP role, yet the state is forced to active
        shadowOf(service.p2pManager).setNextActionFailure(WifiP2pManager.ERROR);
        service.startSoftAp();
        AppHost.idle();
        assertEquals(0, service.chatState.role);
        // State is 1 while role is 0, so isApActive alone does not mean this device holds the
        // access point role.
        assertTrue(service.chatState.isApActive());
    }

    @Test
    public void groupRefreshRecreatesALostGroup() {
        start();
        Wificomm_Service service = AppHost.service;
        shadowOf(service.p2pManager).setGroupInfo(service.p2pChannel, group());
        // While the group still exists, the refresh leaves the state inactive.
        new GroupRefreshTask(service).run();
        AppHost.idle();
        assertFalse(service.chatState.isActive());
        // The group is now reported as null, so the next refresh must bring the state to 1.
        shadowOf(service.p2pManager).setGroupInfo(service.p2pChannel, null);
        new GroupRefreshTask(service).run();
        AppHost.idle();
        assertTrue(service.chatState.isApActive());
    }

    @Test
    public void apPageViewsFollowTheState() {
        start();
        APDataFragment page = activity.pagerAdapter.dataFragment;
        NetworkData state = AppHost.service.chatState;
        // On a fresh start ssid and passphrase are both "", so no QR image is shown and the
        // no-access-point text appears.
        page.updateViewVisibility();
        assertEquals(View.GONE, page.qrCodeView.getVisibility());
        assertEquals(activity.getString(R.string.wificomm_noAP), page.noApText.getText().toString());
        // setNetwork stores a null password as "", so this is an SSID with no password, which gets
        // its own message.
        state.setNetwork("Open", null);
        page.updateViewVisibility();
        assertEquals(View.GONE, page.qrCodeView.getVisibility());
        assertEquals(activity.getString(R.string.wificomm_noPassword), page.noApText.getText().toString());
        state.setNetwork("Net", "pw");
        page.updateViewVisibility();
        assertEquals(View.VISIBLE, page.qrCodeView.getVisibility());
        assertEquals(View.GONE, page.noApText.getVisibility());
        // An empty network with state 1 still shows the SSID view, because being active is enough
        // for that.
        state.setNetwork("", "");
        state.setState(true);
        page.updateViewVisibility();
        assertEquals(View.VISIBLE, page.ssidText.getVisibility());
    }

    /** A returning user's start; a device reports no scan results as an empty list. */
    private void start(Intent... intent) {
        // The varargs intent is passed through, and AppHost uses the first one if given, else the
        // launcher intent.
        activity = AppHost.startReturningUser(intent);
    }

    /**
     * This is the same shadowed WifiManager that holds the scan results and configured networks
     * the tests set and check.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The group the P2P shadow reports; its interface "lo" becomes chatState.interfaceName, so the chat stays on loopback. */
    private static WifiP2pGroup group() {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(SSID);
        group.setPassphrase(PASS);
        group.setInterface("lo");
        return group;
    }

    /** Starts the app, creates the AP with the given button and the dialog's OK; returns its QR image. */
    private Bitmap createAp(int button) throws Exception {
        start();
        return openAp(button);
    }

    /** Creates the AP with the given button and the dialog's OK; returns its QR image. */
    private Bitmap openAp(int button) throws Exception {
        // The group is set before the click so that creating the access point picks up SSID and
        // PASS.
        shadowOf(AppHost.service.p2pManager).setGroupInfo(AppHost.service.p2pChannel, group());
        activity.findViewById(button).performClick();
        ok();
        AppHost.idleFor(1000);
        ImageView qr = activity.findViewById(R.id.qrcode);
        // Polls up to 300 times, 50 ms apart, until the image decodes to Uri.encode(SSID + "//." +
        // PASS), that is "DIRECT-ab%20Phone%2F%2F.pA55.word". Any drawable alone is not enough:
        // its text must match.
        for (int i = 0; i < 300; i++) {
            AppHost.idle();
            if (qr.getDrawable() != null) {
                Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
                if (Uri.encode(SSID + "//." + PASS).equals(decode(bitmap))) {
                    return bitmap;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no QR image of the AP");
    }

    /** Removes the AP with the given button and the dialog's OK; the AP page then says there is none. */
    private void removeAp(int button) throws Exception {
        activity.findViewById(button).performClick();
        ok();
        TextView noAp = activity.findViewById(R.id.app_data_noap);
        // Removal is done once the no-access-point text becomes visible; waitFor gives up after
        // about 10 s.
        waitFor(() -> noAp.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.wificomm_noAP), noAp.getText().toString());
    }

    /** The system makes the activity anew for the new orientation; the new window is attached as on a device. */
    private void turn(int orientation) {
        // The current configuration is copied so that only the orientation changes.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        AppHost.controller.configurationChange(config);
        // configurationChange makes a new activity, so the field must point to it or later lookups
        // would hit the destroyed one.
        activity = AppHost.controller.get();
        // visible() is called only when the new pager is not yet attached to a window.
        if (!activity.viewPager.isAttachedToWindow()) {
            AppHost.controller.visible();
        }
        AppHost.idle();
    }

    /** Opens the QR page's tab on a device with a back and a front camera; the preview's surface is made. */
    private CameraFragment openQrPage() {
        // Camera ids 0 and 1 are registered with facing 0 (back) and 1 (front), which the camera
        // switch assertions rely on.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(3).performClick();
        // The fragment sets activity.cameraFragment in its onResume, so this is the live QR page.
        CameraFragment page = activity.cameraFragment;
        createSurface(page);
        return page;
    }

    /** The preview's surface is made, as when the page shows. */
    private static void createSurface(CameraFragment page) {
        // The preview's first child is its SurfaceView. Each registered callback is told the
        // surface exists, because the preview starts the camera only then.
        SurfaceView surface = (SurfaceView) page.preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private static void ok() {
        // Clicks the positive button of the dialog shown last, then idles so the work it posts
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void assertJoined(String ssid, String key) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            // WifiConfiguration keeps SSID and key in double quotes, so "Cafe" is matched as
            // "\"Cafe\"". Only the first match is checked.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                assertEquals("\"" + key + "\"", config.preSharedKey);
                return;
            }
        }
        fail("not joined: " + ssid + " " + wifi().getConfiguredNetworks());
    }

    /** An NV21 camera frame: the bitmap as luminance at the top left on white, then w*h/2 chroma bytes. */
    private static byte[] frame(Bitmap bitmap, int width, int height) {
        // NV21 size: for 640×480 this is 307200 luminance bytes plus 153600 chroma bytes, 460800
        // in all.
        byte[] frame = new byte[width * height * 3 / 2];
        // Filling with 255 makes every pixel outside the bitmap white, and chroma bytes are set
        // too.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The green channel serves as luminance. The bitmap must fit within width by
                // height, or the index runs past a row or the array.
                frame[y * width + x] = (byte) Color.green(bitmap.getPixel(x, y));
            }
        }
        return frame;
    }

    private static String decode(Bitmap bitmap) {
        // The QR image is taken as square, using its width as both sides of the frame.
        int side = bitmap.getWidth();
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame(bitmap, side, side), side, side, 0, 0, side, side, false)))).getText();
        } catch (Exception e) {
            // Any decode failure returns null, so openAp's polling loop just tries again.
            return null;
        }
    }
}
