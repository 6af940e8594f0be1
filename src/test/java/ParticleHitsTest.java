import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * ParticleEffect's hits on a map of 16 x 4 open cells over a blocked row: the hero in slot 16, the
 * partner in 17 and an enemy (type 2) in 18, each a box of one cell.
 */
public class ParticleHitsTest {
	private static final int HERO = 16, PARTNER = 17, ENEMY = 18, SHOT = 2;
	private ParticleEffect effects;

	private static Creature creature(int slot, int type, int health, int cellX) {
		Creature creature = new Creature();
		creature.attributes = new int[40];
		creature.attributes[0] = type;
		// hit tested (1), takes damage (8); on screen for shots (2: 1)
		creature.attributes[1] = 1 | 8;
		creature.attributes[2] = 1;
		creature.attributes[16] = health;
		// x is the middle of the cell and y the last unit of row 2, so the feet rest on the
		// blocked row 3.
		creature.setPosition((cellX << 8) + 128, 3 * 256 - 1, true);
		creature.clipRect = new int[] { 0, -128, 128, 128 };
		creature.tileX = -1;
		creature.tileY = -1;
		GameScene.actors[slot] = creature;
		return creature;
	}

	@Before
	public void scene() throws Exception {
		// Seeded, so the shots' random parts repeat.
		Main.random = new Random(1);
		GameScene.mapWidth = 16;
		GameScene.mapHeight = 4;
		// 16 x 4 cells stored row by row, so row 3 is cells 48..63.
		GameScene.tileMap = new short[64];
		for (int x = 0; x < 16; x++) {
			GameScene.tileMap[48 + x] = 0x81;
		}
		GameScene.tileset = new SpriteSheet(new ByteArrayInputStream(new byte[] { 0, 0, 0, 0, 0, 1, 7, 1, 0 }));
		GameScene.scrollLimit = 256;
		GameScene.actors = new GameNode[58];
		GameScene.playerActor = HERO;
		GameScene.partnerSlot = PARTNER;
		effects = new ParticleEffect();
		effects.attributes = new int[18];
		effects.typeTable = ParticleEffect.typeTables[0];
		effects.setCapacity(8);
		// a sheet with only the particles' anchors, all 0
		byte[] sheet = new byte[8 + 48];
		sheet[5] = 1;
		sheet[6] = 2;
		sheet[7] = 48;
		effects.animation = new SpriteSheet(new ByteArrayInputStream(sheet));
		GameScene.actors[GameScene.effectSlot] = effects;
		creature(HERO, 0, 200, 2);
		creature(PARTNER, 1, 125, 4);
		creature(ENEMY, 2, 30, 8);
	}

	/** Fires one shot from cell x (in the middle of the creatures' height) to the right, and runs the effect for some ticks. */
	private int[] shoot(int cellX, int owner, int ticks) {
		// y is half a cell above the floor row, within the creatures' height. The owner decides
		// whom the shot spares.
		effects.emit((cellX << 8) + 128, 3 * 256 - 128, 112, 0, 40, SHOT, 0, owner);
		for (int i = 0; i < ticks; i++) {
			effects.tick();
		}
		return effects.particles;
	}

	@Test
	public void theHerosShotPassesThePartnerAndHurtsTheEnemyOnce() {
		int[] shot = shoot(1, HERO, 20);
		// The partner, on the hero's side, keeps its health.
		assertEquals(125, GameScene.actors[PARTNER].attributes[16]);
		// the shot's row damage (2), then the shot ends at the enemy
		assertEquals(28, GameScene.actors[ENEMY].attributes[16]);
		assertEquals(1, GameScene.actors[ENEMY].attributes[34]);
		// A shot[0] of 0 means the particle has ended. shot[2] >> 8 is its cell x, the enemy's
		// cell 8.
		assertEquals(0, shot[0]);
		assertEquals(8, shot[2] >> 8);
	}

	@Test
	public void thePartnersShotPassesTheHero() {
		shoot(1, PARTNER, 20);
		assertEquals(200, GameScene.actors[HERO].attributes[16]);
		assertEquals(28, GameScene.actors[ENEMY].attributes[16]);
	}

	@Test
	public void anEnemysShotHurtsTheHero() {
		shoot(1, ENEMY, 4);
		// Four ticks carry the shot from cell 1 to the hero in cell 2.
		assertEquals(198, GameScene.actors[HERO].attributes[16]);
	}

	@Test
	public void aHandledEnemyIsNotHit() {
		// A handled enemy is skipped, so the shot flies on.
		GameScene.actors[ENEMY].handled = true;
		int[] shot = shoot(7, HERO, 4);
		assertEquals(30, GameScene.actors[ENEMY].attributes[16]);
		assertTrue(shot[0] > 0);
	}

	@Test
	public void aShotEndsInABlockedCell() {
		// Blocks cell 12 of row 2, the shot's row.
		GameScene.tileMap[32 + 12] = 0x81;
		int[] shot = shoot(10, HERO, 8);
		// stopped at the cell's edge, with a splash in the next slot
		assertEquals(0, shot[0]);
		// The shot from cell 10 stops in cell 11, at the blocked cell's edge.
		assertEquals(11, shot[2] >> 8);
		assertTrue(shot[10] > 0);
	}
}
