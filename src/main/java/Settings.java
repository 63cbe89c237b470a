/**
 * App settings read at start.
 */
public final class Settings {

	// The server address: host:port for HTTP, or a socket:// URL.
	public static String preference;
}
