/*
 * Holds a single shared instance that sends ad requests to the getAdListByType and openAD
 * endpoints. getAdModel builds the instance lazily, and setModelNull drops it so the next call
 * rebuilds it. The named endpoint methods resolve a URL through MyConfig and go through the
 * five-argument fetch, which posts the parameter map with anotherHttpClient. The four-argument
 * fetch takes a different path and sends a GET through the inherited HttpCache.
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

public class AdModel extends AModel {
	static AdModel model = null;

	/**
	 * 功能：获取广告相关信息。有且只能有一个实例实，可通过getAdModel()获取
	 * 
	 */
	private AdModel(Context context) {
		super(context);
	}

	/**
	 * The context is used only on the first call, or the first call after setModelNull; later
	 * calls return the existing instance and ignore their argument.
	 */
	public static AdModel getAdModel(Context context) {
		if (model == null) {
			model = new AdModel(context);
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
		anotherHttpClient.post(url, new RequestParams(paramsData), handler);
	}

	public void getAdListByTypeModel(AsyncHttpResponseHandler listener,
			Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getAdListByType"), listener,
				paramsData, STATE.POST);
	}

	public void openADModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("openAD"), listener, paramsData,
				STATE.POST);
	}

}
