/*
 * Declares the operations a scanner core must provide. SWSIInterface holds one implementation and
 * calls each of these methods one for one, and several methods take an SWSI_callBack for reporting
 * results.
 */
package com.valdadex.swsi.core;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.valdadex.swsi.SWSIInterface.SWSI_callBack;

public interface SWSI {
	
	public void showVersion();
	
	public boolean[] SInit(Camera camIn, int cameraID,
			int formatCode, int scanImgWidth, int scanImgHeight);
	
	public void switchMagnification(int magnificationIn);
	
	public void startScanning(SWSI_callBack scanCallBack);
	
	public void pauseByForce(boolean byForce, SWSI_callBack pauseCallBack);
	
	public void startTrackingAndSingleShot(SWSI_callBack trackCallBack);
	
	public void takeShot(SWSI_callBack shotCallBack);
	
	public void resume();

	public void manualRelease();

	public void reset();
	
	public void completeAndRecordResults(SWSI_callBack completeCallBack);
	
	public boolean fillFullViewFromData(SurfaceView viewIn, SWSI_callBack fillFullViewCallBack);
	
	public void resetFilledView();
	
	public void autoCameraTest(SWSI_callBack testDoneCallBack);
	
	/**
	 * The final modifier here does not bind implementers, because parameter modifiers in an
	 * interface method are not part of its contract.
	 */
	public void debugSaveImg(final byte[] imgData, int type);
	
	public void debugFeedback(String info);
	
}
