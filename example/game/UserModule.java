/*
 * A sample command module whose commands arrive by trade code, "usr" plus the @Command code: as
 * ServerTest shows, usr001 reaches login and usr002 reaches say. login stores the player id on the
 * channel, registers the session and joins the hall group. say relays text to the rest of the
 * hall. handleLogout removes what login set up, for that player id.
 */
package game;

import com.hyy.lgzx.p8583.model.P8583Msg;
import com.server.LogoutHandler;
import com.server.SessionManager;
import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.util.MiscTool;
import com.server.util.MsgChecker;

import org.jboss.netty.channel.Channel;
import org.springframework.stereotype.Component;

/**
 * 示例模块：登录(usr001)，向大厅发言(usr002)，登出
 */
@Component
@Extension("usr")
public class UserModule implements LogoutHandler {
	public static final String HALL = "hall";

	/**
	 * 字段2为玩家id，回复在线人数(字段2)；开启校验时字段3为根密钥加密后的私钥
	 */
	@UnLogin
	@Command("001")
	public P8583Msg login(P8583Msg msg, Channel channel) {
		// A missing or non-numeric field 2 makes parseInt throw here, before any session state
		// changes.
		int playerId = Integer.parseInt(msg.getFieldTrim(2));
		channel.setUserId(playerId);
		SessionManager.getInstance().addSession(playerId, channel);
		SessionManager.getInstance().addToGroup(HALL, channel);
		P8583Msg reply = new P8583Msg();
		reply.setTradeCode("usr001");
		// The count is read after this player's session is added, so it includes them, and two
		// logins in a row see counts one apart.
		reply.setField(2, SessionManager.getInstance().getOnlineCounter());
		if (MsgChecker.CHECK) {
			reply.setField(3, MiscTool.bytes2Hex(MsgChecker.genPrivateKeys(playerId)));
		}
		return reply;
	}

	/**
	 * 字段3的话发给大厅其他人(字段2为发言者)
	 */
	@Command("002")
	public P8583Msg say(P8583Msg msg, Channel channel) {
		P8583Msg push = new P8583Msg();
		push.setTradeCode("usr002");
		push.setField(2, channel.getUserId());
		push.setField(3, msg.getFieldTrim(3));
		// The sender's channel is passed here, and ServerTest expects the speaker to get only the
		// empty reply below, never the push.
		SessionManager.getInstance().sendMsgToGroup(HALL, push, channel);
		P8583Msg reply = new P8583Msg();
		reply.setTradeCode("usr002");
		return reply;
	}

	@Override
	public void handleLogout(int playerId) {
		SessionManager.getInstance().removeSession(playerId);
		SessionManager.getInstance().removeFromGroup(HALL, playerId);
		MsgChecker.removeKey(playerId);
	}
}
