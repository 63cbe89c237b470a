import java.util.Hashtable;

/**
 * An LRU map: each key maps to a PendingRequest holding the value as payload and the key's node in
 * the usage list as handler. The list's newest end is head.next. Null values are allowed.
 */
public final class Cache {

	public int size;
	public int capacity;
	public Hashtable table = new Hashtable();
	public NodeList list = new NodeList();

	// Never evicts.
	public Cache() {
	}

	// Evicts the least recently used key past capacity.
	public Cache(int capacity) {
		this.capacity = capacity;
	}

	public Object get(Object key) {
		PendingRequest entry = (PendingRequest) table.get(key);
		if (entry == null) {
			return null;
		}
		entry.handler.unlink();
		list.appendNode(entry.handler);
		return entry.payload;
	}

	public void put(Object key, Object value) {
		PendingRequest entry = (PendingRequest) table.get(key);
		if (entry != null) {
			entry.payload = value;
			entry.handler.unlink();
			list.appendNode(entry.handler);
			return;
		}
		entry = new PendingRequest();
		entry.payload = value;
		entry.handler = list.append(key);
		table.put(key, entry);
		size++;
		if (capacity > 0 && size > capacity) {
			remove(list.getFirst().value);
		}
	}

	public Object remove(Object key) {
		PendingRequest entry = (PendingRequest) table.remove(key);
		if (entry == null) {
			return null;
		}
		entry.handler.unlink();
		size--;
		return entry.payload;
	}

	public void clear() {
		table.clear();
		list.clear();
		size = 0;
	}

	// Rows of {key, value}, newest first.
	public Object[][] toArray() {
		Object[][] rows = new Object[size][];
		LinkNode node = list.head.next;
		for (int i = 0; i < size; i++, node = node.next) {
			rows[i] = new Object[] { node.value, ((PendingRequest) table.get(node.value)).payload };
		}
		return rows;
	}
}
