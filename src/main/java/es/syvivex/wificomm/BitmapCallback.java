package es.syvivex.wificomm;

import android.graphics.Bitmap;

/**
 * QrCodeGenerator.BitmapTask calls this on the thread that runs it, once the bitmap is filled.
 */
public interface BitmapCallback
{
	void onBitmapReady(Bitmap result);
}
