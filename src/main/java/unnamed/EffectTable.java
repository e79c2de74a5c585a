/*
 * Holds a fixed catalogue of effect descriptions plus a set of per-instance byte buffers addressed
 * by small integer ids. getEffect builds a fresh EffectData for ids 1 to 12 and gives null for any
 * other id. Each instance gets its 87 zero-filled byte arrays and the indexMap id list from the
 * constructor. getBank turns an id into one of those arrays, so it only gives non-null results
 * once the constructor has run. The class-wide static settings are assigned once, when the class
 * is loaded.
 */
package unnamed;

public final class EffectTable {

	/**
	 * The static fields are shared by every instance and the public ones can be changed from
	 * anywhere; their starting values come from the static initializer below, not from these
	 * declarations.
	 */
	public static int limit;
	static boolean active;
	public static boolean paused;
	static boolean visible;
	static String title;
	static String subtitle;
	public static boolean debug;
	public static boolean locked;
	public static int baseValue;
	/**
	 * Per-instance settings; the constructor gives each of them a fixed starting value, and
	 * nothing in this class reads them again.
	 */
	public String label;
	public byte mode;
	public int count;
	public byte level;
	public byte speed;
	public byte kind;
	public byte variant;
	public boolean[] flags;
	public int[] counts;
	/**
	 * Lists, in declaration order, every id that getBank resolves to an array, so walking this
	 * array and calling getBank on each entry reaches each bank exactly once.
	 */
	public short[] indexMap;

	/**
	 * Each field is one bank, named by the id that getBank maps to it; the declaration order
	 * follows indexMap rather than numeric order.
	 */
	private byte[] bank2;
	private byte[] bank3;
	private byte[] bank4;
	private byte[] bank58;
	private byte[] bank63;
	private byte[] bank65;
	private byte[] bank66;
	private byte[] bank67;
	private byte[] bank68;
	private byte[] bank95;
	private byte[] bank69;
	private byte[] bank84;
	private byte[] bank86;
	private byte[] bank5;
	private byte[] bank30;
	private byte[] bank31;
	private byte[] bank32;
	private byte[] bank33;
	private byte[] bank34;
	private byte[] bank6;
	private byte[] bank7;
	private byte[] bank8;
	private byte[] bank9;
	private byte[] bank10;
	private byte[] bank11;
	private byte[] bank12;
	private byte[] bank13;
	private byte[] bank14;
	private byte[] bank15;
	private byte[] bank16;
	private byte[] bank17;
	private byte[] bank18;
	private byte[] bank19;
	private byte[] bank20;
	private byte[] bank21;
	private byte[] bank22;
	private byte[] bank77;
	private byte[] bank23;
	private byte[] bank80;
	private byte[] bank24;
	private byte[] bank25;
	private byte[] bank26;
	private byte[] bank27;
	private byte[] bank28;
	private byte[] bank29;
	private byte[] bank35;
	private byte[] bank36;
	private byte[] bank37;
	private byte[] bank38;
	private byte[] bank39;
	private byte[] bank40;
	private byte[] bank41;
	private byte[] bank42;
	private byte[] bank43;
	private byte[] bank44;
	private byte[] bank45;
	private byte[] bank46;
	private byte[] bank47;
	private byte[] bank48;
	private byte[] bank49;
	private byte[] bank50;
	private byte[] bank51;
	private byte[] bank52;
	private byte[] bank53;
	private byte[] bank54;
	private byte[] bank55;
	private byte[] bank56;
	private byte[] bank57;
	private byte[] bank60;
	private byte[] bank88;
	private byte[] bank89;
	private byte[] bank90;
	private byte[] bank91;
	private byte[] bank61;
	private byte[] bank62;
	private byte[] bank64;
	private byte[] bank70;
	private byte[] bank71;
	private byte[] bank72;
	private byte[] bank73;
	private byte[] bank74;
	private byte[] bank75;
	private byte[] bank81;
	private byte[] bank82;
	private byte[] bank83;
	private byte[] bank87;
	private byte[] bank93;


