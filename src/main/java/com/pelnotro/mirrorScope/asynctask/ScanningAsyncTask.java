/*
 * Takes a single photo through SWSIInterface and saves it off the main thread. onPreExecute
 * chooses the file path and starts the shot on the UI thread. The callback stores the returned
 * bytes and releases a one-count latch. doInBackground waits up to ten seconds for that latch and
 * writes the bytes with ScanningSaveFileAsyncTask.saveFile. onPostExecute then passes the saved
 * path to the activity, or calls onTakePictureEnd with nulls.
 */
package com.pelnotro.mirrorScope.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnotro.mirrorScope.camera.ScanningActivity;
import com.pelnotro.mirrorScope.utils.FileOperateUtil;
import com.valdadex.swsi.SWSIInterface.SWSIInterface;
import com.valdadex.swsi.SWSIInterface.SWSI_callBack;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 高倍单张拍摄：通过SWSI拍一张（下一帧送回JPEG），后台保存后交给ScanningActivity记录并上传
 */
public class ScanningAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "ScanningAsyncTask";
    // 等待SWSI送回照片的最长时间
    private static final long SHOT_TIMEOUT_SECONDS = 10;

    private ScanningActivity activity;
    private String imagePath;
    private String scanningOrShot;
    /**
     * Counted down once by the shot callback. doInBackground blocks on it, so writing cannot begin
     * before the bytes arrive.
     */
    private final CountDownLatch shotTaken = new CountDownLatch(1);
    /**
     * Written by the SWSI callback and read afterwards by the worker thread.
     */
    private volatile byte[] shot;

    /**
     * @param imagePath 保存路径，为null时在扫描图片目录中新建
     * @param scanningOrShot 交给updateData的类型（2 拍照）
     */
    public ScanningAsyncTask(ScanningActivity activity, String imagePath, String scanningOrShot) {
        this.activity = activity;
        this.imagePath = imagePath;
        this.scanningOrShot = scanningOrShot;
    }

    @Override
    protected void onPreExecute() {
        if (imagePath == null) {
            // With no path from the caller, a new .jpg name is generated in the image folder under
            // the container's root path, and that folder is created first if needed.
            File folder = new File(FileOperateUtil.getFolderPath(activity, FileOperateUtil.TYPE_IMAGE,
                    activity.mContainer.getRootPath()));
            folder.mkdirs();
            imagePath = folder + File.separator + FileOperateUtil.createFileName(".jpg");
        }
        // SWSI须在主线程调用；拍摄结果在下一帧回调
        SWSIInterface.takeShot(new SWSI_callBack() {
            @Override
            public void callBack(boolean is, int[] feedbackCode, float[] progressReturns, byte[] byteReturns, Bitmap miniMap) {
                shot = byteReturns;
                shotTaken.countDown();
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A timeout and a callback that delivered null bytes are handled alike: nothing is
            // written and the result is false.
            if (!shotTaken.await(SHOT_TIMEOUT_SECONDS, TimeUnit.SECONDS) || shot == null) {
                Log.d(TAG, "未能获得拍摄图片");
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        // The same writer is used by the save task, so both tasks report success the same way.
        return ScanningSaveFileAsyncTask.saveFile(imagePath, shot);
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            activity.updateData(imagePath, scanningOrShot);
        } else {
            // 没有照片：恢复快门
            activity.onTakePictureEnd(null, null, null);
        }
    }
}
