package com.norleno.push.util;

import io.netty.buffer.ByteBufUtil;

public class EncodeUtil {

	/**
	 * 字节数组按大端顺序转换成无符号数值
	 *
	 * @param bs 字节数组，如包长度的4字节
	 */
	public static int getUnsignValue(byte[] bs) {
		int val = 0;
		for (byte b : bs) {
			// Masking stops negative bytes from sign-extending. With more than four bytes, the
			// leading ones shift out.
			val = (val << 8) | (b & 0xFF);
		}
		return val;
	}

	/**
	 * 字节数组转换成大写十六进制字符串，每字节两位，无分隔符
	 *
	 * @param bs 字节数组
	 */
	public static String getHexStr(byte[] bs) {
		return ByteBufUtil.hexDump(bs).toUpperCase();
	}

	/**
	 * 十六进制字符串转换成字节数组，如 "0002" 转换成 00 02
	 *
	 * @param hex 十六进制字符串
	 */
	public static byte[] HexString2Bytes(String hex) {
		return ByteBufUtil.decodeHexDump(hex);
	}
}
