/*
 * Keeps the process-wide registry of player channels by player id, along with named channel groups
 * and an online count, and sends messages to them. Sends to a single player run on the caller's
 * thread. Sends to several players, a group or everyone are queued on a ten-thread pool, where the
 * message is encoded once into a buffer that is written to each channel. Any send that finds a
 * channel disconnected closes it and removes the player's entry, provided the entry still points
 * to that same channel.
 */
package com.server;

import com.hyy.lgzx.p8583.model.P8583Msg;
import com.server.codec.LgzxEncoder;
import com.server.util.MyTheadFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

/**
 * 连接管理
 */
public class SessionManager {
	// 统计
	private AtomicInteger count = new AtomicInteger(0);
	
	// 单例
	private static SessionManager instance = new SessionManager();
	
	// 通道
	private Map<Integer, Channel> allSessions = new ConcurrentHashMap<Integer, Channel>();
	
	// 组
	private ConcurrentHashMap<String, SessionGroup> sessionGroups = new ConcurrentHashMap<String, SessionGroup>();
	
	/**
	 * Fixed at ten threads; extra broadcast tasks wait in the pool's queue.
	 */
	private final ExecutorService msgThreads = Executors.newFixedThreadPool(10, new MyTheadFactory("MsgPool"));
	
	private SessionManager() {
	}
	
	/**
	 * @return Returns the allSessions.
	 */
	public Map<Integer, Channel> getAllSessions() {
		return allSessions;
	}
	
	public Channel getChannel(int playerId) {
		return allSessions.get(playerId);
	}

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * @desc 把Session添加到管理类中
	 * @param channel
	 */
	public void addSession(int playerId, Channel channel) {
		// 同一玩家重复加入时只替换通道，不重复计数
		if (allSessions.put(playerId, channel) == null) {
			// The count rises only when the id was absent, so re-adding player 7 with a new
			// channel keeps the count at one.
			count.incrementAndGet();
		}
	}

	/**
	 * 移除Session
	 */
	public void removeSession(int playerId) {
		Channel channel = allSessions.get(playerId);
		//如果又变了的话，不能删除
		if (channel != null && !channel.isConnected() && allSessions.remove(playerId, channel)) {
			count.decrementAndGet();
		}
	}

	/**
	 * @desc 获取在线人数
	 * @return
	 */
	public int getOnlineCounter() {
		return count.get();
	}
	
	public void sendMsg(P8583Msg msg, Collection<Integer> playerIds) {
		// Copies the ids into an array so the varargs overload below does the work.
		sendMsg(msg, playerIds.toArray(new Integer[0]));
	}

	
	public void sendMsg(P8583Msg msg, Integer... playerIds) {
		if (playerIds == null || playerIds.length == 0 || msg == null) {
			return;
		}
		
		// A single recipient is handled directly on the calling thread with the message object
		// itself rather than a pre-encoded buffer.
		if (playerIds.length == 1) {
			Channel channel = allSessions.get(playerIds[0]);
			sendMsg(channel, msg);
		} else {
			msgThreads.execute(new Runnable(){
				public void run() {
					// Encoding once outside the loop lets every recipient share the same buffer
					// instead of encoding per channel.
					ChannelBuffer buf = LgzxEncoder.genBuff(msg);
					for (Integer playerId : playerIds) {
						Channel channel = allSessions.get(playerId);
						sendMsg(channel, buf);
					}
				}
			});
		}
	}
	
	private void sendMsg(Channel channel, Object msg) {
		if (channel != null && channel.isConnected()) {
			channel.write(msg);
		} else if (channel != null) {
			channel.close();
			removeSession(channel.getUserId());
		}
	}
	
	private SessionGroup getSessionGroup(String key) {
		SessionGroup group = sessionGroups.get(key);
		if (group == null) {
			group = new SessionGroup(key);
			// putIfAbsent settles a race between two threads creating the same group: the loser
			// discards its own group and returns the winner's. So this never returns null, and it
			// creates groups on first use, even from getGroupChannels or removeFromGroup.
			SessionGroup oldGroup = sessionGroups.putIfAbsent(key, group);
			return oldGroup == null ? group : oldGroup;
		} else {
			return group;
		}
	}
	
	public Map<String, SessionGroup> getAllSessionGroup() {
		return sessionGroups;
	}

	/**
	 * 加入到组里
	 * 
	 * @param key
	 * @param channel
	 */
	public void addToGroup(String key, Channel channel) {
		getSessionGroup(key).addChannel(channel.getUserId(), channel);
	}
	
	public Collection<Channel> getGroupChannels(String key) {
		return getSessionGroup(key).channels();
	}

	public void removeFromGroup(String key, int playerId) {
		getSessionGroup(key).removeChannel(playerId);
	}
	
	/**
	 * 发组消息
	 * 	必须多线程处理哦~
	 * @param key
	 * @param msg
	 */
	public void sendMsgToGroup(final String key, final P8583Msg msg) {
        final SessionGroup group = getSessionGroup(key);
        if(group == null)
        	return;
        
    	msgThreads.execute(new Runnable(){
			public void run() {
			    ChannelBuffer buf = LgzxEncoder.genBuff(msg);
				for(Channel channel : group.channels()){
					sendMsg(channel, buf);
				}
			}
    	});
	}
	
	/**
	 * 发组消息
	 * 	必须多线程处理哦~
	 * @param key
	 * @param msg
	 * @param except
	 */
	public void sendMsgToGroup(final String key, final P8583Msg msg, final Channel except) {
        final SessionGroup group = getSessionGroup(key);
        if(group == null)
        	return;
        
    	msgThreads.execute(new Runnable(){
			public void run() {
			    ChannelBuffer buf = LgzxEncoder.genBuff(msg);
				for(Channel channel : group.channels()){
					// Skips by user id, not by channel identity, so any channel in the group
					// sharing the excluded channel's id is also skipped.
					if(channel.getUserId() != except.getUserId() ){
						sendMsg(channel, buf);
					}
				}
			}
    	});
	}
	
	/**
	 * 全局广播消息
	 * @param msg
	 */
	public void sendMsgToAll(final P8583Msg msg) {
		msgThreads.execute(new Runnable(){
			public void run() {
			    ChannelBuffer buf = LgzxEncoder.genBuff(msg);
				// Iterates the live map, so sessions added or removed during the broadcast may or
				// may not receive it.
				for(Channel channel : allSessions.values()){
					sendMsg(channel, buf);
				}
			}
    	});
	}
	
	public void dispose() {
		// Closes every channel but leaves the map entries and the count unchanged here.
		for (Channel channel : allSessions.values()) {
			channel.close();
		}
	}	
	
	/**
	 * 将某个用户踢下线
	 * @param playerId
	 */
	public void kick(int playerId) {
		Channel channel = allSessions.get(playerId);
		if (channel != null) {
			// Closing fires ServerHandler.channelClosed, which runs the logout callback for
			// positive ids; the map entry itself is not removed here.
			channel.close();
		}
	}
}
