/*
 * Netty inbound handler: each message is cast to a request, cloned, and queued on a worker pool,
 * which later writes the reply from its own thread. Errors are logged and the connection closed.
 */
package org.norrenia.netty.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.netty.message.NorreNiaRequest;
import org.norrenia.threadpool.AdThreadPool;

public class NorreNiaServerHandle extends ChannelInboundHandlerAdapter {


    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) {
        try {
            NorreNiaRequest request = ((NorreNiaRequest) msg).clone();
            AdThreadPool.getInstance().execute(request, ctx);
        } finally {
            // Runs even if dispatch throws; ReferenceCountUtil only releases messages that are
            // reference-counted.
            ReferenceCountUtil.release(msg);
        }
    }



    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        NorreNiaLogger.error(cause);
        ctx.close();
    }
}
