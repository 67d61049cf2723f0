/*
 * Shows the access point's SSID, passphrase and a QR code of both, and keeps the create/disable AP
 * button in step with the service's chatState. onResume registers the fragment with the activity.
 * If wifiService is not ready it queues itself on refreshQueue; otherwise it refreshes at once,
 * and refresh() runs the same two steps. updateApState asks for group info once a second while the
 * SSID is still missing. generateQrCode then renders the code on a worker thread, and
 * onBitmapReady applies the bitmap, visibility and loading panel on the UI thread. The view fields
 * are looked up lazily and stay null until the layout exists.
 */
package es.syvivex.wificomm;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

// AP view panel, wich displays everything nedded asociated with the managment of the AP
public final class APDataFragment extends android.support.v4.app.Fragment implements BitmapCallback, Refreshable {
    static String TAG = "APDataFragment";
    TextView noApText;
    TextView passwordText;
    TextView passwordTitleText;
    RelativeLayout loadingPanel;
    MainActivity activity;
    ImageView qrCodeView;
    TextView ssidTitleText;
    TextView ssidText;
    /**
     * Shared by all chained retries: it counts from 0 to 20 and goes back to 0 whenever a QR code
     * is generated.
     */
    int retryCount = 0; // Needed to keep track of the number of retries gor getting the AP's info

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        J = false;
        return layoutInflater.inflate(R.layout.ap_data, viewGroup, false);
    }

    // Called when the page resumes; registers this fragment and refreshes the AP views
    @Override
    public final void onResume() {
        super.onResume();
        // Both the pager adapter and the activity keep a reference to this instance, so their
        // calls reach the fragment now shown.
        this.activity = (MainActivity) this.getActivity();
        activity.pagerAdapter.dataFragment = this;
        activity.dataFragment = this;
        // Runs before bindViews because it checks its own preconditions and finds the button
        // directly.
        updateCreateApButton();
        bindViews();
        // Without the service there is no chatState to read, so the fragment is queued on
        // refreshQueue as a Refreshable instead of refreshing now.
        if (this.activity.wifiService == null) {
            activity.refreshQueue.add(this);
        } else {
            updateViewVisibility();
            updateApState();
        }
    }

    // Binds all the AP's data views
    private void bindViews() {
        // Until onCreateView has produced a view, every field stays null, and updateApState
        // repeats this lookup later.
        if (this.getView() != null) {
            this.qrCodeView = this.getView().findViewById(R.id.qrcode);
            this.passwordText = this.getView().findViewById(R.id.apdata_password);
            this.ssidText = this.getView().findViewById(R.id.apdata_ssid);
            this.loadingPanel = this.getView().findViewById(R.id.loadingPanel);
            this.ssidTitleText = this.getView().findViewById(R.id.apdata_tittle_ssid);
            this.passwordTitleText = this.getView().findViewById(R.id.apdata_tittle_password);
            this.noApText = this.getView().findViewById(R.id.app_data_noap);
        }
    }

    // Refreshes the AP's data, retrying every second while the group info is not available yet
    final void updateApState() {
        if (this.qrCodeView == null) {
            bindViews();
        }
        // Repeats the lookup when any of the views written below is still null, provided a view
        // exists by now.
        if (this.getView() != null && (ssidText == null || qrCodeView == null || passwordText == null)) {
            this.qrCodeView = this.getView().findViewById(R.id.qrcode);
            this.passwordText = this.getView().findViewById(R.id.apdata_password);
            this.ssidText = this.getView().findViewById(R.id.apdata_ssid);
            this.loadingPanel = this.getView().findViewById(R.id.loadingPanel);
            this.ssidTitleText = this.getView().findViewById(R.id.apdata_tittle_ssid);
            this.passwordTitleText = this.getView().findViewById(R.id.apdata_tittle_password);
            this.noApText = this.getView().findViewById(R.id.app_data_noap);
        }
        // Hides the previous QR code and shows the spinner until onBitmapReady puts in the new
        // bitmap.
        if (this.qrCodeView != null) {
            this.qrCodeView.setVisibility(View.GONE);
            setLoadingVisible(true);
        }
        updateCreateApButton();

        // While chatState is active but its ssid is still the empty literal, this asks the P2P
        // manager for group info with chatState as the listener and re-enters this method one
        // second later. Each re-entry that takes this branch schedules the next one.
        if (activity.wifiService.chatState.ssid == "" & activity.wifiService.chatState.isActive()) {
            activity.wifiService.p2pManager.requestGroupInfo(activity.wifiService.p2pChannel, activity.wifiService.chatState);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Starting from 0, this allows 20 re-runs, about 20 seconds, before the else
                    // branch draws a code from whatever ssid and passphrase hold.
                    if (retryCount < 20) {
                        // we run updateApState again
                        updateApState();
                        retryCount++;
                    } else {
                        // give up waiting and generate the QR code with the current data; a later
                        // refresh waits again
                        generateQrCode();
                        retryCount = 0;
                    }
                }
            }
                    , 1000);
        } else if (this.ssidText != null & this.passwordText != null) {
            // Si está OK muestra la SSID
            this.ssidText.setText(activity.wifiService.chatState.ssid);
            this.passwordText.setText(activity.wifiService.chatState.passphrase);
            retryCount = 0;
            // Crear el qr asociado
            generateQrCode();
        }
    }

    // Method needed for generating the QrCode
    final void generateQrCode() {
        // The display size in pixels goes to the bitmap task together with the text to encode.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        QrCodeGenerator qrGenerator = new QrCodeGenerator();
        // The text joins ssid and passphrase with "//." between them; for example, ssid
        // "DIRECT-xy" and passphrase "abc123" give "DIRECT-xy//.abc123".
        String qrString = this.activity.wifiService.chatState.ssid + "//." + this.activity.wifiService.chatState.passphrase;
        // Rendering runs off the UI thread, with this fragment passed as the BitmapCallback that
        // receives the result.
        new Thread(new QrCodeGenerator.BitmapTask(qrGenerator, qrString, size, this)).start();
    }

    // contain the behavior logic for the views
    final void updateViewVisibility() {
        // Four cases, checked in order. An active AP, or any non-empty passphrase, shows the data
        // views. Otherwise an ssid other than the empty literal shows the no-password message, and
        // the last case shows the no-AP message. All six views must already be bound, since none
        // is checked for null here.
        if (this.activity.wifiService.chatState.isApActive()) {
            this.qrCodeView.setVisibility(View.VISIBLE);
            this.ssidText.setVisibility(View.VISIBLE);
            this.passwordText.setVisibility(View.VISIBLE);
            this.ssidTitleText.setVisibility(View.VISIBLE);
            this.passwordTitleText.setVisibility(View.VISIBLE);
            this.noApText.setVisibility(View.GONE);
        } else if (!this.activity.wifiService.chatState.passphrase.equals("")) {
            this.qrCodeView.setVisibility(View.VISIBLE);
            this.ssidText.setVisibility(View.VISIBLE);
            this.passwordText.setVisibility(View.VISIBLE);
            this.ssidTitleText.setVisibility(View.VISIBLE);
            this.passwordTitleText.setVisibility(View.VISIBLE);
            this.noApText.setVisibility(View.GONE);
        } else if (this.activity.wifiService.chatState.ssid != "") {
            setLoadingVisible(false);
            this.qrCodeView.setVisibility(View.GONE);
            this.ssidText.setVisibility(View.GONE);
            this.passwordText.setVisibility(View.GONE);
            this.ssidTitleText.setVisibility(View.GONE);
            this.passwordTitleText.setVisibility(View.GONE);
            this.noApText.setVisibility(View.VISIBLE);
            this.noApText.setText(R.string.wificomm_noPassword);
        } else {
            setLoadingVisible(false);
            this.qrCodeView.setVisibility(View.GONE);
            this.ssidText.setVisibility(View.GONE);
            this.passwordText.setVisibility(View.GONE);
            this.ssidTitleText.setVisibility(View.GONE);
            this.passwordTitleText.setVisibility(View.GONE);
            this.noApText.setVisibility(View.VISIBLE);
            this.noApText.setText(R.string.wificomm_noAP);
        }
    }

    // Method that shows or hides the loading animacion
    final void setLoadingVisible(boolean visible) {
        // loadingPanel must already be bound by bindViews.
        if (visible) {
            loadingPanel.setVisibility(View.VISIBLE);
        } else {
            loadingPanel.setVisibility(View.GONE);
        }
    }

    // Sets the icon and label of the create/disable AP button when the view is shown
    final void updateCreateApButton() {
        // Returns without a change unless the fragment is added and not hidden, its view is
        // attached to a window and visible, and the service exists, so callers need not check
        // these first.
        if (!isAdded() || isHidden() || getView() == null || getView().getWindowToken() == null || getView().getVisibility() != View.VISIBLE || activity.wifiService == null) {
            return;
        }
        // An active AP gets the delete icon and the disable label; otherwise the new-network icon
        // and the enable label.
        if (activity.wifiService.chatState.isApActive()) {
            ((FloatingActionButton) this.getView().findViewById(R.id.apdata_createAP)).setImageResource(R.drawable.delete_wifi_v4);
            ((TextView) this.getView().findViewById(R.id.apdata_createAPLabel)).setText(R.string.wificomm_DisableAP);
        } else {
            ((FloatingActionButton) this.getView().findViewById(R.id.apdata_createAP)).setImageResource(R.drawable.new_wifi_v4);
            ((TextView) this.getView().findViewById(R.id.apdata_createAPLabel)).setText(R.string.wificomm_EnableAP);
        }
    }

    @Override // BitmapCallback
    public final void onBitmapReady(final Bitmap bitmap) {
        // Called from the rendering thread, so all view work is posted to the UI thread; the
        // spinner is hidden last, after the bitmap and visibility are set.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                APDataFragment.this.updateCreateApButton();
                APDataFragment.this.qrCodeView.setImageBitmap(bitmap);
                APDataFragment.this.updateViewVisibility();
                APDataFragment.this.setLoadingVisible(false);
            }
        });
    }

    @Override
    public void refresh() {
        // The same sequence onResume runs once the service is available.
        updateViewVisibility();
        updateApState();
    }
}
