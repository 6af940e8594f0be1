import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the level files level<world>-<stage> into the directory given as the argument, in the
 * order GameScene.loadLevel reads them: size, tiles, replacement areas, triggers, actors, npcs,
 * events. Each stage is a 32 x 20 layout below with the hero and the partner at the left, an exit
 * trigger at the right end (it sets switch 1, whose switch event ends the stage) and its own
 * creatures, pickups, nodes and events. Cells are given in tiles; positions are written in world
 * units (pixels << 4) plus the offsets 32 and 48 the reader takes off, actors standing with their
 * feet at the bottom of their row.
 */
public class MakeLevels {
	/**
	 * Map characters and their cells (low 7 bits the tile of T0, 0x80 blocked): empty, ground (tile
	 * 2, type 2), wall (tile 5, type 8), ladder (tile 4, type 4), the ladder's blocked top, crumbling
	 * ground (tile 3).
	 */
	static final String CHARS = ".#WHTC";
	/**
	 * Indexed by the character's position in CHARS, so the two must stay in the same order; a
	 * layout character missing from CHARS makes indexOf return -1 and write throws.
	 */
	static final int[] CELLS = { 0, 0x82, 0x85, 0x04, 0x84, 0x83 };
	/** The tile a crumbled cell leaves: tile 1 (type 0), not blocked. */
	static final int RUBBLE = 1;
	/**
	 * Every row must be as long as row 0, because write takes the width from it. The platform is
	 * row 12 from column 8 (the ladder's blocked top) to column 16, and the ladder runs down
	 * column 8 to the ground rows 18 and 19.
	 */
	static final String[] PLAIN = {
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W..............................W",
		"W.......T########..............W",
		"W.......H......................W",
		"W.......H......................W",
		"W.......H......................W",
		"W.......H......................W",
		"W.......H......................W",
		"################################",
		"################################" };
	/**
	 * Replacing a row of the copy never touches PLAIN, since the rows are immutable strings.
	 */
	static final String[] PIT = PLAIN.clone();
	static {
		// Bombs go over the left end (column 19): crumbleTile's spread then reaches every cell.
		PIT[18] = "###################CCC##########";
	}
	/** The ground row the feet stand on, and the row on the platform. */
	static final int G = 17, P = 11;
	/** Switches: 1 the exit, 2 the stage's switch, 4 the npc trigger. */
	static final int EXIT = 1, SW = 2, ALERT = 4;

	/**
	 * The stage being built. begin replaces all of it, and every helper adds to whatever begin
	 * made last.
	 */
	static String[] map;
	static List<int[]> triggers, actors, npcs, events;

