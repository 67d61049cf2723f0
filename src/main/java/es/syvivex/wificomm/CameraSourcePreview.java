/*
 * Hosts a camera preview surface, sizes its children to keep the preview's aspect ratio, and
 * starts the CameraSource on that surface. Two flags gate the start: startRequested, which is
 * package-visible and only cleared here, and surfaceReady, which the surface callback sets and
 * clears. startCamera runs from surfaceCreated and from each onLayout, so the camera starts on
 * whichever comes first once both flags hold. After starting, it passes the preview size, oriented
 * to the screen, to the overlay and clears old graphics.
 */
package es.syvivex.wificomm;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    private Context context;
    private boolean surfaceReady;
    private SurfaceView surfaceView;
    CameraSource cameraSource;
    QrScannerGraphicOverlay graphicOverlay;
    boolean startRequested;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.startRequested = false;
        this.surfaceReady = false;
        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(this.surfaceView);
    }

    /**
     * Does nothing until both flags are true. cameraSource must be non-null whenever
     * startRequested is true, because it is used without a check. Clearing startRequested at the
     * end stops later layouts or surface events from starting the camera again.
     */
    final void startCamera()
            throws IOException {
        if ((this.startRequested) && (this.surfaceReady)) {
            this.cameraSource.start(this.surfaceView.getHolder());
            if (this.graphicOverlay != null) {
                Size size = this.cameraSource.getPreviewSize();
                // Orders the sides so the overlay gets the short side as width in portrait. For
                // example, a 640x480 preview gives 480x640 in portrait and 640x480 in landscape.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortrait()) {
                    this.graphicOverlay.setCameraInfo(min, max, this.cameraSource.getCameraFacing());
                } else {
                    this.graphicOverlay.setCameraInfo(max, min, this.cameraSource.getCameraFacing());
                }

                // Drop the graphics left from an earlier preview
                synchronized (this.graphicOverlay.lock) {
                    this.graphicOverlay.graphics.clear();
                }

                // postInvalidate is used rather than invalidate so the redraw request is also
                // valid off the UI thread.
                this.graphicOverlay.postInvalidate();
            }

            this.startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Used when there is no camera source yet or its preview size is still null.
        int width = 320;
        int height = 240;
        if (this.cameraSource != null) {
            Size size = this.cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // The preview is rotated by 90 degrees in portrait, so the sides are swapped
        int previewWidth;
        int previewHeight;
        if (isPortrait()) {
            previewWidth = height;
            previewHeight = width;
        } else {
            previewWidth = width;
            previewHeight = height;
        }

        int childWidth = right - left;
        int childHeight = bottom - top;
        // Example: a 1080x1920 portrait view with a 640x480 preview gives previewWidth 480 and
        // previewHeight 640. The width-fitted height is 1080/480*640 = 1440, which is not above
        // 1920, so the children get 1080x1440.
        int fitWidthHeight = (int) ((float) childWidth / previewWidth * previewHeight);
        // Fit the height instead when fitting the width makes the child too tall
        if (fitWidthHeight > childHeight) {
            childWidth = (int) ((float) childHeight / previewHeight * previewWidth);
        } else {
            childHeight = fitWidthHeight;
        }
        for (int index = 0; index < getChildCount(); index++) {
            // Every child, including the surface view, is placed at the top-left with the same
            // fitted size.
            getChildAt(index).layout(0, 0, childWidth, childHeight);
        }

        // Layout may finish after the surface exists, so the start is retried here. A failed start
        // is silently dropped.
        try {
            startCamera();
        } catch (IOException ioe) {

        }
    }

    /**
     * Any orientation other than portrait, including undefined, is treated as landscape.
     */
    private boolean isPortrait() {
        int orientation = this.context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }

    private final class SurfaceCallback
            implements SurfaceHolder.Callback {
        private SurfaceCallback() {
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            // The flag must be set before the call, or startCamera's check would skip the start.
            CameraSourcePreview.this.surfaceReady = true;
            try {
                CameraSourcePreview.this.startCamera();
            } catch (IOException ioe) {

            }
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            // Stops later startCamera calls from using a surface that is gone. The camera itself
            // is not stopped here.
            CameraSourcePreview.this.surfaceReady = false;
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    }
}
