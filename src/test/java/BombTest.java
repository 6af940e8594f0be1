import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombTest {

	@Test
	public void shootingTheBombCrumblesTheGroundUnderIt() {
		GameRunner.start();
		GameRunner.toMainMenu();
		// a save at stage 0-3, whose bomb stands over crumbling ground
		Setup.saveData[0] = 1;
		Setup.saveData[1] = 0;
		Setup.saveData[2] = 3;
		Setup.saveSaveGame();
		GameRunner.choose(0);
		GameRunner.choose(0);
		GameRunner.waitUntil(() -> Game.gameState == 4 && GameScene.state == 0 && GameScene.playerSlot != -1 && !GameScene.loading, 20000);
		GameNode bomb = GameRunner.actor(18);
		int cellX = bomb.pos[0] >> GameScene.pixelCellShift;
		int floor = (bomb.pos[1] >> GameScene.pixelCellShift) + 1;
		assertTrue(GameScene.isBlocked(cellX, floor, -1, -1));

		GameNode hero = GameScene.actors[GameScene.playerActor];
		GameRunner.place(hero, cellX - 3, floor - 1);
		GameRunner.holdUntil(GameRunner.FIRE, () -> bomb.attributes == null);
		GameRunner.waitUntil(() -> !GameScene.isBlocked(cellX, floor, -1, -1), 5000);
		assertNull(bomb.attributes);
		assertFalse(GameScene.isBlocked(cellX + 2, floor, -1, -1));
	}
}
