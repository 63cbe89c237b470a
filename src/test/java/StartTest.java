import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game starts, loads the player's own data and the map from the stand-in over
 * HTTP, keeps the connection alive, and tells when the stand-in goes away.
 */
public class StartTest {

	@Test
	public void startsOverHttpAndLosesTheConnection() throws Exception {
		StandIn server = new StandIn();
		Play.start("127.0.0.1:" + server.httpPort);
		assertEquals("勇者", Game.hero.displayName);
		assertEquals(100, Game.hero.getStats().maxHp);
		assertEquals(1002, Game.locationCode);
		assertEquals("猎人", ((Guild) Game.currentMap.elementAt(0)).name);
		assertEquals(3, Game.skillBar.size());
		assertTrue(GameItem.itemList.size() > 5);
		Play.until(() -> server.count(0) >= 3);
		// An answered request is posted once, not again with every later round.
		assertEquals(1, server.count(1));
		// The player records of the nearby players arrive through 21, one at a time.
		Play.until(() -> PlayerData.getById(2003) != null && PlayerData.getById(2003).displayName.equals("老王"));
		server.stop();
		Play.until(() -> Game.dialogShown && Game.dialogCmd == -100);
		assertEquals("网络连接中断，请重新启动游戏.", Play.text(Game.dialog));
	}
}
