/*
 * Follows one detected QR code. Each update passes the code's raw value to a ConnectTask and shows
 * the target graphic on the overlay; the graphic is removed when the code goes missing or tracking
 * ends.
 */
package es.syvivex.wificomm;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public final class QrTracker<T> extends Tracker<T>
{
	private QrScannerGraphicOverlay overlay;
	private GraphicTarget<T> target;
	private ConnectTask connectTask;

	QrTracker(QrScannerGraphicOverlay in,
	          GraphicTarget<T> inTarget,
	          ConnectTask task)
	{
		overlay = in;
		target = inTarget;
		connectTask = task;
	}

	@Override
	public final void onNewItem(int in)
	{
		target.id = in;
	}

	/**
	 * T must be a Barcode at runtime, or the cast throws ClassCastException.
	 */
	@Override
	public final void onUpdate(T result)
	{
		// Hand the scanned code on, then draw its graphic on the overlay
		connectTask.success(((Barcode) result).rawValue);

		// The overlay's graphics list is changed only under its lock; postInvalidate then asks for
		// a redraw from any thread.
		synchronized (overlay.lock)
		{
			overlay.graphics.add(target);
		}
		overlay.postInvalidate();

		target.deliver(result);
	}

	@Override
	public final void onMissing()
	{
		overlay.removeGraphic(target);
	}

	@Override
	public final void onDone()
	{
		overlay.removeGraphic(target);
	}

	public interface ConnectTask
	{
		void success(String code);
	}
}
