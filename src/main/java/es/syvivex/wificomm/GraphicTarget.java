package es.syvivex.wificomm;

/**
 * QrTracker adds this graphic to the overlay on each result. progress holds the last int passed to
 * QrTracker.a(int).
 */
abstract class GraphicTarget<T> extends QrScannerGraphicOverlay.Graphic
{
	int progress;

	GraphicTarget(QrScannerGraphicOverlay in)
	{
		super(in);
	}

	abstract void deliver(T t);
}
