/*
 * Holds the success status code and turns a failure code into a user-facing message from the
 * string resources.
 */
package com.pelnotro.mirrorScope.utils;

import android.content.Context;

public enum HttpStatusEnum {

	HTTP_OK("0");

	private final String value;

	private HttpStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static String getErrorStr(Context context, String code) {
		// Resolves a string resource by name, for example code "404" looks up "HTTP_EEROR404", and
		// returns a fixed fallback text when no such resource exists.
		int id = context.getResources().getIdentifier(
				"HTTP_EEROR" + code, "string", context.getPackageName());
		if (id > 0) {
			return context.getString(id);
		}
		return "请求失败";
	}
}
