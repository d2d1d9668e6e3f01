/*
 * Drives a camera-based scan and track loop for the SWSI interface, handing each captured still to
 * the native SWSInative routines and reporting results through SWSI_callBack objects. A start call
 * sets the shared static nextAction and posts looper on a Handler; looper takes a picture,
 * processView runs the native processing, planNextAction decides the next action, and callNewLoop
 * posts looper again until nextAction becomes nextShutterSuspended. On a running loop, calls such
 * as pauseByForce, takeShot and manualRelease do not act at once; they rewrite nextAction, and the
 * next frame picks it up. SInit, called directly or through autoCameraTest, must run first, since
 * it sets the camera, stores the two parameter sets and initialises the native side. Separate
 * paths take a single shot or resize a SurfaceView to the region the native code reports, and
 * debug helpers read JPEG files and save data through scv.
 */
package com.valdadex.swsi.core;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;

import com.valdadex.scvAndroid.SCVAndroid;
import com.valdadex.scvAndroid.SCVAndroidCore;
import com.valdadex.swsi.SWSIInterface.SWSI_callBack;

import java.util.Arrays;

// Types of module calls
// 1. initialization
// 2. scan actions
//  a. scan image captured
//  b. pause and resume
//  c. re-check image, pause and continue
// 3. tracking
//  a. slide view
//  b. snap shot

@SuppressLint("DefaultLocale")
public class SWSI_core implements SWSI{
	/**
	 * Stage kept in currentStage; switchMagnification handles stageStillImageCapture differently
	 * from the other two.
	 */
	static final int stageStillImageCapture=0;
	static final int stageScan=1;
	static final int stageTrack=2;
	
	/**
	 * Values for nextAction and lastAction. 0 means idle, 1 to 3 are scan actions and 11 to 14 are
	 * track actions, as grouped by scanning() and tracking(). 21 and 22 are one-off commands that
	 * looper carries out and that running() does not count as running.
	 */
	static final int nextShutterManualRelease=22;
	static final int nextShutterSaveResult=21;
	static final int nextShutterSuspended=0;
	static final int nextShutterScanNewView=1;
	static final int nextShutterScanLastViewIfPossible=2;
	static final int nextShutterScanLastViewByForce=3;
	static final int nextShutterTrackNewView=11;
	static final int nextShutterTrackLastViewIfPossible=12;
	static final int nextShutterTrackLastViewByForce=13;
	static final int nextShutterTrackAndCaptureView=14;
	
	/**
	 * Static, so the camera, handler and action state are shared by every instance of the class.
	 */
	static Camera camCp;
	static int camIDCp;
	static SCVAndroid scv=new SCVAndroidCore();
	/**
	 * new Handler() binds to the Looper of the thread that first initialises this class, so looper
	 * and viewChangeAnimate run on that thread.
	 */
	static Handler handler=new Handler();
	static boolean flagInited=false;
	/**
	 * Set by planNextAction while it rewrites nextAction and runs the pause callback;
	 * waitForPlanning polls it together with planningThread.
	 */
	static boolean planningNextAction=false;
	static Thread planningThread;
	/**
	 * nextAction is what the next loop frame will do; lastAction is the action to return to after
	 * a pause.
	 */
	static int nextAction=nextShutterSuspended;
	static int lastAction=nextShutterSuspended;
	static int currentStage=stageStillImageCapture;
	/**
	 * Callbacks stored by the public calls and invoked later from picture callbacks and planning.
	 */
	SWSI_callBack _doWithScannedView;
	SWSI_callBack _doWithTrackedView;
	SWSI_callBack _doWithShotTaken;
	SWSI_callBack _doWithPause;
	SWSI_callBack _doWithTestDone;
	SWSI_callBack _doWithComplete;
	SWSI_callBack _doWithFillFullView;
	
	final boolean simuMode=false;
	final boolean saveYUVImages=false;
	final boolean FLAG_FORBID_SAVING=true;
	final int SIMU_INPUT_FORMAT=ImageFormat.NV16;
	final boolean flagDisplayFeedback=true;
	final int MIN_DIM_SIZE=1500;
	Bitmap.Config minimapConfig=Bitmap.Config.ARGB_8888;
	final String inputPath="/storage/sdcard1/luoyangScan02/";
	final int DEFAULT_FEEDBACK_CODE=0;
	final int ANIMATION_STEPS=15;
	final int ANIMATION_STEP_LEN=20;
	
