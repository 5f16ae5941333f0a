/*
 * One shared Gson instance converts objects to JSON text and back, for a given Type.
 */
package com.syrotro.xutils.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JSONUtil {

	private static final Gson gson = new Gson();

	public static <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}
}
