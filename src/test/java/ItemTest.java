import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Items used from the inventory screen against the stand-in: a potion is capped and used
 * up, equipment changes the hero's values and taking it off restores them, the teleport home
 * enters the city and sends 80 and then refuses there; each panel shows its own item's text.
 */
public class ItemTest {

	static CardEntry card(int id) {
		for (int i = 0; i < GameItem.itemList.size(); i++) {
			CardEntry card = (CardEntry) GameItem.itemList.elementAt(i);
			if (card.item.itemId == id) {
				return card;
			}
		}
		return null;
	}

	static void paint() {
		Tribe.game.paint(Image.createImage(176, 176).getGraphics());
	}

	@Test
	public void usesItemsFromTheInventory() throws Exception {
		StandIn server = new StandIn();
		Play.start("127.0.0.1:" + server.httpPort);
		Play.until(() -> card(1012) != null && card(1012).item.name.equals("书信"));
		PlayerStats s = Game.hero.getStats();
		Play.press(-6, -5);
		assertEquals(1, Game.screen.id);

		s.hp = 90;
		Play.press(-5);
		assertEquals(100, s.hp);
		assertEquals(2, card(1001).count);
		paint();
		assertEquals(2, card(1001).item.count);

		int power = s.power, defense = s.defense, maxHp = s.maxHp, maxMp = s.maxMp;
		Play.press(-2, -2, -5, -2, -5);
		assertEquals(power + 10, s.power);
		assertEquals(defense + 8, s.defense);
		assertEquals(maxHp + 20, s.maxHp);
		assertEquals(maxMp + 10, s.maxMp);
		Play.press(-1, -5, -2, -5);
		assertEquals(power, s.power);
		assertEquals(defense, s.defense);
		assertEquals(maxHp, s.maxHp);
		assertEquals(maxMp, s.maxMp);

		// The panel of the teleport home, of the next item, and of the teleport home again.
		Play.press(-2);
		paint();
		Play.press(-2);
		paint();
		Play.press(-1);
		paint();
		assertEquals("立即返回主城", Play.text(card(1005).item.textBox));

		Play.press(-5);
		assertEquals("部落主城", Registry.mapName);
		assertEquals(1001, Game.locationCode);
		Play.until(() -> server.count(80) == 1 && card(1005).count == 1);
		Play.press(-6, -5, -2, -2, -2, -2, -5);
		assertEquals("已经在主城，无法传送", Play.text(Game.dialog));
		assertEquals(1, server.count(80));
	}
}
