/*
 * Declares static entry points into the native library SWSI, which the static initializer loads
 * when the class is initialized. Every method here is implemented in native code and exchanges
 * only primitive values and arrays with Java.
 */
package com.valdadex.swsi.core;

public class SWSInative {
	
	public static native int[] processView0(byte[] data, int width, int height, int format);
	public static native int[] processView1GetMinimapBitmap();
	public static native byte[] processView2GetImageToSave();
	public static native void resetScanResult();
	public static native void resetView();

	public static native void setImageFormat(int formatIn);
	
	public static native void initialize();

	public static native byte[] recordScanResults();
	
	public static native void setScanMagnification(int mag);
	
	/**
	 * Takes one frame with its dimensions, format and magnification, and returns an int array
	 * whose layout is set by the native side.
	 */
	public static native int[] detectAffineFromDataIn(
			byte[] data, int width, int height, int format, int mag);

	public static native int[] detectAffineFromScanInfo(int x, int y);

	public static native void zoomConfirmed(int zoom);

	public static native byte[] debugConvertARGBtoYUV(
			int[] data, int width, int height, int format);

	public static native byte[] fillFullViewApply(byte[] info, int width, int height);

	static {
		try {
			System.loadLibrary("SWSI");
		} catch(Exception e)
		{

		}
	}
}
