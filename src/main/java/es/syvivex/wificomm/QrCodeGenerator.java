/*
 * Turns text into a QR code bitmap. BitmapTask encodes the text with ZXing, paints each matrix
 * cell black or white, and hands the finished bitmap to a BitmapCallback.
 */
package es.syvivex.wificomm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Holds only a log tag; the bitmap work is done in BitmapTask.
 */
public final class QrCodeGenerator
{
	String tag = "QrcodeGenerator";

	static final class BitmapTask implements Runnable
	{
		final QrCodeGenerator generator;
		final String text;
		final Point size;
		final BitmapCallback callback;

		BitmapTask(QrCodeGenerator generator, String text, Point size, BitmapCallback callback)
		{
			this.generator = generator;
			this.text = text;
			this.size = size;
			this.callback = callback;
		}

		@Override
		public final void run()
		{
			Writer writer = new QRCodeWriter();
			// Uri.encode percent-escapes the text; its second argument names extra characters to
			// leave unescaped.
			String encodedText = Uri.encode(text,"utf-8");
			// The code is a square half the width of size, so a size.x of 1080 gives a 540 by 540
			// bitmap.
			int bitmapSize = size.x/2;
			BitMatrix matrix = null;

			try
			{
				matrix = writer.encode(encodedText, BarcodeFormat.QR_CODE,bitmapSize,bitmapSize);
			}
			catch (WriterException e)
			{
				e.printStackTrace();
				// No matrix to draw, so no bitmap is made
				return;
			}

			// RGB_565 has no alpha channel, which a two-colour image does not need; pixels are
			// then set one at a time.
			Bitmap bitmap = Bitmap.createBitmap(bitmapSize,bitmapSize, Bitmap.Config.RGB_565);

			int color;
			for (int x = 0;x < bitmapSize;x++)
			{
				for (int y = 0;y < bitmapSize;y++)
				{
					if (matrix.get(x, y))
					{
						color = Color.BLACK;
					}
					else
					{
						color = Color.WHITE;
					}

					bitmap.setPixel(x,y,color);
				}
			}

			if (bitmap != null)
			{
				callback.onBitmapReady(bitmap);
			}
		}
	}
}
