/**
 * The game side of a transport: handles pushes and learns when a command is in flight.
 */
public interface NetCallback extends PacketHandler {

	public void setPending(int cmd, boolean pending);
}
