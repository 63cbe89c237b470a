import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The NPC menus of the city (map 1) through Game and Guild against the stand-in: a trade
 * list (52), training a class turns its trainer into 学习技能 with its skill list (26), and a
 * tribe action asks yes / no and sends 33 only on yes.
 */
public class GuildTest {

	// What the game's canvas draws now, its strings one after another.
	static String drawn() {
		final StringBuffer s = new StringBuffer();
		J2SEMutableImage image = new J2SEMutableImage(176, 176);
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, 176, 176);
		J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String text, int x, int y, int anchor) {
				s.append(text).append('|');
				super.drawString(text, x, y, anchor);
			}
		};
		Tribe.game.paint(g);
		return s.toString();
	}

	@Test
	public void cityMenus() throws Exception {
		StandIn server = new StandIn();
		Play.start("127.0.0.1:" + server.httpPort);
		Game.loadMap((short) 1);
		// The trader (kind -1): its trade entry and its offered quest; trade lists its goods.
		Play.press(-5);
		Play.until(() -> drawn().contains("|物品交易|") && drawn().contains("|送信|"));
		Play.press(-5);
		Play.until(() -> Game.screen.id == 32 && drawn().contains("|回血药$:99|"));
		// The strength trainer teaches its class first, then shows its skills.
		Play.press(-7, -7, -2, -5);
		Play.until(() -> drawn().contains("|修炼力量型|"));
		Play.press(-5);
		assertEquals(2, Game.hero.getStats().profession);
		Play.press(-7, -7, -5);
		Play.until(() -> drawn().contains("|学习技能|") && Game.currentGuild.members.size() == 5);
		Play.press(-5);
		Play.until(() -> Game.screen.id == 34 && drawn().startsWith("旋风斩 Lv1|地裂击 Lv3|"));
		// The tribe elder's 退出部落 asks first: no sends nothing, yes sends 33.
		Play.press(-7, -7, -2, -2, -2, -2, -2, -2, -2, -2, -2, -5, -2, -5);
		assertEquals("部落长老", Game.currentGuild.name);
		Play.until(() -> Game.dialogShown && drawn().contains("|您要 退出部落 吗？|"));
		Play.press(-7);
		int beats = server.count(0);
		Play.until(() -> server.count(0) > beats + 1);
		assertEquals(0, server.count(33));
		Play.press(-5, -5);
		Play.until(() -> Game.dialogShown && Play.text(Game.dialog).equals("你已退出部落"));
		assertEquals(1, server.count(33));
	}
}