	/**
	 * Builds a new EffectData on every call, so a caller can change the object or its int array
	 * without affecting later lookups; ids outside 1 to 12, including 0 and negatives, fall
	 * through to null.
	 */
	public static EffectData getEffect(int id) {
		switch (id) {
			// Cases 1 to 7 differ only in the image name and share the same four numbers and the
			// five-entry timing array.
			case 1: return new EffectData("effect01001.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
			case 2: return new EffectData("effect01002.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
			case 3: return new EffectData("effect01003.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
			case 4: return new EffectData("effect01004.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
			case 5: return new EffectData("effect01005.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
			case 6: return new EffectData("effect01006.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
			case 7: return new EffectData("effect01007.png", 0, 2, 5, new int[]{50, 50, 50, 500, 50});
			case 8: return new EffectData("effect01008.png", 1, 1, 5, new int[]{100, 100, 100, 100, 100});
			case 9: return new EffectData("effect01009.png", 2, 2, 5, new int[]{80, 80, 80, 80, 50});
			// In every case the fourth argument equals the length of the int array passed with it,
			// for example 4 here with four entries and 10 in case 11 with ten.
			case 10: return new EffectData("effect01010.png", 1, 2, 4, new int[]{70, 70, 70, 70});
			case 11: return new EffectData("effect01011.png", 1, 2, 10, new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50});
			// Reuses the image of case 10 with the same three numbers but a different, rising
			// array of 150, 180, 200 and 250.
			case 12: return new EffectData("effect01010.png", 1, 2, 4, new int[]{150, 180, 200, 250});
		}
		// Reached for any id without a case, so callers must check for null before using the
		// result.
		return null;
	}

	// Returns the byte bank registered under the given id, or null if there is none.
	public final byte[] getBank(int id) {
		// The case order mirrors indexMap and the field declarations; ids that never got a bank,
		// such as 1, 59, 76 or 92, reach the default branch.
		switch(id) {
			case 2: return bank2;
			case 3: return bank3;
			case 4: return bank4;
			case 58: return bank58;
			case 63: return bank63;
			case 65: return bank65;
			case 66: return bank66;
			case 67: return bank67;
			case 68: return bank68;
			case 95: return bank95;
			case 69: return bank69;
			case 84: return bank84;
			case 86: return bank86;
			case 5: return bank5;
			case 30: return bank30;
			case 31: return bank31;
			case 32: return bank32;
			case 33: return bank33;
			case 34: return bank34;
			case 6: return bank6;
			case 7: return bank7;
			case 8: return bank8;
			case 9: return bank9;
			case 10: return bank10;
			case 11: return bank11;
			case 12: return bank12;
			case 13: return bank13;
			case 14: return bank14;
			case 15: return bank15;
			case 16: return bank16;
			case 17: return bank17;
			case 18: return bank18;
			case 19: return bank19;
			case 20: return bank20;
			case 21: return bank21;
			case 22: return bank22;
			case 77: return bank77;
			case 23: return bank23;
			case 80: return bank80;
			case 24: return bank24;
			case 25: return bank25;
			case 26: return bank26;
			case 27: return bank27;
			case 28: return bank28;
			case 29: return bank29;
			case 35: return bank35;
			case 36: return bank36;
			case 37: return bank37;
			case 38: return bank38;
			case 39: return bank39;
			case 40: return bank40;
			case 41: return bank41;
			case 42: return bank42;
			case 43: return bank43;
			case 44: return bank44;
			case 45: return bank45;
			case 46: return bank46;
			case 47: return bank47;
			case 48: return bank48;
			case 49: return bank49;
			case 50: return bank50;
			case 51: return bank51;
			case 52: return bank52;
			case 53: return bank53;
			case 54: return bank54;
			case 55: return bank55;
			case 56: return bank56;
			case 57: return bank57;
			case 60: return bank60;
			case 88: return bank88;
			case 89: return bank89;
			case 90: return bank90;
			case 91: return bank91;
			case 61: return bank61;
			case 62: return bank62;
			case 64: return bank64;
			case 70: return bank70;
			case 71: return bank71;
			case 72: return bank72;
			case 73: return bank73;
			case 74: return bank74;
			case 75: return bank75;
			case 81: return bank81;
			case 82: return bank82;
			case 83: return bank83;
			case 87: return bank87;
			case 93: return bank93;
			// Null here means the id is unknown, not that a known bank is empty; a known id only
			// gives null if its field has been set to null.
			default: return null;
		}
	}

    static {
		// Runs once when the class is first initialized, before any instance exists; these values
		// are the only starting state for the static fields, and later writes to the public ones
		// apply to all instances.
		EffectTable.locked = false;
		EffectTable.limit = 70000;
		EffectTable.active = true;
		EffectTable.paused = false;
		EffectTable.visible = true;
		EffectTable.title = null;
		EffectTable.subtitle = null;
		EffectTable.debug = false;
		EffectTable.baseValue = 90;
	}

	/**
	 * Sets up a complete instance: the scalar fields, two zeroed tracking arrays, the id list and
	 * one byte bank per id, so getBank returns a non-null array for every indexMap entry
	 * afterwards.
	 */
	public EffectTable() {
		label = "";
		mode = 0;
		count = 61;
		level = 7;
		speed = 9;
		kind = 4;
		variant = 4;
		// Java fills new arrays with defaults, so all 60 flags start false and all 6 counts start
		// at 0.
		flags = new boolean[60];
		counts = new int[6];
		// This literal must stay in step with the switch in getBank and the bank allocations
		// below; an id added here without a matching case would give null from getBank.
		indexMap = new short[]{2, 3, 4, 58, 63, 65, 66, 67, 68, 95, 69, 84, 86, 5, 30, 31, 32, 33, 34, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 77, 23, 80, 24, 25, 26, 27, 28, 29, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 60, 88, 89, 90, 91, 61, 62, 64, 70, 71, 72, 73, 74, 75, 81, 82, 83, 87, 93};
		// Every bank is allocated zero-filled at a fixed length, from 1 up to 46 bytes; any write
		// past that length throws ArrayIndexOutOfBoundsException.
		bank2 = new byte[46];
		bank3 = new byte[18];
		bank4 = new byte[33];
		bank58 = new byte[5];
		bank63 = new byte[5];
		bank65 = new byte[6];
		bank66 = new byte[5];
		bank67 = new byte[10];
		bank68 = new byte[5];
		bank95 = new byte[1];
		bank69 = new byte[6];
		bank84 = new byte[18];
		bank86 = new byte[15];
		bank5 = new byte[8];
		bank30 = new byte[5];
		bank31 = new byte[8];
		bank32 = new byte[7];
		bank33 = new byte[7];
		bank34 = new byte[8];
		bank6 = new byte[11];
		bank7 = new byte[17];
		bank8 = new byte[9];
		bank9 = new byte[15];
		bank10 = new byte[18];
		bank11 = new byte[11];
		bank12 = new byte[15];
		bank13 = new byte[10];
		bank14 = new byte[13];
		bank15 = new byte[9];
		bank16 = new byte[7];
		bank17 = new byte[15];
		bank18 = new byte[8];
		bank19 = new byte[14];
		bank20 = new byte[17];
		bank21 = new byte[11];
		bank22 = new byte[8];
		bank77 = new byte[12];
		bank23 = new byte[7];
		bank80 = new byte[8];
		bank24 = new byte[25];
		bank25 = new byte[24];
		bank26 = new byte[25];
		bank27 = new byte[7];
		bank28 = new byte[13];
		bank29 = new byte[9];
		bank35 = new byte[4];
		bank36 = new byte[7];
		bank37 = new byte[11];
		bank38 = new byte[14];
		bank39 = new byte[5];
		bank40 = new byte[7];
		bank41 = new byte[19];
		bank42 = new byte[12];
		bank43 = new byte[13];
		bank44 = new byte[10];
		bank45 = new byte[16];
		bank46 = new byte[12];
		bank47 = new byte[15];
		bank48 = new byte[11];
		bank49 = new byte[10];
		bank50 = new byte[17];
		bank51 = new byte[12];
		bank52 = new byte[16];
		bank53 = new byte[13];
		bank54 = new byte[4];
		bank55 = new byte[9];
		bank56 = new byte[8];
		bank57 = new byte[8];
		bank60 = new byte[8];
		bank88 = new byte[1];
		bank89 = new byte[15];
		bank90 = new byte[9];
		bank91 = new byte[8];
		bank61 = new byte[6];
		bank62 = new byte[1];
		bank64 = new byte[12];
		bank70 = new byte[12];
		bank71 = new byte[4];
		bank72 = new byte[9];
		bank73 = new byte[3];
		bank74 = new byte[1];
		bank75 = new byte[3];
		bank81 = new byte[16];
		bank82 = new byte[5];
		bank83 = new byte[11];
		bank87 = new byte[8];
		// This is the last of the 87 allocations, one for each indexMap entry, so after
		// construction no bank field is left null.
		bank93 = new byte[1];
	}
}
