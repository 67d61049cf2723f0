package es.syvivex.wificomm;

/**
 * Forwards each scanned code's string to connectTask and keeps target drawn on the overlay.
 */
public final class QrTracker<T> extends com.google.android.gms.d.e<T>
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
	public final void a(int in)
	{
		target.progress = in;
	}

	@Override
	public final void a(T result)
	{
		// Hand the scanned code on, then draw its graphic on the overlay
		connectTask.success(((com.google.android.gms.d.a.a) result).c_3);

		// graphics is changed only under overlay.lock. postInvalidate lets the redraw be requested
		// from a non-UI thread.
		synchronized (overlay.lock)
		{
			overlay.graphics.add(target);
		}
		overlay.postInvalidate();

		target.deliver(result);
	}

	@Override
	public final void a()
	{
		overlay.removeGraphic(target);
	}

	@Override
	public final void b()
	{
		overlay.removeGraphic(target);
	}

	public interface ConnectTask
	{
		void success(String code);
	}
}
