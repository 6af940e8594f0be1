import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The glyph fonts as the menus and the HUD use them, in both languages. */
public class MenuTextTest {

	@Test
	public void rowsLabelsAndOneLineHeadersFitAsTheyAreDrawn() {
		GameRunner.start();
		GameRunner.toMainMenu();
		// loadScreen measures the rows with F0 and paint steps them with the list's font
		TextRenderer.setFontMode(128);
		int lineHeight = TextRenderer.getFontHeight();
		TextRenderer.setFontMode(130);
		// F0 and F2 must share a height, or the rows drift.
		assertEquals(lineHeight, TextRenderer.getFontHeight());
		// drawString writes F1 at 7 a glyph and 5 a blank, as getStringWidth measures it
		TextRenderer.setFontMode(129);
		assertEquals(7 + 7 + 5 + 7, TextRenderer.getStringWidth("AB C"));
		// the headers of the screens without wrapping: drawGlyphs adds 3 a blank, paint shifts some by 6
		for (int language = 0; language < 2; language++) {
			Text.setLanguage(language);
			TextRenderer.setFontMode(128);
			// The headers of the screens that draw them on one line.
			for (int id : new int[] { 6, 7, 9, 18, 19, 20, 38, 39 }) {
				String header = Text.getText(id);
				int blanks = header.length() - header.replace(" ", "").length();
				// 3 a blank is drawGlyphs' extra spacing, and 12 leaves 6 pixels on each side for
				// paint's shift. A header with two blanks gets 6 added.
				assertTrue(header, TextRenderer.getWidth(TextRenderer.encodeText(header)) + 3 * blanks <= Game.screenWidth - 12);
			}
		}
	}
}
