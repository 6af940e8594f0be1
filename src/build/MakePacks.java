import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the resource packs "shared", "world0", "world1" and "world4" that Setup reads, with
 * placeholder art: each frame a filled box with a darker border, one colour per sheet, and three
 * glyph fonts drawn with a JDK font. Run as {@code java src/build/MakePacks.java <outDir>}.
 *
 * Tileset T0 (same layout in every world, one colour per world): tile n has type TILE_TYPES[n - 1],
 * so tiles 1 and 3 are plain (GameScene.specialTileIds paints them as flat wall colour in worlds
 * 0/1 and 4), 2 solid, 4 ladder, 5 wall. Creature and node sheets are anchored at the bottom
 * centre of their box (the position is the feet); particles at the centre.
 */
public class MakePacks {

	/**
	 * Entry n - 1 is tile n's type, so frame 0 is tile 1; the length is also T0's frame count.
	 */
	static final int[] TILE_TYPES = { 0, 2, 0, 4, 8 };
	/** The worlds with stages (GameScene.stagesPerWorld) and their tile colours. */
	static final int[][] WORLDS = { { 0, 0x8a6a3a }, { 1, 0x4a6a9a }, { 4, 0x5a3a2a } };
	/** Creature types 1..11: Creature.typeSizes (a zero width made square), partner and spawner own. */
	static final int[][] TYPE_SIZES = { { 24, 30 }, { 56, 18 }, { 57, 28 }, { 59, 17 }, { 55, 17 }, { 20, 20 },
			{ 18, 18 }, { 21, 21 }, { 50, 30 }, { 12, 34 }, { 32, 32 } };
	/** Creature.bodySizes: the hero's frame pair 2w+1, 2w+2 for weapon w (paint adds attributes[28] * 2). */
	static final int[][] BODY_SIZES = { { 55, 24 }, { 59, 29 }, { 58, 18 }, { 52, 21 }, { 65, 28 } };
	/** P0: per sprite index of ParticleEffect.typeTables {frames, width, height}; sprites 15 and 16
	 * (kinds 16 and 17, the explosions) get frames 37-40 and 41-44, which ParticleEffect measures. */
	static final int[][] PARTICLES = { { 3, 6, 6 }, { 2, 3, 3 }, { 2, 4, 4 }, { 3, 6, 6 }, { 3, 6, 6 }, { 3, 6, 6 },
			{ 2, 2, 2 }, { 2, 6, 6 }, { 2, 6, 6 }, { 2, 6, 6 }, { 2, 6, 6 }, { 2, 6, 6 }, { 3, 5, 5 }, { 2, 6, 3 },
			{ 3, 8, 8 }, { 4, 24, 24 }, { 4, 24, 24 }, { 2, 4, 4 } };
	/** F0, F1, F2 = glyph modes 128, 129, 130: {style, size, colour, pitch}. A pitch gives every
	 * frame that width: TextRenderer.drawString, which writes F1, advances a fixed 7 a glyph (the
	 * pitch and letterSpacing) and 5 a blank (the space advance, pitch - 2, and letterSpacing). */
	static final int[][] FONTS = { { Font.BOLD, 10, 0xb4e2ee, 0 }, { Font.PLAIN, 9, 0xffffff, 6 }, { Font.BOLD, 12, 0xffd040, 0 } };
	/** The hero's shots leave 14 to 19 pixels above its feet (Creature.getBodyOffset: its anchor
	 * less half of its BODY_SIZES row), so creatures are at least this tall to be hit from their
	 * own floor. */
	static final int SHOT_HEIGHT = 20;
	/**
	 * The number of rows in anims and of entries in the creature frame table.
	 */
	static final int ACTIONS = 22;
	static int sheetIndex;
	/** The line height of the last font made. */
	static int lineHeight;