	/**
	 * Two parameter sets saved by SInit that differ only in the flag passed to configCameraSpeed:
	 * false for fill and single shots, true for scanning. Both carry the size and format chosen by
	 * configCameraSizeFormat.
	 */
	SCVAndroid.camParaRecord cameraParaScan,cameraParaFillViewAndCapture;
	boolean cameraParaSet=false;
	boolean flagScanSupported=true;
	boolean flagCanMuteCameraSound=false;
	int scanImgCount,singleImgCount,simuFileIdx=1;
	static final int SIMU_FILE_NUMBER=30;
	boolean flagInAction=false;
	
// temp technical variables
	int rawImgWidth,rawImgHeight,rawImgFormat;
	int viewImgWidth,viewImgHeight;
	SurfaceView viewToChange;
	int[] viewToChangeRawLRTB=new int[4];
	boolean viewFilled=false;
	int whatAppToDo;
	int testResoIdx=0;
	String fullReport="";
	
	public void showVersion(){
		scv.feedback("Kernel is asked to show version");
	}
	
	/**
	 * Resets the action state and stage before configuring, so a second call, as from
	 * cameraTestCallBack, starts from idle. Returns two flags: [0] whether scanning is supported
	 * with the requested format and size, [1] true when the camera cannot disable its shutter
	 * sound.
	 */
	public boolean[] SInit(Camera camIn,int cameraID,int formatCode,int scanImgWidth,int scanImgHeight){
		scv.feedback("Kernel is asked to init");
		SWSInative.initialize();
		flagInited=true;
		nextAction=nextShutterSuspended;
		lastAction=nextShutterSuspended;
		currentStage=stageStillImageCapture;
		camCp=camIn;
		camIDCp=cameraID;
		Camera.Parameters paraTemp=camIn.getParameters();
		flagScanSupported=scv.configCameraSizeFormat(paraTemp,formatCode,scanImgWidth,scanImgHeight);
		SWSInative.setImageFormat(paraTemp.getPictureFormat());
		rawImgFormat=paraTemp.getPictureFormat();
// config shutter speed
		scv.configCameraSpeed(paraTemp,false);
		cameraParaFillViewAndCapture=scv.copyPara(paraTemp);
		// The fill and capture settings are applied to the camera before the speed flag is
		// switched, so after SInit the camera holds those settings, while cameraParaScan stays a
		// stored copy until startScanning or switchMagnification pastes it.
		camIn.setParameters(paraTemp);	
		scv.configCameraSpeed(paraTemp,true);
		cameraParaScan=scv.copyPara(paraTemp);
		
		Camera.CameraInfo info=new Camera.CameraInfo();
		Camera.getCameraInfo(camIDCp,info);
		flagCanMuteCameraSound=info.canDisableShutterSound;
		boolean[] flagSupportReturn=new boolean[2];
		flagSupportReturn[0]=flagScanSupported;
		flagSupportReturn[1]=!flagCanMuteCameraSound;
		return flagSupportReturn;
	}
	
	/**
	 * Holder for a debug frame converted from a JPEG file.
	 */
	class myYUVImage{
		public byte[] data;
		public int format;
		public int width;
		public int height;
	}
	
	public void autoCameraTest(SWSI_callBack testDoneCallBack){
		_doWithTestDone=testDoneCallBack;
		scv.cameraImageDataValidityTest(camCp,cameraTestCallBack);
	}
	
	/**
	 * Runs when the camera data test finishes: re-initialises with the format, width and height
	 * the test reports in ints[0] to ints[2], then passes the success flag and those ints to the
	 * app's test callback.
	 */
	private SCVAndroid.SCVAndroidCallBack cameraTestCallBack=new SCVAndroid.SCVAndroidCallBack(){
		@Override
		public void callBack(boolean[] bools,int[] ints,float[] floats,byte[] bytes){
// bools[0] is cameraTestSuccessFlag
// ints[0] is camera specific format
// ints[1] is camera specific width
// ints[2] is camera specific height
			SInit(camCp,camIDCp,ints[0],ints[1],ints[2]);
			_doWithTestDone.callBack(bools[0],ints,null,null,null);
		}
	};

	/**
	 * When idle the release happens now; otherwise nextShutterManualRelease is queued for looper's
	 * next pass, which also ends the loop because manualReleaseCore leaves nextAction suspended.
	 */
	public void manualRelease(){
		if(nextAction==nextShutterSuspended)
			manualReleaseCore();
		else
			nextAction=nextShutterManualRelease;
	}
		
	private void manualReleaseCore(){
		nextAction=nextShutterSuspended;
		lastAction=nextShutterSuspended;
		SWSInative.resetScanResult();
	}
	
	/**
	 * Allowed only while idle. In the still-capture stage the value goes to the native scanner and
	 * the scan parameters are pasted back onto the camera; in the scan or track stage it goes to
	 * zoomConfirmed instead.
	 */
	public void switchMagnification(int magnificationIn){
		scv.feedback("Kernel is asked to switch mag.");
		if(nextAction==nextShutterSuspended){
			if(currentStage==stageStillImageCapture){
				SWSInative.setScanMagnification(magnificationIn);
				scv.pastePara(cameraParaScan,camCp);
			}else
				SWSInative.zoomConfirmed(magnificationIn);
		}else
			scv.feedback("Warning: pause before setting magnification!");
	}
	
