/*
 * Turns JSON text into plain HashMaps: getMapForJson handles one object, getlistForJson an array
 * of objects. Both send each object through toMap, which copies only the top level, so nested
 * objects and arrays stay as org.json values.
 */
package com.renrabex.mpl.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * JSON 转 Map/List：值保持 org.json 的类型（Integer、Boolean、String，嵌套的 JSONObject/JSONArray 原样保留），
 * JSON 的 null 转为 null
 */
public class JsonUtils {

	public static HashMap<String, Object> getMapForJson(String json) throws JSONException {
		return toMap(new JSONObject(json));
	}

	/**
	 * 对象数组转为列表，每个元素一个可修改的 HashMap
	 */
	public static ArrayList<HashMap<String, Object>> getlistForJson(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws JSONException for any element that is not an object, so one
			// such element fails the whole call and no partial list is returned.
			list.add(toMap(array.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * Reads each key once and swaps JSONObject.NULL for Java null, so callers can test with ==
	 * null; a key absent from the JSON simply has no entry.
	 */
	private static HashMap<String, Object> toMap(JSONObject jsonObject) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonObject.get(key);
			map.put(key, value == JSONObject.NULL ? null : value);
		}
		return map;
	}
}
