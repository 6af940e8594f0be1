import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseMenuTest {

	@Test
	public void pauseResumesOpensOptionsAndQuitsBehindItsQuestion() {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.newGame();

		// SOFT_RIGHT pauses the game: the pause menu is screen 5 and the scene's state is 2.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitForMenu();
		assertEquals(5, ScreenController.currentScreen);
		assertEquals(2, GameScene.state);
		GameRunner.choose(0);
		// Choice 0 resumes, and play then shows as screen 32768.
		GameRunner.waitUntil(() -> GameScene.state == 0 && ScreenController.transition == 0, 5000);
		assertEquals(32768, ScreenController.currentScreen);

		// options in game and back to the pause menu
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.choose(1);
		GameRunner.waitForMenu();
		assertEquals(11, ScreenController.currentScreen);
		// SOFT_RIGHT on the options screen (11) goes back to the pause menu.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitForMenu();
		assertEquals(5, ScreenController.currentScreen);

		// quit (back kept the selection on Options) asks first: no stays paused, yes goes to the main menu
		GameRunner.choose(1);
		GameRunner.waitForMenu();
		assertEquals(12, ScreenController.currentScreen);
		// On the question (screen 12), choice 0 answers no.
		GameRunner.choose(0);
		GameRunner.waitForMenu();
		assertEquals(5, ScreenController.currentScreen);
		GameRunner.choose(2);
		GameRunner.choose(1);
		// Going back to the main menu drops the scene's actors.
		GameRunner.waitUntil(() -> Game.gameState == 3 && ScreenController.currentScreen == 0, 10000);
		assertNull(GameScene.actors);
	}
}
