/*
 * Uploads stored scan and detail images to the medical server and records which are done in a
 * database table and an in-memory queue. New records enter through addAsyncJob, which writes each
 * one to the table as "false" and then either uploads it at once or takes it off the queue for
 * later. updateDatabase reloads every row still marked "false" and posts each record not already
 * queued. Both paths pass a background job that sends a Message to a Handler, which calls
 * medicalUpload or uploadPathDetailImg depending on scanningOrShot. An OK server code marks the
 * row "true", dequeues the record and deletes the file, while a non-OK code or a request failure
 * retries after 100 ms.
 */
package com.pelnotro.mirrorScope.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.trinea.android.common.util.JSONUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.bean.ScanningImages;
import com.pelnotro.mirrorScope.controller.service.AsyncJob;
import com.pelnotro.mirrorScope.model.FileModel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class ScanningImageUpLoading {
	public static final String TAG = "ScanningImageUpLoading";
	private static ScanningImageUpLoading scanningImageUpLoading = null;
	/**
	 * The queue is static, so every instance shares it, while the two Handlers and continueUpLoad
	 * belong to each instance.
	 */
	private static ArrayList<ScanningImages> scanningImageList = new ArrayList<ScanningImages>();
	private Context context;
    // 上传数据库中尚未上传的图片
    private Handler m_handler = new Handler() {
		@Override  
		public void handleMessage(android.os.Message msg) {  
			// Both posters set arg1 to 0, and other messages are ignored. The no-argument Handler
			// binds to the Looper of the thread that builds this instance, so that thread must
			// have a Looper, and uploads start on it.
			if (msg.arg1 == 0) {  
				String pathMark = msg.getData().getString("pathMark");
				String doctorId = msg.getData().getString("doctorId");
				String imageMd5 = msg.getData().getString("imageMd5");
				String imageIndex = msg.getData().getString("imageIndex");
				String filePath = msg.getData().getString("filePath");
				String scanningOrShot = msg.getData().getString("scanningOrShot");
				String imageRate = msg.getData().getString("rate");
				
				// The value "1" goes to the scan upload with isFinished "0". Any other value goes
				// to the detail upload, which sends rate instead of imageMd5.
				if(scanningOrShot.equals("1")){
				medicalUpload(pathMark,doctorId,imageMd5,imageIndex,"0", filePath);

				}else{
					uploadPathDetailImg(pathMark,doctorId,imageRate,imageIndex, filePath);
				}
			}  
		}  
	};
	/**
     * 当网络状态不是wifi网络时，通过这个开关来判断用户是否允许使用移动网络上传图片
     */
    private boolean continueUpLoad = false;

	/**
     * 获取单例实例对象设计模式
     *
     * @return 返回实例对象
     */
    public static ScanningImageUpLoading getScanningImageUpLoading(Context ctx) {
        // Later calls return the first instance and ignore their own ctx. The constructor is
        // public as well, so other instances can exist, but they still share the static queue.
        if (scanningImageUpLoading == null) {
        	scanningImageUpLoading = new ScanningImageUpLoading(ctx);
        }
        return scanningImageUpLoading;
    }

	public ScanningImageUpLoading(Context ctx) {
		context = ctx;
	}
	
	public void updateDatabase() {
		
			MirrorApplication.scanningDBAdapter.open();
			// Only rows still marked "false" come back; an upload sets its row to "true" when the
			// server confirms it.
			Cursor getCursor=MirrorApplication.scanningDBAdapter.getAllImagesByStatus("false");
			MirrorApplication.scanningDBAdapter.close();
			getCursor.getCount();
			
			//保存所有数据到ArrayList中
			ArrayList<ScanningImages> queued = new ArrayList<ScanningImages>();
			if(getCursor.moveToFirst()){
				do{
					ScanningImages cImages = new ScanningImages();
					// Indexes 0 to 8 must follow the column order that getAllImagesByStatus
					// returns, or the wrong fields get filled.
					cImages.set_id(getCursor.getString(0));
					cImages.setPathMark(getCursor.getString(1));
					cImages.setDoctorId(getCursor.getString(2));
					cImages.setImageMd5(getCursor.getString(3));
					cImages.setImageIndex(getCursor.getString(4));
					cImages.setFilePath(getCursor.getString(5));
					cImages.setScanningOrShot(getCursor.getString(6));
					cImages.setRate(getCursor.getString(7));
					cImages.setStatus(getCursor.getString(8));
					// Skips records the list already holds, as judged by ScanningImages equality,
					// so one database row is queued only once: it stays queued while it uploads.
					if(!scanningImageList.contains(cImages)){
						scanningImageList.add(cImages);
						queued.add(cImages);
					}
				}while(getCursor.moveToNext());
			}
			getCursor.close();
			if(!queued.isEmpty()){
				// Posts the records just queued, not those still uploading from earlier calls.
				for (final ScanningImages _cImages : queued) {
		            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {			
						@Override
						public void doOnBackground() {
							// The background job only builds and sends the Message; the upload
							// itself runs when m_handler handles it on its Looper thread.
							Message msg = ScanningImageUpLoading.this.m_handler.obtainMessage();
							msg.arg1 = 0;
							Bundle bundle = new Bundle();
							bundle.putString("pathMark", _cImages.getPathMark());
							bundle.putString("doctorId", _cImages.getDoctorId());
							bundle.putString("imageMd5", _cImages.getImageMd5());
							bundle.putString("imageIndex", _cImages.getImageIndex());
							bundle.putString("filePath", _cImages.getFilePath());
							bundle.putString("scanningOrShot", _cImages.getScanningOrShot());
							bundle.putString("rate", _cImages.getRate());
							bundle.putString("status", _cImages.getStatus());
							msg.setData(bundle); 
							ScanningImageUpLoading.this.m_handler.sendMessage(msg);  
							
		                	AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
								
								@Override
								public void doInUIThread() {
								}
		                    });
						}
		            });
				}
			}
		}
	
	 /**
	  * The lock covers only building and sending the request; the post is asynchronous, so replies
	  * and retries arrive later, outside it.
	  */
	 private synchronized void medicalUpload(final String pathologyMark,final String doctorId,
	    		final String imageMd5,final String imageIndex,final String  isFinished ,final String filePath) {
	    	// For example, pathologyMark P1, doctorId D2, imageMd5 M, imageIndex 3 and isFinished
	    	// 0 give pathologyMark=P1&doctorId=D2&imageMd5=M&imageIndex=3&isFinished=0, which is
	    	// appended after "?" to the uploadPathImg URL.
	    	String paramStr = "pathologyMark=" + pathologyMark + "&doctorId=" + doctorId 
	    			+ "&imageMd5=" + imageMd5 + "&imageIndex=" + imageIndex + "&isFinished=" + isFinished;
	    	File file = new File(filePath);
	        
	        String reqURL = MyConfig.getUrlByHostAndName("medical_hostname", "uploadPathImg") + "?" + paramStr;

	        try {
	            // When the file is missing, nothing is sent: the row stays "false" and the record
	            // stays in the queue.
	            if (file.exists()) {
	                RequestParams params = new RequestParams();
	                params.put("upload", file);
	                // Its return value is unused; the call comes before the static
	                // anotherHttpClient is read.
	                FileModel.getFileModel(this.context);
	                FileModel.anotherHttpClient.post(reqURL, params, new AsyncHttpResponseHandler() {
	                    @Override
	                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	                        // A non-200 status or an empty body ends here, with no retry and no
	                        // change to the row or the queue.
	                        if (responseBody != null && statusCode == 200) {
	                            String response = new String(responseBody);
	                            if (response != null && !response.isEmpty()) {
	                                final Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
	                                if (responMap != null
	                                        && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
	                                    	String medicalUploadFilePath = responMap.get("returnObject");
	                                    	Log.d(TAG, "上传病理扫描图片成功--->"+medicalUploadFilePath);

	        								// The row is marked "true" before the record leaves
	        								// the queue, so an updateDatabase run after the
	        								// dequeue no longer finds it as "false" and cannot
	        								// post it a second time.
	        								MirrorApplication.scanningDBAdapter.open();
	        								MirrorApplication.scanningDBAdapter.updateImageByFilePath(filePath, "true");
	        								MirrorApplication.scanningDBAdapter.close();
	        								dequeue(filePath);
	    									// The local file is deleted only after the server has
	    									// confirmed the upload and the row has been marked.
	    									FileOperateUtil.deleteFile(filePath,context);
	                                } else {
		        							Log.d(TAG, "上传病理扫描图片失败");

	                                    	// A non-OK code sends the same upload again 100 ms
	                                    	// later, with isFinished "0", through a Handler on the
	                                    	// callback's thread. There is no limit on the number
	                                    	// of attempts.
	                                    	new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													medicalUpload(pathologyMark, doctorId, 
										        			imageMd5, imageIndex, "0",filePath);
												}
											}, 100);
	                                }
	                            }
	                        }
	                    }
	                    
	                    @Override
	                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	                    	Log.d(TAG, "上传病理扫描图片失败");
	                    	// A request failure retries in the same way after 100 ms, with the
	                    	// same arguments.
	                    	new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									medicalUpload(pathologyMark, doctorId, 
						        			imageMd5, imageIndex, "0",filePath);
								}
							}, 100);
	                    }
	                });
	            }
	        } catch (FileNotFoundException e) {
	            // put throws this if the file disappears after the exists check; the error is only
	            // printed and no retry follows.
	            e.printStackTrace();
	        }
	   }
	 
	 /** Takes the image with this file off the queue (records are equal by filePath). */
	 private static void dequeue(String filePath) {
		ScanningImages image = new ScanningImages();
		image.setFilePath(filePath);
		// ArrayList.remove drops only the first equal element, so a record queued twice needs two
		// calls to leave.
		scanningImageList.remove(image);
	 }

	 /**
	  * The flow is the same as in medicalUpload, but this request goes to uploadPathDetailImg and
	  * sends scanRate instead of imageMd5, with no isFinished.
	  */
	 private synchronized void uploadPathDetailImg(final String pathologyMark,final String doctorId,
	    		final String scanRate,final String imageIndex, final String filePath) {
	    	String paramStr = "pathologyMark=" + pathologyMark + "&doctorId=" + doctorId 
	    			+ "&scanRate=" + scanRate + "&imageIndex=" + imageIndex;
	    	File file = new File(filePath);
	        
	        String reqURL = MyConfig.getUrlByHostAndName("medical_hostname", "uploadPathDetailImg") + "?" + paramStr;

	        try {
	            if (file.exists()) {
	                RequestParams params = new RequestParams();
	                params.put("upload", file);
	                FileModel.getFileModel(this.context);
	                FileModel.anotherHttpClient.post(reqURL, params, new AsyncHttpResponseHandler() {
	                    @Override
	                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	                        if (responseBody != null && statusCode == 200) {
	                            String response = new String(responseBody);
	                            if (response != null && !response.isEmpty()) {
	                                final Map<String, String> responMap = JSONUtils.parseKeyAndValueToMap(response);
	                                if (responMap != null
	                                        && responMap.get("responseCode").equals(HttpStatusEnum.HTTP_OK.getValue())) {
	                                    	String medicalUploadFilePath = responMap.get("returnObject");
	                                    	Log.d(TAG, "上传病理高倍率图片成功--->"+medicalUploadFilePath);

	        								// The order matches medicalUpload: mark the row, then
	        								// dequeue the record, then delete the file.
	        								MirrorApplication.scanningDBAdapter.open();
	        								MirrorApplication.scanningDBAdapter.updateImageByFilePath(filePath, "true");
	        								MirrorApplication.scanningDBAdapter.close();
	        								dequeue(filePath);
	        								FileOperateUtil.deleteFile(filePath,context);

	                                } else {
		        							Log.d(TAG, "上传病理高倍率图片失败");

	                                    	// A non-OK code retries this detail upload after 100
	                                    	// ms, with no limit on attempts.
	                                    	new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													uploadPathDetailImg(pathologyMark, doctorId, 
											        		scanRate, imageIndex, filePath);
												}
											}, 100);
	                                }
	                            }
	                        }
	                    }
	                    
	                    @Override
	                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	                    	Log.d(TAG, "上传病理高倍率图片失败");
		                    	// A request failure also retries after 100 ms with the same
		                    	// arguments.
		                    	new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										uploadPathDetailImg(pathologyMark, doctorId, 
								        		scanRate, imageIndex, filePath);
									}
								}, 100);
	                    }
	                });
	            }
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }
	   }
	 
	 /**
	  * Queues the record if it is new, then posts it to shandler. shandler writes its database row
	  * before any upload starts.
	  */
	 public void addAsyncJob(final ScanningImages _cImages) {
		// The record is posted even when it was already queued, so shandler calls insertImage once
		// for every call to this method.
		if(!scanningImageList.contains(_cImages)){
			scanningImageList.add(_cImages);
		}
		if(!scanningImageList.isEmpty()){
			// The loop runs exactly once, over this one record, and the list cannot be empty here
			// after the add above.
			for (final ScanningImages cImages : Collections.singletonList(_cImages)) {
	            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {			
					@Override
					public void doOnBackground() {
						// As in updateDatabase, the background job only sends the Message;
						// shandler does the database insert and the upload on its Looper thread.
						Message msg = ScanningImageUpLoading.this.shandler.obtainMessage();
						msg.arg1 = 0;
						Bundle bundle = new Bundle();
						bundle.putString("pathMark", cImages.getPathMark());
						bundle.putString("doctorId", cImages.getDoctorId());
						bundle.putString("imageMd5", cImages.getImageMd5());
						bundle.putString("imageIndex", cImages.getImageIndex());
						bundle.putString("filePath", cImages.getFilePath());
						bundle.putString("scanningOrShot", cImages.getScanningOrShot());
						bundle.putString("rate", cImages.getRate());
						bundle.putString("status", cImages.getStatus());
						msg.setData(bundle); 
						ScanningImageUpLoading.this.shandler.sendMessage(msg);  
						
	                	AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
							
							@Override
							public void doInUIThread() {
							}
	                    });
					}
	            });	            
			}

		}
	}
	 // 先把图片记录写入数据库，再视网络开关决定是否上传
	 private Handler shandler = new Handler() {
			@Override  
			public void handleMessage(android.os.Message msg) {  
				if (msg.arg1 == 0) {  
					String pathMark = msg.getData().getString("pathMark");
					String doctorId = msg.getData().getString("doctorId");
					String imageMd5 = msg.getData().getString("imageMd5");
					String imageIndex = msg.getData().getString("imageIndex");
					String filePath = msg.getData().getString("filePath");
					String scanningOrShot = msg.getData().getString("scanningOrShot");
					String imageRate = msg.getData().getString("rate");
					MirrorApplication.scanningDBAdapter.open();
		        	// Each record is first stored as "false", so an upload that never completes
		        	// leaves a row for updateDatabase to find later.
		        	MirrorApplication.scanningDBAdapter.insertImage(pathMark, doctorId, imageMd5, imageIndex, filePath, scanningOrShot, imageRate,"false");
		            MirrorApplication.scanningDBAdapter.close();
		            // continueUpLoad starts false. When it is true, the upload starts at once and
		            // is chosen by scanningOrShot, just as in m_handler.
		            if(continueUpLoad){
		            	Log.d(TAG, "网络状态为无线网，或者用户允许使用移动网络上传");
		            	if(scanningOrShot.equals("1")){
			            	medicalUpload(pathMark,doctorId,imageMd5,imageIndex,"0",filePath);
			            }else{
			            	uploadPathDetailImg(pathMark,doctorId,imageRate,imageIndex,filePath);
			            }
		            }else{
		            	Log.d(TAG, "没有网络，暂停上传");
		            	// Not uploading: the record leaves the queue, so updateDatabase posts its row.
		            	dequeue(filePath);
		            }

				}  
			}  
		};

}
