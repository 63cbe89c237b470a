/*
 * A list screen of players whose commands act on the selected player. Kind 0 gathers the other
 * players from playerList, pendingList, friendNames and chatNames into a Cache keyed by player id,
 * while any other kind lists blockedNames with an unblock command. The constructor copies the
 * cache into parallel ids and labels arrays, appends one row per entry and shows the list.
 * commandAction sends the request for the chosen command with the selected id, then returns to the
 * parent form or to the game canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class PlayerActionList extends List implements CommandListener {

	public Game owner;
	public Form parentForm;

	public String[] labels = null;
	public Integer[] ids = null;

	private Command confirmCommand;
	private Command addFriendCommand;
	private Command deliverCommand;

	private Command backCommand;
	private Command blacklistCommand;
	private Command unblockCommand;
	private Command quantityCommand;

	private Command teamInviteCommand;
	private Command tribeInviteCommand;
	private Command shopCommand;
	private Command giftCommand;

	public PlayerActionList(Game owner, Form parentForm, String listTitle, int kind) {
		super(listTitle, List.IMPLICIT);
		this.owner = owner;
		this.parentForm = parentForm;

		// Confirm exists only for kind 0; it sends the parent form's text to the selected player.
		if (kind == 0) {
			confirmCommand = new Command("确定", Command.SCREEN, 1);
			addCommand(confirmCommand);
		}

		// Back returns to the parent form.
		backCommand = new Command("返回", Command.EXIT, 1);
		addCommand(backCommand);
		Cache cache = new Cache(32);

		addFriendCommand = new Command("加好友", Command.SCREEN, 1);
		addCommand(addFriendCommand);
		// Team invite is offered when the session's leader flag is set or its joined flag is
		// clear.
		if (PlayerData.session.leader || !PlayerData.session.joined) {
			teamInviteCommand = new Command("组队邀请", Command.SCREEN, 1);
			addCommand(teamInviteCommand);
		}
		// Tribe invite is offered only for playerRank 1 to 3.
		if (Game.playerRank >= 1 && Game.playerRank <= 3) {
			tribeInviteCommand = new Command("部落邀请", Command.SCREEN, 1);
			addCommand(tribeInviteCommand);
		}

		shopCommand = new Command("个人商店", Command.SCREEN, 1);
		addCommand(shopCommand);
		if (kind == 0) {
			blacklistCommand = new Command("黑名单", Command.SCREEN, 1);
			addCommand(blacklistCommand);
			deliverCommand = new Command("快递", Command.SCREEN, 1);
			addCommand(deliverCommand);

			int i = Game.playerList.size();
			PlayerData pd;
			int j;
			for (j = 0; j < i; j++) {
				// The hero's own entry is skipped.
				if ((pd = (PlayerData) Game.playerList.elementAt(j)).playerId != Game.hero.playerId) {
					ListEntry entry;
					(entry = new ListEntry(pd.playerId)).label = pd.displayName;
					// Every source is stored under the entry's id, in the order playerList,
					// pendingList, friendNames, chatNames.
					cache.put(new Integer(entry.id), entry);
				}
			}

			i = Game.pendingList.size();
			for (j = 0; j < i; j++) {
				ListEntry entry = (ListEntry) Game.pendingList.elementAt(j);
				cache.put(new Integer(entry.id), entry);
			}

			i = Game.friendNames.size;
			Object[][] objs = Game.friendNames.toArray();
			for (j = 0; j < i; j++) {
				// Pairs are read from last to first; element 0 is the id and element 1 the name.
				int n = ((Integer) objs[(i - 1) - j][0]).intValue();
				String s = (String) objs[(i - 1) - j][1];
				ListEntry entry;
				(entry = new ListEntry(n)).label = s;
				cache.put(new Integer(entry.id), entry);
			}

			i = Game.chatNames.size;
			objs = Game.chatNames.toArray();
			for (j = 0; j < i; j++) {
				int n = ((Integer) objs[(i - 1) - j][0]).intValue();
				String s = (String) objs[(i - 1) - j][1];
				ListEntry entry;
				(entry = new ListEntry(n)).label = s;
				cache.put(new Integer(entry.id), entry);
			}

		} else {
			unblockCommand = new Command("取消屏蔽", Command.SCREEN, 1);
			addCommand(unblockCommand);

			int i = Game.blockedNames.size;
			Object[][] objs = Game.blockedNames.toArray();
			for (int j = 0; j < i; j++) {
				int n = ((Integer) objs[(i - 1) - j][0]).intValue();
				String s = (String) objs[(i - 1) - j][1];
				ListEntry entry;
				(entry = new ListEntry(n)).label = s;
				cache.put(new Integer(entry.id), entry);
			}
		}

		// Both arrays are sized to the cache, so row r of the list matches ids[r] and labels[r].
		int i = cache.size;

		if (labels != null) {
			labels = null;
		}

		if (ids != null) {
			ids = null;
		}

		labels = new String[i];
		ids = new Integer[i];

		Object[][] objs = cache.toArray();
		for (int row = 0; row < i; row++) {
			ListEntry entry;
			entry = (ListEntry) objs[row][1];
			ids[row] = (Integer) objs[row][0];
			labels[row] = entry.label;
			append(labels[row], null);
		}

		// The arrays now hold everything the commands need, so the cache entries are no longer
		// used.
		cache.clear();
		setCommandListener(this);
		// Building the list also puts it on screen.
		owner.display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			owner.display.setCurrent(parentForm);
			return;
		}

		if (command == confirmCommand) {
			// Each action checks that ids is not empty before indexing it with getSelectedIndex,
			// so an empty list ignores the command.
			if (ids.length > 0) {
				int selected = getSelectedIndex();
				String s;
				// Empty text cancels. A send goes back to the game canvas, unlocks the menu and
				// asks for a redraw.
				if ((s = ((TextField) parentForm.get(0)).getString()).equals("")) {
					return;
				}
				// Command 15 carries the selected id and the text.
				Game.sendRequest(new Object[]{ids[selected], s}, 15);
				owner.display.setCurrent(owner);
				Game.menuLocked = false;
				Game.refreshNeeded = true;
				return;
			}
		} else if (command == addFriendCommand) {
			if (ids.length > 0) {
				int selected;
				ListEntry entry;
				(entry = new ListEntry(ids[selected = getSelectedIndex()])).label = labels[selected];
				// Add friend, blacklist, unblock and gift all send command 17, and entry.action
				// tells them apart: 1 add friend, 5 blacklist, 6 unblock, 7 gift.
				entry.action = 1;
				Game.network.sendRequest(entry, 17);
				owner.display.setCurrent(parentForm);
				return;
			}
		} else if (command == shopCommand) {
			if (ids.length > 0) {
				int selected = getSelectedIndex();
				// The shop opens screen 1602 for the selected player and shows its panel; delivery
				// opens screen 1607 without calling showPanel.
				Game.screen = Game.openScreen(Game.screen, ids[selected], 1602);
				Game.showPanel(1602);
				owner.display.setCurrent(owner);
				Game.menuLocked = false;
				Game.refreshNeeded = true;
				return;
			}
		} else if (command == deliverCommand) {
			if (ids.length > 0) {
				int selected = getSelectedIndex();
				Game.screen = Game.openScreen(Game.screen, ids[selected], 1607);
				owner.display.setCurrent(owner);
				Game.menuLocked = false;
				Game.refreshNeeded = true;
				return;
			}
		} else if (command == blacklistCommand) {
			if (ids.length > 0) {
				int selected;
				ListEntry entry;
				(entry = new ListEntry(ids[selected = getSelectedIndex()])).label = labels[selected];
				// The local blacklist is updated before the request is sent.
				Game.addBlacklist(entry.label, entry.id);
				entry.action = 5;
				Game.network.sendRequest(entry, 17);
				owner.display.setCurrent(parentForm);
				return;
			}
		} else if (command == unblockCommand) {
			if (ids.length > 0) {
				int selected;
				ListEntry entry;
				(entry = new ListEntry(ids[selected = getSelectedIndex()])).label = labels[selected];
				// The block is removed locally before the request is sent.
				Game.removeBlock(entry.id);
				entry.action = 6;
				Game.network.sendRequest(entry, 17);
				owner.display.setCurrent(parentForm);
				return;
			}
		} else if (command == giftCommand) {
			if (ids.length > 0) {
				int selected;
				ListEntry entry;
				(entry = new ListEntry(ids[selected = getSelectedIndex()])).label = labels[selected];
				entry.action = 7;
				Game.network.sendRequest(entry, 17);
				owner.display.setCurrent(parentForm);
				return;
			}
		} else if (command == quantityCommand) {
			if (ids.length > 0) {
				int selected = getSelectedIndex();
				String s = ((TextField) parentForm.get(0)).getString();
				int i = 0;
				try {
					// Text that is not a number returns without sending anything.
					i = Integer.parseInt(s);
				} catch (Exception ex) {
					return;
				}

				if (s.equals("")) {
					return;
				}
				// Command 92 carries the selected id and the quantity.
				Game.sendRequest(new int[]{ids[selected].intValue(), i}, 92);
				owner.display.setCurrent(owner);
				Game.menuLocked = false;
				Game.refreshNeeded = true;
				return;
			}
		} else {
			int cmd;
			Integer id;
			// Team invite sends command 10 and tribe invite sends 30, each with the selected id;
			// any other command does nothing.
			if (command == teamInviteCommand) {
				if (ids.length <= 0) {
					return;
				}
				int selected = getSelectedIndex();
				cmd = 10;
				id = ids[selected];
			} else {
				if (command != tribeInviteCommand || ids.length <= 0) {
					return;
				}
				int selected = getSelectedIndex();
				cmd = 30;
				id = ids[selected];
			}
			Game.sendRequest(id, cmd);
			owner.display.setCurrent(parentForm);
		}
	}
}
