/*
 * Holds a single shared instance that sends requests to the register_sendCode, register,
 * login_url, resetPwd and update endpoints. Each named method looks up its URL by key in MyConfig
 * and hands the parameter map to the five-argument fetch, which posts it with anotherHttpClient
 * and reports through the given handler. The four-argument fetch is a separate path that issues a
 * GET through the inherited HttpCache. setModelNull clears the instance for the next getLoginModel
 * call.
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

public class LoginModel extends AModel {
	static LoginModel model = null;

	/**
	 * 功能：获取登录相关信息。有且只能有一个实例实，可通过getLoginModel()获取
	 * 
	 */
	private LoginModel(Context context) {
		super(context);
	}

	public static LoginModel getLoginModel(Context context) {
		if (model == null) {
			model = new LoginModel(context);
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
		// Returns null; this model keeps no response data, and results reach callers only through
		// their handlers.
		return null;
	}

	@Override
	public void fetch(STATE mode, String url, AsyncHttpResponseHandler handler,
			Map<String, String> paramsData, STATE getOrPost) {
		// The getOrPost flag is not consulted; requests always go out as POST, with the map
		// converted to RequestParams.
		anotherHttpClient.post(url, new RequestParams(paramsData), handler);
	}

	/**
	 * Uses the same register_sendCode key as FileModel.registerCodeModel, so both reach the same
	 * endpoint.
	 */
	public void registerCodeModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("register_sendCode"), listener,
				paramsData, STATE.POST);
	}

	public void registerModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("register"), listener, paramsData,
				STATE.POST);
	}

	public void doLoginModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("login_url"), listener, paramsData,
				STATE.POST);
	}

	public void resetPwdModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("resetPwd"), listener, paramsData,
				STATE.POST);
	}

	public void updateModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("update"), listener, paramsData,
				STATE.POST);
	}

}
