/*
 * Stand-in for the game server (not the real one): a plain Java SE 8 server for development that
 * speaks the client's protocol over HTTP (POST /tribe/GameComm) and the socket, with one world (one
 * hero) read from world.txt and shared by both. Console (stdin): battle [enemyAttack], chat TEXT,
 * escort, team, note TEXT, quit.
 * Usage: java server.GameServer [httpPort=8880] [socketPort=8898] [worldFile=/server/world.txt]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class GameServer {
	static final Object W = new Object(); // world lock: requests, console lines and battle ticks
	static PrintStream out;
	static Map<String, List<String[]>> recs = new HashMap<>();
	static Map<String, String> hero = new HashMap<>();
	static Map<Integer, Integer> inv = new LinkedHashMap<>();
	static Map<Integer, Item> items = new HashMap<>();
	static Map<Integer, String[]> players = new HashMap<>();
	static Map<Integer, String> friends = new LinkedHashMap<>(), pending = new LinkedHashMap<>(), blocked = new LinkedHashMap<>();
	static List<Quest> quests = new ArrayList<>();
	static List<int[]> sent = new ArrayList<>(), received = new ArrayList<>(); // {friend, item, count, time, state}
	static List<Integer> learned = new ArrayList<>();
	static List<byte[]> pend = new ArrayList<>(), httpQueue = new ArrayList<>(); // pushes: cmd + payload
	static List<DataOutputStream> sockets = new ArrayList<>();
	static boolean httpSeen;
	static List<Unit> units = new ArrayList<>(); // the battle: hero first; empty when none
	static Timer timer;
	static int chatTurn;

	static class Item { int id, kind, icon; String name, params = ""; }
	static class Quest { int id, npc, status; String name, title, goal; List<int[]> needs = new ArrayList<>(); List<String[]> rewards = new ArrayList<>(); }
	static class Unit { int uid, team, hp, maxHp, mp, maxMp, def, atk, icon; String name; }

	/** A reply or push: the command byte, then the payload, written with B, S, I, U as in the spec. */
	static class Out extends ByteArrayOutputStream {
		Out(int cmd) { write(cmd); }
		Out B(int v) { write(v); return this; }
		Out S(int v) { return B(v >> 8).B(v); }
		Out I(int v) { return S(v >> 16).S(v); }
		Out U(String v) {
			try { new DataOutputStream(this).writeUTF(v); } catch (IOException e) { throw new UncheckedIOException(e); }
			return this;
		}
	}

	/** Request payloads: B byte, S short, I int, U string; 82 adds L S I when its int is > 0. */
	static Map<Integer, String> LAYOUT = new HashMap<>();
	static {
		for (String e : ("0: 1: 5:BB 6: 10:I 15:IU 16:I 17:IB 21:I 26:S 30:I 33:II 34:S 35:S 38:U 41:S 42:BS 43:I 45:I 48:B"
				+ " 49:IIBIB 50: 51:IB 52:S 53:S 54:S 67:II 72: 73: 78:I 80:I 82:I 84:II 89: 99:I 102:I").split(" "))
			LAYOUT.put(i(e.split(":")[0]), e.substring(e.indexOf(':') + 1));
	}

	static Object[] parse(int cmd, DataInputStream in) throws IOException {
		String l = LAYOUT.get(cmd);
		if (l == null) return null;
		List<Object> a = new ArrayList<>();
		for (char c : l.toCharArray())
			a.add(c == 'B' ? (Object) (int) in.readByte() : c == 'S' ? (Object) (int) in.readShort() : c == 'I' ? (Object) in.readInt() : in.readUTF());
		if (cmd == 82 && n(a.get(0)) > 0) { a.add(in.readLong()); a.add((int) in.readShort()); a.add(in.readInt()); }
		return a.toArray();
	}


	static int i(String s) { return Integer.parseInt(s.trim()); }
	static int n(Object o) { return ((Number) o).intValue(); }
	static int[] ints(String s) {
		String[] p = s.trim().isEmpty() ? new String[0] : s.split(",");
		int[] v = new int[p.length];
		for (int k = 0; k < p.length; k++) v[k] = i(p[k]);
		return v;
	}
	static List<String[]> R(String tag) { return recs.getOrDefault(tag, Collections.<String[]>emptyList()); }
	static List<String[]> R(String tag, int key) {
		List<String[]> l = new ArrayList<>();
		for (String[] f : R(tag)) if (i(f[1]) == key) l.add(f);
		return l;
	}
	static String name(String tag, int id) { for (String[] f : R(tag)) if (i(f[2]) == id) return f[3]; return tag + id; }
	static int hi(String k) { return i(hero.get(k)); }
	static String hs(String k) { return hero.getOrDefault(k, ""); }
	static void hset(String k, int v) { hero.put(k, "" + v); }
	static int count(int id) { return inv.getOrDefault(id, 0); }
	static int[] nearby() { return ints(R("NEARBY").isEmpty() ? "" : R("NEARBY").get(0)[1]); }
	static Item item(int id) {
		Item it = items.get(id);
		if (it == null) { it = new Item(); it.id = id; it.name = "物品" + id; }
		return it;
	}
	static int param0(Item it) { return it.params.isEmpty() ? 0 : it.params.charAt(0); }
	static String pname(int id) {
		if (players.containsKey(id)) return players.get(id)[2];
		for (Map<Integer, String> m : Arrays.asList(friends, pending, blocked)) if (m.containsKey(id)) return m.get(id);
		return "玩家" + id;
	}
	static String text(String key, Object arg) {
		for (String[] f : R("NOTE")) if (f[1].equals(key)) return f[2].replace("{0}", "" + arg);
		return key + " " + arg;
	}
	static Quest quest(int id) { for (Quest q : quests) if (q.id == id) return q; return null; }

	static void load(Reader r) throws IOException {
		BufferedReader br = new BufferedReader(r);
		for (String line; (line = br.readLine()) != null; ) {
			line = line.replace("\uFEFF", "").trim();
			if (!line.isEmpty() && !line.startsWith("#")) recs.computeIfAbsent(line.split("\\|")[0], k -> new ArrayList<>()).add(line.split("\\|", -1));
		}
		for (String[] f : R("HERO")) hero.put(f[1], f[2]);
		for (String[] f : R("ITEM")) {
			Item it = new Item();
			it.id = i(f[1]); it.kind = i(f[2]); it.name = f[3]; it.icon = i(f[4]);
			if (f[5].startsWith("text:")) it.params = f[5].substring(5);
			else for (int v : ints(f[5])) it.params += (char) v;
			items.put(it.id, it);
		}
		for (String[] f : R("INV")) inv.put(i(f[1]), i(f[2]));
		for (String[] f : R("PLAYER")) players.put(i(f[1]), f);
		for (String[] f : R("FRIEND")) friends.put(i(f[1]), f[2]);
		for (String[] f : R("PENDING")) pending.put(i(f[1]), f[2]);
		for (String[] f : R("BLOCKED")) blocked.put(i(f[1]), f[2]);
		for (String[] f : R("LEARNED")) learned.add(i(f[1]));
		for (String[] f : R("PARCEL")) (i(f[1]) == 1 ? sent : received).add(ints(f[2] + "," + f[3] + "," + f[4] + "," + f[5] + "," + f[6]));
		for (String[] f : R("QUEST")) {
			Quest q = new Quest();
			q.id = i(f[1]); q.npc = i(f[2]); q.status = i(f[3]); q.name = f[4]; q.title = f[5]; q.goal = f[6];
			for (String s : f[7].split(",")) if (!s.isEmpty()) q.needs.add(ints(s.replace(':', ',')));
			for (String s : f[8].split(",")) if (!s.isEmpty()) q.rewards.add(s.split(":", 4));
			quests.add(q);
		}
	}


	static void player(Out o, int id, int writtenId) {
		String[] f = players.get(id);
		if (f == null) f = new String[]{"", "", pname(id), "", "", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"};
		int[] v = ints(f[5]); // 4 B, 4 I (equipped), B grade, 9 S
		o.I(writtenId).U(f[2]).U(f[3]).U(f[4]);
		for (int k = 0; k < 18; k++) {
			if (k >= 4 && k < 8) o.I(v[k]); else if (k <= 8) o.B(v[k]); else o.S(v[k]);
		}
	}

	static void quest(Out o, Quest q) {
		o.B(q.status).S(q.id).U(q.name).U(q.title).U(q.goal);
		if (q.status == 1 || q.status == 2) {
			o.B(q.needs.size());
			for (int[] nd : q.needs) // once handed in (status 2) it holds what it needs
				o.S(nd[0]).U(item(nd[0]).name).B(q.status == 2 ? nd[1] : Math.min(127, count(nd[0]))).B(nd[1]);
		}
		if (Arrays.asList(4, 5, 6, 8, 10).contains(q.status)) return;
		o.B(q.rewards.size());
		for (String[] r : q.rewards) {
			int type = i(r[0]), id = i(r[1]);
			o.S(id).U(r.length > 3 ? r[3] : type == 1 ? item(id).name : type == 3 ? "金币" : type == 4 ? "经验" : type == 7 ? "荣誉" : "声望").B(type).B(i(r[2]));
		}
	}

	static void names(Out o, Map<Integer, String> m) {
		o.B(m.size());
		for (Map.Entry<Integer, String> e : m.entrySet()) o.I(e.getKey()).U(e.getValue());
	}

	static void bytes(Out o, int[] v) { o.B(v.length); for (int x : v) o.B(x); }

	static Out login() {
		Out o = new Out(1).I(hi("id"));
		player(o, hi("id"), -1);
		for (String k : "hp maxHp mp maxMp stamina level power defense accuracy evasion speed".split(" ")) o.I(hi(k));
		o.B(hi("profession"));
		for (String k : "exp coins gold gems".split(" ")) o.I(hi(k));
		o.B(hi("state")).U(hs("nickname")).U(hs("guild")).U(hs("title")).I(hi("location")).I(hi("position"));
		o.B(hi("playerRank")).B(hi("tribeRank")).B(hi("flags"));
		bytes(o, ints(hs("skillBar")));
		for (int s = 1; s <= 5; s++) bytes(o, ints(hs("slot" + s)));
		o.B(inv.size());
		for (Map.Entry<Integer, Integer> e : inv.entrySet()) o.I(e.getKey()).S(e.getValue());
		List<Quest> log = new ArrayList<>();
		for (Quest q : quests) if (q.status == 1 || q.status == 2) log.add(q);
		o.B(log.size());
		for (Quest q : log) quest(o, q);
		o.B(learned.size());
		for (int id : learned) o.S(id).U(name("RECIPE", id));
		names(o, friends); names(o, pending); names(o, blocked);
		o.B(nearby().length);
		for (int id : nearby()) o.I(id);
		return o;
	}


	static void push(Out o) { pend.add(o.toByteArray()); }
	static void note(String key, Object arg) { push(new Out(-1).U(text(key, arg))); }
	static void give(int id, int delta) {
		int c = count(id) + delta;
		if (c > 0) inv.put(id, c); else inv.remove(id);
		push(new Out(-7).I(id).S(delta));
	}
	static void setFlags(int f) { hset("flags", f); push(new Out(-3).B(f)); }
	static void log(String s) { out.println(s); out.flush(); }

	/** Queues the new pushes for HTTP and writes them to every socket (under W). */
	static void flush() {
		if (httpSeen) { httpQueue.addAll(pend); while (httpQueue.size() > 500) httpQueue.remove(0); }
		for (Iterator<DataOutputStream> it = sockets.iterator(); it.hasNext(); ) {
			DataOutputStream s = it.next();
			try {
				synchronized (s) { for (byte[] p : pend) { s.writeByte(-1); s.writeShort(p.length); s.write(p); } s.flush(); }
			} catch (IOException e) { it.remove(); }
		}
		pend.clear();
	}


	/** One parsed request; null is the empty answer, an Out with no payload the cmd-only one. */
	@SuppressWarnings("fallthrough")
	static Out handle(int cmd, Object[] a) {
		Out o = new Out(cmd);
		int x = a.length > 0 && a[0] instanceof Number ? n(a[0]) : 0;
		switch (cmd) {
			case 1: return login();
			case 5: skill(x, n(a[1])); return null;
			case 10: case 30: return o.U(text("" + cmd, pname(x)));
			case 67: case 84: return o.U(text(cmd + "." + x, ""));
			case 15: {
				int id = x == 0 ? hi("id") : x;
				push(new Out(-2).I(id).U(pname(id)).U((String) a[1]));
				return null;
			}
			case 16: case 52: case 50: {
				List<String[]> l = cmd == 16 ? R("SHOP", x) : cmd == 52 ? R("GOODS", x) : R("STORAGE");
				o.B(l.size());
				for (String[] f : l) {
					Item it = item(i(f[cmd == 50 ? 1 : 2]));
					o.I(it.id).U(it.name).B(it.icon);
					if (cmd == 50) o.B(i(f[2])).I(i(f[3])); else o.S(it.kind).S(i(f[3]));
				}
				return o;
			}
			case 17: {
				int act = n(a[1]);
				String name = pname(x);
				if (act != 6) pending.remove(x);
				if (act == 1) { blocked.remove(x); friends.put(x, name); }
				if (act == 5) { friends.remove(x); blocked.put(x, name); }
				if (act == 6) blocked.remove(x);
				return o.U(text("17." + act, name));
			}
			case 21: player(o, x, x); return o;
			case 26: case 34: case 53: case 54: case 99: {
				List<String[]> l = R(cmd == 26 ? "SKILL" : cmd == 34 ? "TQUEST" : cmd == 53 ? "RIDE" : cmd == 54 ? "RECIPE" : "RANK", x);
				o.B(l.size());
				for (String[] f : l) {
					if (cmd == 26) o.B(i(f[2])).U(f[3]).B(i(f[7]));
					if (cmd == 34 || cmd == 54) o.S(i(f[2])).U(f[3]);
					if (cmd == 34) o.U(f[4]);
					if (cmd == 53) o.U(f[2]).S(i(f[3])).S(i(f[4]));
					if (cmd == 99) o.U(f[2]).I(i(f[3]));
				}
				return o;
			}
			case 33: case 38:
				if (cmd == 38 || x <= 2) { hero.put("guild", cmd == 38 ? (String) a[0] : ""); hset("tribeRank", cmd == 38 ? 1 : 0); setFlags(cmd == 38 ? hi("flags") | 8 : hi("flags") & ~8); }
				return o.U(cmd == 38 ? text("38", a[0]) : text("33." + x, ""));
			case 35: case 42: {
				Quest q = quest(cmd == 35 ? x : n(a[1]));
				int from = q == null ? -1 : q.status;
				if (cmd == 35 && from == 1) {
					for (int[] nd : q.needs) if (count(nd[0]) < nd[1]) { note("quest.items", ""); return o; }
					for (int[] nd : q.needs) give(nd[0], -nd[1]);
					q.status = 2;
				} else if (cmd == 42 && x == 0 && (from == 0 || from == 6)) q.status = 1;
				else if (cmd == 42 && x == 1 && from == 2) {
					q.status = 5;
					for (String[] r : q.rewards) {
						int type = i(r[0]), id = i(r[1]);
						if (type == 1) give(id, i(r[2]));
						if (type == 3) hset("gold", hi("gold") + id);
						if (type == 4) hset("exp", hi("exp") + id);
					}
					note("quest.done", q.name);
				} else { note("quest.no", q == null ? "" : q.name); return o; }
				log("[world] quest " + q.id + ": status " + from + " -> " + q.status);
				return o;
			}
			case 41: {
				List<Quest> l = new ArrayList<>();
				for (Quest q : quests) if (q.npc == x && Arrays.asList(0, 6, 1, 2).contains(q.status)) l.add(q);
				o.B(l.size());
				for (Quest q : l) { o.B(43); quest(o, q); }
				return o;
			}
			case 43: {
				Quest q = quest(x);
				if (q == null) { q = new Quest(); q.id = x; q.status = 5; q.name = q.title = q.goal = ""; }
				quest(o, q);
				return o;
			}
			case 45: {
				Item it = item(x);
				o.S(it.kind).I(it.id).S(count(it.id)).U(it.name).B(it.icon);
				o.S(it.params.length() * 2); for (char ch : it.params.toCharArray()) o.S(ch);
				return o;
			}
			case 48: {
				List<int[]> l = x == 1 ? sent : x == 2 ? received : new ArrayList<int[]>();
				o.B(l.size());
				for (int[] p : l) o.I(p[0]).U(pname(p[0])).I(p[1]).S(p[2]).B(item(p[1]).kind).I(p[3]).B(p[4]);
				return o;
			}
			case 49: { // one of the item leaves the hero; the parcel joins the received list (type 2)
				int id = n(a[1]);
				if (count(id) < 1) note("none", item(id).name);
				else { give(id, -1); received.add(new int[]{x, id, 1, n(a[3]), 3}); }
				return o;
			}
			case 51: { // status 3: a received parcel, whose item goes to the hero; else a sent one
				List<int[]> l = n(a[1]) == 3 ? received : sent;
				for (int[] p : l) if (p[0] == x) { l.remove(p); if (l == received) give(p[1], p[2]); break; }
				return o;
			}
			case 72: if (!units.isEmpty()) end(-1); return null;
			case 73: note("73", ""); return null;
			case 78: use(x); return o;
			case 82: if (x <= 0) return o.U(text("82." + x, "")); // else the item's 82: falls through
			case 80: case 102: {
				Item it = item(x);
				if (count(x) < 1) { note("none", it.name); return o; }
				int city = hi("location") / 1000;
				if (cmd == 80) hset("location", city * 1000 + city);
				if (cmd == 82) { hset("location", city * 1000 + n(a[2])); hset("position", n(a[3])); }
				if (cmd == 102) { int gold = i(it.params.replaceAll("\\D+", "")); hset("gold", hi("gold") + gold); note("102", gold); }
				give(x, -1);
				log("[world] used " + it.name + ", location " + hs("location"));
				return o;
			}
			case 89: {
				StringBuilder b = new StringBuilder();
				for (String[] f : R("NOTICE")) b.append(b.length() > 0 ? "\n" : "").append(f[1]);
				return o.U(b.toString());
			}
		}
		return null; // 0 heartbeat, 6 idle poll
	}

	static void use(int id) {
		Item it = item(id);
		int amount = param0(it);
		if (count(id) < 1) { note("none", it.name); return; }
		if (it.kind == 2) hset("hp", Math.min(hi("maxHp"), hi("hp") + amount));
		else if (it.kind == 3) hset("mp", Math.min(hi("maxMp"), hi("mp") + amount));
		else if (it.kind == 20) hset("stamina", hi("stamina") + amount);
		else if (it.kind < 15 || it.kind > 17) { note("78.no", it.name); return; }
		if (!units.isEmpty() && (it.kind == 2 || it.kind == 3)) {
			Unit h = units.get(0);
			h.hp = hi("hp"); h.mp = hi("mp");
			act(11, -1, new int[]{1}, new int[1], new int[]{it.kind == 2 ? h.hp : h.mp}, new int[]{h.mp}, new int[]{it.kind - 1});
		} else note("78", it.name);
		give(id, -1);
		log("[world] used " + it.name + ", hp " + hs("hp") + " mp " + hs("mp"));
	}


	static void act(int kind, int pivot, int[] ids, int[] rates, int[] hp, int[] mp, int[] flags) {
		Out o = new Out(-6);
		bytes(o, ids);
		o.B(kind).B(pivot);
		for (int v : rates) o.B(v);
		for (int v : hp) o.S(v);
		for (int v : mp) o.S(v);
		for (int v : flags) o.B(v);
		push(o);
	}

	/** ids [actor, targets...], pivot 0, rate 32 for a unit at hp 0, each unit's hp and mp. */
	static void act(int kind, List<Unit> us) {
		int k = us.size();
		int[] ids = new int[k], rates = new int[k], hp = new int[k], mp = new int[k];
		for (int j = 0; j < k; j++) { Unit u = us.get(j); ids[j] = u.uid; rates[j] = u.hp <= 0 ? 32 : 0; hp[j] = u.hp; mp[j] = u.mp; }
		act(kind, 0, ids, rates, hp, mp, new int[k]);
	}

	static List<Unit> living() {
		List<Unit> l = new ArrayList<>();
		for (Unit u : units) if (u.team == 3 && u.hp > 0) l.add(u);
		return l;
	}

	static void startBattle(int attack) {
		if (timer != null) timer.cancel();
		units.clear();
		Unit h = new Unit();
		h.uid = h.team = 1; h.name = pname(hi("id")); h.hp = hi("hp"); h.maxHp = hi("maxHp"); h.mp = hi("mp"); h.maxMp = hi("maxMp");
		units.add(h);
		for (String[] f : R("ENEMY")) {
			Unit e = new Unit();
			e.uid = i(f[1]); e.team = 3; e.name = f[2]; e.hp = e.maxHp = i(f[3]); e.mp = e.maxMp = i(f[4]); e.def = i(f[5]); e.icon = i(f[6]); e.atk = attack;
			units.add(e);
		}
		Out o = new Out(-5).B(2).B(1).B(units.size());
		for (Unit u : units) o.B(u.uid).B(u.team).U(u.name).S(u.hp).S(u.maxHp).S(u.mp).S(Math.max(1, u.maxMp)).B(Math.max(0, u.icon));
		push(o);
		timer = new Timer("battle", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				synchronized (W) { enemyTurn(); flush(); }
			}
		}, 3000, 3000);
		log("[console] battle started: " + (units.size() - 1) + " enemies, attack " + attack + ", hero hp " + h.hp + " mp " + h.mp);
	}

	static void enemyTurn() {
		if (units.isEmpty()) return;
		Unit h = units.get(0);
		for (Unit e : living()) {
			h.hp = Math.max(0, h.hp - e.atk);
			act(7, Arrays.asList(e, h));
			log("[battle] " + e.name + " hits the hero for " + e.atk + ", hero hp " + h.hp);
			if (h.hp == 0) { end(-1); return; }
		}
		hset("hp", h.hp);
	}

	static void skill(int target, int sid) {
		List<String[]> sk = sid == 111 ? Collections.singletonList(new String[]{"", "", "111", "普通攻击", "1", "0", "S"}) : R("SKILL");
		String[] s = null;
		for (String[] f : sk) if (i(f[2]) == sid) s = f;
		if (units.isEmpty() || s == null) { note(s == null ? "noskill" : "nobattle", ""); return; }
		Unit h = units.get(0);
		int power = i(s[4]), cost = i(s[5]);
		if (h.mp < cost) { note("mp", s[3]); return; }
		h.mp -= cost;
		int kind = sid == 111 ? 13 : sid == 0 ? 11 : sid;
		List<Unit> us = new ArrayList<>(Collections.singletonList(h)), alive = living();
		if (s[6].equals("H")) { h.hp = Math.min(h.maxHp, h.hp + power); us.add(h); }
		else if (s[6].equals("A")) us.addAll(alive);
		else {
			Unit t = alive.get(0);
			for (Unit u : alive) if (u.uid == target) t = u;
			us.add(t);
		}
		if (!s[6].equals("H")) for (Unit e : us.subList(1, us.size())) e.hp = Math.max(0, e.hp - Math.max(1, hi("power") * power - e.def));
		act(kind, us);
		for (Unit e : us.subList(1, us.size())) if (e.hp == 0) act(-50, 0, new int[]{e.uid}, new int[]{32}, new int[1], new int[1], new int[]{1});
		hset("hp", h.hp); hset("mp", h.mp);
		log("[battle] hero uses " + s[3] + " on " + target + ", enemies left " + living().size() + ", hero mp " + h.mp);
		if (living().isEmpty()) end(-2);
	}

	static void end(int kind) {
		if (timer != null) timer.cancel();
		timer = null;
		Unit h = units.get(0);
		units.clear();
		act(kind, 0, new int[0], new int[0], new int[0], new int[0], new int[0]);
		hset("hp", Math.max(1, h.hp)); hset("mp", h.mp);
		log("[battle] ended: " + (kind == -2 ? "won" : "lost") + ", hero hp " + hs("hp") + " mp " + hs("mp"));
	}

	static void console(String line) {
		String[] p = line.trim().split("\\s+", 2);
		String arg = p.length > 1 ? p[1] : "";
		if (p[0].equals("battle")) startBattle(arg.isEmpty() ? 4 : i(arg));
		else if (p[0].equals("chat")) {
			List<Integer> near = new ArrayList<>();
			for (int id : nearby()) if (id != hi("id")) near.add(id);
			int id = near.isEmpty() ? hi("id") : near.get(chatTurn++ % near.size());
			push(new Out(-2).I(id).U(pname(id)).U(arg));
			log("[console] chat from " + id + " " + pname(id) + ": " + arg);
		} else if (p[0].equals("escort") || p[0].equals("team")) {
			setFlags(hi("flags") ^ (p[0].equals("escort") ? 1 : 2));
			log("[console] flags " + hs("flags") + ": escort " + (hi("flags") & 1) + ", team " + (hi("flags") >> 1 & 1));
		} else if (p[0].equals("note")) { push(new Out(-1).U(arg)); log("[console] note: " + arg); }
		else if (p[0].equals("quit")) { log("[console] quit"); System.exit(0); }
		else if (!p[0].isEmpty()) log("[console] unknown '" + p[0] + "': battle [enemyAttack], chat TEXT, escort, team, note TEXT, quit");
	}


	static Out run(String tr, int seq, int cmd, Object[] a, int bytes) {
		log("[" + tr + "] seq=" + seq + " cmd=" + cmd + " bytes=" + bytes);
		try { return handle(cmd, a); } catch (RuntimeException e) { log("[" + tr + "] cmd=" + cmd + " failed: " + e); return null; }
	}

	static void http(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), resp = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int k; (k = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, k);
		byte[] b = body.toByteArray();
		DataOutputStream r = new DataOutputStream(resp);
		int code = 200;
		if (!ex.getRequestMethod().equals("POST") || b.length < 8 || b[0] != 'T') {
			code = 400;
			log("[http] rejected " + ex.getRequestMethod() + " of " + b.length + " bytes");
		} else synchronized (W) {
			httpSeen = true;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 8, b.length - 8));
			while (in.available() >= 2) {
				int seq = in.readByte(), cmd = in.readByte(), left = in.available();
				Object[] a;
				try { a = parse(cmd, in); } catch (IOException e) { log("[http] seq=" + seq + " cmd=" + cmd + " bad payload (" + e + "), rest dropped"); break; }
				if (a == null) { // the payload's length is unknown: answer it and drop the rest
					log("[http] seq=" + seq + " cmd=" + cmd + " bytes=? unknown command, answered empty; rest of body (" + left + " bytes) dropped");
					r.writeByte(seq); r.writeByte(0);
					break;
				}
				Out o = run("http", seq, cmd, a, left - in.available());
				r.writeByte(seq); r.writeByte(o == null ? 0 : 1);
				if (o != null) r.write(o.toByteArray());
			}
			flush();
			for (byte[] p : httpQueue) { r.writeByte(-1); r.writeByte(1); r.write(p); }
			httpQueue.clear();
		}
		byte[] rb = resp.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, rb.length == 0 ? -1 : rb.length);
		if (rb.length > 0) ex.getResponseBody().write(rb);
		ex.close();
	}

	static void socket(Socket s) {
		DataOutputStream o = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			log("[socket] connected " + s.getRemoteSocketAddress() + ", handshake byte " + in.readByte());
			synchronized (W) { sockets.add(o); }
			while (true) {
				int seq = in.readByte(), len = in.readShort();
				byte[] p = new byte[Math.max(0, len)];
				in.readFully(p);
				synchronized (W) {
					Out rep = null;
					Object[] a = null;
					try { a = len > 0 ? parse(p[0], new DataInputStream(new ByteArrayInputStream(p, 1, len - 1))) : null; } catch (IOException e) { }
					if (a == null) log("[socket] seq=" + seq + " cmd=" + (len > 0 ? p[0] : "none") + " bytes=" + (len - 1) + " unknown or short, answered empty");
					else rep = run("socket", seq, p[0], a, len - 1);
					synchronized (o) {
						byte[] rb = rep == null ? new byte[0] : rep.toByteArray();
						o.writeByte(seq); o.writeShort(rb.length); o.write(rb); o.flush();
					}
					flush();
				}
			}
		} catch (IOException e) {
			log("[socket] closed " + s.getRemoteSocketAddress());
		} finally {
			synchronized (W) { sockets.remove(o); }
			try { s.close(); } catch (IOException e) { }
		}
	}

	public static void main(String[] args) throws Exception {
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		int httpPort = args.length > 0 ? i(args[0]) : 8880, socketPort = args.length > 1 ? i(args[1]) : 8898;
		InputStream wf = args.length > 2 ? new FileInputStream(args[2]) : GameServer.class.getResourceAsStream("/server/world.txt");
		if (wf == null) throw new FileNotFoundException("/server/world.txt on the classpath");
		try (Reader r = new InputStreamReader(wf, StandardCharsets.UTF_8)) { load(r); }
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		HttpServer hs = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		hs.createContext("/tribe/GameComm", GameServer::http);
		hs.start();
		ServerSocket ss = new ServerSocket(socketPort, 50, lo);
		new Thread(() -> {
			try { while (true) { Socket s = ss.accept(); new Thread(() -> socket(s), "client").start(); } } catch (IOException e) { }
		}, "accept").start();
		log("stand-in game server: http://127.0.0.1:" + httpPort + "/tribe/GameComm, socket 127.0.0.1:" + socketPort + ", world " + (args.length > 2 ? args[2] : "/server/world.txt"));
		BufferedReader con = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = con.readLine()) != null; ) {
			synchronized (W) {
				try { console(line); } catch (RuntimeException e) { log("[console] " + e); }
				flush();
			}
		}
	}
}
