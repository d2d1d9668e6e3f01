/*
 * Uploads one image file with its case metadata as a job-queue job that needs network and is
 * persisted. The constructor stores the metadata, which travels with the persisted job. onRun
 * sends the file by a blocking multipart POST to the "uploadPathImg" URL from MyConfig. The
 * failure callback sets a transient flag, which onRun reads after the blocking call returns and
 * turns into an exception, and shouldReRunOnThrowable tells the queue to run the job again.
 */
package com.pelnotro.mirrorScope.controller.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.pelnotro.mirrorScope.model.FileModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyConfig;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class UpLoadFileJob extends Job{

    /**
     * These non-transient fields are what the queue keeps when it persists the job, so they must
     * stay serializable.
     */
    private String pathMark;
    private String doctorId;
    private String imageMd5;
    private String imageIndex;
    private String filePath;
    /**
     * Transient, so it is not saved with the job; onRun clears it before each attempt and only the
     * failure callback sets it.
     */
    private transient boolean uploadFailed;
    
    private final static String TAG = "UpLoadFileJob";
    private static final long serialVersionUID = 8371732346843357834L;  
    public static final int PRIORITY = 1;    
    
    public UpLoadFileJob(String _pathMark,String _doctorId,String _imageMd5,String _imageIndex,String _filePath) {
        
    	// Priority 1, held until network is available, and saved so it survives an app restart
    	// until it completes.
    	super(new Params(PRIORITY).requireNetwork().persist());
    	pathMark = _pathMark;
    	doctorId = _doctorId;
    	imageMd5 = _imageMd5;
    	imageIndex = _imageIndex;
    	filePath = _filePath;
    	Log.e(TAG,pathMark+"  goin");
    }
    
    
    @Override  
    public void onAdded() {  
    	
    	Log.e(TAG,"-------------Onadded");
    }  
  
    @Override  
    public void onRun() throws Throwable {   

    	Log.e(TAG,"---------------onRun");
    	// isFinished is always "0" here. The job thread has no Looper, so the request is sent
    	// synchronously. A request that fails throws, so the queue runs the job again.
    	uploadFailed = false;
    	medicalUpload( pathMark, doctorId, imageMd5, imageIndex, "0", filePath);
    	if (uploadFailed) {
    		throw new IOException("upload failed: " + filePath);
    	}
    }  
  
    @Override  
    protected void onCancel() {  
    	Log.e(TAG,"onCancel");
    }  
  
    @Override  
    protected boolean shouldReRunOnThrowable(Throwable throwable) {  
    	Log.e(TAG,"shouldReRunOnThrowable");
        // A failed upload is run again, up to the job's retry limit.
        return true;  
    }  
  
    transient Handler m_handler = new Handler(Looper.getMainLooper()) {  
        @Override  
        public void handleMessage(Message msg) {  
            if (msg.arg1 == 0) {  
            	medicalUpload( pathMark, doctorId, imageMd5, imageIndex, "0", filePath);
            }  
        }  
    };  
    
    /**
	 * 医学图片上传
	 * @param pathologyMark 病例编号
	 * @param doctorId 医生编号
	 * @param imageMd5 图片MD5
	 * @param imageIndex 图片索引
	 * @param isFinished 是否完结
	 * @param filePath 文件绝对路径
	 */
	private synchronized void medicalUpload(String pathologyMark,
			String doctorId, String imageMd5, String imageIndex,
			String isFinished, String filePath) {
		// Values are joined without encoding; e.g. P1, 7, abc, 3 and "0" give
		// pathologyMark=P1&doctorId=7&imageMd5=abc&imageIndex=3&isFinished=0.
		String paramStr = "pathologyMark=" + pathologyMark + "&doctorId="
				+ doctorId + "&imageMd5=" + imageMd5 + "&imageIndex="
				+ imageIndex + "&isFinished=" + isFinished;

		File file = new File(filePath);
		String url = MyConfig.getUrlByName("uploadPathImg")+"?"+paramStr;

		try {
			// With no file at that path no request is sent and the flag stays false, so the job
			// ends as done and is not retried.
			if (file.exists()) {
				RequestParams params = new RequestParams();
				params.put("upload", file);
				
				// SyncHttpClient runs the callbacks before post returns, which is what lets onRun
				// see uploadFailed already set.
				new SyncHttpClient().post(url, params,new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
							if(responseBody != null && statusCode == 200){
								String response = new String(responseBody);
								if (response != null && !response.isEmpty()) {
									Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
									// A 200 reply whose responseCode differs from
									// HttpStatusEnum.HTTP_OK is ignored, not marked as failed, so
									// the job still counts as done.
									if(responMap != null
											&& responMap.get(
											"responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())){
										
										String medicalUploadFilePath = responMap.get("returnObject");
										Log.e(TAG, "medicalUploadFilePath---------------" + medicalUploadFilePath);
									}
								}
							}
						}

						// A failed request reaches the job queue through onRun.
						@Override
						public void onFailure(int statusCode,Header[] headers, byte[] responseBody,Throwable error) {
							uploadFailed = true;
						}
					});
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
