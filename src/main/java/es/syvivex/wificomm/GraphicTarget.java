package es.syvivex.wificomm;

/**
 * QrTracker adds this graphic to the overlay on each result. id holds the id of the last new item
 * that QrTracker.onNewItem was told of.
 */
abstract class GraphicTarget<T> extends QrScannerGraphicOverlay.Graphic
{
	int id;

	GraphicTarget(QrScannerGraphicOverlay in)
	{
		super(in);
	}

	abstract void deliver(T t);
}
