import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Deliver an inventory item to a player from the player list (1607, 49); the parcel comes
 * back in the parcels screen's lists (48); removing a sent and a received parcel (51).
 */
public class ParcelTest {

	static FriendEntry parcel(int friendId) {
		for (int i = 0; i < FriendEntry.receivedRequests.size(); i++) {
			FriendEntry p = (FriendEntry) FriendEntry.receivedRequests.elementAt(i);
			if (p.friendId == friendId) return p;
		}
		return null;
	}

	static int potions() {
		int i = GameItem.itemList.indexOf(GameItem.getItem(1001));
		return i < 0 ? 0 : ((CardEntry) GameItem.itemList.elementAt(i)).count;
	}

	@Test
	public void deliversShowsAndRemovesParcels() throws Exception {
		StandIn server = new StandIn();
		Play.start("127.0.0.1:" + server.httpPort);
		Play.until(() -> PlayerData.cache.size == 4 && Game.pendingRequests.size == 0 && !Game.isPending(21));
		// The chat form's player list: deliver to 阿强, who has sent the hero a parcel before.
		PlayerActionList list = PlayerListTest.open(2);
		PlayerListTest.act(list, "阿强", "deliverCommand");
		assertEquals(1607, Game.screen.id);
		assertEquals(3, potions());
		Play.press(-5);
		Play.until(() -> server.count(49) == 1 && potions() == 2);
		assertNull(Game.screen);

		Play.press(-6, -2, -2, -2, -2, -5);
		assertEquals(3, Game.screen.id);
		Play.until(() -> Game.screen.content.ready);
		assertEquals(2, server.count(48));
		// Sent: 阿强's letter; received: 小美's potions, then the delivered potion from the stand-in.
		assertEquals(1, FriendEntry.sentRequests.size());
		assertEquals(2, FriendEntry.receivedRequests.size());
		FriendEntry p = parcel(2001);
		assertEquals("阿强", p.friendName);
		assertEquals(1001, p.info.item.itemId);
		assertEquals(3, p.state);

		// Row 0 is the sent letter: removing it leaves the received parcel of the same player.
		Play.press(-5);
		Play.until(() -> server.count(51) == 1 && FriendEntry.sentRequests.isEmpty());
		Thread.sleep(300);
		assertSame(p, parcel(2001));
		assertEquals(2, potions());
		// Now row 1 is the delivered potion: removing it gives the potion back.
		Play.press(-2, -5);
		Play.until(() -> server.count(51) == 2 && parcel(2001) == null && potions() == 3);
		assertEquals(1, FriendEntry.receivedRequests.size());
		server.stop();
	}
}