	public static void main(String[] args) throws Exception {
		// FileOutputStream does not create the directory, so it has to exist already.
		String dir = args[0] + "/";
		// One stage a line or two: actor(type, column, feet row[, attributes 5, 3, 4, 6]), node(id,
		// column, attributes 5, 4), dialogs and messages by Text.dialogs row or text id.
		// World 0
		begin(PLAIN); start(0, 0); actor(26, 12, G); actor(14, 17, G, 0x300, 0, SW, 0); message(SW, 60);
		actor(2, 22, G, 0, 0, 0, 4); actor(24, 14, P); node(0, 5, 0, 0); write(dir, 0, 0);
		// begin resets the map and all four lists, so each stage's calls go between its begin and
		// its write, and write comes last.
		begin(PLAIN); actor(22, 10, G); actor(3, 20, G); node(1, 25, 0, 0); write(dir, 0, 1);
		begin(PLAIN); actor(5, 16, G); actor(4, 22, G); actor(25, 14, P); write(dir, 0, 2);
		begin(PIT); actor(23, 10, G); actor(18, 19, G); story(3); write(dir, 0, 3);
		begin(PLAIN); actor(27, 14, P); actor(11, 24, G); write(dir, 0, 4);
		begin(PLAIN); npcTrigger(1, 12); npc(1, 2, 22); npc(1, 3, 25); npc(1, 2, 27); write(dir, 0, 5);
		// G - 1 puts the feet on row 16, one row above the ground row.
		begin(PLAIN); gate(SW); actor(15, 18, G - 1, 0x300, 0, SW, 0); actor(13, 24, G, 2, SW, 0, 0);
		message(SW, 62); story(4); write(dir, 0, 6);
		// World 1
		begin(PLAIN); start(0, 1); actor(25, 10, G); actor(6, 20, G - 2, 0, 0, 0, 3); node(2, 5, 0, 0); write(dir, 1, 0);
		// Row 8 stands it in open air, three rows above the platform's feet row P.
		begin(PLAIN); actor(7, 18, 8); actor(2, 24, G); write(dir, 1, 1);
		begin(PLAIN); actor(28, 14, P); actor(8, 24, G); write(dir, 1, 2);
		begin(PLAIN); actor(14, 15, G, 0x300, 0, SW, 0); actor(12, 22, G, 1, SW, 0, 0); actor(10, 26, G);
		message(SW, 63); story(5); write(dir, 1, 3);
		begin(PLAIN); node(3, 12, 0x100, SW); actor(17, 20, G, 4, SW, 0, 0); actor(16, 25, G); message(SW, 64); write(dir, 1, 4);
		begin(PLAIN); actor(22, 10, G); actor(19, 16, G); actor(5, 23, G); write(dir, 1, 5);
		// Column 19 on row 12 is open air above the crumbling cells' left end.
		begin(PIT); actor(21, 19, 12); actor(2, 26, G); write(dir, 1, 6);
		begin(PLAIN); actor(23, 14, P); actor(4, 20, G); actor(11, 25, G); story(6); write(dir, 1, 7);
		// World 4
		begin(PLAIN); start(0, 2); actor(29, 14, P); actor(2, 18, G); actor(3, 24, G); write(dir, 4, 0);
		begin(PLAIN); actor(24, 14, P); actor(4, 20, G); actor(5, 25, G); write(dir, 4, 1);
		begin(PLAIN); actor(7, 20, 8); actor(6, 29, G - 2, 0, 0, 0, 1); write(dir, 4, 2);
		begin(PLAIN); node(4, 14, 0x100, SW); actor(8, 24, G, 1, SW, 0, 0); message(SW, 65); write(dir, 4, 3);
		begin(PLAIN); npcTrigger(2, 12); npc(2, 3, 22); npc(2, 5, 25); npc(2, 4, 27); write(dir, 4, 4);
		begin(PIT); actor(24, 14, P); actor(18, 19, G); actor(10, 26, G); write(dir, 4, 5);
		begin(PLAIN); gate(SW); actor(15, 18, G - 1, 0x300, 0, SW, 0); actor(13, 24, G, 2, SW, 0, 0);
		message(SW, 62); story(7); write(dir, 4, 6);
		begin(PLAIN); actor(14, 15, G, 0x300, 0, SW, 0); actor(12, 22, G, 1, SW, 0, 0); message(SW, 63); write(dir, 4, 7);
		begin(PLAIN); actor(16, 16, G); actor(19, 20, G); actor(10, 25, G); write(dir, 4, 8);
		begin(PIT); actor(21, 19, 12); actor(2, 26, G); write(dir, 4, 9);
		begin(PLAIN); actor(22, 14, P); actor(11, 24, G); write(dir, 4, 10);
		begin(PLAIN); actor(23, 14, P); actor(2, 16, G); actor(3, 20, G); actor(4, 24, G); actor(8, 27, G); write(dir, 4, 11);
	}

	/** A new stage on the layout: hero and partner at the left, the exit and its event at the right. */
	static void begin(String[] layout) {
		map = layout;
		triggers = new ArrayList<int[]>();
		actors = new ArrayList<int[]>();
		npcs = new ArrayList<int[]>();
		events = new ArrayList<int[]>();
		// Exit trigger: column 28, row 14, 3 x 5 tiles, so rows 14 to 18 cover the feet row G. It
		// presses EXIT. gate edits slots 5 and 6, so this must stay at index 0.
		triggers.add(new int[] { 0, 28, 14, 3, 5, 0x100, 0, EXIT });
		events.add(new int[] { 1, 5, 0, 0, 0, EXIT, 0 });
		// The hero is added first, with the partner one column behind it.
		actor(0, 3, G);
		actor(1, 2, G);
	}

	/** The exit only opens once one of these switches is on. */
	static void gate(int switches) {
		triggers.get(0)[5] = 0x101;
		triggers.get(0)[6] = switches;
	}

	/** A dialog of this kind (0 portrait, 2 story) from Text.dialogs when the stage starts. */
	static void start(int kind, int dialog) {
		events.add(new int[] { 0, 0, kind, dialog, 0, 0, 0 });
	}

	/** Story dialog when the exit is reached, before the next stage loads. */
	static void story(int dialog) {
		events.add(new int[] { 1, 0, 2, dialog, 0, EXIT, 0 });
	}

	/** Text message (text id) when one of the switches comes on. */
	static void message(int switches, int text) {
		events.add(new int[] { 1, 0, 1, text, 0, switches, 0 });
	}

	static void actor(int type, int col, int row) {
		actor(type, col, row, 0, 0, 0, 0);
	}

