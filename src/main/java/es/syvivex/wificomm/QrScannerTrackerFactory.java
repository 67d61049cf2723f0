/*
 * Builds a QrTracker for each barcode the MultiProcessor starts tracking, each with its own new
 * QrScannerGraphic on the shared overlay and all sharing one ConnectTask listener.
 */
package es.syvivex.wificomm;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

// Creates a QR tracker with its own graphic on the overlay
final class QrScannerTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private QrScannerGraphicOverlay overlay;
    private QrTracker.ConnectTask listener;

    @Override
    public final Tracker create() {
        // Creating a new graphic per tracker also advances the shared colour index.
        QrScannerGraphic qrGraphic = new QrScannerGraphic(overlay);
        return new QrTracker<>(overlay, qrGraphic, listener);
    }

    QrScannerTrackerFactory(QrScannerGraphicOverlay overlay, QrTracker.ConnectTask listener) {
        this.listener = listener;
        this.overlay = overlay;
    }
}
