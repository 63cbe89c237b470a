/**
 * Frame data of an animation, read from a text resource of whole numbers ('#' starts a comment):
 * the clip count, then x y w h of each clip; the animation count, then for each animation its frame
 * count and for each frame: delay, part count, then x y clip of each part.
 */
public final class Animation {

	// [anim][frame][part]{x, y, clip}
	public short[][][][] frames;
	// [clip]{x, y, w, h}
	public short[][] clips;
	// [anim][frame]
	public byte[][] frameDelays;

	private byte[] data;
	private int pos;

	public Animation(String resource) throws Exception {
		data = Registry.readResource(resource);
		clips = new short[next()][4];
		for (int i = 0; i < clips.length; i++) {
			for (int j = 0; j < 4; j++) {
				clips[i][j] = (short) next();
			}
		}
		frames = new short[next()][][][];
		frameDelays = new byte[frames.length][];
		for (int a = 0; a < frames.length; a++) {
			frames[a] = new short[next()][][];
			frameDelays[a] = new byte[frames[a].length];
			for (int f = 0; f < frames[a].length; f++) {
				frameDelays[a][f] = (byte) next();
				frames[a][f] = new short[next()][3];
				for (int p = 0; p < frames[a][f].length; p++) {
					for (int j = 0; j < 3; j++) {
						frames[a][f][p][j] = (short) next();
					}
				}
			}
		}
		data = null;
	}

	private int next() {
		while (data[pos] != '-' && (data[pos] < '0' || data[pos] > '9')) {
			if (data[pos] == '#') {
				while (data[pos] != '\n') {
					pos++;
				}
			}
			pos++;
		}
		int sign = 1;
		if (data[pos] == '-') {
			sign = -1;
			pos++;
		}
		int value = 0;
		while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
			value = value * 10 + data[pos++] - '0';
		}
		return sign * value;
	}
}
