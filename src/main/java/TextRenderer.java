import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

  // ── Digit sequence input ─────────────────────────────────────────────────
  // When true, digit keys passed to pressKey() are collected into
  // digitBuffer; the buffer is cleared after 4 seconds without a key.
  public static boolean multiTapEnabled;

  // ── Key codes ────────────────────────────────────────────────────────────
  // Device key codes, one slot per key. Slot i sets bit 1 << i in
  // keysDown/keysPressed.
  private static final int[] keyCodes = {
      -3, -4, -1, -2, -5, -6, -7,
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      '*', '#',
  };

  // Which keys repeat when held (only while timersRunning is set).
  private static final boolean[] keyRepeatable = {
      true,  // [0]
      true,  // [1]
      true,  // [2]
      true,  // [3]
      false, // [4]
      false, // [5]
      false, // [6]
      true, true, true, true, true,  // [7-11]  0-4
      true, true, true, true, true,  // [12-16] 5-9
      false, false,  // [17-18] * #
  };

  // Key state arrays — one entry per key, indexed same as keyCodes[].
  // keyInput[]    : current input state, written by pressKey/releaseKey and callers.
  // keyState[]    : state latched by the latest updateKeys().
  // keyPrevState[]: state latched by the poll before that, used for edge detection.
  // keyTimers[]   : countdown used for the key-repeat delay.
  public static boolean[] keyInput = new boolean[TextRenderer.keyCodes.length];
  private static boolean[] keyState = new boolean[TextRenderer.keyCodes.length];
  private static boolean[] keyPrevState = new boolean[TextRenderer.keyCodes.length];
  private static int[] keyTimers = new int[TextRenderer.keyCodes.length];

  // Frame-level key bit masks set by updateKeys() each frame.
  public static int keysDown;
  public static int keysPressed;
  public static boolean timersRunning; // enables the key-repeat timers

  public static int digitCount;
  public static int lastKey; // last key code passed to pressKey
  public static int[] digitBuffer = new int[8]; // buffered digit values
  public static long lastKeyTime; // timestamp of last key press

  // ── Fonts / Glyphs ───────────────────────────────────────────────────────
  // fontMode 0-3 selects a system font; with bit 0x80 set, the low seven
  // bits select a glyph sheet from glyphSets and fontIndex holds that index.
  public static int fontMode;
  private static int fontIndex;
  public static SpriteSheet[] glyphSets; // loaded sprite-font sheets

  // Advance added for blank glyphs when drawing limited runs.
  public static int spaceWidth = 4;

  // ── Public API ────────────────────────────────────────────────────────────

  /**
   * Latches key input for this frame, updating keysDown/keysPressed and
   * the digit buffer.
   */
  public static void updateKeys() {
    if (multiTapEnabled) {
      if (lastKey != 0) {
        lastKeyTime = Game.currentTime;
        // A code whose high nibble equals '0' (0x30..0x3F) counts as a digit. This covers '0'-'9'
        // but also the six codes up to 0x3F, and it stores the low nibble, so '7' (0x37) buffers
        // 7. Digits beyond the eight buffer slots are dropped.
        if ((lastKey & 0xF0) == '0' && digitCount < digitBuffer.length) {
          digitBuffer[digitCount++] = lastKey & 0xF;
        }
        lastKey = 0;
      } else if (Game.currentTime - lastKeyTime > 4000) {
        digitCount = 0;
      }
    }

    keysPressed = keysDown = 0;
    for (int i = 0; i < keyInput.length; i++) {
      keyPrevState[i] = keyState[i]; // save last frame
      keyState[i] = keyInput[i]; // latch input
      if (keyState[i] && keyRepeatable[i] && timersRunning) {
        if ((keyTimers[i] -= Game.frameDelta) < 0) {
          // Clearing the previous state makes the next check see a fresh press, so a held
          // repeatable key re-enters keysPressed once each time its timer runs out.
          keyPrevState[i] = false; // report a new press edge
          // The first repeat comes 500 time units after pressKey; after that the key repeats every
          // 120 units (8 * 15) while it stays held.
          keyTimers[i] = 8 * 15; // reset repeat timer
        }
      }
      if (keyState[i])
        keysDown |= 1 << i;
      if (keyState[i] && !keyPrevState[i])
        keysPressed |= 1 << i;
    }

    // Keys 5 and 6 never stay held: their input is cleared after each poll.
    keyInput[6] = false;
    // Slots 5 and 6 act as one-shot keys. Clearing both input and previous state means each
    // pressKey gives exactly one frame of keysDown and keysPressed, even if releaseKey never
    // comes.
    keyInput[5] = false;
    keyPrevState[5] = false;
    keyPrevState[6] = false;
  }

  /** Resets all key state to idle. */
  public static void resetKeys() {
    for (int i = 0; i < keyInput.length; i++) {
      keyPrevState[i] = keyState[i] = keyInput[i] = false;
    }
    for (int i = 0; i < digitBuffer.length; ++i)
      digitBuffer[i] = 0;
    digitCount = 0;
  }

  /**
   * Returns true if any key in {@code flags} is held.
   */
  public static boolean isDown(int flags) {
    return (TextRenderer.keysDown & flags) != 0;
  }

  /**
   * Returns true if any key in {@code flags} was pressed this frame.
   */
  public static boolean wasPressed(int flags) {
    return (TextRenderer.keysPressed & flags) != 0;
  }

  /** Stamp a key press with auto-repeat timer. */
  public static void pressKey(int key) {
    lastKey = key;
    for (int i = 0; i < keyCodes.length; i++) {
      if (key == keyCodes[i]) {
        keyInput[i] = true;
        keyTimers[i] = 500;
      }
    }
  }

  /** Clear a key's input state. */
  public static void releaseKey(int key) {
    for (int i = 0; i < keyCodes.length; i++) {
      if (key == keyCodes[i])
        keyInput[i] = false;
    }
  }

  private static Font createFont(int m) {
    if ((m & 0x80) == 0) {
      switch (m) {
        case 0:
          return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        case 1:
          return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        case 2:
          return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        case 3:
          return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        default:
          return null;
      }
    } else {
      return null;
    }
  }

  /** Activates a standard font. Pass 128+index for a glyph-sheet font. */
  public static void setFontMode(int mode) {
    fontMode = mode;
    font = createFont(mode);
    // Modes without bit 0x80 leave font from createFont and fontIndex -1. Modes with the bit leave
    // font null, so getStringWidth and getFontHeight follow the matching branch of fontMode.
    fontIndex = ((mode & 0x80) != 0) ? (mode & 0x7F) : -1;
  }

  /** Font.getHeight() or glyph-sheet frame height. */
  public static int getFontHeight() {
    // In glyph mode the height is read from frame 0's anchor entry of the active sheet, so
    // fontIndex must have been set through setFontMode with bit 0x80.
    return (fontMode & 0x80) == 0
        ? font.getHeight()
        : glyphSets[fontIndex].anchors[0][1];
  }

  /**
   * Breaks {@code text} into pixel-wrapped lines given its encoded glyphs
   * {@code widths[]}. Each entry packs width << 20 | start << 8 | length,
   * or is -1 for an empty line.
   */
  public static int[] wrapText(int[] widths, String text, int availW) {
    // widths must be encodeText output for the same text, one entry per character. Its length
    // drives the loop while text supplies the separators.
    int len = widths.length;
    boolean build = false;
    int numLines = 0;
    int[] arr = null;

    // First pass counts lines, second pass fills them in.
    for (int pass = 0; pass < 2; ++pass) {
      build = (pass & 1) != 0;
      if (build)
        arr = new int[numLines];
      numLines = 0;
      int info = 0;
      int pos = 0;
      int wordEnd = 0;

      for (int i = 0; i <= len; ++i) {
        char ch = ' ';
        if (i < len)
          ch = text.charAt(i);
        if (ch == ' ' || ch == '\n') {
          // When pos == i + 1 the segment is empty, which happens straight after a wrap or newline
          // has moved pos past a separator. No width is measured for it.
          if (pos != i + 1) {
            int lineW = sumRange(widths, pos, i - pos);
            if (lineW <= availW) {
              wordEnd = i - 1;
            } else {
              // A single word wider than availW has no earlier break point, so it becomes a line
              // of its own and may overflow the width.
              if (pos == wordEnd) {
                if (build)
                  arr[info++] = (lineW & 0xFFF) << 20 | (pos & 0xFFF) << 8 | (i - pos & 0xFF);
                wordEnd = i + 1;
                pos = wordEnd;
              } else {
                if (build) {
                  // The line ends at the last separator that still fitted: it covers pos..wordEnd
                  // inclusive, and the next line starts after the skipped space at wordEnd + 1.
                  int curW = sumRange(widths, pos, (wordEnd + 1) - pos);
                  arr[info++] = (curW & 0xFFF) << 20 | (pos & 0xFFF) << 8 | ((wordEnd + 1) - pos & 0xFF);
                }
                pos = wordEnd + 2;
                wordEnd = i - 1;
              }
              ++numLines;
            }
          }
          if (ch == '\n') {
            if (build) {
              // -1 marks a blank line. drawWrappedText advances by one line height for it and
              // draws nothing.
              arr[info] = pos != i
                  ? ((sumRange(widths, pos, i - pos) & 0xFFF) << 20 | (pos & 0xFFF) << 8 | (i - pos & 0xFF))
                  : -1;
              ++info;
            }
            wordEnd = i + 1;
            pos = wordEnd;
            ++numLines;
          }
        }
      }
      // Text after the last separator becomes a final line. Text ending exactly at a break adds no
      // line, so empty text gives an empty array.
      if (pos != len) {
        if (build)
          arr[info] = (sumRange(widths, pos, widths.length - pos) & 0xFFF) << 20
              | (pos & 0xFFF) << 8 | (widths.length - pos & 0xFF);
        ++numLines;
      }
    }
    return arr;
  }

  /**
   * Draws lines produced by {@link #wrapText}, scrolled by {@code scrollY}
   * and optionally centred within {@code availW}. Only glyph-sheet fonts
   * are drawn.
   */
  public static void drawWrappedText(Graphics g, int[] glyphBuf,
      int[] lines, int x, int y, int availW, int height,
      int scrollY, int lineGap,
      boolean useGlyphs, int neScrollX) {
    if ((fontMode & 0x80) == 0)
      return;
    int lineH = getFontHeight();
    int skipped;
    if (scrollY < 0) {
      // Whole lines scrolled above the top are skipped without being visited. For example, with
      // lineH 8, lineGap 2 and scrollY -25, two lines are skipped and drawing starts at scroll -5.
      skipped = -scrollY / (lineH + lineGap);
    } else {
      skipped = 0;
    }
    int scroll = scrollY + skipped * (lineH + lineGap);
    for (int i = skipped; i < lines.length; ++i) {
      if (lines[i] == -1) {
        scroll += lineH + lineGap;
        if (scroll > height)
          return;
      } else {
        int lineLen = lines[i] & 0xFF;
        if (scroll + lineH > 0 && scroll < height) {
          // Unsigned shifts are not needed here because the masks drop the sign bits; a width of
          // 2048 or more still yields a negative packed int that is not -1.
          int charStart = lines[i] >> 8 & 0xFFF;
          int textW = lines[i] >> 20 & 0xFFF;
          // neScrollX caps the number of characters revealed. Line i shows at most neScrollX - i
          // characters, and once that reaches zero no later line is drawn.
          if (lineLen > neScrollX - i)
            lineLen = neScrollX - i;
          if (lineLen <= 0)
            return;
          if (useGlyphs)
            drawGlyphRun(g, glyphBuf, charStart + 0, lineLen,
                x + (availW - textW >> 1), y + scroll);
          else
            drawGlyphRun(g, glyphBuf, charStart + 0, lineLen, x, y + scroll);
        }
        scroll += lineH + lineGap;
        if (scroll > height)
          return;
      }
    }
  }

  /** Returns the pixel height of a vertical list with {@code spacing}px spacing. */
  public static int getTextHeight(int[] list, int spacing) {
    return (fontMode & 0x80) == 0
        ? (list.length - 1) * (font.getHeight() + spacing) + font.getHeight()
        : (list.length - 1) * (glyphSets[fontIndex].anchors[0][1] + spacing)
            + glyphSets[fontIndex].anchors[0][1];
  }

  /**
   * Maps a character to its glyph-sheet index.  Returns -1 for characters
   * without a glyph.
   */
  private static int charToGlyph(char c) {
    // Only uppercase letters are mapped, so callers uppercase the text first. Lowercase input to
    // this method returns -1.
    if (c >= 'A' && c <= 'Z')
      return c - 65;
    if (c >= '0' && c <= '9')
      return 26 + (c - 48);
    // Single punctuation
    if (c == ',')
      return 36;
    if (c == '.')
      return 37;
    if (c == ':')
      return 38;
    if (c == '"')
      return 39;
    if (c == '/')
      return 40;
    if (c == '?')
      return 41;
    if (c == '!')
      return 42;
    if (c == '\'' || c == '´' || c == '`')
      return 43;
    if (c == '(')
      return 44;
    if (c == ')')
      return 45;
    if (c == '$')
      return 80;
    if (c == '#')
      return 81;
    if (c == '-')
      return 82;
    if (c == '+')
      return 83;
    if (c == '*')
      return 84;
    if (c == '@')
      return 86;
    if (c == '©')
      return 85;
    if (c == '&')
      return 87;
    if (c == '\u009c')
      return 88;
    if (c == '¡')
      return 46;
    // Characters from '¿' (191) to 'ß' (223) map onto consecutive glyphs starting at 47. This
    // range overlaps ids 80-88 from index 80 onwards, so several characters share frames.
    if (c >= '¿' && c <= 'ß')
      return 47 + (c - 191);
    return -1;
  }

  /**
   * Draws a plain string at {@code x,y} with the active glyph-sheet font.
   * Characters are uppercased automatically.
   */
  public static void drawString(Graphics g, int x, int y, String str) {
    try {
      if ((fontMode & 0x80) == 0)
        return;

      int len = str.length();
      // Glyph-sheet path: map each character to its sprite frame
      String upper = str.toUpperCase();
      for (int i = 0; i < len; ++i) {
        int glyph = charToGlyph(upper.charAt(i));
        if (glyph != -1) {
          // Sheet frames are numbered from 1, so glyph id 0 draws frame 1.
          glyphSets[fontIndex].draw(g, x, y, glyph + 1, false);
          x += FONT_GLYPH_ADVANCE;
        } else {
          x += 5;
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Draws a glyph ID array at {@code x,y}.
   * IDs 0-88 draw as sprite frames; IDs 89 and above draw nothing and
   * add 3 pixels.
   */
  public static void drawGlyphs(Graphics g, int x, int y, int[] glyphs) {
    if ((fontMode & 0x80) == 0)
      return;
    int n = glyphs.length;
    for (int i = 0; i < n; ++i) {
      int id = glyphs[i] & 0xFF;
      int adv = (glyphs[i] >> 8) & 0xFF;
      // Ids of 89 and above are blank glyphs. They add an extra gap on top of their own packed
      // advance.
      if (id < 89) {
        glyphSets[fontIndex].draw(g, x, y, id + 1, false);
      } else if (id >= 89) {
        x += 3;
      }
      x += adv;
    }
  }

  /** As {@link #drawGlyphs} but stops after {@code limit} characters. */
  public static void drawGlyphsLimited(Graphics g, int x, int y,
      int[] glyphs, int limit) {
    if (glyphs == null || (fontMode & 0x80) == 0)
      return;
    int n = limit < glyphs.length ? limit : glyphs.length;
    // offset x left 2px if any blank glyph is present
    for (int i = 0; i < n; ++i) {
      int id = glyphs[i] & 0xFF;
      // The 2-pixel shift is applied once, when at least one blank glyph occurs within the first
      // limit entries.
      if (id >= 89) {
        x -= 2;
        break;
      }
    }
    for (int i = 0; i < n; ++i) {
      int id = glyphs[i] & 0xFF;
      int adv = (glyphs[i] >> 8) & 0xFF;
      if (id < 89) {
        glyphSets[fontIndex].draw(g, x, y, id + 1, false);
      } else if (id >= 89) {
        x += spaceWidth;
      }
      x += adv;
    }
  }

  /**
   * Draws a glyph ID array as a horizontal sprite-frame run (no alignment
   * — caller handles centering/scroll).
   */
  private static void drawGlyphRun(Graphics g, int[] ids,
      int start, int count, int x, int y) {
    if (ids == null || (fontMode & 0x80) == 0)
      return;
    int idx = start;
    for (int i = 0; i < count; ++i) {
      int id = ids[idx] & 0xFF;
      int adv = (ids[idx] >> 8) & 0xFF;
      if (id < 89) {
        glyphSets[fontIndex].draw(g, x, y, id + 1, false);
      } else if (id >= 89) {
        x += spaceWidth;
      }
      x += adv;
      ++idx;
    }
  }

  /**
   * Encodes {@code str} into a glyph ID + advance array.
   * Each element: {@code (advance << 8) | glyphID}.
   */
  public static int[] encodeText(String str) {
    if (str == null || (fontMode & 0x80) == 0)
      return null;
    int len = str.length();
    int[] glyphBuf = new int[len];

    String upper = str.toUpperCase();

    for (int i = 0; i < len; ++i) {
      char ch = upper.charAt(i);
      int id = charToGlyph(ch);
      int adv;
      if (id != -1) {
        // fontIndex holds the low seven bits of the mode, so it is at most 127 and the
        // bold-advance comparisons with 128 and 130 never match; both constants are 7 anyway.
        adv = glyphSets[fontIndex].frameBounds[id] != null
            ? glyphSets[fontIndex].frameBounds[id][2] + letterSpacing
            : (fontIndex == 128 || fontIndex == 130 ? FONT_GLYPH_ADVANCE_BOLD : FONT_GLYPH_ADVANCE);
      } else {
        // Characters with no glyph advance by frame 0's anchor x plus letterSpacing.
        adv = glyphSets[fontIndex].anchors[0][0] + letterSpacing;
      }
      // The advance is kept in 8 bits (shifted by 8) and the id in the low 8 bits, so -1 for an
      // unmapped character is stored as 255, which the draw methods treat as blank.
      glyphBuf[i] = (adv << 8) | (id & 0xFF);
    }
    return glyphBuf;
  }

  /** Pixel width of {@code str} without packing into a buffer. */
  public static int getStringWidth(String str) {
    if ((fontMode & 0x80) == 0)
      return font.stringWidth(str);
    int w = 0;
    int len = str.length();
    String upper = str.toUpperCase();
    for (int i = 0; i < len; ++i) {
      int id = charToGlyph(upper.charAt(i));
      if (id != -1) {
        if (glyphSets[fontIndex].frameBounds[id] != null) {
          w += glyphSets[fontIndex].frameBounds[id][2] + letterSpacing;
        } else {
          if (fontIndex == 128 || fontIndex == 130) {
            w += FONT_GLYPH_ADVANCE_BOLD;
          } else {
            w += FONT_GLYPH_ADVANCE;
          }
        }
      } else {
        w += glyphSets[fontIndex].anchors[0][0] + letterSpacing;
      }
    }
    return w;
  }

  private static int sumRange(int[] arr, int start, int len) {
    // In system-font mode this returns -1, which makes wrapText treat every segment as fitting.
    if ((fontMode & 0x80) == 0)
      return -1;
    int sum = 0;
    int idx = start;
    for (int i = 0; i < len; ++i) {
      sum += (arr[idx] >> 8) & 0xFF;
      ++idx;
    }
    return sum;
  }

  public static int getWidth(int[] glyphs) {
    return sumWidths(glyphs, glyphs.length);
  }

  private static int sumWidths(int[] arr, int len) {
    int sum = 0;
    for (int i = 0; i < len; ++i) {
      sum += (arr[i] >> 8) & 0xFF;
    }
    return sum;
  }

  public static final int readFully(InputStream in, byte[] buf, int off, int len)
      throws IOException {
    int total = 0;
    while (true) {
      int chunk = len - total;
      if (chunk > 1024)
        chunk = 1024;
      // Each read is capped at 1024 bytes. The result can be smaller than len if the stream ends
      // or read returns 0.
      int n = in.read(buf, off, chunk);
      if (n < 1)
        break;
      total += n;
      off += n;
      if (total >= len)
        break;
    }
    return total;
  }

  /** Skips up to {@code n} bytes of {@code in}, stopping when skip() makes no progress. */
  public static final void skipFully(InputStream in, int n) throws IOException {
    int total = 0;
    while (true) {
      int n2 = (int) in.skip(n - total);
      if (n2 < 1)
        break;
      total += n2;
      if (total >= n)
        break;
    }
  }

  public static int blendColor(int cFrom, int cTo, int frac) {
    if (frac <= 0)
      return cFrom;
    if (frac >= 0x100)
      return cTo;
    int rF = (cFrom & 0xFF0000) >> 16;
    int gF = (cFrom & 0xFF00) >> 8;
    int bF = cFrom & 0xFF;
    // Each channel moves frac/256 of the way toward cTo. For example, red 0 to 255 with frac 128
    // gives 127. The alpha byte of the inputs is dropped.
    return ((rF + ((((cTo & 0xFF0000) >> 16) - rF) * frac >> 8)) & 0xFF) << 16
        | ((gF + ((((cTo & 0xFF00) >> 8) - gF) * frac >> 8)) & 0xFF) << 8
        | (bF + (((cTo & 0xFF) - bF) * frac >> 8)) & 0xFF;
  }

  public static int cubicEase(int t) {
    if (t >= 256)
      return 256;
    if (t <= 0)
      return 0;
    long t2 = (long) t * (long) t;
    // The result is clamped to 0..256 at the ends, and for inputs in between it follows a cubic
    // curve in 8.8 fixed point. For t = 128 this gives 372.
    return (int) (((-42L * t * t2 >> 16) + (64L * t2 >> 8)) / 22L);
  }

  public static int distance(int x1, int y1, int x2, int y2) {
    long dx = Math.abs(x1 - x2);
    long dy = Math.abs(y1 - y2);
    // The squared distance is scaled by 2^8 before the root, so the result is the distance times
    // 16: points 3 and 4 apart give about 80.
    return isqrt(dx * dx + dy * dy, 8);
  }

  /** Approximates sqrt(x << shift) with up to five Newton steps. */
  private static int isqrt(long x, int shift) {
    long m = x >> 1;
    int i = 0;
    while (i < 5 && m != 0) {
      // The cast to int truncates intermediate estimates, so very large inputs lose precision.
      m = (int) (m + (x << shift) / m >> 1);
      ++i;
    }
    return (int) m;
  }

  public static boolean isNear(int x1, int y1, int x2, int y2, int radX, int radY) {
    return Math.abs(x1 - x2) < radX && Math.abs(y1 - y2) < radY;
  }

  public static boolean rectsOverlap(int[] posA, int[] clipA, int[] posB, int[] clipB) {
    int ax = posA[0] + clipA[0];
    int ay = posA[1] + clipA[1];
    int bx = posB[0] + clipB[0];
    int by = posB[1] + clipB[1];
    int mx = Math.abs(ax - bx);
    int my = Math.abs(ay - by);
    // clipA[2] and clipA[3] act as half-extents added together, so boxes that just touch count as
    // overlapping.
    return mx <= clipA[2] + clipB[2] && my <= clipA[3] + clipB[3];
  }

  public static boolean collidesWith(int x, int y, GameNode node) {
    return Math.abs((node.pos[0] + node.clipRect[0]) - x) <= node.clipRect[2]
        && Math.abs((node.pos[1] + node.clipRect[1]) - y) <= node.clipRect[3];
  }

  public static final boolean sameTile(int ax, int ay, int bx, int by) {
    return ax >> GameScene.pixelCellShift == bx >> GameScene.pixelCellShift &&
        ay >> GameScene.pixelCellShift == by >> GameScene.pixelCellShift;
  }

  public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    g.drawLine(x1, y1, x2, y2);
    g.drawLine(x1, y1, x3, y3);
    g.drawLine(x2, y2, x3, y3);
  }

  private static final int FONT_GLYPH_ADVANCE = 0x7; // default glyph advance in pixels
  private static final int FONT_GLYPH_ADVANCE_BOLD = 7; // glyph advance for sheets 128 and 130

  public static int letterSpacing = 1; // extra pixels added after each glyph
  private static Font font;
}
