import java.io.DataInputStream;

/**
 * A recipe a crafting trainer teaches (reply 54); equal by id.
 */
public final class Proposal {

	public short id;
	public String name;

	public final void readFrom(DataInputStream in) throws Exception {
		id = in.readShort();
		name = Game.readString(in);
	}

	public final boolean equals(Object obj) {
		return obj instanceof Proposal && ((Proposal) obj).id == id;
	}

	public final String toString() {
		return name;
	}
}
