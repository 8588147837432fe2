/*
 * Netty upstream handler that hands every decoded P8583Msg to ExtensionManager and cleans up when
 * a connection closes. For channels with a positive user id, closing triggers the application's
 * LogoutHandler and removes the heartbeat entry. Setting the static dispose flag makes it ignore
 * further messages.
 */
package com.server;

import com.hyy.lgzx.p8583.model.P8583Msg;
import com.server.util.HeartChecker;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 主处理器
 *
 */
@Component
public class ServerHandler extends SimpleChannelUpstreamHandler implements ApplicationContextAware{
	/**
	 * Shared by all instances; once true, messageReceived drops every message.
	 */
	public static boolean dispose = false;

	private LogoutHandler logoutHandler;
	
	
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		super.channelConnected(ctx, e);
	}
	
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		int playerId = ctx.getChannel().getUserId();
		// Channels with user id 0 or below get no logout callback and no heartbeat removal.
		if(playerId > 0){
			logoutHandler.handleLogout(playerId);
			HeartChecker.removeHeart(playerId);
		}
	}
	
	/**
	 * The body is empty, so exceptions are not passed further up the pipeline.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		if(dispose){
			return;
		}
		
		// Any message type other than P8583Msg is ignored.
		if(e.getMessage() instanceof P8583Msg){
			P8583Msg p8583Msg = (P8583Msg) e.getMessage();
			ExtensionManager.getInstance().execCommand(e.getChannel(),p8583Msg);
		}
	}


	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		// Looking up by type needs exactly one LogoutHandler bean in the context; otherwise Spring
		// throws and this bean fails to start.
		logoutHandler = ctx.getBean(LogoutHandler.class);
	}
}
