/*
 * Holds a per-player heartbeat record and the limits that HeartChecker and MsgChecker apply: five
 * failures, and a minimum gap of 16 s.
 */
package com.server.util;

public class PlayerHeart {

	public static final int MAX_FAIL = 5;
	public static final int HEART_INTERVAL = 20*1000;
	public static final int RANGE = 4000;

	public long lastTime;
	public int failTime;
}
