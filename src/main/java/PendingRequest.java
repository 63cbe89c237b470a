/**
 * Pairs a payload object with a LinkNode handler; it has no logic.
 */
public final class PendingRequest {

	public Object payload;
	public LinkNode handler;

	public PendingRequest() {
	}
}
