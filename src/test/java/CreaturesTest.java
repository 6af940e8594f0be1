import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0-1 with its melee creature (type 3), and creatures of other types loaded beside it. */
public class CreaturesTest {

	@BeforeClass
	public static void stage() {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.continueAt(0, 1);
	}

	@Test
	public void aMeleeHitOnThePartnerKnocksThePartnerBack() {
		Creature creature = (Creature) GameRunner.actor(3);
		Creature hero = (Creature) GameScene.actors[GameScene.playerActor];
		Creature partner = (Creature) GameScene.actors[GameScene.partnerSlot];
		int cellX = creature.pos[0] >> GameScene.pixelCellShift;
		int cellY = creature.pos[1] >> GameScene.pixelCellShift;
		// The hero stands four cells left, and only the partner is put on the creature's cell.
		GameRunner.place(hero, cellX - 4, cellY);
		// attributes[16] is health.
		int health = partner.attributes[16];
		// the partner keeps walking into it, closer than the pair's push leaves them
		GameRunner.waitUntil(() -> {
			GameRunner.place(partner, cellX, cellY);
			return partner.attributes[16] < health;
		}, 10000);
		// Action 5 is the knock-back. The hero, never hit, shows none.
		assertTrue(partner.isAction(5));
		assertFalse(hero.isAction(5));
	}

	@Test
	public void aDyingCreatureIsReleasedOnlyAfterItsDeathAnimation() {
		Creature creature = new Creature();
		creature.loadAnimation(9);
		// takes damage, and has no npc record
		creature.attributes[1] = 8;
		creature.attributes[10] = -1;
		creature.attributes[16] = 10;
		// Damage equal to its health kills it, yet it stays loaded while its death animation runs.
		creature.takeDamage(10);
		assertNotNull(creature.attributes);
		// as a dying creature's ticks run: count, play on, and act again
		for (int tick = 0; tick < 100 && creature.attributes != null; tick++) {
			// Steps as the scene would: count, advance, act. The loop is bounded at 100 ticks.
			creature.attributes[27]++;
			creature.advanceFrame(creature.attributes[26], 1, true);
			creature.performAction();
		}
		// Released means its attributes are null.
		assertNull(creature.attributes);
	}

	@Test
	public void theGaugeTypeLoads() {
		Creature creature = new Creature();
		creature.loadAnimation(36);
		// Type 36 loads and starts in action 0.
		assertTrue(creature.isAction(0));
	}
}
