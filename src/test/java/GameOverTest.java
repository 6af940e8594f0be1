/*
 * Dies twice on stage 0-0 to the type 2 enemy and checks both answers of game-over screen 9. Yes
 * reloads the stage from the save with a new hero at full health, a fresh enemy and form flags
 * cleared. No, picked after the cursor moves down, returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import org.junit.Test;

public class GameOverTest {

	/** The hero, nearly spent, stands before the stage's enemy until its shots end the hero's health. */
	private static void dieByTheEnemy() {
		GameNode hero = GameScene.actors[GameScene.playerActor];
		GameNode enemy = GameRunner.actor(2);
		// Health 4 keeps the wait short: only a few of the enemy's hits are needed to end it.
		hero.attributes[16] = 4;
		GameRunner.place(hero, (enemy.pos[0] >> GameScene.pixelCellShift) + 3, enemy.pos[1] >> GameScene.pixelCellShift);
		GameRunner.waitUntil(() -> ScreenController.currentScreen == 9, 30000);
		GameRunner.waitForMenu();
		assertEquals(0, hero.attributes[16]);
		assertEquals(5, GameScene.state);
	}

	@Test
	public void yesReplaysTheStageFromTheSaveNoGoesToTheMainMenu() {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.newGame();
		GameNode hero = GameScene.actors[GameScene.playerActor];
		// a form won since the save: the replay forgets it
		Creature.stateFlags[1] = true;
		dieByTheEnemy();

		GameRunner.choose(0);
		GameRunner.waitUntil(() -> GameScene.state == 1 && GameScene.transitionTimer == 256, 10000);
		assertEquals("0-0", GameScene.worldIndex + "-" + GameScene.stageInWorld);
		// The replay builds new actors rather than reviving the dead hero.
		assertNotSame(hero, GameScene.actors[GameScene.playerActor]);
		assertEquals(200, GameScene.actors[GameScene.playerActor].attributes[16]);
		assertEquals(30, GameRunner.actor(2).attributes[16]);
		assertFalse(Creature.stateFlags[1]);

		// Closes the replayed stage's opening dialog, as newGame does.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitUntil(() -> GameScene.state == 0 && !GameScene.menuActive, 10000);
		dieByTheEnemy();
		// the question shows and its cursor follows the keys
		int[] shown = GameRunner.screen();
		// DOWN moves the cursor to the second answer, no, which FIRE then picks; the changed
		// screen shows that the cursor moved.
		GameRunner.press(GameRunner.DOWN);
		assertFalse(Arrays.equals(shown, GameRunner.screen()));
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitUntil(() -> Game.gameState == 3 && ScreenController.currentScreen == 0, 10000);
	}
}
