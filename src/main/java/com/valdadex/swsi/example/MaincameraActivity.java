/*
 * Runs a camera screen that drives a scanning and tracking session through SWSIInterface. onCreate
 * places a Camera2main preview and wires each button to an update_* method; each method moves
 * currentMode among the six MODE_* states, shows or hides buttons, then calls SWSIInterface with
 * one of the SWSI_callBack fields. Those callbacks report results later by updating textView1, the
 * progress bar and the minimap, or by saving images. onResume must open the camera and hand it to
 * the preview before SWSIInterface.SInit runs, and onPause releases it again. Pausing takes two
 * steps: update_pause only asks, and pauseCallBack applies the result through
 * pauseConfirmedUpdate.
 */
package com.valdadex.swsi.example;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valdadex.swsi.SWSIInterface.SWSIInterface;
import com.valdadex.swsi.SWSIInterface.SWSI_callBack;
import com.pelnotro.mirrorScope.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class MaincameraActivity extends Activity {

    static FrameLayout preview;
    static TextView textView1;
    ImageView minimapView;
    /**
     * Index of the camera opened on every onResume, copied from getDefaultCameraId in onCreate; -1
     * when the device has no camera.
     */
    static int mCameraCurrentlyLocked;
    static int mNumberOfCameras;
    static int mScreenHeight;
    static int mScreenWidth;
    int mDefaultCameraId;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    final float textSize = 10;//General button text size

    static  boolean pausedConfirmed;
    /**
     * Static, so it outlives the instance. It is set true only by fillFullViewCallBack and cleared
     * by the next fill press, which then resets the view instead of filling it.
     */
    static boolean transformed = false;

    /**
     * Preview surface built in onCreate; the camera is attached in onResume and detached in
     * onPause, and update_fill brackets view changes with its ignore calls.
     */
    private Camera2main mPreview;

    private static String[] PERMISSIONS_STORAGE =
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    //Buttons
    static Button btn_scan_track = null;
    /**
     * The buttons are static, so every update_* method and the callbacks change the same widgets
     * that the most recent onCreate looked up.
     */
    static Button btn_complete = null;
    static Button btn_pause_resume = null;
    static ToggleButton btn_switchZoomOut = null;
    static ToggleButton btn_switchZoomIn = null;
    static Button btn_abort = null;
    static Button btn_fill = null;
    static Button btn_shot = null;

    static ProgressBar progressDisplay = null;
    static int imagenum=0;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Modes: WAIT is idle, SCANNING follows a scan start, PAUSED comes only from a confirmed
     * pause, ZOOMOUT_TRACKING is set whenever tracking starts, and PENDING_CONFIRM follows a
     * magnification switch made outside WAIT.
     */
    final int MODE_WAIT = 0;
    final int MODE_SCANNING = 1;
    final int MODE_PAUSED = 2;
    final int MODE_ZOOMOUT_TRACKING = 3;
    final int MODE_ZOOMIN_TRACKING = 4;
    final int MODE_PENDING_CONFIRM = 5;
    int currentMode = MODE_WAIT;
    /**
     * Mode to return to when resuming; pauseConfirmedUpdate stores the mode in force before the
     * pause, and the magnification switches also overwrite it.
     */
    int lastMode = currentMode;

    //Meta data
    String outputPath = "/storage/sdcard0/DCIM/test/";
    static String fileroot ="/storage/sdcard0/DCIM/image00";
    final String infoFileName = "infoCoarse.bin";
    static  Handler handler = new Handler();
    static  int delayInterval = 100;
    static  int saveImgCounter = 0;
    /**
     * Static, so SWSIInterface.SInit runs once per process, not once per activity instance or per
     * resume.
     */
    static  boolean flagUnInited = true;
    static  byte[] imagedata = null;
    private static final int COMPLETED = 0;

    /**
     * Sets mNumberOfCameras as a side effect. The loop does not stop at a match, so the last
     * back-facing index wins; for example, cameras 0 back, 1 front, 2 back give 2. With no back
     * camera but at least one camera it picks 0, and with none it returns -1.
     */
    private int getDefaultCameraId() {
        int defaultId = -1;
        // Find the total number of cameras available
        mNumberOfCameras = Camera.getNumberOfCameras();
        // Find the ID of the default camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultId = i;
            }
        }
        if (-1 == defaultId) {
            if (mNumberOfCameras > 0) {
                // If there is a camera and we haven't found the default camera,
                // just use the first one
                defaultId = 0;
            }
        }
        return defaultId;
    }


    public MaincameraActivity() {

    }


    /**
     * Any exception from Camera.open is printed and swallowed, so null is the only failure signal;
     * onResume depends on that null to close the screen.
     */
    public static Camera getCameraInstance(int cameraId) {
        Camera c = null;
        try {
            c = Camera.open(cameraId); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        	e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }


    static FrameLayout imgShow;


    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.__picker_activity_photo_pager);


        textView1 = (TextView)findViewById(R.string.cube_views_load_more_click_to_load_more);

        // The preview is added at index 0, so the FrameLayout draws it first, beneath every other
        // child.
        mPreview = new Camera2main(this);
        preview = (FrameLayout)findViewById(R.string.cube_views_load_more_loaded_empty);
        minimapView = (ImageView)findViewById(R.string.cube_photo_can_not_use_camera);


        preview.addView(mPreview, 0);

        // Initialize the camera
        mDefaultCameraId = getDefaultCameraId();
        // This can be -1 when there are no cameras; onResume then gets no camera from Camera.open
        // and closes the screen.
        mCameraCurrentlyLocked = mDefaultCameraId;

        btn_scan_track = (Button) findViewById(R.string.cube_views_load_more_error);
        btn_scan_track.setTextSize(textSize);
        // The scan/track button starts scanning only in WAIT and tracking only in PAUSED or
        // PENDING_CONFIRM; in any other mode a press does nothing.
        btn_scan_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_startScanTrack();
            }
        });


        btn_pause_resume = (Button) findViewById(in.srain.cube.R.string.cube_photo_no_enough_space);
        btn_pause_resume.setTextSize(textSize);
        // A three-way choice by mode: WAIT resets the buttons, PAUSED or PENDING_CONFIRM goes to
        // update_resume, and scanning or tracking asks for a pause. update_resume acts only in
        // PAUSED, so a press in PENDING_CONFIRM has no effect.
        btn_pause_resume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (currentMode == MODE_WAIT) {
                    update_wait();
                } else if (currentMode != MODE_SCANNING && currentMode != MODE_ZOOMOUT_TRACKING
                        && currentMode != MODE_ZOOMIN_TRACKING) {
                    update_resume();
                } else {
                    //Scan or TRK
                    update_pause();
                }
            }
        });

        btn_switchZoomIn = (ToggleButton) findViewById(me.iwf.photopicker.R.string.abc_action_mode_done);
        btn_switchZoomIn.setTextSize(textSize);
        // Both zoom toggles start unchecked; showIfChecked later uses the checked state to decide
        // which one stays visible.
        btn_switchZoomIn.setChecked(false);
        btn_switchZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_switch400();
            }
        });


        btn_switchZoomOut = (ToggleButton) findViewById(R.string.cube_photo_can_not_open_album);
        btn_switchZoomOut.setTextSize(textSize);
        btn_switchZoomOut.setChecked(false);
        btn_switchZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_switch100();
            }
        });

        // Runs a camera self-test in WAIT and otherwise records results; update_wait labels it
        // "CamTest" for the WAIT case.
        btn_complete = (Button) findViewById(R.string.cube_mints_exit_tip);
        btn_complete.setTextSize(textSize);
        btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_complete();
            }
        });

        btn_abort = (Button) findViewById(in.srain.cube.R.string.action_settings);
        btn_abort.setTextSize(textSize);
        btn_abort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_abort();
            }
        });

        btn_fill = (Button) findViewById(in.srain.cube.R.string.app_name);
        btn_fill.setTextSize(textSize);
        btn_fill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_fill();
            }
        });

        btn_shot = (Button) findViewById(in.srain.cube.R.string.hello_world);
        btn_shot.setTextSize(textSize);
        btn_shot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_capture();
            }
        });

        progressDisplay = (ProgressBar) findViewById(R.string.cube_views_load_more_loaded_no_more);

        // Must come after every button is looked up, because update_wait touches all of them; it
        // sets the starting WAIT layout.
        update_wait();

    }


    //Switch

    private void update_wait() {
        // enable makes the button clickable, and the next line takes that back. The button stays
        // visible but dead until update_switch100 re-enables it from WAIT, so a magnification must
        // be picked before scanning.
        enable(btn_scan_track, "Mag?");
        btn_scan_track.setClickable(false);
        enable(btn_complete, "CamTest");

        disable(btn_pause_resume);
        // Only zoom-out is offered in WAIT; zoom-in stays hidden until another path shows it.
        enable(btn_switchZoomOut);
        btn_switchZoomOut.setChecked(false);
        disable(btn_switchZoomIn);
        btn_switchZoomIn.setChecked(false);

        enable(btn_fill);
        enable(btn_shot);
        currentMode = MODE_WAIT;
    }

    /**
     * Both branches leave every button visible except complete, and the capture button only while
     * tracking. Tracking always enters MODE_ZOOMOUT_TRACKING, whichever magnification was picked.
     */
    private void update_startScanTrack() {
        if(currentMode == MODE_WAIT){
            btn_scan_track.setText("SCNing");
            disable(btn_complete);
            enable(btn_pause_resume, "Pause");
            showIfChecked(btn_switchZoomOut);
            showIfChecked(btn_switchZoomIn);
            enable(btn_fill);
            disable(btn_shot);
            currentMode = MODE_SCANNING;
            feedback("App: Start scanning");
            // Scanning reports repeatedly through scanCallBack with a code, a progress fraction
            // and an optional minimap.
            SWSIInterface.startScanning(scanCallBack);
        }else if ((currentMode == MODE_PAUSED) || (currentMode == MODE_PENDING_CONFIRM)){
            btn_scan_track.setText("TRKing");
            disable(btn_complete);
            enable(btn_pause_resume, "Pause");
            showIfChecked(btn_switchZoomOut);
            showIfChecked(btn_switchZoomIn);
            enable(btn_fill);
            enable(btn_shot);
            currentMode = MODE_ZOOMOUT_TRACKING;
            feedback("App: Start tracking");
            SWSIInterface.startTrackingAndSingleShot(trackCallBack);
        }
    }

    /**
     * currentMode is not changed here; it changes only when pauseCallBack confirms. The pause
     * button stays hidden meanwhile, so a second request cannot be sent before the first is
     * answered.
     */
    private void update_pause() {
        enable(btn_scan_track, "Pausing");
        enable(btn_complete, "Complete");
        disable(btn_pause_resume);
        showIfChecked(btn_switchZoomOut);
        showIfChecked(btn_switchZoomIn);
        // The false argument separates a plain pause from the abort path, which passes true with
        // pauseAbortCallBack.
        SWSIInterface.pauseByForce(false, pauseCallBack);
    }

    // Called from pauseCallBack once the kernel answers the pause request
    private void pauseConfirmedUpdate(boolean pausedOK) {
        if (pausedOK) {
            lastMode = currentMode;
            currentMode = MODE_PAUSED;
            enable(btn_scan_track, "Paused");
            enable(btn_complete);
            enable(btn_pause_resume, "Resume");
            enable(btn_switchZoomOut);
            enable(btn_switchZoomIn);
        } else {
            feedback("Cannot pause now");
            enable(btn_scan_track);
            enable(btn_pause_resume, "Pause");
            showIfChecked(btn_switchZoomOut);
            showIfChecked(btn_switchZoomIn);
        }
    }

    /**
     * The label comes from the restored mode: SCANNING gives "SCing", and every tracking or
     * pending mode gives "TKing". lastMode then becomes PAUSED, so a second resume without a new
     * pause has no saved mode to return to.
     */
    private void update_resume() {
        if (currentMode == MODE_PAUSED) {
            SWSIInterface.resume();
            if(lastMode == MODE_SCANNING) {
                enable(btn_scan_track, "SCing");
            }else {
                enable(btn_scan_track, "TKing");
            }
            currentMode = lastMode;
            lastMode = MODE_PAUSED;
            enable(btn_pause_resume, "pause");
            disable(btn_complete);
            showIfChecked(btn_switchZoomOut);
            showIfChecked(btn_switchZoomIn);
        }
    }

    /**
     * From WAIT this only arms the scan button and keeps MODE_WAIT. Otherwise it enters
     * MODE_PENDING_CONFIRM, so the scan button then starts tracking at the new magnification.
     */
    private void update_switch100() {

        if(currentMode == MODE_WAIT) {
            enable(btn_scan_track, "Scan");
            disable(btn_complete);
            disable(btn_pause_resume);
            disable(btn_fill);
            disable(btn_shot);

        }else{
            enable(btn_scan_track, "Track");
            disable(btn_complete);
            enable(btn_pause_resume);
            enable(btn_fill);
            enable(btn_shot);
            currentMode = MODE_PENDING_CONFIRM;
        }

            enable(btn_switchZoomOut);
            btn_switchZoomOut.setChecked(true);
            disable(btn_switchZoomIn);
            btn_switchZoomIn.setChecked(false);


        // Assigned after currentMode may have changed, so outside WAIT lastMode also becomes
        // MODE_PENDING_CONFIRM.
        lastMode = currentMode;
        // zoomOutMag is 100, against 400 for the zoom-in button.
        SWSIInterface.switchMagnification(zoomOutMag);
    }

    /**
     * Unlike update_switch100, this always enters MODE_PENDING_CONFIRM and saves the earlier mode
     * first; zoom-out is hidden and unchecked, so only zoom-in stays shown.
     */
    private void update_switch400() {
        enable(btn_scan_track, "Track");
        disable(btn_complete);
        enable(btn_pause_resume);
        disable(btn_switchZoomOut);
        btn_switchZoomOut.setChecked(false);
        enable(btn_switchZoomIn);
        btn_switchZoomIn.setChecked(true);
        enable(btn_fill);
        enable(btn_shot);
        lastMode = currentMode;
        currentMode = MODE_PENDING_CONFIRM;
        SWSIInterface.switchMagnification(zoomInMag);
    }

    /**
     * Outside WAIT the buttons return to WAIT at once, without waiting for completeCallBack, which
     * arrives later and only saves the data.
     */
    private void update_complete() {
        if(currentMode == MODE_WAIT){
            SWSIInterface.autoCameraTest(testDoneCallBack);
        }else{
            SWSIInterface.completeAndRecordResults(completeCallBack);
            update_wait();
        }
    }

    /**
     * In WAIT the kernel is reset directly. Otherwise a forced pause is sent, and the reset
     * happens in pauseAbortCallBack once the pause is answered, while the buttons go back to WAIT
     * immediately.
     */
    private void update_abort() {
        if(currentMode == MODE_WAIT){
            SWSIInterface.reset();
        }else{
            SWSIInterface.pauseByForce(true, pauseAbortCallBack);
            update_wait();
        }
    }

    /**
     * Works as a toggle on transformed. The reset path turns view-change handling off and back on
     * around resetView in one step, while the fill path leaves it off until fillFullViewCallBack
     * turns it on and sets transformed. Until that callback runs, another press starts a second
     * fill.
     */
    private void update_fill() {
        if(transformed){
            mPreview.ignoreViewChange();
            SWSIInterface.resetView();
            mPreview.noignoreViewChange();
            transformed = false;
        }else{
            //Stop for fill view change
            mPreview.ignoreViewChange();
            SWSIInterface.fillFullViewFromData(mPreview, fillFullViewCallBack);
        }

    }

    private void update_capture() {
         SWSIInterface.takeShot(captureCallBack);
    }

    /**
     * INVISIBLE keeps the button's layout space, so the other buttons do not move when it hides.
     */
    private void disable(Button btnIn){
        btnIn.setVisibility(View.INVISIBLE);
        btnIn.setClickable(false);
    }

    /**
     * Only visibility changes; clickability stays as the last enable or disable left it.
     */
    private void showIfChecked(ToggleButton btnIn){
        if(btnIn.isChecked()){
            btnIn.setVisibility(View.VISIBLE);
        }else {
            btnIn.setVisibility(View.INVISIBLE);
        }
    }

    private void enable(Button btnIn, String textToShow){
        btnIn.setVisibility(View.VISIBLE);
        btnIn.setClickable(true);
        btnIn.setText(textToShow);
    }

    private void enable(Button btnIn){
        btnIn.setVisibility(View.VISIBLE);
        btnIn.setClickable(true);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The camera is reopened on every resume because onPause releases it. getCameraInstance
        // returns null if Camera.open throws; with no camera to show or scan with, the screen closes.
        mCamera = getCameraInstance(mCameraCurrentlyLocked);
        if (mCamera == null) {
            finish();
            return;
        }
        // Shutter sound is turned off before the camera is used by the preview or the kernel.
        mCamera.enableShutterSound(false);
        // The preview size is written into the camera parameters before the camera is handed to
        // mPreview.
        setCameraPreviewSize(mCamera);
        mPreview.setCamera(mCamera);

        File extStore = Environment.getExternalStorageDirectory();
        outputPath = extStore.getAbsolutePath() + "/DCIM/test/";

        if (flagUnInited) {
            // The three -1 arguments go to SInit unchanged. Index 0 of the result reports scan
            // support; a true at index 1 is reported as being unable to auto-mute.
            boolean flagSupported[] = SWSIInterface.SInit(mCamera,
                    mCameraCurrentlyLocked,
                    -1, -1, -1);

            if (flagSupported[0]) {
                feedback("Scan Supported.");
            } else {
                feedback("Scan Not Supported.");
            }

            if (flagSupported[1]) {
                feedback("Cannot auto mute camera.");
            } else {
                feedback("Can auto mute camera.");
            }

            flagUnInited = false;
        }

    }//end onResume


    //Initialization

    // Picks the widest supported 4:3 preview size
    private void setCameraPreviewSize(Camera camIn) {
        Camera.Parameters camPara =  mCamera.getParameters();
        List<Camera.Size> previewS= camPara.getSupportedPreviewSizes();
        int previewmaxW = 0;
        int previewmaxH = 0;
        for(int i = 0;i < previewS.size();i++)
        {
            int w_temp = previewS.get(i).width;
            int h_temp = previewS.get(i).height;
            if((w_temp/4*3 == h_temp) &&(w_temp > previewmaxW))
            {
                previewmaxW = w_temp;
                previewmaxH = h_temp;
            }
        }

        camPara.setPreviewSize(previewmaxW, previewmaxH);
        mCamera.setParameters(camPara);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Because the Camera object is a shared resource, it's very important
        // to release it when the activity is paused.
        if (mCamera != null) {
        	// The preview is detached before release, so it no longer holds a camera that is being
        	// freed; mCamera is cleared so a repeated pause skips this block.
        	mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * The parameter hides the static field of the same name. The byte array is sized from the file
     * length cast to int and filled with a single read. Any exception, such as a missing file,
     * prints a stack trace and returns null.
     */
    public static byte[] loadimageData(String fileroot)  {
        byte[] bs = null;
        try {
            File file = new File(fileroot);
            int infoBytes = (int)file.length();
            FileInputStream inBin = new FileInputStream(file);
            bs = new byte[infoBytes];
            inBin.read(bs, 0, infoBytes);

            inBin.close(); } catch (Exception e) {
                e.printStackTrace();
                bs = null;
            }
        return bs;

    }


    /**
     * Every status message goes through SWSIInterface.debugFeedback, not to a widget on this
     * screen.
     */
    public static void feedback(String content) {
        SWSIInterface.debugFeedback(content);
    }

    /**
     * Called from scanCallBack and trackCallBack whenever they receive a non-null minimap.
     */
    public void updateMinimap(Bitmap minimapIn) {
        minimapView.setImageBitmap(minimapIn);
    }


    /**
     * Static camera handle, opened in onResume and set to null in onPause; setCameraPreviewSize
     * reads it directly.
     */
    static Camera mCamera;
    int zoomOutMag = 100;
    int zoomInMag = 400;


    /**
     * Returns true exactly when the package manager reports FEATURE_CAMERA.
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }


    /**
     * intFeedback[0] picks the message and floatReturns[0] is the progress fraction. A fraction of
     * 0 or less leaves the bar as it is; 0.25 with a bar maximum of 100 sets 25.
     */
    private SWSI_callBack scanCallBack = new SWSI_callBack(){
        public void callBack(boolean pauseOK,
                             int[] intFeedback, float[] floatReturns,
                             byte[] binaryStream, Bitmap miniMapToShow ){
            int callBack_code = intFeedback[0];
            float callBack_progress = floatReturns[0];
            if(callBack_progress > 0){
                progressDisplay.setProgress((int)(callBack_progress * progressDisplay.getMax()));
                progressDisplay.refreshDrawableState();
            }
            if (miniMapToShow != null) {
                updateMinimap(miniMapToShow);
            }
            switch ( callBack_code) {
                case SWSI_scanSaveImageOut:
                    SWSIInterface.debugSaveImg(binaryStream, 1);
                    textView1.setTextColor(Color.rgb(0,255,0));
                    textView1.setText("New View Scanned!");
                    break;
                case SWSI_scanErrorMovementTooShortOut:
                    textView1.setTextColor(Color.rgb(0,0,0));
                    // The fraction is printed as a float, so 0.25 shows as "Moving...25.0%".
                    textView1.setText("Moving..." + callBack_progress*100 +"%");
                    break;
                case SWSI_scanErrorMovementTooLongOut:
                    textView1.setTextColor(Color.rgb(255,0,0));
                    textView1.setText("Too fast! Move back a little");
                    break;
                case SWSI_scanErrorLostOut:
                    textView1.setTextColor(Color.rgb(255,0,0));
                    textView1.setText("Lost. Try moving back");
                    break;
                case SWSI_scanErrorPlainImageOut:
                    textView1.setTextColor(Color.rgb(255,0,0));
                    textView1.setText("Too little to track in the view");
                    break;
                case SWSI_scanSaveLastViewImageOut:
                    textView1.setTextColor(Color.rgb(0,255,0));
                    textView1.setText("Last view OK! Paused.");
                    SWSIInterface.debugSaveImg(binaryStream, 1);
                    break;
                // Any code not listed here is shown in red as an unknown kernel answer.
                default:
                    textView1.setTextColor(Color.rgb(255,0,0));
                    textView1.setText("KERNEL ERROR. UNKNOWN FEEDBACK.");
            }
        }
    };

    /**
     * Carries only the yes/no answer to update_pause; the arrays and minimap are ignored.
     */
    private SWSI_callBack pauseCallBack = new SWSI_callBack(){
        public void callBack(boolean pauseOK,
                             int[] intFeedback, float[] floatReturns,
                             byte[] binaryStream, Bitmap miniMapToShow ){
            feedback("Pause callback");
            pauseConfirmedUpdate(pauseOK);
        }
    };

    /**
     * Resets whatever pauseOK reports, so an abort always ends in a reset once the forced pause is
     * answered.
     */
    private SWSI_callBack pauseAbortCallBack = new SWSI_callBack(){
        public void callBack(boolean pauseOK,
                             int[] intFeedback, float[] floatReturns,
                             byte[] binaryStream, Bitmap miniMapToShow ){
           SWSIInterface.reset();
        }
    };

    /**
     * Unlike scanCallBack, this reads no progress value; only the code and the minimap are used.
     */
    private SWSI_callBack trackCallBack = new SWSI_callBack(){
        public void callBack(boolean pauseOK,
                             int[] intFeedback, float[] floatReturns,
                             byte[] binaryStream, Bitmap miniMapToShow ){
            int callBack_code = intFeedback[0];
            if (miniMapToShow != null) {
                updateMinimap(miniMapToShow);
            }

            switch ( callBack_code) {
                case SWSI_trackViewOKOut:
                    textView1.setTextColor(Color.rgb(0,0,0));
                    textView1.setText("Tracking steadily");
                       break;
                case SWSI_trackViewCapturedOut:
                     feedback("SWSI_trackViewCapturedOut Shouldn't be here");
                    break;
                case SWSI_trackErrorMovementTooLongOut:
                    textView1.setTextColor(Color.rgb(255,0,0));
                    textView1.setText("Too fast! Move back a little");
                        break;
                case SWSI_trackErrorLostOut:
                    textView1.setTextColor(Color.rgb(255,0,0));
                    textView1.setText("Lost. Try moving back to where the minimap last shows");
                        break;
                case SWSI_trackErrorPlainImageOut:
                    textView1.setTextColor(Color.rgb(255,0,0));
                    textView1.setText("Too little to track in the view");
                        break;
                case SWSI_trackLastViewOKOut:
                    textView1.setTextColor(Color.rgb(0,255,0));
                    textView1.setText("Last view OK! Paused.");
                    break;
                // The colour is not set here, so the text keeps the colour of the previous
                // message.
                default:
                    textView1.setText("KERNEL ERROR. UNKNOWN FEEDBACK.");
            }
        }
    };

    private SWSI_callBack captureCallBack= new SWSI_callBack(){
        public void callBack(boolean pauseOK,
                             int[] intFeedback, float[] floatReturns,
                             byte[] binaryStream, Bitmap miniMapToShow ){
            // In MODE_WAIT every shot is saved with tag 0 whatever its code, as is a still shot (it
            // comes with no codes) in any mode. Otherwise only code 105 is saved, with tag 2, and
            // other codes are dropped silently.
            if(currentMode == MODE_WAIT || intFeedback == null) {
                SWSIInterface.debugSaveImg(binaryStream, 0);
            }            else{
                int callBack_code = intFeedback[0];
                if  (callBack_code  == SWSI_trackViewCapturedOut) {
                    // Tag 2 marks shots taken while tracking, against 0 for WAIT or still shots, 1
                    // for scanned views and 3 for completed results.
                    SWSIInterface.debugSaveImg(binaryStream, 2);
                    textView1.setTextColor(Color.rgb(0,255,0));
                    textView1.setText("Captured!");
                }
            }
        }
    };

    /**
     * Saves the final data with tag 3; by the time it runs, update_complete has already put the
     * buttons back in WAIT.
     */
    private SWSI_callBack completeCallBack= new SWSI_callBack(){
        public void callBack(boolean pauseOK,
                             int[] intFeedback, float[] floatReturns,
                             byte[] binaryStream, Bitmap miniMapToShow ){

            SWSIInterface.debugSaveImg(binaryStream, 3);
            feedback("Aha, info saved!");
        }
    };

    /**
     * Ends the fill started in update_fill: view-change handling is turned back on and transformed
     * is set, so the next fill press resets the view.
     */
    private SWSI_callBack fillFullViewCallBack= new SWSI_callBack(){
        public void callBack(boolean pauseOK,
        int[] intFeedback, float[] floatReturns,
        byte[] binaryStream, Bitmap miniMapToShow ){
            mPreview.noignoreViewChange();
            transformed = true;
            feedback("Filled!");
        }
    };

    /**
     * Only reports that the self-test started by update_complete in WAIT has finished; the button
     * layout does not change.
     */
    private SWSI_callBack testDoneCallBack= new SWSI_callBack(){
        public void callBack(boolean pauseOK,
                             int[] intFeedback, float[] floatReturns,
                             byte[] binaryStream, Bitmap miniMapToShow ){
            feedback("Test Done!");
        }
    };

}
