import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScene's tile blocking, the crumbling of replacement areas and creatures' moves across cells, on a map of 8 x 2 cells. */
public class TilesTest {
	/**
	 * The low byte is the tile number, 0x80 marks a blocking cell, and a replacement tile sits
	 * from bit 8 up (PLAIN << 8).
	 */
	private static final int BLOCKED = 0x80, PLAIN = 1, WALL = 2;

	@BeforeClass
	public static void map() throws Exception {
		// tile 1 plain (type 0), tile 2 a wall (type 8)
		GameScene.tileset = new SpriteSheet(new ByteArrayInputStream(new byte[] { 0, 0, 0, 0, 0, 1, 7, 2, 0, 8 }));
		GameScene.mapWidth = 8;
		GameScene.mapHeight = 2;
		// There are 8 * 2 cells, row by row, so cell (x, y) is at index y * 8 + x.
		GameScene.tileMap = new short[16];
	}

	@Test
	public void blockingCellsAndWalls() {
		GameScene.tileMap[0] = BLOCKED | PLAIN;
		GameScene.tileMap[1] = PLAIN;
		GameScene.tileMap[2] = WALL;
		// A cell spans 256 position units, so (128, 128) is the centre of cell (0, 0) and 384 is
		// the centre of column 1.
		assertTrue(GameScene.isBlocked(0, 0, 128, 128));
		assertFalse(GameScene.isBlocked(1, 0, 384, 128));
		// outside the map
		assertTrue(GameScene.isBlocked(-1, 0, -128, 128));
		// Column 8 lies past the right edge and row 2 below the bottom.
		assertTrue(GameScene.isBlocked(8, 1, 2176, 384));
		assertTrue(GameScene.isBlocked(3, 2, 896, 640));
		// a wall blocks only past half of its cell, and never without a position
		assertFalse(GameScene.isBlocked(2, 0, 512 + 128, 128));
		assertTrue(GameScene.isBlocked(2, 0, 512 + 129, 128));
		assertFalse(GameScene.isBlocked(2, 0, -1, 128));
	}

	@Test
	public void aCrumbleReplacesItsWholeAreaAndNothingElse() {
		GameScene.actors = new GameNode[58];
		ParticleEffect effects = new ParticleEffect();
		effects.typeTable = ParticleEffect.typeTables[0];
		effects.setCapacity(64);
		GameScene.actors[GameScene.effectSlot] = effects;
		// The Random is seeded so that every run gives the same result.
		Main.random = new Random(1);
		// row 1: ground whose cells 3 to 5 leave tile 1 (the area, as loadLevel stores it)
		for (int x = 0; x < 8; x++) {
			GameScene.tileMap[8 + x] = (short) (BLOCKED | WALL | (x >= 3 && x <= 5 ? PLAIN << 8 : 0));
		}
		GameScene.crumbleTile(1, 1);
		// Cell (1, 1) has no replacement tile, so crumbling it leaves it blocked.
		assertTrue(GameScene.isBlocked(1, 1, -1, -1));
		GameScene.crumbleTile(4, 1);
		short ground = BLOCKED | WALL;
		// Crumbling (4, 1) replaces cells 3 to 5, the whole area, with plain unblocked tiles and
		// leaves the other ground untouched.
		assertArrayEquals(new short[] { ground, ground, ground, PLAIN, PLAIN, PLAIN, ground, ground },
				Arrays.copyOfRange(GameScene.tileMap, 8, 16));
		assertFalse(GameScene.isBlocked(3, 1, -1, -1));
	}

	/** A creature's move from (x0, y0) to (x1, y1) against the map, with no bounce threshold; its end point. */
	private static int[] move(int x0, int y0, int x1, int y1) throws Exception {
		Creature creature = new Creature();
		creature.attributes = new int[40];
		creature.attributes[0] = 2;
		creature.basePos = new int[] { x0, y0 };
		creature.pos = new int[] { x1, y1 };
		creature.velocity[1] = y1 - y0;
		Method move = Creature.class.getDeclaredMethod("moveWithCollision", int.class, int.class);
		move.setAccessible(true);
		move.invoke(creature, 256, 0);
		return creature.pos;
	}

	@Test
	public void aDiagonalMoveIsStoppedAtTheBorderItReachesFirst() throws Exception {
		// down and right from cell (5, 0) to (6, 1)
		Arrays.fill(GameScene.tileMap, (short) PLAIN);
		GameScene.tileMap[8 + 5] = BLOCKED | PLAIN;
		// near the bottom of the cell it meets the floor (5, 1) first and stays above it
		assertArrayEquals(new int[] { 6 * 256 + 44, 255 }, move(5 * 256 + 100, 250, 6 * 256 + 44, 256 + 14));
		// near its right side a wall (6, 0) stops it 5 px short, and it goes on down
		GameScene.tileMap[8 + 5] = PLAIN;
		GameScene.tileMap[6] = BLOCKED | PLAIN;
		// The wall at (6, 0) begins at x 1536; x stops at 1456, 80 units short, while y still
		// reaches 300.
		assertArrayEquals(new int[] { 6 * 256 - 80, 300 }, move(5 * 256 + 250, 100, 6 * 256 + 14, 300));
	}
}
