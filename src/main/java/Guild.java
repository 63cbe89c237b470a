/*
 * Builds, draws and acts on a menu of numbered rows, and fetches the data those rows need.
 * buildEntries fills entries with Object[] rows: a Byte id, plus a Quest when the id is 0.
 * drawEntries paints one page of rows and performAction dispatches on the chosen id. Reply lists
 * live in members and in the static cache under Short(cacheKey); refresh puts an empty Vector
 * there and sends a request, read() fills it, and write() sends cacheKey with every request except
 * 50. buildEntries must run before quest replies (41) arrive, because read appends them to
 * entries.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Guild implements PacketHandler
{
	public String name;
	
	/**
	 * Its absolute value selects the menu; a negative value also requests quest rows (command 41)
	 * after building.
	 */
	public byte kind;
	/**
	 * Set on the first buildEntries call so later calls keep the existing rows; refresh checks it
	 * to decide whether to build or fetch.
	 */
	public boolean loaded;
	/**
	 * Summary of the quest rows from updateStatus: 2, 0, 1, or -1 when none of them matched.
	 */
	public byte status = -1;
	
	/**
	 * Each entries row is Object[]{Byte id} or Object[]{Byte 0, Quest}. The element type of
	 * members depends on the reply that filled it: Skill, Quest, CardEntry, Proposal or Object[].
	 */
	public Vector entries, members;
	
	/**
	 * Key into cache and the short that write() puts in outgoing requests.
	 */
	public short cacheKey;
	public byte state;
	public byte rank;
	
	/**
	 * Member lists keyed by Short(cacheKey), shared by every Guild instance that uses the same
	 * key.
	 */
	public static Cache cache = new Cache(32);
	public static Image markImage, iconSheet;
	
	/**
	 * tribeActionNames is indexed by id - 23 for ids 23..27, and ritualNames by id - 40 for ids
	 * 40..46.
	 */
	public static String[] tribeActionNames = new String[] { "退出部落", "解散部落", "升级部落", "捐献2千", "捐献1万" },
			ritualNames = new String[] { "拜师", "申请结婚", "申请离婚", "婚宴", "彩礼任务", "爱神任务", "证婚任务" };
	/**
	 * classNames is indexed by id - 10 for ids 10..15, and by profession or PlayerData.state minus
	 * 2 for rows 16..21. dungeonNames is indexed by id - 48 for ids 48..52.
	 */
	public static final String[] classNames = new String[] { "力量型", "智力型", "敏捷型", "药剂师", "铁匠师", "烹饪师" },
			dungeonNames = new String[] { "烈火焚场", "深渊水牢", "木桶窖", "埋尸穴", "藏金库" };
	
	public void buildEntries() {
		if (this.loaded) {
			return;
		}
		this.loaded = true;
		if (this.entries == null) {
			this.entries = new Vector(16);
		} else {
			this.entries.removeAllElements();
		}
		// Negative kinds build the same rows as their positive value.
		byte kind = (byte)Math.abs(this.kind);
		// Kind 10 gets no rows of its own; with a negative sign it only receives quest rows.
		if (kind != 10) {
			// Reuses a list fetched earlier for the same key; the result may be null.
			this.members = (Vector)Guild.cache.get(new Short(this.cacheKey));
			// Kinds 11-15 are replaced by the id of their sub-menu header
			switch (kind) {
			case 11: {
				kind = 22;
				break;
			}
			case 13: {
				kind = 80;
				break;
			}
			case 12: {
				kind = 33;
				break;
			}
			case 14: {
				kind = 40;
				break;
			}
			case 15: {
				kind = 48;
				break;
			}
			}
			// Trainer entries: +8 when no class is chosen yet, +14 when another class is chosen
			if (kind >= 2 && kind <= 7 && ((kind & 0xFC) == 0x4 || (kind & 0xFE) == 0x2)) {
				byte state;
				// Kinds 2..4 check the hero's profession; 5..7 check PlayerData.state.
				if ((kind & 0xFE) == 0x2 || kind == 4) {
					state = Game.hero.getStats().profession;
				} else {
					state = PlayerData.state;
				}
				if (state == 0) {
					kind += 8;
				} else if (state != kind) {
					kind += 14;
				}
			}
			// The header row comes first, and its fixed sub-rows follow in display order. For 33
			// that order is 34, 29, 32, 30, 31.
			this.entries.addElement(new Object[] { new Byte(kind) });
			if (kind == 22) {
				this.entries.addElement(new Object[] { new Byte((byte)23) });
				this.entries.addElement(new Object[] { new Byte((byte)24) });
				this.entries.addElement(new Object[] { new Byte((byte)25) });
				this.entries.addElement(new Object[] { new Byte((byte)26) });
				this.entries.addElement(new Object[] { new Byte((byte)27) });
				this.entries.addElement(new Object[] { new Byte((byte)28) });
			} else if (kind == 33) {
				this.entries.addElement(new Object[] { new Byte((byte)34) });
				this.entries.addElement(new Object[] { new Byte((byte)29) });
				this.entries.addElement(new Object[] { new Byte((byte)32) });
				this.entries.addElement(new Object[] { new Byte((byte)30) });
				this.entries.addElement(new Object[] { new Byte((byte)31) });
			} else if (kind == 80) {
				this.entries.addElement(new Object[] { new Byte((byte)35) });
				this.entries.addElement(new Object[] { new Byte((byte)38) });
				this.entries.addElement(new Object[] { new Byte((byte)37) });
				this.entries.addElement(new Object[] { new Byte((byte)36) });
				this.entries.addElement(new Object[] { new Byte((byte)39) });
				this.entries.addElement(new Object[] { new Byte((byte)47) });
			} else if (kind == 40) {
				this.entries.addElement(new Object[] { new Byte((byte)41) });
				this.entries.addElement(new Object[] { new Byte((byte)42) });
				this.entries.addElement(new Object[] { new Byte((byte)43) });
				this.entries.addElement(new Object[] { new Byte((byte)44) });
				this.entries.addElement(new Object[] { new Byte((byte)45) });
				this.entries.addElement(new Object[] { new Byte((byte)46) });
			} else if (kind == 48) {
				this.entries.addElement(new Object[] { new Byte((byte)49) });
				this.entries.addElement(new Object[] { new Byte((byte)50) });
				this.entries.addElement(new Object[] { new Byte((byte)51) });
				this.entries.addElement(new Object[] { new Byte((byte)52) });
			}
		}
		// The quest rows come later from read(41) and are appended after the rows built here.
		if (this.kind < 0) {
			Game.network.sendRequest(this, 41);
		}
	}
	
	/**
	 * On the first call this only builds rows and sends no member request.
	 */
	public void refresh() {
		if (!this.loaded) {
			this.buildEntries();
			return;
		}
		byte kind = (byte)Math.abs(this.kind);
		if (kind != 10) {
			this.members = (Vector)Guild.cache.get(new Short(this.cacheKey));
			// A non-empty cached list is kept, except for kind 8, which is requested again on
			// every refresh. The 750 ms sleep blocks the calling thread after that request.
			if (this.members != null && this.members.size() != 0) {
				if (kind == 8) {
					Game.network.sendRequest(this, 50);
					try {
						Thread.sleep(750L);
					} catch (Exception ex) {}
				}
				return;
			}
			// Maps kind to a request command: 8→50, 9→53, 1→52, 11 or 13→34, 2..4→26 only if the
			// profession equals kind, and 5..7→54 only if PlayerData.state equals kind. -1 means
			// no request.
			int key = -1;
			switch (kind) {
			case 8: {
				key = 50;
				break;
			}
			case 9: {
				key = 53;
				break;
			}
			case 1: {
				key = 52;
				break;
			}
			case 11:
			case 13: {
				key = 34;
				break;
			}
			case 2:
			case 3:
			case 4: {
				if (Game.hero.getStats().profession == kind) {
					key = 26;
					break;
				}
				break;
			}
			case 5:
			case 6:
			case 7: {
				if (PlayerData.state == kind) {
					key = 54;
				}
				break;
			}
			}
			if (key != -1) {
				// The empty Vector is cached before sending, so read() fills the same instance the
				// cache holds. If the reply is empty, the next refresh finds size 0 and requests
				// again.
				this.members = new Vector();
				Guild.cache.put(new Short(this.cacheKey), this.members);
				Game.network.sendRequest(this, key);
				try {
					Thread.sleep(750L);
				} catch (Exception ex) {}
			}
		}
	}
	
	public void updateStatus() {
		int total;
		if (this.entries == null) {
			return;
		}
		// With no rows the loop is skipped and status ends as -1.
		if ((total = this.entries.size()) == 0) {
			this.status = -1;
		}
		int n = -1;
		for (int i = 0; i < total; ++i) {
			final Object[] array = (Object[])this.entries.elementAt(i);
			// Only quest rows (id 0) affect the status.
			if ((byte)array[0] != 0) {
				continue;
			}
			Quest quest;
			// Status 2 on any quest wins at once.
			if ((quest = (Quest)array[1]).status == 2) {
				this.status = 2;
				return;
			}
			// 0 outranks 1: 1 is only taken while n is still -1, and 0 overwrites it. Example:
			// statuses [1, 3] give n = 1 and then 0.
			if (quest.status == 3 || quest.status == 0 || quest.status == 6 || quest.status == 7) {
				n = 0;
			}
			else if ((quest.status == 1 || quest.status == 8 || quest.status == 10) && n == -1) {
				n = 1;
			}
		}
		this.status = (byte)n;
	}
	
	public void drawEntries(final Graphics graphics, final int x, final int y, final int selected) {
		// Pages hold 4 rows. Rows from range[0] up to, but not including, range[1] are drawn, each
		// 20 pixels below the previous one.
		final int[] range = Game.pageRange(selected, this.entries.size(), 4);
		final int left = x + 5;
		final int rowHeight = 20;
		int i = range[0];
		while (i < range[1]) {
			final Object[] array = (Object[])this.entries.elementAt(i);
			final byte type = (byte)array[0];
			// The selected row gets the cursor image; every other row gets a bullet.
			if (selected == i) {
				graphics.drawImage(Game.cursorImage, left + 2, y + (i - range[0]) * rowHeight, 0);
			}
			else {
				graphics.drawImage(Game.bulletImage, left + 8, y + (i - range[0]) * rowHeight + 2, 0);
			}
			// A label stays empty for ids not listed below, and for trainer rows whose class index
			// is out of range.
			String label = "";
			switch (type) {
			case 1: {
				label = "物品交易";
				break;
			}
			case 9: {
				label = "搭乘列表";
				break;
			}
			case 8: {
				label = "存取物品";
				break;
			}
			case 23:
			case 24:
			case 25:
			case 26:
			case 27: {
				label = Guild.tribeActionNames[type - 23];
				break;
			}
			case 2:
			case 3:
			case 4: {
				label = "学习技能";
				break;
			}
			case 5: {
				label = "制药才是王道";
				break;
			}
			case 6: {
				label = "装备革命本钱";
				break;
			}
			case 7: {
				label = "烹饪是种艺术";
				break;
			}
			case 28: {
				label = "部落任务";
				break;
			}
			case 35: {
				label = "财富排行";
				break;
			}
			case 36: {
				label = "荣誉排行";
				break;
			}
			case 37: {
				label = "部落排行";
				break;
			}
			case 38: {
				label = "魅力排行";
				break;
			}
			case 39: {
				label = "最牛钉子户";
				break;
			}
			case 29: {
				label = "申请攻城";
				break;
			}
			case 32: {
				label = "进入圣殿";
				break;
			}
			case 33: {
				label = "发动部落战争";
				break;
			}
			case 30: {
				label = "领取税收";
				break;
			}
			case 31: {
				label = "查询攻城";
				break;
			}
			case 34: {
				label = "加入部落战场";
				break;
			}
			case 52:
			case 51:
			case 50:
			case 49:
			case 48: {
				label = "进入" + Guild.dungeonNames[type - 48];
				break;
			}
			// Quest rows draw a marker for status 2, 1 or 0. Status 3, 6 or 10 instead opens
			// screen 30 and moves the quest to 0, 7 or 8, so the screen opens once per change and
			// the next draw shows the new status.
			case 0: {
				final Quest quest = (Quest)array[1];
				label = quest.name;
				if (quest.status == 2) {
					graphics.drawImage(Guild.markImage, left + 102, y + (i - range[0]) * rowHeight, 0);
					break;
				}
				if (quest.status == 1) {
					Game.drawImageRegion(graphics, Guild.iconSheet, left + 102, y + (i - range[0]) * rowHeight, 6, 0, 3, 12);
					break;
				}
				if (quest.status == 0) {
					Game.drawImageRegion(graphics, Guild.iconSheet, left + 102, y + (i - range[0]) * rowHeight, 0, 0, 3, 12);
					break;
				}
				if (quest.status == 3) {
					Game.screen = Game.openScreen(Game.screen, quest, 30);
					quest.status = 0;
					break;
				}
				if (quest.status == 6) {
					Game.screen = Game.openScreen(Game.screen, quest, 30);
					quest.status = 7;
					break;
				}
				if (quest.status == 10) {
					Game.screen = Game.openScreen(Game.screen, quest, 30);
					quest.status = 8;
					break;
				}
				break;
			}
			// Rows 19..21 name the class from PlayerData.state - 2, and rows 16..18 name it from
			// the profession - 2, using its first two characters.
			case 19:
			case 20:
			case 21: {
				final int classIndex;
				if ((classIndex = PlayerData.state - 2) >= 0 && classIndex < Guild.classNames.length) {
					label = "去找" + Guild.classNames[PlayerData.state - 2].substring(0, 2) + "训练师";
					break;
				}
				break;
			}
			case 16:
			case 17:
			case 18: {
				final int classIndex;
				if ((classIndex = Game.hero.getStats().profession - 2) >= 0 && classIndex < Guild.classNames.length) {
					label = "去找" + Guild.classNames[classIndex].substring(0, 2) + "训练师";
					break;
				}
				break;
			}
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				label = "修炼" + Guild.classNames[type - 10];
				break;
			}
			case 22: {
				label = "组建部落";
				break;
			}
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46: {
				label = Guild.ritualNames[type - 40];
				break;
			}
			case 47: {
				label = "皇室任务";
				break;
			}
			case 80: {
				label = "查看公告";
				break;
			}
			}
			// The color is set to white for every row, since drawing the images above may change
			// it.
			graphics.setColor(16777215);
			graphics.drawString(label, left + 25, y + (i - range[0]) * rowHeight, 0);
			++i;
		}
	}
	
	/**
	 * Returns false when there are no rows or for trainer rows 16..21, and true for every other
	 * id, including ids with no handler. index must be a valid row.
	 */
	public boolean performAction(final int index) {
		if (this.entries.size() <= 0) {
			return false;
		}
		final Object[] array;
		final byte type;
		switch (type = (byte)(array = (Object[])this.entries.elementAt(index))[0]) {
		// A quest in status 2 is also accepted with this menu's cacheKey.
		case 0: {
			final Quest quest = (Quest)array[1];
			Game.screen = Game.openScreen(Game.screen, quest, 30);
			Game.screen.content.ready = false;
			if (quest.status == 2) {
				Quest.sendAccept(quest, 1, this.cacheKey);
				break;
			}
			break;
		}
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21: {
			return false;
		}
		case 34: {
			Game.sendRequest(new Integer(0), 82);
			break;
		}
		case 35:
		case 36:
		case 37:
		case 38:
		case 39: {
			// Rows 35..39 give ranking types 1..5.
			Game.rankingType = (byte)(type - 34);
			Game.sendRequest(new Integer(Game.rankingType), 99);
			Game.screen = Game.openScreen(Game.screen, null, 176);
			break;
		}
		case 29:
		case 30: {
			// Only tribeRank 1 may use these rows. The dialog code type - 26 is 3 or 4, and row 31
			// gives 5.
			if (Game.tribeRank != 1) {
				Game.showMessage(-1, 1, "您不是酋长不能进行此操作!", -1);
				break;
			}
			String s = "您要发起攻城战";
			if (type == 30) {
				s = "您要收取税收";
			}
			Game.showMessage(84, type - 26, s + "吗？\r\n 是                  否", 1);
			break;
		}
		case 9: {
			Game.screen = Game.openScreen(Game.screen, this, 35);
			break;
		}
		case 31: {
			Game.showMessage(84, type - 26, "你要查询城市信息吗？\r\n 是                  否", 1);
			break;
		}
		case 33: {
			Game.inputState = 0;
			Tribe.game.openInput(-30, 38, "部落名称");
			Game.screen = Game.openScreen(Game.screen, null, 4);
			break;
		}
		case 32: {
			Game.sendRequest(new Integer(-1), 82);
			break;
		}
		case 52:
		case 51:
		case 50:
		case 49:
		case 48: {
			// 46 - type gives -2..-6 for rows 48..52. That keeps them apart from 0 (row 34) and -1
			// (row 32), which use the same command 82.
			Game.sendRequest(new Integer(46 - type), 82);
			break;
		}
		case 2:
		case 3:
		case 4: {
			final byte profession = Game.hero.getStats().profession;
			if (profession == type && this.members != null && this.members.size() > 0) {
				Game.screen = Game.openScreen(Game.screen, this, 34);
				break;
			}
			break;
		}
		case 23:
		case 24:
		case 25:
		case 26:
		case 27: {
			// type - 22 gives codes 1..5.
			Game.showMessage(33, type - 22, "您要 " + Guild.tribeActionNames[type - 23] + " 吗？\r\n 是                  否", 1);
			break;
		}
		// Cases fall through: 40 checks the level and then the team, 41/44/45/46 check only the
		// team, and 42 only confirms. Each one that passes reaches the dialog with code type - 37,
		// which is 3..9.
		case 40: {
			if (Game.hero.getStats().level >= 15) {
				Game.showMessage(-1, 1, "拜师等级必须小于15级!", -1);
				break;
			}
			// falls through
		}
		case 41:
		case 44:
		case 45:
		case 46: {
			if (!PlayerData.session.inTeam) {
				Game.showMessage(-1, 1, "必须组队才能 " + Guild.ritualNames[type - 40], -1);
				break;
			}
			// falls through
		}
		case 42: {
			Game.showMessage(67, type - 37, "您要进行 " + Guild.ritualNames[type - 40] + " 吗？\r\n 是                  否", 1);
			break;
		}
		case 43: {
			// Row 43 skips the dialog and sends code 6 directly.
			Game.sendRequest(new int[] { type - 37, 1 }, 67);
			break;
		}
		case 80: {
			Game.screen = Game.openScreen(Game.screen, null, 6);
			Game.sendRequest(null, 89);
			break;
		}
		case 47:
		case 28: {
			Game.screen = Game.openScreen(Game.screen, this.members, 5);
			break;
		}
		case 5:
		case 6:
		case 7: {
			// Only the row matching the player's current state opens the list.
			if (PlayerData.state != type) {
				break;
			}
			// Drop proposals the player already owns
			if (this.members != null) {
				// The list is changed in place, so proposals already learned also leave the cached
				// Vector shared under cacheKey. Matching uses indexOf, which compares with equals.
				for (int i = 0; i < Game.learnedProposals.size(); ++i) {
					final Proposal proposal = (Proposal)Game.learnedProposals.elementAt(i);
					final int position;
					if ((position = this.members.indexOf(proposal)) != -1) {
						this.members.removeElementAt(position);
					}
				}
			}
			if (this.members != null && this.members.size() > 0) {
				Game.screen = Game.openScreen(Game.screen, this.members, 33);
				break;
			}
			break;
		}
		case 1: {
			if (this.members == null) {
				break;
			}
			// Every card is put into mode 99 before screen 32 opens, overriding the mode set by
			// read(52).
			for (int size = this.members.size(), j = 0; j < size; ++j) {
				((CardEntry)this.members.elementAt(j)).mode = 99;
			}
			Game.screen = Game.openScreen(Game.screen, this.members, 32);
			break;
		}
		case 8: {
			if (this.members == null) {
				break;
			}
			Game.screen = Game.openScreen(Game.screen, this.members, 31);
			try {
				Thread.sleep(500L);
			} catch (Exception ex) {}
			break;
		}
		case 10:
		case 11:
		case 12: {
			// type - 8 gives professions 2..4 for rows 10..12, which match the trainer kinds 2..4
			// in buildEntries.
			Game.hero.getStats().profession = (byte)(type - 8);
			Game.screen = Game.openScreen(Game.screen, new Object[] { Guild.classNames[type - 10], new Integer(type - 8) }, 36);
			break;
		}
		case 13:
		case 14:
		case 15: {
			PlayerData.state = (byte)(type - 8);
			// type - 8 gives states 5..7 for entries 13..15.
			Game.screen = Game.openScreen(Game.screen, new Object[] { Guild.classNames[type - 10], new Integer(type - 8) }, 37);
			break;
		}
		case 22: {
			Game.screen = Game.openScreen(Game.screen, null, 38);
			break;
		}
		}
		return true;
	}
	
	/**
	 * Command 50 has no body; every other command carries cacheKey as a short.
	 */
	public void write(final int command, final DataOutputStream dataOutputStream) throws Exception {
		if (command == 50) {
			return;
		}
		dataOutputStream.writeShort(this.cacheKey);
	}
	
	public void read(final int command, final DataInputStream dataInputStream) throws Exception {
		switch (command) {
		// Count bytes are read as unsigned 0..255; a -1 at end of stream makes the loop run zero
		// times.
		case 26: {
			final int read = dataInputStream.read();
			if (this.members == null) {
				this.members = new Vector();
			} else {
				this.members.removeAllElements();
			}
			for (int i = 0; i < read; ++i) {
				final Skill skill;
				(skill = new Skill()).readState(command, dataInputStream);
				this.members.addElement(skill);
			}
			break;
		}
		// Appends to entries without clearing it, so entries must already exist from buildEntries.
		// The status is then recomputed.
		case 41: {
			for (int read = dataInputStream.read(), i = 0; i < read; ++i) {
				Quest quest = new Quest();
				final byte questType = dataInputStream.readByte();
				quest.read(questType, dataInputStream);
				// Quests in any status other than 0 or 6 are replaced by the equal instance
				// already in Game.quests, so this entry and the list share state.
				if (quest.status != 0 && quest.status != 6) {
					quest = (Quest)Game.quests.elementAt(Game.quests.indexOf(quest));
				}
				this.entries.addElement(new Object[] { new Byte((byte)0), quest });
			}
			this.updateStatus();
			return;
		}
		// Clears members, which must be non-null; refresh creates it before requesting. Each title
		// row is set to status 18.
		case 34: {
			final int read = dataInputStream.read();
			this.members.removeAllElements();
			for (int i = 0; i < read; ++i) {
				final Quest quest = new Quest();
				quest.questId = dataInputStream.readShort();
				quest.name = Game.readString(dataInputStream);
				quest.title = Game.readString(dataInputStream);
				this.members.addElement(quest);
				quest.status = 18;
				quest.textPanel.replaceText(quest.title);
			}
			break;
		}
		// Each record holds an int id, a string name, a byte icon, a byte mode and an int level. A
		// negative icon index marks the item as kind 23.
		case 50: {
			this.members.removeAllElements();
			for (int read = dataInputStream.read(), i = 0; i < read; ++i) {
				final int itemId = dataInputStream.readInt();
				final String itemName = Game.readString(dataInputStream);
				final byte iconIndex = dataInputStream.readByte();
				final byte mode = dataInputStream.readByte();
				final int level = dataInputStream.readInt();
				final CardEntry cardEntry = new CardEntry();
				cardEntry.mode = mode;
				(cardEntry.item = new GameItem()).itemId = itemId;
				cardEntry.item.name = itemName;
				cardEntry.item.iconIndex = iconIndex;
				cardEntry.item.level = level;
				if (cardEntry.item.iconIndex < 0) {
					cardEntry.item.kind = 23;
				}
				this.members.addElement(cardEntry);
			}
			break;
		}
		case 54: {
			final int read = dataInputStream.read();
			if (this.members == null) {
				this.members = new Vector();
			} else {
				this.members.removeAllElements();
			}
			for (int i = 0; i < read; ++i) {
				final Proposal proposal;
				(proposal = new Proposal()).readFrom(dataInputStream);
				this.members.addElement(proposal);
			}
			break;
		}
		// Appends without clearing. Item kind 17 gets mode 1 and every other kind gets 99. Record:
		// int id, string, byte icon, short kind, short count.
		case 52: {
			for (int read = dataInputStream.read(), i = 0; i < read; ++i) {
				final int itemId = dataInputStream.readInt();
				final String itemName = Game.readString(dataInputStream);
				final byte iconIndex = dataInputStream.readByte();
				final short itemKind = dataInputStream.readShort();
				final short count = dataInputStream.readShort();
				final CardEntry cardEntry = new CardEntry();
				cardEntry.mode = (byte)((itemKind == 17) ? 1 : 99);
				cardEntry.item = new GameItem();
				cardEntry.item.itemId = itemId;
				cardEntry.item.name = itemName;
				cardEntry.item.iconIndex = iconIndex;
				cardEntry.item.kind = itemKind;
				cardEntry.item.count = count;
				this.members.addElement(cardEntry);
			}
			break;
		}
		// Each row becomes Object[]{String, Short, Short}, in the same order as the stream.
		case 53: {
			for (int read = dataInputStream.read(), i = 0; i < read; ++i) {
				this.members.addElement(new Object[] { Game.readString(dataInputStream), new Short(dataInputStream.readShort()), new Short(dataInputStream.readShort()) });
			}
			break;
		}
		}
	}
}
