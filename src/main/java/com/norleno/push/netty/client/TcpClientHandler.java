/*
 * Netty inbound handler that passes a TcpClient's received bytes and connection events to the
 * client's service, and reconnects the client after its channel unregisters. Reads, activation,
 * idle timeouts and inactivation each call the matching service method. The current channel is
 * stored on the client on each read, on activation and on a successful reconnect. A reconnect is
 * scheduled on the channel's event loop with a delay that grows with the client's reconnect
 * counter, and the client's reconnecting flag lets only one attempt wait at a time. Activation
 * resets the counter to 1; a failed connect increments it.
 */
package com.norleno.push.netty.client;

import com.norleno.push.util.ByteUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoop;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpClientHandler extends ChannelInboundHandlerAdapter {

	private static final Log log = LogFactory.getLog(TcpClientHandler.class);

	private TcpClient tcpClient;

	/**
	 * Set to the current time on each read and on activation when still -1; reset to -1 when a
	 * ConnectException is caught.
	 */
	private long startTime = -1;

	public TcpClientHandler(TcpClient tcpClient) {
		this.tcpClient = tcpClient;
	}

	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			startTime = System.currentTimeMillis();
			byte[] msgByte = null;

			if (msg instanceof ByteBuf) {
				ByteBuf byteBuf = (ByteBuf) msg;
				// readBuf copies the readable bytes and releases the ByteBuf, so the buffer must
				// not be touched after this call.
				msgByte = ByteUtil.readBuf(byteBuf);
			} else {
				// Any other message type throws ClassCastException here, which the catch below
				// logs.
				msgByte = (byte[]) msg;
			}
			tcpClient.setChannel(ctx.channel());
			tcpClient.getClientService().messageReceived(tcpClient, msgByte);

		} catch (Exception e) {
			// Errors are logged and swallowed, so a failing message does not reach exceptionCaught
			// and does not close the channel.
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Non-idle events stop here and are not passed further down the pipeline.
		if (!(evt instanceof IdleStateEvent)) {
			return;
		}

		IdleStateEvent e = (IdleStateEvent) evt;
		// Reader idle notifies the service and closes the channel, which leads on to
		// channelUnregistered and a possible reconnect. Writer idle only notifies, and ALL_IDLE is
		// ignored.
		if (e.state() == IdleState.READER_IDLE) {
			log.error("Disconnecting due to no inbound traffic");
			this.tcpClient.getClientService().readTimeOut(tcpClient);
			ctx.close();
		} else if (e.state() == IdleState.WRITER_IDLE) {
			this.tcpClient.getClientService().writeTimeOut(tcpClient);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		tcpClient.getClientService().channelInactive(tcpClient);
		super.channelInactive(ctx);
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception {

		// 用户选择了不重连，则应该结束掉
		if (!this.tcpClient.isAutoConnect()) {
			return;
		}
		// The delay in seconds is the counter times RECONNECT_DELAY, capped at 60; a product of
		// 75, for example, becomes 60.
		int reConDelay = this.tcpClient.reConCounter.get() * this.tcpClient.RECONNECT_DELAY;
		if (reConDelay > 60) {
			reConDelay = 60;
		}
		final int delaySec = reConDelay;
		EventLoop loop = ctx.channel().eventLoop();
		// Only the caller that flips the flag from false to true schedules an attempt; unregister
		// events arriving while it is true schedule nothing.
		if (this.tcpClient.getReConnectingFlag().compareAndSet(false, true)) {
			loop.schedule(new Runnable() {
				@Override
				public void run() {
					// State is checked again when the task runs, because it may change during the
					// delay. The flag is cleared before returning so that a later unregister can
					// schedule again.
					if (!tcpClient.isAutoConnect() || tcpClient.isWriteable()) {
						// 不自动重连或已可写时，无需重连
						log.error(String.format("自动重连:%s    是否可写:%s    don't need  Reconnecting to: %s:%s    clientId:%s",
								tcpClient.isAutoConnect(), tcpClient.isWriteable(), tcpClient.getHost(), tcpClient.getPort(),
								(StringUtils.isNotBlank(tcpClient.getClientId()) ? tcpClient.getClientId() : "")

						));
						tcpClient.getReConnectingFlag().set(false);
						return;
					}
					log.error(String.format("Sleeping for:%s(s)    Reconnecting to: %s:%s    clientId:%s", delaySec, tcpClient.host,
							tcpClient.getPort(),
							(StringUtils.isNotBlank(tcpClient.getClientId()) ? tcpClient.getClientId() : "")

					));
					// Each attempt uses a fresh Bootstrap configured by the client.
					Bootstrap b = new Bootstrap();

					ChannelFuture future = tcpClient.configureBootstrap(b).connect();
					future.addListener(new ChannelFutureListener() {
						public void operationComplete(ChannelFuture future) throws Exception {
							if (future.isSuccess()) {
								tcpClient.setHostConnectable(true);
								tcpClient.setChannel(future.channel());
							} else {
								tcpClient.reConCounter.incrementAndGet();
							}
							// The flag is cleared on both success and failure, once the connect
							// outcome is known.
							tcpClient.getReConnectingFlag().set(false);
						}
					});

				}

			}, delaySec, TimeUnit.SECONDS);
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {

		tcpClient.setChannel(ctx.channel());
		if (startTime < 0) {
			startTime = System.currentTimeMillis();
		}
		tcpClient.getClientService().channelActive(tcpClient);
		// Resetting the counter to 1 makes the next reconnect wait one base delay.
		tcpClient.reConCounter.set(1);
		super.channelActive(ctx);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) throws Exception {
		log.error(String.format("  tcp客户端连接      目标ip:%s   端口：%s   异常消息-->%s", tcpClient.getHost(), tcpClient.getPort(), cause.getMessage()));
		if (cause instanceof ConnectException) {
			this.startTime = -1;
			log.error("Failed to connect: " + cause.getMessage());
		}

		// Closing fires channelInactive and then channelUnregistered, so any error ends in a
		// reconnect attempt when auto-connect is on.
		ctx.channel().close();
	}
}
