/*
 * Runs a PushClient from the command line. The four arguments give host, port, user name and
 * password, and start() connects. Every received message is printed with its message ID and JSON.
 * Each input line of a four-hex-digit ID and JSON is sent, and end of input calls destroy().
 */
package example;

import com.norleno.push.netty.PushClient;
import com.norleno.push.netty.PushMsg;
import com.norleno.push.netty.client.TcpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 示例客户端：打印收到的每条消息，把输入的每行 "MSGID JSON" 作为消息发送
 * <br>java -cp "target/classes:target/lib/*" example/PushClientExample.java HOST PORT USERNAME PWD
 */
public class PushClientExample extends PushClient {

	@Override
	public void messageReceived(TcpClient tcpClient, PushMsg pushMsg) throws Exception {
		System.out.println("received " + pushMsg.getCmd() + " " + pushMsg.getJson());
	}

	public static void main(String[] args) throws Exception {
		PushClientExample client = new PushClientExample();
		client.setHost(args[0]);
		client.setPort(Integer.parseInt(args[1]));
		client.setUserName(args[2]);
		client.setPwd(args[3]);
		client.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
		String line;
		while ((line = in.readLine()) != null) {
			// The limit of 2 keeps spaces inside the JSON: 1002 {"a": 1} splits into 1002 and
			// {"a": 1}.
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2 && parts[0].matches("\\p{XDigit}{4}")) {
				PushMsg pushMsg = new PushMsg();
				pushMsg.init(parts[0], parts[1]);
				// While there is no connection, sendMsg returns false and the line is only
				// reported as not sent.
				System.out.println(client.sendMsg(pushMsg) ? "sent" : "not connected, not sent");
			} else {
				System.out.println("usage: MSGID JSON, e.g. 1002 {\"text\":\"hello\"}");
			}
		}
		client.destroy();
	}
}
