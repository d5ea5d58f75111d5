/*
 * Checks the PushMsg packet format and the stream framing done by PushMsgDecoder. A packet is $$,
 * a four-byte big-endian total length, a two-byte message ID, the JSON body and ##, so an empty
 * heartbeat is ten bytes. Login bytes built from a map must read back through the byte
 * constructor. An EmbeddedChannel feeds the decoder whole, joined, split and garbage input.
 */
package com.norleno.push.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PushMsgCodecTest {

	public static class Login {
		public String userName;
		public int count;
	}

	private static byte[] loginBytes() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userName", "张三");
		map.put("count", 3);
		return new PushMsg("0001", map).toBytes();
	}

	@Test
	public void heartbeatIsAnEmptyTenBytePacket() throws Exception {
		// 24 24 is $$, 00 00 00 0A is the total length 10, 00 02 is the ID, and 23 23 is ##, with
		// no body between them.
		assertArrayEquals(new byte[] { 0x24, 0x24, 0, 0, 0, 0x0A, 0, 0x02, 0x23, 0x23 }, new PushMsg("0002", null).toBytes());
	}

	@Test
	public void packetReadsBackFromItsBytes() throws Exception {
		byte[] bytes = loginBytes();
		PushMsg msg = new PushMsg(bytes);

		assertEquals("0001", msg.getCmd());
		// The length counts the whole packet, header and tail included, not just the JSON.
		assertEquals(bytes.length, msg.getMsgLen());
		assertEquals("{\"count\":3,\"userName\":\"张三\"}", msg.getJson());
		assertEquals("张三", msg.getJsonMap().get("userName"));
		assertEquals(3, msg.getJsonMap().get("count"));
		Login login = msg.getJsonBean(Login.class);
		assertEquals("张三", login.userName);
		assertEquals(3, login.count);
	}

	@Test
	public void cutOffPacketLeavesWhatItCouldNotRead() throws Exception {
		// Five bytes hold only $$ and three of the four length bytes, so not even the ID can be
		// read.
		PushMsg msg = new PushMsg(Arrays.copyOf(loginBytes(), 5));

		assertNull(msg.getCmd());
		// The unread body gives an empty string, not null.
		assertEquals("", msg.getJson());
	}

	@Test
	public void decoderSplitsTheStreamIntoPackets() throws Exception {
		byte[] heartbeat = new PushMsg("0002", null).toBytes();
		byte[] login = loginBytes();
		EmbeddedChannel channel = new EmbeddedChannel(new PushMsgDecoder());

		// 单独一个10字节的包立即解出
		channel.writeInbound(Unpooled.wrappedBuffer(heartbeat));
		// Each decoded packet comes out as one byte array, from $$ through ##.
		assertArrayEquals(heartbeat, (byte[]) channel.readInbound());

		// 一次写入两个包
		channel.writeInbound(Unpooled.wrappedBuffer(login, heartbeat));
		assertArrayEquals(login, (byte[]) channel.readInbound());
		assertArrayEquals(heartbeat, (byte[]) channel.readInbound());

		// 分两次写入的包，完整后才解出
		channel.writeInbound(Unpooled.wrappedBuffer(login, 0, 12));
		// Twelve bytes are the eight-byte header plus part of the body, so nothing is emitted
		// until the rest arrives.
		assertNull(channel.readInbound());
		channel.writeInbound(Unpooled.wrappedBuffer(login, 12, login.length - 12));
		assertArrayEquals(login, (byte[]) channel.readInbound());

		// 不以$$开头的字节被丢弃
		channel.writeInbound(Unpooled.wrappedBuffer("xx##".getBytes()));
		assertNull(channel.readInbound());
		channel.writeInbound(Unpooled.wrappedBuffer(heartbeat));
		assertArrayEquals(heartbeat, (byte[]) channel.readInbound());
		// Nothing is left after the heartbeat, so the dropped bytes did not become a packet.
		assertNull(channel.readInbound());
	}
}
