/*
 * Runs server.GameServer as a child JVM on the test's classpath with two free ports. A reader
 * thread copies each line of the child's merged output into log. Tests can send console lines,
 * count logged requests by command, and kill the process.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Test helper: the stand-in server as its own process on loopback, its console and its log.
 */
public class StandIn {
	public final int httpPort, socketPort;
	public final Vector log = new Vector();
	private final Process process;
	private final Writer console;

	public StandIn() throws Exception {
		httpPort = freePort();
		socketPort = freePort();
		process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "server.GameServer",
				"" + httpPort, "" + socketPort).redirectErrorStream(true).start();
		// Gone with the test's JVM, whatever the test did.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		console = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						log.addElement(line);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		// Returns once the server has printed a line; its startup line comes only after both
		// listeners have started.
		Play.until(() -> log.size() > 0);
	}

	/**
	 * Port 0 lets the OS choose an unused port, and the socket is closed before the number is
	 * returned.
	 */
	static int freePort() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	public void command(String line) throws Exception {
		console.write(line + "\n");
		console.flush();
	}

	// How many logged requests carry cmd.
	public int count(int cmd) {
		int n = 0;
		for (int i = 0; i < log.size(); i++) {
			// The trailing space stops cmd=1 from also matching lines with cmd=10 or cmd=15.
			if (((String) log.elementAt(i)).contains(" cmd=" + cmd + " ")) {
				n++;
			}
		}
		return n;
	}

	public void stop() {
		process.destroy();
	}
}
