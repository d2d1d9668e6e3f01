/*
 * Writes the JPEG bytes given to execute() into imagePath on a background thread. Only if the
 * write succeeded does it pass the path and type on to ScanningActivity.updateData; a failed write
 * leaves the activity uncalled. The static saveFile is also used by ScanningAsyncTask.
 */
package com.pelnotro.mirrorScope.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.pelnotro.mirrorScope.camera.ScanningActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存扫描图片：后台写入JPEG数据，完成后交给ScanningActivity记录并上传（scanningOrShot 1 扫描，2 拍照）
 */
public class ScanningSaveFileAsyncTask extends AsyncTask<byte[], Void, Boolean> {

    private static final String TAG = "ScanningSaveFileAsyncTask";

    private ScanningActivity activity;
    private String imagePath;
    private String scanningOrShot;

    public ScanningSaveFileAsyncTask(ScanningActivity activity, String imagePath, String scanningOrShot) {
        this.activity = activity;
        this.imagePath = imagePath;
        this.scanningOrShot = scanningOrShot;
    }

    @Override
    protected Boolean doInBackground(byte[]... params) {
        // Only the first array passed to execute() is written; any further arrays are ignored.
        return saveFile(imagePath, params[0]);
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            activity.updateData(imagePath, scanningOrShot);
        }
    }

    /**
     * 写入文件，返回是否成功
     */
    static boolean saveFile(String path, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
            // Success is reported once all bytes are written; a failure to close afterwards is
            // only logged and does not change the result.
            return true;
        } catch (IOException e) {
            Log.d(TAG, "保存图片失败:" + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d(TAG, "关闭文件失败:" + e.getMessage());
                }
            }
        }
    }
}
