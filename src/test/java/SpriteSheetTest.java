/*
 * Builds a one-frame sprite sheet in memory from a PNG that ImageIO writes, then checks frame
 * sizes and mirrored drawing on 5x1 images. readSheet writes the sheet's header bytes, the chunk
 * length and the PNG chunks into one stream, and SpriteSheet reads them back. draw renders a frame
 * into a fresh image and returns its pixels as plain RGB for comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SpriteSheet reading a sheet 5x1 by default with one frame: a 2x1 image (red, blue) placed one
 * pixel right.
 */
public class SpriteSheetTest {
	private static final int W = 0xffffff, R = 0xff0000, B = 0x0000ff;
	private static SpriteSheet sheet;

	@BeforeClass
	public static void readSheet() throws Exception {
		GameRunner.start();
		BufferedImage frame = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		frame.setRGB(0, 0, R);
		frame.setRGB(1, 0, B);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(frame, "png", png);
		// the sheet keeps the PNG without its signature and its IEND chunk
		byte[] chunks = Arrays.copyOfRange(png.toByteArray(), 8, png.size() - 12);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 1, 0, 5, 0, 1, 0, 1, 0, 0 });
		// DataOutputStream writes the length big-endian, just ahead of the chunks it counts.
		out.writeInt(chunks.length);
		out.write(chunks);
		sheet = new SpriteSheet(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void framesHaveTheirBounds() {
		assertEquals(2, sheet.getFrameWidth(1));
		// Frame -1 reports the same height as frame 1.
		assertEquals(1, sheet.getFrameHeight(-1));
		assertEquals(0, sheet.getFrameWidth(0));
	}

	@Test
	public void mirroredFramesAreFlippedWithinTheDefaultWidth() {
		assertArrayEquals(new int[] { W, R, B, W, W }, draw(1, false));
		assertArrayEquals(new int[] { W, W, B, R, W }, draw(1, true));
		// A negative frame draws mirrored, and flipping a negative frame draws it unmirrored.
		// Mirroring maps pixel i to 4 - i in the 5-pixel width, so R at 1 goes to 3 and B stays at
		// 2.
		assertArrayEquals(new int[] { W, W, B, R, W }, draw(-1, false));
		assertArrayEquals(new int[] { W, R, B, W, W }, draw(-1, true));
	}

	@Test
	public void aMirroredDrawLeavesTheTranslationAndClipAsTheyWere() {
		Graphics graphics = Image.createImage(5, 1).getGraphics();
		graphics.translate(1, 0);
		graphics.setClip(0, 0, 3, 1);
		// Frame -1 makes this a mirrored draw, after which the translation and the clip must read
		// as they were set.
		sheet.draw(graphics, 0, 0, -1, false);
		assertEquals(1, graphics.getTranslateX());
		assertEquals(0, graphics.getClipX());
		assertEquals(3, graphics.getClipWidth());
	}

	private static int[] draw(int frame, boolean flip) {
		Image image = Image.createImage(5, 1);
		sheet.draw(image.getGraphics(), 0, 0, frame, flip);
		int[] pixels = new int[5];
		image.getRGB(pixels, 0, 5, 0, 0, 5, 1);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off so only the RGB values are compared.
			pixels[i] &= 0xffffff;
		}
		return pixels;
	}
}
