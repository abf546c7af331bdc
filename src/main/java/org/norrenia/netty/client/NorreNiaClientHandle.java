/*
 * Keeps the last message read from the channel as the response for NorreNiaClient. On an error it
 * stores a response carrying the converted exception and closes the channel, which ends the
 * client's wait on closeFuture.
 */
package org.norrenia.netty.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.norrenia.netty.message.NorreNiaResponse;

public class NorreNiaClientHandle extends ChannelInboundHandlerAdapter  {
	
	private NorreNiaResponse response = null;

	public NorreNiaResponse getResponse() {
		return response;
	}

	public void setResponse(NorreNiaResponse response) {
		this.response = response;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// Each read overwrites the previous one, so after the channel closes only the last message
		// remains.
		response = (NorreNiaResponse) msg;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		// the caller gets the failure as the response's exception
		response = new NorreNiaResponse();
		response.setException(NorreNiaExceptionsHelper.convertToNorreNia(cause));
		ctx.close();
	}

}
