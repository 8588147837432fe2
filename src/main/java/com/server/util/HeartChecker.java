/*
 * Tracks the time of each player's last heartbeat in a concurrent map and kicks a player whose
 * beats come too early too often. checkHeart only records the first beat, then judges each later
 * beat against the stored time. removeHeart drops the player's record.
 */
package com.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HeartChecker {
	private static Map<Integer, PlayerHeart> playerHearts = new ConcurrentHashMap<Integer, PlayerHeart>();
	
	/**
	 * 检查心跳是否过快
	 */
	public static void checkHeart(int playerId) {
		if (playerId <= 0) {
			return;
		}
		PlayerHeart heart = playerHearts.get(playerId);
		if (heart == null) {
			heart = new PlayerHeart();
			heart.lastTime  = System.currentTimeMillis();
			playerHearts.put(playerId, heart);
			return;
		}
		// The minimum gap is 20000 - 4000 = 16000 ms, so a beat arriving 10 s after the previous
		// one counts as a failure. failTime is never reset, so five early beats in total, not
		// necessarily in a row, kick the player with code 3.
		if (System.currentTimeMillis() - heart.lastTime < (PlayerHeart.HEART_INTERVAL - PlayerHeart.RANGE)) {
			heart.failTime ++;
			if (heart.failTime >= PlayerHeart.MAX_FAIL) {
				MsgChecker.kickErr(playerId, 3);
				playerHearts.remove(playerId);
				ServerLogger.warn("heart validate err!", playerId);
				return;
			}
		}
		heart.lastTime = System.currentTimeMillis();
		playerHearts.put(playerId, heart);
	}

	public static void removeHeart(int playerId) {
		playerHearts.remove(playerId);
	}
}
