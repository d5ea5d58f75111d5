/*
 * Netty decoder that cuts the inbound stream into whole "$$"-prefixed push frames, using the
 * 4-byte length that follows the head.
 */
package com.norleno.push.netty;

import com.norleno.push.util.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PushMsgDecoder extends ByteToMessageDecoder {
	private static final Log log = LogFactory.getLog(PushMsgDecoder.class);

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf buf,
			List<Object> out) throws Exception {
		int msgLen=buf.readableBytes();
		
		if (msgLen < 2)
			return;
		
		if(!ByteUtil.isPrefix(buf, PushMsg.headBytes)){
			// Buffered data that does not start with the head is discarded in full, along with any
			// frame that follows it in the same buffer.
			buf.clear();
			return;
		}
		//包头2字节+长度4字节+消息ID2字节+包尾2字节===2+4+2+2
		if (msgLen < 10)
			return;
		
		// getInt reads without moving readerIndex, so an incomplete frame stays buffered until
		// more bytes arrive.
		int packLen=buf.getInt(buf.readerIndex()+2);
		if(packLen>msgLen)
			return;

		//取
		out.add(ByteUtil.readBufLen(buf, packLen));
	}

}
