/*
 * Plays from the main menu into the first stage, pages through its opening dialog, walks into the
 * exit and checks that the next stage loaded and was saved. Each wait polls the scene's static
 * state until the expected stage and state are reached.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StageEventsTest {

	@Test
	public void theDialogPagesAndClosesThenTheExitLoadsTheNextStageAndSaves() {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.choose(0);

		// the stage's opening dialog: fire turns its pages, the last one closes it
		GameRunner.waitUntil(() -> Game.gameState == 4 && GameScene.state == 1 && GameScene.transitionTimer == 256, 20000);
		assertEquals(0, GameScene.menuKind);
		// Each page takes two entries of the dialog, and menuPage advances by 2 with each press of
		// fire.
		int pages = Text.dialogs[GameScene.menuIndex].length / 2;
		for (int page = 1; page < pages; page++) {
			GameRunner.press(GameRunner.FIRE);
			assertEquals(2 * page, GameScene.menuPage);
			assertEquals(1, GameScene.state);
		}
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitUntil(() -> GameScene.state == 0 && !GameScene.menuActive, 5000);

		GameRunner.walkIntoExit();
		GameRunner.waitUntil(() -> GameScene.stageInWorld == 1 && GameScene.state == 0 && GameScene.playerSlot != -1, 10000);
		assertEquals(0, GameScene.worldIndex);
		assertEquals(0, GameScene.actors[GameScene.playerActor].attributes[0]);

		// saved: the store holds world 0, stage 1
		Arrays.fill(Setup.saveData, -1);
		Setup.loadSaveGame();
		assertEquals(1, Setup.saveData[0]);
		assertEquals(0, Setup.saveData[1]);
		assertEquals(1, Setup.saveData[2]);
	}
}
