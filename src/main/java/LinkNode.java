/**
 * Doubly linked list node holding one value; unlink joins its two neighbours to each other, so
 * both prev and next must be non-null.
 */
public final class LinkNode {
	public final String toString() {
		return value.toString();
	}
	public Object value;
	public LinkNode prev, next;
	public LinkNode(Object value, LinkNode prev, LinkNode next) {
		this.value = value;
		this.prev = prev;
		this.next = next;
	}
	
	public final void unlink(){
		prev.next = next;
		next.prev = prev;
	}
}