	public void startScanning(SWSI_callBack scanCallBack){
		scv.feedback("Kernel is asked to scan");
		if(!flagScanSupported)
			scv.feedback("Scan not supported. Did you set parameters for initialize correctly?");
		else if(!flagInited)
			scv.feedback("Warning: sWSI not initiated. Please call SInit() first.");
		else if(running(nextAction))
			scv.feedback("Warning: Already running. Complete/Pause it first.");
		else{
			// Scan parameters are pasted before the first capture, which looper takes 10 ms later.
			scv.pastePara(cameraParaScan,camCp);
			scanImgCount=0;
			scv.feedback("New scan starting.");
			_doWithScannedView=scanCallBack;
			nextAction=nextShutterScanNewView;
			currentStage=stageScan;
			callNewLoop();
		}
	}
	
	/**
	 * The pause takes effect on the next processed frame: nextAction becomes a last-view action,
	 * that frame is processed, and planNextAction decides whether to stop and calls pauseCallBack.
	 * waitForPlanning first lets planning on another thread finish, so its write to nextAction
	 * cannot overwrite this one.
	 */
	public void pauseByForce(boolean byForce,SWSI_callBack pauseCallBack){
		scv.feedback("Kernel is asked to pause");
		waitForPlanning();
		if(running(nextAction)){
			_doWithPause=pauseCallBack;
			lastAction=nextAction;
				// byForce picks the variant that always stops after the frame; otherwise stopping
				// depends on the native result for that frame.
				if(byForce)
					if(scanning(nextAction))
						nextAction=nextShutterScanLastViewByForce;
					else if(tracking(nextAction))
						nextAction=nextShutterTrackLastViewByForce;
					else
						scv.feedback("Warning: Kernel Error - running() yet not scanning nor tracking in pauseByForce.");
				else{
					if(scanning(nextAction))
						nextAction=nextShutterScanLastViewIfPossible;
					else if(tracking(nextAction))
						nextAction=nextShutterTrackLastViewIfPossible;
					else
						scv.feedback("Warning: Kernel Error - running() yet not scanning nor tracking in pauseByForce.");
				}
		}else
			scv.feedback("Warning: You should not call pause before running");
	}
	
	public void resume(){
		scv.feedback("Kernel is asked to resume");
		if(nextAction!=nextShutterSuspended)
			scv.feedback(" Warning: You should not call resume before pausing.");
		else{
			// Last-view actions map back to their new-view action, so resuming captures fresh
			// views; for example, a scan paused through planNextAction leaves lastAction at
			// nextShutterScanNewView, and scanning restarts. If lastAction is suspended,
			// nextAction stays suspended and the posted looper does nothing.
			if(lastAction==nextShutterTrackLastViewByForce)
				nextAction=nextShutterTrackNewView;
			else if(lastAction==nextShutterTrackLastViewIfPossible)
				nextAction=nextShutterTrackNewView;
			else if(lastAction==nextShutterScanLastViewByForce)
				nextAction=nextShutterScanNewView;
			else if(lastAction==nextShutterScanLastViewIfPossible)
				nextAction=nextShutterScanNewView;
			else
				nextAction=lastAction;
			callNewLoop();
		}
	}
	
	public void reset(){
		scv.feedback("Kernel is asked to reset");
		if(running(nextAction))
			scv.feedback("Warning: You must pause before call reset.");
		else{
			// Clears the scan, track, shot and complete callbacks; the pause, fill and test
			// callbacks stay set.
			_doWithScannedView=null;
			_doWithTrackedView=null;
			_doWithShotTaken=null;
			_doWithComplete=null;
			nextAction=nextShutterSuspended;
			lastAction=nextAction;
			SWSInative.resetScanResult();
		}
	}
	
	public void startTrackingAndSingleShot(SWSI_callBack trackCallBack){
		scv.feedback("Kernel is asked to track");
		if(!flagInited)
			scv.feedback("Warning: sWSI not initiated. Please call initialize first.");
		else if(running(nextAction))
			scv.feedback("Warning: Already running. Complete/Pause it first.");
		else{
			// Unlike startScanning, this leaves the camera parameters as they are and does not
			// check flagScanSupported.
			_doWithTrackedView=trackCallBack;
			nextAction=nextShutterTrackNewView;
			currentStage=stageTrack;
			callNewLoop();
		}
	}
	
