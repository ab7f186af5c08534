/*
 * Turns scanned QR text into a Circle when it parses as a JSON object with the required fields.
 */
package com.renrabex.mpl.utils;

import com.renrabex.mpl.po.Circle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析圈子二维码：内容为服务器字段组成的JSON对象，如 {"circleId":5,"circleName":"...","circleImage":"..."}
 */
public class CircleUtils {

	/**
	 * 不是这种格式（不是JSON对象、没有 circleId 或 circleName）时返回null
	 */
	public static Circle parseCircle(String text) {
		try {
			JSONObject jsonObject = new JSONObject(text);
			Circle circle = new Circle();
			circle.setCircleId(jsonObject.getInt("circleId"));
			circle.setCircleName(jsonObject.getString("circleName"));
			// optString makes circleImage optional; a missing one becomes an empty string, not
			// null.
			circle.setCircleImage(jsonObject.optString("circleImage"));
			return circle;
		} catch (JSONException e) {
			return null;
		}
	}
}
