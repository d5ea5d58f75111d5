/*
 * String helpers for turning a value into text, making random ids, padding or truncating to a
 * fixed width, splitting on delimiters and lower-casing the first letter of a name.
 */
package com.norleno.push.util;

import com.alibaba.fastjson.JSON;

import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringUtil {
	// 日志记录
	private static final Log log = LogFactory.getLog(StringUtil.class);

	/**
	 * 深层拷贝返回String类型属性值
	 *
	 * @param objVal 要拷贝属性值的 val
	 */
	public static String getJsonStrVal(Object objVal) {

		// 属性值为空　返回空
		if (objVal == null) {
			return null;
		}
		// Same conversion as MapUtil.getStrVal: Strings and the four number types directly,
		// everything else as JSON.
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

	public static String getUUID() {
		// Yields 32 hex characters with the hyphens removed.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	public static String fixLenStrWithTail(String str, int len, char s) {
		// Truncation keeps the first len characters, and padding goes at the end: ("ab", 4, '0')
		// gives "ab00".
		if (str.length() > len) {
			return str.substring(0, len);
		}
		if (str.length() < len) {
			while (str.length() < len) {
				str = str + s;
			}
			return str;
		}
		return str;
	}

	public static String fixLenStrWithHead(String str, int len, char s) {
		// Padding goes at the front, but truncation still keeps the head: ("7", 3, '0') gives
		// "007", while "abcdef" with len 4 gives "abcd".
		if (str.length() > len) {
			return str.substring(0, len);
		}
		if (str.length() < len) {
			while (str.length() < len) {
				str = s + str;
			}
			return str;
		}
		return str;
	}

	/****
	 * 字符串分割
	 *
	 * @param Str       String 要分割的字符串
	 * @param splitChar String 分割字符串
	 * @return String[] 分割好的字符串数组
	 */
	public static String[] splitStr(String Str, String splitChar) {
		String[] retStr = null;
		// 构造字符串解析器对象
		StringTokenizer st = new StringTokenizer(Str, splitChar);
		// 构造存放结果的数组
		retStr = new String[st.countTokens()];
		int count = 0;
		while (st.hasMoreTokens()) {
			retStr[count] = st.nextToken(); // 取出一项
			count++;
		}

		return retStr;
	}

	public static String getCamelName(String beanName) {
		// Needs at least one character: "UserService" gives "userService".
		return beanName.substring(0, 1).toLowerCase() + beanName.substring(1);
	}

}