	public void takeShot(SWSI_callBack shotCallBack){
		scv.feedback("Kernel is asked to take shot");
		_doWithShotTaken=shotCallBack;
		// While a scan or track loop runs, no picture is taken here; the next loop capture serves
		// as the shot and is delivered to shotCallBack.
		if(!running(nextAction)){
			// When idle, a single picture is taken with the fill and capture parameters and
			// handled by processImgInView.
			scv.pastePara(cameraParaFillViewAndCapture,camCp);
			camCp.takePicture(null,null,processImgInView);
		}else{
			// While running, planning finishes first so it cannot overwrite the request. The next
			// loop frame is processed as track-and-capture and sent to shotCallBack, after which
			// planNextAction sets tracking of new views, so the loop continues in tracking
			// whichever mode it was in.
			waitForPlanning();
			nextAction=nextShutterTrackAndCaptureView;
		}
	}
	
	/**
	 * Restarts the preview, which Android stops after takePicture, then converts and compresses
	 * the picture and passes the JPEG bytes as the fourth argument of the shot callback.
	 */
	private Camera.PictureCallback processImgInView=new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data,Camera camera){
			camCp.startPreview();
			scv.feedback("Captured");
			Camera.Size imgSize=camera.getParameters().getPictureSize();
			byte[] filledViewImgJPG=processImgInViewCore(data,imgSize.height,imgSize.width);
			scv.feedback("Done");
			_doWithShotTaken.callBack(false,null,null,filledViewImgJPG,null);
		}
	};

	/**
	 * Returns false when a fill or reset is in progress or a scan is running. While tracking, the
	 * bounds come from the stored scan info and the view changes at once. When idle, a picture is
	 * taken and fillFullViewGetData finishes later, so true then means only that the capture has
	 * started.
	 */
	public boolean fillFullViewFromData(SurfaceView viewIn,
								 SWSI_callBack fillFullViewCallBack){
		scv.feedback("Kernel is asked to fill view");
		if(tracking(nextAction)){
			if(blockFill)
				return false;
			blockFill=true;
			viewToChange=viewIn;
			int[] imgHeightWidthTBLRViewBound=SWSInative.detectAffineFromScanInfo(viewToChange.getWidth(),viewToChange.getHeight());
			scv.backupAndSetViewTBLRBound(viewToChange,imgHeightWidthTBLRViewBound[0],
				imgHeightWidthTBLRViewBound[1],imgHeightWidthTBLRViewBound[2],
				imgHeightWidthTBLRViewBound[3]);
			fillFullViewCallBack.callBack(false,null,null,null,null);
			viewFilled=true;
			blockFill=false;
			return true;
		}
		// Reached only when not tracking, so this rejects scan actions.
		if(running(nextAction)){
			scv.feedback("Error: Trying to fill view during "+nextAction);
			return false;
		}
		if(blockFill)
			return false;
		// blockFill stays true until fillFullViewFromDataComplete, which blocks further fills and
		// resetFilledView while the capture is pending.
		blockFill=true;
		flagInAction=true;
		_doWithFillFullView=fillFullViewCallBack;
		scv.pastePara(cameraParaFillViewAndCapture,camCp);
		viewToChange=viewIn;
		camCp.takePicture(null,null,fillFullViewGetData);
		return true;
	}
	
	/**
	 * Restarts the preview first, since Android stops it after takePicture.
	 */
	private Camera.PictureCallback fillFullViewGetData=new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data,Camera camera){
			camCp.startPreview();
			scv.feedback("Captured");
			Camera.Size imgSize=camera.getParameters().getPictureSize();
			fillFullViewFromDataCore(data,imgSize.height,imgSize.width);
		}
	};
	
	/**
	 * Re-entrancy guard shared by both fill paths and resetFilledView.
	 */
	boolean blockFill=false;
	/**
	 * Start bounds and total shifts read by viewChangeAnimate.
	 */
	int leftBeforeFill=0,rightBeforeFill=0,topBeforeFill=0,botBeforeFill=0;
	int leftShift=0,rightShift=0,topShift=0,botShift=0;
	int animationCounter=0;	
	/**
	 * blockFill is cleared last, so the callback runs while the guard is still held.
	 */
	private void fillFullViewFromDataComplete(){
		_doWithFillFullView.callBack(false,null,null,null,null);
		viewFilled=true;
		blockFill=false;
	}
	
	private void fillFullViewFromDataCore(byte[] YUVImage,int imgHeight,int imgWidth){
		int[] imgHeightWidthTBLRViewBound;
		int viewWidth=viewToChange.getWidth();
		int viewHeight=viewToChange.getHeight();
		// For JPEG input the byte count goes in the width slot and 1 in the height slot; raw
		// formats pass the picture width and height.
		if(rawImgFormat==ImageFormat.JPEG)
			imgHeightWidthTBLRViewBound=SWSInative.detectAffineFromDataIn(YUVImage,YUVImage.length,1,
						viewWidth,viewHeight);
		else
			imgHeightWidthTBLRViewBound=SWSInative.detectAffineFromDataIn(YUVImage,imgWidth,imgHeight,
					viewWidth,viewHeight);
		// Result layout: [0] view image height, [1] view image width, [2] to [5] the bounds handed
		// to backupAndSetViewTBLRBound. processImgInViewCore later uses the stored size to
		// compress shots.
		viewImgHeight=imgHeightWidthTBLRViewBound[0];
		viewImgWidth=imgHeightWidthTBLRViewBound[1];
		scv.backupAndSetViewTBLRBound(viewToChange,imgHeightWidthTBLRViewBound[2],
				imgHeightWidthTBLRViewBound[3],
			imgHeightWidthTBLRViewBound[4],
			imgHeightWidthTBLRViewBound[5]);
		fillFullViewFromDataComplete();
	}
	
	/**
	 * Does nothing while a fill is in progress. Undoes the view change on the Java side and the
	 * native side; with viewFilled false, later shots are compressed at full picture size.
	 */
	public void resetFilledView(){
		if(!blockFill){
			blockFill=true;
			flagInAction=true;
			scv.restoreView();
			SWSInative.resetView();
			viewFilled=false;
			blockFill=false;
		}
	}
	
	Runnable viewChangeAnimate=new Runnable(){
		@Override
		public void run(){
			if(animationCounter<ANIMATION_STEPS){
				// Each step moves every edge by the fraction animationCounter/15 of its shift, one
				// step every 20 ms; at counter 5 the ratio is 0.333, so a leftShift of 90 moves
				// the left edge by 30 (the cast truncates). After step 14, the final branch sets
				// the exact end bounds and completes the fill.
				float changeRatio=(float)animationCounter/ANIMATION_STEPS;
				viewToChange.setLeft(leftBeforeFill+(int)(leftShift*changeRatio));
				viewToChange.setRight(rightBeforeFill+(int)(rightShift*changeRatio));
				viewToChange.setTop(topBeforeFill+(int)(topShift*changeRatio));
				viewToChange.setBottom(botBeforeFill+(int)(botShift*changeRatio));
				animationCounter++;
				handler.postDelayed(viewChangeAnimate,ANIMATION_STEP_LEN);
			}else{
				viewToChange.setLeft(leftBeforeFill+leftShift);
				viewToChange.setRight(rightBeforeFill+rightShift);
				viewToChange.setTop(topBeforeFill+topShift);
				viewToChange.setBottom(botBeforeFill+botShift);
				fillFullViewFromDataComplete();
				viewFilled=true;
			}
		}
	};
	
	/**
	 * One pass of the capture loop, which stops when nextAction is suspended. The two command
	 * codes end the loop without a capture. A null camera also ends it, since nothing reposts. A
	 * takePicture that throws is retried on a new pass.
	 */
	Runnable looper=new Runnable(){
		@Override
		public void run(){
			if(nextAction!=nextShutterSuspended){
				if(nextAction==nextShutterManualRelease)
					manualReleaseCore();
				else if(nextAction==nextShutterSaveResult)
					completeAndRecordResultsCore();
				else if(camCp==null)
					scv.feedback("Invalid camera");
				else{
					scv.feedback("Capturing");
					try{
						captureAndProcessNextView();
					}catch(Exception e){
						scv.feedback( "Cannot capture");
						callNewLoop();
					}
				}
			}
		}
	};

	private void callNewLoop(){
		scv.feedback("Next loop");
		// Posting, rather than calling looper directly, returns control to the handler thread
		// between frames.
		handler.postDelayed(looper,10);		
	}
	
	/**
	 * Continues only if planning left nextAction non-suspended; a completed pause or release ends
	 * the loop here.
	 */
	private Camera.PictureCallback processView=new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data,Camera camera){
			scv.feedback("Captured!");
			camCp.startPreview();
			Camera.Size imgSize=camera.getParameters().getPictureSize();
			processViewCore(data,imgSize.height,imgSize.width);
			scv.feedback("Processing Done");
			if(nextAction!=nextShutterSuspended)
				callNewLoop();
		}		
	};
	
	private void captureAndProcessNextView() throws Exception{
		// The rest of the pass runs in processView once the picture arrives.
		camCp.takePicture(null,null,processView);
	}

	public void completeAndRecordResults(SWSI_callBack completeCallBack){
		// Must be paused or idle; completion reads the native results and leaves nextAction
		// suspended.
		if(running(nextAction))
			scv.feedback("Warning: You must pause before call completeAndRecordResults.");
		else{
			scv.feedback("Kernel is asked to complete");
			_doWithComplete=completeCallBack;
			completeAndRecordResultsCore();
		}
	}
	
	private void completeAndRecordResultsCore(){
		// The stream must hold at least four bytes: the first four are the image count in
		// little-endian order, and the rest is passed on unchanged as info bytes.
		byte[] imgNumAndInfoStream=SWSInative.recordScanResults();
		int[] numberOfImages={bytes2int(imgNumAndInfoStream)};
		byte[] infoStream=Arrays.copyOfRange(imgNumAndInfoStream,
				4,imgNumAndInfoStream.length);
		_doWithComplete.callBack(true,numberOfImages,null,infoStream,null);
		nextAction=nextShutterSuspended;
	}
	
	// little-endian: bytesIn[3] is the most significant byte
	private int bytes2int(byte[] bytesIn){
		int idx,val;
		// Byte 3 is sign-extended, so it carries the sign; lower bytes are masked with 0xFF to
		// stop their sign extension. {0x05,0x01,0x00,0x00} gives 0x105 = 261, and four 0xFF bytes
		// give -1.
		val=(int) bytesIn[3];
		for(idx=2;idx>=0;idx--){
			val<<=8;
			val|=bytesIn[idx]&0xFF;
		}
		return val;
	}
	
	private byte[] processImgInViewCore(byte[] YUVImage,int imageHeight,int imageWidth){
		// Native code applies the fill transform and returns NV21 data, which is then compressed
		// to JPEG.
		byte[] nv21ImgData=SWSInative.fillFullViewApply(YUVImage,imageWidth,imageHeight);
		scv.feedback("Compress jpeg");
		// A fill while tracking gives no view image size; the picture is then compressed whole.
		if(viewFilled&&viewImgWidth>0)
			return scv.compressNV21Img(nv21ImgData,viewImgWidth,viewImgHeight);
		else
			return scv.compressNV21Img(nv21ImgData,imageHeight,imageWidth);
	}

	/**
	 * Used by the simulated path takePictureFromSDCard; it mirrors the processView picture
	 * callback, including reposting the loop.
	 */
	private void processView(byte[] data,int width,int height){
		processViewCore(data,height,width);
		if(nextAction!=nextShutterSuspended)
			callNewLoop();
	}
	
	private void processViewCore(byte[] imgdata,int imgHeight,int imgWidth){
		if(imgdata!=null){
			// pauseByForce or takeShot can change nextAction during processing, so the frame is
			// processed and planned under the action it was captured with, and planNextAction
			// compares that action with the current value.
			int nextShutterCurrentAction=nextAction;			
			try{
			scv.feedback("processNewViewYUV");
			int whatAppShouldDo=processNewViewYUV(imgdata,imgHeight,imgWidth,nextShutterCurrentAction);
			scv.feedback("Done");
			planNextAction(nextShutterCurrentAction,whatAppShouldDo);
			}catch(Exception e){
				scv.feedback(e.toString());
				try{
					synchronized(this){
						wait(10);
					}
				}catch (InterruptedException e1){
					e1.printStackTrace();
				}
			}
		}else
			scv.feedback("-- Waiting for valid input in processing loop.");
	}
	
	/**
	 * Runs the native stages in order: processView0 first, then minimap and saved-image fetches
	 * that depend on it. Reports to the scan, shot or track callback, chosen by thisShutterAction,
	 * and returns the native code for planning.
	 */
	private int processNewViewYUV(byte[] imgdata,int imgHeight,int imgWidth,int thisShutterAction){
		int[] progressAndWhatAppShouldDo;		
		float progress;
		int[] whatAppShouldDo={DEFAULT_FEEDBACK_CODE};
		byte[] imgByteArrayOut=null;			
		byte[] imgToSave=null;
		Bitmap minimap=null;
		int minimapWidth,minimapHeight;
		int imgToSaveHeight,imgToSaveWidth;
		scv.feedback("Processing core");
		// Result layout: [0] progress in hundredths, [1] code for the app, [2] and [3] minimap
		// height and width, [4] and [5] saved-image height and width; a zero size means there is
		// nothing to fetch.
		progressAndWhatAppShouldDo=SWSInative.processView0(imgdata,imgWidth,imgHeight,thisShutterAction);
		scv.feedback("Successful");
		// The 100. literal makes the division floating point, so 45 becomes 0.45 rather than 0.
		progress=((float)(progressAndWhatAppShouldDo[0]/100.));
		whatAppShouldDo[0]=progressAndWhatAppShouldDo[1];
		minimapHeight=progressAndWhatAppShouldDo[2];
		minimapWidth=progressAndWhatAppShouldDo[3];
		imgToSaveHeight=progressAndWhatAppShouldDo[4];
		imgToSaveWidth=progressAndWhatAppShouldDo[5];
		scv.feedback("Processing OK");
// mini map processing
		if(minimapWidth>0){
			scv.feedback("Getting minimap Data");
			int[] minimapData=null;
			try{
				minimapData=SWSInative.processView1GetMinimapBitmap();
			}catch(Exception e){
				scv.feedback(e.toString());
			}
			scv.feedback("Creating minimap");
			minimap=Bitmap.createBitmap(minimapData,minimapWidth,minimapHeight,minimapConfig);
			scv.feedback("Mini map updated");
		}else
			scv.feedback("No mini map update");
// image to save
        if(imgToSaveHeight>0){
        	scv.feedback("Getting image to save data");
        	imgByteArrayOut=SWSInative.processView2GetImageToSave();
        	// The native NV21 frame is compressed to JPEG at the width and height reported by
        	// processView0.
        	imgToSave=scv.compressNV21Img(imgByteArrayOut,imgToSaveWidth,imgToSaveHeight);
        	scv.feedback("Got image to save");
        }else{
        	scv.feedback("No image to save");
        }
        // Track-and-capture frames go to the shot callback instead of the track callback, so the
        // takeShot caller receives this frame. minimap and imgToSave are null when their sizes
        // were zero.
        if(scanning(thisShutterAction))
        	_doWithScannedView.callBack(false,whatAppShouldDo,new float[]{progress},imgToSave,minimap);
        else if(tracking(thisShutterAction))
        	if(thisShutterAction==nextShutterTrackAndCaptureView)
        		_doWithShotTaken.callBack(false,whatAppShouldDo,new float[]{progress},imgToSave,minimap);
        	else
        		_doWithTrackedView.callBack(false,whatAppShouldDo,new float[]{progress},imgToSave,minimap);        
        return whatAppShouldDo[0];
	}
	
	private void planNextAction(int thisShutterAction,int whatAppShouldDo){
// action planning
// keep current action if user has called pause after this trial begins
		planningNextAction=true;
		planningThread=Thread.currentThread();
		// A finished capture frame switches back to tracking new views, but only if nextAction
		// still asks for a capture; if a pause replaced it meanwhile, the pause is kept.
		if(!scanning(thisShutterAction)){
			if(tracking(thisShutterAction)){
				if(thisShutterAction==nextShutterTrackAndCaptureView){
					if(nextAction==nextShutterTrackAndCaptureView)
						nextAction=nextShutterTrackNewView;
				}
			}
		}
		// Only last-view frames act here. IfPossible stops only when the native code marks the
		// last view handled; otherwise it continues with new views and reports false, so the app
		// must call pause again to retry. ByForce always stops and reports true. lastAction is set
		// to the new-view action for resume.
		switch(thisShutterAction){
			case nextShutterScanLastViewIfPossible:{
				if(whatAppShouldDo==SWSI_callBack.SWSI_scanSaveLastViewImageOut){
					lastAction=nextShutterScanNewView;
					nextAction=nextShutterSuspended;
					_doWithPause.callBack(true,null,null,null,null);
				}else{
					lastAction=nextShutterScanNewView;
					nextAction=nextShutterScanNewView;
					_doWithPause.callBack(false,null,null,null,null);
				}
				break;
			}
			case nextShutterScanLastViewByForce:{
				if(whatAppShouldDo==SWSI_callBack.SWSI_scanSaveLastViewImageOut){
					lastAction=nextShutterScanNewView;
					nextAction=nextShutterSuspended;
					_doWithPause.callBack(true,null,null,null,null);
				}else{
					lastAction=nextShutterScanNewView;
					nextAction=nextShutterSuspended;
					_doWithPause.callBack(true,null,null,null,null);
				}
				break;
			}
			case nextShutterTrackLastViewIfPossible:{
				if(whatAppShouldDo==SWSI_callBack.SWSI_trackLastViewOKOut){
					lastAction=nextShutterTrackNewView;
					nextAction=nextShutterSuspended;
					_doWithPause.callBack(true,null,null,null,null);
				}else{
					lastAction=nextShutterTrackNewView;
					nextAction=nextShutterTrackNewView;
					_doWithPause.callBack(false,null,null,null,null);
				}
				break;
			}
			case nextShutterTrackLastViewByForce:{
				if(whatAppShouldDo==SWSI_callBack.SWSI_trackLastViewOKOut){
					lastAction=nextShutterTrackNewView;
					nextAction=nextShutterSuspended;
					_doWithPause.callBack(true,null,null,null,null);
				}else{
					lastAction=nextShutterTrackNewView;
					nextAction=nextShutterSuspended;
					_doWithPause.callBack(true,null,null,null,null);
				}
				break;
			}
		}
		planningNextAction=false;
	}
	
	/**
	 * Groups the five callback codes that mark a saved or accepted view.
	 */
	static boolean okToPause(int code){
		if(code==SWSI_callBack.SWSI_scanSaveImageOut||
				code==SWSI_callBack.SWSI_scanSaveLastViewImageOut||
				code==SWSI_callBack.SWSI_trackViewOKOut||
				code==SWSI_callBack.SWSI_trackViewCapturedOut||
				code==SWSI_callBack.SWSI_trackLastViewOKOut)
			return true;
		else
			return false;
	}
	
	static boolean scanning(int code){
		if(code==nextShutterScanNewView||code==nextShutterScanLastViewIfPossible||code==nextShutterScanLastViewByForce)
			return true;
		else
			return false;
	}
	
	static boolean tracking(int code){
		if(code==nextShutterTrackNewView||code==nextShutterTrackLastViewIfPossible||
				code==nextShutterTrackLastViewByForce||code==nextShutterTrackAndCaptureView)
			return true;
		else
			return false;
	}
	
	static boolean running(int code){
		return scanning(code)||tracking(code);
	}
	
	/**
	 * True for the four last-view actions that pauseByForce sets.
	 */
	static boolean dealingWithLastView(int code){
		if(code==nextShutterScanLastViewIfPossible||code==nextShutterScanLastViewByForce||
				code==nextShutterTrackLastViewIfPossible||code==nextShutterTrackLastViewByForce)
			return true;
		else
			return false;
	}
	
	private void waitForPlanning(){
		// Only another thread waits: on the planning thread (a callback of planNextAction) the
		// flag cannot clear while this waits.
		while(planningNextAction&&planningThread!=Thread.currentThread())
			try{
				// Waits on this object's monitor in 10 ms steps; nothing in this class calls
				// notify, so each check follows a timeout.
				synchronized(this){
					wait(10);
				}
			}catch(InterruptedException e){
				e.printStackTrace();
			}
	}
	
	public void printPara(Camera.Parameters camPara){
		scv.feedback("Format "+camPara.getPictureFormat());
		scv.feedback("Width "+camPara.getPictureSize().width+", height "+camPara.getPictureSize().height);
	}

