/*
 * Holds one shared instance that sends the diagnosis-center requests: looking up records, checking
 * a phone number, adding and deleting records, listing doctors and sending images to chosen
 * doctors. Every public request method passes the URL for a MyConfig key, together with the
 * caller's map, to the five-argument fetch, which posts through anotherHttpClient. Results arrive
 * only on the handler, because getData keeps nothing. A separate four-argument fetch sends a
 * cached GET through the inherited HttpCache. getMedicalModel creates the instance lazily, and
 * setModelNull discards it.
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

public class MedicalModel extends AModel {
	static MedicalModel model = null;

	/**
	 * 功能：获取诊断中心相关信息。有且只能有一个实例实，可通过getMedicalModel()获取
	 * 
	 */
	private MedicalModel(Context context) {
		super(context);
	}

	/**
	 * Repeated calls return the same object; any context passed after the first creation is not
	 * used.
	 */
	public static MedicalModel getMedicalModel(Context context) {
		if (model == null) {
			model = new MedicalModel(context);
		}
		return model;
	}

	public void setModelNull() {
		model = null;
	}

	@Override
	public void fetch(STATE mode) {
	}

	/**
	 * The listener receives the result from HttpCache.httpGet; paramsData is attached through
	 * setParasMap, and the connect timeout is the inherited TIME_OUT.
	 */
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
		// mode and getOrPost are ignored here, so the DATA_REFRESH_ONLY and POST values passed by
		// the methods below have no effect on the request.
		anotherHttpClient.post(url, new RequestParams(paramsData), handler);
	}

	public void getAllByTypeModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getAllByType"), listener, paramsData,
				STATE.POST);
	}
	
	/**
	 * Differs from getAllByTypeModel only in the configured key, getAllByTypeByPt; parameters pass
	 * through unchanged.
	 */
	public void getAllByTypeByPtModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getAllByTypeByPt"), listener, paramsData,
				STATE.POST);
	}
	
	/**
	 * 查看该账号是否在我平台注册过
	 * @param listener
	 * @param paramsData
	 */
	public void getByTeleNoModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getByTeleNo"), listener, paramsData,
				STATE.POST);
	}
	
	/**
	 * 获取诊断中心记录
	 * @param listener
	 * @param paramsData
	 */
	public void getMedicalByClientModel(AsyncHttpResponseHandler listener,
			Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getMedicalByClient"), listener,
				paramsData, STATE.POST);
	}


	public void addByDoctorModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("addByDoctor"), listener, paramsData,
				STATE.POST);
	}

	public void deleteMedicalModel(AsyncHttpResponseHandler listener,
			Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("deleteMedical"), listener, paramsData,
				STATE.POST);
	}

	/**
	 * 诊断中心详情模块
	 * @param listener
	 * @param paramsData
	 */
	public void medicalDetailModel(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("medicalDetail"), listener, paramsData,
				STATE.POST);
	}
	
	/**
	 * 获取可用的医生列表
	 * @param listener
	 * @param paramsData
	 */
	public void selectDoctorsModel(AsyncHttpResponseHandler listener,
			Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("selectDoctors"), listener, paramsData,
				STATE.POST);
	}


	/**
	 * 将影像信息发送给诊断中心
	 * @param listener
	 * @param paramsData
	 */
	public void chooseDoctors2ReportModel(AsyncHttpResponseHandler listener,
			Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("chooseDoctors2Report"), listener,
				paramsData, STATE.POST);
	}


	/**
	 * Unlike the other request methods, its name lacks the Model suffix, but it follows the same
	 * POST path to the getStatus key.
	 */
	public void getStatus(AsyncHttpResponseHandler listener, Map<String, String> paramsData) {
		fetch(STATE.DATA_REFRESH_ONLY, MyConfig.getUrlByName("getStatus"), listener,
				paramsData, STATE.POST);
	}
}
