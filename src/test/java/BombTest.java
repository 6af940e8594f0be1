/*
 * Plays stage 0-3 in the running MIDlet. The hero is set three cells left of the bomb and holds
 * fire until the bomb is released. The test then waits for the cell under the bomb to open and
 * checks that the cell two to its right opened too.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombTest {

	@Test
	public void shootingTheBombCrumblesTheGroundUnderIt() {
		GameRunner.start();
		GameRunner.toMainMenu();
		// stage 0-3, whose bomb stands over crumbling ground
		GameRunner.continueAt(0, 3);
		GameNode bomb = GameRunner.actor(18);
		int cellX = bomb.pos[0] >> GameScene.pixelCellShift;
		int floor = (bomb.pos[1] >> GameScene.pixelCellShift) + 1;
		assertTrue(GameScene.isBlocked(cellX, floor, -1, -1));

		GameNode hero = GameScene.actors[GameScene.playerActor];
		GameRunner.place(hero, cellX - 3, floor - 1);
		// The bomb's attributes turn null when it is released, which ends the hold.
		GameRunner.holdUntil(GameRunner.FIRE, () -> bomb.attributes == null);
		GameRunner.waitUntil(() -> !GameScene.isBlocked(cellX, floor, -1, -1), 5000);
		assertNull(bomb.attributes);
		assertFalse(GameScene.isBlocked(cellX + 2, floor, -1, -1));
	}
}
