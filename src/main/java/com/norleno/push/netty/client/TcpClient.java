/*
 * Netty TCP client for one host and port, each client with its own three-thread daemon event loop.
 * configureBootstrap builds a pipeline of an idle-state handler, a fresh instance of the
 * configured decoder class and a TcpClientHandler that is given this client. start connects
 * asynchronously and only records reachability, while reConnect waits for the connect and stores
 * the channel. sendMsg writes through that channel when it is writeable. disConnect and reConnect
 * toggle autoConnect, and destroy disconnects, shuts down the event loop and clears the started
 * flag.
 */
package com.norleno.push.netty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpClient extends IClient {


	private static final Log log = LogFactory.getLog(TcpClient.class);
	protected int RECONNECT_DELAY =5 ;
	/**
	 * Idle timeouts in seconds, since the idle handler uses TimeUnit.SECONDS; read and write both
	 * default to 30*60 = 1800 s.
	 */
	protected int READ_TIMEOUT=30*60;
	protected int WRITE_TIMEOUT=30*60;
	
	
	/** reConnect Counter*/
	protected AtomicInteger reConCounter = new AtomicInteger(1);
	
	private String userName = "";
	private String pwd = "";
	
	private Class<? extends ChannelInboundHandlerAdapter> decoderClass;
	private EventLoopGroup workerGroup;
	private Bootstrap bootstrap;
	private ITcpClientService clientService;
	
	/**
	 * 客户端业务层是否需要发送登录命令
	 */

	protected boolean isLogin=true;
	
	/**
	 * 该连接客户端是否需要重连
	 */
	private boolean autoConnect = true;
	
	public boolean isAutoConnect() {
		return autoConnect;
	}


	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	private String localIp;
	

	private AtomicBoolean reConnectingFlag=new AtomicBoolean(false);
	
	/**
	 * Takes effect only for channels initialized after the call, because initChannel reads the
	 * field at that point.
	 */
	public void setReadTimeOut(int readTimeOut) {
		READ_TIMEOUT = readTimeOut;
	}


	public void setWriteTimeOut(int writeTimeOut) {
		WRITE_TIMEOUT = writeTimeOut;
	}


	public TcpClient(){
		super();
	}
	
	public TcpClient(String host, int port, Class<? extends ChannelInboundHandlerAdapter> decoderClazz
			,ITcpClientService clientService){
		super();
		setHost(host);
		setPort(port);
		setDecoderClass(decoderClazz);
		setClientService(clientService);
	}
	
	public TcpClient(String host, int port, Class<? extends ChannelInboundHandlerAdapter> decoderClazz){	
		super();
		setHost(host);
		setPort(port);
		setDecoderClass(decoderClazz);
	}
	
	/**
	 * Clears autoConnect before disconnecting; the channel field is kept, so isWriteable then
	 * depends on the channel's own open state.
	 */
	public void disConnect() throws Exception{
		autoConnect = false;
		if(channel!=null){
			channel.disconnect();
		}

	}
	
	/**
	 * Blocks until the connect attempt finishes. Without a bootstrap it runs start(), which sets
	 * future; otherwise it reconnects with the existing bootstrap and worker group. The channel is
	 * stored only on success, and the result is the attempt's success.
	 */
	public boolean reConnect() throws Exception{

		autoConnect = true;
		if(bootstrap==null){
			start();
		}else{
			future = bootstrap.connect();
		}
		future.awaitUninterruptibly();
		if(future.isSuccess()){
			setChannel(future.channel());
			setHostConnectable(true);
		}else{
			setHostConnectable(false);
		}
		
		return future.isSuccess();
	}
	
	Bootstrap configureBootstrap(Bootstrap b){
		// Any earlier worker group is asked to shut down before a new one replaces it, so repeated
		// start calls do not keep old event loops alive.
		bootstrap=b;
		final TcpClient tcpClient=this;
		if(this.workerGroup!=null)
			this.workerGroup.shutdownGracefully();	
    	//每个连接独立线程池
		BasicThreadFactory tfactory = new BasicThreadFactory.Builder()
			.namingPattern("tcpClient-own-pool-"+String.format("%s(%s)", host,port)+"-worker-%d").daemon(true).build();
		// Three event-loop threads; they are daemons, so they do not keep the JVM running.
		this.workerGroup  = new NioEventLoopGroup(3,tfactory);
        b.group(workerGroup)
        .channel(NioSocketChannel.class)
        .remoteAddress(host, port)
        .option(ChannelOption.SO_KEEPALIVE, true)
        .option(ChannelOption.TCP_NODELAY, true)
        .handler(new ChannelInitializer<SocketChannel>() {
            	
            	@Override
            	public void initChannel(SocketChannel ch) throws Exception {
            		// The all-idle limit is 10 s beyond the larger of the two; with read 300 and
            		// write 30, it is 310.
            		int ALL_TIMEOUT=(WRITE_TIMEOUT>READ_TIMEOUT?WRITE_TIMEOUT:READ_TIMEOUT);
            		
            		ALL_TIMEOUT=ALL_TIMEOUT+10;
            		//读写空闲超时
            		ch.pipeline().addLast("idleTimeoutHandler", new IdleStateHandler(READ_TIMEOUT, WRITE_TIMEOUT, ALL_TIMEOUT,TimeUnit.SECONDS
                    ));
                    // A new decoder is made per channel by reflection, so decoderClass needs an
                    // accessible no-arg constructor; a ByteToMessageDecoder holds per-channel
                    // state and cannot be shared between channels.
                    ch.pipeline().addLast(decoderClass.newInstance(), new TcpClientHandler(tcpClient));
            	}
            });
        
        if(StringUtils.isNotBlank(localIp)){
        	// Port 0 lets the OS choose the local port, so only the source address is fixed.
        	b.localAddress(localIp, 0);
        }
   
        return b;
	}

	protected ChannelFuture future;
	
	@Override
	public void start() throws Exception{
		// The connect is asynchronous. future is kept so that reConnect can wait on it, and the
		// listener only marks the host connectable; it does not set channel.
		future=configureBootstrap(new Bootstrap()).connect();
		
		future.addListener(new ChannelFutureListener() {
			
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if(future.isSuccess()){
					setHostConnectable(true);
				}
			}
		});
		super.start();
	}
	
	/**
	 * Disconnects first, which also clears autoConnect, then shuts down the event loop, then
	 * clears isStarted.
	 */
	public void destroy() throws Exception{
		disConnect();
		if (workerGroup != null)
			workerGroup.shutdownGracefully();
		super.destroy();
	}

	/**
	 * Copies the array into a buffer from the channel's allocator and flushes it asynchronously;
	 * true means the write was queued, not that it reached the peer.
	 */
	public boolean sendMsg(byte[] bbMsg) throws Exception{
			if(bbMsg==null)
				return false;
			
			if(isWriteable()){
				ByteBuf buf= channel.alloc().buffer(bbMsg.length);
				buf.writeBytes(bbMsg);
				channel.writeAndFlush(buf);
				return true;
			}else{
				return false;
			}
	}
	
	public Class<? extends ChannelInboundHandlerAdapter> getDecoderClass() {
		return decoderClass;
	}


	public void setDecoderClass(Class<? extends ChannelInboundHandlerAdapter> decoderClass) {
		this.decoderClass = decoderClass;
	}


	public EventLoopGroup getWorkerGroup() {
		return workerGroup;
	}

	public void setWorkerGroup(EventLoopGroup workerGroup) {
		this.workerGroup = workerGroup;
	}

	
	public ITcpClientService getClientService() {
		return clientService;
	}

	public void setClientService(ITcpClientService clientService) {
		this.clientService = clientService;
	}


	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}


	public String getPwd() {
		return pwd;
	}


	public void setPwd(String pwd) {
		this.pwd = pwd;
	}


	/**
	 * Same checks as isWriteable, plus the isLogin flag.
	 */
	public boolean isLoginWriteable(){
		if(isLogin && getChannel()!=null && getChannel().isOpen() && getChannel().isWritable()){
			return true;
		}
		
		return false;
	}
	
	public boolean isWriteable(){
		// Netty's isWritable turns false once the outbound buffer passes its high-water mark, so
		// sends are refused under backpressure rather than queued.
		if(getChannel()!=null && getChannel().isOpen() && getChannel().isWritable()){
			return true;
		}
		
		return false;
	}
	public boolean isLogin() {
		return isLogin;
	}
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}


	public String getLocalIp() {
		return localIp;
	}


	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}


	public AtomicBoolean getReConnectingFlag() {
		return reConnectingFlag;
	}


	public void setReConnectingFlag(AtomicBoolean reConnectingFlag) {
		this.reConnectingFlag = reConnectingFlag;
	}
	
	
	
	
	
}
