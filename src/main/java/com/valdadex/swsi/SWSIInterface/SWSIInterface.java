/*
 * Gives callers a static entry point to one shared SWSI implementation. Each public method
 * forwards its arguments unchanged to the single SWSI_core instance and returns that method's
 * result, so every caller works on the same scanner state. Results are reported through the
 * SWSI_callBack objects that callers pass in. The facade itself enforces no order of calls.
 */
package com.valdadex.swsi.SWSIInterface;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.valdadex.swsi.core.SWSI;
import com.valdadex.swsi.core.SWSI_core;

public class SWSIInterface {

	/**
	 * Created once when the class loads and shared by all static methods, so replacing it would
	 * switch the implementation for every caller.
	 */
	static SWSI swsiCore = new SWSI_core();
	
	public static void showVersion()
	{
		swsiCore.showVersion();
	}
	
	public static boolean[] SInit(Camera camIn, int cameraID,
			int formatCode, int scanImgWidth, int scanImgHeight)
	{
		// Returns the core's array as is; the meaning of each element is defined by the core.
		return swsiCore.SInit(camIn, cameraID,
				formatCode, scanImgWidth, scanImgHeight);
	}
	
	//switch to different magnification.
	public static void switchMagnification(int magnificationIn)
	{
		swsiCore.switchMagnification(magnificationIn);
	}
	
	public static void startScanning(SWSI_callBack scanCallBack)
	{
		swsiCore.startScanning(scanCallBack);
	}
	
	public static void pauseByForce(boolean byForce, SWSI_callBack pauseCallBack)
	{
		swsiCore.pauseByForce(byForce, pauseCallBack);
	}
	
	public static void startTrackingAndSingleShot(SWSI_callBack trackCallBack)
	{
		swsiCore.startTrackingAndSingleShot(trackCallBack);
	}
	
	public static void takeShot(SWSI_callBack shotCallBack)
	{
		swsiCore.takeShot(shotCallBack);
	}
	
	public static void resume()
	{
		swsiCore.resume();
	}
	
	public static void manualRelease()
	{
		swsiCore.manualRelease();
	}
	
	public static void reset()
	{
		swsiCore.reset();
	}
	
	public static void completeAndRecordResults(SWSI_callBack completeCallBack)
	{
		swsiCore.completeAndRecordResults(completeCallBack);
	}
	
	public static boolean fillFullViewFromData(SurfaceView viewIn, SWSI_callBack fillFullViewCallBack)
	{
		return swsiCore.fillFullViewFromData(viewIn, fillFullViewCallBack);
	}
	
	public static void resetView()
	{
		// Forwards under a different name: the facade's resetView maps to the core's
		// resetFilledView.
		swsiCore.resetFilledView();
	}
	
	public static void autoCameraTest(SWSI_callBack testDoneCallBack)
	{
		swsiCore.autoCameraTest(testDoneCallBack);
	}

    public static void debugSaveImg(byte[] imgData, int type)
	{
		swsiCore.debugSaveImg(imgData,type);
	}
	
	public static void debugFeedback(String content)
	{
		swsiCore.debugFeedback(content);
	}
}
