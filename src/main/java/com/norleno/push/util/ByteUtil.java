/*
 * Static helpers for copying bytes out of Netty ByteBufs, checking a buffer prefix, rendering
 * bytes and hex as bit strings, and handing out rolling sequence numbers per terminal. The
 * counters live in one concurrent map shared by all callers.
 */
package com.norleno.push.util;

import io.netty.buffer.ByteBuf;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class ByteUtil {
	private static String C_00000000 = "00000000";
	private static String C_7FFFFFFF = "7FFFFFFF";

	// 每个终端的序列号
	private static final Map<String, AtomicLong> seqMap = new ConcurrentHashMap<String, AtomicLong>();

	/**
	 * 获取终端下一个序列号
	 *
	 * @param tmnId  终端标识
	 * @param maxSeq 最大序列号 达到此序列号后 将从0开始
	 */
	public static long getNextSeq(String tmnId, long maxSeq) throws Exception {
		AtomicLong seq = seqMap.get(tmnId);
		if (seq == null) {
			// putIfAbsent followed by a fresh get means two threads racing on a new id both end up
			// with the same counter.
			seqMap.putIfAbsent(tmnId, new AtomicLong());
			seq = seqMap.get(tmnId);
		}

		// The value is returned before the reset, so maxSeq itself is handed out once. With maxSeq
		// 3 the calls yield 0, 1, 2, 3, 0.
		long nextSeq = seq.getAndIncrement();
		if (nextSeq >= maxSeq) {
			seq.set(0);
		}
		return nextSeq;
	}

	public static boolean isPrefix(ByteBuf buf, byte[] prefixMsg) throws Exception {

		for (int index = 0; index < prefixMsg.length; index++) {
			// Absolute getByte leaves the reader index unchanged. An empty prefix returns true.
			if (buf.getByte(buf.readerIndex() + index) != prefixMsg[index]) {
				return false;
			}
		}
		return true;
	}

	public static String byteToBit(byte b) {
		StringBuilder sb = new StringBuilder(C_00000000);
		for (int bit = 0; bit < 8; bit++) {
			if (((b >> bit) & 0x1) > 0) {
				// Bit 0 goes to the last character, so the most significant bit comes first: 5
				// gives "00000101".
				sb.setCharAt(7 - bit, '1');
			}
		}
		return sb.toString();
	}

	public static String byteToBit(byte[] bs) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bs) {
			sb.append(byteToBit(b));
		}
		return sb.toString();
	}

	public static String hexToBit(String hex) {
		int length = hex.length();
		// Eight digits above 7FFFFFFF would overflow Integer.parseInt. A plain string comparison
		// is enough because both strings have the same length.
		boolean big = length > 8 || (length == 8 && C_7FFFFFFF.compareToIgnoreCase(hex) < 0);
		String bits = big ? new BigInteger(hex, 16).toString(2) : Integer.toBinaryString(Integer.parseInt(hex, 16));
		// Pads to four bits per hex digit, so "1F" gives "11111" and then "00011111".
		return StringUtils.leftPad(bits, length * 4, "0");
	}

	public static byte[] readBuf(ByteBuf buffer) {
		byte[] data = new byte[buffer.readableBytes()];
		buffer.readBytes(data);
		buffer.release();
		return data;
	}

	public static byte[] getBuf(ByteBuf buf) {
		byte[] msg = new byte[buf.readableBytes()];
		// Copies without moving the reader index and without releasing, unlike readBuf.
		buf.getBytes(buf.readerIndex(), msg);
		return msg;
	}

	public static byte[] readBufLen(ByteBuf buffer, int len) {
		byte[] data = new byte[len];
		// Advances the reader index by len, and throws if fewer bytes are readable.
		buffer.readBytes(data);
		return data;
	}

}
