/*
 * Caches per-player records by id in a 32-entry Cache and keeps the local player's own stats in
 * static fields. getOrCreate hands out an entry and queues its id in Game.pendingRequests while
 * its name is still "?". As a PacketHandler, write sends just the player id, and read parses the
 * reply: id, name, notes, description, vip and rebirth bytes, then a fresh PlayerStats. getStats
 * creates empty stats and sends request 21 once.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 玩家信息
 */
public final class PlayerData implements PacketHandler {

	public int playerId;
	public static MapCell session = new MapCell();
	public String displayName = "?";
	public String notes = "";
	public String description = "";
	public byte vipLevel;
	public byte rebirthCount;
	public static int exp;
	public static int coins = 0;
	public static String playerName = "";
	public static GameItem selectedItem;
	public static GameItem[] equippedItems = new GameItem[4];
	public static int attack;
	public static int defense;
	public static int speed;
	public static int hp;
	public static int mp;
	public static int gold;
	public static int gems;
	public static byte state;
	public static int luck;
	public static String nickname = "";
	public static String guildName = "";
	public static String title = "";
	public static int level;

	public static int saveVersion = 1;

	public PlayerData() {

	}

	public static Cache cache = new Cache(32);

	public static PlayerData getById(int playerId) {
		return (PlayerData) cache.get(new Integer(playerId));
	}

	public static PlayerData getOrCreate(int playerId) {
		PlayerData p = (PlayerData) cache.get(new Integer(playerId));
		// "?" is the placeholder name, so an entry stays requeued on every call until a reply
		// replaces displayName.
		if (p == null || p.displayName.equals("?")) {
			if (p == null)
				p = new PlayerData();
			p.playerId = playerId;
			// Only the key matters here; the value stored is null.
			Game.pendingRequests.put(new Integer(playerId), null);
			cache.put(new Integer(playerId), p);
		}
		return p;
	}

	public static byte sortType;

	public static byte mode;

	public final void write(int cmd, DataOutputStream dos) {
		try {
			dos.writeInt(playerId);
		} catch (Exception e) {

		}
	}

	public PlayerStats stats;

	/**
	 * 获取此player的详细信息（名字之外的信息）
	 */
	public final PlayerStats getStats() {
		if (stats == null) {
			stats = new PlayerStats();
			// Stats are non-null after this, so the request goes out once; read later replaces the
			// object.
			Game.network.sendRequest(this, 21);
		}
		return stats;
	}

	public final void read(int cmd, DataInputStream dis) {
		try {
			int id = dis.readInt();
			displayName = Game.readString(dis);
			// An id of -1 keeps the current playerId and also makes the loop below copy equipment
			// into the static equippedItems.
			if (id != -1)
				playerId = id;
			notes = Game.readString(dis);
			description = Game.readString(dis);
			vipLevel = dis.readByte();

			rebirthCount = dis.readByte();
			// 详细信息
			stats = new PlayerStats();
			stats.classId = dis.readByte();
			// classId is forced to 0 for class 1 under id -1, and for the hero's own id.
			if (id == -1 && stats.classId == 1)
				stats.classId = 0;
			if (Game.hero.playerId == id)
				stats.classId = 0;
			stats.element = dis.readByte();
			GameItem item = null;
			for (int i = 0; i < 4; i++) {
				stats.equipIds[i] = dis.readInt();// 装备
				item = GameItem.getItem(stats.equipIds[i]);
				if (id == -1)
					PlayerData.equippedItems[i] = item;
			}

			stats.grade = dis.readByte();
			stats.attackCount = dis.readShort();
			// Zero counts become 1 so later use never sees zero. A read error is swallowed,
			// leaving fields partly updated.
			if (stats.attackCount == 0)
				stats.attackCount = 1;
			stats.skillPoints = dis.readShort();
			stats.hitCount = dis.readShort();
			if (stats.hitCount == 0)
				stats.hitCount = 1;
			stats.strength = dis.readShort();
			stats.agility = dis.readShort();
			stats.intellect = dis.readShort();
			stats.vitality = dis.readShort();
			stats.spirit = dis.readShort();
			stats.fortune = dis.readShort();
		} catch (Exception e) {

		}
	}
}
