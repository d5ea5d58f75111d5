package com.norleno.push.netty.client;

/**
 * Callbacks for TcpClient events. The two timeout hooks default to doing nothing, so implementers
 * override only what they need.
 */
public interface ITcpClientService {

	/**
	 * tcp客户端连接建立
	 * @param tcpClient
	 * @throws Exception
	 */
	public void channelActive(TcpClient tcpClient)
			throws Exception;
	/**
	 * tcp断开时回调该方法
	 * @param tcpClient
	 * @throws Exception
	 */
	public void channelInactive(TcpClient tcpClient)
			throws Exception;
	/**
	 * tcp接收到消息回调该方法
	 * @param tcpClient
	 * @param msg
	 * @throws Exception
	 */
	public void messageReceived(TcpClient tcpClient, byte[] msg)
			throws Exception;

	/**
	 * 写超时
	 * @param tcpClient
	 * @throws Exception
	 */
	default void writeTimeOut(TcpClient tcpClient)
			throws Exception{}
	/**
	 * 读超时
	 * @param tcpClient
	 * @throws Exception
	 */
	default void readTimeOut(TcpClient tcpClient)
			throws Exception{}
}
