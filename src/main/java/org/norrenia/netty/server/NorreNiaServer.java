/*
 * run blocks its caller: it binds, logs the address, and waits until the server channel closes.
 * Both event loop groups are shut down in the finally block, whether the bind fails or the channel
 * later closes.
 */
package org.norrenia.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.util.concurrent.DefaultThreadFactory;

import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.netty.message.NorreNiaObjectDecoder;

/**
 * Serves NorreNiaConfig.ip:NorreNiaConfig.port. Each channel decodes NorreNiaRequest objects with
 * NorreNiaObjectDecoder and hands them to its own NorreNiaServerHandle; replies go out through the
 * ObjectEncoder.
 */
public class NorreNiaServer {

    public void run() throws Exception {
        // One boss thread accepts connections; the daemon threads cannot hold the JVM open, so the
        // wait inside run is what does.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("norrenia_boss", true));
        // A count of 0 lets Netty choose its default number of worker threads.
        EventLoopGroup workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("norrenia_worker", true));
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            // Fresh handlers are created for every channel, because Netty's
                            // ObjectDecoder, as a ByteToMessageDecoder, keeps per-channel buffer
                            // state and cannot be shared.
                            ch.pipeline().addLast("decode", new NorreNiaObjectDecoder());
                            ch.pipeline().addLast("encode", new ObjectEncoder());
                            ch.pipeline().addLast("handler", new NorreNiaServerHandle());
                        }
                    });
            // sync rethrows a bind failure, such as a port already in use; the finally block still
            // releases both groups.
            ChannelFuture future = bootstrap.bind(NorreNiaConfig.ip, NorreNiaConfig.port).sync();
            NorreNiaLogger.info("norrenia server listening on " + NorreNiaConfig.ip + ":" + NorreNiaConfig.port);
            // Blocks until the listening channel is closed.
            future.channel().closeFuture().sync();
        } finally {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }
}
