import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A named player row of a list; also sends a friend action (17) for that player.
 */
public final class ListEntry implements PacketHandler {

	public int id;
	public String label;
	public byte action;

	public ListEntry(int id) {
		this.id = id;
	}

	public final void write(int cmd, DataOutputStream out) throws Exception {
		out.writeInt(id);
		out.writeByte(action);
	}

	// The reply is a note; an accepted friend joins the friends list.
	public final void read(int cmd, DataInputStream in) throws Exception {
		if (action == 1) {
			Game.friendNames.put(new Integer(id), label);
		}
		Game.hud.addMessage(Game.readString(in), 0xffff00);
	}
}
