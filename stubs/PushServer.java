/*
 * 替身（stand-in）：代替客户端登录的推送服务器，真实服务器在此无法获得。
 * 只用 JDK，启动：java stubs/PushServer.java PORT
 * 监听 127.0.0.1:PORT，按包格式（$$ + 4字节总长度 + 2字节消息ID + UTF-8 json + ##）读取各客户端的消息并打印，
 * 心跳 0002 回一个 0002 包；标准输入每行 "MSGID JSON" 作为一个包推送给所有已连接的客户端。
 * 测试直接使用它的 API：new PushServer(port)、push(...)、received、close()。
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
	private static final Pattern LINE = Pattern.compile("(\\p{XDigit}{4})\\s+(\\S.*)");
	private static final Pattern USER_NAME = Pattern.compile("\"userName\"\\s*:\\s*\"([^\"]*)\"");

	/** 收到的一条消息 */
	public static class Msg {
		/** 来源客户端地址，如 /127.0.0.1:50000 */
		public final String from;
		public final String cmd;
		public final String json;

		Msg(String from, String cmd, String json) {
			this.from = from;
			this.cmd = cmd;
			this.json = json;
		}
	}

	/** 收到的消息，按到达顺序 */
	public final BlockingQueue<Msg> received = new LinkedBlockingQueue<Msg>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket serverSocket;

	/** 在 127.0.0.1:port 上开始监听，port 为 0 时由系统分配 */
	public PushServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept, "push-server-accept").start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** 推送一个包给所有已连接的客户端，返回客户端数 */
	public int push(String cmd, String json) {
		byte[] frame = frame(cmd, json);
		int count = 0;
		for (Socket client : clients) {
			try {
				write(client, frame);
				count++;
			} catch (IOException e) {
				clients.remove(client);
			}
		}
		return count;
	}

	public void close() throws IOException {
		serverSocket.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket client = serverSocket.accept();
				clients.add(client);
				Thread t = new Thread(() -> read(client), "push-server-" + client.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// 监听已关闭
			}
		}
	}

	private void read(Socket client) {
		String from = client.getRemoteSocketAddress().toString();
		System.out.println(from + " connected");
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				byte[] head = new byte[2];
				in.readFully(head);
				if (head[0] != '$' || head[1] != '$') {
					System.out.println(from + " sent bytes that are not a frame, closing");
					break;
				}
				byte[] rest = new byte[in.readInt() - 6];
				in.readFully(rest);
				String cmd = String.format("%04X", ((rest[0] & 0xFF) << 8) | (rest[1] & 0xFF));
				String json = new String(rest, 2, rest.length - 4, StandardCharsets.UTF_8);
				if ("0001".equals(cmd)) {
					Matcher m = USER_NAME.matcher(json);
					System.out.println(from + " 0001 login userName=" + (m.find() ? m.group(1) : ""));
				} else {
					System.out.println(from + " " + cmd + " " + json);
				}
				received.add(new Msg(from, cmd, json));
				if ("0002".equals(cmd)) {
					write(client, frame("0002", ""));
				}
			}
		} catch (IOException | RuntimeException e) {
			// 连接断开，或长度不对的包
		}
		clients.remove(client);
		System.out.println(from + " disconnected");
		try {
			client.close();
		} catch (IOException e) {
			// 忽略
		}
	}

	private static void write(Socket client, byte[] frame) throws IOException {
		synchronized (client) {
			client.getOutputStream().write(frame);
			client.getOutputStream().flush();
		}
	}

	private static byte[] frame(String cmd, String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBytes("$$");
			out.writeInt(10 + body.length);
			out.writeShort(Integer.parseInt(cmd, 16));
			out.write(body);
			out.writeBytes("##");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		PushServer server = new PushServer(Integer.parseInt(args[0]));
		System.out.println("push server stand-in listening on 127.0.0.1:" + server.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			Matcher m = LINE.matcher(line.trim());
			if (m.matches()) {
				System.out.println("pushed " + m.group(1) + " to " + server.push(m.group(1), m.group(2)) + " client(s)");
			} else {
				System.out.println("usage: MSGID JSON, MSGID 4 hex digits, e.g. 1001 {\"text\":\"hi\"}");
			}
		}
	}
}

