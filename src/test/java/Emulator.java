import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's default device without a window, as its own
 * org.microemu.app.Headless does, so that Font, Image, Canvas and MIDlets work in a test.
 * The trick: Image.createImage("/x.png") reads through MIDletBridge's current MIDlet's class, and
 * outside the launcher there is none, so the emulator's own Launcher (a MIDlet that initParams
 * builds) is made the current one. A MIDlet a test builds (new Tribe()) registers itself in a new
 * MIDletContext of the test's thread (MIDletBridge.registerMIDletAccess) and is current there;
 * getAppProperty answers null (no JAD), so a test sets what it needs itself.
 */
public class Emulator {
	private static boolean started;

	public static synchronized void start() {
		if (started) return;
		started = true;
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent component = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		MIDletBridge.setCurrentMIDlet(common.getLauncher());
	}
}
