/*
 * Builds small maps from text rows straight into GameScene's static tile fields and runs a Path
 * search over them, then reads back the route it stores. The find helper sets mapWidth, mapHeight
 * and tileMap before creating the Path, so init and setTarget see the new map. The route helper
 * turns pathX, pathY and pathStep into text for comparison. The tileset set once in tiles() gives
 * the tile types that every map in the class uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Path's routes on small maps: '#' solid, 'H' ladder, 'T' solid ladder top, '.' open. A route
 * reads goal first as "x,y,step" per cell.
 */
public class PathTest {
	@BeforeClass
	public static void tiles() throws Exception {
		// a sheet with no frames and only the tile types: tile 1 plain, tile 2 ladder
		GameScene.tileset = new SpriteSheet(new ByteArrayInputStream(new byte[] { 0, 0, 0, 0, 0, 1, 7, 2, 0, 4 }));
	}

	private static Path find(int mode, int fromX, int fromY, int toX, int toY, String... rows) {
		GameScene.mapWidth = rows[0].length();
		GameScene.mapHeight = rows.length;
		// The map is row-major: cell (x, y) sits at index y * mapWidth + x, so every row must be
		// as long as the first.
		GameScene.tileMap = new short[GameScene.mapWidth * GameScene.mapHeight];
		for (int i = 0; i < GameScene.tileMap.length; i++) {
			// Index i splits into row i / width and column i % width, so with a width of 5, i = 7
			// reads row 1, column 2. A character outside ".#HT" gives index -1 and throws.
			GameScene.tileMap[i] = new short[] { 0, 0x81, 2, 0x82 }[".#HT".indexOf(rows[i / GameScene.mapWidth].charAt(i % GameScene.mapWidth))];
		}
		Path path = new Path();
		path.init(GameScene.mapWidth, GameScene.mapHeight, (byte) mode);
		path.setTarget((short) fromX, (short) fromY, (short) toX, (short) toY);
		return path;
	}

	private static String route(Path path) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < path.pathLength; i++) {
			text.append(path.pathX[i]).append(',').append(path.pathY[i]).append(',').append(path.pathStep[i]).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void walksOffTheEdgeFallsAndFollows() {
		Path path = find(1, 0, 0, 3, 1,
				".....",
				"##...",
				"#####");
		assertEquals("3,1,1 2,1,2 2,0,1 1,0,1 0,0,0", route(path));
		// pathIndex points at the last entry, the start cell (0,0), so the route is walked from
		// the end of the arrays towards the goal.
		assertEquals(4, path.pathIndex);
		// one cell on, the same route is followed rather than searched again
		path.setTarget((short) 1, (short) 0, (short) 3, (short) 1);
		// Moving to (1,0), entry 3, only lowers pathIndex to 3; pathLength stays 5.
		assertEquals("3 of 5", path.pathIndex + " of " + path.pathLength);
	}

	@Test
	public void jumpsAGapAndUpAStep() {
		Path path = find(2, 0, 2, 5, 1,
				".......",
				".......",
				".....##",
				"##.####",
				"#######");
		assertEquals("5,1,6 4,2,1 3,2,4 1,2,1 0,2,0", route(path));
	}

	@Test
	public void climbsALadderUpAndDown() {
		String[] rows = { ".....", "##T##", "..H..", "..H..", "#####" };
		assertEquals("4,0,1 3,0,1 2,0,7 2,3,1 1,3,1 0,3,0", route(find(0, 0, 3, 4, 0, rows)));
		// The reverse trip records step 8 at the ladder cell where the upward trip recorded 7.
		assertEquals("0,3,0 1,3,0 2,3,8 2,0,0 3,0,0 4,0,0", route(find(0, 4, 0, 0, 3, rows)));
	}

	@Test
	public void findsNoRoutePastAWall() {
		Path path = find(0, 0, 1, 4, 1,
				"..#..",
				"..#..",
				"#####");
		// With no route found, the index and the counter both stay at zero.
		assertFalse(path.pathFound);
		assertEquals(0, path.pathIndex);
		assertEquals(0, path.pathCounter);
	}
}
