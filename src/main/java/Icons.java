import javax.microedition.lcdui.Image;

/**
 * A skill on the skill bar, drawn by its icon id.
 */
public final class Icons {

	public byte id;

	// Every icon is the same blank placeholder.
	private static Image blank;

	public Icons(byte id) {
		this.id = id;
	}

	public static Image getImage(byte id) {
		if (blank == null) {
			blank = Image.createImage(15, 15);
		}
		return blank;
	}
}
