/*
 * Starts a Netty NIO TCP server on the given port, whose pipeline comes from the
 * ServerPipelineFactory bean in the Spring context.
 */
package com.server.socket;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.springframework.context.ApplicationContext;

public class Server {
	
	/**
	 * Worker count passed to the channel factory; boss and worker threads are drawn from cached
	 * pools.
	 */
	private static final int WORKER_THREAD = 30;
	
	private int port = 0;
	
	private ApplicationContext ctx;
	
	public Server(int port, ApplicationContext ctx) {
		this.port = port;
		this.ctx = ctx;
	}
	
	/**
	 * Must run after the context can supply ServerPipelineFactory. The child options apply to each
	 * accepted socket, and bind throws if the port cannot be bound.
	 */
	public void init() {
		ServerBootstrap bs = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), WORKER_THREAD));
		
		bs.setOption("child.tcpNoDelay", true);
		bs.setOption("child.keepAlive", true);
		bs.setOption("child.reuseAddress", true);
		bs.setPipelineFactory(ctx.getBean(ServerPipelineFactory.class));
		bs.bind(new InetSocketAddress(port));
	}
}
