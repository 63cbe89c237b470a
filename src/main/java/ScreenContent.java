/**
 * What a screen shows: the data its caller handed it, or text; ready once the server's answer is in.
 */
public final class ScreenContent {

	public Object data;
	public ChatBox text;
	public boolean ready = true;
	public int selected;
	// How far the screen's requests have gone.
	public int stage;
}
