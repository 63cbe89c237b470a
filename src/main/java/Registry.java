import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps and their NPCs. A map resource /map/ID.txt holds the map's name on its first line, then one
 * NPC a line: cacheKey,kind,name.
 */
public final class Registry {

	public static Hashtable guilds = new Hashtable();
	public static String mapName = "";
	public static short mapId;

	public static byte[] loadMapData(short id) {
		return readResource("/map/" + id + ".txt");
	}

	// The whole resource, or null where there is none.
	public static byte[] readResource(String path) {
		try {
			InputStream in = Registry.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				data.write(buf, 0, n);
			}
			in.close();
			return data.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// Returns the map's NPCs and registers them by cacheKey.
	public static Vector parseMap(byte[] data, short id) {
		Vector npcs = new Vector();
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		mapId = id;
		int start = text.indexOf('\n');
		mapName = text.substring(0, start).trim();
		while (start < text.length()) {
			int end = text.indexOf('\n', start + 1);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start + 1, end).trim();
			start = end;
			int a = line.indexOf(','), b = line.indexOf(',', a + 1);
			if (a < 0 || b < 0) {
				continue;
			}
			Guild npc = new Guild();
			npc.cacheKey = Short.parseShort(line.substring(0, a));
			npc.kind = Byte.parseByte(line.substring(a + 1, b));
			npc.name = line.substring(b + 1);
			guilds.put(new Short(npc.cacheKey), npc);
			npcs.addElement(npc);
		}
		return npcs;
	}

	public static void clear() {
		guilds.clear();
	}

	public static Guild getGuild(short key) {
		return (Guild) guilds.get(new Short(key));
	}
}
