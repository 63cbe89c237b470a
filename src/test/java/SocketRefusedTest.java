import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A socket server that refuses the connection is told, and the game goes on drawing it
 * instead of sending its login over no connection.
 */
public class SocketRefusedTest {

	@Test
	public void aRefusedConnectionIsTold() throws Exception {
		Play.launch("socket://127.0.0.1:" + StandIn.freePort());
		Play.until(() -> Game.dialogShown && Game.dialogCmd == -100);
		Thread.sleep(1500);
		assertTrue(Play.tribe.t.isAlive());
		assertEquals(-100, Game.dialogCmd);
		assertEquals(0, Game.state);
	}
}
