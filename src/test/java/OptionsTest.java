/*
 * In options (screen 2), fire toggles sound bit 0x80 twice. The volume entry clamps at levels 0
 * and 2 under three presses each way. The language entry opens screen 7, where the second language
 * is picked, and after a restart the changed text remains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void soundToggleVolumeClampAndLanguageThatStays() {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.choose(1);
		GameRunner.waitForMenu();
		assertEquals(2, ScreenController.currentScreen);

		GameRunner.press(GameRunner.FIRE);
		assertEquals(0, Setup.settings[0] & 0x80);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(0x80, Setup.settings[0] & 0x80);

		// volume entry: levels 0..2 (shown 1..3), the sound bit kept
		GameRunner.press(GameRunner.DOWN);
		for (int i = 0; i < 3; i++) {
			GameRunner.press(GameRunner.LEFT);
		}
		assertEquals(0x80, Setup.settings[0]);
		// Level 0 gives 32 and level 2 gives 96, so the volume is (level + 1) * 32.
		assertEquals(32, Game.soundVolume);
		for (int i = 0; i < 3; i++) {
			GameRunner.press(GameRunner.RIGHT);
		}
		assertEquals(0x82, Setup.settings[0]);
		assertEquals(96, Game.soundVolume);

		// Text 7 is read before the switch so the new language shows as a change in it, and after
		// the restart as the text that stayed.
		String options = Text.getText(7);
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitForMenu();
		assertEquals(7, ScreenController.currentScreen);
		GameRunner.choose(1);
		GameRunner.waitForMenu();
		assertEquals(2, ScreenController.currentScreen);
		assertEquals(1, Text.currentLanguage);
		String other = Text.getText(7);
		assertNotEquals(options, other);

		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitForMenu();
		assertEquals(0, ScreenController.currentScreen);
		GameRunner.restart();
		assertEquals(other, Text.getText(7));
	}
}
