package com.prinodor.sdk.utils;

import com.prinodor.sdk.bean.req.GetBinReq;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

public class JsonUtils {

	/**
	 * A JSON object of the request's fields, keyed by field name; a null field is left out.
	 */
	public static String getBinReq2Json(GetBinReq req) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : GetBinReq.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				json.put(field.getName(), field.get(req));
			}
		} catch (Exception e) {
			Mylog.e("JsonUtils", "getBinReq2Json " + e);
		}
		return json.toString();
	}
}
