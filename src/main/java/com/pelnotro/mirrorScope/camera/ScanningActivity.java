/*
 * Runs a two-phase slide capture on top of the SWSIInterface library: a scan that saves overview
 * tiles, then optional single high-magnification shots at a chosen rate. onCreate reads the scan
 * rate, greys out the lower rates and, on first launch only, runs a hardware test whose result
 * comes back through mMainHandler. photosTake (the shutter button or hardware keys) starts the
 * scan, stops it or takes a shot depending on isScanning and isScanningOrPhotos. Each saved file
 * reaches updateData, which counts it and hands a Bundle to m_handler; m_handler records it in
 * scanningDBAdapter and uploads it when continueUpLoad, set by netWorkChange, allows. complete()
 * then uploads the library's result bytes and opens MedicalNewActivity.
 */
package com.pelnotro.mirrorScope.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.valdadex.swsi.SWSIInterface.SWSIInterface;
import com.valdadex.swsi.SWSIInterface.SWSI_callBack;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.asynctask.ScanningAsyncTask;
import com.pelnotro.mirrorScope.asynctask.ScanningSaveFileAsyncTask;
import com.pelnotro.mirrorScope.controller.activity.MedicalNewActivity;
import com.pelnotro.mirrorScope.controller.service.AsyncJob;
import com.pelnotro.mirrorScope.model.FileModel;
import com.pelnotro.mirrorScope.receiver.NetWorkBroadcastReceiver;
import com.pelnotro.mirrorScope.utils.FileOperateUtil;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MD5Util;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.utils.ToastUtil;
import com.pelnotro.mirrorScope.view.CustomProgressDialog;
import com.pelnotro.mirrorScope.view.IOSAlertDialog;
import com.pelnotro.mirrorScope.view.SwitchRateDialog;
import com.pelnotro.mirrorScope.view.TestCameraProgressDialog;
import com.pelnotro.mirrorScope.view.indicatorview.IndicatorView;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 相机拍摄界面(切片 高倍单张摄像头模组SWSI)
 * 
 */
