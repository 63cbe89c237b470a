/*
 * Runs the client's one canvas: `run` starts the transport, then loops on its own thread, feeding
 * elapsed time and the last key to `update`, ticking the network and repainting about every 80 ms.
 * Outgoing commands go through `sendRequest`, which files a payload per command so that `write`
 * can serialize it when the network asks. `read` parses replies and server pushes into shared
 * static state: hero, item list, quests, name caches and the battle scene. `state`, the `screen`
 * stack (linked by `parent`) and the `dialog` overlay decide what `update` and `paint` handle.
 * `setPending` fills the table that `isPending` reads, so `update` can keep one request of a kind
 * in flight.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one canvas: runs the loop, talks to the server through Game.network, and draws every state:
 * 0 connecting, 1 the world, 2 an NPC's menu, 3 the game menu, 5 a battle. An open screen and a
 * message are drawn over the world.
 */
public final class Game extends Canvas implements Runnable, NetCallback, CommandListener {

	/**
	 * Chosen in `run` from the preference string; every request, including `sendRequest`'s, goes
	 * out through it.
	 */
	public static Protocol network;
	public static boolean connected;
	public static byte connMode;
	public static PlayerData hero = new PlayerData();
	public static ChatBox hud;
	public static Font font;
	public static BattleScene battleScene;

	/**
	 * `update` and `paint` both branch on this. `enterMap` puts it back to 1 unless a battle (5)
	 * is running.
	 */
	public static int state;
	/**
	 * `startBattle` sets 1; once the scene reports 3, `update` counts frames and then returns to
	 * the world.
	 */
	public static int battleState;
	/**
	 * Written by `keyPressed` on the UI thread and read by `update` on the loop thread. Outside
	 * battle, `update` clears it before acting, so one press is handled once.
	 */
	public static int keyCode;
	public static boolean applyDirectly;
	/**
	 * True while the text form covers the canvas; `update` then throws away keys until
	 * `commandAction` restores the canvas.
	 */
	public static boolean menuLocked;
	public static boolean refreshNeeded;
	public static boolean teleportReplied;
	public static boolean[] settings = new boolean[10];
	public static int inputState;

	/**
	 * Read as digits: the lower three hold the map number (see `enterMap`), and `loadMap` takes
	 * the value mod 100 as the map id.
	 */
	public static int locationCode;
	public static short mapNumber;
	public static int playerPosition;
	public static byte playerRank;
	public static byte tribeRank;
	public static byte rankingType;

	/**
	 * The `Guild` entries of the current map, in the order the world view lists them; `npcIndex`
	 * points into it.
	 */
	public static Vector currentMap = new Vector();
	public static Vector quests = new Vector();
	public static Vector skillBar = new Vector();
	public static Vector learnedProposals = new Vector();
	public static Vector playerList = new Vector();
	public static Vector pendingList = new Vector();
	// Players whose records still have to be asked for (21).
	public static Cache pendingRequests = new Cache();
	// Friends, players met in chat, and the blocked list: id -> name.
	public static Cache friendNames = new Cache();
	public static Cache chatNames = new Cache();
	public static Cache blockedNames = new Cache();

	/**
	 * Top of a stack of screens linked through `parent`; null means the world, a guild menu or the
	 * game menu is shown.
	 */
	public static Screen screen;

	// Art: every picture is a blank placeholder.
	public static Image background, bulletImage, cursorImage, itemIcons, attributeIcons, uiSheet, iconImage;
	public static Image[] unitIcons;
	public static Animation[] unitAnimations;
	/**
	 * The constructor fills these with eight 12 x 12 cells side by side along the top row of the
	 * sheet.
	 */
	public static int[][] attributeIconRects = new int[8][];
	/**
	 * The constructor fills these with nine 16 x 16 cells side by side at y 16.
	 */
	public static int[][] uiRegions = new int[9][];

	public Tribe midlet;
	public Display display;
	public Form inputForm;
	private int inputCmd;
	private Command chooseCommand, okCommand, backCommand;

	// The message over everything: its command, argument and type (see showMessage).
	public static ChatBox dialog;
	public static int dialogCmd, dialogArg, dialogType;
	public static boolean dialogShown;

	public static Guild currentGuild;
	public static Quest detailQuest;
	/**
	 * `resultFrames` counts update passes after a battle's result; `startBattle` resets it.
	 */
	public int npcIndex, menuIndex, resultFrames;
	/**
	 * The last payload given for each command id, looked up by `write` when that command is
	 * serialized.
	 */
	private static Hashtable payloads = new Hashtable();
	/**
	 * Only the presence of a command id as key matters; the stored value is never read.
	 */
	private static Hashtable pendingCommands = new Hashtable();
	/**
	 * The order matches the cases of `openMenu`, and the array's length bounds the selection in
	 * state 3.
	 */
	private static final String[] menuNames = { "背包", "任务", "聊天", "屏蔽列表", "包裹" };

