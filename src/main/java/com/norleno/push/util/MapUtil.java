/*
 * Reads a value from a String-keyed map and converts it. Strings and numbers become text directly,
 * and any other value goes through fastjson, either to a JSON string or by a round trip into a
 * requested class.
 */
package com.norleno.push.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapUtil {
	private static final Log log = LogFactory.getLog(MapUtil.class);

	/**
	 * 深层拷贝返回String类型属性值
	 *
	 * @param map 要拷贝属性值的map
	 */
	public static String getStrVal(Map<String, Object> map, String key) {
		Object objVal = map.get(key);
		// 属性值为空　返回空
		if (objVal == null) {
			return null;
		}
		// A String is returned as is, not JSON-quoted. Types not listed, such as Boolean or a
		// list, fall through to JSON, so a list of 1 and 2 becomes "[1,2]".
		if (objVal instanceof String) {
			return (String) objVal;
		} else if (objVal instanceof Integer) {
			return String.valueOf(((Integer) objVal).intValue());
		} else if (objVal instanceof Double) {
			return String.valueOf(((Double) objVal).doubleValue());
		} else if (objVal instanceof Float) {
			return String.valueOf(((Float) objVal).floatValue());
		} else if (objVal instanceof Long) {
			return String.valueOf(((Long) objVal).longValue());
		} else {
			return JSON.toJSONString(objVal);
		}
	}

	/**
	 * 深层拷贝返回String类型属性值
	 *
	 * @param map 要拷贝属性值的map
	 * @param def 默认值
	 */
	public static String getStrVal(Map<String, Object> map, String key, String def) {
		Object objVal = map.get(key);
		// 属性值为空　返回默认值
		if (objVal == null) {
			// def applies only when the key is missing or maps to null.
			return def;
		}
		if (objVal instanceof String) {
			return (String) objVal;
		} else if (objVal instanceof Integer) {
			return String.valueOf(((Integer) objVal).intValue());
		} else if (objVal instanceof Double) {
			return String.valueOf(((Double) objVal).doubleValue());
		} else if (objVal instanceof Float) {
			return String.valueOf(((Float) objVal).floatValue());
		} else if (objVal instanceof Long) {
			return String.valueOf(((Long) objVal).longValue());
		} else {
			return JSON.toJSONString(objVal);
		}
	}

	/**
	 * 深层拷贝属性值
	 *
	 * @param map   要拷贝属性值的map
	 * @param clazz bean
	 */
	public static <T> T getVal(Map<String, Object> map, String key, Class<T> clazz) {
		Object objVal = map.get(key);
		// 属性值为空　返回空
		if (objVal == null) {
			return null;
		}

		// Serializing and parsing again converts, for example, a nested Map into a bean of clazz,
		// and the result is a new object rather than the map's own instance.
		String json = JSON.toJSONString(objVal);
		return JSON.parseObject(json, clazz);
	}
}
