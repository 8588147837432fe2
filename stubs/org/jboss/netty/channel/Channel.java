/*
 * Stand-in for Netty 3.10.6's org.jboss.netty.channel.Channel: the same members, plus the
 * player id that the framework keeps on each connection. Compiled before the Netty jar, so
 * Netty's own channels carry it too. The id is kept in the channel's attachment.
 */
package org.jboss.netty.channel;

import java.net.SocketAddress;

public interface Channel extends Comparable<Channel> {
	int OP_NONE = 0;
	int OP_READ = 1;
	int OP_WRITE = 4;
	int OP_READ_WRITE = 5;

	Integer getId();

	ChannelFactory getFactory();

	Channel getParent();

	ChannelConfig getConfig();

	ChannelPipeline getPipeline();

	boolean isOpen();

	boolean isBound();

	boolean isConnected();

	SocketAddress getLocalAddress();

	SocketAddress getRemoteAddress();

	ChannelFuture write(Object message);

	ChannelFuture write(Object message, SocketAddress remoteAddress);

	ChannelFuture bind(SocketAddress localAddress);

	ChannelFuture connect(SocketAddress remoteAddress);

	ChannelFuture disconnect();

	ChannelFuture unbind();

	ChannelFuture close();

	ChannelFuture getCloseFuture();

	int getInterestOps();

	boolean isReadable();

	boolean isWritable();

	ChannelFuture setInterestOps(int interestOps);

	ChannelFuture setReadable(boolean readable);

	boolean getUserDefinedWritability(int index);

	void setUserDefinedWritability(int index, boolean isWritable);

	Object getAttachment();

	void setAttachment(Object attachment);

	/**
	 * The logged-in player's id, 0 until setUserId (not logged in).
	 */
	default int getUserId() {
		// Netty's own Channel has no user id methods. Here the id lives in the attachment, so any
		// other setAttachment replaces it, and a non-Integer attachment reads as 0.
		Object attachment = getAttachment();
		return attachment instanceof Integer ? (Integer) attachment : 0;
	}

	default void setUserId(int userId) {
		setAttachment(userId);
	}
}
