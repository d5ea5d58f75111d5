/*
 * Abstract base for clients, holding a connection identity: client id, host, port, the Netty
 * channel, and started and connectable flags. Every sendMsg overload funnels into sendMsg(byte[]).
 * Here that method sends nothing and only reports false for null input, so a subclass such as
 * TcpClient overrides it to write to the socket. start and destroy only flip isStarted, and
 * TcpClient calls them through super after its own work.
 */
package com.norleno.push.netty.client;

import com.norleno.push.util.StringUtil;

import io.netty.channel.Channel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class IClient {
		private static Log log = LogFactory.getLog(IClient.class);
	
		/**
		 * 客户端ID
		 */
		protected String clientId;
		protected String host;
		protected int port;
		/**
		 * 连接通道对象
		 */
		protected Channel channel;
		
		
		/**
		 * 配置切换HOST需要 ，配置的HOST是否能连通
		 */
		protected boolean hostConnectable=false;		
		/**
		 * 是否已经启动
		 */
		protected volatile boolean isStarted = false;
		
		
		public IClient() {
			setClientId(StringUtil.getUUID());	
		}
		
		public boolean sendMsg(byte[] msg)  throws Exception{
			if(msg==null)
				return false;
			
			return true;
		}
		
		/**
		 * key is ignored here and in the wider overloads below, and the call dispatches
		 * dynamically, so in a TcpClient it reaches the socket write.
		 */
		public boolean sendMsg(String key,byte[] msg)  throws Exception{
			return sendMsg(msg);
		}
		public boolean sendMsg(String key,String cmd,byte[] msg)  throws Exception{
			return sendMsg(msg);
		}
		
		/**
		 * 带 tmnType 参数的发送
		 * @param tmnType
		 * @param key
		 * @param cmd
		 * @param msg
		 * @return
		 * @throws Exception
		 */
		public boolean sendMsg(String tmnType,String key,String cmd,byte[] msg)  throws Exception{
			return sendMsg(msg);
		}
		
		
		public void destroy() throws Exception{
			this.isStarted = false;
		}
		public void start() throws Exception{
			this.isStarted = true;
		}

		/**
		 * Subclasses decide writability; TcpClient requires a channel that is non-null, open and
		 * writable.
		 */
		public abstract boolean isWriteable();
		
		
		public  Channel getChannel(){
			return this.channel;
		}
		public void setChannel( Channel channel){
			this.channel=channel;
		}

		/**
		 * A blank id is replaced by a new StringUtil.getUUID() value and kept, so later calls
		 * return that same id.
		 */
		public String getClientId() {
			if(StringUtils.isBlank(this.clientId))
				this.clientId=StringUtil.getUUID();
				
			return clientId;
		}
		public void setClientId(String clientId) {
			this.clientId = clientId;
		}
		
		public String getHost() {
			return host;
		}
		public void setHost(String host) {
			this.host = host;
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
		public boolean isHostConnectable() {
			return hostConnectable;
		}
		public void setHostConnectable(boolean hostConnectable) {
			this.hostConnectable = hostConnectable;
		}
		public boolean isStarted() {
			return isStarted;
		}
		public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}
}
