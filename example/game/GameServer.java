/*
 * Starts the example server: builds a Spring context that scans com.server and game, then
 * initialises a Server on the port given in args[0].
 */
package game;

import com.server.socket.Server;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例游戏服务器：mvn -q compile exec:java -Dexec.args=9000
 */
public class GameServer {
	public static void main(String[] args) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("com.server", "game");
		new Server(Integer.parseInt(args[0]), ctx).init();
	}
}
