package com.valdadex.scvAndroid;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.SurfaceView;

public interface SCVAndroid {
	/**
	 * Once called, saving stays off for the rest of this object's life, because nothing here turns
	 * it back on.
	 */
	void forbitSaving();
	boolean configCameraSizeFormat(Camera.Parameters paraIn, int formatCode, int scanImgWidth, int scanImgHeight);
	void configCameraSpeed(Camera.Parameters paraIn, boolean fastMode);
	byte[] compressNV21Img(byte[] yuvImgIn, int w, int h);
	void saveYUVImgToOutput(byte[] bytes, int w, int h, int imgFormat);
	void backupAndSetViewTBLRBound(SurfaceView viewIn, int top, int bot, int left, int right);
	void restoreView();
	
	camParaRecord copyPara(Camera.Parameters paraIn);
	void pastePara(camParaRecord paraRecord, Camera.Parameters paraToChange);
	void pastePara(camParaRecord paraRecord, Camera cam);
	void cameraImageDataValidityTest(Camera cam, SCVAndroidCallBack completeCallBack);
	void saveDataToOutput(String filename, byte[] bs);
	void feedback(String content);

	String debug_getCameraSetting(Camera cameraIn);
	String debug_getTestVideoFileName(int i);

	
	public static interface SCVAndroidCallBack{
/*
 * Parameter: 
 * 	boolReturn[0]: if the function success (if the successful)
 *  formatSetup[]: format information of image getting from which camera
 *  returnFloat[]: place for other-typed information
 *  returnBytes[]: place for other-typed information
 */
		void callBack(boolean[] boolReturn, int[] formatSetup, float[] returnFloat, byte[] returnBytes);
	}
	
	/**
	 * A snapshot of camera settings taken by copyPara and written back by pastePara.
	 */
	public class camParaRecord{
		//Record the parameters which metter to the "standard control"
		Size camSize;
		int imgFormat;
		String focusMode;
		
		/**
		 * whiteBalance is filled only when wbLocked is true, and exposureComp only when
		 * exposureLocked is true; otherwise they keep null and 0.
		 */
		boolean wbLocked;
		String whiteBalance;
		
		boolean exposureLocked;
		int exposureComp;
		
		/**
		 * Holds min then max, in the camera's frames-per-second times 1000 units.
		 */
		int[] previewFrameRateRange = new int[2];
			
	}
	
	class myYUVImage{
		public byte[] data;
		public int format;
		public int width;
		public int height;
	}
}
