/*
 * Holds a single shared instance for upload-related requests. Map-based calls go through the
 * five-argument fetch, which posts the map as RequestParams with anotherHttpClient. The three
 * upload methods skip fetch and post caller-built RequestParams to a configured URL with a query
 * string appended. The four-argument fetch sends a GET, with a timeout and User-Agent set, through
 * the inherited HttpCache. setModelNull clears the shared instance, so the next getFileModel call
 * builds a fresh one.
 */
package com.pelnotro.mirrorScope.model;

import android.content.Context;

import cn.trinea.android.common.entity.HttpRequest;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelnotro.mirrorScope.AModel;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.utils.MyConfig;

import java.util.List;
import java.util.Map;

public class FileModel extends AModel {
	static FileModel model = null;

	/**
	 * 功能：上传下载文件相关信息。有且只能有一个实例实，可通过getFileModel()获取
	 * 
	 */
	private FileModel(Context context) {
		super(context);
	}

	/**
	 * Only the context from the first call, or the first call after setModelNull, reaches the
	 * constructor; later arguments are ignored.
	 */
	public static FileModel getFileModel(Context context) {
		if (model == null) {
			model = new FileModel(context);
		}
		return model;
	}

	public void setModelNull() {
		model = null;
	}

	@Override
	public void fetch(STATE mode) {
	}

	@Override
	public void fetch(STATE mode, String url,
			cn.trinea.android.common.service.HttpCache.HttpCacheListener listener,
			Map<String, String> paramsData) {
		// 封装参数
		final HttpRequest request = new HttpRequest(url);
		request.setParasMap(paramsData);
		request.setConnectTimeout(TIME_OUT);
		request.setRequestProperty("User-Agent", MirrorApplication.getUserAgent());
		super.getHttpCache().httpGet(request, listener);
	}

	@Override
	public List<?> getData() {
		return null;
	}

	@Override
	public void fetch(STATE mode, String url, AsyncHttpResponseHandler handler,
			Map<String, String> paramsData, STATE getOrPost) {
		// mode and getOrPost are not read, so every call through here is a POST whatever STATE is
		// passed.
		anotherHttpClient.post(url, new RequestParams(paramsData), handler);
	}

	/**
	 * 获取注册验证码
	 * 
	 * @param listener
	 * @param paramsData
	 */
	public void registerCodeModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("register_sendCode"), listener,
				paramsData, STATE.POST);
	}

	/**
	 * 上传影像信息
	 * 
	 * @param listener
	 * @param paramsData
	 */
	public void uploadModel(AsyncHttpResponseHandler listener, RequestParams paramsData,
			String query) {
		// query is appended after "?" as given, so it must already be an encoded query with no
		// leading "?". An empty string leaves the URL ending in "?".
		String url = MyConfig.getUrlByName("upload") + "?" + query;
		// Posting paramsData directly, rather than through fetch, keeps the caller's RequestParams
		// object instead of rebuilding one from a Map.
		anotherHttpClient.post(url, paramsData, listener);
	}

	/**
	 * 上传病历信息
	 * 
	 * @param listener
	 * @param paramsData
	 */
	public void medicalUploadModel(AsyncHttpResponseHandler listener, RequestParams paramsData,
			String query) {
		String url = MyConfig.getUrlByName("medicalUpload") + "?" + query;
		anotherHttpClient.post(url, paramsData, listener);
	}

	/**
	 * 上传规范图片
	 * 
	 * @param listener
	 * @param paramsData
	 */
	public void uploadPathImgModel(AsyncHttpResponseHandler listener, RequestParams paramsData,
			String query) {
		String url = MyConfig.getUrlByName("uploadPathImg") + "?" + query;
		anotherHttpClient.post(url, paramsData, listener);
	}

}
