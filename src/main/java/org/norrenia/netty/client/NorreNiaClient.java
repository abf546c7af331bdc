/*
 * Sends one request to a server over Netty and returns the single response. sendMessage picks a
 * URL, either randomly or the first, and connects. A URL that fails to connect is dropped, and the
 * event loop is rebuilt before the next try. It then writes the request and waits for the server
 * to close the channel, then returns what NorreNiaClientHandle captured. Every path out of
 * sendMessage calls close, which nulls the handler, so an instance serves one call.
 */
package org.norrenia.netty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.norrenia.common.config.StringUtils;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.norrenia.exception.NorreNiaTimeoutException;
import org.norrenia.netty.message.NorreNiaObjectDecoder;
import org.norrenia.netty.message.NorreNiaRequest;
import org.norrenia.netty.message.NorreNiaResponse;

public class NorreNiaClient {
	
	private Bootstrap bootstrap = null;
	
	private EventLoopGroup workerGroup = null;
	
	private NorreNiaClientHandle clientHandle = null;
	
	/**
	 * Milliseconds, used both as the connect timeout and as the wait for the channel to close; the
	 * default is 600000, or 10 minutes.
	 */
	private int timeOut = 600000;
	
	public NorreNiaClient(){
		initial();
	}
	
	/**
	 * Assigned before initial() because initial reads it for CONNECT_TIMEOUT_MILLIS.
	 */
	public NorreNiaClient(int timeOut){
		this.timeOut = timeOut;
		initial();
	}
	
	private void initial(){
		bootstrap= new Bootstrap(); 
		workerGroup = new NioEventLoopGroup();
		clientHandle = new NorreNiaClientHandle();
		bootstrap.group(workerGroup);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeOut);
		// Outbound requests pass through ObjectEncoder. Inbound bytes are decoded, then passed to
		// the one shared clientHandle, which keeps the response.
		bootstrap.handler( new ChannelInitializer<SocketChannel>(){
					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						ch.pipeline().addLast("encode", new ObjectEncoder());
						ch.pipeline().addLast("decode", new NorreNiaObjectDecoder());
						ch.pipeline().addLast("handler", clientHandle);
					}

				});
	}
	
	public NorreNiaResponse sendMessage(NorreNiaRequest request, String[] connectUrls , PreparedStatement.ConnectType connectType){
		List<String> urlList = new ArrayList<String>();
		for(String connectUrl : connectUrls){
			urlList.add(connectUrl);
		}
		int length = urlList.size();
		ChannelFuture future = null;
		String urlsInfo = "";
		// Each failed URL is removed, so the loop makes at most one attempt per URL. With Order
		// and three URLs it tries the first one, and after a failure the original second one, now
		// at index 0.
		while(length > 0){
			int position = getRandomValue(length, connectType);
			String url = urlList.get(position);
			urlsInfo += url + ";";
			String[] temp = url.split(":");
			String ip = temp[0];
			// A malformed URL ends the whole call at once, even if other URLs in the list are well
			// formed.
			if(temp.length != 2  ){
				close();
				throw new NorreNiaException("url is error : " + url + " \n url format ip1:port;ip2:port");
			}
			if(!StringUtils.tryParseInt(temp[1])){
				close();
				throw new NorreNiaException("url is error : " + url + " \n url format  ip1:port;ip2:port");
			}
			int port = Integer.parseInt(temp[1]);
			try {
				future = bootstrap.connect(ip, port).sync();
				break;
			} catch (Exception e) {
				// close shuts the event loop and nulls the handler, so initial() must build new
				// ones before the next attempt.
				close();
				NorreNiaLogger.info("connect url fail : " + url);
				urlList.remove(position);
				length = urlList.size();
				future = null;
				initial();
			}
		}
		if(future == null){
			close();
			throw new NorreNiaException("all urls connect failed , " + urlsInfo);
		}
		try {
			future.channel().writeAndFlush(request);
			// A response counts as complete only when the server closes the channel, not when a
			// message arrives. No close within timeOut means a timeout exception.
			if(!future.channel().closeFuture().await(timeOut)){
				throw new NorreNiaTimeoutException("no response within " + timeOut + " ms");
			}
			// The channel closed without any message being read and without an exception.
			if(clientHandle.getResponse() == null){
				throw new NorreNiaException("the connection closed without a response : " + future.channel().remoteAddress());
			}
			return clientHandle.getResponse();
		} catch (InterruptedException e) {
			throw NorreNiaExceptionsHelper.convertToNorreNia(e);
		}finally{
			close();
		}
	}
	
	/**
	 * Random returns a uniform index in [0, len); Order always returns 0, so the URLs are tried in
	 * the order given.
	 */
	public int getRandomValue(int len , PreparedStatement.ConnectType connectType){
		 if (connectType == PreparedStatement.ConnectType.Random){
			Random rand = new Random();  
			return rand.nextInt(len);
		 }else{
			return 0;
		 }
	}
	
	/**
	 * Shuts the event loop and releases the response if it is reference-counted. It then drops the
	 * handler, so initial() must run again before any further connect.
	 */
	public void close(){
		workerGroup.shutdownGracefully();
		ReferenceCountUtil.release(clientHandle.getResponse());
		clientHandle = null;
	}

	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * Changes the wait in sendMessage at once. The connect timeout takes the new value only when
	 * initial() runs again after a failed connect.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}