// ************************ for debugging only *****************************	
/**********************************************************************/
	private myYUVImage jpgFileToYUVImage(String filename,int format){
		// Decodes the file to ARGB pixels and has native code convert them to the given YUV
		// format; if the conversion throws, data stays null and processViewCore reports that it is
		// waiting for input.
		Bitmap rgbImg=BitmapFactory.decodeFile(filename);
		int width=rgbImg.getWidth();
		int height=rgbImg.getHeight();
		myYUVImage imgOut=new myYUVImage();
		int[] argb=new int[width*height];
		rgbImg.getPixels(argb,0,width,0,0,width,height);
		try{
			imgOut.data=SWSInative.debugConvertARGBtoYUV(argb,width,height,format);
		}catch(Exception e){
			scv.feedback("Error: "+e.toString());
		}
		imgOut.width=rgbImg.getWidth();
		imgOut.height=rgbImg.getHeight();
		imgOut.format=format;
		return imgOut;
	}
	
	private void takePictureFromSDCard(){
		// Stops once simuFileIdx reaches SIMU_FILE_NUMBER, so starting from 1, files 1 to 29 are
		// read, one per call.
		if(simuFileIdx==SIMU_FILE_NUMBER)
			;
		else{
			String filenameIn=inputPath+String.format("img (%d).jpg",simuFileIdx);
			simuFileIdx++;
			myYUVImage yuvImg=jpgFileToYUVImage(filenameIn,SIMU_INPUT_FORMAT);
			processView(yuvImg.data,yuvImg.width,yuvImg.height);
		}
	}
	
	@Override
	public void debugSaveImg(byte[] data,int type){
		// type 0 is a single image, 1 a scan image and 2 a local image; any other value saves info
		// data.
		if(type==0)
			debugSaveSingleImg(data);
		else if(type==1)
			debugSaveScanImg(data);
		else if(type==2)
			debugSaveLocalImg(data);
		else
			debugSaveInfo(data);
	}
	
	@Override
	public void debugFeedback(String content){
		scv.feedback(content);
	}
	
	private void debugSaveScanImg(byte[] imgData){
		// Scan and local saves share scanImgCount, so their numbers interleave; %03d pads, so
		// count 7 gives IMG_007_scan.jpg.
		String filename=String.format("IMG_%03d_scan.jpg",scanImgCount++);
		scv.saveDataToOutput(filename,imgData);
	}
	
	private void debugSaveLocalImg(byte[] imgData){
		String filename=String.format("IMG_%03d_local.jpg",scanImgCount++);
		scv.saveDataToOutput(filename,imgData);
	}
	
	private void debugSaveInfo(byte[] infoData){
		// Every call passes the same file name.
		scv.saveDataToOutput("infoCoarse.bin",infoData);
	}
	
	private void debugSaveSingleImg(byte[] infoData){
		// Single images have their own counter, separate from scanImgCount.
		String filename=String.format("IMGx_%03d_single.jpg",singleImgCount++);
		scv.saveDataToOutput(filename,infoData);
	}
}
