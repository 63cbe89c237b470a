import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/**
 * Test helper: starts Tribe as its startApp does, with the server address set to the stand-in,
 * and drives it by keys.
 */
public class Play {
	public static Tribe tribe;

	public static void start(String preference) throws Exception {
		launch(preference);
		until(() -> Game.state == 1);
	}

	public static void launch(String preference) throws Exception {
		Emulator.start();
		tribe = new Tribe();
		Settings.preference = preference;
		tribe.display = Display.getDisplay(tribe);
		tribe.t = new Thread(Tribe.game);
		tribe.t.start();
		tribe.display.setCurrent(Tribe.game);
	}

	public static void until(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	// The lines of a text box as one string.
	public static String text(ChatBox box) {
		String s = "";
		for (int i = 0; i < box.lines.size(); i++) {
			s += box.lines.elementAt(i);
		}
		return s;
	}

	// Presses each key in turn and waits until the game has taken it.
	public static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Tribe.game.keyPressed(keys[i]);
			until(() -> Game.keyCode == 0);
			Thread.sleep(100);
		}
	}
}
