/*
 * A friend-list record that is also the packet handler for three commands: 48 fetches one of the
 * two static lists (type 1 into sentRequests, type 2 into receivedRequests), 49 sends one entry's
 * card fields, and 51 removes an entry. requestList, requestRefresh and requestRemoval queue an
 * entry with the network thread, which calls write to build the request body and later read with
 * the reply. Equality by friendId lets the lists find an entry from any copy with the same id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class FriendEntry implements PacketHandler {

	public CardEntry info;
	public String friendName;
	public int friendId;
	public int slot;
	public int timestamp;
	public static Vector sentRequests = new Vector(16);
	public static Vector receivedRequests = new Vector(16);
	public byte type = 2;
	public byte status;
	public byte state;

	public FriendEntry() {
	}

	/**
	 * Vector.removeElement in read relies on this, so a match on friendId alone is enough.
	 */
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof FriendEntry) {
			if (((FriendEntry) obj).friendId == friendId) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void requestRemoval() {
		Game.network.sendRequest(this, 51);
	}

	public final void requestRefresh() {
		Game.network.sendRequest(this, 49);
	}

	public static void requestList(byte type) {
		FriendEntry entry = new FriendEntry();
		entry.type = type;
		// A type 1 list is requested only while PlayerData.coins is positive, and reading its
		// reply sets coins back to 0. Type 2 is always requested, and any other type sends
		// nothing.
		if (type == 1 && PlayerData.coins > 0
				|| type == 2) {
			Game.network.sendRequest(entry, 48);
		}
	}

	/**
	 * The network thread writes the sequence and command bytes before this body.
	 */
	public final void write(int cmd, DataOutputStream out) throws Exception {
		switch (cmd) {
			case 48: {
				out.writeByte(type);
				break;
			}
			case 49: {
				// info must be set, since its item id and kind are written.
				out.writeInt(slot);
				out.writeInt(info.item.itemId);
				out.writeByte(info.kind);
				out.writeInt(timestamp);
				out.writeByte(state);
				break;
			}
			case 51: {
				out.writeInt(friendId);
				out.writeByte(status);
				break;
			}
			default:
				return;
		}
	}

	public final void read(int cmd, DataInputStream in) throws Exception {
		if (cmd == 48) {
			Vector dest = null;
			if (type == 1) {
				dest = sentRequests;
				PlayerData.coins = 0;
			} else if (type == 2) {
				dest = receivedRequests;
			}
			dest.removeAllElements();
			// The count is one unsigned byte (0 to 255), and each entry then reads its id, name,
			// card, timestamp and state in that order.
			int count = in.read();
			int i = 0;

			while (i < count) {
				FriendEntry entry = new FriendEntry();
				entry.friendId = in.readInt();
				entry.friendName = Game.readString(in);
				entry.info = CardEntry.readFrom(in);
				entry.timestamp = in.readInt();
				entry.state = in.readByte();
				dest.addElement(entry);
				i++;
			}

			return;
		}

		if (cmd == 49) {
			// The reply adds this entry to receivedRequests and clears its timestamp.
			receivedRequests.addElement(this);
			timestamp = 0;
			return;
		}

		if (cmd == 51) {
			// Status 3 removes the entry from receivedRequests, and any other status removes it
			// from sentRequests.
			if (status == 3) {
				receivedRequests.removeElement(this);
			} else {
				sentRequests.removeElement(this);
			}
		}
	}
}
