/*
 * Reads a taught skill's id, name and level from a reply and labels it.
 */
import java.io.DataInputStream;

/**
 * A skill a trainer teaches (reply 26).
 */
public final class Skill {

	public byte id;
	public String name;
	public byte level;

	public final void readState(int cmd, DataInputStream in) throws Exception {
		id = in.readByte();
		name = Game.readString(in);
		level = in.readByte();
	}

	public final String toString() {
		// Forms list rows such as "旋风斩 Lv1".
		return name + " Lv" + level;
	}
}
