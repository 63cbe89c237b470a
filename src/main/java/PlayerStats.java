/**
 * A player's detailed values.
 */
public final class PlayerStats {

	/**
	 * Plain mutable holder of a player's points, combat values, class bytes and equipped item ids,
	 * read and written directly by other code.
	 */
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int stamina;
	public int level;
	public int power;
	public int defense;
	public int agility;
	public int accuracy;
	public int evasion;
	public int speed;
	public byte profession;
	public byte classId;
	public byte element;
	/**
	 * Four slots, zero until set.
	 */
	public int[] equipIds = new int[4];
	public byte grade;
	public short attackCount;
	public short skillPoints;
	public short hitCount;
	public short strength;
	public short intellect;
	public short vitality;
	public short spirit;
	public short fortune;
}
