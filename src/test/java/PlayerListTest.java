import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The player list of the chat form (nearby players named through 21, friends,
 * pending, chat partners; not the hero), sending a line, blacklist and unblock, the HUD ticker.
 */
public class PlayerListTest {

	// Opens game menu row row (2 chat, 3 blocked list) and gives the list it shows.
	static PlayerActionList open(int row) throws Exception {
		Play.press(-6);
		for (int i = 0; i < row; i++) Play.press(-2);
		Play.press(-5);
		if (row == 2) {
			Tribe.game.commandAction(command(Tribe.game, "chooseCommand"), Tribe.game.inputForm);
		}
		Play.until(() -> shown() instanceof PlayerActionList);
		return (PlayerActionList) shown();
	}

	// The display changes through the emulator's event queue.
	static Object shown() {
		return Tribe.game.display.getCurrent();
	}

	static Command command(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(owner);
	}

	// Selects the row named name and gives the command the named button.
	static void act(PlayerActionList list, String name, String button) throws Exception {
		list.setSelectedIndex(Arrays.asList(list.labels).indexOf(name), true);
		list.commandAction(command(list, button), list);
	}

	@Test
	public void listsPlayersChatsAndBlocks() throws Exception {
		StandIn server = new StandIn();
		Play.start("127.0.0.1:" + server.httpPort);
		Play.until(() -> PlayerData.cache.size == 4 && Game.pendingRequests.size == 0 && !Game.isPending(21));
		PlayerActionList list = open(2);
		assertEquals(new HashSet<>(Arrays.asList("阿强", "小美", "老王", "好友甲", "路人乙")),
				new HashSet<>(Arrays.asList(list.labels)));
		assertEquals(list.labels.length, list.size());

		act(list, "小美", "confirmCommand");
		Thread.sleep(500);
		assertEquals(0, server.count(15));
		assertSame(list, shown());
		((TextField) Tribe.game.inputForm.get(0)).setString("你好");
		act(list, "小美", "confirmCommand");
		Play.until(() -> Game.hud.history.contains("小美: 你好") && shown() == Tribe.game);
		assertEquals("小美", Game.chatNames.get(new Integer(2002)));

		act(open(2), "阿强", "blacklistCommand");
		Play.until(() -> Game.hud.history.contains("已将阿强加入黑名单"));
		Tribe.game.commandAction(command(Tribe.game, "backCommand"), Tribe.game.inputForm);
		Play.until(() -> shown() == Tribe.game);
		list = open(3);
		assertEquals(new HashSet<>(Arrays.asList("阿强", "骗子丙")), new HashSet<>(Arrays.asList(list.labels)));
		act(list, "阿强", "unblockCommand");
		assertNull(Game.blockedNames.get(new Integer(2001)));
		Play.until(() -> Game.hud.history.contains("已将阿强移出黑名单"));
		assertEquals(2, server.count(17));

		server.command("chat 大家好");
		Play.until(() -> Game.hud.history.contains("阿强: 大家好"));
		server.stop();
	}
}
