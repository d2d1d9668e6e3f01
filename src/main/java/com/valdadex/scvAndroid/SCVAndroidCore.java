/*
 * Configures an Android camera's picture size, format, focus, exposure and white-balance locks and
 * preview frame rate, saves image bytes to a folder on external storage, and probes which raw
 * pixel format and picture sizes the camera really delivers. The probe is an asynchronous chain:
 * cameraImageDataValidityTest picks a format and candidate sizes, camDataTestNextReso sets one
 * size and takes a picture, the picture callback restarts the preview and hands the bytes to
 * camDataTestCore, which checks their length and calls camDataTestNextReso again until every
 * candidate is done. Progress lives in the camDataTest fields and formatSetup, so a second probe
 * started before the first ends would overwrite them. copyPara and pastePara snapshot and reapply
 * camera settings, while backupAndSetViewTBLRBound and restoreView save and put back a view's
 * bounds.
 */
package com.valdadex.scvAndroid;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SCVAndroidCore implements SCVAndroid{

	final static String LOG_TAG = "SKERNEL";
	final static boolean devMode = true;

	/**
	 * Set by backupAndSetViewTBLRBound and read by restoreView.
	 */
	SurfaceView viewChanged;
	/**
	 * Short-side thresholds in pixels for the size pickers: the preferred band runs from 1500 up
	 * to 2000, and 1000 is the floor for any candidate.
	 */
	final int MIN_DIM_SIZE_PREFER = 1500;
	final int MIN_DIM_SIZE_High = 2000;
	final int MIN_DIM_SIZE_Low = 1000;
	/**
	 * Preview fps values from Camera.Parameters are scaled by 1000, so this marks 10 fps as the
	 * split used in configCameraSpeed.
	 */
	final int MAX_FRAME_RATE = 10000;
	/**
	 * Quality set on the camera when it shoots JPEG; JPEG_QUALITY_OUT is used instead when
	 * compressNV21Img encodes.
	 */
	final int JPEG_QUALITY_RAW = 100;
	final int JPEG_QUALITY_OUT = 85;
	boolean flagForbidSaving = false;
	/**
	 * Original view bounds in the order top, bottom, left, right.
	 */
	int[] viewChangedRawTBLR = new int[4];
	Camera camCp = null;
	/**
	 * Probe result handed to the callback: picture format, width, height; -1 until a probe fills
	 * it.
	 */
	int[] formatSetup = new int[]{-1, -1, -1};
	/**
	 * Starts the running minimum in the size searches, so the first fitting size below it replaces
	 * it.
	 */
	final int MAX_DIM_POSSIBLE = 65535;
	/**
	 * Preference order for getOptimalImageFormat: the first entry the camera also lists wins.
	 */
	final int[] IMG_FORMATS = new int[]{ImageFormat.NV21, ImageFormat.NV16, ImageFormat.JPEG};
	/**
	 * Consecutive length matches a size needs before camDataTestCore accepts it.
	 */
	final int camDataTestRetrialPassCount = 3;
	Handler handler = new Handler();
	/**
	 * Multiplier and divisor that turn width times height into the expected raw byte length.
	 */
	int[] imgDataSizeMulDiv = new int[2];		
	
	Runnable viewExpandAnimation =new Runnable(){
	       @Override
	       public void run() {
	    	   viewChanged.setTop(viewChanged.getTop() -10);
	    	   viewChanged.setBottom(viewChanged.getBottom() +10);
	    	   handler.postDelayed(this, 100);
	       }
	};
	
	String outputPath;
	String videoTestPath;

	/**
	 * Prepares two folders under DCIM on external storage; mkdir creates only the last level, so
	 * DCIM must already exist.
	 */
	public SCVAndroidCore(){
        //-------------------------------------------------------------------
		//File output
		outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/test/";		
		File outputDir = new File(outputPath);
		if(!outputDir.exists()) {
			outputDir.mkdir();
		}
		else{
	        // An existing output folder is emptied so each run starts with no old files; listFiles
	        // returns null when the folder cannot be listed, hence the check.
	        File[] existingImgs;
	        existingImgs = outputDir.listFiles();
	        if(existingImgs != null){
		        for(int i = 0 ; i < existingImgs.length; i ++){
		        	existingImgs[i].delete();
		        }
	        }

		}
		
		videoTestPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/videoTest/";		
		outputDir = new File(videoTestPath);
		if(!outputDir.exists()) {
			outputDir.mkdir();
		}
	}
	
	public void forbitSaving(){
		// Nothing resets this flag, so saving stays off for the rest of this instance's life.
		flagForbidSaving = true;
	}
	
	/**
	 * If format, width or height is zero or negative, falls back to JPEG at quality 100 with a
	 * size from getOptimalSize and returns false; otherwise applies the given format and size as
	 * is and returns true. Only the Parameters object changes until the caller passes it to
	 * Camera.setParameters.
	 */
	public boolean configCameraSizeFormat(Camera.Parameters paraIn, int formatCode, int scanImgWidth, int scanImgHeight){
		boolean returnBoolean = true;
		if(formatCode <=0 || scanImgWidth <=0 || scanImgHeight <= 0){
			List<Size> allSupportedSize = paraIn.getSupportedPictureSizes();
			Size previewSize = paraIn.getPreviewSize();
			Size optimalImgSize = getOptimalSize(allSupportedSize, previewSize);
			paraIn.setPictureSize(optimalImgSize.width, optimalImgSize.height);
			paraIn.setPictureFormat(ImageFormat.JPEG);
			paraIn.setJpegQuality(JPEG_QUALITY_RAW);
			returnBoolean = false;
		}
		else{				
			paraIn.setPictureFormat(formatCode);
			paraIn.setPictureSize(scanImgWidth, scanImgHeight);
		}
		
		return returnBoolean;
	}
	
	/**
	 * Focus is chosen in the order fixed, auto, infinity and left unchanged when none is listed;
	 * fastMode also locks auto exposure and auto white balance where supported.
	 */
	public void configCameraSpeed(Camera.Parameters paraIn, boolean fastMode){
		//---------------------------------------------------------------------------
		//Focus
		List<String> focusModes = paraIn.getSupportedFocusModes();
		if(focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)){
			paraIn.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		}
		else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
			paraIn.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)){
			paraIn.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
		}
		
		//---------------------------------------------------------------------------
		//Exposure
		if(paraIn.isAutoExposureLockSupported() && fastMode){
			paraIn.setAutoExposureLock(true);
		}
		//---------------------------------------------------------------------------
		//White balance
		if(paraIn.isAutoWhiteBalanceLockSupported() && fastMode){
			paraIn.setAutoWhiteBalanceLock(true);
		}
		//---------------------------------------------------------------------------
		//Frame rate
		List<int[]> fpsRange = paraIn.getSupportedPreviewFpsRange();
		// Starts from the first range, then scans the rest: below 10000 a higher maximum replaces
		// the current one, at or above it a lower maximum does, so the outcome can depend on list
		// order. Example: [30000,30000] then [15000,15000] ends at 15000; [15000,15000] then
		// [7000,7000] keeps 15000 because 7000 is not above 15000.
		int currentMaxFPS = fpsRange.get(0)[1];
		paraIn.setPreviewFpsRange(fpsRange.get(0)[0], fpsRange.get(0)[1]);

		for(int i = 1; i< fpsRange.size(); i ++){
			int newMin = fpsRange.get(i)[0];
			int newMax = fpsRange.get(i)[1];
			if(newMax < MAX_FRAME_RATE){
				if(newMax > currentMaxFPS){
					currentMaxFPS = newMax;
					paraIn.setPreviewFpsRange(newMin, newMax);
				}
			}
			else{
				if(currentMaxFPS > newMax){
					currentMaxFPS = newMax;
					paraIn.setPreviewFpsRange(newMin, newMax);
				}						
			}
		}
			
	}
	
	public byte[] compressNV21Img(byte[] yuvImgIn, int widthIn, int heightIn){
		// Null strides make YuvImage derive row strides from the width and format; the whole frame
		// is encoded at quality 85.
		YuvImage image = new YuvImage(yuvImgIn, ImageFormat.NV21, widthIn, heightIn, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  

		image.compressToJpeg(new Rect(0, 0, widthIn, heightIn), JPEG_QUALITY_OUT, baos);  

		return baos.toByteArray();		
	}
	
	/**
	 * Writes the bytes to that name in the output folder, replacing any file of the same name;
	 * failures are only logged, not thrown.
	 */
	public void saveDataToOutput(String filename, byte[] data)
	{
		if(!flagForbidSaving){
		    File pictureFile = new File(outputPath + filename);

		    // try-with-resources closes the stream even when write fails.
		    try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
		        fos.write(data);
		        feedback(outputPath + filename + " saved!");
		    } catch (FileNotFoundException e) {
		    	Log.d(LOG_TAG, "File not found: " + e.getMessage());
		    } catch (IOException e) {
		    	Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
		    }  		
		}		    
		       
	}
	
	public void saveYUVImgToOutput(byte[] data, int width, int height, int imgFormatCode){
		// Example: 640x480 NV21 gives w640_h480.nv21; formats other than NV16 and NV21 get the
		// extension undefined.
		String filename = "w" + width + "_h" + height + "." +  translateFormatToString(imgFormatCode);
		if(!flagForbidSaving){
		    saveDataToOutput(filename, data);
		}
	}

	/**
	 * A second call before restoreView overwrites the saved bounds with the already changed ones,
	 * so the first originals are lost.
	 */
	public void backupAndSetViewTBLRBound(SurfaceView viewToChange, int topViewBound, int botViewBound,
			int leftViewBound, int rightViewBound){
		
		viewChangedRawTBLR[0] = viewToChange.getTop();
		viewChangedRawTBLR[1] = viewToChange.getBottom();
		viewChangedRawTBLR[2] = viewToChange.getLeft();
		viewChangedRawTBLR[3] = viewToChange.getRight();

		viewToChange.setTop(topViewBound);
		viewToChange.setBottom(botViewBound);
		viewToChange.setLeft(leftViewBound);
		viewToChange.setRight(rightViewBound);

		viewChanged = viewToChange;

	}
	
	/**
	 * Does nothing until backupAndSetViewTBLRBound has run (MedicalNewActivity resets the view
	 * after every new record, filled or not).
	 */
	public void restoreView(){
		if(viewChanged == null)
			return;
    	// Bounds are written back in the same top, bottom, left, right order they were saved in.
    	viewChanged.setTop(viewChangedRawTBLR[0]);
    	viewChanged.setBottom(viewChangedRawTBLR[1]);
		viewChanged.setLeft(viewChangedRawTBLR[2]);
    	viewChanged.setRight(viewChangedRawTBLR[3]);

	}
	
	/**
	 * Snapshots the settings pastePara compares; white balance and exposure compensation are read
	 * only when their lock is on, otherwise they stay null and 0.
	 */
	public camParaRecord copyPara(Parameters paraIn){
		camParaRecord camParaRecOut = new camParaRecord();
		camParaRecOut.camSize = paraIn.getPictureSize();
		camParaRecOut.imgFormat = paraIn.getPictureFormat();
		camParaRecOut.focusMode = paraIn.getFocusMode();
		camParaRecOut.wbLocked = paraIn.getAutoWhiteBalanceLock();
		if(camParaRecOut.wbLocked){
			camParaRecOut.whiteBalance = paraIn.getWhiteBalance();
		}
		camParaRecOut.exposureLocked = paraIn.getAutoExposureLock();
		if(camParaRecOut.exposureLocked){
			camParaRecOut.exposureComp = paraIn.getExposureCompensation();
		}
		paraIn.getPreviewFpsRange(camParaRecOut.previewFrameRateRange);
		
		return camParaRecOut;
	}

	/**
	 * Sets only fields that differ from the record. An unlocked record carries exposureComp 0, so
	 * compensation goes back to 0 in that case; JPEG quality is forced to 100 only when the format
	 * switches to JPEG.
	 */
	public void pastePara(camParaRecord paraRecord, Parameters paraToChange){
		if(!paraToChange.getPictureSize().equals(paraRecord.camSize)){
			paraToChange.setPictureSize(paraRecord.camSize.width, paraRecord.camSize.height);
		}
		if(paraToChange.getPictureFormat() != (paraRecord.imgFormat)){
			paraToChange.setPictureFormat(paraRecord.imgFormat);
			if(paraRecord.imgFormat == (ImageFormat.JPEG)){
				paraToChange.setJpegQuality(JPEG_QUALITY_RAW);
			}
		}
		if(!paraToChange.getFocusMode().equals(paraRecord.focusMode)){
			paraToChange.setFocusMode(paraRecord.focusMode);
		}
		if(paraToChange.getAutoWhiteBalanceLock() != (paraRecord.wbLocked)){
			paraToChange.setAutoWhiteBalanceLock(paraRecord.wbLocked);
			// White balance is reapplied only when the lock state changes to locked; if both sides
			// are already locked, the recorded value is not compared.
			if(paraRecord.wbLocked){
				paraToChange.setWhiteBalance(paraRecord.whiteBalance);
			}
		}
		if(paraToChange.getAutoExposureLock() != (paraRecord.exposureLocked)){
			paraToChange.setAutoExposureLock(paraRecord.exposureLocked);
		}
		if(paraToChange.getExposureCompensation() != (paraRecord.exposureComp)){
			paraToChange.setExposureCompensation(paraRecord.exposureComp);
		}
		int[] rawPreviewFPSRange = new int[2];
		paraToChange.getPreviewFpsRange(rawPreviewFPSRange);
		if(rawPreviewFPSRange[0] != paraRecord.previewFrameRateRange[0]
		|| rawPreviewFPSRange[1] != paraRecord.previewFrameRateRange[1]){
			paraToChange.setPreviewFpsRange(paraRecord.previewFrameRateRange[0], paraRecord.previewFrameRateRange[1]);
		}
	}

	/**
	 * Edits to a Parameters copy take effect only through setParameters, so the patched copy is
	 * written back.
	 */
	public void pastePara(camParaRecord paraRecord, Camera camIn){
		Parameters paraToChange = camIn.getParameters();
		pastePara(paraRecord, paraToChange);
		camIn.setParameters(paraToChange);
	}

	
	public String debug_getCameraSetting(Camera camIn){
		// flatten returns every parameter as one semicolon-separated key=value string.
		return camIn.getParameters().flatten();
	}
	
	public String debug_getTestVideoFileName(int videoIdx){
		// Example: index 3 gives 03.mp4 in the video test folder; null is returned when that file
		// does not exist.
		String filenameOut = videoTestPath + String.format("%02d.mp4", videoIdx); 
		File targetFile = new File(filenameOut);
		if(!targetFile.exists()){
			filenameOut = null;
		}
		return filenameOut;
	}



	//-----------------------------------------------------
	//Non interface part now

	private String translateFormatToString(int mFormat){
		// JPEG and any other format fall through to undefined.
		String output = "undefined";
		if(mFormat == ImageFormat.NV16){
			output = "nv16";
		}
		else if(mFormat == ImageFormat.NV21){
			output = "nv21";
		}
		
		return output;
	}
		
	/**
	 * Searches sizes whose height/width ratio matches the preview's: first a short side in [1500,
	 * 2000), then at least 1000, then at least 2000, and finally getDefaultSize, which ignores
	 * ratio. Example: a 640x480 preview gives 0.75, so 2048x1536 fits the first band.
	 */
	private Size getOptimalSize(List<Size> allSizes, Size previewSize){
	    Size[] sizes = new Size[]{
	    		null, null, null
	    };
	    
		float hToWRatio = (float)previewSize.height / (float)previewSize.width;

	    sizes[0] = getSizeWithAspectRatioAboveSize(hToWRatio, MIN_DIM_SIZE_PREFER, MIN_DIM_SIZE_High, allSizes);
	    
	    if(sizes[0] == null){
	    	sizes[0] = getSizeWithAspectRatioAboveSize(hToWRatio, MIN_DIM_SIZE_Low, MAX_DIM_POSSIBLE, allSizes);
	    	if(sizes[0] == null){
	    		sizes[0] = getSizeWithAspectRatioAboveSize(hToWRatio, MIN_DIM_SIZE_High, MAX_DIM_POSSIBLE, allSizes);
	    		if(sizes[0] == null){
	    			sizes[0] = getDefaultSize(allSizes);
	    		}
	    	}
	    }
	    
	    return sizes[0];
	}
	
	private Size getSizeWithAspectRatioAboveSize(float h2wRatio, int minSize, int maxSize, List<Size> allSizes){
		
		int thisH, thisW;
		int optMatchRatioIdx = - 1;
		int minimumH = MAX_DIM_POSSIBLE;
		int minimumW = MAX_DIM_POSSIBLE;
		for(int i = 0; i< allSizes.size(); i ++){
			
			thisH = allSizes.get(i).height;
			thisW = allSizes.get(i).width;

			// Ratios must agree within 0.0001, e.g. 1080/1920 and 720/1280 both give 0.5625; a
			// portrait size does not match a landscape preview.
			if(Math.abs((float)thisH / (float)thisW - h2wRatio) < 0.0001){
				int shortSide;
				if(thisW > thisH){
					shortSide = thisH;
				}
				else{
					shortSide = thisW;
				}
				// A size replaces the pick only when both width and height are strictly smaller,
				// so the smallest fitting size is kept and ties keep the earlier one.
				if(shortSide >= minSize &&
						shortSide < maxSize &&
						 thisW < minimumW &&
						 thisH < minimumH){
					minimumW = thisW;
					minimumH = thisH;
					optMatchRatioIdx = i;
				}
			}
		}

		Size returnS;
		if(optMatchRatioIdx == -1){
			// Null tells getOptimalSize to try the next band.
			returnS = null;
		}
		else{
			returnS = allSizes.get(optMatchRatioIdx);
		}
		
		return returnS;
		
	}
	
	/**
	 * Picks the smallest size with both sides above 1000; if none qualifies, the first listed size
	 * is returned. With <=, a later equal size wins.
	 */
	private Size getDefaultSize(List<Size> allSizes){
		
		int thisH, thisW;
		int minimumH = MAX_DIM_POSSIBLE;
		int minimumW = MAX_DIM_POSSIBLE;
		int optIdx = 0;
		for(int i = 0; i< allSizes.size(); i ++){
			
			thisH = allSizes.get(i).height;
			thisW = allSizes.get(i).width;

			if(thisH > MIN_DIM_SIZE_Low && thisW > MIN_DIM_SIZE_Low && 
				thisW <= minimumW &&
				thisH <=  minimumH){
				minimumW = thisW;
				minimumH = thisH;
				optIdx = i;
			}
		}

		return allSizes.get(optIdx);
		
	}
	
	/**
	 * NV21 beats NV16, which beats JPEG; -1 when the camera lists none of them.
	 */
	public int getOptimalImageFormat(List<Integer> allFormats){
		int back = -1;

		for(int i = 0; i < IMG_FORMATS.length; i ++){
			for(int j = 0; j < allFormats.size(); j ++){
				if(IMG_FORMATS[i] == (allFormats.get(j))){
					return IMG_FORMATS[i];
				}					
			}
		}
		
		return back;
	}
	
	/**
	 * Expected bytes per pixel as a fraction: NV16 is 2/1, and every other format is 3/2, as for
	 * 12-bit NV21. Example: 1920x1080 NV21 gives 1920*1080*3/2 = 3110400 bytes.
	 */
	public void setImgSizeMulDivPara(int imageFormatIn){
		if(imageFormatIn == ImageFormat.NV16){
			imgDataSizeMulDiv[0] = 2;
			imgDataSizeMulDiv[1] = 1;
		}		
		else{
			imgDataSizeMulDiv[0] = 3;
			imgDataSizeMulDiv[1] = 2;			
		}
	}
	
	/**
	 * Reads the field camDataTestValidSizes, the same list its only caller passes. Example:
	 * 1280x960, 2048x1536, 1600x1200: the first pass ends on index 2, then 1280 is skipped as not
	 * preferred and 2048 as wider, so 1600x1200 is returned.
	 */
	private Size getOptSize(ArrayList<Size> allSizes){
		int minSizeIdx = -1;
		//First pass, take the last size wider and taller than the preferred minimum
		for(int i = 0; i< camDataTestValidSizes.size(); i ++){
			
			int thisW = camDataTestValidSizes.get(i).width;
			int thisH = camDataTestValidSizes.get(i).height;

			if(thisW > MIN_DIM_SIZE_PREFER && thisH > MIN_DIM_SIZE_PREFER ){
				minSizeIdx = i ;
			}
		}
		boolean preferredFound = minSizeIdx != -1;
		// With no preferred size, index 0 seeds the second pass, which then takes the narrowest of
		// all.
		if(minSizeIdx == -1){
			minSizeIdx = 0;
		}
		
		//Then pick the narrowest valid size, among the preferred ones if the first pass found any
		for(int i = 0; i < camDataTestValidSizes.size(); i++){
			Size thisSize = camDataTestValidSizes.get(i);
			if(thisSize.width < camDataTestValidSizes.get(minSizeIdx).width && (!preferredFound
					|| thisSize.width > MIN_DIM_SIZE_PREFER && thisSize.height > MIN_DIM_SIZE_PREFER)){
				minSizeIdx = i;
			}
		}
		return camDataTestValidSizes.get(minSizeIdx);
	}

	/**
	 * Scales size0's height to size1's width and accepts a gap under 2 pixels. Example: 1920x1080
	 * against 1280x720 gives 1080/1920*1280 = 720, a match.
	 */
	private boolean sameAspectRatio(Size size0, Size size1){
		float scaledHeight0 = (float) size0.height / (float) size0.width * (float) size1.width;
		float height1 = size1.height;
		return (Math.abs(scaledHeight0-height1) < 2);
	}
	
	/**
	 * Returns before the probe ends; the callback fires later from the picture chain, or at once
	 * when only JPEG applies or no size fits. boolReturn[0] is true only when a raw size passed;
	 * otherwise formatSetup[0] is JPEG and the width and height come from getOptimalSize.
	 */
	public void cameraImageDataValidityTest(Camera camIn, SCVAndroidCallBack completeCallBack){
		camDataTestCompleteCallBack = completeCallBack;
		camDataTestCamera = camIn;
		Parameters camPara = camDataTestCamera.getParameters();
		
//-------------------------------------------------------------------------------
		//Get a format supported by both camera and function.
		camDataTestFormat = getOptimalImageFormat(camPara.getSupportedPictureFormats());
		Size optimalImgSize = getOptimalSize(camPara.getSupportedPictureSizes(), camPara.getPreviewSize());
		
		formatSetup[0] = camDataTestFormat;
		formatSetup[1] = optimalImgSize.width;
		formatSetup[2] = optimalImgSize.height;
		boolean[] boolReturn = new boolean[1];
		if(camDataTestFormat != ImageFormat.JPEG){
//-------------------------------------------------------------------------------
			//Prepare
			//Set the copy format to camera parameter.
			camPara.setPictureFormat(camDataTestFormat);
			// The format is set once before any shot; the size is set per candidate in
			// camDataTestNextReso.
			camDataTestCamera.setParameters(camPara);
			setImgSizeMulDivPara(camDataTestFormat);
			feedback("Has pixel data format " + translateFormatToString(camDataTestFormat));
			camDataTestPotentialSizes = new ArrayList<Size>();
			List<Size> allPictureSizes = camPara.getSupportedPictureSizes();
			Size previewSize = camPara.getPreviewSize();
			// Candidates need both sides above 1000 and the preview's aspect ratio within
			// sameAspectRatio's 2-pixel tolerance.
			for(int i = 0; i < allPictureSizes.size(); i++){
				Size thisSize = allPictureSizes.get(i);
				if(thisSize.width > MIN_DIM_SIZE_Low && 
						thisSize.height > MIN_DIM_SIZE_Low &&
						sameAspectRatio(thisSize, previewSize)
						){
					camDataTestPotentialSizes.add(thisSize);
				}
			}
			
			if(camDataTestPotentialSizes.size() == 0){
				feedback("No picture size match preview size aspect ratio");
				feedback("Unexpected zoom may happen");
				formatSetup[0] = ImageFormat.JPEG;
				feedback("Kernel W" + formatSetup[1] + ", H" + formatSetup[2]);
				camDataTestCompleteCallBack.callBack(boolReturn, formatSetup, null, null);
				return;
			}
			
			// Resets the cursor and the accepted list, then takes the first shot; the rest of the
			// probe runs through camDataTestNextReso.
			camDataTestPotentialSizeIdx = 0;
			camDataTestValidSizes = new ArrayList<Size>();
			camDataTestNextReso();
		}
		else{
			feedback("Only JPEG is supported.");
			feedback("Kernel W" + formatSetup[1] + ", H" + formatSetup[2]);
			formatSetup[0] = ImageFormat.JPEG;
			camDataTestCompleteCallBack.callBack(boolReturn, formatSetup, null, null);
			return;
		}
	}
	
	/**
	 * Cursor into the candidates, and the count of consecutive matches for the current one.
	 */
	int camDataTestPotentialSizeIdx, camDataTestRetrialIdx;	
	ArrayList<Size> camDataTestPotentialSizes, camDataTestValidSizes;
	Camera camDataTestCamera;
	int camDataTestFormat;

	SCVAndroidCallBack camDataTestCompleteCallBack;
	/**
	 * Once the cursor passes the last candidate, reports through the callback: the JPEG fallback
	 * when nothing passed, otherwise the stored raw format with the size from getOptSize. Until
	 * then it sets the current candidate's size and shoots.
	 */
	private void camDataTestNextReso(){
		boolean[] boolReturn;
		if(camDataTestPotentialSizeIdx == camDataTestPotentialSizes.size()){
			if(camDataTestValidSizes.size() == 0){
//Can only use format Jpeg.
				boolReturn = new boolean[1];
				formatSetup[0] = ImageFormat.JPEG;
				feedback("No pixel format usable. Using JPEG for scan.");
				feedback("Kernel W" + formatSetup[1] + ", H" + formatSetup[2]);
				camDataTestCompleteCallBack.callBack(boolReturn, formatSetup, null, null);
			}
			else{
				Size minSize = getOptSize(camDataTestValidSizes);
				boolReturn = new boolean[1];
				boolReturn[0] = true;
				formatSetup[1] = minSize.width;
				formatSetup[2] = minSize.height;
				feedback("Optimized! Pixel format " + translateFormatToString(formatSetup[0]) + ", W" + formatSetup[1] + ",H" + formatSetup[2]);
				camDataTestCompleteCallBack.callBack(boolReturn, formatSetup, null, null);
			}
			return;
		}
		else{
			Parameters camPara = camDataTestCamera.getParameters();
			camPara.setPictureSize(camDataTestPotentialSizes.get(camDataTestPotentialSizeIdx).width, 
					camDataTestPotentialSizes.get(camDataTestPotentialSizeIdx).height);
			camDataTestCamera.setParameters(camPara);
		}
		// takePicture stops the preview; the callback restarts it because the next takePicture
		// needs a running preview.
		camDataTestCamera.takePicture(null, null, camDataTestGetGotNextReso);
	}
	
	private Camera.PictureCallback camDataTestGetGotNextReso = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	camDataTestCamera.startPreview();
    		// The size is read back from the camera, so the check uses what was actually applied.
    		Size imgSize = camera.getParameters().getPictureSize();
    		camDataTestCore(data, imgSize.width, imgSize.height);
        }
    };
    
    
	//A size is valid once its raw data length matches the expected length on enough consecutive runs
	private void camDataTestCore(byte[] data, int width, int height){
		
		String resoReport =  "Pair " + camDataTestPotentialSizeIdx + " (w" + width 
				 													+ ",h" + height 
					+ ") len " + data.length;
		// Example: 1280x960 NV21 expects 1280*960*3/2 = 1843200 bytes; three matches in a row
		// accept the size, and one mismatch drops it and moves on.
		int expectedLen = width * height * imgDataSizeMulDiv[0] / imgDataSizeMulDiv[1];
		resoReport += " vs exp " + expectedLen 
				+ "\n";
		if(data.length == expectedLen){
			resoReport += "Do  match expectad length at run " + camDataTestRetrialIdx;
			camDataTestRetrialIdx ++;
			if(camDataTestRetrialIdx == camDataTestRetrialPassCount){
				// Camera.Size is an inner class of Camera, so creating one needs a Camera
				// instance.
				camDataTestValidSizes.add(camDataTestCamera.new Size(width, height));
				camDataTestPotentialSizeIdx ++;
				camDataTestRetrialIdx = 0;
				resoReport += " -> Clear.";
			}
		}
		else{
			resoReport += "Not match expected length.";
			camDataTestPotentialSizeIdx ++;
			camDataTestRetrialIdx = 0;
		}
		
		feedback(resoReport);
		// On a partial match the cursor is unchanged, so the same candidate is shot again.
		camDataTestNextReso();
	}
	
	/**
	 * All progress and result messages go to the debug log under SKERNEL.
	 */
	public void feedback(String content){
		Log.d(LOG_TAG, content);
	}


}
