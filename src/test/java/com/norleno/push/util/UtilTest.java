/*
 * Tests the helpers in com.norleno.push.util against fixed expected values. It covers EncodeUtil's
 * big-endian value and hex conversions, ByteUtil's per-key sequence counter and bit strings,
 * StringUtil's split and fixed-length padding, and MapUtil's string and typed lookups.
 */
package com.norleno.push.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

	@Test
	public void encodeUtilBothWays() {
		assertEquals(0x01020304, EncodeUtil.getUnsignValue(new byte[] { 1, 2, 3, 4 }));
		// Bytes count as unsigned: 0xC8 and 0xFF give 200*256 + 255 = 51455, not a negative value.
		assertEquals(0xC8FF, EncodeUtil.getUnsignValue(new byte[] { 0, 0, (byte) 0xC8, (byte) 0xFF }));
		assertEquals("00FF1001", EncodeUtil.getHexStr(new byte[] { 0, (byte) 0xFF, 0x10, 0x01 }));
		assertArrayEquals(new byte[] { 0, 0x02 }, EncodeUtil.HexString2Bytes("0002"));
		assertArrayEquals(new byte[] { 0x10, (byte) 0xAB }, EncodeUtil.HexString2Bytes("10AB"));
	}

	@Test
	public void nextSeqStartsAgainAtZeroAfterItsMaximum() throws Exception {
		// A fresh UUID key gets its own counter starting at 0, so other keys cannot shift these
		// values.
		String tmnId = StringUtil.getUUID();
		assertEquals(0, ByteUtil.getNextSeq(tmnId, 2));
		assertEquals(1, ByteUtil.getNextSeq(tmnId, 2));
		assertEquals(2, ByteUtil.getNextSeq(tmnId, 2));
		// With a maximum of 2, the sequence runs 0, 1, 2 and then wraps back to 0.
		assertEquals(0, ByteUtil.getNextSeq(tmnId, 2));
	}

	@Test
	public void bits() {
		assertEquals("10000001", ByteUtil.byteToBit((byte) 0x81));
		assertEquals("0000000111111111", ByteUtil.byteToBit(new byte[] { 1, (byte) 0xFF }));
		assertEquals("00001010", ByteUtil.hexToBit("0A"));
		assertEquals("10000000000000000000000000000001", ByteUtil.hexToBit("80000001"));
	}

	@Test
	public void strings() {
		// The empty piece between || is dropped, leaving three IDs.
		assertArrayEquals(new String[] { "1001", "1002", "1003" }, StringUtil.splitStr("1001|1002||1003", "|"));
		assertEquals("007", StringUtil.fixLenStrWithHead("7", 3, '0'));
		// Head pads in front and Tail pads behind, but a longer input keeps its first characters
		// in both: 12345 at length 3 gives 123.
		assertEquals("123", StringUtil.fixLenStrWithHead("12345", 3, '0'));
		assertEquals("7  ", StringUtil.fixLenStrWithTail("7", 3, ' '));
		assertEquals("123", StringUtil.fixLenStrWithTail("12345", 3, ' '));
	}

	@Test
	public void mapValues() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("n", 5);
		map.put("ids", Arrays.asList(1, 2));

		assertEquals("5", MapUtil.getStrVal(map, "n"));
		// A list value comes back as JSON text.
		assertEquals("[1,2]", MapUtil.getStrVal(map, "ids"));
		assertNull(MapUtil.getStrVal(map, "none"));
		assertEquals("5", MapUtil.getStrVal(map, "n", "def"));
		// The default is used only when the key is absent.
		assertEquals("def", MapUtil.getStrVal(map, "none", "def"));
		// getVal converts the stored list to the requested int[] type.
		assertArrayEquals(new int[] { 1, 2 }, MapUtil.getVal(map, "ids", int[].class));
		assertNull(MapUtil.getVal(map, "none", int[].class));
	}
}
