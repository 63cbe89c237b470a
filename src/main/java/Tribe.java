/*
 * MIDlet entry point: the constructor builds the Game, and startApp reads server settings from
 * application properties, falling back to a built-in default. The first start also creates the
 * Display and runs the game on its own thread; each start shows the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tribe extends MIDlet {
	public static Game game=null;
	public Display display=null;
	public Thread t=null;
	public static String vendor;
	public Tribe() {		
		game=new Game(this);
	}
	public void destroyApp(boolean unconditional) {
		
	}
	public void pauseApp() {

	}
	public void startApp() {
		getAppProperty("MIDlet-Version");
		Settings.preference=getAppProperty("MIDlet-Info-URL");
		if(Settings.preference==null||Settings.preference.equals(""))
		{
			Settings.preference="203.0.113.1";
		}
		vendor=this.getAppProperty("MIDlet-Vendor");
		
		// The guard keeps a resumed MIDlet from starting a second game thread.
		if(display==null)
		{	display=Display.getDisplay(this);
			t=new Thread(game);
			t.start();
		}
		display.setCurrent(game);
	}	
}
