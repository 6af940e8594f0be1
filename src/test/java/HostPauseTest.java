/*
 * Starts a game and holds RIGHT, then has the host pause and resume the MIDlet. The pause menu
 * (screen 5, scene state 2) must show, and the held keys must be cleared.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HostPauseTest {

	@Test
	public void hostPauseInGameShowsThePauseMenuAndTheReturnClearsHeldKeys() throws Exception {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.choose(0);
		GameRunner.waitUntil(() -> Game.gameState == 4 && Game.mode != 2 && GameScene.state == 0 && ScreenController.transition == 0, 20000);

		Main.canvas.keyPressed(GameRunner.RIGHT);
		GameRunner.frames(2);
		// RIGHT held shows as 2 in keysDown.
		assertEquals(2, TextRenderer.keysDown);
		Main.app.pauseApp();
		Main.app.startApp();
		GameRunner.waitForMenu();
		assertEquals(5, ScreenController.currentScreen);
		assertEquals(2, GameScene.state);
		assertEquals(0, TextRenderer.keysDown);
	}
}
