/*
 * Starts at the last stage of the last world, walks into its exit and checks that the save is
 * reset to its defaults, the end screen shows and soft right leads back to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TheEndTest {

	@Test
	public void theLastExitResetsTheSaveShowsTheEndAndGoesBackToTheMainMenu() {
		GameRunner.start();
		GameRunner.toMainMenu();
		// a save at the last stage of the last world
		int world = GameScene.stagesPerWorld.length - 1;
		// The last stage index is one less than that world's stage count.
		int stage = GameScene.stagesPerWorld[world] - 1;
		GameRunner.continueAt(world, stage);
		assertEquals(world + "-" + stage, GameScene.worldIndex + "-" + GameScene.stageInWorld);

		GameRunner.walkIntoExit();
		GameRunner.waitUntil(() -> ScreenController.currentScreen == 13, 10000);
		GameRunner.waitForMenu();
		assertEquals(3, Game.gameState);
		// Filled with -1 so the defaults checked next must come from the store.
		Arrays.fill(Setup.saveData, -1);
		Setup.loadSaveGame();
		assertArrayEquals(new int[] { 0, 0, 0, 0, 500, 0 }, Setup.saveData);

		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitForMenu();
		assertEquals(0, ScreenController.currentScreen);
	}
}
