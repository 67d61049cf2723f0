/*
 * Draws a detected barcode's bounding box and raw value on the scanner overlay in one of three
 * rotating colours. deliver may be called from the detector's thread; it stores the barcode and
 * asks the overlay to redraw. draw then reads that latest value when the overlay paints.
 */
package es.syvivex.wificomm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

// Draws the box and value of a detected barcode on the overlay
final class QrScannerGraphic extends GraphicTarget {
    private static final int[] COLOR_CHOICES = {Color.BLUE, Color.CYAN, Color.GREEN};
    /**
     * Shared by all instances and advanced before use, so the first graphic gets CYAN, then GREEN,
     * then BLUE, and so on.
     */
    private static int colorIndex = 0;
    /**
     * Marked volatile so that a barcode stored by deliver on another thread is seen by draw.
     */
    private volatile Barcode barcode;
    private Paint boxPaint;
    private Paint textPaint;

    @Override
    final void deliver(Object item) {
        this.barcode = (Barcode) item;
        this.overlay.postInvalidate();
    }

    // constructor
    QrScannerGraphic(QrScannerGraphicOverlay overlay) {
        super(overlay);
        QrScannerGraphic.colorIndex = (QrScannerGraphic.colorIndex + 1) % QrScannerGraphic.COLOR_CHOICES.length;
        int color = QrScannerGraphic.COLOR_CHOICES[QrScannerGraphic.colorIndex];
        this.boxPaint = new Paint();
        this.boxPaint.setColor(color);
        this.boxPaint.setStyle(Paint.Style.STROKE);
        this.boxPaint.setStrokeWidth(4);
        this.textPaint = new Paint();
        this.textPaint.setColor(color);
        this.textPaint.setTextSize(36);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Read once into a local, so the box and text come from the same barcode even if deliver
        // runs meanwhile.
        Barcode barcode = this.barcode;
        if (barcode != null) {
            RectF rectF = new RectF(barcode.getBoundingBox());
            // Detector coordinates are mapped to overlay coordinates with the inherited translateX
            // and translateY.
            rectF.left = translateX(rectF.left);
            rectF.top = translateY(rectF.top);
            rectF.right = translateX(rectF.right);
            rectF.bottom = translateY(rectF.bottom);
            canvas.drawRect(rectF, this.boxPaint);
            // The text baseline is the bottom-left corner of the box.
            canvas.drawText(barcode.rawValue, rectF.left, rectF.bottom, this.textPaint);
        }
    }
}
