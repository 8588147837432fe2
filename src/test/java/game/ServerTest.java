/*
 * Drives the example server end to end. The server starts once, on a free port, through
 * GameServer.main. Each test then opens raw sockets through Client, sends length-prefixed P8583
 * frames and checks replies, pushes, kicks and closes. The server and the SessionManager singleton
 * stay shared across tests. For that reason closeClients waits for every session to be dropped,
 * and tests that flip static switches reset them in finally blocks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hyy.lgzx.p8583.P8583Parse;
import com.hyy.lgzx.p8583.model.P8583Msg;
import com.hyy.lgzx.p8583.utils.MiscUtils;
import com.server.ServerHandler;
import com.server.SessionManager;
import com.server.util.MD5;
import com.server.util.MsgChecker;
import com.server.util.Profile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.jboss.netty.channel.Channel;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example game server, started as its main starts it, driven by socket clients.
 */
public class ServerTest {
	private static int port;
	/**
	 * closeClients closes every registered Client, and read uses their ids to tell this test's
	 * hall pushes from late ones.
	 */
	private static final List<Client> clients = new ArrayList<Client>();

	@BeforeClass
	public static void start() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		GameServer.main(new String[] {String.valueOf(port)});
	}

	@After
	public void closeClients() throws Exception {
		for (Client client : clients) {
			client.socket.close();
			// A client with id 0 never logged in and has no session. For the others, waiting keeps
			// their sessions and hall places out of the next test's counts.
			await(() -> client.id == 0 || SessionManager.getInstance().getChannel(client.id) == null);
		}
		clients.clear();
	}

	@Test
	public void loginSayUnknownCodesAndLogout() throws Exception {
		Client a = new Client().login(101);
		Client b = new Client().login(102);
		int online = Integer.parseInt(b.reply.getFieldTrim(2));
		// Each reply carries the online count taken after that login, so b's is a's plus one.
		assertEquals(Integer.parseInt(a.reply.getFieldTrim(2)) + 1, online);

		b.send(frame("usr002", 3, "hello"));
		assertEquals("usr002", b.read().getTradeCode());
		P8583Msg heard = a.read();
		assertEquals("102", heard.getFieldTrim(2));
		assertEquals("hello", heard.getFieldTrim(3));
		assertNull(b.read(300));

		Client stranger = new Client();
		stranger.send(frame("usr002", 3, "hello"));
		// usr002 is not marked @UnLogin, so a connection that never logged in gets no reply at
		// all.
		assertNull(stranger.read(300));

		for (int i = 1; i <= 5; i++) {
			// Trade codes zzz001 to zzz005 match no command. After these five, the server sends a
			// kick notice with reason "2" and closes the connection.
			b.send(frame("zzz00" + i, 3, "x"));
		}
		assertKicked(b, "2");
		a.socket.close();
		// online included a and b. b was kicked and a has closed, so the count must fall by
		// exactly two.
		await(() -> SessionManager.getInstance().getOnlineCounter() == online - 2);
	}

	@Test
	public void sixQuickHeartbeatsKick() throws Exception {
		Client a = new Client().login(201);
		// Twenty zeros are five back-to-back "0000" heartbeats, which get no reply. The sixth
		// heartbeat draws a kick with reason "3".
		a.send("00000000000000000000".getBytes());
		assertNull(a.read(300));
		a.send("0000".getBytes());
		assertKicked(a, "3");
	}

	@Test
	public void policyFileRequest() throws Exception {
		Client a = new Client();
		a.send("<policy-file-request/>\0".getBytes());
		ByteArrayOutputStream policy = new ByteArrayOutputStream();
		// The server writes the policy and then closes, so reading until -1 collects the whole
		// answer, including its trailing NUL.
		for (int b = a.in.read(); b != -1; b = a.in.read()) {
			policy.write(b);
		}
		String text = policy.toString("UTF-8");
		assertTrue(text, text.startsWith("<cross-domain-policy>") && text.endsWith("</cross-domain-policy>\0"));
	}

	@Test
	public void lengthAtMaxSizeClosesConnection() throws Exception {
		Client a = new Client();
		// Read as hex, 9C40 is 40000. Without any body, this header alone must close the
		// connection.
		a.send("9C40usr001".getBytes());
		assertTrue(a.closed());
	}

	@Test
	public void macCheck() throws Exception {
		byte[] root = "rootkey!".getBytes();
		MsgChecker.CHECK = true;
		MsgChecker.setRootKey(root);
		try {
			Client a = new Client().login(301);
			// Field 3 holds the player's key DES-encrypted under the root key, in hex. The loop
			// turns it back into bytes, and the cipher decrypts it.
			String sealed = a.reply.getFieldTrim(3);
			byte[] key = new byte[sealed.length() / 2];
			for (int i = 0; i < key.length; i++) {
				key[i] = (byte) Integer.parseInt(sealed.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher des = Cipher.getInstance("DES");
			des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(root, "DES"));
			key = des.doFinal(key);

			a.send(withMac(key));
			assertEquals("usr002", a.read().getTradeCode());
			// With "usr" among the safe modules, a usr002 frame without a MAC is accepted as well.
			MsgChecker.setSafeMods("abc,usr");
			a.send(frame("usr002", 3, "hello"));
			assertEquals("usr002", a.read().getTradeCode());
			MsgChecker.safeModSets.clear();
			// With the exemption cleared, a MAC computed with a key other than the issued one must
			// close the connection.
			a.send(withMac(new byte[8]));
			assertTrue(a.closed());
		} finally {
			// CHECK and the safe modules are static, so they are reset even on failure, letting
			// later tests run unchecked.
			MsgChecker.CHECK = false;
			MsgChecker.safeModSets.clear();
		}
	}

	@Test
	public void pushToPlayersGroupAndAllThenKick() throws Exception {
		Client a = new Client().login(401);
		Client b = new Client().login(402);
		Client c = new Client().login(403);
		P8583Msg msg = new P8583Msg();
		msg.setTradeCode("ntc001");
		SessionManager.getInstance().sendMsg(msg, 401, 402);
		assertEquals("ntc001", a.read().getTradeCode());
		assertEquals("ntc001", b.read().getTradeCode());
		assertNull(c.read(300));
		SessionManager.getInstance().sendMsgToGroup(UserModule.HALL, msg);
		SessionManager.getInstance().sendMsgToAll(msg);
		// All three players joined the hall at login, so each client gets two copies: the group
		// push and the push to all.
		for (Client client : clients) {
			assertEquals("ntc001", client.read().getTradeCode());
			assertEquals("ntc001", client.read().getTradeCode());
		}
		SessionManager.getInstance().kick(403);
		assertTrue(c.closed());
	}

	@Test
	public void removeSessionRacingAnotherRemoveCountsOnce() {
		SessionManager sessions = SessionManager.getInstance();
		int online = sessions.getOnlineCounter();
		boolean[] first = {true};
		// Its isConnected() lets a second remover of the same session run between the check and the remove.
		Channel gone = (Channel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Channel.class}, (proxy, method, args) -> {
			if (first[0]) {
				first[0] = false;
				sessions.removeSession(901);
			}
			return false;
		});
		sessions.addSession(901, gone);
		sessions.removeSession(901);
		// addSession counted 901 once, so the two overlapping removals together must take it off
		// only once.
		assertEquals(online, sessions.getOnlineCounter());
	}

	@Test
	public void disposeDropsMessages() throws Exception {
		Client a = new Client().login(501);
		// While this static switch is true, the server drops incoming messages without replying. A
		// later send on the same connection shows dropping did not close it.
		ServerHandler.dispose = true;
		try {
			a.send(frame("usr002", 3, "hello"));
			assertNull(a.read(300));
		} finally {
			ServerHandler.dispose = false;
		}
		a.send(frame("usr002", 3, "hello"));
		assertEquals("usr002", a.read().getTradeCode());
	}

	@Test
	public void profileLogsHandledCommandsWhileOpen() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger("profile").addAppender(appender);
		try {
			Client a = new Client().login(601);
			assertTrue(log.toString(), log.toString().matches("INFO - usr,001,\\d+\\s*"));
			Profile.setOpen(false);
			a.send(frame("usr002", 3, "hello"));
			// Waiting for the reply makes sure the command was handled before the log is checked.
			a.read();
			assertFalse(log.toString(), log.toString().contains("usr,002"));
		} finally {
			Profile.setOpen(true);
			Logger.getLogger("profile").removeAppender(appender);
		}
	}

	/**
	 * Builds one request frame: the body is encoded without a response code, with the int2Header
	 * of its length in front, the same framing Client.read parses back.
	 */
	private static byte[] frame(String tradeCode, int no, Object value) {
		P8583Msg msg = new P8583Msg();
		msg.setTradeCode(tradeCode);
		msg.setField(no, value);
		byte[] body = P8583Parse.encoder(msg);
		return concat(MiscUtils.int2Header(body.length), body);
	}

	private static byte[] withMac(byte[] key) throws Exception {
		byte[] body = frame("usr002", 3, "hello");
		// The MAC is MD5 over the body without its 4-byte header, followed by the key. Only its
		// first 8 bytes are appended, and the header is then rewritten to count them.
		byte[] mac = MD5.md5Encode(concat(Arrays.copyOfRange(body, 4, body.length), key));
		body = concat(body, Arrays.copyOf(mac, 8));
		System.arraycopy(MiscUtils.int2Header(body.length - 4), 0, body, 0, 4);
		return body;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 30 ms, about three seconds, then asserts once more so a
		// condition that never holds fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(30);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void assertKicked(Client client, String errCode) throws IOException {
		// A kick arrives as trade code 000008 with the reason in field 16, and the server then
		// closes the socket.
		P8583Msg kick = client.read();
		assertEquals("000008", kick.getTradeCode());
		assertEquals(errCode, kick.getFieldTrim(16));
		assertTrue(client.closed());
	}

	static class Client {
		final Socket socket;
		final DataInputStream in;
		int id;
		P8583Msg reply;

		Client() throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(3000);
			in = new DataInputStream(socket.getInputStream());
			clients.add(this);
		}

		Client login(int playerId) throws IOException {
			send(frame("usr001", 2, playerId));
			reply = read();
			assertEquals("usr001", reply.getTradeCode());
			assertEquals("00", reply.getRespCode());
			id = playerId;
			return this;
		}

		void send(byte[] bytes) throws IOException {
			socket.getOutputStream().write(bytes);
		}

		P8583Msg read() throws IOException {
			P8583Msg msg = read(3000);
			assertNotNull(msg);
			return msg;
		}

		P8583Msg read(int timeout) throws IOException {
			socket.setSoTimeout(timeout);
			byte[] header = new byte[4];
			try {
				// Only a timeout while waiting for the header means no message. A timeout inside
				// the body propagates as an exception.
				in.readFully(header);
			} catch (SocketTimeoutException e) {
				return null;
			}
			byte[] body = new byte[MiscUtils.bytes2Int(header)];
			in.readFully(body);
			P8583Msg msg = P8583Parse.decoder(body);
			// A hall push from an earlier test's player that the message pool sent late is skipped.
			String sender = msg.getFieldTrim(2);
			if (msg.getTradeCode().equals("usr002") && sender != null && clients.stream().noneMatch(c -> sender.equals(String.valueOf(c.id)))) {
				return read(timeout);
			}
			return msg;
		}

		boolean closed() throws IOException {
			socket.setSoTimeout(3000);
			try {
				// End of stream or a SocketException counts as closed. A data byte gives false,
				// and a timeout throws and fails the test.
				return in.read() == -1;
			} catch (SocketException e) {
				return true;
			}
		}
	}
}
