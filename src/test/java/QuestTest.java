import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The quest cycle with the city's trader (quest 1, which needs the hero's letter): the
 * quest screen accepts it into the log and out of the menu, submits the letter, and completes it.
 */
public class QuestTest {

	@Test
	public void acceptSubmitComplete() throws Exception {
		StandIn server = new StandIn();
		Play.start("127.0.0.1:" + server.httpPort);
		Game.loadMap((short) 1);
		Play.press(-5);
		Play.until(() -> Game.currentGuild.entries.size() == 2);
		final Guild trader = Game.currentGuild;
		Quest quest = (Quest) ((Object[]) trader.entries.elementAt(1))[1];
		assertEquals("送信", quest.name);
		// The quest screen fetches the details (43) and shows the goal and the rewards.
		Play.press(-2, -5);
		Play.until(() -> Game.screen.content.ready);
		assertEquals("杂货商人的请求目标把村长的书信交给杂货商人", Play.text(quest.textPanel));
		assertEquals(100, quest.rewardIds[0]);
		// Accept (42, 0): in the log, gone from the menu.
		Play.press(-5);
		Play.until(() -> Quest.find((short) 1) == quest && quest.status == 1 && Game.screen.content.ready);
		assertEquals(1, trader.entries.size());
		assertEquals("目标把村长的书信交给杂货商人书信1/1", Play.text(quest.textPanel));
		// Submit (35): the letter goes, the quest is ready.
		Play.press(-5);
		Play.until(() -> quest.status == 2 && Game.screen.content.ready);
		// Complete (42, 1): out of the log.
		Play.press(-5);
		Play.until(() -> Quest.find((short) 1) == null && Game.dialogShown);
		assertEquals("完成任务【送信】", Play.text(Game.dialog));
		assertEquals(1, server.count(35));
		// A ready quest (the chief's, in the log since login) completes from the menu itself.
		Play.press(-7, -7, -7);
		for (int i = 0; i < 9; i++) {
			Play.press(-2);
		}
		Play.press(-5);
		Play.until(() -> Game.currentGuild.entries.size() == 2);
		assertEquals(2, ((Quest) ((Object[]) Game.currentGuild.entries.elementAt(0))[1]).status);
		Play.press(-5);
		Play.until(() -> Quest.find((short) 2) == null && Game.currentGuild.entries.size() == 1);
	}

	// Details of status 3 carry no item block: the goal shows without item rows.
	@Test
	public void goalWithoutItems() throws Exception {
		Emulator.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);
		out.writeShort(9);
		out.writeUTF("name");
		out.writeUTF("title");
		out.writeUTF("goal");
		out.writeByte(0);
		Quest quest = new Quest();
		quest.read(43, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		quest.showGoal();
		assertEquals("目标goal", Play.text(quest.textPanel));
	}
}
