/*
 * Draws a set of Graphic objects over the camera preview, mapping preview coordinates to the
 * view's size. setCameraInfo stores the preview size and the camera facing. onDraw turns these
 * into scale factors against the canvas and then draws every graphic. The lock guards the graphics
 * set and these fields, and other classes in the package take it too when they clear the set.
 */
package es.syvivex.wificomm;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class QrScannerGraphicOverlay extends View {
    /**
     * As a HashSet, this ignores duplicate graphics and gives no fixed drawing order.
     */
    Set<QrScannerGraphicOverlay.Graphic> graphics = new HashSet();
    private int previewHeight;
    private int previewWidth;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    final Object lock = new Object();

    public QrScannerGraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void removeGraphic(Graphic graphic) {
        synchronized (this.lock) {
            this.graphics.remove(graphic);
        }
        postInvalidate();
    }

    public final void setCameraInfo(int previewWidth, int previewHeight, int cameraFacing) {
        synchronized (this.lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.cameraFacing = cameraFacing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (this.lock) {
            // While either dimension is 0, such as before setCameraInfo, the previous scale is
            // kept (1 at first), which avoids dividing by zero. For example, a 1080-wide canvas
            // over a 480-wide preview gives scaleX 2.25.
            if ((this.previewWidth != 0) && (this.previewHeight != 0)) {
                this.scaleX = ((float) canvas.getWidth() / this.previewWidth);
                this.scaleY = ((float) canvas.getHeight() / this.previewHeight);
            }

            Iterator iterator = this.graphics.iterator();
            while (iterator.hasNext()) {
                ((QrScannerGraphicOverlay.Graphic) iterator.next()).draw(canvas);
            }
        }
    }

    public static abstract class Graphic {
        QrScannerGraphicOverlay overlay;

        public Graphic(QrScannerGraphicOverlay overlay) {
            this.overlay = overlay;
        }

        private float toScaledX(float x) {
            return x * this.overlay.scaleX;
        }

        // Mirrors horizontally for the front camera
        public final float translateX(float x) {
            // For the front camera the image is mirrored. With scaleX 2.25 on a 1080-wide view, x
            // = 100 maps to 1080 - 225 = 855.
            if (this.overlay.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return this.overlay.getWidth() - toScaledX(x);
            return toScaledX(x);
        }

        public final float translateY(float y) {
            return y * this.overlay.scaleY;
        }

        public abstract void draw(Canvas canvas);
    }
}
