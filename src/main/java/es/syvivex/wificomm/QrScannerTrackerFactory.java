package es.syvivex.wificomm;

// Creates a QR tracker with its own graphic on the overlay
final class QrScannerTrackerFactory implements com.google.android.gms.d.d.b<com.google.android.gms.d.a.a> {
    private QrScannerGraphicOverlay overlay;
    private QrTracker.ConnectTask listener;

    @Override
    public final com.google.android.gms.d.e a() {
        QrScannerGraphic qrGraphic = new QrScannerGraphic(overlay);
        return new QrTracker<>(overlay, qrGraphic, listener);
    }

    QrScannerTrackerFactory(QrScannerGraphicOverlay overlay, QrTracker.ConnectTask listener) {
        this.listener = listener;
        this.overlay = overlay;
    }
}
