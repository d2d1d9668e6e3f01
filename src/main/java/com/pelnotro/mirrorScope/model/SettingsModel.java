/*
 * Holds one shared instance for settings requests: hospital lookups by city code or name, doctor
 * lookup by hospital and department, doctor updates, adding hospitals and certificate upload. Each
 * request method resolves a URL from a MyConfig key and calls the five-argument fetch, which posts
 * the string map as RequestParams via anotherHttpClient and reports to the handler. The
 * four-argument fetch is a separate cached GET through the inherited HttpCache. setModelNull
 * empties the static field, so getSettingsModel rebuilds the instance on its next call.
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

public class SettingsModel extends AModel {
	static SettingsModel model = null;

	/**
	 * 功能：设置相关信息。有且只能有一个实例实，可通过getSettingsModel()获取
	 * 
	 */
	private SettingsModel(Context context) {
		super(context);
	}

	/**
	 * Returns the existing instance when one is set; the context only matters when the field is
	 * null.
	 */
	public static SettingsModel getSettingsModel(Context context) {
		if (model == null) {
			model = new SettingsModel(context);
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
		// Neither mode nor getOrPost affects the call: every request is a POST.
		anotherHttpClient.post(url, new RequestParams(paramsData), handler);
	}

	/**
	 * 根据城市代码或者关键字查询医院
	 * 
	 * @param listener
	 * @param paramsData
	 */
	public void getByCityCodeModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getByCityCode"), listener, paramsData,
				STATE.POST);
	}

	/**
	 * Same POST path as getByCityCodeModel, pointed at the getByCityHospName key.
	 */
	public void getByCityHospNameModel(AsyncHttpResponseHandler listener,
			Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getByCityHospName"), listener,
				paramsData, STATE.POST);
	}
	
	/**
	 * 根据医院Code、科室查询医生
	 * @param listener
	 * @param paramsData
	 */
	public void getFullLevelModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getFullLevel"), listener, paramsData,
				STATE.POST);
	}
	
	/**
	 * 更新医生信息
	 * @param listener
	 * @param paramsData
	 */
	public void updateDoctorModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("updateDoctor"), listener, paramsData,
				STATE.POST);
	}
	
	/**
	 * 添加医院
	 * @param listener
	 * @param paramsData
	 */
	public void addHospitalModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("addHospital"), listener, paramsData,
				STATE.POST);
	}
	
	/**
	 * 上传证书
	 * @param listener
	 * @param paramsData
	 */
	public void uploadCertificateModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		// Unlike the FileModel upload methods, this sends only a string map through fetch, so only
		// string values from the map are posted and no file parts are added here.
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("uploadCertificate"), listener, paramsData,
				STATE.POST);
	}

}
