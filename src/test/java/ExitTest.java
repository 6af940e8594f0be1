/*
 * The exit entry opens screen 6. Its first answer returns to the main menu, and its second ends
 * the run, seen as Main.app turning null.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksThenEndsTheMidlet() {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.choose(4);
		GameRunner.waitForMenu();
		assertEquals(6, ScreenController.currentScreen);
		GameRunner.choose(0);
		GameRunner.waitForMenu();
		assertEquals(0, ScreenController.currentScreen);

		GameRunner.choose(4);
		GameRunner.choose(1);
		GameRunner.waitUntil(() -> Main.app == null, 10000);
	}
}