	public static void main(String[] args) throws IOException {
		// Set before any AWT use so the images and fonts work without a display.
		System.setProperty("java.awt.headless", "true");
		File dir = new File(args[0]);
		dir.mkdirs();
		Map<String, byte[]> shared = new LinkedHashMap<String, byte[]>();
		// The fonts share one line height, the tallest font's: the menus measure rows with F0 and
		// draw them with F2.
		int height = 0;
		// First pass only measures: with height 0, lineHeight is each font's own ink height.
		for (int f = 0; f < FONTS.length; f++) {
			font(FONTS[f], 0);
			height = Math.max(height, lineHeight);
		}
		for (int f = 0; f < FONTS.length; f++) {
			shared.put("F" + f, font(FONTS[f], height));
		}
		// Every color() call moves sheetIndex on, so adding or reordering calls changes the colour
		// of every later sheet.
		shared.put("I0", plain(boxes(1, 140, 60, color())));
		int rgb = color();
		// The menu item plate behind a row (rows step the fonts' line height + 3).
		shared.put("I2", plain(new BufferedImage[] { box(100, lineHeight + 3, rgb), box(6, lineHeight + 3, rgb) }));
		shared.put("I3", plain(new BufferedImage[] { label("OK"), label("BACK") }));
		shared.put("D0", plain(boxes(8, 36, 40, color())));
		// Form icons: 1-5 unlocked, 6-10 locked (dimmed); the aiming gauge: 1 full, 2 empty.
		rgb = color();
		shared.put("M0", plain(join(boxes(5, 12, 12, rgb), boxes(5, 12, 12, dim(rgb)))));
		rgb = color();
		// The gauge is drawn from its top-left corner at the partner's cursor, and the aimed shot
		// lands 7 px right of and below that corner: a 15 x 15 box centres on where it lands.
		byte[] gauge = plain(join(boxes(1, 15, 15, rgb), boxes(1, 15, 15, dim(rgb))));
		// The overlay's animations must be as long as the frame index a creature reaches (4 while
		// the partner aims); its anchors, indexed by frame number, are 0 so bodies stay put.
		byte[] overlay = sheet(8, 8, true, boxes(2, 8, 8, color()), new int[6], null, null, anims(5, 1, 2));
		shared.put("L0", overlay);
		shared.put("A36", gauge);
		// An identity table: action a plays animation a.
		int[] table = new int[ACTIONS];
		for (int a = 0; a < ACTIONS; a++) {
			table[a] = a;
		}
		// A0 to A35 here; A36 is the gauge.
		for (int t = 0; t < 36; t++) {
			rgb = color();
			BufferedImage[] frames;
			if (t == 0) {
				// Ten frames, two per weapon: frames i = 2w and 2w + 1 both take BODY_SIZES[w].
				frames = new BufferedImage[BODY_SIZES.length * 2];
				for (int i = 0; i < frames.length; i++) {
					frames[i] = box(BODY_SIZES[i / 2][0], BODY_SIZES[i / 2][1], rgb);
				}
			} else {
				// Types 1 to 11 come from TYPE_SIZES (type 1 is 24 x 30), 12 to 21 are 16 x 16 and
				// 22 to 35 are 12 x 12.
				int[] size = t <= TYPE_SIZES.length ? TYPE_SIZES[t - 1] : t < 22 ? new int[] { 16, 16 } : new int[] { 12, 12 };
				// The partner's frames 4-7 are its aim (paint draws frameIndex + 3).
				frames = boxes(t == 1 ? 7 : 2, size[0], t < 22 ? Math.max(size[1], SHOT_HEIGHT) : size[1], rgb);
			}
			// Every action cycles frames 1, 2, 1, 2.
			shared.put("A" + t, body(frames, table, anims(4, 1, 2)));
		}
		for (int n = 0; n < 20; n++) {
			shared.put("N" + n, body(boxes(1, 16, 16, color()), null, null));
		}
		// Anchors 12, 12 are the centre of the 24 x 24 default box.
		int[] anchors = new int[PARTICLES.length * 2];
		int[][] particleAnims = new int[PARTICLES.length][];
		int frameTotal = 0;
		for (int s = 0; s < PARTICLES.length; s++) {
			frameTotal += PARTICLES[s][0];
		}
		BufferedImage[] particles = new BufferedImage[frameTotal];
		rgb = color();
		// Frame numbers are 1-based and run on across sprites: sprite 0 gets 1 to 3 and sprite 1
		// gets 4 and 5, 46 frames in all.
		for (int s = 0, frame = 0; s < PARTICLES.length; s++) {
			anchors[s * 2] = anchors[s * 2 + 1] = 12;
			particleAnims[s] = new int[PARTICLES[s][0] + 1];
			particleAnims[s][0] = 1; // unused: particles time their frames from typeTables
			for (int i = 0; i < PARTICLES[s][0]; i++) {
				particles[frame] = box(PARTICLES[s][1], PARTICLES[s][2], rgb);
				particleAnims[s][i + 1] = ++frame;
			}
		}
		shared.put("P0", sheet(24, 24, false, particles, anchors, null, null, particleAnims));
		// Game.loadSounds looks up S0 to S7 and U0 to U7; entries not written here leave their
		// player null.
		for (int s = 0; s < 6; s++) {
			shared.put("S" + s, wav());
		}
		shared.put("U0", wav());
		write(new File(dir, "shared"), shared);
		// Each world pack also holds the shared L0 and A36 byte arrays.
		for (int[] w : WORLDS) {
			BufferedImage[] tiles = new BufferedImage[TILE_TYPES.length];
			for (int i = 0; i < tiles.length; i++) {
				// Ladders are lighter so they show.
				tiles[i] = box(16, 16, TILE_TYPES[i] == 4 ? new Color(w[1]).brighter().getRGB() : w[1]);
			}
			Map<String, byte[]> world = new LinkedHashMap<String, byte[]>();
			world.put("T0", sheet(16, 16, false, tiles, null, null, TILE_TYPES, null));
			// Creature.loadSharedSprites reads these from the world pack only.
			world.put("L0", overlay);
			world.put("A36", gauge);
			write(new File(dir, "world" + w[0]), world);
		}
	}

