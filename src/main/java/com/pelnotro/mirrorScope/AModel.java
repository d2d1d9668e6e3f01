/*
 * Abstract base for data models. Every model sends its requests through one static AsyncHttpClient
 * with a 20-second timeout, keeps the Context it was built with, and creates an HttpCache from
 * that context the first time one is needed. Subclasses implement the fetch variants, which take a
 * STATE mode and, in the longer forms, a URL, a cache listener or response handler, and form
 * parameters. They expose results through getData, and cancel stops the requests tied to a given
 * screen.
 */
package com.pelnotro.mirrorScope;

import android.content.Context;

import cn.trinea.android.common.service.HttpCache;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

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

	// Each request gets its own context over the shared one: the client keeps a request's
	// connection in its context, and parallel requests would read one another's, released.
	public static AsyncHttpClient anotherHttpClient = new AsyncHttpClient() {

		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client,
				HttpContext httpContext, HttpUriRequest uriRequest, String contentType,
				ResponseHandlerInterface responseHandler, Context context) {
			// A BasicHttpContext built on a parent has its own attribute store, and lookups it
			// cannot answer fall back to the shared context.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest,
					contentType, responseHandler, context);
		}
	};

	static {
		// Runs once when the class loads, so the 20000 ms timeout applies to requests from every
		// model.
		anotherHttpClient.setTimeout(TIME_OUT);
	}

	protected Context context;
	private HttpCache httpCache;

	public AModel(Context context) {
		this.context = context;
	}

	protected HttpCache getHttpCache() {
		// The cache is built on the first call and reused for the life of this model instance.
		if (httpCache == null) {
			httpCache = new HttpCache(context);
		}
		return httpCache;
	}

	/**
	 * 取消该界面发出的请求
	 */
	public void cancel(Context context) {
		// Uses the context passed in, not the model's own field; true lets requests that are
		// already running be interrupted.
		anotherHttpClient.cancelRequests(context, true);
	}

	public abstract void fetch(STATE mode);

	public abstract void fetch(STATE mode, String url, HttpCache.HttpCacheListener listener,
			Map<String, String> paramsData);

	public abstract List<?> getData();

	public abstract void fetch(STATE mode, String url, AsyncHttpResponseHandler handler,
			Map<String, String> paramsData, STATE getOrPost);
}
