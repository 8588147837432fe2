package com.server;

/**
 * 登出的处理回调，在应用层处理登出
 *
 */
public interface LogoutHandler {

	/**
	 * 实现回调
	 * @param playerId
	 */
	public void handleLogout(int playerId);
}