@SuppressLint({ "ResourceAsColor", "InflateParams" })
public class ScanningActivity extends ABaseActivity implements
		View.OnClickListener, CameraContainer.TakePictureListener,GestureDetector.OnGestureListener,View.OnTouchListener,NetWorkBroadcastReceiver.NetWorkEvevt {
	// 拍照模块
	public static final String TAG = "CameraActivity";
	// Camera preview container; it receives the save root folder, pinch zoom steps and the zoom
	// returned by a child activity.
	public CameraContainer mContainer;
	private GestureDetector detector;
	private TextView ms_40x_tvw;
	private TextView ms_100x_tvw;
	private TextView ms_400x_tvw;
	private TextView ms_1000x_tvw;
	private TextView ms_camera_tv;
	// 扫描模块
	public boolean[] isSWSI;
	private ProgressBar ms_scanning_pbr;
	private TextView complete_bt,return_index_bt;
	private TextView ms_rate_tvw;

	private ImageView switchover_iv;
	private TextView ms_image_count_tv;
	private ImageView photos_iv;

	public FrameLayout ms_scanning_flt;
	public FrameLayout ms_photos_flt;
	private RelativeLayout ms_photos_rlt;
	private ViewPager ms_viewpager;

	// Last zoom level, written by pinch zoom in onTouch or read from the extras of result code 0
	// in onActivityResult.
	private int zoom;

	// 左侧已拍摄多少张照片
	public int i_left = 0;
	// 高清放大显示多少张照片
	private int i_hdCount = 0;
	// Touch state for pinch zoom: MODE_INIT after a first finger goes down, MODE_ZOOM once a
	// second finger goes down.
	private static final int MODE_INIT = 0;
	private static final int MODE_ZOOM = 1;
	// Finger distance in pixels at the last applied zoom step; each step compares against it.
	private float startDis;
	// Current pinch state, either MODE_INIT or MODE_ZOOM.
	private int mode = MODE_INIT;
	// Magnification for single shots, set by the 40/100/400/1000 buttons or the typed value; sent
	// as the rate of "2" images.
	private int rate;
	// True while the preview is in its reset view, false after fillFullViewFromData; switchover_iv
	// toggles it.
	private boolean isCircle = true;
	// 扫描模块显微镜倍率用户已经设置好的
	private int scanningRate;
	// 扫描模块判断是否已暂停完成拍摄
	private boolean isScanning = false;
	// 扫描模式与拍照模式切换判断标志
	private boolean isScanningOrPhotos = false;
	// 扫描时耗时长
	private CustomProgressDialog loadingDialog;
	// 扫描二进制流
	private byte[] scanningBinaryStream;
	// Saves the raw bytes of one scan tile in the background; a new task is made for each tile.
	private ScanningSaveFileAsyncTask scanningFileAsyncTask;
	private ScanningAsyncTask scanningAsyncTask;

	// 选择好的图片path
	private static final String SAVEKEYNAME = "sKey";
	// SharedPreferences file that holds both the selected path set and the ISCAMERAACTIVITY flag
	// written by complete().
	private static final String SAVEFILENAME = "saveSelectPaths";
	private static final String ISCAMERAACTIVITY = "isCameraActivity";
	// The preferences object and editor are reopened on every save; they keep no state between
	// calls.
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	// 扫描倍率切换Dialog
	private SwitchRateDialog switchRateDialog;
	// 首次进入时检测摄像头
	private boolean scanningIsFirst = true;

    // Message codes that the hardware-test callback posts to mMainHandler.
    private static final int SUCCEED = 1000;
    private static final int FAILURE = 1001;

    // The two pages of the bottom ViewPager: fixed rate buttons on the left page, a typed rate on
    // the right page.
    private List<View> viewList;//左右滑
    private IndicatorView mIndicatorView;
    private View ms_camera_bottom_viewpager_left;
    private View ms_camera_bottom_viewpager_right;
    private EditText ms_camera_bottom_viewpager_rate_ett;//高倍率
    private Button ms_camera_bottom_viewpager_confirm_btn;//确定

    // Shows the minimap bitmap that the library returns with scan tiles and tracking frames.
    private ImageView ms_miniimg_ivw;

    /**编写扫描图片路径*/
    private static final String mSaveRootFile = "scaningPathImages";
    // Session key: device UUID, an underscore and a timestamp to the millisecond; every DB row and
    // upload of this capture uses it.
    private String pathMark;
    // Doctor id read once in onCreate; it is sent with every tile and shot of the session.
    private String doctorId;

    // Gate for uploads of newly recorded images; only netWorkChange sets it, and m_handler reads
    // it.
    private boolean continueUpLoad = false;
    // returnObject of the accepted result upload, passed on to MedicalNewActivity.
    private String configInfo = "";
    // Stays true until a result upload fails; after that the complete button resends the stored
    // bytes instead of running complete() again.
    private boolean scanningBinaryStreamUpLoadFailureFlag = true;

    // Dialog shown during the first-launch hardware test; mMainHandler updates it and dismisses it
    // later.
    private TestCameraProgressDialog testCameraProgressDialog;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before initView, because initView looks up every view by id.
		setContentView(R.layout.ms_activity_camera);
		initView();
        MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.transparent_background);
		// Keeps the screen on for the whole scan, since scanning can take a long time.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Gives the container the same root folder name that saveScanningImage and complete() use.
		mContainer.setRootPath(mSaveRootFile);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// Without extras, scanningRate keeps its default of 0, so no rate button is greyed.
			scanningRate = bundle.getInt("scanningRate");
		}
		// Greys the fixed rates below the scan rate; for example, 400 is over 100 but not over
		// 400, so only 40 and 100 are greyed. Greyed buttons can still be clicked, but switchRate
		// turns down any rate below the stored scan rate.
		if(scanningRate > 400){
			setSelectedStatus(ms_40x_tvw);
			setSelectedStatus(ms_100x_tvw);
			setSelectedStatus(ms_400x_tvw);
		}else if(scanningRate > 100){
			setSelectedStatus(ms_40x_tvw);
			setSelectedStatus(ms_100x_tvw);
		}else if(scanningRate > 40){
			setSelectedStatus(ms_40x_tvw);
		}

		scanningIsFirst = MyPreference.getInstance(this).getScanningIsFirst();
		// The flag is cleared before the test starts, so the test runs once even if it is
		// interrupted.
		if(scanningIsFirst){
		  MyPreference.getInstance(this).setScanningIsFirst(false);
          // The dialog was built in initView, so this check only stops a second show.
          if (testCameraProgressDialog != null && !testCameraProgressDialog.isShowing()) {
              testCameraProgressDialog.show();
          }
          // Starts the hardware test 10 ms later on the main thread, after the dialog has been
          // shown.
          mMainHandler.postDelayed(runnable,10L);//自动化测试
        }

        //文件夹路径
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String time = sdf1.format(new Date());
        // Every tile and shot of this capture is grouped under this key, in the database and on
        // the server.
        pathMark = MyPreference.getInstance(this).getUuid()+"_"+time;
        doctorId = MyPreference.getInstance(this).getDoctor().getDoctorId();
        // Sets continueUpLoad for the current network before any image is saved; on mobile data
        // this asks the user first.
        netWorkChange(netWorkType);
    }

	private void initView() {
		// Gets every widget and listener ready; the magnification controls live in inflated pager
		// pages, not in the activity layout.
		mContainer = (CameraContainer) findViewById(R.id.container);
		return_index_bt = (TextView) findViewById(R.id.return_index_bt);
		photos_iv = (ImageView) findViewById(R.id.photos_iv);
        ms_miniimg_ivw = (ImageView) findViewById(R.id.ms_miniimg_ivw);

		switchover_iv = (ImageView) findViewById(R.id.switchover_iv);
		ms_image_count_tv = (TextView) findViewById(R.id.ms_image_count_tv);
		ms_camera_tv = (TextView) findViewById(R.id.ms_camera_tv);
		// The activity opens in scan mode: panorama label, progress bar shown, photo frame hidden,
		// complete button invisible.
		ms_camera_tv.setText("全景");
		complete_bt = (TextView) findViewById(R.id.complete_bt);
		// 扫描拍摄
		ms_scanning_pbr = (ProgressBar) findViewById(R.id.ms_scanning_pbr);
		ms_scanning_pbr.setVisibility(View.VISIBLE);
		ms_rate_tvw = (TextView) findViewById(R.id.ms_rate_tvw);
		ms_rate_tvw.setVisibility(View.GONE);
		ms_photos_rlt = (RelativeLayout) findViewById(R.id.ms_photos_rlt);
		ms_scanning_flt = (FrameLayout) findViewById(R.id.ms_scanning_flt);
		ms_photos_flt = (FrameLayout) findViewById(R.id.ms_photos_flt);
		ms_viewpager = (ViewPager) findViewById(R.id.ms_viewpager);
		ms_scanning_flt.setVisibility(View.VISIBLE);
		ms_photos_flt.setVisibility(View.INVISIBLE);
		switchover_iv.setVisibility(View.GONE);
		// The complete button only becomes visible when the user switches to single shots in
		// photosTake.
		complete_bt.setVisibility(View.INVISIBLE);
        loadingDialog = new CustomProgressDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		// The loading dialog cannot be dismissed by the user; only the upload and pause callbacks
		// close it.
		loadingDialog.setCancelable(false);
        testCameraProgressDialog = new TestCameraProgressDialog(this,"正在检测硬件,大约需要10秒......");

		complete_bt.setOnClickListener(this);
		return_index_bt.setOnClickListener(this);
		photos_iv.setOnClickListener(this);
		// The shutter gets both a click and a touch listener; onTouch returns false for it so the
		// click still fires.
		photos_iv.setOnTouchListener(this);
		mContainer.setOnTouchListener(this);
		switchover_iv.setOnClickListener(this);
		ms_rate_tvw.setOnClickListener(this);
		// This GestureDetector constructor uses the activity as its listener, so the
		// onDown/onFling methods below are its callbacks.
		detector = new GestureDetector(this);

		//左滑视图
		LayoutInflater layoutInflater = getLayoutInflater();
		// Pages are inflated with no parent, because pagerAdapter adds them to the pager itself.
		ms_camera_bottom_viewpager_left = layoutInflater.inflate(R.layout.ms_camera_bottom_viewpager_left,null);
        ms_camera_bottom_viewpager_right = layoutInflater.inflate(R.layout.ms_camera_bottom_viewpager_right,null);

        // The rate buttons belong to the left page, so they are looked up on that view and not
        // through the activity.
        ms_40x_tvw = (TextView) ms_camera_bottom_viewpager_left.findViewById(R.id.ms_40x_tvw);
		ms_100x_tvw = (TextView) ms_camera_bottom_viewpager_left.findViewById(R.id.ms_100x_tvw);
		ms_400x_tvw = (TextView) ms_camera_bottom_viewpager_left.findViewById(R.id.ms_400x_tvw);
		ms_1000x_tvw = (TextView) ms_camera_bottom_viewpager_left.findViewById(R.id.ms_1000x_tvw);

        ms_camera_bottom_viewpager_rate_ett = (EditText)ms_camera_bottom_viewpager_right.findViewById(R.id.ms_camera_bottom_viewpager_rate_ett);
        ms_camera_bottom_viewpager_confirm_btn = (Button)ms_camera_bottom_viewpager_right.findViewById(R.id.ms_camera_bottom_viewpager_confirm_btn);

        ms_40x_tvw.setOnClickListener(this);
		ms_100x_tvw.setOnClickListener(this);
		ms_400x_tvw.setOnClickListener(this);
		ms_1000x_tvw.setOnClickListener(this);

		ms_camera_bottom_viewpager_confirm_btn.setOnClickListener(this);
		viewList = new ArrayList<View>();// 将要分页显示的View装入数组中
		viewList.add(ms_camera_bottom_viewpager_left);
		viewList.add(ms_camera_bottom_viewpager_right);
		// pagerAdapter reads viewList, so the list has to be filled before the adapter is set.
		ms_viewpager.setAdapter(pagerAdapter);
        mIndicatorView = (IndicatorView) findViewById(R.id.id_indicator);
        mIndicatorView.setViewPager(ms_viewpager);
	}

    // One-time hardware test, posted from onCreate on the first launch.
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	//检测摄像头硬件是否支持扫描
            SWSIInterface.autoCameraTest(new SWSI_callBack() {
                @Override
                public void callBack(boolean is, int[] feedbackCode, float[] scanningProgress, byte[] scanningImage, Bitmap miniMap) {
                    // The callback carries a format code, an image width and an image height in
                    // feedbackCode[0..2]; they are stored before success is judged.
                    MyPreference.getInstance(ScanningActivity.this).setFormatCode(feedbackCode[0]);
                    MyPreference.getInstance(ScanningActivity.this).setScanImgWidth(feedbackCode[1]);
                    MyPreference.getInstance(ScanningActivity.this).setScanImgHeight(feedbackCode[2]);
                    // The result goes to mMainHandler as a message, so the dialog is updated on
                    // the main thread whatever thread runs this callback.
                    Message message = new Message();
                    if (is) {
                        message.what = SUCCEED;
                    } else {
                        message.what = FAILURE;
                    }
                    mMainHandler.sendMessage(message);
                }
            });
        }
    };

    // Created on the main thread with the activity, so handleMessage runs there and can touch the
    // dialog.
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUCCEED:
                    // Success: records scanning support, shows the success image and closes the
                    // dialog after 3 seconds.
                    MyPreference.getInstance(ScanningActivity.this).setIsSupportScanning(true);
                    testCameraProgressDialog.setImageViewDrawable(getResources().getDrawable(R.drawable.activity_progress_test_camera_yes));
                    testCameraProgressDialog.setTextView("正在检测硬件成功,可以正常使用!");
                    testCameraProgressDialog.setImageViewVisibility(View.VISIBLE);
                    testCameraProgressDialog.setProgressBarVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            testCameraProgressDialog.dismiss();
                        }
                    }, 3000);
                    break;
                case FAILURE:
                    // Failure: records no support, hides the image, shows the slow-scan notice and
                    // closes the dialog after 4 seconds.
                    MyPreference.getInstance(ScanningActivity.this).setIsSupportScanning(false);
                    testCameraProgressDialog.setImageViewDrawable(getResources().getDrawable(R.drawable.activity_progress_test_camera_no));
                    testCameraProgressDialog.setTextView("由于手机底层驱动不支持优化,扫描速度受限会偏慢!");
                    testCameraProgressDialog.setImageViewVisibility(View.GONE);
                    testCameraProgressDialog.setProgressBarVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            testCameraProgressDialog.dismiss();
                        }
                    }, 4000);
                    break;
            }
        }
    };

	// Only the background and text colour change; the view stays enabled and clickable.
	private void setSelectedStatus(TextView tv){
		tv.setBackground(getResources().getDrawable(R.drawable.ms_camera_bootom_circle_bg_gray));
		tv.setTextColor(getResources().getColor(R.color.color_white));
	}




	// Handles one scan tile from scanCallBack; null bytes are ignored and do not update the
	// minimap either.
	private void saveScanningImage(byte[] binaryStream,Bitmap miniMap){
        if(binaryStream!=null){
            String mImageFolder = FileOperateUtil.getFolderPath(this,FileOperateUtil.TYPE_IMAGE,mSaveRootFile);
            File file = new File(mImageFolder);
            // Creates the image folder on first use, so the file written by the task has a parent.
            if(!file.exists()){
                file.mkdirs();
            }
            // The .jpg suffix matters, because complete() only lists .jpg files in this folder.
            String imgName = FileOperateUtil.createFileName(".jpg");
            String imagePath = file+File.separator+imgName;
            // Tag "1" marks the file as a scan tile; takePicture uses "2" for single shots.
            scanningFileAsyncTask = new ScanningSaveFileAsyncTask(this,imagePath,"1");
            scanningFileAsyncTask.execute(binaryStream);
            if(miniMap!=null){
                updateMinimap(miniMap);
            }
        }
    }

    // Called for scan tiles and tracking frames; the newest bitmap replaces the previous one.
    public void updateMinimap(final Bitmap minimapIn) {
        ms_miniimg_ivw.setImageBitmap(minimapIn);
    }

	/*编写保存文件路径*/
	public void updateData(final String saveFileNamePath, final String scanningOrShot){
        // Turns the shutter back on, after takePicture turned it off for the save.
        photos_iv.setEnabled(true);
		// Any tag other than "1" or "2" changes no counter and leaves imageIndex and rate out of
		// the Bundle.
		if(scanningOrShot.equals("1")){
            i_left ++;
            ms_image_count_tv.setText(String.valueOf(i_left));
		}else if(scanningOrShot.equals("2")){
            i_hdCount ++;
            ms_image_count_tv.setText(String.valueOf(i_hdCount));
		}
        // The MD5 and the counters are read on the calling thread, before the background job, so
        // each image keeps its own imageIndex.
        final String imageMd5 = MD5Util.getMD5ByFile(new File(saveFileNamePath));
        final int tileIndex = i_left, shotIndex = i_hdCount;
        // The background job only builds the message; the DB insert and any upload run later on
        // the main thread in m_handler.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Message message = m_handler.obtainMessage();
                message.arg1 = 0;
                Bundle bundle = new Bundle();
                bundle.putString("pathMark", pathMark);
                bundle.putString("doctorId", doctorId);
                bundle.putString("imageMd5", imageMd5);
                if(scanningOrShot.equals("1")){
                    bundle.putString("imageIndex", String.valueOf(tileIndex));
                    bundle.putString("rate", String.valueOf(scanningRate));
                }else if(scanningOrShot.equals("2")){
                    bundle.putString("imageIndex", String.valueOf(shotIndex));
                    bundle.putString("rate", String.valueOf(rate));
                }
                bundle.putString("filePath", saveFileNamePath);
                bundle.putString("scanningOrShot", scanningOrShot);
                message.setData(bundle);
                m_handler.sendMessage(message);
                // The main-thread job is empty; nothing waits for it.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                    }
                });
            }
        });
	}

    // Receives one message per saved file from updateData.
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 0 is the only message kind it handles; any other value is ignored.
            if(msg.arg1 == 0){
                String pathMark = msg.getData().getString("pathMark");
                String doctorId = msg.getData().getString("doctorId");
                String imageMd5 = msg.getData().getString("imageMd5");
                String imageIndex = msg.getData().getString("imageIndex");
                String filePath = msg.getData().getString("filePath");
                String scanningOrShot = msg.getData().getString("scanningOrShot");
                String rate = msg.getData().getString("rate");
                // The row is inserted with upload flag "false" before any upload, so an image
                // saved while uploads are off is still recorded for this pathMark.
                MirrorApplication.scanningDBAdapter.open();
                MirrorApplication.scanningDBAdapter.insertImage(pathMark,doctorId,imageMd5,imageIndex,filePath,scanningOrShot,rate,"false");
                MirrorApplication.scanningDBAdapter.close();
                // continueUpLoad is only checked here, at the moment an image is recorded.
                if(continueUpLoad){
                    Log.d(TAG,"网络状态为无线网，或者用户允许使用移动网络上传");
                    // Tiles go to the scan upload with isFinished "0"; everything else goes to the
                    // high-magnification upload with its rate.
                    if(scanningOrShot.equals("1")){
                        medicalUpload(pathMark,doctorId,imageMd5,imageIndex,"0",filePath);
                    }else{
                        uploadPathDetailImg(pathMark,doctorId,rate,imageIndex,filePath);
                    }
                }else{
                    Log.d(TAG,"没有网络，暂停上传");
                }
            }
        }
    };

	/** 编写：上传病理扫描图片
	 * @param pathologyMark
	 * @param doctorId
	 * @param imageMd5
	 * @param imageIndex
	 * @param isFinished
	 * @param filePath*/
    private synchronized void medicalUpload(final String pathologyMark, final String doctorId, final String imageMd5, final String imageIndex, String isFinished, final String filePath){

        // Values are added to the query string exactly as they are passed in.
        String paramStr = "pathologyMark="+pathologyMark+
                            "&doctorId="+doctorId+
                            "&imageMd5="+imageMd5+
                            "&imageIndex="+imageIndex+
                            "&isFinished="+isFinished;
        final File file = new File(filePath);
        String url =MyConfig.getUrlByHostAndName("medical_hostname","uploadPathImg")+"?"+paramStr;
        try {
            // A missing file, such as one already deleted after an earlier success, sends nothing
            // and schedules no retry.
            if(file.exists()){
                RequestParams params = new RequestParams();
                params.put("upload", file);
                // Called each time before anotherHttpClient is used.
                FileModel.getFileModel(this);
                FileModel.anotherHttpClient.post(url,params,  new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // A non-200 status or an empty body only leaves the row at "false"; only a
                        // parsed body whose responseCode differs from HTTP_OK leads to a retry.
                        if(bytes!=null && i==200){
                            String  str = new String(bytes);
                            if(str!=null&&!str.isEmpty()){
                                Map<String,String> responMap = JSONUtils.parseKeyAndValueToMap(str);
                                if(responMap!=null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())){
                                    String medicalUploadFilePath = responMap.get("returnObject");
                                    Log.d(TAG,"上传病理扫描图片成功--->"+medicalUploadFilePath);
                                    MirrorApplication.scanningDBAdapter.open();
                                    // The row is updated by file path, so the same path must not
                                    // be used for two rows.
                                    MirrorApplication.scanningDBAdapter.updateImageByFilePath(filePath,"true");
                                    MirrorApplication.scanningDBAdapter.close();
                                    // The local copy is deleted only after the server has accepted
                                    // it and the DB row has been marked.
                                    FileOperateUtil.deleteFile(filePath,ScanningActivity.this);
                                }else{
                                    Log.d(TAG, "上传病理扫描图片失败");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            medicalUpload(pathologyMark,doctorId,imageMd5,imageIndex,"0",filePath);
                                        }
                                    },100L);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        Log.d(TAG, "上传病理扫描图片失败");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                medicalUpload(pathologyMark,doctorId,imageMd5,imageIndex,"0",filePath);
                            }
                        },100L);
                    }
                });
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** 编写：上传病理高倍拍摄图片
     * @param pathologyMark
     * @param doctorId
     * @param scanRate
     * @param imageIndex
     * @param filePath*/
    private synchronized void uploadPathDetailImg(final String pathologyMark, final String doctorId, final String scanRate, final String imageIndex, final String filePath){
        // Same flow as medicalUpload for single shots, sending scanRate in place of imageMd5 and
        // isFinished.
        String paramStr = "pathologyMark="+pathologyMark+
                "&doctorId="+doctorId+
                "&scanRate="+scanRate+
                "&imageIndex="+imageIndex;
        final File file = new File(filePath);
		String url =MyConfig.getUrlByHostAndName("medical_hostname","uploadPathDetailImg")+"?"+paramStr;
		try {
            // As in medicalUpload, a missing file ends the chain without a request.
            if(file.exists()){
                RequestParams params = new RequestParams();
                params.put("upload", file);
                FileModel.getFileModel(this);
                FileModel.anotherHttpClient.post(url,params,  new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        if(bytes!=null && i==200){
                            String  str = new String(bytes);
                            if(str!=null&&!str.isEmpty()){
                                Map<String,String> responMap = JSONUtils.parseKeyAndValueToMap(str);
                                // Accepted only when status is 200 and responseCode equals
                                // HTTP_OK; then the row is marked "true" and the file deleted.
                                if(responMap!=null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())){
                                    String medicalUploadFilePath = responMap.get("returnObject");
                                    Log.d(TAG,"上传病理高倍率图片成功--->"+medicalUploadFilePath);
                                    MirrorApplication.scanningDBAdapter.open();
                                    MirrorApplication.scanningDBAdapter.updateImageByFilePath(filePath,"true");
                                    MirrorApplication.scanningDBAdapter.close();
                                    FileOperateUtil.deleteFile(filePath,ScanningActivity.this);
                                }else{
                                    Log.d(TAG, "上传病理高倍率图片失败");
                                    // A refused reply reposts after 100 ms; each repost can fail
                                    // and schedule another.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            uploadPathDetailImg(pathMark,doctorId,scanRate,imageIndex,filePath);
                                        }
                                    },100L);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        Log.d(TAG, "上传病理高倍率图片失败");
                        // One retry after 100 ms, as for a refused upload.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uploadPathDetailImg(pathMark,doctorId,scanRate,imageIndex,filePath);
                            }
                        },100L);
                    }
                });
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    // Shutter logic. In single-shot mode it takes a picture. In scan mode the first press starts
    // scanning and a later press tries to stop, which needs at least four saved tiles.
    private void photosTake(){
        if(isScanningOrPhotos){
            // isScanningOrPhotos becomes true only in the "是" branch below; from then on every
            // press takes a single shot.
            takePicture();
        }else{
            if(!isScanning){
                // The flag is set before the library calls, so a second press during start-up goes
                // to the stop branch.
                isScanning = true;
                photos_iv.setImageDrawable(getResources().getDrawable(R.drawable.ms_photos_pause_iv));
                // The library is reset and set to the scan rate from onCreate before scanning
                // starts, so every tile is taken at that rate.
                SWSIInterface.reset();
                SWSIInterface.switchMagnification(scanningRate);
                SWSIInterface.startScanning(scanCallBack);
            }else{
                // i_left only counts tiles that reached updateData; for example, with 3 tiles the
                // dialog is shown and scanning goes on.
                if(i_left < 4){
                    new IOSAlertDialog(ScanningActivity.this).builder()
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .setMsg("切片扫描图片必须不小于四张")
                            .setPositiveButton("确定",new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                }else{
                    // If the library refuses the pause, nothing happens here and isScanning stays
                    // true, so the next press tries again.
                    SWSIInterface.pauseByForce(false, new SWSI_callBack() {
                        @Override
                        public void callBack(boolean is, int[] feedbackCode, float[] scanningProgress, byte[] scanningImage, Bitmap miniMap) {
                            Log.d(TAG,"是否允许暂停:"+is+"2.扫描结束，暂停，等用户确认 pauseByForce");
                            if(is){
                                new IOSAlertDialog(ScanningActivity.this).builder()
                                        .setCancelable(true)
                                        .setCanceledOnTouchOutside(false)
                                        .setMsg("是否进入高倍单张拍摄")
                                        .setPositiveButton("是",new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // This switches to single-shot mode. From now on
                                                // photosTake() goes to takePicture(), and the
                                                // counter shows i_hdCount instead of i_left.
                                                SWSIInterface.startTrackingAndSingleShot(trackingCallBack);
                                                isScanningOrPhotos = true;
                                                ms_scanning_flt.setVisibility(View.GONE);
                                                ms_photos_flt.setVisibility(View.VISIBLE);
                                                complete_bt.setVisibility(View.VISIBLE);
                                                complete_bt.setEnabled(true);
                                                ms_camera_tv.setText("拍照");
                                                ms_image_count_tv.setText(String.valueOf(i_hdCount));
                                                isScanning = false;
                                                photos_iv.setImageDrawable(getResources().getDrawable(R.drawable.activity_scanning_shot_btn_selector));
                                                ms_scanning_pbr.setVisibility(View.GONE);
                                            }
                                        })
                                        .setNegativeButton("否",new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Choosing no single shots ends the session right
                                                // away: the loading dialog is shown and the results
                                                // are recorded and uploaded.
                                                loadingDialog.show();
                                                complete();
                                            }
                                        }).show();
                            }
                        }
                    });
                }
            }
        }
    }



    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photos_iv:
            photosTake();
            break;
		// Hides the scan frame and shows the photo frame again.
		case R.id.ms_rate_tvw://返回单张拍摄视图
			ms_scanning_flt.setVisibility(View.GONE);
			ms_photos_flt.setVisibility(View.VISIBLE);
			break;
		case R.id.switchover_iv:
            // Turned off until the fill callback runs, so the view cannot be toggled twice while
            // the fill is still running.
            switchover_iv.setEnabled(false);
			if(isCircle){
                isCircle = false;
                // Fills the full view from the library data; the icon and the button are only
                // updated in the callback.
                SWSIInterface.fillFullViewFromData(mContainer.mCameraView, new SWSI_callBack() {
                    @Override
                    public void callBack(boolean is, int[] feedbackCode, float[] scanningProgress, byte[] scanningImage, Bitmap miniMap) {
                        Log.d(TAG, "fillFullViewFromData......");
                        switchover_iv.setImageResource(R.drawable.ms_switchover_rectangle_iv);
                        switchover_iv.setEnabled(true);
                    }
                });
			}else{
                isCircle = true;
                switchover_iv.setImageResource(R.drawable.ms_switchover_circle_iv);
				// Going back to the reset view is immediate, so the button is turned on again at
				// once.
				SWSIInterface.resetView();
                switchover_iv.setEnabled(true);
                Log.d(TAG,"resetView......");
            }
			break;
		// Each fixed button sets the rate field first; switchRate then checks it against the
		// allowed range.
		case R.id.ms_40x_tvw:
			rate = 40;
			switchRate(rate);
			break;
		case R.id.ms_100x_tvw:
			rate = 100;
			switchRate(rate);
			break;
		case R.id.ms_400x_tvw:
			rate = 400;
			switchRate(rate);
			break;
		case R.id.ms_1000x_tvw:
			rate = 1000;
			switchRate(rate);
			break;
		case R.id.ms_camera_bottom_viewpager_confirm_btn:
			// Blank input is ignored; any other text is parsed as a whole magnification, such as
			// "600".
			if(!"".equals(ms_camera_bottom_viewpager_rate_ett.getText().toString().trim())){
                rate = Integer.parseInt(ms_camera_bottom_viewpager_rate_ett.getText().toString().trim());
                switchRate(rate);
            }
			break;
		case R.id.return_index_bt:
			backPrevious();
			break;
		case R.id.complete_bt:
            // Shown first; every path below either dismisses it or leaves it to uploadByte.
            loadingDialog.show();
            // While no result upload has failed, finishing runs complete(); after a failure it
            // resends the stored bytes.
            if(scanningBinaryStreamUpLoadFailureFlag){
                // In single-shot mode the library must agree to pause first; if it refuses, the
                // dialog is dismissed and nothing is recorded.
                if(isScanningOrPhotos){
                    SWSIInterface.pauseByForce(false, new SWSI_callBack() {
                        @Override
                        public void callBack(boolean is, int[] feedbackCode, float[] scanningProgress, byte[] scanningImage, Bitmap miniMap) {
                            Log.d(TAG,"是否允许暂停:"+is+"2.扫描结束，暂停，等用户确认 pauseByForce");
                            if(is){
                                complete();
                            }else{
                                if (loadingDialog!=null&&loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                                Log.d(TAG,"是否允许暂停:"+is+" 不允许暂停,未能获得扫描configinfo文件");
                            }
                        }
                    });
                }else{
                    complete();
                }
            }else{
                Log.d(TAG,"scanningBinaryStream--->"+scanningBinaryStream);
                // The resend passes null selectPaths, so MedicalNewActivity then gets no path
                // list.
                uploadByte(scanningBinaryStream,null);
            }
			break;
		default:
			break;
		}
	}

    // Scan callback registered by photosTake: it updates the progress bar and saves every tile
    // that the library reports.
    private SWSI_callBack scanCallBack = new SWSI_callBack() {
        @Override
        /**
         * 扫描回调  scanningProgress,feedbackCode,miniMap,scanningImage
         *  feedbackCode:
         * 	CAPTURED  ：		3，	//  已采录到一张片子
         *	TRACK_FAIL_ZOUT：	5，	//  无法追踪视野，可能是移动距离过大，请后退！
         *	TRACK_FAIL_ZIN：	6，	//  无法追踪视野，可能是移动距离过大，请后退！
         *	AREA_EXCEED：		7,  //  画面空白面积比例过高，可能导致不稳定，请远离空白区域！
         *	                    8,  //  同样保存扫描图片
         *
         * Returns:	floatReturn
         *	progress百分比在这里；
         */
        public void callBack(boolean is, int[] feedbackCode, float[] scanningProgress, byte[] scanningImage, Bitmap miniMap) {
            // progress is a fraction of the whole; for example, 0.37 with a bar max of 100 gives
            // 37. Zero or negative values leave the bar unchanged.
            float progress = scanningProgress[0];
            if(progress > 0.0f){
                ms_scanning_pbr.setProgress((int)(ms_scanning_pbr.getMax()*progress));
                ms_scanning_pbr.refreshDrawableState();
            }
            switch (feedbackCode[0]) {
                // Both the last-view code and the captured code save the tile, and each saved tile
                // raises i_left by one.
                case SWSI_scanSaveLastViewImageOut:
                    saveScanningImage(scanningImage,miniMap);
                    break;
                case SWSI_scanErrorPlainImageOut:
                    //AREA_EXCEED
                    ToastUtil.showToast(ScanningActivity.this,"画面空白面积比例过高，可能导致不稳定，请远离空白区域!");
                    break;
                case SWSI_scanErrorMovementTooLongOut:
                    //TRACK_FAIL_ZOUT
                    ToastUtil.showToast(ScanningActivity.this,"无法追踪视野,可能是移动距离过大，请后退!");
                    break;
                case SWSI_scanErrorLostOut:
                    //TRACK_FAIL_ZIN
                    ToastUtil.showToast(ScanningActivity.this,"无法追踪视野,可能是移动距离过大，请后退!");
                    break;
                case SWSI_scanSaveImageOut:
                    //CAPTURED
                    saveScanningImage(scanningImage,miniMap);
                    break;
                // Other codes only change the progress bar.
                default:
                    break;
            }
        }
    };

	// Tracking callback for single-shot mode: it refreshes the minimap and turns the shutter on
	// only while the view is tracked.
	private SWSI_callBack trackingCallBack = new SWSI_callBack() {
        @Override
        public void callBack(boolean is, int[] feedbackCode, float[] scanningProgress, byte[] scanningImage, Bitmap miniMap) {
            if(miniMap!=null){
                updateMinimap(miniMap);
            }
            switch (feedbackCode[0]) {
                // These two codes leave the shutter as it is.
                case SWSI_trackViewCapturedOut:
                    break;
                case SWSI_trackLastViewOKOut:
                    break;
                // Any tracking error turns the shutter off and shows a toast until a later frame
                // reports SWSI_trackViewOKOut.
                case SWSI_trackErrorMovementTooLongOut:
                    photos_iv.setEnabled(false);
                    ToastUtil.showToast(ScanningActivity.this,"无法追踪视野,可能是移动距离过大，请后退!");
                    break;
                case SWSI_trackErrorLostOut:
                    photos_iv.setEnabled(false);
                    ToastUtil.showToast(ScanningActivity.this,"无法追踪视野,可能是移动距离过大，请后退!");
                    break;
                case SWSI_trackErrorPlainImageOut:
                    photos_iv.setEnabled(false);
                    ToastUtil.showToast(ScanningActivity.this,"画面空白面积比例过高，可能导致不稳定，请远离空白区域!");
                    break;
                case SWSI_trackViewOKOut:
                    photos_iv.setEnabled(true);
                    break;
                // Unknown codes also turn the shutter off.
                default:
                    photos_iv.setEnabled(false);
                    break;
            }
        }
    };

    // Empty; the listener interface requires it.
    @Override
    public void onAnimtionEnd(Bitmap bm, boolean isVideo) {

    }

    // Checks a single-shot magnification and asks the user to turn the microscope to it. Rates
    // over 1000 and rates below the stored scan rate are turned down; for example, with a stored
    // rate of 100, pressing 40 only shows a toast.
    private void switchRate(final int _rate){
        if(_rate>1000){
            ToastUtil.showToast(ScanningActivity.this,"扫描倍率不能大于1000倍");
            return;
        }
        // The bound comes from MyPreference, not from the scanningRate field read in onCreate.
        int scannRate = MyPreference.getInstance(this).getScanningRate();
        if(_rate < scannRate){
            ToastUtil.showToast(ScanningActivity.this,"拍摄倍率不能小于扫描倍率");
            return;
        }
        // The library must agree to pause before the dialog is shown; if it refuses, the request
        // is dropped.
        SWSIInterface.pauseByForce(false, new SWSI_callBack() {
            @Override
            public void callBack(boolean is, int[] feedbackCode, float[] progressReturns, byte[] byteReturns, Bitmap miniMap) {
                Log.d(TAG,"是否允许暂停:"+is+"2.扫描结束，暂停，等用户确认 pauseByForce");
                if(is){
                    // The photo panel is hidden and passed to the dialog while the microscope is
                    // being switched.
                    ms_photos_rlt.setVisibility(View.GONE);
                    switchRateDialog = new SwitchRateDialog(ScanningActivity.this,_rate,ms_photos_rlt,"请在20秒内将显微镜倍率切换到"+rate+"X请勿X,Y轴移动载玻片,仅通过Z轴调整焦距");
                    switchRateDialog.builder()
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setFinishButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The finish button hands the rate field to switchSingleShot.
                                    switchSingleShot(rate);
                                }
                            }).show();
                }
            }
        });
    }

    // Shows the camera frame with the new rate label and the view switch, then restarts tracking
    // at that magnification.
    public void switchSingleShot(int _rate){
        ms_scanning_flt.setVisibility(View.VISIBLE);
        ms_photos_flt.setVisibility(View.INVISIBLE);
        switchover_iv.setVisibility(View.VISIBLE);
        ms_rate_tvw.setVisibility(View.VISIBLE);
        ms_rate_tvw.setText(_rate+"X");
        // The magnification is set before tracking restarts, so tracking runs at the new rate.
        SWSIInterface.switchMagnification(_rate);
        SWSIInterface.startTrackingAndSingleShot(trackingCallBack);
    }

	@Override
	public void onTakePictureEnd(Bitmap bm, String imagePath, String thumbPath) {
		// setCameraText shows i_left, not i_hdCount.
		setCameraText();
        photos_iv.setEnabled(true);
    }

    // Takes one single shot: the shutter is turned off, the preview flashes, and a task with tag
    // "2" does the capture.
    private void takePicture() {
        // Turned on again by onTakePictureEnd, updateData or a tracking OK frame.
        photos_iv.setEnabled(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f,1.0f);
        // The preview fades in from 10% to full opacity over 100 ms as a shutter flash.
        alphaAnimation.setDuration(100);
        mContainer.startAnimation(alphaAnimation);
        scanningAsyncTask = new ScanningAsyncTask(ScanningActivity.this,null,"2");
        scanningAsyncTask.execute();
    }


    // 结束扫描,保存选择好的图片路径并上传扫描结果

	private void complete() {
        final ArrayList<String> selectPaths = new ArrayList<String>();
        List<File> imageList = FileOperateUtil.listFiles(FileOperateUtil.getFolderPath(ScanningActivity.this,FileOperateUtil.TYPE_IMAGE,mSaveRootFile),".jpg");
        // With no files, an empty list and an empty set are saved.
        if(imageList!=null && !imageList.isEmpty()){
            for(File p: imageList){
                selectPaths.add(p.getAbsolutePath());
            }
        }
        // The HashSet drops any repeated path and does not keep the list order.
        Set<String> selectPathsSet = new HashSet<String>(selectPaths);
        saveSharedPreferences(SAVEKEYNAME,selectPathsSet);
        // Must come after the set save, which also writes ISCAMERAACTIVITY as false; in this order
        // the flag ends up true.
        saveSharedPreferences(ISCAMERAACTIVITY,true);
        SWSIInterface.completeAndRecordResults(new SWSI_callBack() {
            @Override
            public void callBack(boolean is, int[] feedbackCode, float[] progressReturns, byte[] byteReturns, Bitmap miniMap) {
                Log.d(TAG,"binaryStream:" + byteReturns);
                // If the library reports no result, nothing more happens in this callback.
                if(is){
                    // The bytes are kept in the field so the complete button can resend them after
                    // a failed upload.
                    scanningBinaryStream = byteReturns;
                    uploadByte(scanningBinaryStream,selectPaths);
                }
            }
        });
    }

	// Uploads the scan result bytes as field "upload", tagged with the doctor id, userType 2 and
	// fileType pathology. An accepted reply opens MedicalNewActivity with request code 1000. A
	// refused reply reposts at once. A network failure switches the complete button into resend
	// mode.
	private void uploadByte(final byte[] _scanningBinaryStream,final ArrayList<String> selectPaths){
		final String userID = MyPreference.getInstance(this).getDoctor().getDoctorId();
        String pathology = "pathology";
        String paramStr = "userId="+userID+"&userType=2"+"&fileType="+pathology;
        String url =MyConfig.getUrlByHostAndName("medical_hostname","upload")+"?"+paramStr;
        RequestParams params = new RequestParams();
        params.put("upload",new ByteArrayInputStream(_scanningBinaryStream));
        // anotherHttpClient is used here without calling FileModel.getFileModel first.
        FileModel.anotherHttpClient.post(url,params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if(bytes!=null && i==200){
                    String  str = new String(bytes);
                    if(str!=null&&!str.isEmpty()){
                        Map<String,String> responMap = JSONUtils.parseKeyAndValueToMap(str);
                        // On acceptance, returnObject becomes configInfo and is passed on together
                        // with pathMark, scanningRate and the path list.
                        if(responMap!=null && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())){
                            if (loadingDialog!=null&&loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                            configInfo = responMap.get("returnObject");
                            Log.d(TAG,"扫描二进制流上传成功--->"+configInfo);
                            Intent intent = new Intent(ScanningActivity.this, MedicalNewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isScanning", true);
                            bundle.putString("pathMark",pathMark);
                            bundle.putString("configInfo",configInfo);
                            bundle.putInt("scanningRate",scanningRate);
                            bundle.putStringArrayList("selectPaths",selectPaths);
                            bundle.putInt("int", 1000);
                            intent.putExtras(bundle);
                            // The child's result code comes back to onActivityResult; code 1000
                            // ends this activity too.
                            startActivityForResult(intent, 1000);
                        }else{
                            Log.d(TAG, "扫描二进制流上传失败");
                            photos_iv.setEnabled(true);
                            // The repost is immediate, with no delay, and keeps the same bytes and
                            // paths.
                            uploadByte(_scanningBinaryStream,selectPaths);
                        }
                    }
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.d(TAG, "扫描二进制流上传失败");
                // From now on the complete button calls uploadByte with the stored bytes instead
                // of complete().
                scanningBinaryStreamUpLoadFailureFlag = false;
                if (loadingDialog!=null&&loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                new IOSAlertDialog(ScanningActivity.this).builder()
                        .setMsg(getString(R.string.app_request_timeout))
                        .setPositiveButton("确定",new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
            }
        });
    }

    // Saves the path set and, in the same commit, resets ISCAMERAACTIVITY to false.
    private void saveSharedPreferences(String keyName, Set<String> keyValue) {
        preferences = this.getSharedPreferences(SAVEFILENAME, MODE_PRIVATE);
        editor = preferences.edit();
        editor.putStringSet(keyName, keyValue);
        editor.putBoolean(ISCAMERAACTIVITY,false);
        // commit() writes synchronously, so the data is on disk before complete() goes on.
        editor.commit();
    }


    // Saves one boolean in the same preferences file.
    private void saveSharedPreferences(String keyName, boolean keyValue) {
        preferences = this.getSharedPreferences(SAVEFILENAME, MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean(keyName, keyValue);
        editor.commit();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code. Code 0 is also what a child returns
		// when it sets no result.
		switch (resultCode) {
		case 0:
			// Extras are optional here; without them the earlier zoom value is applied again.
			Bundle bundle = data != null ? data.getExtras() : null;
            if(bundle!=null){
                zoom = bundle.getInt("zoom");
            }
			mContainer.setZoom(zoom);
            photos_iv.setEnabled(true);
            break;
		case 5:
			Intent intent5 = new Intent();
			// Codes 5 and 6 need an Intent with extras, which are passed on unchanged to this
			// activity's caller.
			Bundle extras5 = data.getExtras();
			intent5.putExtras(extras5);
			setResult(5, intent5);
			finish();
			break;
		case 6:
			Intent intent6 = new Intent();
			Bundle extras6 = data.getExtras();
			intent6.putExtras(extras6);
			setResult(6, intent6);
			finish();
			break;
		case 1000:
			// 1000 is the code MedicalNewActivity was started with; it is passed up and this
			// screen is closed.
			setResult(1000);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the down event, so the detector keeps getting the rest of the
		// gesture.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings are not used.
		return false;
	}

	// Handles pinch zoom on the camera container and passes touches to the gesture detector. Each
	// 10 px change in finger distance is one zoom step, kept between 0 and the container's
	// maximum.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = MODE_INIT;
            switch(v.getId()){
                case R.id.photos_iv:
                    // Returning false lets the shutter's own click handling run.
                    return false;
                default:
                    return detector.onTouchEvent(event);
            }
        case MotionEvent.ACTION_UP:
			// When the gesture ends, setPostAtTimeZoom is called only if it was a pinch.
			if (mode == MODE_ZOOM) {
				mContainer.setPostAtTimeZoom();
			}
            switch(v.getId()){
                case R.id.photos_iv:
                    return false;
                default:
                    return detector.onTouchEvent(event);
            }
        case MotionEvent.ACTION_POINTER_DOWN:
			// 双指按下进入缩放模式
			mContainer.setZoomVisibility();
			mode = MODE_ZOOM;
			// distance() needs two pointers, and a second pointer down always gives that.
			startDis = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_ZOOM) {
				// Guards distance(), which reads pointer index 1.
				if (event.getPointerCount() < 2) {
					return true;
				}
				float endDis = distance(event);
				// For example, startDis 200 and endDis 235 give 3 steps, so zoom 5 becomes 8;
				// startDis then becomes 235 and the extra 5 px are dropped.
				int scale = (int) ((endDis - startDis) / 10f);
				// Moves under 10 px keep startDis, so small moves add up until they reach one
				// step.
				if (scale >= 1 || scale <= -1) {
					zoom = mContainer.getZoom() + scale;
					if (zoom > mContainer.getMaxZoom()) {
						zoom = mContainer.getMaxZoom();
					}
					if (zoom < 0) {
						zoom = 0;
					}
					mContainer.setZoom(zoom);
					startDis = endDis;
				}
			}
			break;
		default:
			break;
		}
		return detector.onTouchEvent(event);
	}

	// Straight-line distance between the first two pointers, by Pythagoras.
	private float distance(MotionEvent event) {
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}


	/** 监听activity返回事件 */
	@Override
	public void onBackPressed() {
		// Back goes through the same check as the return button.
		backPrevious();
	}

    // Leaves the screen. With no DB rows for this pathMark it finishes at once. Otherwise it asks
    // for confirmation, then calls pauseByForce(true) and finishes without waiting for the
    // callback.
    private void backPrevious(){

        MirrorApplication.scanningDBAdapter.open();
        Cursor cursor = MirrorApplication.scanningDBAdapter.getAllImagesByPathMark(pathMark);
        // The count covers every image recorded this session, whether uploaded or not.
        int count = cursor.getCount();
        cursor.close();
        MirrorApplication.scanningDBAdapter.close();

        if(count==0){
            finish();
        }else{
            new IOSAlertDialog(ScanningActivity.this).builder()
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .setMsg("是否放弃此次拍摄?")
                    .setPositiveButton("确定",new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SWSIInterface.pauseByForce(true, new SWSI_callBack() {
                                @Override
                                public void callBack(boolean is, int[] feedbackCode, float[] progressReturns, byte[] byteReturns, Bitmap miniMap) {
                                    Log.d(TAG,"是否允许暂停:"+is);
                                }
                            });
                            finish();
                        }
                    }).setNegativeButton("取消",new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
    }



    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
        Log.d(TAG,"onPause");
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }

	@Override
	protected void onResume() {
		super.onResume();
        Log.d(TAG,"onResume");
    }

	// Shows the scan tile count and turns the complete button on once at least one tile exists;
	// with none, the count is cleared.
	private void setCameraText() {
		if (i_left > 0) {
			complete_bt.setEnabled(true);
			ms_image_count_tv.setText(String.valueOf(i_left));
		} else {
			ms_image_count_tv.setText("");
		}
	}

    // Serves the two views inflated in initView. Each view is its own page key, so
    // isViewFromObject compares by identity.
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object) {
            container.removeView(viewList.get(position));
        }

        // The same view objects are added again each time; destroyItem removes them before they
        // come back.
        @Override public Object instantiateItem(ViewGroup container,int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }
    };

    // Hardware shutter. While the shutter is on, the first press of volume up, volume down,
    // camera, enter or headset hook calls photosTake. The method reports handled without calling
    // super for every key while the shutter is off, and for key repeats.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if(photos_iv.isEnabled()){
            // Repeat count 0 means holding a key fires only once.
            if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:  //音量增大
                        photosTake();
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:  //音量减小
                        photosTake();
                        break;
                    case KeyEvent.KEYCODE_CAMERA:
                        photosTake();
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        photosTake();
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        photosTake();
                        break;
                    default:
                        handled = super.onKeyDown(keyCode, event);
                        break;
                }
            }
        }
        return handled;
    }

    @Override
    public void onNetChange(int netMobile) {
        Log.d(TAG,"ScanningActivity onNetChange---> "+netMobile);
        netWorkChange(netMobile);
    }

    // Sets continueUpLoad: Wi-Fi turns it on, no network turns it off, mobile data asks the user,
    // and any other type leaves it as it was.
    private void netWorkChange(int netMobile){
        switch (netMobile) {
            case NetWorkBroadcastReceiver.NETWORK_WIFI:
                continueUpLoad = true;
                break;
            case NetWorkBroadcastReceiver.NETWORK_MOBILE:
                // The flag keeps its old value until the user answers; images recorded before then
                // use that value.
                new  IOSAlertDialog(ScanningActivity.this).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .setMsg("当前采用的是移动数据,是否继续上传?")
                        .setPositiveButton("是",new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                continueUpLoad = true;
                            }
                        }).setNegativeButton("否",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        continueUpLoad = false;
                    }
                }).show();
                break;
            case NetWorkBroadcastReceiver.NETWORK_NONE:
                continueUpLoad = false;
                break;
            default:
                break;
        }
    }
}
