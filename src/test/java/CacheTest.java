import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The LRU cache under NetworkThread's queue and PlayerActionList's rows: rows come newest first, a
 * read makes a key the newest, and a bounded cache drops the least recently used key.
 */
public class CacheTest {

	private static String keys(Cache cache) {
		String s = "";
		Object[][] rows = cache.toArray();
		for (int i = 0; i < rows.length; i++) {
			s += rows[i][0] + "=" + rows[i][1] + " ";
		}
		return s;
	}

	@Test
	public void keepsOrderAndEvictsTheOldest() {
		Cache cache = new Cache(3);
		cache.put("a", "1");
		cache.put("b", null);
		cache.put("c", "3");
		assertEquals("c=3 b=null a=1 ", keys(cache));
		assertEquals("1", cache.get("a"));
		cache.put("d", "4");
		// b was used least recently, so it goes.
		assertEquals("d=4 a=1 c=3 ", keys(cache));
		assertEquals(3, cache.size);
		assertEquals("3", cache.remove("c"));
		assertNull(cache.remove("c"));
		cache.put("a", "5");
		assertEquals("a=5 d=4 ", keys(cache));
		cache.clear();
		assertEquals(0, cache.toArray().length);
	}

	@Test
	public void unboundedCacheNeverEvicts() {
		Cache cache = new Cache();
		for (int i = 0; i < 100; i++) {
			cache.put(new Integer(i), null);
		}
		assertEquals(100, cache.size);
		assertEquals(new Integer(0), cache.toArray()[99][0]);
	}
}
