import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The stand-in starts a battle; the keys send skills (5), an item (78) and a call for help
 * (73); the stand-in's actions play their effects as the canvas paints and bring the enemies' hp
 * down to what it computed; beating both is a win; actions still queued when the chat form
 * covers the canvas, and a loss while it does, are applied at once; each time the world comes
 * back.
 */
public class BattleTest {
	static BattleScene bs;
	static volatile boolean paused;

	static BattleUnit unit(int uid) {
		return bs.findUnit((byte) uid);
	}

	static String log(String line) {
		return "[battle] hero uses " + line;
	}

	// The effect that BattleUnit.startSkill started with that skill image plays on the unit.
	static boolean plays(BattleUnit unit, int image) {
		for (int i = 0; i < unit.effects.size(); i++) {
			SpritePlayer effect = (SpritePlayer) unit.effects.elementAt(i);
			if (effect.animIndex != -1 && effect.image == BattleUnit.skillImages[image]) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void winsAndLoses() throws Exception {
		StandIn server = new StandIn();
		Play.start("127.0.0.1:" + server.httpPort);
		// No window in a test: the canvas is painted as the emulator does while it is shown.
		final Graphics g = Image.createImage(176, 176).getGraphics();
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				if (Tribe.game.isShown() && !paused) {
					Tribe.game.paint(g);
				}
			}
		}, 0, 80);
		// The item bar draws the potions' data (45).
		Play.until(() -> GameItem.getItem(1002).params != null);
		server.command("battle");
		Play.until(() -> Game.state == 5);
		bs = Game.battleScene;
		assertEquals(2, bs.enemyUnits.size());
		// layoutSlots on the 128 x 128 field: enemies left, the hero right.
		assertEquals("15,44 15,100 113,72", unit(10).posX + "," + unit(10).posY + " " + unit(11).posX + ","
				+ unit(11).posY + " " + unit(1).posX + "," + unit(1).posY);
		Play.press(Canvas.KEY_POUND);
		assertEquals(0, bs.activeTab);

		// Left, down: the second enemy; 1: 重击 (skill 7) at it; right soft key: no repeat.
		Play.press(-3, -2, Canvas.KEY_NUM1, -7);
		Play.until(() -> plays(unit(11), BattleScene.skillTable[7][0]));
		// 60 - (power 20 * 2 - defense 5)
		Play.until(() -> unit(11).hp == 25);
		assertTrue(server.log.contains(log("重击 on 11, enemies left 2, hero mp 45")));

		// 2: 旋风斩 (skill 1, targeting type 5) goes without a target and hits both for 15.
		Play.until(() -> bs.delayElapsed == bs.maxDelay);
		Play.press(Canvas.KEY_NUM2, -7);
		Play.until(() -> unit(10).hp == 45 && unit(11).hp == 10);
		assertTrue(server.log.contains(log("旋风斩 on 0, enemies left 2, hero mp 37")));

		// 0: the item bar with the two potions; 1 uses the first (78), 6 calls for help (73).
		Play.press(Canvas.KEY_NUM0, Canvas.KEY_NUM1);
		assertEquals(2, bs.selectedCards.size());
		Play.until(() -> server.log.contains("[world] used 回血药, hp 100 mp 37"));
		Play.press(Canvas.KEY_NUM6);
		Play.until(() -> server.count(73) == 1 && Game.dialogShown);
		assertTrue(Game.hud.history.contains("求救信息已经发出！"));
		// Any key closes the stand-in's note; 7 opens the slot bar, whose 1 fires 重击 again and
		// again at the enemies until both are gone.
		Play.until(() -> bs.delayElapsed == bs.maxDelay);
		Play.press(-5, Canvas.KEY_NUM7, Canvas.KEY_NUM1);
		Play.until(() -> Game.state == 1);
		assertTrue(Game.hud.history.contains("战斗胜利！"));
		assertTrue(server.log.contains("[battle] ended: won, hero hp " + Game.hero.getStats().hp + " mp 22"));

		// Actions that came while the canvas was shown but not painted are applied at once when
		// the chat form hides it: two blows take the wolf off the field with hp 0, and the bandit
		// after it in the list gets its effects too.
		server.command("battle");
		Play.until(() -> Game.state == 5);
		paused = true;
		final BattleUnit wolf = unit(10), bandit = unit(11);
		Play.press(-3, Canvas.KEY_NUM1, -7);
		// The blow and the enemies' turn wait in the queue.
		Play.until(() -> bs.queue.size() >= 3 && bs.delayElapsed == bs.maxDelay);
		Play.press(Canvas.KEY_NUM1);
		Play.until(() -> !bs.queue.isEmpty() && ((Byte) ((Object[]) bs.queue.lastElement())[1]).byteValue() == -50);
		Play.press(Canvas.KEY_STAR);
		Play.until(() -> bs.queue.isEmpty());
		assertEquals(0, wolf.hp);
		assertEquals(1, bs.enemyUnits.size());
		assertTrue(bandit.effects.isEmpty());

		// A loss while the chat form is up: hidden, the canvas takes the actions at once.
		server.command("battle 60");
		Play.until(() -> Game.state == 1);
		assertTrue(Game.hud.history.contains("战斗失败！"));
		assertEquals(1, Game.hero.getStats().hp);
		server.stop();
	}
}
