package com.pelnotro.mirrorScope;

import android.content.Context;

import cn.trinea.android.common.service.HttpCache;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * 所有数据模型的基类：请求都经过同一个AsyncHttpClient
 */
public abstract class AModel {

	public enum STATE {
		DATA_REFRESH_ONLY, POST
	}

	// 请求超时（毫秒）
	protected static final int TIME_OUT = 20 * 1000;

	public static AsyncHttpClient anotherHttpClient = new AsyncHttpClient();

	static {
		anotherHttpClient.setTimeout(TIME_OUT);
	}

	protected Context context;
	private HttpCache httpCache;

	public AModel(Context context) {
		this.context = context;
	}

	protected HttpCache getHttpCache() {
		if (httpCache == null) {
			httpCache = new HttpCache(context);
		}
		return httpCache;
	}

	/**
	 * 取消该界面发出的请求
	 */
	public void cancel(Context context) {
		anotherHttpClient.cancelRequests(context, true);
	}

	public abstract void fetch(STATE mode);

	public abstract void fetch(STATE mode, String url, HttpCache.HttpCacheListener listener,
			Map<String, String> paramsData);

	public abstract List<?> getData();

	public abstract void fetch(STATE mode, String url, AsyncHttpResponseHandler handler,
			Map<String, String> paramsData, STATE getOrPost);
}