	/** Pack: signature, entry count, then per entry size, type, subtype, size, name, payload. */
	static void write(File file, Map<String, byte[]> entries) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(0x5041434b);
		out.writeInt(entries.size());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			byte[] data = e.getValue();
			out.writeInt(data.length);
			// Sounds ("S" effects, "U" music) are raw type 3, everything else a sprite sheet (2, 0).
			out.writeByte("SU".indexOf(e.getKey().charAt(0)) >= 0 ? 3 : 2);
			out.writeByte(0);
			out.writeInt(data.length);
			// The name length is one byte, and writeBytes keeps only the low byte of each char.
			out.writeByte(e.getKey().length());
			out.writeBytes(e.getKey());
			out.write(data);
		}
		out.close();
	}

	/** A sheet in SpriteSheet's stream format; frames smaller than the default box are centred in
	 * it (bottom-aligned if asked), so mirrored draws stay in place. anims rows are {duration,
	 * frame numbers...}. */
	static byte[] sheet(int width, int height, boolean bottom, BufferedImage[] frames, int[] anchors, int[] rect, int[] table,
			int[][] anims) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The frame count is one byte: up to 255 frames. P0 has 46 and the fonts have 89.
		out.writeByte(frames.length);
		out.writeShort(width);
		out.writeShort(height);
		// The chunk count must equal the number of chunks written below, one per non-null
		// argument.
		out.writeByte((anchors != null ? 1 : 0) + (rect != null ? 1 : 0) + (table != null ? 1 : 0) + (anims != null ? 1 : 0));
		chunk(out, 2, anchors);
		chunk(out, 1, rect);
		chunk(out, 7, table);
		if (anims != null) {
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			list.write(anims.length);
			for (int[] anim : anims) {
				list.write(anim[0]);
				list.write(anim.length - 1);
				for (int i = 1; i < anim.length; i++) {
					list.write(anim[i]);
				}
			}
			// The animation chunk is tagged -1 and has a 16-bit byte length. Every value inside is
			// kept to its low 8 bits by write.
			out.writeByte(-1);
			out.writeShort(list.size());
			list.writeTo(out);
		}
		for (BufferedImage frame : frames) {
			// That is (width - frameWidth) >> 1, with frames wider than the box at 0. A 6 x 6
			// particle in 24 x 24 sits at 9, 9. Font sheets have width 0, so it is always 0 there.
			out.writeByte(Math.max(0, width - frame.getWidth() >> 1));
			// Bottom-aligned sheets take the full height gap; others take half of it.
			out.writeByte(Math.max(0, bottom ? height - frame.getHeight() : height - frame.getHeight() >> 1));
			out.writeByte(0);
			// The reader rebuilds the PNG from signature + IHDR (25 bytes) + the rest + IEND.
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(frame, "png", png);
			byte[] p = png.toByteArray();
			// The type of IHDR follows the 8-byte signature and 4-byte length; IEND's type is 8
			// bytes from the end, before its CRC.
			if (!new String(p, 12, 4, "ISO-8859-1").equals("IHDR") || !new String(p, p.length - 8, 4, "ISO-8859-1").equals("IEND")) {
				throw new IOException("unexpected PNG layout");
			}
			// Drops the 8-byte signature and the 12-byte IEND chunk: a 100-byte PNG stores 80
			// bytes.
			out.writeInt(p.length - 20);
			out.write(p, 8, p.length - 20);
		}
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, int type, int[] values) throws IOException {
		if (values != null) {
			out.writeByte(type);
			out.writeByte(values.length);
			for (int v : values) {
				out.writeByte(v);
			}
		}
	}

	/** Frames only, as the menu sheets need. */
	static byte[] plain(BufferedImage[] frames) throws IOException {
		// The box is the first frame's size. Other frames are centred in it, and those larger than
		// it start at 0.
		return sheet(frames[0].getWidth(), frames[0].getHeight(), false, frames, null, null, null, null);
	}

	/** A creature or node sheet: box of the largest frame, anchors[0] at its bottom centre, the
	 * whole box as hit rect. */
	static byte[] body(BufferedImage[] frames, int[] table, int[][] anims) throws IOException {
		int w = 0;
		int h = 0;
		for (BufferedImage frame : frames) {
			w = Math.max(w, frame.getWidth());
			h = Math.max(h, frame.getHeight());
		}
		// A 24 x 30 sheet gets its anchor at 12, 29.
		return sheet(w, h, true, frames, new int[] { w / 2, h - 1 }, new int[] { 0, 0, w, h }, table, anims);
	}

	/** One animation per action 0-21, each length frames cycling through the given frame
	 * numbers, each frame shown for three ticks (duration 2). */
	static int[][] anims(int length, int... frames) {
		// Frames cycle over the given list: length 5 with frames {1, 2} gives 1, 2, 1, 2, 1.
		int[][] anims = new int[ACTIONS][length + 1];
		for (int[] anim : anims) {
			anim[0] = 2;
			for (int i = 0; i < length; i++) {
				anim[i + 1] = frames[i % frames.length];
			}
		}
		return anims;
	}

	static BufferedImage[] join(BufferedImage[] a, BufferedImage[] b) {
		BufferedImage[] all = new BufferedImage[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** A glyph font: 89 frames in TextRenderer.charToGlyph's order, each as wide as its ink (or the
	 * pitch, wider ink squeezed into it) and as tall as all glyphs' ink together or the given
	 * height, the ink centred; anchors[0] is the space advance and that line height. A default
	 * width of 0 gives every frame its own bounds, which is where the advance is read. */
	static byte[] font(int[] spec, int height) throws IOException {
		// The order must match TextRenderer.charToGlyph: 26 + 10 + 10 + 1 + 33 + 9 = 89
		// characters.
		StringBuilder chars = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()\u00a1");
		for (char c = '\u00bf'; c <= '\u00df'; c++) {
			chars.append(c);
		}
		chars.append("$#-+*\u00a9@&\u0152");
		FontMetrics metrics = fontMetrics(spec);
		BufferedImage[] glyphs = new BufferedImage[chars.length()];
		int[][] ink = new int[glyphs.length][];
		// top starts at the image height and bottom at 0, so the scan finds the ink span shared by
		// all glyphs and they keep one baseline.
		int top = metrics.getHeight();
		int bottom = 0;
		for (int i = 0; i < glyphs.length; i++) {
			// Drawn at x = 2 on an image twice the line height wide, so ink that overhangs left or
			// right is kept.
			glyphs[i] = text(metrics, String.valueOf(chars.charAt(i)), 2, metrics.getHeight() * 2, spec[2]);
			ink[i] = new int[] { glyphs[i].getWidth(), 0 };
			for (int x = 0; x < glyphs[i].getWidth(); x++) {
				for (int y = 0; y < glyphs[i].getHeight(); y++) {
					if ((glyphs[i].getRGB(x, y) >>> 24) != 0) {
						ink[i][0] = Math.min(ink[i][0], x);
						ink[i][1] = Math.max(ink[i][1], x);
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
					}
				}
			}
		}
		int inkHeight = bottom - top + 1;
		lineHeight = Math.max(height, inkHeight);
		for (int i = 0; i < glyphs.length; i++) {
			int inkWidth = ink[i][1] - ink[i][0] + 1;
			int width = spec[3] > 0 ? spec[3] : inkWidth;
			BufferedImage glyph = new BufferedImage(width, lineHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = glyph.createGraphics();
			// Ink wider than the pitch is drawn at 0 and scaled down to the pitch; narrower ink is
			// centred. It is always centred vertically.
			g.drawImage(glyphs[i].getSubimage(ink[i][0], top, inkWidth, inkHeight), Math.max(0, width - inkWidth) / 2, (lineHeight - inkHeight) / 2,
					Math.min(width, inkWidth), inkHeight, null);
			g.dispose();
			glyphs[i] = glyph;
		}
		// Pitch 6 gives a space advance of 4; otherwise the font's space width less 1, at least 2.
		int space = spec[3] > 0 ? spec[3] - 2 : Math.max(2, metrics.charWidth(' ') - 1);
		return sheet(0, lineHeight, false, glyphs, new int[] { space, lineHeight }, null, null, null);
	}

	static FontMetrics fontMetrics(int[] spec) {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, spec[0], spec[1]));
		return g.getFontMetrics();
	}

	/** text drawn at x on a transparent image of the line's height. */
	static BufferedImage text(FontMetrics metrics, String text, int x, int width, int rgb) {
		BufferedImage image = new BufferedImage(width, metrics.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(metrics.getFont());
		g.setColor(new Color(rgb));
		g.drawString(text, x, metrics.getAscent());
		g.dispose();
		return image;
	}

	/** A soft-key label: the word in F1's font on a box. */
	static BufferedImage label(String word) {
		FontMetrics metrics = fontMetrics(FONTS[1]);
		// 3 px of box on each side of the word and 1 px above and below it.
		BufferedImage image = box(metrics.stringWidth(word) + 6, metrics.getHeight() + 2, 0x303848);
		Graphics2D g = image.createGraphics();
		g.drawImage(text(metrics, word, 0, metrics.stringWidth(word), 0xffffff), 3, 1, null);
		g.dispose();
		return image;
	}

	static BufferedImage[] boxes(int count, int width, int height, int rgb) {
		BufferedImage[] frames = new BufferedImage[count];
		for (int i = 0; i < count; i++) {
			frames[i] = box(width, height, rgb);
		}
		return frames;
	}

	static BufferedImage box(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// A 1 px rim in the dimmed colour; the fill inside it needs a box at least 3 px wide and
		// tall to show.
		g.setColor(new Color(dim(rgb)));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(rgb));
		g.fillRect(1, 1, width - 2, height - 2);
		g.dispose();
		return image;
	}

	static int dim(int rgb) {
		// Each darker() scales the channels by 0.7, so about 0.49 in all.
		return new Color(rgb).darker().darker().getRGB();
	}

	/** The next sheet's colour: hues spread by the golden ratio. */
	static int color() {
		// Hues step by 0.618 modulo 1, so consecutive sheets differ widely in hue.
		return Color.HSBtoRGB(sheetIndex++ * 0.618034f % 1, 0.55f, 0.95f);
	}

	/** 0.1 s of silence: PCM, 8 kHz, 8 bits, mono. */
	static byte[] wav() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 800 samples at 8000 Hz is 0.1 s.
		int samples = 800;
		out.writeBytes("RIFF");
		// WAV is little-endian while DataOutputStream writes big-endian, so every number is
		// reversed. 36 is the bytes after this field up to the samples: "WAVE", the fmt chunk (8 +
		// 16) and the data header (8).
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		// Byte rate: 8000 samples x 1 channel x 1 byte.
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			// 0x80 is the zero level of unsigned 8-bit PCM.
			out.writeByte(0x80);
		}
		return bytes.toByteArray();
	}
}
