/*
 * Supplies the Netty pipeline for each accepted connection. Inbound bytes go through the decoder
 * and then the handler, and outbound messages go through the encoder. The encoder and handler are
 * single Spring beans, so anything they keep is shared by all connections.
 */
package com.server.socket;

import com.server.ServerHandler;
import com.server.codec.LgzxDecoder;
import com.server.codec.LgzxEncoder;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerPipelineFactory implements ChannelPipelineFactory {
	@Autowired
	private LgzxEncoder encoder;

	@Autowired
	private ServerHandler handler;

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// 解码器有每个连接的状态，每个连接一个新的
		return Channels.pipeline(new LgzxDecoder(), encoder, handler);
	}
}
