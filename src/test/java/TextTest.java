import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Text's languages: each has its name, all the strings the game shows, and '|' as a line break. */
public class TextTest {

	@Test
	public void eachLanguageReadsItsOwnStrings() {
		assertEquals(2, Text.getLanguageCount());
		// Each language has a name of its own.
		assertNotEquals(Text.getLanguageName(0), Text.getLanguageName(1));
		Text.setLanguage(0);
		String play = Text.getText(5);
		Text.setLanguage(1);
		assertEquals(1, Text.currentLanguage);
		assertNotEquals(play, Text.getText(5));
		assertNotNull(Text.getText(135));
		// When read, '|' becomes '\n', so text 10 has a line break and no '|'.
		assertTrue(Text.getText(10).indexOf('\n') > 0 && Text.getText(10).indexOf('|') < 0);
	}
}
