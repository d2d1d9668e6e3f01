/*
 * Uploads one image file with its case metadata each time the service is started. onStartCommand
 * copies the extras into fields and snapshots them. A short-lived thread then posts the snapshot
 * in a message to m_handler, which runs on the main thread and calls medicalUpload. medicalUpload
 * builds the query string, attaches the file and posts it through the shared
 * FileModel.anotherHttpClient. The reply is only logged and failures are dropped, so nothing is
 * retried.
 */
package com.pelnotro.mirrorScope.controller.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelnotro.mirrorScope.model.FileModel;
import com.pelnotro.mirrorScope.utils.HttpStatusEnum;
import com.pelnotro.mirrorScope.utils.MyConfig;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

public class UpLoadFileService extends Service {

    private String pathMark;
    private String doctorId;
    private String imageMd5;
    private String imageIndex;
    private String filePath;
    /**
     * Extras of the latest start; kept only as the source for the five fields.
     */
    private Bundle bundle;
    
    private static final String TAG = "UpLoadFileService";
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Each start overwrites the fields from its extras. A start without extras keeps the
    	// values from the previous start. A sticky restart (no intent) has nothing to send.
    	if (intent == null) {
    		return super.onStartCommand(intent, flags, startId);
    	}
    	bundle = intent.getExtras();
        // Without extras the fields keep the previous start's values, or stay null on the first
        // start; a null filePath makes new File throw in medicalUpload.
        if (bundle != null) {
        	pathMark = bundle.getString("pathMark");
            doctorId = bundle.getString("doctorId");
            imageMd5 = bundle.getString("imageMd5");
            imageIndex = bundle.getString("imageIndex");
            filePath = bundle.getString("filePath");
        }
        // The thread only posts a message, and the upload runs when the main-thread handler reads
        // the values just filled, carried in the message. Each start sends one upload.
        final String[] values = {pathMark, doctorId, imageMd5, imageIndex, filePath};
        new Thread(){
            @Override
            public void run() {
            	Log.e(TAG,"Service start---------------");
            	// obtainMessage takes a pooled Message already targeted at m_handler.
            	Message msg = m_handler.obtainMessage();
				msg.arg1 = 0;
				msg.obj = values;
				m_handler.sendMessage(msg);
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }
 
    @Override
    public void onCreate() {
        super.onCreate();
        running=true;
    }
 
    /**
     * True between onCreate and onDestroy.
     */
    boolean running=false;
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        running=false;
    }
   
   /**
    * Created with no Looper while the service is constructed on the main thread, so it binds to
    * the main Looper and handleMessage runs there, not on the posting thread.
    */
   Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 0) {
				// Indexes follow the order of the values array built in onStartCommand: pathMark,
				// doctorId, imageMd5, imageIndex, filePath.
				String[] v = (String[]) msg.obj;
            	medicalUpload( v[0], v[1], v[2], v[3], "0", v[4]);
            }
		}
	};
	
	String data;
	
	/**
	 * 医学图片上传
	 * @param pathologyMark 病例编号
	 * @param doctorId 医生编号
	 * @param imageMd5 图片MD5
	 * @param imageIndex 图片索引
	 * @param isFinished 是否完结
	 * @param filePath 文件绝对路径
	 */
	private synchronized void medicalUpload(String pathologyMark, String doctorId,
			String imageMd5, String imageIndex, String isFinished,
			String filePath) {
		// Values are joined without encoding; with P1, 7, abc and 3 the URL ends
		// ?pathologyMark=P1&doctorId=7&imageMd5=abc&imageIndex=3&isFinished=0.
		String paramStr = "pathologyMark=" + pathologyMark + "&doctorId="
				+ doctorId + "&imageMd5=" + imageMd5 + "&imageIndex="
				+ imageIndex + "&isFinished=" + isFinished;

		File file = new File(filePath);
		String url = MyConfig.getUrlByName("uploadPathImg")+"?"+paramStr;

		try {
			// A missing file sends nothing and reports nothing.
			if (file.exists()) {
				RequestParams params = new RequestParams();
				params.put("upload", file);
				
				// The client is a static field of FileModel, so the requests from every start go
				// through one client.
				FileModel.anotherHttpClient.post(url, params,new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
							if(responseBody != null && statusCode == 200){
								String response = new String(responseBody);
								Log.e(TAG, "response---------------" + response);
								if (response != null && !response.isEmpty()) {
									Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
									// Only a responseCode equal to HttpStatusEnum.HTTP_OK logs the
									// returned path; any other reply is dropped.
									if(responMap != null
											&& responMap.get(
											"responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())){
										
										String medicalUploadFilePath = responMap.get("returnObject");
										Log.e(TAG, "medicalUploadFilePath---------------" + medicalUploadFilePath);
									}
								}
							}
						}

						// Failures are ignored, so an upload that fails here is not sent again by
						// this service.
						@Override
						public void onFailure(int statusCode,Header[] headers, byte[] responseBody,Throwable error) {
						}
					});
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
