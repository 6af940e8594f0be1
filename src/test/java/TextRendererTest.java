import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** TextRenderer's line wrapping and key repeat. */
public class TextRendererTest {

	/** A line as wrapText packs it: width << 20 | start << 8 | length. */
	private static int line(int width, int start, int length) {
		// The start has 12 bits and the length 8, so this packing holds starts up to 4095 and
		// lengths up to 255.
		return width << 20 | start << 8 | length;
	}

	@Test
	public void wrapBreaksAtTheLastSpaceThatFitsAndAtNewlines() {
		TextRenderer.setFontMode(128);
		// glyphs 5 pixels wide, lines of 25 pixels
		assertArrayEquals(new int[] { line(25, 0, 5), line(10, 6, 2) }, wrap("AB CD EF"));
		// a word too wide stands alone; "\n\n" leaves a blank line
		assertArrayEquals(new int[] { line(35, 0, 7), line(5, 8, 1), -1, line(5, 11, 1) }, wrap("ABCDEFG H\n\nI"));
	}

	private static int[] wrap(String text) {
		int[] glyphs = new int[text.length()];
		// A glyph's width sits above its low 8 bits, so 5 << 8 is a glyph 5 pixels wide.
		Arrays.fill(glyphs, 5 << 8);
		return TextRenderer.wrapText(glyphs, text, 25);
	}

	@Test
	public void aHeldKeyRepeatsAfter500msThenEvery120ms() {
		// updateKeys counts held time only while timersRunning is set.
		TextRenderer.timersRunning = true;
		TextRenderer.pressKey(GameRunner.LEFT);
		TextRenderer.pressKey(GameRunner.FIRE);
		// LEFT gives bit 1 and FIRE gives bit 16.
		assertEquals(1 | 16, frame(0));
		assertEquals(0, frame(500));
		// A repeat comes only once the held time passes 500 ms: exactly 500 gives nothing, 1 ms
		// more gives LEFT, and the same holds at 120 ms.
		assertEquals(1, frame(1));
		assertEquals(0, frame(120));
		// the fire key does not repeat
		assertEquals(1, frame(1));
	}

	/** Runs a frame that took ms; gives the keys that came as presses. */
	private static int frame(int ms) {
		Game.frameDelta = ms;
		TextRenderer.updateKeys();
		return TextRenderer.keysPressed;
	}
}
