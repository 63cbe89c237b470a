/**
 * What the game calls on a transport, HTTP or socket.
 */
public interface Protocol {

	// The 8 bytes that open every HTTP body; the socket sends the first one as its handshake.
	public static final byte[] header = new byte[] { 'T', 'R', 'I', 'B', 'E', 0, 0, 1 };

	// One request per command in flight.
	public void sendRequest(PacketHandler handler, int cmd);

	public void enqueue(PacketHandler handler, int cmd);

	public void onTick(int cmd, long time);
}