	/** A creature; mode, switches and press go to attributes 5, 3 and 4, extra to attribute 6. */
	static void actor(int type, int col, int row, int mode, int switches, int press, int extra) {
		// Slot 1 marks a creature (1) against a node (0); both use the nine-int record that write
		// expects.
		actors.add(new int[] { 0, 1, type, col, row, mode, switches, press, extra });
	}

	/** A plain node; with mode 0x100 the hero touching it turns the switches in press on. */
	static void node(int id, int col, int mode, int press) {
		// Nodes always stand on the ground row and watch no switches.
		actors.add(new int[] { 0, 0, id, col, G, mode, 0, press, 0 });
	}

	/** A trigger three tiles wide from col whose npcs (same group) spawn, turning on ALERT. */
	static void npcTrigger(int group, int col) {
		// Same 3 x 5 box and row as the exit, but it presses ALERT, whose message is text 61.
		triggers.add(new int[] { group, col, 14, 3, 5, 0x100, 0, ALERT });
		message(ALERT, 61);
	}

	static void npc(int group, int type, int col) {
		npcs.add(new int[] { group, 1, type, col, G, 0, 0, 0, 0 });
	}

	static void write(String dir, int world, int stage) throws Exception {
		// For example, world 4 stage 10 goes to "level4-10".
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "level" + world + "-" + stage));
		int width = map[0].length();
		// Width and height are single bytes, so layouts larger than 255 cells would wrap.
		out.writeByte(width);
		out.writeByte(map.length);
		// The bounds start outside the map, so the first 'C' sets all four; right stays -1 when
		// there is none.
		int left = width, top = map.length, right = -1, bottom = -1;
		for (int row = 0; row < map.length; row++) {
			for (int col = 0; col < width; col++) {
				char c = map[row].charAt(col);
				out.writeByte(CELLS[CHARS.indexOf(c)]);
				if (c == 'C') {
					left = Math.min(left, col);
					top = Math.min(top, row);
					right = Math.max(right, col);
					bottom = Math.max(bottom, row);
				}
			}
		}
		// One replacement area around the crumbling cells: rubble there, 0 (none) elsewhere.
		if (right < 0) {
			out.writeByte(0);
		} else {
			out.writeByte(1);
			out.writeByte(left);
			out.writeByte(top);
			// For PIT: left 19, top 18, so a 3 x 1 area.
			out.writeByte(right - left + 1);
			out.writeByte(bottom - top + 1);
			for (int row = top; row <= bottom; row++) {
				for (int col = left; col <= right; col++) {
					// Cells inside the box that are not 'C' get 0 and keep their tile.
					out.writeByte(map[row].charAt(col) == 'C' ? RUBBLE : 0);
				}
			}
		}
		out.writeShort(triggers.size());
		for (int[] t : triggers) {
			out.writeByte(t[0]);
			out.writeByte(0);
			out.writeByte(0);
			// Example: the exit's column 28 gives (28 << 8) + 32 = 7200. One tile is 16 px << 4 =
			// 256 units.
			out.writeInt((t[1] << 8) + 32);
			out.writeInt((t[2] << 8) + 48);
			// Sizes carry no reader offset: 3 tiles gives 768.
			out.writeInt(t[3] << 8);
			out.writeInt(t[4] << 8);
			out.writeInt(t[5]);
			out.writeInt(t[6]);
			out.writeInt(t[7]);
		}
		// Actors, then npcs, in the same record format, each list with its own count.
		for (List<int[]> list : List.of(actors, npcs)) {
			out.writeShort(list.size());
			for (int[] a : list) {
				out.writeByte(a[0]);
				out.writeByte(a[1]);
				out.writeByte(a[2]);
				// The extra 128 is half a tile, which centres the actor on its column. Column 3
				// gives 768 + 128 + 32 = 928.
				out.writeInt((a[3] << 8) + 128 + 32);
				// Parsed as ((row + 1) << 8) - 1, the last unit of the row. Row 17 gives 4608 - 1
				// + 48 = 4655, just above the ground on row 18.
				out.writeInt((a[4] + 1 << 8) - 1 + 48);
				out.writeInt(a[5]);
				out.writeInt(a[6]);
				out.writeInt(a[7]);
				// extra is a single byte, 0 to 255.
				out.writeByte(a[8]);
				out.writeByte(0);
				out.writeByte(0);
			}
		}
		out.writeShort(events.size());
		for (int[] e : events) {
			out.writeByte(e[0]);
			out.writeByte(e[1]);
			out.writeShort(e[2]);
			out.writeShort(e[3]);
			out.writeInt(e[4]);
			out.writeInt(e[5]);
			out.writeInt(e[6]);
		}
		out.close();
	}
}
