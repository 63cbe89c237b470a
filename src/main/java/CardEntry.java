import java.io.DataInputStream;

/**
 * An item card in a list: the item, how many, the trade mode and the card's kind.
 */
public final class CardEntry {

	public GameItem item;
	public int count;
	public byte mode;
	public byte kind;

	public CardEntry() {
	}

	public static CardEntry readFrom(DataInputStream in) throws Exception {
		CardEntry card = new CardEntry();
		card.item = GameItem.getItem(in.readInt());
		card.count = in.readShort();
		card.kind = in.readByte();
		return card;
	}
}
