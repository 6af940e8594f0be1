/*
 * Runs a menu system driven by a table: each screen is a row of layout fractions, flag bits and
 * text ids, and ids with bit 0x8000 set are actions that change the game state instead of showing
 * a list. setScreen records a request and, for two action ids, stops sound. update then fades the
 * current screen out in steps of 32, saves the selection and return link, applies any pending
 * language or settings change, loads the new row through loadScreen and fades back in. Between
 * transitions update reads input, moving the selection or scroll target and passing confirm and
 * left/right presses through onKeyPressed and handleAction. paint draws softkeys, dialog box,
 * header and either a selectable list or a scrolling text block, each clipped or slid by fadeAlpha
 * during a fade. All state is static, so init must run before the first update or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenController {

    /**
     * Each row is [view height, start Y, flags, header text id or -1, item ids...]. The first two
     * values are 256ths of the screen height. Item ids are plain text ids, or carry bit 0x8000 so
     * that resolveString computes them. Slot 7 stays null until init fills it.
     */
    private static int[][] screenTable = {
        { 112, 112, 18353, -1, 5, 7, 6, 9, 8 },
        { 112, 96, 53025, 26, 24, 23 },
        { 112, 80, 20261, 7, 49153, 57347, 20 },
        { 160, 48, 6146, 6, 10 },
        { 160, 48, 6146, 9, 0, 32772, 4 },
        { 214, 25, 19521, 38, 16, 7, 17 },
        { 112, 112, 20225, 18, 3, 2 },
        null,
        { 112, 48, 17413, 19, 2, 3 },
        { 160, 64, 115713, 25, 2, 3 },
        { 112, 80, 52225, 27, 2, 3 },
        { 144, 80, 20261, 7, 49153, 57347, 20 },
        { 112, 80, 20229, 39, 3, 2 },
        { 160, 48, 6210, -1, 135 }
    };
    /**
     * Read only in the main-screen layout tests of loadScreen and paint, together with a screen
     * height above 200.
     */
    public static boolean enabled = false;
    /**
     * Header of the language screen: the same four leading fields as a screenTable row, to which
     * init appends one entry per language.
     */
    private static final int[] defaultScreen = {
        112, 48, 19465, 20
    };
    /**
     * Selected index last seen on each screen, indexed by screen id and restored when a screen is
     * entered with keepSelection set.
     */
    private static int[] lastSelection = new int[screenTable.length];
    /**
     * For each screen, the screen it was last entered from; goBack follows it, and -1 (set in
     * init) means there is no way back.
     */
    private static int[] returnScreens = new int[screenTable.length];
    /**
     * Set by goBack so that the next swap records neither the selection nor a return link, and
     * going back does not link the parent back to the child.
     */
    private static boolean skipSave;
    /**
     * Id of the shown screen; values with bit 0x8000 set are actions rather than table rows.
     */
    public static int currentScreen;
    /**
     * Requested screen; update compares it with currentScreen on every call to decide whether to
     * fade out.
     */
    private static int pendingScreen;
    /**
     * Fade progress from 0 to 256 in steps of 32. Rising values fade out the old screen, and
     * falling values back to 0 fade in the new one.
     */
    public static int transition;
    /**
     * Eased form of transition (through cubicEase), used by paint to shrink clips and slide the
     * header.
     */
    private static int fadeAlpha;
    /**
     * True while the fade-out is rising; cleared on the update that swaps screens.
     */
    private static boolean inTransition;
    private static boolean keepSelection;
    /**
     * Set when a fade-out completes on a screen with flag 4 and changed settings; the next update
     * saves them.
     */
    private static boolean pendingRefresh;
    private static int itemCount;
    /**
     * Flag word from column 2 of the loaded row; its bits are tested in loadScreen, update and
     * paint.
     */
    private static int screenFlags;
    /**
     * Height of the list viewport in pixels, from column 0; loadScreen may shrink it to fit short
     * content.
     */
    private static int viewHeight;
    private static int startY;
    /**
     * Widest encoded item in pixels. paint switches to the wide two-sprite layout once it reaches
     * the select sprite's width.
     */
    private static int maxLineWidth;
    /**
     * Total item height: each row adds font height plus 3, and the last gap is removed.
     */
    private static int contentHeight;
    /**
     * Pixel scroll used by paint; scrollFixed holds the same value with 8 fraction bits and eases
     * toward scrollTarget.
     */
    private static int scrollOffset;
    private static int scrollFixed;
    private static int scrollTarget;
    private static int selectedIndex;
    private static int cursorY;
    private static int cursorColor;
    private static int pulsePhase;
    /**
     * Clamp range for scrollTarget in whole pixels; both are equal when the content fits, so the
     * list cannot scroll.
     */
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollRatio;
    private static int scrollRange;
    private static int[] headerLines;
    /**
     * Encoded glyph lines, one per entry; on text-block screens [0] holds the whole text and [1]
     * its wrap data.
     */
    private static int[][] itemLines;
    /**
     * Per-item countdown. An item is drawn only once its value falls below 128, so entries appear
     * one after another.
     */
    private static int[] itemFlash;
    private static int[] starX;
    private static int[] starY;
    private static int shakeX;
    private static int shakeY;
    private static SpriteSheet dialogBox;
    public static SpriteSheet softkeySprite;
    private static SpriteSheet selectSprite;
    public static boolean ready;

    static {
        starX = new int[8];
        starY = new int[8];
    }

    public static void init() {
        if (screenTable[7] == null) {
            // Screen 7 is built at runtime: the default header, then one entry per language, each
            // tagged 33024 (0x8100) so resolveString reads it through getLanguageName. The build
            // happens only once, while the slot is still null.
            screenTable[7] = new int[defaultScreen.length + Text.getLanguageCount()];
            int i = 0;
            int j = 0;
            for (; i < defaultScreen.length; j++) {
                screenTable[7][j] = defaultScreen[i];
                i++;
            }
            int k = 0;
            for (; k < Text.getLanguageCount(); j++) {
                screenTable[7][j] = 33024 | k;
                k++;
            }
        }
        // Every screen starts with no return link, so goBack does nothing until a swap records
        // one.
        for (int l = 0; l < returnScreens.length; l++) {
            returnScreens[l] = -1;
        }
        transition = 0;
        maxLineWidth = 0;
        // Starting from an action id means the first request always differs from currentScreen, so
        // the first update runs a full fade and load.
        currentScreen = 32768;
        // With skipIntro the language screen comes first, and its confirm leads on to screen 8
        // (see onKeyPressed).
        if (Game.skipIntro) {
            setScreen(7, false);
        } else {
            setScreen(0, false);
        }
        // The sprites can be fetched after the request because setScreen only stores the id; they
        // are first used in paint.
        dialogBox = (SpriteSheet)Game.resources.getObject("I0");
        softkeySprite = (SpriteSheet)Game.resources.getObject("I3");
        selectSprite = (SpriteSheet)Game.resources.getObject("I2");
        TextRenderer.timersRunning = true;
        loadStars();
    }

    /**
     * Stops the text timers, frees the dialog sprite's images and shuts the game down. dialogBox
     * is nulled, so paint skips the dialog box from then on.
     */
    public static void release() {
        TextRenderer.timersRunning = false;
        if (dialogBox != null) {
            dialogBox.releaseImages();
            dialogBox = null;
        }
        Game.shutdown();
    }

    /**
     * Rebuilds layout and encoded text for one screen id. Action ids first trigger their game
     * change, and only table ids go on to compute the viewport, items and scroll limits. update
     * calls it right after setting currentScreen to the same id.
     */
    private static void loadScreen(int screen) {
        maxLineWidth = 0;
        // The previous screen's item arrays are dropped before the build, so none of its lines
        // remain.
        if (itemLines != null) {
            for (int i = 0; i < itemLines.length; i++) {
                itemLines[i] = null;
            }
            itemLines = null;
            itemFlash = null;
        }
        headerLines = null;
        switch (screen) {
        // 32769 and 32770 call changeScreen with 6 or 4 and stopSound(true). 32771 stops both
        // sound kinds and, once the game is finished, also requests screen 13.
        case 32769: 
            Game.changeScreen(6, true);
            Game.stopSound(true);
            break;
        case 32770: 
            Game.changeScreen(4, true);
            Game.stopSound(true);
            break;
        case 32771: 
            Game.stopSound(false);
            Game.stopSound(true);
            if (GameScene.gameFinished) {
                Game.changeScreen(3, false);
                setScreen(13, false);
            } else {
                Game.changeScreen(3, false);
            }
            break;
        default: 
            break;
        }
        // ids with bit 0x8000 set are actions, not entries of the screen table
        if ((screen & 0x8000) == 0) {
            // The first four columns are layout, flags and header, so the rest are items; row 13,
            // with five values, has one item.
            itemCount = screenTable[screen].length - 4;
            // Row 3 (160, 48) on a 208-pixel screen gives viewHeight 208*160>>8 = 130 and startY
            // 208*48>>8 = 39.
            viewHeight = Game.screenHeight * screenTable[screen][0] >> 8;
            startY = Game.screenHeight * screenTable[screen][1] >> 8;
            screenFlags = screenTable[screen][2];
            // The second test can fail only above 200 pixels, while the third needs a height below
            // 200. So on screen 0 below 200 pixels the view loses 10 pixels and the list moves 15
            // down.
            if (currentScreen == 0 && (Game.screenHeight <= 200 || !enabled) && Game.screenHeight < 200) {
                viewHeight -= 10;
                startY += 15;
            }
            // Flag 0x10 starts sound 0 on entry when gameState is 3.
            if (Game.gameState == 3 && (screenFlags & 0x10) != 0) {
                Game.playSound(0, true, true);
            }
            if (itemCount > 0) {
                contentHeight = 0;
                scrollOffset = 0;
                // A header is built only when column 3 is not -1 and Text.hasDynamicText() returns
                // true; otherwise it is null and paint draws no header.
                if (screenTable[screen][3] != -1 && Text.hasDynamicText()) {
                    if ((screenFlags & 0x8000) == 0) {
                        TextRenderer.setFontMode(128);
                        headerLines = TextRenderer.encodeText(resolveString(screenTable[screen][3]));
                    } else {
                        TextRenderer.setFontMode(128);
                        headerLines = TextRenderer.encodeText(resolveString(screenTable[screen][3]));
                    }
                } else {
                    headerLines = null;
                }
                // Without flag 2, each item becomes its own glyph line for the list layout.
                if ((screenFlags & 2) == 0) {
                    itemLines = new int[itemCount][];
                    itemFlash = new int[itemCount];
                    TextRenderer.setFontMode(128);
                    // Item k starts its flash at 384 + 32k. paint subtracts 32 per frame and draws
                    // below 128, so item 0 appears on the 9th painted frame and each later item
                    // one frame after.
                    int i = 384;
                    int j = 0;
                    for (int k = 0; k < itemCount; k++) {
                        itemFlash[k] = i;
                        itemLines[k] = TextRenderer.encodeText(resolveString(screenTable[screen][k + 4]));
                        // Each row adds font height plus a 3-pixel gap, the same pitch update uses
                        // for cursorY.
                        contentHeight += TextRenderer.getFontHeight() + 3;
                        int width;
                        if ((width = TextRenderer.getWidth(itemLines[k])) > maxLineWidth) {
                            // currentScreen already equals the screen being loaded, so on screen 1
                            // the widest line counts 5 pixels wider.
                            if (currentScreen == 1) {
                                maxLineWidth = width + 5;
                            } else {
                                maxLineWidth = width;
                            }
                        }
                        i += 32;
                    }
                } else {
                    // With flag 2 all items are joined into one string, where entry 32773 adds a
                    // line break, and laid out as a single wrapped block.
                    itemLines = new int[2][];
                    TextRenderer.setFontMode(129);
                    String s = "";
                    for (int i = 0; i < itemCount; i++) {
                        s = (new StringBuffer(String.valueOf(s))).append(resolveString(screenTable[screen][i + 4])).toString();
                    }

                    itemLines[0] = TextRenderer.encodeText(s);
                    // The wrap width is screen width minus 40 up to 120 pixels, minus 30 up to
                    // 176, otherwise minus 50; a 176-wide screen wraps at 146.
                    itemLines[1] = TextRenderer.wrapText(itemLines[0], s, Game.screenWidth - (Game.screenWidth > 120 ? Game.screenWidth <= 176 ? 30 : 50 : 40));
                    contentHeight += TextRenderer.getTextHeight(itemLines[1], 3) + 3;
                }
            }
            // Removes the trailing 3-pixel gap of the last row.
            contentHeight -= 3;
            // With flag 0x20, content shorter than the view shrinks the view to content plus 12
            // instead of being centred.
            if ((screenFlags & 0x20) != 0) {
                if (contentHeight < viewHeight) {
                    viewHeight = contentHeight + 12;
                    // Both limits take scrollOffset's current value, 0 after the item build, so
                    // the list stays still.
                    scrollMin = scrollMax = scrollOffset;
                    scrollOffset = 0;
                } else {
                    scrollOffset = 0;
                    scrollMin = 0;
                    // Taller content scrolls from 0 to contentHeight - viewHeight + 12: content
                    // 200 in a 130 view gives scrollMax 82, scrollRange 126 and scrollRatio
                    // 126*130/200 = 81.
                    scrollMax = contentHeight - viewHeight + 12;
                    scrollRange = viewHeight - 4;
                    scrollRatio = scrollRange * viewHeight / contentHeight;
                }
            } else if (contentHeight < viewHeight) {
                // This is a negative offset that centres short content inside the view. With
                // viewHeight 91 and contentHeight 49, it gives -((91-49-12)>>1) = -15.
                scrollOffset = -(viewHeight - contentHeight - 12 >> 1);
                scrollMin = scrollMax = scrollOffset;
            } else {
                scrollOffset = 0;
                scrollMin = 0;
                scrollMax = contentHeight - viewHeight + 12;
                // This branch keeps 8 pixels of the view for scrollRange where the 0x20 branch
                // keeps 4; content 200 in a 130 view gives 122*130/200 = 79.
                scrollRange = viewHeight - 8;
                scrollRatio = scrollRange * viewHeight / contentHeight;
            }
            // Starting scrollFixed at the target position means a new screen opens without easing.
            scrollFixed = scrollOffset << 8;
            // Text blocks have no cursor to derive a target from, so the target starts at the
            // current position; on list screens update overwrites it every call.
            if ((screenFlags & 2) != 0) {
                scrollTarget = scrollFixed;
            }
        }
    }

    /**
     * Per-call step: keeps music, pending saves and the cursor pulse going, then advances a screen
     * swap, fades in, or handles input, and finally eases the scroll position.
     */
    public static void update() {
        // Every third frame in game state 3, while idle, ready and not finished, sounds are
        // reloaded and sound 0 replayed if settings bit 0x80 is on.
        if (Game.frameCount % 3 == 0 && Game.gameState == 3 && !inTransition && ready && !GameScene.gameFinished) {
            if ((Setup.settings[0] & 0x80) != 0 && !Game.isLoading()) {
                if (Game.resources != null) {
                    Game.loadSounds(Game.resources);
                }
                Game.playSound(0, true, true);
            }
        }
        // The save runs one update after the fade-out ends, wrapped in a one-step progress
        // display.
        if (pendingRefresh) {
            pendingRefresh = false;
            Setup.beginProgress(1, true, false, false);
            Setup.saveSettings();
            Setup.endProgress();
        }
        if ((currentScreen & 0x8000) == 0) {
            // pulsePhase runs to 512 in steps of 26 and folds into a triangle 0..256..0 for the
            // blend. After a swap it restarts at -160, so the cursor stays black for six updates
            // (-134 to -4) until the value 22.
            pulsePhase += 26;
            if (pulsePhase > 512) {
                pulsePhase -= 512;
            }
            int phase = pulsePhase;
            if (pulsePhase > 256) {
                phase = 512 - pulsePhase;
            }
            if (pulsePhase >= 1) {
                cursorColor = TextRenderer.blendColor(1, 0xff0000, phase);
            } else {
                cursorColor = 0;
            }
        }
        // A different pendingScreen starts or continues the fade-out.
        if (pendingScreen != currentScreen) {
            switch (pendingScreen) {
            case 32768: 
            case 32771: 
                // On the way into the game or the finish action, sounds stop unless gameState is 4
                // or GameScene.state is 0.
                if (Game.gameState != 4 && GameScene.state != 0) {
                    Game.stopSound(false);
                    Game.stopSound(true);
                }
                break;
            default: 
                break;
            }
            // Eight updates take transition from 0 to 256; the swap itself happens on the next
            // update after it reaches 256.
            if (transition != 256) {
                inTransition = true;
                transition += 32;
                if (transition >= 256) {
                    transition = 256;
                    fadeAlpha = 256;
                    pulsePhase = -160;
                    // Flag 4 with changed settings defers a save through pendingRefresh.
                    if ((screenFlags & 4) != 0 && Setup.settingsChanged()) {
                        pendingRefresh = true;
                    }
                } else {
                    fadeAlpha = TextRenderer.cubicEase(transition);
                }
            } else {
                inTransition = false;
                // The range checks skip action ids, which have no slot in either array.
                if (!skipSave) {
                    if (currentScreen < lastSelection.length && currentScreen >= 0) {
                        lastSelection[currentScreen] = selectedIndex;
                    }
                    if (pendingScreen < returnScreens.length && pendingScreen >= 0) {
                        returnScreens[pendingScreen] = currentScreen;
                    }
                }
                skipSave = false;
                // Leaving a screen with flag 8 applies a changed language, and flags 4 or 8 save
                // changed settings. steps counts these so the progress display matches the work
                // done.
                if ((currentScreen & 0x8000) == 0 && (screenTable[currentScreen][2] & 0xc) != 0) {
                    int steps = 0;
                    if ((screenTable[currentScreen][2] & 8) != 0 && Text.currentLanguage != Setup.settings[2]) {
                        steps++;
                    }
                    if ((screenTable[currentScreen][2] & 0xc) != 0 && Setup.settingsChanged()) {
                        steps++;
                    }
                    if (steps > 0) {
                        Setup.beginProgress(steps, true, false, false);
                        if ((screenTable[currentScreen][2] & 8) != 0 && Text.currentLanguage != Setup.settings[2]) {
                            Setup.advanceProgress(1);
                            Text.setLanguage(Setup.settings[2]);
                        }
                        if ((screenTable[currentScreen][2] & 0xc) != 0 && Setup.settingsChanged()) {
                            Setup.advanceProgress(1);
                            Setup.saveSettings();
                        }
                        Setup.endProgress();
                    }
                }
                // The new id is loaded, and action ids skip the fade-in because transition is
                // zeroed.
                currentScreen = pendingScreen;
                loadScreen(currentScreen);
                GameScene.gameFinished = false;
                if ((currentScreen & 0x8000) != 0) {
                    transition = 0;
                }
                // keepSelection restores the remembered index; otherwise the list starts at its
                // first entry.
                if (keepSelection) {
                    selectedIndex = lastSelection[currentScreen];
                } else {
                    selectedIndex = 0;
                }
            }
        } else if (transition != 0) {
            transition -= 32;
            if (transition < 0) {
                transition = 0;
                fadeAlpha = 0;
            } else {
                fadeAlpha = TextRenderer.cubicEase(transition);
            }
        } else if ((currentScreen & 0x8000) == 0) {
            // On flag 1 lists the two masks move the selection with wraparound: with 3 items,
            // index 2 goes to 0 and 0 goes to 2.
            if ((screenFlags & 1) != 0) {
                if (TextRenderer.wasPressed(0x8008)) {
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                }
                if (TextRenderer.wasPressed(516)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                }
                // Confirm sends direction 0; the other two masks send +1 and -1, which
                // handleAction uses to change values.
                if (TextRenderer.wasPressed(0x1030)) {
                    onKeyPressed(0);
                }
                if (TextRenderer.wasPressed(0x2002)) {
                    onKeyPressed(1);
                }
                if (TextRenderer.wasPressed(2049)) {
                    onKeyPressed(-1);
                }
            } else if ((screenFlags & 2) != 0) {
                if (TextRenderer.isDown(0x8008)) {
                    scrollTarget += 1280;
                }
                if (TextRenderer.isDown(516)) {
                    scrollTarget -= 1280;
                }
            }
            // Back without flag 0x40 runs goBack except on screens 0 and 9. With the flag, screen
            // 13 goes to screen 0, and any screen but 9 resumes the game through 32768 and
            // unpauses.
            if (TextRenderer.wasPressed(64)) {
                if ((screenFlags & 0x40) == 0) {
                    if (currentScreen != 0 && currentScreen != 9) {
                        goBack();
                    }
                } else if (currentScreen == 13) {
                    setScreen(0, false);
                } else if (currentScreen != 9) {
                    setScreen(32768, false);
                    GameScene.setPaused(false);
                }
            }
        }
        if ((currentScreen & 0x8000) == 0) {
            TextRenderer.setFontMode(128);
            int fontHeight;
            // On a list the target centres the cursor row: font 12, index 2 and view 91 give 30 -
            // 39 + 6 = -3, which the clamp raises to scrollMin.
            cursorY = ((fontHeight = TextRenderer.getFontHeight()) + 3) * selectedIndex;
            if ((screenFlags & 1) != 0) {
                scrollTarget = (cursorY - (viewHeight - fontHeight >> 1) + 6) << 8;
            }
            if (scrollTarget < scrollMin << 8) {
                scrollTarget = scrollMin << 8;
            }
            if (scrollTarget > scrollMax << 8) {
                scrollTarget = scrollMax << 8;
            }
            // Each update covers a quarter of the remaining distance: target 2560 from 0 gives 640
            // (offset 2), then 1120.
            scrollFixed += (scrollTarget - scrollFixed) * 64 >> 8;
            scrollOffset = scrollFixed >> 8;
        }
    }

    /**
     * Draws the state that update leaves. During a fade, clips sized by fadeAlpha collapse each
     * element toward its vertical centre.
     */
    public static void paint(Graphics graphics) {
        TextRenderer.setFontMode(128);

        // Only in game state 3 is the screen cleared to black first.
        if (Game.gameState == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        }
        if ((screenFlags & 0x400) != 0 && (currentScreen & 0x8000) == 0) {
            int spriteHeight = softkeySprite.getFrameHeight(1);
            int spriteWidth = softkeySprite.getFrameWidth(1);
            int y = Game.screenHeight - spriteHeight;
            // The softkey clip shrinks with fadeAlpha: a 20-pixel sprite at fadeAlpha 128 is
            // clipped to 10 rows starting 5 down. The clip is set only while transition is above
            // 0.
            int clipHeight = spriteHeight * (256 - fadeAlpha) >> 8;
            int clipWidth = spriteWidth * (256 - fadeAlpha) >> 8;
            int clipOffset = spriteHeight - clipHeight >> 1;
            if (transition > 0) {
                graphics.setClip(1, y + clipOffset, clipWidth, clipHeight);
            }
            softkeySprite.draw(graphics, 1, y, 1, false);
        }
        if ((screenFlags & 0x800) != 0 && !Game.skipIntro && (currentScreen & 0x8000) == 0) {
            int spriteHeight = softkeySprite.getFrameHeight(2);
            int spriteWidth = softkeySprite.getFrameWidth(2);
            int x = Game.screenWidth - spriteWidth;
            int y = Game.screenHeight - spriteHeight;
            int clipHeight = spriteHeight * (256 - fadeAlpha) >> 8;
            int clipWidth = spriteWidth * (256 - fadeAlpha) >> 8;
            int clipOffset = spriteHeight - clipHeight >> 1;
            if (transition > 0) {
                graphics.setClip(x, y + clipOffset, clipWidth, clipHeight);
            }
            softkeySprite.draw(graphics, x, y, 2, false);
        }
        // The dialog box sits at y 10. While fading in (transition above 0 but inTransition
        // false), a band behind it is filled with a colour blended by transition.
        if ((screenFlags & 0x80) != 0 && dialogBox != null) {
            int spriteHeight = dialogBox.getFrameHeight(1);
            int spriteWidth = dialogBox.getFrameWidth(1);
            int x = Game.screenWidth - spriteWidth >> 1;
            int clipHeight = spriteHeight * (256 - fadeAlpha) >> 8;
            int clipOffset = spriteHeight - clipHeight >> 1;
            if (transition > 0) {
                if (!inTransition) {
                    graphics.setColor(TextRenderer.blendColor(0, 0xffffff, transition));
                    graphics.fillRect(0, 10 + clipOffset, Game.screenWidth, clipHeight);
                }
                graphics.setClip(x, 10 + clipOffset, Game.screenWidth, clipHeight);
            }
            dialogBox.draw(graphics, x, 10, 1, false);
        }

        int listTop = 0;
        if (currentScreen < screenTable.length) {
            // The start row minus two font heights and 5 pixels; the length test excludes action
            // ids.
            listTop = (Game.screenHeight * screenTable[currentScreen][1] >> 8) - ((TextRenderer.getFontHeight() << 1) + 5);
        }
        // viewHeight 91 at fadeAlpha 128 gives visibleHeight 45 and visibleOffset 23.
        int visibleHeight = (256 - fadeAlpha) * viewHeight >> 8;
        int visibleOffset = viewHeight - visibleHeight >> 1;

        // Screens 9, 5, 11 and 12, and screen 7 in game state 4, get a panel; its colour follows
        // transition only while fading in.
        if (currentScreen == 9 || currentScreen == 5 || currentScreen == 11 || currentScreen == 12 || Game.gameState == 4 && currentScreen == 7) {
            int panelColor;
            if (inTransition) {
                panelColor = 0x101010;
            } else {
                panelColor = TextRenderer.blendColor(0x101010, 0xffffff, transition);
            }

            graphics.setColor(panelColor);
            graphics.setClip(0, listTop + visibleOffset - (TextRenderer.getFontHeight() << 1), Game.screenWidth, visibleHeight + (TextRenderer.getFontHeight() << 2) + 5);
            graphics.fillRect(0, listTop, Game.screenWidth, viewHeight + (TextRenderer.getFontHeight() << 2) + 5);
        }

        int textColor = TextRenderer.blendColor(0xB4E2EE, 0, transition);
        // From here listTop is the start row minus 5 for table screens.
        listTop += TextRenderer.getFontHeight() << 1;

        // On screen 0 listTop becomes 92 above 200 pixels when enabled, or below 200 pixels; in
        // other cases the computed value stays.
        if (currentScreen == 0) {
            if (Game.screenHeight > 200 && enabled) {
                listTop = 92;
            } else if (Game.screenHeight < 200) {
                listTop = 92;
            }
        }
        graphics.setColor(textColor);
        int headerRows = 0;
        if (headerLines != null) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            TextRenderer.setFontMode(128);

            // Flag 0x8000 headers are wrapped to screen width minus 35. Screen 9 draws them at the
            // list top; others move up 15 pixels per wrapped row.
            if ((screenFlags & 0x8000) != 0) {
                int[] wrapped;
                headerRows = (wrapped = TextRenderer.wrapText(headerLines, Text.getText(screenTable[currentScreen][3]), Game.screenWidth - 35)).length;
                boolean flag = (screenFlags & 0x10000) != 0;
                if (currentScreen == 9) {
                    TextRenderer.drawWrappedText(graphics, headerLines, wrapped, 10, listTop - (TextRenderer.getFontHeight() << 1), Game.screenWidth - 20, (Game.screenHeight * 5) / 10, listTop - (TextRenderer.getFontHeight() << 1), 3, flag, headerLines.length);
                } else {
                    TextRenderer.drawWrappedText(graphics, headerLines, wrapped, 10, listTop - (TextRenderer.getFontHeight() << 1) - wrapped.length * 15, Game.screenWidth - 20, (Game.screenHeight * 5) / 10, listTop - (TextRenderer.getFontHeight() << 1), 3, flag, headerLines.length);
                }
            } else if (currentScreen == 5 || currentScreen == 11 || currentScreen == 12 || Game.gameState == 4 && currentScreen == 7) {
                int slide;
                // slide is the distance from the centred position to fully off the left edge,
                // scaled by fadeAlpha squared: screen 176 with header 60 gives 118, and at
                // fadeAlpha 128, 118*128*128>>16 = 29.
                slide = (Game.screenWidth - TextRenderer.getWidth(headerLines) >> 1) + TextRenderer.getWidth(headerLines);
                slide = slide * fadeAlpha * fadeAlpha >> 16;
                // While fading out, the header starts a further 10 pixels left.
                if (inTransition) {
                    slide += 10;
                }

                TextRenderer.drawGlyphs(graphics, (Game.screenWidth - TextRenderer.getWidth(headerLines) >> 1) - slide, listTop - TextRenderer.getFontHeight(), headerLines);
            } else {
                int slide = (Game.screenWidth - TextRenderer.getWidth(headerLines) >> 1) + TextRenderer.getWidth(headerLines);
                slide = slide * fadeAlpha * fadeAlpha >> 16;

                if (inTransition) {
                    slide += 10;
                }
                TextRenderer.drawGlyphs(graphics, (Game.screenWidth - TextRenderer.getWidth(headerLines) >> 1) - slide - 6, listTop - (TextRenderer.getFontHeight() << 1), headerLines);
            }
        }

        // Flags 0x1000, 0x2000 and 0x4000 choose font mode 129, 128 or 130 for the items, and the
        // first match wins.
        if ((screenFlags & 0x1000) != 0) {
            TextRenderer.setFontMode(129);
        } else if ((screenFlags & 0x2000) != 0) {
            TextRenderer.setFontMode(128);
        } else if ((screenFlags & 0x4000) != 0) {
            TextRenderer.setFontMode(130);
        }
        // When the view has fully collapsed a zero-height clip hides the items.
        if (visibleHeight > 1) {
            graphics.setClip(0, listTop + visibleOffset + 1, Game.screenWidth, visibleHeight - 1);
        } else {
            graphics.setClip(0, listTop + visibleOffset + 1, Game.screenWidth, 0);
        }
        if ((screenFlags & 2) == 0) {
            // rows start at startY minus the scroll, plus 6, plus 10 when a wrapped header took
            // rows.
            int rowY = startY - scrollOffset + 6 + (headerRows <= 0 ? 0 : 10);
            
            int fontHeight = TextRenderer.getFontHeight();
            int headerShift = 0;
            // Flag 0x8000 screens push items down 30 pixels on screens taller than 220, otherwise
            // 15, and widen the clip by 10 when there is a header.
            if ((screenFlags & 0x8000) != 0) {
                if (Game.screenHeight > 220) {
                    headerShift = 30;
                } else {
                    headerShift = 15;
                }
                if (visibleHeight > 1) {
                    graphics.setClip(0, listTop + visibleOffset + 1 + headerShift, Game.screenWidth, visibleHeight - 1 + (headerRows > 0 ? 10 : 0));
                } else {
                    graphics.setClip(0, listTop + visibleOffset + 1 + headerShift, Game.screenWidth, 0);
                }
            }
            for (int i = 0; i < itemCount && itemLines != null; i++) {

                // Each entry is centred horizontally on its own width.
                int textX = Game.screenWidth - TextRenderer.getWidth(itemLines[i]) >> 1;
                // The flash count drops 32 per painted frame while it is above 0 and stops at 0.
                if ((itemFlash[i] > 0 || selectedIndex == i) && itemFlash[i] > 0) {
                    itemFlash[i] -= 32;
                    if (itemFlash[i] < 0) {
                        itemFlash[i] = 0;
                    }
                }
                if (itemLines[i] != null && itemFlash[i] < 128) {
                    // Narrow layout: one select sprite per row, and the selected row gets a
                    // cursorColor box widened by frame 2's width on both sides.
                    if (maxLineWidth < selectSprite.getFrameWidth(1)) {
                        int boxX = (Game.screenWidth - selectSprite.getFrameWidth(1) >> 1) - selectSprite.getFrameWidth(2);
                        if (selectedIndex == i) {
                            graphics.setColor(cursorColor);

                            graphics.fillRect(boxX - 2, rowY - 4 + headerShift, selectSprite.getFrameWidth(1) + (selectSprite.getFrameWidth(2) << 1) + 4, selectSprite.getFrameHeight(1) + 4);
                        }

                        selectSprite.draw(graphics, Game.screenWidth - selectSprite.getFrameWidth(1) >> 1, rowY - 2 + headerShift, 1, false);
                        TextRenderer.drawGlyphsLimited(graphics, textX, rowY + headerShift, itemLines[i], 65535);
                    } else {
                        // wide entries are drawn on two select sprites side by side
                        int leftX;
                        // Wide layout: two sprites overlapping by half a frame. Frame width 80 on
                        // a 176-pixel screen gives leftX (176-120)>>1 = 28 and rightX 68.
                        int rightX = (leftX = Game.screenWidth - selectSprite.getFrameWidth(1) * 3 / 2 >> 1) + selectSprite.getFrameWidth(1) / 2;
                        int boxWidth = selectSprite.getFrameWidth(1) / 2 + selectSprite.getFrameWidth(1) + 4 + (selectSprite.getFrameWidth(2) << 1);
                        if (selectedIndex == i) {
                            graphics.setColor(cursorColor);
                            graphics.fillRect(leftX - 2 - selectSprite.getFrameWidth(2), rowY - 4 + headerShift, boxWidth, selectSprite.getFrameHeight(1) + 4);
                        }
                        selectSprite.draw(graphics, leftX - 3, rowY - 2 + headerShift, 1, false);
                        selectSprite.draw(graphics, rightX + 3, rowY - 2 + headerShift, 1, false);
                        TextRenderer.drawGlyphsLimited(graphics, textX, rowY + headerShift, itemLines[i], 65535);
                        // On screens 2 and 11, the second entry gets bouncing triangles on both
                        // sides while selected; bounce = frameCount % 10 >> 2 cycles
                        // 0,0,0,0,1,1,1,1,2,2.
                        if ((currentScreen == 2 || currentScreen == 11) && selectedIndex == 1 && selectedIndex == i) {
                            int textWidth = TextRenderer.getWidth(itemLines[i]);
                            int bounce = Game.frameCount % 10 >> 2;
                            graphics.setColor(0);
                            TextRenderer.drawTriangle(graphics, (textX - bounce + 8) + textWidth, rowY + headerShift, (textX - bounce + 8) + textWidth, rowY + headerShift + 10, (textX - bounce + 8 + 8) + textWidth, rowY + headerShift + 5);
                            TextRenderer.drawTriangle(graphics, (textX + bounce) - 7, rowY + headerShift, (textX + bounce) - 7, rowY + headerShift + 10, (textX + bounce - 8) - 7, rowY + headerShift + 5);
                        }
                    }
                }
                // The same pitch as cursorY in update, so the highlighted row matches the scroll
                // target.
                rowY += fontHeight + 3;
            }

        } else {
            // Text block: drawn inside the list clip less one pixel at top and bottom, offset by
            // scrollOffset.
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, clipY + 1, Game.screenWidth, clipHeight - 2);
            TextRenderer.setFontMode(129);
            TextRenderer.drawWrappedText(graphics, itemLines[0], itemLines[1], 10, startY, Game.screenWidth - 40, viewHeight, -(scrollOffset - 6), 3, false, itemLines[0].length);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Scroll arrows appear when itemLines[1].length times font height exceeds the clip.
            // The down arrow hides at scrollMax and the up arrow at 0, and bounce cycles
            // 0,0,1,1,2.
            if (clipHeight - 2 < itemLines[1].length * TextRenderer.getFontHeight()) {
                int bounce = Game.frameCount % 5 >> 1;
                int arrowY = clipY + clipHeight + 3;
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(0xffffff);
                if (scrollTarget != scrollMax << 8) {
                    TextRenderer.drawTriangle(graphics, Game.centerX - 8, arrowY + 5 + bounce, Game.centerX - 2, arrowY + 5 + bounce, Game.centerX - 5, (arrowY + 9) + bounce);
                }
                if (scrollTarget != 0) {
                    TextRenderer.drawTriangle(graphics, Game.centerX + 8, (arrowY + 9) - bounce, Game.centerX + 2, (arrowY + 9) - bounce, Game.centerX + 5, (arrowY + 5) - bounce);
                }
            }
        }
    }

    /**
     * The request is stored only when transition is 0, so a second request during a fade is
     * dropped; the sound stop for 32768 and 32771 happens either way.
     */
    public static void setScreen(int screen, boolean keep) {
        switch (screen) {
        case 32768: 
        case 32771: 
            Game.stopSound(false);
            Game.stopSound(true);
            break;
        }
        if (transition == 0) {
            keepSelection = keep;
            pendingScreen = screen;
            if (Main.random != null) {
                // Each offset is a random value in -256..255.
                shakeX = (Main.random.nextInt() & 0x1ff) - 256;
                shakeY = (Main.random.nextInt() & 0x1ff) - 256;
            }
        }
    }

    /**
     * Follows the recorded return link with keep set, so the parent's selection comes back, and
     * skipSave keeps this swap from linking the parent to the child. It does nothing without a
     * link or while skipIntro is set.
     */
    private static void goBack() {
        if (returnScreens[currentScreen] != -1 && !Game.skipIntro) {
            skipSave = true;
            setScreen(returnScreens[currentScreen], true);
        }
    }

    /**
     * Re-encodes only the entries with bit 0x8000, whose text resolveString computes from
     * settings, after handleAction changed them.
     */
    private static void refreshItems() {
        for (int i = 0; i < itemCount; i++) {
            if ((screenTable[currentScreen][i + 4] & 0x8000) != 0) {
                itemLines[i] = TextRenderer.encodeText(resolveString(screenTable[currentScreen][i + 4]));
            }
        }

    }

    /**
     * The id under the cursor decides the response. Ids with bit 0x4000 go to handleAction with
     * the direction; the rest react only to confirm, through a switch on screen and then on item
     * id.
     */
    private static void onKeyPressed(int direction) {
        if ((currentScreen & 0x8000) == 0) {
            int item = screenTable[currentScreen][selectedIndex + 4];
            if ((item & 0x4000) != 0) {
                handleAction(item, direction);
            } else {
                if (direction == 0) {
                    switch (currentScreen) {
                    case 0: 
                        switch (item) {
                        // New game: with save data, screen 1 offers a choice; without, progress is
                        // reset and saved, and 32770 starts play.
                        case 5: 
                            if (Setup.saveData[0] != 0) {
                                setScreen(1, false);
                            } else {
                                Setup.resetSaveDefaults();
                                GameScene.stageInWorld = 0;
                                GameScene.worldIndex = 0;
                                Text.textPage = 0;
                                Creature.resetFlags();
                                Setup.saveSaveGame();
                                setScreen(32770, false);
                            }
                            break;

                        case 6: 
                            setScreen(3, false);
                            break;

                        case 7: 
                            setScreen(2, false);
                            break;

                        case 8: 
                            setScreen(6, false);
                            break;

                        case 9: 
                            setScreen(4, false);
                            break;
                        }
                        break;

                    case 2:
                    case 11: 
                        switch (item) {
                        case 20: 
                            setScreen(7, true);
                            break;
                        }
                        break;

                    case 1:
                        switch (item) {
                        case 23: 
                            setScreen(10, false);
                            break;

                        case 24: 
                            GameScene.loadGame();
                            setScreen(32770, false);
                            break;
                        }
                        break;

                    case 6:
                        switch (item) {
                        case 2: 
                            setScreen(32769, false);
                            break;

                        case 3: 
                            setScreen(0, false);
                            break;
                        }
                        break;

                    case 7:
                        // Language entries are 33024|k, so the low byte is the chosen index;
                        // update applies it when the screen is left, since the screen's flags
                        // include 8.
                        Setup.settings[2] = item & 0xff;
                        if (Game.skipIntro) {
                            setScreen(8, false);
                        } else {
                            goBack();
                        }
                        break;

                    // Stores sound on or off in bit 0x80 (keeping the level bits), then ends the
                    // first-run path: skipIntro cleared, main screen requested, ready set.
                    case 8:
                        switch (item) {
                        case 2: 
                            Setup.settings[0] |= 0x80;
                            break;

                        case 3: 
                            Setup.settings[0] &= 0x7f;
                            break;
                        }
                        Game.skipIntro = false;
                        setScreen(0, false);
                        ready = true;
                        break;

                    case 9:
                        switch (item) {
                        case 2: 
                            // Item 2 reloads the game under the loading display and requests
                            // 32768; item 3 ends through 32771.
                            GameScene.showLoading = true;
                            Game.stopSound(true);
                            GameScene.loadGame();
                            setScreen(32768, false);
                            GameScene.gameOver(false);
                            GameScene.showLoading = false;
                            break;

                        case 3: 
                            setScreen(32771, false);
                            break;
                        }
                        break;

                    case 10:
                        switch (item) {
                        case 3: 
                            setScreen(0, false);
                            break;

                        case 2: 
                            Setup.resetSaveDefaults();
                            GameScene.stageInWorld = 0;
                            GameScene.worldIndex = 0;
                            Text.textPage = 0;
                            Creature.resetFlags();
                            Setup.saveSaveGame();
                            setScreen(32770, false);
                            break;
                        }
                        break;

                    case 12:
                        switch (item) {
                        case 3: 
                            setScreen(5, false);
                            break;

                        case 2: 
                            GameScene.forceSkip = true;
                            GameScene.setPaused(false);
                            setScreen(32771, false);
                            break;
                        }
                        break;

                    case 4:
                    default:
                        break;

                    case 5:
                        switch (item) {
                        case 7: 
                            setScreen(11, false);
                            break;

                        case 16: 
                            GameScene.forceSkip = true;
                            GameScene.setPaused(false);
                            setScreen(32768, false);
                            break;

                        case 17: 
                            setScreen(12, false);
                            break;
                        }
                        break;
                    }
                }

            }
        }
    }

    /**
     * Direction 0 handles the 49153 sound toggle, and +1/-1 handle the 57347 level; any other
     * pairing does nothing.
     */
    private static void handleAction(int action, int direction) {
        if (direction == 0) {
            switch (action) {
            case 49153: 
                // Ignored while Game.locked. Turning sound on plays sound 0 in state 3; turning it
                // off stops sound true if it is playing, otherwise sound false.
                if (!Game.locked) {
                    if ((Setup.settings[0] & 0x80) == 0) {
                        Setup.settings[0] = Setup.settings[0] | 0x80;
                        if (Game.gameState == 3) {
                            Game.playSound(0, true, true);
                        }
                    } else {
                        if (Game.isSoundPlaying(true, 0)) {
                            Game.stopSound(true);
                        } else {
                            Game.stopSound(false);
                        }
                        Setup.settings[0] = Setup.settings[0] & 0x7f;
                    }
                    refreshItems();
                    return;
                }
                break;
            }
            return;
        }
        switch (action) {
        case 57347: 
            int level = Setup.settings[0] & 0x7f;
            int newLevel;
            // The level is clamped to 0..2 while the 0x80 sound bit is kept. Level 1 gives
            // soundVolume 32*2 = 64.
            if ((newLevel = level + direction) > 2) {
                newLevel = 2;
            }
            if (newLevel < 0) {
                newLevel = 0;
            }
            Setup.settings[0] = Setup.settings[0] & 0x80 | newLevel;
            Game.soundVolume = 32 * ((Setup.settings[0] & 7) + 1);
            refreshItems();
            break;
        }
    }

    /**
     * Converts an item or header id to text: plain ids go to Text.getText, 0x8000 ids are computed
     * from settings or language names, and unknown ones give a fixed error string.
     */
    private static String resolveString(int id) {
        if ((id & 0x8000) != 0) {
            // Masking with 0x8100 picks out the language-name tag. Its low byte is the index, for
            // example 33024|5 reads language name 5.
            if ((id & 0x8100) == 33024) {
                return Text.getLanguageName(id & 0xff);
            }
            switch (id) {
            case 49153: 
                // Shows text 11 while sound is off and 12 while it is on.
                return Text.getText((Setup.settings[0] & 0x80) == 0 ? 11 : 12);

            case 57347: 
                // Appends level + 1 to text 15, so level 0 reads as 1.
                return (new StringBuffer(String.valueOf(Text.getText(15)))).append((Setup.settings[0] & 7) + 1).toString();

            case 32772: 
                // Chooses between the two version strings by settings[2].
                if (Setup.settings[2] == 3) {
                    return Main.versionLabel;
                }
                return Main.versionText;

            case 32773: 
                return "\n";
            }
            return "dynastring error";
        } else {
            return Text.getText(id);
        }
    }

    /**
     * Fills the eight star positions from Main.random, each a 16-bit random value times screen
     * width or height shifted right 8. Main.random must be set before init calls this.
     */
    private static void loadStars() {
        for (int i = 0; i < 8; i++) {
            starX[i] = (Main.random.nextInt() & 0xffff) * Game.screenWidth >> 8;
            starY[i] = (Main.random.nextInt() & 0xffff) * Game.screenHeight >> 8;
        }

    }
}
