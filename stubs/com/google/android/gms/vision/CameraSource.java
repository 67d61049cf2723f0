// Stand-in for Play services vision's CameraSource with a barcode detector: runs android.hardware.Camera and hands the QR codes that ZXing finds in its preview frames to one tracker.
package com.google.android.gms.vision;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class CameraSource {
    private Size previewSize;
    private int facing;
    public Camera camera;
    private MultiProcessor.Factory<Barcode> factory;
    private Runnable opened;
    private Tracker<Barcode> tracker;
    private boolean seen;
    private int nextId;

    // facing: Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT; opened runs once the camera is open
    public CameraSource(int facing, MultiProcessor.Factory<Barcode> factory, Runnable opened) {
        this.facing = facing;
        this.factory = factory;
        this.opened = opened;
    }

    public void start(SurfaceHolder holder) throws IOException {
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Where no camera has that facing, this stub opens camera 0 rather than failing as the
        // library does.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        camera = Camera.open(id);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = new Size(size.width, size.height);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                // The library decodes frames on its own thread; this stub decodes each one inside
                // the preview callback.
                detect(data);
            }
        });
        camera.startPreview();
        if (opened != null) {
            opened.run();
        }
    }

    // Stops and releases the camera; the tracker is done
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (tracker != null) {
            tracker.onDone();
            tracker = null;
        }
        seen = false;
    }

    // Decodes an NV21 frame: its first width * height bytes are the luminance
    private void detect(byte[] data) {
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, previewSize.getWidth(), previewSize.getHeight(), 0, 0,
                    previewSize.getWidth(), previewSize.getHeight(), false))));
        } catch (ReaderException e) {
            if (seen) {
                tracker.onMissing();
                seen = false;
            }
            return;
        }
        Rect box = null;
        for (ResultPoint point : result.getResultPoints()) {
            if (box == null) {
                box = new Rect((int) point.getX(), (int) point.getY(), (int) point.getX(), (int) point.getY());
            } else {
                box.union((int) point.getX(), (int) point.getY());
            }
        }
        // The library's MultiProcessor makes a tracker per item; this stub keeps one tracker, so a
        // different code updates the same id.
        if (tracker == null) {
            tracker = factory.create();
            tracker.onNewItem(nextId++);
        }
        seen = true;
        tracker.onUpdate(new Barcode(result.getText(), box));
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }
}
