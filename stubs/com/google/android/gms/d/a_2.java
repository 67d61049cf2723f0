// Stand-in for Play services vision's CameraSource with a barcode detector (obfuscated name): runs android.hardware.Camera and hands the QR codes that ZXing finds in its preview frames to one tracker.
package com.google.android.gms.d;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class a_2 {
    public com.google.android.gms.common.a.a c;
    public int b;
    public Camera camera;
    private com.google.android.gms.d.d.b<com.google.android.gms.d.a.a> factory;
    private Runnable opened;
    private e<com.google.android.gms.d.a.a> tracker;
    private boolean seen;
    private int nextId;

    // facing: 0 back, 1 front; opened runs once the camera is open
    public a_2(int facing, com.google.android.gms.d.d.b<com.google.android.gms.d.a.a> factory, Runnable opened) {
        this.b = facing;
        this.factory = factory;
        this.opened = opened;
    }

    public void a(SurfaceHolder holder) throws IOException {
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == b) {
                id = i;
                break;
            }
        }
        camera = Camera.open(id);
        Camera.Size size = camera.getParameters().getPreviewSize();
        c = new com.google.android.gms.common.a.a(size.width, size.height);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                detect(data);
            }
        });
        camera.startPreview();
        if (opened != null) {
            opened.run();
        }
    }

    // Stops and releases the camera; the tracker is done
    public void a() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (tracker != null) {
            tracker.b();
            tracker = null;
        }
        seen = false;
    }

    // Decodes an NV21 frame: its first width * height bytes are the luminance
    private void detect(byte[] data) {
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, c.a, c.b, 0, 0, c.a, c.b, false))));
        } catch (ReaderException e) {
            if (seen) {
                tracker.a();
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
        if (tracker == null) {
            tracker = factory.a();
            tracker.a(nextId++);
        }
        seen = true;
        tracker.a(new com.google.android.gms.d.a.a(result.getText(), box));
    }
}
