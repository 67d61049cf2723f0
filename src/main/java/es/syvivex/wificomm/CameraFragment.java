package es.syvivex.wificomm;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

// QR scanner panel: runs the camera while its page is shown and joins the network of a scanned code
public final class CameraFragment extends android.support.v4.app.Fragment implements QrTracker.ConnectTask {
    static String TAG = "CameraFragment";
    MainActivity activity;
    Camera camera;
    CameraSource cameraSource;
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    CameraSourcePreview preview;
    QrScannerGraphicOverlay graphicOverlay;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        J = true;
        View inflate = layoutInflater.inflate(R.layout.qrscanner_fragment, viewGroup, false);
        this.preview = inflate.findViewById(R.id.preview);
        this.graphicOverlay = inflate.findViewById(R.id.graphicOverlay);
        return inflate;
    }

    // Called when the page resumes; it is again the QR page of the activity and the adapter, and
    // its camera starts again when the page shows
    @Override
    public final void onResume() {
        super.onResume();
        this.activity.pagerAdapter.cameraFragment = this;
        this.activity.cameraFragment = this;
        if (this.activity.viewPager.getCurrentItem() == 3) {
            startCamera();
        }
    }

    // Sets the focus mode only when the camera supports it
    static void setFocusMode(Camera camera, String focusMode) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
        }
    }

    final void createCameraSource() {
        this.cameraSource = new CameraSource(this.cameraFacing, new QrScannerTrackerFactory(this.graphicOverlay, this), new CameraOpened());
    }

    // The preview starts the source once its surface exists
    final void startCameraSource() {
        this.preview.cameraSource = this.cameraSource;
        this.preview.graphicOverlay = this.graphicOverlay;
        this.preview.startRequested = true;
        try {
            this.preview.startCamera();
        } catch (IOException e) {
            releaseCamera();
        }
    }

    // Page 3 selected
    final void startCamera() {
        // Nothing to show the camera in until the view exists
        if (this.preview == null) {
            return;
        }
        if (this.cameraSource == null) {
            createCameraSource();
        }
        startCameraSource();
    }

    // Page 3 left: the source is kept for the next start
    final void stopCamera() {
        if (this.preview != null) {
            this.preview.startRequested = false;
        }
        if (this.cameraSource != null) {
            this.cameraSource.stop();
        }
        this.camera = null;
    }

    final void releaseCamera() {
        stopCamera();
        this.cameraSource = null;
    }

    // Joins the network the code names, as a scanned code in onActivityResult
    @Override
    public void success(final String code) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                CameraFragment.this.activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            }
        });
    }

    // Run by the camera source once its camera is open
    private final class CameraOpened implements Runnable {
        @Override
        public final void run() {
            CameraFragment.this.camera = CameraFragment.this.cameraSource.camera;
            new ContinuousFocusTask(CameraFragment.this).run();
        }
    }

    /**
     * Runnable that sets the fragment's camera to "continuous-picture" focus when run.
     */
    static final class ContinuousFocusTask implements Runnable {
        final CameraFragment fragment;

        ContinuousFocusTask(CameraFragment in) {
            fragment = in;
        }

        @Override
        public final void run() {
            CameraFragment.setFocusMode(fragment.camera, "continuous-picture");
        }
    }
}