	public Game(Tribe midlet) {
		this.midlet = midlet;
		// Full-screen mode makes the whole display the canvas, so `getHeight` in `paint` is the
		// screen height.
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		background = blank(128, 128, 0x203040);
		itemIcons = attributeIcons = uiSheet = blank(128, 128, 0xc0c0c0);
		iconImage = blank(16, 24, 0xc0c0c0);
		bulletImage = blank(4, 4, 0xffffff);
		cursorImage = blank(12, 12, 0xffc600);
		// `Guild` shares the cursor and the UI sheet rather than holding pictures of its own.
		Guild.markImage = cursorImage;
		Guild.iconSheet = uiSheet;
		for (int i = 0; i < 8; i++) {
			attributeIconRects[i] = new int[] { i * 12, 0, 12, 12 };
		}
		for (int i = 0; i < 9; i++) {
			uiRegions[i] = new int[] { i * 16, 16, 16, 16 };
		}
		// One parsed resource serves every unit and all 11 skill slots. If it can't be read or
		// parsed, the catch leaves no unit animation (an empty array).
		try {
			Animation animation = new Animation("/anim.txt");
			unitAnimations = new Animation[] { animation, animation };
			BattleScene.skillAnimations = new Animation[11];
			for (int i = 0; i < 11; i++) {
				BattleScene.skillAnimations[i] = animation;
			}
		} catch (Exception e) {
			unitAnimations = new Animation[0];
		}
		// The units' sheet is the 32 x 32 one that anim.txt cuts: BattleUnit puts the hp / mp info
		// that high above the unit.
		Image unitSheet = blank(32, 32, 0xc0c0c0);
		unitIcons = new Image[] { unitSheet, unitSheet };
		// The hud is a 14-pixel strip at y 130; the dialog box sits over the middle of a 128-wide
		// screen.
		hud = new ChatBox(0, 130, 128, 14);
		dialog = new ChatBox(10, 60, 108, 70);
		battleScene = new BattleScene();
	}

