/*
 * Writes a save at stage 1-2 and opens the play entry, screen 1. Its second entry leads to warning
 * screen 10, whose second answer returns to the main menu with the save untouched. Play followed
 * by its first entry then resumes the saved stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void playOffersContinueOrNewGameBehindItsWarning() {
		GameRunner.start();
		GameRunner.toMainMenu();
		// a save from an earlier run: world 1, stage 2
		Setup.saveData[0] = 1;
		Setup.saveData[1] = 1;
		Setup.saveData[2] = 2;
		Setup.saveSaveGame();

		GameRunner.choose(0);
		GameRunner.waitForMenu();
		assertEquals(1, ScreenController.currentScreen);
		GameRunner.choose(1);
		GameRunner.waitForMenu();
		assertEquals(10, ScreenController.currentScreen);
		// no: back to the main menu, the save kept
		GameRunner.choose(1);
		GameRunner.waitForMenu();
		assertEquals(0, ScreenController.currentScreen);
		assertEquals(1, Setup.saveData[0]);

		GameRunner.choose(0);
		GameRunner.choose(0);
		// Mode 2 is the loading progress, so waiting past it means the stage has loaded.
		GameRunner.waitUntil(() -> Game.gameState == 4 && Game.mode != 2, 20000);
		assertEquals(1, GameScene.worldIndex);
		assertEquals(2, GameScene.stageInWorld);
	}
}
