/*
 * Frame layout that stacks a full-size SurfaceView and a centred zoom SeekBar, inset 40dp on each
 * side. The constructor opens the first back-facing camera and hands it to SWSIInterface.SInit
 * with the format and scan size saved in MyPreference. Preview starts once the surface is created,
 * and the camera is stopped and released when the view leaves the window. Zoom goes through
 * Camera.Parameters and moves the bar in step. Callers show the bar while pinching and schedule it
 * to hide two seconds after release.
 */
package com.pelnotro.mirrorScope.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.pelnotro.mirrorScope.utils.DisplayUtil;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.valdadex.swsi.SWSIInterface.SWSIInterface;

import java.io.IOException;

/**
 * 相机预览容器：打开后置摄像头并显示预览，用它初始化扫描模组SWSI（检测过的格式与尺寸存在MyPreference中）；
 * 双指缩放时显示变焦条，手指离开后自动隐藏
 */
public class CameraContainer extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = "CameraContainer";
    // 手指离开后变焦条显示的时长
    private static final long ZOOM_HIDE_DELAY = 2000L;

    // 相机预览（全景视图时由SWSI改变其边界）
    public SurfaceView mCameraView;
    private SeekBar mZoomSeekBar;
    private Camera mCamera;
    /**
     * Stays 0 when no back-facing camera is found, so camera 0 is opened.
     */
    private int mCameraId;
    // 图片存放的根目录名
    private String mRootPath;
    private Handler mHandler = new Handler();

    private Runnable mHideZoomRunnable = new Runnable() {
        @Override
        public void run() {
            mZoomSeekBar.setVisibility(View.GONE);
        }
    };

    public CameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCameraView = new SurfaceView(context);
        mCameraView.getHolder().addCallback(this);
        addView(mCameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mZoomSeekBar = new SeekBar(context);
        // The bar only displays the zoom level; it is disabled so touches cannot move it.
        mZoomSeekBar.setEnabled(false);
        mZoomSeekBar.setVisibility(View.GONE);
        LayoutParams zoomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        zoomParams.leftMargin = DisplayUtil.dip2px(context, 40);
        zoomParams.rightMargin = DisplayUtil.dip2px(context, 40);
        addView(mZoomSeekBar, zoomParams);

        // The camera is opened during construction, before the surface exists; preview only starts
        // in surfaceCreated.
        openCamera(context);
    }

    /**
     * 打开后置摄像头并初始化扫描模组
     */
    private void openCamera(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
                // Breaking out keeps the first back-facing camera when a device has more than one.
                break;
            }
        }
        mCamera = Camera.open(mCameraId);
        MyPreference preference = MyPreference.getInstance(context);
        // SInit returns an array of flags, and only the first, logged below as scan support, is
        // read here.
        boolean[] isSWSI = SWSIInterface.SInit(mCamera, mCameraId, preference.getFormatCode(),
                preference.getScanImgWidth(), preference.getScanImgHeight());
        Log.d(TAG, "SInit scanSupported:" + isSWSI[0]);
        Camera.Parameters parameters = mCamera.getParameters();
        // Without zoom support, the bar keeps the SeekBar default maximum of 100.
        if (parameters.isZoomSupported()) {
            mZoomSeekBar.setMax(parameters.getMaxZoom());
        }
    }

    public void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    public String getRootPath() {
        return mRootPath;
    }

    public int getMaxZoom() {
        Camera.Parameters parameters = mCamera.getParameters();
        // A camera without zoom support reports 0 for both the maximum and the current value, so
        // callers see a fixed zoom.
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public int getZoom() {
        Camera.Parameters parameters = mCamera.getParameters();
        return parameters.isZoomSupported() ? parameters.getZoom() : 0;
    }

    /**
     * 设置变焦（0至getMaxZoom()），不支持变焦的摄像头不变
     */
    public void setZoom(int zoom) {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isZoomSupported()) {
            // Camera zoom must lie between 0 and getMaxZoom(); the bar moves only after
            // setParameters has accepted the new value.
            parameters.setZoom(zoom);
            mCamera.setParameters(parameters);
            mZoomSeekBar.setProgress(zoom);
        }
    }

    /**
     * 显示变焦条，取消待执行的隐藏
     */
    public void setZoomVisibility() {
        // Cancelling first stops an earlier scheduled hide from removing the bar in the middle of
        // a gesture.
        mHandler.removeCallbacks(mHideZoomRunnable);
        mZoomSeekBar.setProgress(getZoom());
        mZoomSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * 到时隐藏变焦条
     */
    public void setPostAtTimeZoom() {
        mHandler.removeCallbacks(mHideZoomRunnable);
        // Posting at uptimeMillis() plus 2000 hides the bar two seconds from now; removing first
        // means only the latest release counts.
        mHandler.postAtTime(mHideZoomRunnable, SystemClock.uptimeMillis() + ZOOM_HIDE_DELAY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview must be attached to the surface before it starts; an IOException is only
            // logged and leaves the preview off.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "预览失败:" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending hide, so the runnable does not run against a detached view.
        mHandler.removeCallbacks(mHideZoomRunnable);
        // 界面关闭时释放摄像头
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Set to null so that a repeated detach does not release the camera twice.
            mCamera = null;
        }
    }

    /**
     * 拍照完成与拍照动画结束的回调
     */
    public interface TakePictureListener {
        /**
         * ScanningAsyncTask calls this with all nulls when no photo was saved.
         */
        void onTakePictureEnd(Bitmap bm, String imagePath, String thumbPath);

        void onAnimtionEnd(Bitmap bm, boolean isVideo);
    }
}
