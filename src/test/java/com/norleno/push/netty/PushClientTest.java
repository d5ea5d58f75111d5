/*
 * Tests PushClient end to end against a PushServer started on a system-assigned port for each
 * test. setUp only sets host, port and login, so each test calls start() itself, and tearDown
 * destroys the client before closing the server. RecordingClient queues every message the client
 * receives. The server's received queue holds what the client sent, and next() and nextLogin()
 * wait on it for one message ID, 0001 for login and 0002 for heartbeat.
 */
package com.norleno.push.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.norleno.push.netty.client.ITcpClientService;
import com.norleno.push.netty.client.TcpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PushServer;

/**
 * 客户端各项功能，对端为推送服务器替身 stubs/PushServer
 */
public class PushClientTest {

	/** 应用的子类：记录收到的消息 */
	static class RecordingClient extends PushClient {
		/**
		 * Tests poll this queue with a timeout, so a message that never arrives fails the test
		 * instead of hanging it.
		 */
		final BlockingQueue<PushMsg> received = new LinkedBlockingQueue<PushMsg>();

		@Override
		public void messageReceived(TcpClient tcpClient, PushMsg pushMsg) throws Exception {
			received.add(pushMsg);
		}
	}

	private PushServer server;
	private RecordingClient client;

	@Before
	public void setUp() throws Exception {
		server = new PushServer(0);
		client = new RecordingClient();
		client.setHost("127.0.0.1");
		client.setPort(server.getPort());
		client.setUserName("alice");
		client.setPwd("secret");
	}

	@After
	public void tearDown() throws Exception {
		client.destroy();
		server.close();
	}

	/** 替身收到的下一条消息，跳过其他消息ID */
	private PushServer.Msg next(String cmd, int seconds) throws InterruptedException {
		// One deadline covers all polls, so skipped messages with other IDs do not extend the
		// wait. With seconds=5, the whole call takes at most about 5 s.
		long end = System.currentTimeMillis() + seconds * 1000L;
		PushServer.Msg msg;
		do {
			// After the deadline, the remaining time is zero or negative and poll returns null at
			// once unless a message is already queued.
			msg = server.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		} while (msg != null && !cmd.equals(msg.cmd));
		return msg;
	}

	private PushServer.Msg nextLogin() throws InterruptedException {
		PushServer.Msg login = next("0001", 5);
		assertNotNull("no login at the push server", login);
		return login;
	}

	@Test
	public void settingsSplitOnBar() {
		// A bar separates the IDs, and the set keeps them in the given order.
		client.setSubMsgIds("1001|1002");
		assertEquals(Arrays.asList("1001", "1002"), new ArrayList<String>(client.getSubCmdSet()));

		assertNull(client.getMqTopicArray());
		client.setMqTopics("t1|t2");
		assertArrayEquals(new String[] { "t1", "t2" }, client.getMqTopicArray());

		assertNull(client.getMqSubEventArray());
		client.setMqSubEvents("e1|e2");
		assertArrayEquals(new String[] { "e1", "e2" }, client.getMqSubEventArray());
	}

	@Test
	public void startLogsIn() throws Exception {
		client.setCsTag("cs1");
		client.setDesc("test client");
		client.start();

		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("userName", "alice");
		expected.put("pwd", "secret");
		expected.put("csTag", "cs1");
		expected.put("desc", "test client");
		// The login JSON is compared as a parsed map, so field order does not matter, but no extra
		// field may appear.
		assertEquals(expected, JSON.parseObject(nextLogin().json));
	}

	@Test
	public void pushReachesMessageReceived() throws Exception {
		client.start();
		nextLogin();

		// push returns how many connected clients it wrote to, here just this one.
		assertEquals(1, server.push("1001", "{\"text\":\"hi\"}"));
		PushMsg msg = client.received.poll(5, TimeUnit.SECONDS);
		assertEquals("1001", msg.getCmd());
		assertEquals("{\"text\":\"hi\"}", msg.getJson());
	}

	@Test
	public void sendMsgOnlyWhenConnected() throws Exception {
		PushMsg msg = new PushMsg();
		msg.init("1002", "{\"text\":\"hello\"}");
		assertFalse(client.sendMsg(msg));

		client.start();
		nextLogin();
		assertTrue(client.sendMsg(msg));
		assertEquals("{\"text\":\"hello\"}", next("1002", 5).json);
	}

	@Test
	public void idleClientSendsHeartbeatAndGetsTheAnswer() throws Exception {
		// With nothing written for 1 second, the client sends a 0002 heartbeat.
		client.setWriteTimeOut(1);
		client.start();
		nextLogin();

		assertNotNull(next("0002", 5));
		// The server answers each 0002 with its own 0002, which reaches messageReceived like any
		// push.
		assertEquals("0002", client.received.poll(5, TimeUnit.SECONDS).getCmd());
		// 应答立即到达，不等下一次心跳
		assertTrue(server.received.isEmpty());
	}

	@Test
	public void plainTcpClientCallsItsService() throws Exception {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		// The server's 0002 answer has the same ten bytes as this heartbeat, so the echo can be
		// compared byte for byte.
		final byte[] heartbeat = new PushMsg("0002", null).toBytes();
		// A bare TcpClient is used: PushMsgDecoder cuts the stream into whole packets, and the
		// service receives each one as raw bytes.
		TcpClient tcpClient = new TcpClient("127.0.0.1", server.getPort(), PushMsgDecoder.class, new ITcpClientService() {
			@Override
			public void channelActive(TcpClient tcpClient) throws Exception {
				events.add("active");
				tcpClient.sendMsg(heartbeat);
			}

			@Override
			public void channelInactive(TcpClient tcpClient) throws Exception {
			}

			@Override
			public void messageReceived(TcpClient tcpClient, byte[] msg) throws Exception {
				events.add(msg);
			}
		});
		try {
			tcpClient.start();
			assertEquals("active", events.poll(5, TimeUnit.SECONDS));
			assertArrayEquals(heartbeat, (byte[]) events.poll(5, TimeUnit.SECONDS));
		} finally {
			tcpClient.destroy();
		}
	}

	@Test
	public void localIpIsTheClientAddress() throws Exception {
		client.setLocalIp("127.0.0.2");
		client.start();

		assertTrue(nextLogin().from.startsWith("/127.0.0.2:"));
	}

	@Test
	public void reConnectAfterDisConnect() throws Exception {
		client.start();
		nextLogin();
		client.disConnect();

		// After disConnect, reConnect returns true and the client logs in again with a new 0001.
		assertTrue(client.reConnect());
		assertTrue(client.isHostConnectable());
		nextLogin();
	}

	@Test
	public void dropReconnectsAfterDelayUntilDestroyed() throws Exception {
		// 1秒无数据，客户端断开连接
		client.setReadTimeOut(1);
		client.start();
		nextLogin();

		// 5秒后自动重连，再次登录
		assertNotNull(next("0001", 10));
		client.destroy();
		// Eight seconds is longer than the reconnect delay, so a login here would mean destroy had
		// not stopped reconnecting.
		assertNull(next("0001", 8));
	}
}
