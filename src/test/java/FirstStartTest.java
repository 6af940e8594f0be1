/*
 * A first run asks for the language (screen 7), then sound (screen 8), then shows the main menu.
 * The test then checks the "se" record store and that a restart reads the settings back from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FirstStartTest {

	@Test
	public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
		GameRunner.start();
		assertEquals(7, ScreenController.currentScreen);
		GameRunner.choose(0);
		GameRunner.waitForMenu();
		assertEquals(8, ScreenController.currentScreen);
		GameRunner.choose(0);
		GameRunner.waitForMenu();
		assertEquals(0, ScreenController.currentScreen);
		assertEquals(0, Setup.settings[2]);

		// stored: sound on with volume 3, and the language
		RecordStore store = RecordStore.openRecordStore("se", false);
		assertEquals(3, store.getNumRecords());
		assertArrayEquals(new byte[] { (byte) 0x82, 0, 0, 0 }, store.getRecord(1));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, store.getRecord(3));
		store.closeRecordStore();

		// Restart fills settings with -1, so a 0x82 seen afterwards can only have been read from
		// the store.
		GameRunner.restart();
		assertEquals(0, ScreenController.currentScreen);
		assertEquals(0x82, Setup.settings[0]);
	}
}
