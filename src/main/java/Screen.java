/**
 * An open screen: its id, what it shows, and the screen it was opened over.
 */
public final class Screen {

	public int id;
	public Screen parent;
	public ScreenContent content = new ScreenContent();
}
