/*
 * Serializes objects to JSON through one shared Gson instance, which is created once when the
 * class loads.
 */
package com.garlalin.util;

import com.google.gson.Gson;

public class Jsons {
	
	private static final Gson gson = new Gson();
	
	/**
	 * 对象转为json字符串
	 * @param obj
	 * @return
	 */
	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}
	
}
