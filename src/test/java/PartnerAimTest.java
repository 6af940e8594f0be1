import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PartnerAimTest {

	@Test
	public void theGaugeCentredOnACreatureAimsTheShotsThatKillIt() {
		GameRunner.start();
		GameRunner.toMainMenu();
		// stage 1-1, whose creature comes down to hang above the platform (attributes[33] < 0 once it is there)
		GameRunner.continueAt(1, 1);
		Creature creature = (Creature) GameRunner.actor(7);
		Creature partner = (Creature) GameScene.actors[GameScene.partnerSlot];
		GameRunner.place(GameScene.actors[GameScene.playerActor], 16, 11);
		GameRunner.place(partner, 15, 11);
		GameRunner.waitUntil(() -> partner.onGround && !partner.isAction(4) && creature.attributes[33] < 0, 10000);
		GameRunner.press('#');

		// the gauge is drawn from its top-left corner at the cursor
		SpriteSheet gauge = (SpriteSheet) Game.resourceCache.getObject("A36");
		// The cursor marks the gauge's top-left corner, so half the gauge frame's size, shifted by
		// tileShift into position units, is taken off to centre it on the creature's clip point.
		partner.effectX = creature.pos[0] + creature.clipRect[0] - (gauge.getFrameWidth(1) / 2 << GameScene.tileShift);
		partner.effectY = creature.pos[1] + creature.clipRect[1] - (gauge.getFrameHeight(1) / 2 << GameScene.tileShift);
		int health = creature.attributes[16];
		GameRunner.press(GameRunner.FIRE);
		GameRunner.frames(3);
		assertTrue(creature.attributes[16] < health);
		// A creature that has been killed has its attributes set to null, so fire is held until
		// then.
		GameRunner.holdUntil(GameRunner.FIRE, () -> creature.attributes == null);
		assertNull(creature.attributes);
	}
}
