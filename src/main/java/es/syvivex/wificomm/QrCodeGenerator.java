package es.syvivex.wificomm;

/**
 * Holds only a log tag; the bitmap work is done in QrCodeGenerator$1.
 */
public final class QrCodeGenerator
{
	String tag = "QrcodeGenerator";
}
