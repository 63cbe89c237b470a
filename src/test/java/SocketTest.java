import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * With a socket:// setting the game runs over NetworkClient: own data, map, heartbeats and
 * item data arrive, and a closed connection is told.
 */
public class SocketTest {

	@Test
	public void startsOverTheSocketAndLosesTheConnection() throws Exception {
		StandIn server = new StandIn();
		Play.start("socket://127.0.0.1:" + server.socketPort);
		assertEquals("勇者", Game.hero.displayName);
		assertEquals("猎人", ((Guild) Game.currentMap.elementAt(0)).name);
		Play.until(() -> server.count(0) >= 2 && ((CardEntry) GameItem.itemList.elementAt(0)).item.name.equals("回血药"));
		assertEquals(1, server.count(1));
		server.stop();
		Play.until(() -> Game.dialogShown && Game.dialogCmd == -100);
		// Later heartbeats no longer go out over the closed connection and the message stays.
		Thread.sleep(1500);
		assertEquals("网络连接中断，请重新启动游戏.", Play.text(Game.dialog));
	}
}
