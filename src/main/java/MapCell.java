/**
 * Holds a map object's grid cell (col, row, level), its pixel position at 16 pixels per cell (col
 * 3 gives pixelX 48), copies of the starting cell in the base, saved and initial fields, and state
 * flags, including the local player's session flags. Equality compares only id. setCell changes
 * the cell and level without touching the pixel coordinates or the saved copies.
 */
public final class MapCell {

	public byte offsetZ;
	public byte offsetY;
	public byte offsetX;
	public byte initialLevel;
	public int pixelX;
	public int pixelY;
	public int anchorX;
	public int anchorY;
	public byte level = 1;
	public byte col;
	public byte row;
	public byte baseCol;
	public byte baseRow;
	public byte savedCol;
	public byte savedRow;
	public byte spanX;
	public boolean open;
	public boolean occupied;
	public boolean visible;
	public boolean locked;
	public boolean walkable;
	public boolean flagged;
	public boolean reserved;
	public boolean dirty;
	public int id;
	// Session flags of the local player, set from the server.
	public boolean onEscort;
	public boolean inTeam;
	public boolean leader;
	public boolean joined;

	public MapCell() {
	}

	public MapCell(int id, byte x, byte y, byte level, byte index) {
		this.id = id;
		this.col = x;
		this.row = y;
		this.level = level;
		this.pixelX = x * 16;
		this.pixelY = y * 16;
		this.anchorX = this.pixelX;
		this.anchorY = this.pixelY;
		this.initialLevel = level;
		this.baseCol = x;
		this.savedCol = x;
		this.baseRow = y;
		this.savedRow = y;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof MapCell) {
			if (((MapCell) obj).id == id) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void setCell(byte x, byte y, byte level) {
		this.col = x;
		this.row = y;
		this.level = level;
	}
}
