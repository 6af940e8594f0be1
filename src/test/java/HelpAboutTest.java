/*
 * Opens Help (screen 3) and About (screen 4) from the main menu and leaves each with the right
 * soft key. On About it checks that the drawn page contains the MIDlet-Version from the built JAD.
 * The check compares glyph ids, because the page holds encoded lines rather than strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class HelpAboutTest {

	@Test
	public void helpAndAboutOpenAndGoBackAboutShowsTheJadVersion() throws Exception {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.choose(2);
		GameRunner.waitForMenu();
		assertEquals(3, ScreenController.currentScreen);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitForMenu();
		assertEquals(0, ScreenController.currentScreen);

		// back keeps the selection on Help; About is the next entry
		GameRunner.choose(1);
		GameRunner.waitForMenu();
		assertEquals(4, ScreenController.currentScreen);
		String jad = new String(Files.readAllBytes(Paths.get("target/program.jad")), "UTF-8");
		// (?s) lets .* cross line ends, so the whole file reduces to the value after
		// "MIDlet-Version: ".
		String version = jad.replaceAll("(?s).*MIDlet-Version: ([^\r\n]*).*", "$1");
		assertTrue(shownGlyphs().contains(glyphs(version)));
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitForMenu();
		assertEquals(0, ScreenController.currentScreen);
	}

	/** The page's text as it is drawn: its glyph ids, one char each. */
	private static String shownGlyphs() throws Exception {
		// itemLines is private, so reflection reads it; row 0 is taken as the page's encoded text.
		Field lines = ScreenController.class.getDeclaredField("itemLines");
		lines.setAccessible(true);
		return glyphs(((int[][]) lines.get(null))[0]);
	}

	private static String glyphs(String text) {
		TextRenderer.setFontMode(129);
		return glyphs(TextRenderer.encodeText(text));
	}

	private static String glyphs(int[] encoded) {
		StringBuilder ids = new StringBuilder();
		for (int glyph : encoded) {
			// Only the low 8 bits of each entry are kept, so the page and the version compare as
			// plain glyph ids.
			ids.append((char) (glyph & 0xff));
		}
		return ids.toString();
	}
}