	/**
	 * A mutable image filled with one colour, so region draws on it give solid blocks.
	 */
	private static Image blank(int w, int h, int color) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}


	public void run() {
		display = midlet.display;
		connected = true;
		if (Settings.preference.startsWith("socket://")) {
			network = new NetworkClient(this);
		} else {
			NetworkThread.serverHost = Settings.preference;
			network = new NetworkThread(this);
		}
		// `connected` is set before the transport is built and checked after, so anything clearing
		// it in between skips the first request. That request, command 1, is answered in
		// `readPlayer`.
		if (connected) {
			sendRequest(null, 1);
		}
		// `beat` starts at 0, so tick 0 fires on the first pass and then at most every 500 ms;
		// tick 6 fires on every connected pass.
		long last = System.currentTimeMillis(), beat = 0;
		while (true) {
			long now = System.currentTimeMillis();
			try {
				update((int) (now - last));
				if (connected) {
					if (now - beat >= 500) {
						beat = now;
						network.onTick(0, now);
					}
					network.onTick(6, now);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			last = now;
			repaint();
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
	}

	public void update(int elapsed) {
		// One player record (21) is asked for at a time.
		if (pendingRequests.size > 0 && !isPending(21)) {
			// `toArray` lists newest first, so the last row is the oldest key. If ids 5 then 9
			// were queued, the rows are {9, 5} and 5 is asked for first. The key is removed before
			// the lookup, so an unknown player is dropped, not retried.
			Object[][] rows = pendingRequests.toArray();
			Object id = rows[rows.length - 1][0];
			pendingRequests.remove(id);
			PlayerData player = PlayerData.getById(((Integer) id).intValue());
			if (player != null) {
				network.sendRequest(player, 21);
			}
		}
		int key = keyCode;
		// While a message or the form is up, the key is consumed. A message closes on any key
		// unless it is the connection-lost one (-100). A type 1 message treats the left soft key
		// (-6), fire (-5) or 5 as yes. Outside battle nothing else runs this pass; in battle the
		// scene still advances with no key.
		if (dialogShown || menuLocked) {
			keyCode = 0;
			if (dialogShown && key != 0 && dialogCmd != -100) {
				dialogShown = false;
				if (dialogType == 1 && (key == -6 || key == -5 || key == KEY_NUM5)) {
					sendRequest(new int[] { dialogArg, 1 }, dialogCmd);
				}
			}
			if (state != 5) {
				return;
			}
			key = 0;
		}
		if (state == 5) {
			BattleScene bs = battleScene;
			// `elapsed` is the milliseconds since the last pass. Each timer is capped at its
			// maximum, so a long stall cannot push it past the end.
			bs.delayElapsed = Math.min(bs.maxDelay, bs.delayElapsed + elapsed);
			bs.actionA = Math.min(bs.maxActionA, bs.actionA + elapsed);
			bs.actionB = Math.min(bs.maxActionB, bs.actionB + elapsed);
			bs.update();
			// The world comes back a while after the result.
			if (battleState == 3 && ++resultFrames > 25) {
				BattleUnit unit = bs.findUnit(BattleScene.selectedSlot);
				if (unit != null) {
					hero.getStats().hp = Math.max(1, unit.hp);
					hero.getStats().mp = unit.mp;
				}
				bs.clearAll();
				state = 1;
			}
			return;
		}
		// Cleared here, after the battle branch, so keys pressed during battle are not consumed by
		// this method.
		keyCode = 0;
		if (screen != null) {
			updateScreen(key);
		} else if (state == 1) {
			// With 4 NPCs and the selection at 0, up gives `wrap(-1, 4)` = 3; an empty map keeps
			// the index at 0.
			npcIndex = wrap(npcIndex + step(key), currentMap.size());
			if (isFire(key) && currentMap.size() > 0) {
				currentGuild = (Guild) currentMap.elementAt(npcIndex);
				// The menu is built anew each time it opens, then its lists are asked for.
				currentGuild.loaded = false;
				currentGuild.buildEntries();
				currentGuild.refresh();
				menuIndex = 0;
				state = 2;
			} else if (key == -6) {
				menuIndex = 0;
				state = 3;
			}
		} else if (state == 2) {
			menuIndex = wrap(menuIndex + step(key), currentGuild.entries.size());
			if (isFire(key)) {
				currentGuild.performAction(menuIndex);
			} else if (key == -7) {
				state = 1;
			}
		} else if (state == 3) {
			menuIndex = wrap(menuIndex + step(key), menuNames.length);
			if (key == -7) {
				state = 1;
			} else if (isFire(key)) {
				openMenu(menuIndex);
			}
		}
	}

	private void openMenu(int index) {
		// State is set to the world first, so closing the opened screen or form lands on the
		// world, not the game menu.
		state = 1;
		switch (index) {
		case 0:
			screen = openScreen(screen, GameItem.itemList, 1);
			break;
		case 1:
			screen = openScreen(screen, quests, 2);
			break;
		case 2:
			openInput(-10, 15, "");
			break;
		case 3:
			openInput(-10, 15, "");
			// The block list reuses the chat form and puts a `PlayerActionList` of mode 1 on top
			// of it.
			new PlayerActionList(this, inputForm, "屏蔽列表", 1);
			break;
		default:
			// The last entry opens screen 3 with no data; `updateScreen` then fetches its two
			// parcel lists.
			screen = openScreen(screen, null, 3);
		}
	}

	private static int step(int key) {
		// Up (-1) or 2 moves the selection back by one, down (-2) or 8 forward by one, and any
		// other key by zero.
		return key == -1 || key == KEY_NUM2 ? -1 : key == -2 || key == KEY_NUM8 ? 1 : 0;
	}

	private static boolean isFire(int key) {
		return key == -5 || key == KEY_NUM5;
	}

	/**
	 * Runs on the UI thread and only records the code; all handling happens in `update`.
	 */
	protected void keyPressed(int code) {
		keyCode = code;
	}

	// Battle actions are applied at once while another displayable covers the canvas.
	protected void hideNotify() {
		applyDirectly = true;
	}

	protected void showNotify() {
		applyDirectly = false;
	}


	/**
	 * Pushes a new screen over `current`. Ids 3, 6, 176 and 1602 start not ready and wait for
	 * their answer. For 36 and 37, `data` must be an `Object[]` whose first element is appended to
	 * the prompt. Other ids keep `ScreenContent`'s own ready value.
	 */
	public static Screen openScreen(Screen current, Object data, int id) {
		Screen s = new Screen();
		s.parent = current;
		s.id = id;
		s.content.data = data;
		s.content.text = new ChatBox(4, 20, 120, 104);
		switch (id) {
		case 3:
		case 6:
		case 176:
		case 1602:
			s.content.ready = false;
			break;
		case 4:
			s.content.text.setText("请输入部落名称");
			break;
		case 36:
		case 37:
			s.content.text.setText("修炼" + ((Object[]) data)[0]);
			break;
		case 38:
			s.content.text.setText("组建部落");
			break;
		}
		return s;
	}

	public static void showPanel(int id) {
		// Only 1602 sends anything: command 16 with the open screen's data as payload. The reply's
		// goods list replaces that data through `answer`. The top screen must not be null here.
		if (id == 1602) {
			sendRequest(screen.content.data, 16);
		}
	}

	// The rows a list screen shows, or null for a text screen.
	private static Vector rows(Screen s) {
		switch (s.id) {
		case 1:
		case 1607:
			return GameItem.itemList;
		case 2:
			return quests;
		case 3:
			// A fresh vector on each call: sent parcels first, then received ones. `updateScreen`
			// relies on this order to tell them apart by index.
			Vector v = new Vector();
			for (int i = 0; i < FriendEntry.sentRequests.size(); i++) {
				v.addElement(FriendEntry.sentRequests.elementAt(i));
			}
			for (int i = 0; i < FriendEntry.receivedRequests.size(); i++) {
				v.addElement(FriendEntry.receivedRequests.elementAt(i));
			}
			return v;
		case 34:
		case 35:
			return ((Guild) s.content.data).members;
		case 5:
		case 31:
		case 32:
		case 33:
		case 1602:
			return (Vector) s.content.data;
		}
		return null;
	}

	private void updateScreen(int key) {
		ScreenContent c = screen.content;
		if (screen.id == 30) {
			Quest quest = (Quest) c.data;
			// Stage 1 stops the details request (43) from being sent again on every pass until the
			// reply marks the screen ready. `detailQuest` tells `read` which quest that reply
			// fills.
			if (!c.ready && c.stage == 0) {
				c.stage = 1;
				detailQuest = quest;
				sendRequest(new Integer(quest.questId), 43);
			}
			if (key == -1) {
				quest.textPanel.scrollUp();
			} else if (key == -2) {
				quest.textPanel.canScrollDown();
			} else if (key == -3 || key == -4) {
				c.selected += key == -3 ? -1 : 1;
			} else if (isFire(key) && c.ready) {
				// The quest's own NPC is used, unless it is zero while a guild menu is open; then
				// the guild's `cacheKey` is used.
				short npc = quest.npcId != 0 || currentGuild == null ? quest.npcId : currentGuild.cacheKey;
				// Status 2 accepts with 1. Statuses 1, 8 and 10 submit. Statuses 0, 3, 6 and 7
				// accept with 0. Any other status ignores fire.
				if (quest.status == 2) {
					Quest.sendAccept(quest, 1, npc);
				} else if (quest.status == 1 || quest.status == 8 || quest.status == 10) {
					Quest.sendSubmit(quest);
				} else if (quest.status == 0 || quest.status == 3 || quest.status == 6 || quest.status == 7) {
					Quest.sendAccept(quest, 0, npc);
				} else {
					return;
				}
				// The details are asked again, so the screen and the log show the new state.
				c.ready = false;
				c.stage = 0;
			}
		} else if (screen.id == 3 && !c.ready) {
			// The two parcel lists are asked one after the other: one 48 is in flight at a time.
			if (!isPending(48)) {
				// The stage goes 1 then 2, one list per pass while no 48 is pending. At stage 2
				// with nothing pending, both answers are in and the screen turns ready.
				if (c.stage < 2) {
					FriendEntry.requestList((byte) ++c.stage);
				} else {
					c.ready = true;
				}
			}
		}
		if (key == -7) {
			// Pops one screen; popping the bottom one leaves `screen` null and shows the world
			// again.
			screen = screen.parent;
			return;
		}
		// Until its answer is in, a screen's data may still be the request's (1602: the player id).
		Vector rows = c.ready ? rows(screen) : null;
		if (rows == null) {
			if (key == -1) {
				c.text.scrollUp();
			} else if (key == -2) {
				c.text.canScrollDown();
			}
			return;
		}
		// The selection wraps around the list, so up on the first row picks the last.
		c.selected = wrap(c.selected + step(key), rows.size());
		// Fire only acts on a ready, non-empty list; otherwise the step above is all that happens.
		if (!isFire(key) || rows.size() == 0 || !c.ready) {
			return;
		}
		Object row = rows.elementAt(c.selected);
		switch (screen.id) {
		case 1:
			useItem((CardEntry) row);
			break;
		case 2:
		case 5:
			// A quest of the log asks for its details; tribe quests show their text.
			screen = openScreen(screen, row, 30);
			// Quests listed under screen 5 already hold their text, so they show at once; the
			// others wait for the 43 reply.
			screen.content.ready = screen.parent.id == 5;
			break;
		case 3:
			FriendEntry parcel = (FriendEntry) row;
			// The rows are the sent parcels, then the received ones (entries equal by friendId).
			parcel.status = (byte) (c.selected < FriendEntry.sentRequests.size() ? 1 : 3);
			parcel.requestRemoval();
			break;
		case 1607:
			// Sends one of the chosen item to the player whose id is the screen's data (an
			// `Integer`). The name is empty when that player isn't cached. The screen pops right
			// after asking.
			FriendEntry delivery = new FriendEntry();
			delivery.friendId = delivery.slot = ((Integer) c.data).intValue();
			PlayerData to = PlayerData.getById(delivery.friendId);
			delivery.friendName = to == null ? "" : to.displayName;
			delivery.info = new CardEntry();
			delivery.info.item = ((CardEntry) row).item;
			delivery.info.count = 1;
			delivery.info.kind = (byte) delivery.info.item.kind;
			delivery.requestRefresh();
			screen = screen.parent;
			break;
		}
	}

	// Worn equipment comes off; anything else is used, and potions and stamina are used up.
	public static void useItem(CardEntry card) {
		GameItem item = card.item;
		// Kinds 5, 6, 7 and 23 are equipment whose slot is kind mod 5. For example, 23 % 5 = 3
		// checks `equippedItems[3]`. The selected item also counts as worn.
		if (item == PlayerData.selectedItem
				|| (item.kind >= 5 && item.kind <= 7 || item.kind == 23) && PlayerData.equippedItems[item.kind % 5] == item) {
			item.release();
			return;
		}
		item.use();
		// Only kinds 2, 3 and 20 lose one from the inventory list after use.
		if (item.kind == 2 || item.kind == 3 || item.kind == 20) {
			GameItem.removeFromList(card, 1, GameItem.itemList);
		}
	}


	/**
	 * Type -1 is a note that any key closes; type 1 asks yes / no, and yes sends {arg, 1} under
	 * cmd. Command -100 tells that the connection is lost and stays up.
	 */
	public static void showMessage(int cmd, int arg, String text, int type) {
		if (cmd == -100) {
			connected = false;
		}
		dialogCmd = cmd;
		dialogArg = arg;
		dialogType = type;
		dialog.replaceText(text);
		dialogShown = true;
	}

	/**
	 * Mode -10 is the chat form, whose player choice opens the player list; any other mode sends
	 * the text under cmd.
	 */
	public void openInput(int mode, int cmd, String label) {
		inputCmd = cmd;
		// The label serves as both form title and field label; the field takes up to 64
		// characters. The canvas stays locked until `commandAction` brings it back.
		inputForm = new Form(label);
		inputForm.append(new TextField(label, "", 64, TextField.ANY));
		if (mode == -10) {
			inputForm.addCommand(chooseCommand = new Command("选择玩家", Command.OK, 1));
		} else {
			inputForm.addCommand(okCommand = new Command("确定", Command.OK, 1));
		}
		inputForm.addCommand(backCommand = new Command("返回", Command.BACK, 1));
		inputForm.setCommandListener(this);
		menuLocked = true;
		display.setCurrent(inputForm);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Picking a player opens the list over the form and returns at once, so the canvas stays
		// covered and locked.
		if (command == chooseCommand) {
			new PlayerActionList(this, inputForm, "玩家", 0);
			return;
		}
		if (command == okCommand) {
			String text = ((TextField) inputForm.get(0)).getString();
			// An empty text leaves the form open. OK with text, and Back, both close a name prompt
			// (screen 4) beneath the form and return to the canvas.
			if (text.equals("")) {
				return;
			}
			sendRequest(new Object[] { text }, inputCmd);
		}
		if (screen != null && screen.id == 4) {
			screen = screen.parent;
		}
		menuLocked = false;
		display.setCurrent(this);
	}

	public static void addBlacklist(String name, int id) {
		// Keyed by an `Integer` id, so a second add for one id only replaces its name.
		blockedNames.put(new Integer(id), name);
	}

	public static void removeBlock(int id) {
		blockedNames.remove(new Integer(id));
	}


	/**
	 * Sends cmd with Game as its handler; write sends the payload: null, an Integer, an int[], a
	 * byte[] or an Object[] of Integers and Strings.
	 */
	public static void sendRequest(Object payload, int cmd) {
		// The payload is filed under its command for `write`. A null removes an earlier one, so
		// the command goes out with no body. A second send of a command replaces the payload filed
		// by the first.
		if (payload == null) {
			payloads.remove(new Integer(cmd));
		} else {
			payloads.put(new Integer(cmd), payload);
		}
		network.sendRequest(Tribe.game, cmd);
	}

	public static boolean isPending(int cmd) {
		return pendingCommands.containsKey(new Integer(cmd));
	}

	public void setPending(int cmd, boolean pending) {
		if (pending) {
			pendingCommands.put(new Integer(cmd), this);
		} else {
			pendingCommands.remove(new Integer(cmd));
		}
	}

	public void write(int cmd, DataOutputStream out) throws Exception {
		Object payload = payloads.get(new Integer(cmd));
		// Ints are written big-endian, strings through `writeUTF` (length-prefixed). An `Object[]`
		// element that is not an `Integer` must be a `String`. A missing payload or any other type
		// writes nothing.
		if (payload instanceof Integer) {
			out.writeInt(((Integer) payload).intValue());
		} else if (payload instanceof byte[]) {
			out.write((byte[]) payload);
		} else if (payload instanceof int[]) {
			int[] values = (int[]) payload;
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
		} else if (payload instanceof Object[]) {
			Object[] values = (Object[]) payload;
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof Integer) {
					out.writeInt(((Integer) values[i]).intValue());
				} else {
					out.writeUTF((String) values[i]);
				}
			}
		}
	}

	/**
	 * Replies to Game's own requests, and the server's pushes (negative commands).
	 */
	public void read(int cmd, DataInputStream in) throws Exception {
		switch (cmd) {
		case 1:
			readPlayer(in);
			break;
		case 16:
			Vector goods = new Vector();
			// `in.read()` gives the count as 0 to 255, or -1 at end of stream, which skips the
			// loop. Each good gets a fresh `GameItem` carrying the sent fields.
			for (int n = in.read(), i = 0; i < n; i++) {
				CardEntry card = new CardEntry();
				card.item = new GameItem();
				card.item.itemId = in.readInt();
				card.item.name = readString(in);
				card.item.iconIndex = in.readByte();
				card.item.kind = in.readShort();
				card.item.count = in.readShort();
				goods.addElement(card);
			}
			answer(1602, goods, null);
			break;
		case 43:
			Quest quest = detailQuest;
			quest.read(43, in);
			// A quest whose new status is 1 or 2 joins the log unless a quest with its id is
			// already there.
			if ((quest.status == 1 || quest.status == 2) && Quest.find(quest.questId) == null) {
				quests.addElement(quest);
			}
			if (quest.status == 1 || quest.status == 2) {
				quest.showGoal();
			}
			if (screen != null && screen.content.data == quest) {
				screen.content.ready = true;
			}
			break;
		case 89:
			answer(6, null, readString(in));
			break;
		case 99:
			String ranks = "";
			// Builds one numbered line per entry, e.g. "1. name 120\n", then shows it as the text
			// of screen 176.
			for (int n = in.read(), i = 0; i < n; i++) {
				ranks += (i + 1) + ". " + readString(in) + " " + in.readInt() + "\n";
			}
			answer(176, null, ranks);
			break;
		case -2:
			// The sender's name is kept by id, so later chat can refer to the player.
			Integer id = new Integer(in.readInt());
			String name = readString(in);
			chatNames.put(id, name);
			hud.addMessage(name + ": " + readString(in), 0xffffff);
			break;
		case -3:
			setFlags(in.readByte());
			break;
		case -5:
			startBattle(in);
			break;
		case -6:
			// The layout is: count n, n unit ids, the kind, the pivot, n rates, n damage shorts,
			// then n second shorts, then n flag bytes.
			int n = in.readByte();
			byte[] ids = new byte[n];
			in.readFully(ids);
			byte kind = in.readByte();
			byte pivot = in.readByte();
			byte[] rates = new byte[n];
			in.readFully(rates);
			short[] damage = new short[n];
			short[] res = new short[n];
			for (int i = 0; i < n; i++) {
				damage[i] = in.readShort();
			}
			for (int i = 0; i < n; i++) {
				res[i] = in.readShort();
			}
			byte[] flags = new byte[n];
			in.readFully(flags);
			battleScene.applyAction(ids, kind, pivot, rates, damage, res, flags);
			break;
		case -7:
			GameItem item = GameItem.getItem(in.readInt());
			int delta = in.readShort();
			int pos = GameItem.itemList.indexOf(item);
			// A positive delta adds items. A negative one takes -delta off the item's card, but
			// only if the item is in the list.
			if (delta > 0) {
				GameItem.addToList(item, delta, GameItem.itemList, 24);
			} else if (pos != -1) {
				GameItem.removeFromList((CardEntry) GameItem.itemList.elementAt(pos), -delta, GameItem.itemList);
			}
			break;
		case -1:
		case 10:
		case 30:
		case 33:
		case 38:
		case 67:
		case 82:
		case 84:
			// These replies and pushes only carry a text, shown as a note that any key closes.
			showMessage(-1, 1, readString(in), -1);
			break;
		}
	}

	// Hands a server answer to the open screen of that id.
	private static void answer(int id, Object data, String text) {
		// An answer is dropped if its screen was closed or another lies on top. Data takes
		// precedence over text.
		if (screen != null && screen.id == id) {
			if (data != null) {
				screen.content.data = data;
			} else {
				screen.content.text.replaceText(text);
			}
			screen.content.ready = true;
		}
	}

	private static void setFlags(byte flags) {
		// Bits 0 to 3 map, in order, to escort, team, leader and joined; e.g. 5 sets escort and
		// leader.
		PlayerData.session.onEscort = (flags & 1) != 0;
		PlayerData.session.inTeam = (flags & 2) != 0;
		PlayerData.session.leader = (flags & 4) != 0;
		PlayerData.session.joined = (flags & 8) != 0;
	}

	// The player's own data (reply 1).
	private static void readPlayer(DataInputStream in) throws Exception {
		// The fields are read in the server's order, so none can be skipped or moved. The hero is
		// cached under its id before its record is read.
		hero.playerId = in.readInt();
		PlayerData.cache.put(new Integer(hero.playerId), hero);
		hero.read(21, in);
		PlayerStats s = hero.stats;
		s.hp = in.readInt();
		s.maxHp = in.readInt();
		s.mp = in.readInt();
		s.maxMp = in.readInt();
		s.stamina = in.readInt();
		s.level = in.readInt();
		s.power = in.readInt();
		s.defense = in.readInt();
		s.accuracy = in.readInt();
		s.evasion = in.readInt();
		s.speed = in.readInt();
		s.profession = in.readByte();
		PlayerData.exp = in.readInt();
		PlayerData.coins = in.readInt();
		PlayerData.gold = in.readInt();
		PlayerData.gems = in.readInt();
		PlayerData.state = in.readByte();
		PlayerData.nickname = readString(in);
		PlayerData.guildName = readString(in);
		PlayerData.title = readString(in);
		locationCode = in.readInt();
		playerPosition = in.readInt();
		playerRank = in.readByte();
		tribeRank = in.readByte();
		setFlags(in.readByte());
		// Each list is emptied before refilling, so the reply replaces, not merges. Every count is
		// a signed byte.
		skillBar.removeAllElements();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			skillBar.addElement(new Icons(in.readByte()));
		}
		// Exactly five slot queues follow, each a byte count and then that many bytes.
		for (int slot = 0; slot < 5; slot++) {
			BattleScene.slotQueues[slot] = new int[in.readByte()];
			for (int i = 0; i < BattleScene.slotQueues[slot].length; i++) {
				BattleScene.slotQueues[slot][i] = in.readByte();
			}
		}
		GameItem.itemList.removeAllElements();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			GameItem item = GameItem.getItem(in.readInt());
			GameItem.addToList(item, in.readShort(), GameItem.itemList, 24);
		}
		quests.removeAllElements();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			Quest quest = new Quest();
			quest.read(43, in);
			quests.addElement(quest);
		}
		learnedProposals.removeAllElements();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			Proposal proposal = new Proposal();
			proposal.readFrom(in);
			learnedProposals.addElement(proposal);
		}
		readNames(in, friendNames);
		pendingList.removeAllElements();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			ListEntry entry = new ListEntry(in.readInt());
			entry.label = readString(in);
			pendingList.addElement(entry);
		}
		readNames(in, blockedNames);
		playerList.removeAllElements();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			playerList.addElement(PlayerData.getOrCreate(in.readInt()));
		}
		// Only the two low digits pick the map; e.g. 3107 loads map 7.
		loadMap((short) (locationCode % 100));
	}

	private static void readNames(DataInputStream in, Cache names) throws Exception {
		// Cleared first, so the cache holds only the names in this reply.
		names.clear();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			names.put(new Integer(in.readInt()), readString(in));
		}
	}

	private static void startBattle(DataInputStream in) throws Exception {
		BattleScene bs = battleScene;
		bs.reset();
		bs.playerSide = in.readByte();
		BattleScene.selectedSlot = in.readByte();
		for (int n = in.readByte(), i = 0; i < n; i++) {
			BattleUnit unit = new BattleUnit();
			unit.uid = in.readByte();
			unit.team = in.readByte();
			unit.label = readString(in);
			unit.hp = in.readShort();
			unit.maxHp = in.readShort();
			unit.mp = in.readShort();
			unit.maxMp = in.readShort();
			unit.iconIndex = in.readByte();
			unit.loadAnimation();
			(unit.team == 1 ? bs.allyUnits : bs.enemyUnits).addElement(unit);
		}
		bs.layoutSlots();
		battleState = 1;
		Tribe.game.resultFrames = 0;
		// State 5 takes precedence over screens and menus in both `update` and `paint`, and
		// `enterMap` keeps it.
		state = 5;
	}

	public static void loadMap(short id) {
		// With no data for the id, the current map and state stay as they are.
		byte[] data = Registry.loadMapData(id);
		if (data != null) {
			Registry.clear();
			currentMap = Registry.parseMap(data, id);
			enterMap(currentMap, (byte) 0);
		}
	}

	public static void enterMap(Vector map, byte entry) {
		currentMap = map;
		mapNumber = Registry.mapId;
		// Keeps the thousands and up and replaces the rest: 12034 with map 7 becomes 12007.
		locationCode = locationCode / 1000 * 1000 + mapNumber;
		// Entering a map closes every screen and puts the selection back on the first entry.
		screen = null;
		Tribe.game.npcIndex = 0;
		if (state != 5) {
			state = 1;
		}
	}

	public static String readString(DataInputStream in) throws Exception {
		return in.readUTF();
	}


	protected void paint(Graphics g) {
		// The whole canvas is cleared first. The views take precedence in this order: battle,
		// screen, guild menu, game menu, world, then the connecting text. The hud and any message
		// are drawn over all of them.
		refreshNeeded = false;
		g.setFont(font);
		g.setColor(0x102040);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		if (state == 5) {
			battleScene.paint(g);
		} else if (screen != null) {
			paintScreen(g);
		} else if (state == 2) {
			g.drawString(currentGuild.name, 2, 2, 0);
			currentGuild.drawEntries(g, 0, 20, menuIndex);
		} else if (state == 3) {
			for (int i = 0; i < menuNames.length; i++) {
				g.setColor(i == menuIndex ? 0xffc600 : 0xffffff);
				g.drawString(menuNames[i], 20, 20 + i * 16, 0);
			}
		} else if (state == 1) {
			PlayerStats s = hero.getStats();
			drawUnitStatus(g, s.hp, s.maxHp, s.mp, s.maxMp);
			g.setColor(0xffffff);
			g.drawString(Registry.mapName + "  " + hero.displayName + " Lv" + s.level, 2, 16, 0);
			// Six names to a page at 15-pixel rows; the page is the one holding the selection.
			int[] range = pageRange(npcIndex, currentMap.size(), 6);
			for (int i = range[0]; i < range[1]; i++) {
				g.setColor(i == npcIndex ? 0xffc600 : 0xffffff);
				g.drawString(((Guild) currentMap.elementAt(i)).name, 14, 36 + (i - range[0]) * 15, 0);
			}
			g.setColor(0xffffff);
			g.drawString("菜单", 2, getHeight() - 14, 0);
		} else {
			g.drawString("连接中...", 2, 2, 0);
		}
		hud.paintScroll(g);
		if (dialogShown) {
			drawBox(g, dialog.originX - 4, dialog.originY - 4, dialog.boxWidth + 8, dialog.boxHeight + 8);
			dialog.paintLines(g, 0xffffff);
		}
	}

	private void paintScreen(Graphics g) {
		ScreenContent c = screen.content;
		if (!c.ready) {
			g.drawString("请稍候...", 2, 2, 0);
			return;
		}
		if (screen.id == 30) {
			Quest quest = (Quest) c.data;
			g.drawString(quest.name, 2, 2, 0);
			quest.textPanel.paintLines(g, 0xffffff);
			// With no rewards, the count is 0 and the index becomes -1.
			c.selected = getScrollIndex(c.selected, quest.rewardIds == null ? 0 : quest.rewardIds.length);
			quest.drawRewards(g, 0, 112, c.selected);
			return;
		}
		Vector rows = rows(screen);
		if (rows == null) {
			c.text.paintLines(g, 0xffffff);
			return;
		}
		// Three rows to a page at 20-pixel spacing; the cursor marks the selected row, and the
		// selected card's panel is drawn below the page.
		int[] range = pageRange(c.selected, rows.size(), 3);
		for (int i = range[0]; i < range[1]; i++) {
			int y = 4 + (i - range[0]) * 20;
			Object row = rows.elementAt(i);
			if (i == c.selected) {
				g.drawImage(cursorImage, 0, y + 2, 0);
			}
			g.setColor(0xffffff);
			if (row instanceof CardEntry) {
				CardEntry card = (CardEntry) row;
				// An inventory item's name and panel tell its count (45 gave it once): the card's.
				if (screen.id == 1 || screen.id == 1607) {
					card.item.count = card.count;
				}
				card.item.drawIcon(g, 14, y);
				card.item.drawName(g, 30, y - 4, screen.id == 31, "");
			} else if (row instanceof Quest) {
				g.drawString(((Quest) row).name, 14, y, 0);
			} else if (row instanceof FriendEntry) {
				FriendEntry parcel = (FriendEntry) row;
				g.drawString(parcel.friendName + " " + parcel.info.item.name + " x" + parcel.info.count, 14, y, 0);
			} else if (row instanceof Object[]) {
				Object[] ride = (Object[]) row;
				g.drawString(ride[0] + " " + ride[1] + " " + ride[2], 14, y, 0);
			} else {
				g.drawString(row.toString(), 14, y, 0);
			}
		}
		if (c.selected < rows.size() && rows.elementAt(c.selected) instanceof CardEntry) {
			((CardEntry) rows.elementAt(c.selected)).item.drawPanel(g, 8, 64);
		}
	}

	public static void drawUnitStatus(Graphics g, int hp, int maxHp, int mp, int maxMp) {
		g.setColor(0xff4040);
		g.drawString("HP " + hp + "/" + maxHp, 2, 1, 0);
		g.setColor(0x4080ff);
		g.drawString("MP " + mp + "/" + maxMp, 66, 1, 0);
	}

	public static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		drawRegion(g, img, sx, sy, w, h, Sprite.TRANS_NONE, x, y);
	}

	// Draws the region mirrored, placed to the left of origin by its offset.
	public static void drawImageRegionAnchored(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int originX, int originY) {
		drawRegion(g, img, sx, sy, w, h, Sprite.TRANS_MIRROR, originX - dx - w, originY + dy);
	}

	// The region is cut to the image, so a placeholder smaller than the art draws what it has.
	private static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
		if (img == null) {
			return;
		}
		// A 40-wide clip from x 0 on a 32-wide image draws 32 columns.
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
			g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Frame number frame of a sheet of size x size frames, cols to a row, starting at sx, sy.
	public static void drawFrame(Graphics g, Image img, int x, int y, int sx, int sy, int cols, int size, int frame) {
		// Frame 5 with 4 columns of size 16 cuts from (sx + 16, sy + 16).
		drawImageRegion(g, img, x, y, sx + frame % cols * size, sy + frame / cols * size, size, size);
	}

	// Frame frameIndex of animation animIndex, mirrored for team 3.
	public static void drawAnimation(Graphics g, Animation animation, Image img, int animIndex, int frameIndex, int x, int y, int team) {
		short[][] parts = animation.frames[animIndex][frameIndex];
		for (int i = 0; i < parts.length; i++) {
			// Part offsets are subtracted from the position. For team 3 the negated offsets put
			// the clip's right edge at x plus the offset, mirroring the normal layout around x.
			short[] clip = animation.clips[parts[i][2]];
			if (team == 3) {
				drawImageRegionAnchored(g, img, -parts[i][0], -parts[i][1], clip[0], clip[1], clip[2], clip[3], x, y);
			} else {
				drawImageRegion(g, img, x - parts[i][0], y - parts[i][1], clip[0], clip[1], clip[2], clip[3]);
			}
		}
	}

	public static void drawNumber(Graphics g, int value, int x, int y, int color) {
		g.setColor(color);
		g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawAmount(Graphics g, int value, int x, int y) {
		// The value is offset by 9, 6 from the given corner.
		drawNumber(g, value, x + 9, y + 6, 0xffffff);
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x101f9a);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawSlotBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x404040);
		g.fillRect(x, y, w, h);
		g.setColor(0xa0a0a0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawClippedText(Graphics g, String s, int x, int y, int w, int h, int color) {
		drawText(g, s, x, y, w, h, color, 0);
	}

	// The text inside the box, moved left by scrollX.
	public static void drawText(Graphics g, String s, int x, int y, int w, int h, int color, int scrollX) {
		// The clip is saved and restored, so text outside the box is cut only for this call. The
		// string starts 2 pixels in.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.setColor(color);
		g.drawString(s, x + 2 - scrollX, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	// Darkens every other row of the area.
	public static void shade(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x202020);
		// Only even rows, counted from y, get a line.
		for (int i = 0; i < h; i += 2) {
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	public static Image getIconImage(int index) {
		return iconImage;
	}


	// The first and one past the last index of the page that holds selected.
	public static int[] pageRange(int selected, int total, int perPage) {
		// For selected 7, 8 rows and 3 per page, the result is {6, 8}; a negative selection shows
		// the first page.
		int first = selected < 0 ? 0 : selected / perPage * perPage;
		return new int[] { first, Math.min(total, first + perPage) };
	}

	public static int getScrollIndex(int selected, int count) {
		// Clamps to 0 to count - 1; with a count of 0 the result is -1.
		return selected >= count ? count - 1 : selected < 0 ? 0 : selected;
	}

	public static int wrap(int value, int size) {
		// The added size makes negatives wrap: `wrap(-1, 5)` = 4. A size of zero or less gives 0.
		return size <= 0 ? 0 : (value % size + size) % size;
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}
}
