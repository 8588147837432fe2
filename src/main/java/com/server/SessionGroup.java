/*
 * Named set of channels keyed by user id, held in a concurrent map so several threads can add,
 * remove and iterate at once.
 */
package com.server;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

public class SessionGroup {
	private final String name;
	private final Map<Integer, Channel> channels;
	
	public SessionGroup(String name){
		this.name = name;
		this.channels = new ConcurrentHashMap<Integer, Channel>();
	}
	
	public void addChannel(int id, Channel channel){
		// A second channel with the same id replaces the first.
		channels.put(id, channel);
	}
	
	public void removeChannel(int id){
		channels.remove(id);
	}
	
	public String getName() {
		return name;
	}
	
	public Collection<Channel> channels(){
		// Returns a live view of the map's values rather than a copy, so iteration sees concurrent
		// changes.
		return channels.values();
	}
}
