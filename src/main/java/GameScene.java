/*
 * Runs one level of play as all-static state. loadLevel reads a level resource into a tile map,
 * trigger, npc and event tables and a 58-slot actor array. Each frame, update() turns input into
 * actions for the hero or the partner's aiming cursor, eases the camera, ticks and collides
 * actors, and fires events when switch bits change; paint() draws the wrapping tile buffer,
 * actors, HUD, dialogs and form selector. Code requests a play phase in nextState, and update()
 * adopts it once screen transitions allow; initLevel must run before update or paint. Positions
 * are fixed point, with 16 units per pixel and 256 per 16-pixel tile.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{

	/**
	 * While this is set, play logic in state 0 is skipped every frame until a frame whose count is
	 * a multiple of 5 clears it.
	 */
	public static boolean forceSkip;
	public static boolean cheatsEnabled;
	/**
	 * Once true, paint draws only the closing text on black.
	 */
	public static boolean gameFinished = false;
	/**
	 * The solid and wall ids are compared with the type that tileTypeAt returns, not with raw map
	 * cells; the ladder id is passed to snapToTile.
	 */
	public static int solidTileId = 2;
	public static int ladderTileId = 4;
	public static int wallTileId = 8;
	/**
	 * Makes the next updateCamera repaint the whole levelImage instead of only the strips that
	 * scrolled in; centerCamera and crumbleTile set it.
	 */
	public static boolean needRedraw;
	/**
	 * Wrapping off-screen buffer sized to cover the screen at any sub-tile offset; each map cell
	 * has a fixed place in it, so scrolling only repaints new strips.
	 */
	public static Image levelImage;
	public static int levelImageWidth;
	public static int levelImageHeight;
	public static int visibleTileCols;
	public static int visibleTileRows;
	/**
	 * Map cell shown at the buffer window's top-left; the prev pair keeps the previous frame's
	 * value so updateCamera can tell which columns and rows entered.
	 */
	public static int tileOriginX;
	public static int tileOriginY;
	public static int prevTileOriginX;
	public static int prevTileOriginY;
	/**
	 * Pixel offset of the visible window inside levelImage, reduced modulo the buffer size, so
	 * paint draws extra copies when the window wraps.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Per-frame statistics; updateActors zeroes the last three before counting, and paint zeroes
	 * drawnSpriteCount.
	 */
	public static int drawnSpriteCount;
	public static int activeActorCount;
	public static int animFrame;
	public static int pairTestCount;
	public static int collisionCount;
	/**
	 * Reset to 500 by gameOver and on entering the third world or later, and carried across
	 * sessions in Setup.saveData[4].
	 */
	public static int ammo = 500;
	/**
	 * Holds the most recent digits typed while the partner is controlled; update trims it from the
	 * front to cheatBufferMax characters and compares it with fixed digit strings.
	 */
	private static String cheatBuffer = "";
	private static int cheatBufferMax = 7;
	public static int stageInWorld;
	/**
	 * Together with stageInWorld, this picks the level resource; the per-world tables below are
	 * all indexed by worldIndex.
	 */
	public static int worldIndex;
	/**
	 * A world with 0 stages is never entered.
	 */
	public static final int[] stagesPerWorld = { 7, 8, 0, 0, 12 };
	public static final int[] spawnPeriods = { 99, 88, 0, 0, 55 };
	/**
	 * A map tile whose low 7 bits equal the world's specialTileIds entry is painted as a flat
	 * rectangle in the matching wallColors entry instead of a tileset frame; an id of 0 turns this
	 * off.
	 */
	public static final int[] wallColors = { 4342329, 2697521, 0, 5395018, 7551289 };
	public static final int[] specialTileIds = { 1, 1, 0, 37, 3 };
	/**
	 * Letterbox bars: fadingOut shrinks them from bannerY to zero when a level opens, and fadingIn
	 * grows them to Game.centerY to close one; paint draws bars bannerY + 2 high at the top and
	 * bottom while either runs.
	 */
	public static boolean fadingOut;
	public static boolean fadingIn;
	public static boolean rewardPending;
	public static int bannerY;
	/**
	 * Set by loadLevel and cleared by the first play frame, which runs the level-start events;
	 * while it is set, updateCamera leaves the tile buffer alone and paint draws no scene.
	 */
	public static boolean loading;
	/**
	 * Camera mode for updateCamera: 0 and 1 lead to either side, 2 looks below, 3 follows the
	 * partner's cursor, and 4 leads vertically while climbing.
	 */
	public static int facingDir = 1;
	/**
	 * Play phases as used here: 0 play, 1 dialog, 2 paused, 3 game finished, 4 form selector, 5
	 * game-over screen; savedState keeps the phase to return to after pause or game over.
	 */
	public static int state;
	public static int nextState;
	public static int savedState;
	/**
	 * playerSlot is set only when a type-0 creature is spawned directly rather than from the npc
	 * table, and is -1 until then; playerActor and partnerSlot record the type-0 and type-1
	 * creatures, and controlledSlot is whichever of them takes input.
	 */
	public static int playerSlot;
	public static int playerActor;
	public static int partnerSlot;
	public static int controlledSlot;
	/**
	 * Camera's top-left in pixels, recomputed at the start of each updateActors.
	 */
	public static int[] viewOffset = new int[2];
	public static int[] cameraPos = new int[2];
	/**
	 * Entries 2 and 3 hold half the screen in fixed point and serve as the lowest camera centre;
	 * entries 4 and 5 hold the screen size shifted by 3, which is also half the screen in fixed
	 * point.
	 */
	public static int[] cameraBounds = new int[6];
	/**
	 * Camera limits while aiming with the partner: its position plus or minus hitRange, held at
	 * least half a screen from the map's top-left and short of the far edges.
	 */
	public static int[] clampRect = new int[4];
	/**
	 * Limits for the partner's aiming cursor, computed from the partner's position when control
	 * passes to it.
	 */
	public static int[] scrollBounds = new int[4];
	/**
	 * Entries 2 and 3 are the half screen plus 512 (two tiles), the extent around the camera
	 * within which npcs spawn and triggers count as on screen.
	 */
	public static int[] edgeBounds = new int[4];
	/**
	 * Highest camera centre, set per level from the map size.
	 */
	public static int[] cameraMax = new int[2];
	/**
	 * Slot the camera follows in every mode except 3.
	 */
	public static int focusSlot;
	/**
	 * tileShift turns pixels into fixed point, cellShift turns tiles into buffer pixels, and
	 * pixelCellShift turns fixed point into cells; a fixed x of 900 lies in cell 900 >> 8 = 3, at
	 * pixel 900 >> 4 = 56.
	 */
	public static int tileShift = 4;
	public static int cellShift = 4;
	public static int pixelCellShift = 8;
	public static int tileSize = 16;
	/**
	 * Evaluates as (2 * 16) << 4 = 512, two tiles in fixed point, because * binds tighter than <<.
	 */
	public static int hitRange = 2 * tileSize << tileShift;
	/**
	 * Bit set of level switches; prevButtonState is the value last handled, and buttonChange holds
	 * the XOR of the two while applySwitchChanges runs.
	 */
	public static int buttonState;
	public static int prevButtonState;
	public static int buttonChange;
	/**
	 * Slot layout: 0 to 15 hold plain GameNodes, 16 to 45 Creatures and 46 to 57 ParticleEffects,
	 * with slot 46 the shared emitter that initEffects configures.
	 */
	public static int firstActorSlot = 0;
	public static int enemySlotStart = 16;
	public static int effectSlot = 46;
	/**
	 * Replaced wholesale by initLevel and nextLevel and set to null by freeLevel, so a reference
	 * to the array goes stale across a level change.
	 */
	public static GameNode[] actors = new GameNode[58];
	/**
	 * Identity order 0 to 57 built by createSlots; updateActors skips all actor work while it is
	 * null.
	 */
	public static int[] slotOrder;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Each cell packs the tile value in bits 0 to 6 (0 means empty), a blocking flag in bit 7, and
	 * in bits 8 to 15 the tile that replaces it when it crumbles.
	 */
	public static short[] tileMap;
	/**
	 * Derived from the map width at load: 64 cells give (64 >> 5) << 8 = 512, and 20 cells give
	 * (20 >> 4) << 8 = 256.
	 */
	public static int scrollLimit;
	public static final int[] skyColors = { 14204599, 0, 0, 5541494, 15896110, 0 };
	public static SpriteSheet tileset;
	public static SpriteSheet dialogSprites;
	public static SpriteSheet menuSprites;
	public static int npcCount;
	/**
	 * Npc records of 12 ints each, filled by loadActors; entry 0 is 1 while the npc may still be
	 * spawned.
	 */
	public static int[] npcTable;
	/**
	 * Reused buffer that loadActors overwrites for every directly spawned record.
	 */
	private static int[] actorScratch;
	/**
	 * hoverSlot is the triggerTable offset of the trigger the tracked position is inside, or -1;
	 * actorScanIndex is the record checkTriggers tests this frame, advancing one per frame.
	 */
	public static int hoverSlot;
	public static int hoverIndex;
	public static int actorScanIndex;
	public static int triggerTableSize;
	/**
	 * Trigger records of 13 ints: 0 state, 1 group id, 4 to 7 the rectangle, 8 condition, 9 switch
	 * mask, 10 bits set on entry, 11 and 12 the offset and count of its npc run.
	 */
	public static int[] triggerTable;
	/**
	 * Asks updateActors to run sortActors on the next frame instead of waiting for the 600-frame
	 * period.
	 */
	public static boolean sortPending;
	public static int eventCount;
	/**
	 * Event records of 7 ints: 0 when the event runs, 1 its action, 2 and 3 parameters, 4
	 * condition, 5 switch mask, 6 switch bits to set or clear.
	 */
	public static int[] eventTable;
	/**
	 * Eight values per creature type, copied into attributes by applyTemplate; types at or beyond
	 * the table length get no template.
	 */
	public static final int[][] actorTemplates;
	/**
	 * Three values per GameNode type (for attributes 12, 14 and 1), read at type * 3; the 60
	 * entries cover types 0 to 19.
	 */
	public static final int[] actorSpawnTable;
	/**
	 * Eight cooldowns set by event action 3 and cleared by action 6 and by every level load.
	 */
	public static int[] weaponCooldowns;
	public static boolean menuDone;
	public static boolean menuActive;
	/**
	 * Dialog openness from 0 to 256, moved 16 per frame by updateDialog, so opening or closing
	 * takes 16 frames.
	 */
	public static int transitionTimer;
	/**
	 * Kind 0 is a dialog with a portrait beside the text, 1 is plain text from Text.getText, and 2
	 * is a full-screen page with a chapter title and portrait.
	 */
	public static int menuKind;
	public static int menuIndex;
	public static int menuPage;
	/**
	 * Encoded dialog text and its wrapped line widths; updateDialog rebuilds both whenever
	 * menuText is null.
	 */
	public static int[] menuText;
	public static int[] menuTextWidths;
	public static int textHeight;
	public static int textWidth;
	public static int textX;
	/**
	 * Scroll values are in 1/256 pixel; scrollPos eases toward scrollTarget, which stays within 0
	 * to scrollMax.
	 */
	public static int scrollPos;
	public static int scrollTarget;
	public static int scrollMax;
	/**
	 * Set during initLevel so that update returns right after adopting any state change.
	 */
	private static boolean initFlag;
	/**
	 * When set, leaving pause reloads the sound resources.
	 */
	public static boolean reloadPending;
	public static boolean showLoading;
	/**
	 * Fixed at class initialization from Game.screenHeight; a 208-pixel screen gives 18, then 12
	 * and 4.
	 */
	private static final int hudBarHeight;
	private static final int healthBarHeight;
	private static final int powerBarHeight;
	/**
	 * crumbleDepth counts cells crumbled in the current cascade; pendingTileCoords holds one
	 * deferred cell, with (0, 0) meaning none.
	 */
	private static int crumbleDepth;
	private static int[] pendingTileCoords;
	/**
	 * Set when the game is finished; paint then skips the scene and nextLevel skips loading.
	 */
	public static boolean musicPending;

	static
	{
		actorScratch = new int[12];
		actorTemplates = (new int[][]
		{
				new int[]
				{ 6, 252, 64, 192, 160, 204, 160, 61193 },
				new int[]
				{ 6, 252, 64, 192, 160, 204, 160, 93961 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 32013 },
				new int[]
				{ 6, 240, 64, 192, 160, 204, 160, 32013 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 32013 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 32013 },
				new int[]
				{ 6, 252, 64, 192, 160, 204, 160, 2829 },
				new int[]
				{ 6, 252, 64, 192, 160, 204, 160, 2829 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 265 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 32009 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 11529 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 256 },
				new int[]
				{ 6, 252, 64, 192, 160, 204, 160, 769 },
				new int[]
				{ 6, 252, 64, 192, 160, 204, 160, 769 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 257 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 257 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 265 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 257 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 2825 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 12041 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 12041 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 2825 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 },
				new int[]
				{ 6, 248, 64, 192, 160, 204, 160, 3841 }
		});
		actorSpawnTable = (new int[]
		{ 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0,
				32, 9, 32, 16, 1, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9,
				32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1 });
		weaponCooldowns = (new int[8]);
		// These heights are final, so Game.screenHeight must already hold the screen size when
		// this class is first used.
		hudBarHeight = Game.screenHeight / 11;
		healthBarHeight = (2 * hudBarHeight) / 3;
		powerBarHeight = hudBarHeight / 4;
		crumbleDepth = 0;
		pendingTileCoords = new int[2];
		musicPending = false;
	}

	/**
	 * Builds a fresh level from worldIndex and stageInWorld. It paints the loading screen, sizes
	 * the tile buffer to the screen, allocates slots, loads the level and effects, and then starts
	 * the camera. initFlag stays set throughout, so update skips play meanwhile.
	 */
	public static void initLevel()
	{
		initFlag = true;
		showLoading = true;
		// Paints right away with showLoading set, so the loading text is on screen while the
		// blocking load below runs.
		Game.repaintNow();
		actors = new GameNode[58];
		nextState = 0;
		state = nextState;
		buttonState = 0;
		prevButtonState = 0;
		transitionTimer = 0;
		menuActive = false;
		menuDone = true;
		playerSlot = -1;
		// For a 176 by 208 screen: (175 >> 4) + 2 = 12 columns and (207 >> 4) + 2 = 14 rows,
		// giving a 192 by 224 pixel buffer.
		visibleTileCols = 2 + (Game.screenWidth - 1 >> cellShift);
		visibleTileRows = 2 + (Game.screenHeight - 1 >> cellShift);
		levelImageWidth = visibleTileCols << cellShift;
		levelImageHeight = visibleTileRows << cellShift;
		// Shift binds after subtraction, so this is screenWidth << 3, half the screen width in
		// fixed point.
		cameraBounds[4] = Game.screenWidth << tileShift - 1;
		cameraBounds[5] = Game.screenHeight << tileShift - 1;
		levelImage = Image.createImage(levelImageWidth, levelImageHeight);
		focusSlot = -1;
		cameraBounds[0] = 0;
		cameraBounds[1] = 0;
		cameraBounds[2] = Game.centerX << tileShift;
		cameraBounds[3] = Game.centerY << tileShift;
		edgeBounds[0] = 0;
		edgeBounds[1] = 0;
		// The spawn extent is the half screen plus 512, two tiles in fixed point on each side.
		edgeBounds[2] = cameraBounds[2] + 512;
		edgeBounds[3] = cameraBounds[3] + 512;
		// createSlots must run before loadLevel and initEffects, because loadLevel only clears
		// slots below 46 and initEffects casts slot 46 to ParticleEffect.
		createSlots();
		needRedraw = true;
		loadLevel(worldIndex, stageInWorld);
		initEffects();
		dialogSprites = (SpriteSheet)Game.resources.getObject("D0");
		menuSprites = (SpriteSheet)Game.resources.getObject("M0");
		// Starts the camera at its lowest centre, overriding where spawning the hero placed it;
		// updateCamera then eases toward the hero.
		cameraPos[0] = cameraBounds[2];
		cameraPos[1] = cameraBounds[3];
		initFlag = false;
		showLoading = false;
	}

	/**
	 * Runs one frame of the scene. It first adopts any requested state, then dispatches: play
	 * reads input and advances the world, dialog and pause keep the display refreshed, and the
	 * form selector edits Creature.selectedForm.
	 */
	public static void update()
	{
		// Play resumes only once no screen transition runs and the dialog has fully closed; pause
		// is taken at once; every other state waits for the transition alone.
		if (state != nextState)
		{
			switch (nextState)
			{
				case 0:
					if (ScreenController.transition == 0 && transitionTimer == 0)
					{
						state = nextState;
					}
					break;
				case 2:
					state = nextState;
					break;
				default:
					if (ScreenController.transition == 0)
					{
						state = nextState;
					}
					break;
			}
		}
		if (initFlag)
		{
			return;
		}
		switch (state)
		{
			case 0:
			{
				// Bars shrink by an eighth of their height, at least 1 per frame; from 80 the
				// steps are 10, 8, 7 and so on down to 0.
				if (fadingOut)
				{
					int step;
					if ((step = bannerY >> 3) < 1)
					{
						step = 1;
					}
					bannerY -= step;
					if (bannerY <= 0)
					{
						fadingOut = false;
					}
				}
				if (fadingIn)
				{
					if (bannerY == Game.centerY)
					{
						Game.stopSound(false);
					}
					int step;
					// Bars grow by an eighth of the remaining gap to Game.centerY, at least 1 per
					// frame, so they slow as they close.
					if ((step = Game.centerY - bannerY >> 3) < 1)
					{
						step = 1;
					}
					bannerY += step;
					if (worldIndex == 2 && bannerY >= Game.centerY >> 1 && !Game.isSoundPlaying(false, 1))
					{
						Game.playSound(1, false, false);
					}
					// Once the bars have closed, the level is over: either the game ends or the
					// next stage loads.
					if (bannerY >= Game.centerY)
					{
						fadingIn = false;
						// True only on the last stage of the last world; with 12 stages in world
						// 4, stageInWorld 11 gives 12 <= 12 and 4 + 1 >= 5.
						if (stagesPerWorld[worldIndex] <= stageInWorld + 1 && worldIndex + 1 >= stagesPerWorld.length)
						{
							ScreenController.setScreen(32771, false);
							musicPending = true;
							state = 3;
							Game.gameState = 3;
							worldIndex = 0;
							stageInWorld = 0;
							gameFinished = true;
							Game.repaintNow();
							Setup.resetSaveDefaults();
							Setup.saveSaveGame();
							return;
						}
						// The loading text is painted synchronously before nextLevel blocks on
						// loading.
						showLoading = true;
						Game.repaintNow();
						showLoading = false;
						nextLevel();
						if (worldIndex >= stagesPerWorld.length)
						{
							return;
						}
					}
					// While the bars close, no input or actor updates run.
					break;
				}
				// Play is skipped while a screen transition runs (unless the level is still
				// loading), past the last world, or while forceSkip holds; both branches end the
				// frame.
				if (ScreenController.transition != 0 && !loading || worldIndex >= stagesPerWorld.length || forceSkip)
				{
					if (Game.frameCount % 5 == 0)
					{
						forceSkip = false;
						return;
					}
					break;
				}
				// The first play frame after a load runs the level-start events (kind 0) exactly
				// once.
				if (loading)
				{
					runEvents(0, 0);
					loading = false;
				}
				// Pressing input mask 64 calls stopSound for both flag values and pauses.
				if (TextRenderer.wasPressed(64))
				{
					Game.stopSound(true);
					Game.stopSound(false);
					setPaused(true);
				}
				// Hero control applies only while input goes to the hero and it is not in action
				// 11.
				if (controlledSlot == playerActor && !((Creature) actors[playerSlot]).isAction(11))
				{
					if (playerSlot != -1)
					{
						// attributes[36] counts frames of horizontal input on the ground, and
						// input mask 32776 clears it. Starting to move sets action 1 with a push
						// of 32. Actions 1 and 13 keep pushing 32, while actions 2 and 3 push only
						// 1.
						if (TextRenderer.isDown(8194) && ((Creature) actors[playerSlot]).onGround
								&& !((Creature) actors[playerSlot]).isAction(9) && !((Creature) actors[playerSlot]).isAction(10))
						{
							((Creature) actors[playerSlot]).attributes[36]++;
							if (!((Creature) actors[playerSlot]).isAction(1) && !((Creature) actors[playerSlot]).isAction(13))
							{
								if (!((Creature) actors[playerSlot]).isAction(2) && !((Creature) actors[playerSlot]).isAction(3))
								{
									((Creature) actors[playerSlot]).setAction(1);
									actors[playerSlot].velocity[0] += 32;
								}
								else if (((Creature) actors[playerSlot]).isAction(2) || ((Creature) actors[playerSlot]).isAction(3))
								{
									actors[playerSlot].velocity[0]++;
								}
							}
							else
							{
								actors[playerSlot].velocity[0] += 32;
							}
						}
						// Mirror of the branch above, with negative pushes.
						if (TextRenderer.isDown(2049) && ((Creature) actors[playerSlot]).onGround
								&& !((Creature) actors[playerSlot]).isAction(9) && !((Creature) actors[playerSlot]).isAction(10))
						{
							((Creature) actors[playerSlot]).attributes[36]++;
							if (!((Creature) actors[playerSlot]).isAction(1) && !((Creature) actors[playerSlot]).isAction(13))
							{
								if (!((Creature) actors[playerSlot]).isAction(2) && !((Creature) actors[playerSlot]).isAction(3))
								{
									((Creature) actors[playerSlot]).setAction(1);
									actors[playerSlot].velocity[0] -= 32;
								}
								else if (((Creature) actors[playerSlot]).isAction(2) || ((Creature) actors[playerSlot]).isAction(3))
								{
									actors[playerSlot].velocity[0]--;
								}
							}
							else
							{
								actors[playerSlot].velocity[0] -= 32;
							}
						}
						// The 8 flag of attributes[2] records a negative heading; facingDir
						// follows it so the camera leads toward the side of movement.
						if (actors[playerSlot].velocity[0] > 0)
						{
							((Creature) actors[playerSlot]).attributes[2] &= ~8;
							facingDir = 1;
						}
						else if (actors[playerSlot].velocity[0] < 0)
						{
							((Creature) actors[playerSlot]).attributes[2] |= 8;
							facingDir = 0;
						}
						// Input mask 32776 behaves by case. It starts down a ladder when one is
						// found 50 pixels below (50 << 4 = 800 fixed), keeps descending by 20 when
						// already in action 7, and otherwise enters action 2. The ladder cases
						// switch the camera to vertical mode 4.
						if (TextRenderer.isDown(32776) && !((Creature) actors[playerSlot]).isAction(9) && !((Creature) actors[playerSlot]).isAction(10)
								&& !((Creature) actors[playerSlot]).isAction(6) && !((Creature) actors[playerSlot]).isAction(5))
						{
							((Creature) actors[playerSlot]).attributes[36] = 0;
							if (Creature.isOnLadder(actors[playerSlot].pos[0], actors[playerSlot].pos[1] + (50 << tileShift))
									&& !((Creature) actors[playerSlot]).isAction(7) && !((Creature) actors[playerSlot]).isAction(12))
							{
								((Creature) actors[playerSlot]).setAction(12);
								facingDir = 4;
							}
							else if (((Creature) actors[playerSlot]).isAction(7) && !((Creature) actors[playerSlot]).isAction(12))
							{
								actors[playerSlot].velocity[1] += 20;
								facingDir = 4;
							}
							else if (!((Creature) actors[playerSlot]).isAction(3) && !((Creature) actors[playerSlot]).isAction(18)
									&& !((Creature) actors[playerSlot]).isAction(20) && !((Creature) actors[playerSlot]).isAction(12))
							{
								((Creature) actors[playerSlot]).setAction(2);
							}
						}
						else if (!((Creature) actors[playerSlot]).isAction(2) && !((Creature) actors[playerSlot]).isAction(4)
								&& !((Creature) actors[playerSlot]).isAction(3))
						{
							// With no down input, a grounded, stopped hero outside actions 2 to 4
							// and the listed actions falls back to action 8. In actions 2, 3 or 4,
							// the next branch sets action 4 unless a listed action runs.
							if (((Creature) actors[playerSlot]).onGround && !((Creature) actors[playerSlot]).isAction(20)
									&& !((Creature) actors[playerSlot]).isAction(18) && !((Creature) actors[playerSlot]).isAction(3)
									&& actors[playerSlot].velocity[0] == 0 && !((Creature) actors[playerSlot]).isAction(9)
									&& !((Creature) actors[playerSlot]).isAction(10) && !((Creature) actors[playerSlot]).isAction(12))
							{
								((Creature) actors[playerSlot]).setAction(8);
							}
						}
						else if (!((Creature) actors[playerSlot]).isAction(20) && !((Creature) actors[playerSlot]).isAction(18)
								&& !((Creature) actors[playerSlot]).isAction(3) && !((Creature) actors[playerSlot]).isAction(9)
								&& !((Creature) actors[playerSlot]).isAction(10) && !((Creature) actors[playerSlot]).isAction(12)
								&& !((Creature) actors[playerSlot]).isAction(2) && !((Creature) actors[playerSlot]).isAction(5))
						{
							((Creature) actors[playerSlot]).setAction(4);
						}
						// Input mask 516 behaves by case. With attributes[26] equal to 2 it sets
						// action 4. Over a ladder it climbs up by 20 and snaps to the ladder tile.
						// On the ground it jumps. While climbing, it switches to action 12 and
						// keeps rising.
						if (TextRenderer.isDown(516) && !((Creature) actors[playerSlot]).isAction(9) && !((Creature) actors[playerSlot]).isAction(10))
						{
							if (actors[playerSlot].attributes[26] == 2)
							{
								((Creature) actors[playerSlot]).setAction(4);
							}
							else if (Creature.isOnLadder(actors[playerSlot].pos[0], actors[playerSlot].pos[1])
									&& !((Creature) actors[playerSlot]).isAction(12))
							{
								((Creature) actors[playerSlot]).setAction(7);
								actors[playerSlot].velocity[1] -= 20;
								((Creature) actors[playerSlot]).snapToTile(ladderTileId);
								facingDir = 4;
							}
							else if (!((Creature) actors[playerSlot]).isAction(2) && !((Creature) actors[playerSlot]).isAction(5)
									&& ((Creature) actors[playerSlot]).onGround && !((Creature) actors[playerSlot]).isAction(7)
									&& !((Creature) actors[playerSlot]).isAction(12))
							{
								// The run counter picks the jump: fewer than 2 frames of
								// horizontal input give action 5, more give action 6.
								if (((Creature) actors[playerSlot]).attributes[36] < 2)
								{
									((Creature) actors[playerSlot]).setAction(5);
									((Creature) actors[playerSlot]).jumpQueued = true;
								}
								else
								{
									((Creature) actors[playerSlot]).setAction(6);
									((Creature) actors[playerSlot]).jumpQueued = true;
								}
							}
							else if (((Creature) actors[playerSlot]).isAction(7) && !((Creature) actors[playerSlot]).isAction(12))
							{
								((Creature) actors[playerSlot]).setAction(12);
								((Creature) actors[playerSlot]).advanceFrame(((Creature) actors[playerSlot]).attributes[26], 1, true);
								actors[playerSlot].velocity[1] -= 20;
								facingDir = 4;
							}
							else if (((Creature) actors[playerSlot]).isAction(12))
							{
								((Creature) actors[playerSlot]).setAction(12);
								facingDir = 4;
							}
						}
						// Masks 256 and 1024 jump sideways with a pending horizontal velocity of
						// -64 or 64; jumpQueued keeps the jump from restarting on later frames
						// while the key stays down.
						if (TextRenderer.isDown(256) && ((Creature) actors[playerSlot]).onGround && !((Creature) actors[playerSlot]).jumpQueued)
						{
							((Creature) actors[playerSlot]).setAction(6);
							((Creature) actors[playerSlot]).jumpQueued = true;
							((Creature) actors[playerSlot]).pendingVelX = -64;
							actors[playerSlot].advanceFrame(actors[playerSlot].attributes[26], 1, true);
						}
						if (TextRenderer.isDown(1024) && ((Creature) actors[playerSlot]).onGround && !((Creature) actors[playerSlot]).jumpQueued)
						{
							((Creature) actors[playerSlot]).setAction(6);
							((Creature) actors[playerSlot]).jumpQueued = true;
							((Creature) actors[playerSlot]).pendingVelX = 64;
							actors[playerSlot].advanceFrame(actors[playerSlot].attributes[26], 1, true);
						}
						// handled stops the same 4112 press that activated a touching type-14
						// creature from also starting an attack.
						int handled = 0;
						int target;
						// findTouching ignores creatures marked by markEnemies.
						if (TextRenderer.wasPressed(4112) && (target = findTouching(actors[playerSlot], 14)) != -1)
						{
							actors[target].activate();
							handled = 1;
						}
						// Attacks depend on form attributes[28]. While running, form 1 gives 16,
						// forms 0 and 2 give 13, and forms 3 and up stop (form 3 with 19, others
						// with 0). Standing gives 19, 15 or 0. In actions 2, 3, 18 or 20, the
						// result is 20, 18 or 3.
						if (TextRenderer.isDown(4112) && handled == 0 && !((Creature) actors[playerSlot]).isAction(9)
								&& !((Creature) actors[playerSlot]).isAction(10) && !((Creature) actors[playerSlot]).isAction(7)
								&& !((Creature) actors[playerSlot]).isAction(12))
						{
							if (!((Creature) actors[playerSlot]).isAction(2) && !((Creature) actors[playerSlot]).isAction(3)
									&& !((Creature) actors[playerSlot]).isAction(20) && !((Creature) actors[playerSlot]).isAction(18))
							{
								if (((Creature) actors[playerSlot]).isAction(1))
								{
									if (((Creature) actors[playerSlot]).attributes[28] < 3)
									{
										if (((Creature) actors[playerSlot]).attributes[28] == 1)
										{
											((Creature) actors[playerSlot]).setAction(16);
										}
										else
										{
											((Creature) actors[playerSlot]).setAction(13);
										}
									}
									else
									{
										if (((Creature) actors[playerSlot]).attributes[28] == 3)
										{
											((Creature) actors[playerSlot]).setAction(19);
										}
										else
										{
											((Creature) actors[playerSlot]).setAction(0);
										}
										actors[playerSlot].velocity[0] = 0;
									}
								}
								else if (!((Creature) actors[playerSlot]).isAction(2) && !((Creature) actors[playerSlot]).isAction(13)
										&& !((Creature) actors[playerSlot]).isAction(16) && !((Creature) actors[playerSlot]).isAction(3)
										&& !((Creature) actors[playerSlot]).isAction(18) && !((Creature) actors[playerSlot]).isAction(20))
								{
									if (((Creature) actors[playerSlot]).attributes[28] == 3)
									{
										((Creature) actors[playerSlot]).setAction(19);
									}
									else if (((Creature) actors[playerSlot]).attributes[28] == 1)
									{
										((Creature) actors[playerSlot]).setAction(15);
									}
									else
									{
										((Creature) actors[playerSlot]).setAction(0);
									}
								}
							}
							else if (((Creature) actors[playerSlot]).attributes[28] == 3)
							{
								((Creature) actors[playerSlot]).setAction(20);
							}
							else if (((Creature) actors[playerSlot]).attributes[28] == 1)
							{
								((Creature) actors[playerSlot]).setAction(18);
							}
							else
							{
								((Creature) actors[playerSlot]).setAction(3);
							}
							// animFrame steps through the seven-int records of
							// ParticleEffect.typeTables[0] and wraps to 0.
							animFrame++;
							if (animFrame >= ParticleEffect.typeTables[0].length / 7)
							{
								animFrame = 0;
							}
						}
						else if (!((Creature) actors[playerSlot]).isAction(13) && !((Creature) actors[playerSlot]).isAction(16))
						{
							if (((Creature) actors[playerSlot]).isAction(3) || ((Creature) actors[playerSlot]).isAction(20)
									|| ((Creature) actors[playerSlot]).isAction(18))
							{
								((Creature) actors[playerSlot]).setAnimation(2, true);
							}
						}
						else
						{
							((Creature) actors[playerSlot]).wake();
						}
						// switch control over to the partner and aim its cursor
						if (TextRenderer.wasPressed(262144) && !((Creature) actors[partnerSlot]).isAction(4) && ((Creature) actors[partnerSlot]).onGround)
						{
							((Creature) actors[playerSlot]).setAnimation(8, false);
							((Creature) actors[playerSlot]).advanceFrame(((Creature) actors[playerSlot]).attributes[26], 1, false);
							actors[playerSlot].attributes[30] = -1;
							((Creature) actors[partnerSlot]).setAnimation(6, false);
							((Creature) actors[partnerSlot]).advanceFrame(((Creature) actors[partnerSlot]).attributes[26], 1, false);
							// The partner stands still, and its fire cooldown attributes[27] is
							// cleared while it aims.
							actors[partnerSlot].velocity[0] = 0;
							actors[partnerSlot].velocity[1] = 0;
							((Creature) actors[partnerSlot]).attributes[27] = 0;
							// Input now steers the cursor, which starts 24 pixels (384 fixed)
							// above the partner, until mask 262144 is pressed again.
							controlledSlot = partnerSlot;
							((Creature) actors[partnerSlot]).effectX = actors[partnerSlot].pos[0];
							((Creature) actors[partnerSlot]).effectY = actors[partnerSlot].pos[1] - (24 << tileShift);
							if (tileTypeAt(((Creature) actors[partnerSlot]).effectX >> pixelCellShift,
									((Creature) actors[partnerSlot]).effectY >> pixelCellShift) == solidTileId
									|| ((Creature) actors[partnerSlot]).hasFlag(8))
							{
								((Creature) actors[partnerSlot]).effectX = actors[partnerSlot].pos[0];
								((Creature) actors[partnerSlot]).effectY = actors[partnerSlot].pos[1] - (24 << tileShift);
							}
							// Mode 3 makes the camera chase the cursor within clampRect.
							facingDir = 3;
							// With hitRange 512 and Game.centerX 88, a partner at x 1600 gives a
							// low limit of 1088, which is raised to 88 << 4 = 1408.
							clampRect[0] = actors[partnerSlot].pos[0] - hitRange;
							if (clampRect[0] < 0 + (Game.centerX << tileShift))
							{
								clampRect[0] = 0 + (Game.centerX << tileShift);
							}
							clampRect[1] = actors[partnerSlot].pos[1] - hitRange;
							if (clampRect[1] < 0 + (Game.centerY << tileShift))
							{
								clampRect[1] = 0 + (Game.centerY << tileShift);
							}
							clampRect[2] = actors[partnerSlot].pos[0] + hitRange;
							if (clampRect[2] > (mapWidth << pixelCellShift) - (Game.centerX + 6 << tileShift))
							{
								clampRect[2] = (mapWidth << pixelCellShift) - (Game.centerX + 6 << tileShift);
							}
							clampRect[3] = actors[partnerSlot].pos[1] + hitRange;
							if (clampRect[3] > (mapHeight << pixelCellShift) - (Game.centerY + 6 << tileShift))
							{
								clampRect[3] = (mapHeight << pixelCellShift) - (Game.centerY + 6 << tileShift);
							}
							// The cursor may travel hitRange plus half a screen from the partner.
							// It cannot pass the map's top-left, or come within 12 pixels (18
							// vertically) of the far edges.
							scrollBounds[0] = actors[partnerSlot].pos[0] - hitRange - (Game.centerX << tileShift);
							if (scrollBounds[0] < 0)
							{
								scrollBounds[0] = 0;
							}
							scrollBounds[1] = actors[partnerSlot].pos[1] - hitRange - (Game.centerY << tileShift);
							if (scrollBounds[1] < 0)
							{
								scrollBounds[1] = 0;
							}
							scrollBounds[2] = actors[partnerSlot].pos[0] + hitRange + (Game.centerX << tileShift) - (12 << tileShift);
							if (scrollBounds[2] > (mapWidth << pixelCellShift) - (12 << tileShift))
							{
								scrollBounds[2] = (mapWidth << pixelCellShift) - (12 << tileShift);
							}
							scrollBounds[3] = actors[partnerSlot].pos[1] + hitRange + (Game.centerY << tileShift) - (12 << tileShift);
							if (scrollBounds[3] > (mapHeight << pixelCellShift) - (18 << tileShift))
							{
								scrollBounds[3] = (mapHeight << pixelCellShift) - (18 << tileShift);
							}
						}
						// Mask 128 opens the form selector (state 4).
						if (TextRenderer.wasPressed(128))
						{
							nextState = 4;
						}
					}
				}
				else if (playerSlot != -1)
				{
					if (TextRenderer.isDown(516))
					{
						((Creature) actors[partnerSlot]).effectVelY -= 32;
					}
					if (TextRenderer.isDown(32776))
					{
						((Creature) actors[partnerSlot]).effectVelY += 32;
					}
					if (TextRenderer.isDown(2049))
					{
						((Creature) actors[partnerSlot]).effectVelX -= 32;
					}
					if (TextRenderer.isDown(8194))
					{
						((Creature) actors[partnerSlot]).effectVelX += 32;
					}
					if (TextRenderer.isDown(256))
					{
						((Creature) actors[partnerSlot]).effectVelY -= 32;
						((Creature) actors[partnerSlot]).effectVelX -= 32;
					}
					if (TextRenderer.isDown(1024))
					{
						((Creature) actors[partnerSlot]).effectVelY -= 32;
						((Creature) actors[partnerSlot]).effectVelX += 32;
					}
					if (TextRenderer.isDown(16384))
					{
						((Creature) actors[partnerSlot]).effectVelX -= 32;
						((Creature) actors[partnerSlot]).effectVelY += 32;
					}
					if (TextRenderer.isDown(65536))
					{
						((Creature) actors[partnerSlot]).effectVelX += 32;
						((Creature) actors[partnerSlot]).effectVelY += 32;
					}
					// Hitting a cursor limit snaps the cursor to it and zeroes velocity on that
					// axis only.
					if (((Creature) actors[partnerSlot]).effectVelX != 0 || ((Creature) actors[partnerSlot]).effectVelY != 0)
					{
						if (scrollBounds[0] > ((Creature) actors[partnerSlot]).effectX)
						{
							((Creature) actors[partnerSlot]).effectVelX = 0;
							((Creature) actors[partnerSlot]).effectX = scrollBounds[0];
						}
						if (scrollBounds[1] > ((Creature) actors[partnerSlot]).effectY)
						{
							((Creature) actors[partnerSlot]).effectVelY = 0;
							((Creature) actors[partnerSlot]).effectY = scrollBounds[1];
						}
						if (scrollBounds[2] < ((Creature) actors[partnerSlot]).effectX)
						{
							((Creature) actors[partnerSlot]).effectVelX = 0;
							((Creature) actors[partnerSlot]).effectX = scrollBounds[2];
						}
						if (scrollBounds[3] < ((Creature) actors[partnerSlot]).effectY)
						{
							((Creature) actors[partnerSlot]).effectVelY = 0;
							((Creature) actors[partnerSlot]).effectY = scrollBounds[3];
						}
					}
					((Creature) actors[partnerSlot]).updateEffect();
					// The partner's frame follows its aim direction.
					actors[partnerSlot].frameIndex = ((Creature) actors[partnerSlot]).getAimDirection();
					// Firing needs cooldown attributes[27] at 0, then waits 40 frames. It emits
					// one particle at the cursor offset by 112 (7 pixels), and one 300 units above
					// the partner with random values from -31 to 31 and -9 to 9.
					if (TextRenderer.isDown(4112) && actors[partnerSlot].attributes[27] <= 0)
					{
						((ParticleEffect) actors[effectSlot]).emit(((Creature) actors[partnerSlot]).effectX + 112,
								((Creature) actors[partnerSlot]).effectY + 112, 2, 0, 3, 14, 0, playerSlot);
						((ParticleEffect) actors[effectSlot])
								.emit(actors[partnerSlot].pos[0], actors[partnerSlot].pos[1] - 300, Main.random.nextInt() % 32,
										Main.random.nextInt() % 10, 25, 9, 0, playerSlot);
						actors[partnerSlot].attributes[27] = 40;
					}
					if (actors[partnerSlot].attributes[27] > 0)
					{
						actors[partnerSlot].attributes[27]--;
					}
					// Every 18th frame the cursor drifts by a random amount from -19 to 19 on each
					// axis.
					if (Game.frameCount % 18 == 0)
					{
						((Creature) actors[partnerSlot]).effectVelX += Main.random.nextInt() % 20;
						((Creature) actors[partnerSlot]).effectVelY += Main.random.nextInt() % 20;
					}
					// Mask 262144 hands control back to the hero in the chosen form and restores
					// the camera side from its facing flag.
					if (TextRenderer.wasPressed(262144))
					{
						((Creature) actors[playerSlot]).setAnimation(1, true);
						((Creature) actors[partnerSlot]).setAnimation(0, true);
						controlledSlot = playerActor;
						actors[playerActor].attributes[28] = Creature.selectedForm;
						if (((Creature) actors[playerActor]).hasFlag(8))
						{
							facingDir = 0;
						}
						else
						{
							facingDir = 1;
						}
					}
					// Each press appends the digit tied to its mask; only presses made during
					// partner aiming are recorded.
					if (TextRenderer.wasPressed(4096))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("5").toString();
					}
					if (TextRenderer.wasPressed(512))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("2").toString();
					}
					if (TextRenderer.wasPressed(32768))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("8").toString();
					}
					if (TextRenderer.wasPressed(2048))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("4").toString();
					}
					if (TextRenderer.wasPressed(8192))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("6").toString();
					}
					if (TextRenderer.wasPressed(256))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("1").toString();
					}
					if (TextRenderer.wasPressed(1024))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("3").toString();
					}
					if (TextRenderer.wasPressed(16384))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("7").toString();
					}
					if (TextRenderer.wasPressed(65536))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("9").toString();
					}
					if (TextRenderer.wasPressed(128))
					{
						cheatBuffer = new StringBuffer().append(cheatBuffer).append("0").toString();
					}
					// Keeps the last cheatBufferMax digits: an eighth digit drops the oldest, so
					// "01234567" becomes "1234567".
					if (cheatBuffer.length() > cheatBufferMax)
					{
						cheatBuffer = cheatBuffer.substring(1);
					}
					// Codes are compared as whole strings. The first two subtract 268435456 from
					// buttonState, which applySwitchChanges then reports as a switch change, and
					// the second also sets stageInWorld to 20. The fourth leaves the buffer
					// intact.
					if (cheatBuffer.equals(new String("0567580")))
					{
						buttonState -= 268435456;
						cheatBuffer = "";
					}
					else if (cheatBuffer.equals(new String("0567960")))
					{
						stageInWorld = 20;
						buttonState -= 268435456;
						cheatBuffer = "";
					}
					else if (cheatBuffer.equals(new String("0254860")))
					{
						Creature.stateFlags[0] = true;
						Creature.stateFlags[1] = true;
						Creature.stateFlags[2] = true;
						Creature.stateFlags[3] = true;
						Creature.stateFlags[4] = true;
						cheatBuffer = "";
					}
					else if (cheatBuffer.equals(new String("0728260")))
					{
						cheatsEnabled = true;
					}
				}
				// The camera moves first so actors tick against the new view. Switch changes come
				// last, so bits set during ticks fire events in the same frame.
				updateCamera();
				updateActors();
				applySwitchChanges();
				return;
			}
			// Dialog frames fall through into the pause branch, so they also repaint and stop
			// sounds.
			case 1:
				updateDialog();
				facingDir = 1;
			case 2:
				Game.fullRepaint = false;
				Game.refresh();
				Game.stopSound(true);
				Game.stopSound(false);
				return;
			// Form selector: mask 4112 confirms only an unlocked form. Masks 2049 and 8194 step
			// through the forms with wrap-around, so with five forms 4 steps to 0 and 0 back to 4.
			case 4:
				if (TextRenderer.isDown(4112) && Creature.stateFlags[Creature.selectedForm])
				{
					actors[playerActor].attributes[28] = Creature.selectedForm;
					nextState = 0;
					TextRenderer.resetKeys();
				}
				if (TextRenderer.wasPressed(2049))
				{
					Creature.selectedForm++;
					if (Creature.selectedForm > Creature.stateFlags.length - 1)
					{
						Creature.selectedForm = 0;
					}
				}
				if (TextRenderer.wasPressed(8194))
				{
					Creature.selectedForm--;
					if (Creature.selectedForm < 0)
					{
						Creature.selectedForm = Creature.stateFlags.length - 1;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Advances every actor one frame and resolves contacts. It ticks actors, tests creature pairs,
	 * removes emptied slots and resumes one deferred crumble. It also re-sorts creatures and
	 * requests display refreshes on fixed periods.
	 */
	private static void updateActors()
	{
		if (actors != null && slotOrder != null)
		{
			activeActorCount = 0;
			pairTestCount = 0;
			collisionCount = 0;
			// Camera centre minus half a screen, converted from fixed point into pixels.
			viewOffset[0] = cameraPos[0] - cameraBounds[2] >> tileShift;
			viewOffset[1] = cameraPos[1] - cameraBounds[3] >> tileShift;
			// Triggers track the creature in slot 16, the first creature slot, which sortActors
			// fills with the lowest creature type.
			checkTriggers(actors[enemySlotStart].pos);
			if (controlledSlot != playerActor)
			{
				// while the partner is controlled, the rest of the scene runs at half speed
				if (Game.frameCount % 2 == 0)
				{
					// Even frames tick every non-null slot; odd frames tick only the partner.
					for (int slot = 0; slot < actors.length; slot++)
					{
						if (actors[slot] != null)
						{
							if (actors[slot].attributes != null)
							{
								activeActorCount++;
							}
							actors[slot].tick();
						}
					}
				}
				else
				{
					actors[partnerSlot].tick();
				}
			}
			else
			{
				// At full speed, only slots with attributes are ticked.
				for (int slot = 0; slot < actors.length; slot++)
				{
					if (actors[slot] != null && actors[slot].attributes != null)
					{
						if (actors[slot].attributes != null)
						{
							activeActorCount++;
						}
						actors[slot].tick();
					}
				}
			}
			// Creature pairs: each live creature from slot 17 with the 1 flag in attributes[1] and
			// a type below 9 is tested against later flagged creatures. A pair is tested only when
			// their tileX and tileY masks share a bit, and both sides get interact on overlap.
			int first = enemySlotStart + 1;
			// The loop advances first through slot 45, then runs the remaining steps once and
			// breaks.
			while (true)
			{
				if (first < enemySlotStart + 30)
				{
					if (actors[first] == null || actors[first].attributes == null || (actors[first].attributes[1] & 1) == 0)
					{
						first++;
						continue;
					}
					if (actors[first].attributes[0] < 9)
					{
						for (int second = first + 1 < enemySlotStart ? enemySlotStart : first + 1; second < enemySlotStart + 30; second++)
						{
							if (actors[second] != null && actors[second].attributes != null && (actors[second].attributes[1] & 1) != 0
									&& (actors[first].tileX & actors[second].tileX) != 0
									&& (actors[first].tileY & actors[second].tileY) != 0)
							{
								pairTestCount++;
								if (TextRenderer.rectsOverlap(actors[first].pos, actors[first].clipRect, actors[second].pos, actors[second].clipRect))
								{
									collisionCount++;
									actors[first].interact(actors[second]);
									actors[second].interact(actors[first]);
								}
							}
						}
					}
					first++;
					continue;
				}
				// The hero is then tested against every flagged slot below 46, GameNodes included,
				// with the same mask filter.
				int hero = playerActor;
				for (int other = 0; other < enemySlotStart + 30; other++)
				{
					if (actors[other] != null && actors[other].attributes != null && (actors[other].attributes[1] & 1) != 0
							&& (actors[hero].tileX & actors[other].tileX) != 0
							&& (actors[hero].tileY & actors[other].tileY) != 0)
					{
						pairTestCount++;
						if (TextRenderer.rectsOverlap(actors[hero].pos, actors[hero].clipRect, actors[other].pos, actors[other].clipRect))
						{
							collisionCount++;
							actors[hero].interact(actors[other]);
							actors[other].interact(actors[hero]);
						}
					}
				}
				// Slots whose attributes a tick cleared are released and emptied here; the rest
				// update their visibility.
				for (int slot = 0; slot < actors.length; slot++)
				{
					if (actors[slot] != null && actors[slot].attributes == null)
					{
						actors[slot].releaseData();
						actors[slot] = null;
						System.gc();
					}
					if (actors[slot] != null && actors[slot].attributes != null)
					{
						actors[slot].updateVisibility();
					}
				}
				// At most one deferred crumble resumes per frame, with the depth counter reset so
				// it spreads a few cells before queueing again.
				if (pendingTileCoords[0] == 0 && pendingTileCoords[1] == 0)
				{
					break;
				}
				int tileX = pendingTileCoords[0];
				int tileY = pendingTileCoords[1];
				pendingTileCoords[0] = 0;
				pendingTileCoords[1] = 0;
				crumbleDepth = 0;
				crumbleTile(tileX, tileY);
				break;
			}
		}
		// Creatures are re-sorted every 600 frames, or sooner after spawnActor asks for it.
		if (Game.frameCount % 600 == 0 || sortPending)
		{
			sortActors();
			sortPending = false;
		}
		// A display refresh is requested only on every third frame.
		if (Game.frameCount % 3 == 0)
		{
			Game.refresh();
		}
	}

	/**
	 * Pausing from any state but 2 saves the state, switches to 2 at once and opens screen 5; a
	 * pause request made during a screen transition is dropped. Resuming requests savedState,
	 * which update adopts once the transition ends, reloading sounds first if reloadPending.
	 */
	public static void setPaused(boolean paused)
	{
		if (paused)
		{
			Game.stopSound(false);
			if (state != 2 && ScreenController.transition == 0)
			{
				nextState = 2;
				savedState = state;
				state = nextState;
				ScreenController.setScreen(5, false);
				return;
			}
		}
		else if (state == 2)
		{
			if (reloadPending)
			{
				reloadPending = false;
				if (Game.resources != null)
				{
					Game.loadSounds(Game.resources);
				}
			}
			nextState = savedState;
		}
	}

	/**
	 * Releases every actor, drops the map and level tables, and clears the switches so the next
	 * level starts with none set.
	 */
	private static void freeLevel()
	{
		if (actors != null)
		{
			for (int slot = 0; slot < actors.length; slot++)
			{
				if (actors[slot] != null)
				{
					actors[slot].releaseData();
					actors[slot] = null;
				}
			}
			actors = null;
		}
		tileMap = null;
		slotOrder = null;
		npcTable = null;
		triggerTable = null;
		eventTable = null;
		buttonState = 0;
		prevButtonState = 0;
		buttonChange = 0;
		System.gc();
	}

	/**
	 * Also drops the shared sprite sheets and the tile buffer, so initLevel must run again before
	 * paint or update.
	 */
	public static void dispose()
	{
		freeLevel();
		tileset = null;
		dialogSprites = null;
		menuSprites = null;
		menuText = null;
		menuTextWidths = null;
		actors = null;
		eventTable = null;
		tileMap = null;
		musicPending = false;
		levelImage = null;
		System.gc();
	}

	/**
	 * Draws in layers: sky, tile buffer, GameNodes, creatures, the partner again while aiming,
	 * effects, letterbox bars, then the dialog or HUD and the form selector. The end text and the
	 * loading text each replace everything else.
	 */
	public static void paint(Graphics graphics)
	{
		if (gameFinished)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			String text = Text.getText(135);
			TextRenderer.setFontMode(129);
			TextRenderer.drawString(graphics, Game.screenWidth - TextRenderer.getStringWidth(text) >> 1, Game.centerY, text);
			return;
		}
		if (showLoading)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			String text = Text.getText(1);
			TextRenderer.setFontMode(129);
			// Centres the loading text by assuming 7 pixels per character.
			TextRenderer.drawString(graphics, Game.centerX - text.length() * 7 / 2, Game.centerY, text);
			return;
		}
		// The scene is drawn only once a level is loaded and a hero has been placed.
		if (!loading && playerSlot != -1 && !musicPending)
		{
			graphics.setColor(skyColors[worldIndex]);
			graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			drawnSpriteCount = 0;
			if (tileset != null)
			{
				int wrapX = 0;
				int wrapY = 0;
				// the level image is a wrapping buffer, so it may need to be drawn up to four times
				graphics.drawImage(levelImage, -scrollX, -scrollY, 20);
				// With a 192-pixel buffer on a 176-pixel screen, scrollX 20 >= 16 means the window
				// runs past the buffer's right edge, so a copy at x 172 fills the gap.
				if (scrollX >= levelImageWidth - Game.screenWidth)
				{
					wrapX = 1;
				}
				if (scrollY >= levelImageHeight - Game.screenHeight)
				{
					wrapY = 1;
				}
				if (wrapX != 0)
				{
					graphics.drawImage(levelImage, -scrollX + levelImageWidth, -scrollY, 20);
				}
				if (wrapY != 0)
				{
					graphics.drawImage(levelImage, -scrollX, -scrollY + levelImageHeight, 20);
					if (wrapX != 0)
					{
						graphics.drawImage(levelImage, -scrollX + levelImageWidth, -scrollY + levelImageHeight, 20);
					}
				}
			}
			if (actors != null)
			{
				// GameNodes with flag 7 are drawn first, beneath creatures.
				for (int slot = 0; slot < enemySlotStart; slot++)
				{
					if (actors[slot] != null && actors[slot].hasFlag(7))
					{
						drawnSpriteCount++;
						actors[slot].paint(graphics);
					}
				}
				// Creatures are drawn from slot 46 down to 16, so lower slots, which hold lower
				// types after sorting, end up on top.
				for (int slot = effectSlot; slot >= enemySlotStart; slot--)
				{
					if (actors[slot] != null && actors[slot].hasFlag(6))
					{
						drawnSpriteCount++;
						actors[slot].paint(graphics);
					}
				}
				// The aiming partner is drawn a second time so it stays above all creatures.
				if (controlledSlot != playerActor)
				{
					actors[partnerSlot].paint(graphics);
				}
				// Effects in slots 46 to 57 are drawn last.
				for (int slot = effectSlot; slot < actors.length; slot++)
				{
					if (actors[slot] != null && actors[slot].hasFlag(7))
					{
						drawnSpriteCount++;
						actors[slot].paint(graphics);
					}
				}
				if (fadingOut || fadingIn)
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, Game.screenWidth, bannerY + 2);
					graphics.fillRect(0, Game.screenHeight - bannerY - 2, Game.screenWidth, bannerY + 2);
				}
			}
			// The dialog takes the HUD's place while it is open or closing; the HUD is hidden
			// while paused, while bars run and on screen 9.
			if (menuActive && transitionTimer != 0)
			{
				TextRenderer.setFontMode(129);
				drawDialog(graphics);
			}
			else if (state != 2 && !fadingOut && !fadingIn && ScreenController.currentScreen != 9)
			{
				drawHud(graphics);
			}
			if (state == 4)
			{
				drawFormSelector(graphics);
			}
		}
	}

	/**
	 * Draws a black strip hudBarHeight tall at the bottom. It holds the hero's bar growing from
	 * the left and the partner's from the right, each from attributes[16] / attributes[17], with a
	 * power bar from ammo below. On a 176-pixel screen each half-bar is 86 pixels, so 30 of 60
	 * fills 43.
	 */
	private static final void drawHud(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, Game.screenHeight - hudBarHeight, Game.screenWidth, hudBarHeight);
		graphics.setColor(4473924);
		graphics.fillRect(2, Game.screenHeight - hudBarHeight + 2, Game.screenWidth - 4 >> 1, healthBarHeight - 4);
		graphics.fillRect(Game.screenWidth + 4 >> 1, Game.screenHeight - hudBarHeight + 2, Game.screenWidth - 4 >> 1, healthBarHeight - 4);
		graphics.fillRect(2, Game.screenHeight - powerBarHeight - 1, Game.screenWidth - 10, powerBarHeight - 2);
		graphics.setColor(12984615);
		graphics.fillRect(2, Game.screenHeight - hudBarHeight + 2,
				(Game.screenWidth - 4 >> 1) * actors[playerActor].attributes[16] / actors[playerActor].attributes[17], healthBarHeight - 4);
		// The partner bar is right-aligned: its fill starts at screenWidth minus its width.
		int partnerBar = (Game.screenWidth - 4 >> 1) * actors[partnerSlot].attributes[16] / actors[partnerSlot].attributes[17];
		graphics.fillRect(Game.screenWidth - partnerBar, Game.screenHeight - hudBarHeight + 2, partnerBar, healthBarHeight - 4);
		graphics.setColor(16328230);
		graphics.fillRect((Game.screenWidth - 4 >> 1) * actors[playerActor].attributes[16] / actors[playerActor].attributes[17],
				Game.screenHeight - hudBarHeight + 2, 2, healthBarHeight - 4);
		// The 2-pixel marker sits at the fill's edge and is held 2 pixels in when the bar is
		// empty.
		graphics.fillRect(Game.screenWidth - (partnerBar == 0 ? 2 : partnerBar), Game.screenHeight - hudBarHeight + 2, 2, healthBarHeight - 4);
		// The power bar's colours depend on whether the hero is in form 0.
		if (actors[playerActor].attributes[28] == 0)
		{
			graphics.setColor(6645093);
			// ammo is read as parts per 1000 of the bar width, so 500 fills half.
			graphics.fillRect(2, Game.screenHeight - powerBarHeight - 1, (Game.screenWidth - 10) * ammo / 1000, powerBarHeight - 2);
			graphics.setColor(8947848);
			graphics.fillRect(2 + (Game.screenWidth - 10) * ammo / 1000, Game.screenHeight - powerBarHeight - 1, 2, powerBarHeight - 2);
		}
		else
		{
			graphics.setColor(6656420);
			graphics.fillRect(2, Game.screenHeight - powerBarHeight - 1, (Game.screenWidth - 10) * ammo / 1000, powerBarHeight - 2);
			graphics.setColor(6927575);
			graphics.fillRect(2 + (Game.screenWidth - 10) * ammo / 1000, Game.screenHeight - powerBarHeight - 1, 2, powerBarHeight - 2);
		}
		graphics.setColor(16777215);
		TextRenderer.drawTriangle(graphics, Game.screenWidth - 8, Game.screenHeight - powerBarHeight - 1, Game.screenWidth - 3,
				Game.screenHeight - powerBarHeight - 1, Game.screenWidth - 6, Game.screenHeight - 2);
		TextRenderer.setFontMode(129);
		TextRenderer.drawString(graphics, 3, Game.screenHeight - hudBarHeight + (healthBarHeight - 8) / 2, Text.getText(21));
		TextRenderer.drawString(graphics, Game.screenWidth - TextRenderer.getStringWidth(Text.getText(22)) - 3,
				Game.screenHeight - hudBarHeight + (healthBarHeight - 8) / 2, Text.getText(22));
	}

	/**
	 * Draws the chosen form's name above a disc split into five 72-degree sectors and highlights
	 * the sector starting at selectedForm * 72 degrees. Each form's icon is placed at half its
	 * offset, using frame form + 1 when unlocked and 6 + form when locked. iconOffsets has five
	 * entries, so Creature.stateFlags may have no more than five.
	 */
	private static final void drawFormSelector(Graphics graphics)
	{
		TextRenderer.setFontMode(129);
		int[] title = TextRenderer.encodeText(Text.getText(28 + Creature.selectedForm));
		TextRenderer.drawGlyphs(graphics, Game.screenWidth - TextRenderer.getWidth(title) >> 1, Game.centerY - 35 - TextRenderer.getFontHeight(), title);
		graphics.setColor(0);
		graphics.fillArc(Game.centerX - 35, Game.centerY - 35, 70, 70, 0, 360);
		graphics.setColor(6927575);
		graphics.fillArc(Game.centerX - 34, Game.centerY - 34, 68, 68, Creature.selectedForm * 72, 72);
		int[][] iconOffsets = { { 20, -25 }, { -33, -40 }, { -50, -5 }, { -30, 28 }, { 10, 13 } };
		for (int form = 0; form < Creature.stateFlags.length; form++)
		{
			if (Creature.stateFlags[form])
			{
				menuSprites.draw(graphics, Game.centerX + (iconOffsets[form][0] >> 1), Game.centerY + (iconOffsets[form][1] >> 1),
						form + 1, false);
			}
			else
			{
				menuSprites.draw(graphics, Game.centerX + (iconOffsets[form][0] >> 1), Game.centerY + (iconOffsets[form][1] >> 1),
						6 + form, false);
			}
		}
		graphics.setColor(0);
		graphics.fillArc(Game.centerX - 7, Game.centerY - 7, 15, 15, 0, 360);
		graphics.setColor(4473924);
		graphics.fillArc(Game.centerX - 4, Game.centerY - 4, 9, 9, 0, 360);
	}

	/**
	 * Returns the tileset frame for a cell as its low 7 bits minus 1, so an empty cell, an off-map
	 * cell or a missing map gives -1. A cell holding 0x385 gives frame 4, has the blocking bit set
	 * and carries replacement 3.
	 */
	private static int tileIndexAt(int tileX, int tileY)
	{
		if (tileMap != null && tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
		{
			return (tileMap[tileX + tileY * mapWidth] & 0x7f) - 1;
		}
		return -1;
	}

	/**
	 * Looks up the frame's type byte in tileset.imageBytes; empty and off-map cells give 0.
	 */
	public static int tileTypeAt(int tileX, int tileY)
	{
		int index;
		if ((index = tileIndexAt(tileX, tileY)) != -1)
		{
			return tileset.imageBytes[index];
		}
		return 0;
	}

	/**
	 * Off-map cells and cells with bit 7 set always block. A wall-type cell without bit 7 blocks
	 * only when both positions are given and posX lies more than half a tile (1 << 7 = 128) into
	 * it. For tileX 3, which starts at 768, posX 900 is 132 in and blocks, while 850 does not.
	 */
	public static boolean isBlocked(int tileX, int tileY, int posX, int posY)
	{
		if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
		{
			if (posX != -1 && posY != -1 && (tileMap[tileX + tileY * mapWidth] & 0x80) != 128 && tileTypeAt(tileX, tileY) == wallTileId
					&& posX - (tileX << pixelCellShift) > 1 << pixelCellShift - 1)
			{
				return true;
			}
			if ((tileMap[tileX + tileY * mapWidth] & 0x80) == 128)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Turns a cell into the replacement tile from its upper byte and spreads to eleven neighbours,
	 * including three cells two rows up. The replacement has an empty upper byte, so each cell
	 * crumbles once, which ends the recursion.
	 */
	public static void crumbleTile(int tileX, int tileY)
	{
		// While a deferred cell is queued no new crumble starts; both coordinates zero means
		// nothing is queued, so the cell at the origin is never taken up from the queue.
		if (pendingTileCoords[0] != 0 || pendingTileCoords[1] != 0)
		{
			return;
		}
		int[][] neighbours = { { -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }, { 0, -2 }, { -1, -2 }, { 1, -2 } };
		if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight && (tileMap[tileX + tileY * mapWidth] & 0xff00) != 0)
		{
			// the upper byte holds the tile that replaces this one
			tileMap[tileX + tileY * mapWidth] = (short) ((tileMap[tileX + tileY * mapWidth] & 0xff00) >> 8);
			// The buffer is repainted so the changed cell shows.
			needRedraw = true;
			// On a random share of cells, a debris particle using frame 16 or 17, chosen at
			// random, is emitted near the cell.
			if (Main.random.nextInt() % 10 > -3)
			{
				int[] origin = { tileX << pixelCellShift, tileY << pixelCellShift };
				if (Main.random.nextInt() % 10 > 0)
				{
					((ParticleEffect) actors[effectSlot])
							.emit(origin[0] + (Main.random.nextInt() % 16 << tileShift) + (ParticleEffect.getAnchorY(37) >> 1),
									origin[1] - ParticleEffect.getAnchorY(37) + (Main.random.nextInt() % 16 << tileShift), 0, 0, 10, 16,
									Math.abs(Main.random.nextInt() % 10), 0);
				}
				else
				{
					((ParticleEffect) actors[effectSlot])
							.emit(origin[0] + (Main.random.nextInt() % 16 << tileShift) + (ParticleEffect.getAnchorY(37) >> 1),
									origin[1] - ParticleEffect.getAnchorY(37) + (Main.random.nextInt() % 16 << tileShift), 0, 0, 10, 17,
									Math.abs(Main.random.nextInt() % 10), 0);
				}
			}
			// after a few steps the rest is deferred to the next frame
			if (crumbleDepth++ > 1)
			{
				// From the third cell of a cascade on, the first neighbour that can still crumble
				// is queued and the cascade stops; crumbleDepth is reset only when updateActors
				// resumes a queued cell.
				for (int n = 0; n < neighbours.length; n++)
				{
					int nextX = tileX + neighbours[n][0];
					int nextY = tileY + neighbours[n][1];
					if (nextX >= 0 && nextX < mapWidth && nextY >= 0 && nextY < mapHeight
							&& (tileMap[nextX + nextY * mapWidth] & 0xff00) != 0)
					{
						pendingTileCoords[0] = nextX;
						pendingTileCoords[1] = nextY;
						return;
					}
				}
			}
			for (int n = 0; n < neighbours.length; n++)
			{
				crumbleTile(tileX + neighbours[n][0], tileY + neighbours[n][1]);
			}
		}
	}

	/**
	 * The low byte of condition selects the test: 0 passes, 1 needs the switches, 2 needs them
	 * absent, and any other kind passes.
	 */
	private static boolean checkTriggerCondition(int switches, int condition)
	{
		int kind;
		if ((kind = condition & 0xff) != 0)
		{
			switch (kind)
			{
				case 1:
					if (testSwitches(switches, condition))
					{
						return true;
					}
					break;
				case 2:
					if (!testSwitches(switches, condition))
					{
						return true;
					}
					break;
				default:
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Only kind 3 is tested against the switches; all other kinds, including 1 and 2, allow
	 * spawning.
	 */
	private static boolean checkSpawnCondition(int switches, int condition)
	{
		int kind;
		if ((kind = condition & 0xff) != 0)
		{
			switch (kind)
			{
				case 3:
					if (testSwitches(switches, condition))
					{
						return true;
					}
					return false;
				default:
					return true;
			}
		}
		return true;
	}

	/**
	 * Tests against the live buttonState. With switches 6 and buttonState 4, the any-switch test
	 * passes while the all-switch test fails, because 4 & 6 is 4.
	 */
	private static boolean testSwitches(int switches, int condition)
	{
		// bit 16 of the condition requires all switches, otherwise any one will do
		if ((condition & 0x10000) == 0)
		{
			if ((buttonState & switches) != 0)
			{
				return true;
			}
		}
		else if ((buttonState & switches) == switches)
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs once per play frame, after the actors. On a change it fires switch events for the
	 * changed bits and passes them to every live actor's useTrigger. Bits set or cleared by those
	 * events go into prevButtonState too, so they cause no second round.
	 */
	private static void applySwitchChanges()
	{
		if (buttonState != prevButtonState)
		{
			buttonChange = buttonState ^ prevButtonState;
			runEvents(1, 0);
			for (int slot = 0; slot < actors.length; slot++)
			{
				if (actors[slot] != null && actors[slot].attributes != null)
				{
					actors[slot].useTrigger(buttonChange);
				}
			}
			prevButtonState = buttonState;
			buttonChange = 0;
		}
	}

	/**
	 * Scans every event record of the given kind. Kind 0 runs unconditionally, kind 1 needs a
	 * changed bit in its mask and its condition to hold, and kind 2 needs arg to equal the low
	 * three bits of entry 4.
	 */
	private static void runEvents(int kind, int arg)
	{
		int offset = 0;
		int n = 0;
		while (n < eventCount)
		{
			if (eventTable[offset + 0] == kind)
			{
				switch (kind)
				{
					case 0:
						executeEvent(offset);
						break;
					case 1:
						if ((buttonChange & eventTable[offset + 5]) != 0 && testSwitches(eventTable[offset + 5], eventTable[offset + 4]))
						{
							executeEvent(offset);
						}
						break;
					case 2:
						if (arg == (eventTable[offset + 4] & 7))
						{
							executeEvent(offset);
						}
						break;
					default:
						break;
				}
			}
			n++;
			offset += 7;
		}
	}

	/**
	 * Action 0 opens a dialog, and a kind-2 dialog also marks a pending reward. Action 1 sets and
	 * 2 clears switch bits, 3 sets a weapon cooldown, 5 starts closing the level and 6 clears all
	 * cooldowns. Action 4 and unknown actions do nothing.
	 */
	private static void executeEvent(int offset)
	{
		switch (eventTable[offset + 1])
		{
			case 0:
				if (eventTable[offset + 2] == 2)
				{
					rewardPending = true;
				}
				showDialog(eventTable[offset + 2], eventTable[offset + 3]);
				return;
			case 1:
				buttonState |= eventTable[offset + 6];
				return;
			case 2:
				buttonState &= ~eventTable[offset + 6];
				return;
			case 3:
			{
				int weapon = eventTable[offset + 2] & 7;
				// The cooldown is (parameter + 1) * 14 frames, so parameter 3 gives 56.
				int cooldown = (eventTable[offset + 3] + 1) * 14;
				weaponCooldowns[weapon] = cooldown;
				return;
			}
			case 4:
				return;
			case 5:
				// The bars start at 0 and grow; once they close, update loads the next stage or
				// ends the game.
				fadingIn = true;
				bannerY = 0;
				return;
			case 6:
				for (int weapon = 0; weapon < 8; weapon++)
				{
					weaponCooldowns[weapon] = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads count records of three bytes, five ints and three unsigned bytes, shifting positions
	 * by -32 and -48 (2 and 3 pixels). Kind 0 spawns each record at once through actorScratch;
	 * kind 1 stores it in npcTable for triggers. A read error is reported through Main.showError,
	 * and the progress step still runs.
	 */
	private static void loadActors(DataInputStream stream, int kind, int count)
	{
		try
		{
			switch (kind)
			{
				case 0:
					for (int n = 0; n < count; n++)
					{
						// Progress runs from 0 to 255 over the records; a count of 0 skips the
						// loop and never divides.
						Setup.setProgress((n << 8) / count);
						actorScratch[0] = 1;
						actorScratch[1] = stream.readByte();
						actorScratch[2] = stream.readByte();
						actorScratch[3] = stream.readByte();
						actorScratch[4] = stream.readInt() - 32;
						actorScratch[5] = stream.readInt() - 48;
						actorScratch[6] = stream.readInt();
						actorScratch[7] = stream.readInt();
						actorScratch[8] = stream.readInt();
						actorScratch[9] = stream.readByte() & 0xff;
						actorScratch[10] = stream.readByte() & 0xff;
						actorScratch[11] = stream.readByte() & 0xff;
						createActor(actorScratch, 0, 0);
					}
					break;
				case 1:
				{
					int offset = 0;
					for (int n = 0; n < count; n++)
					{
						Setup.setProgress((n << 8) / count);
						npcTable[offset + 0] = 1;
						npcTable[offset + 1] = stream.readByte();
						npcTable[offset + 2] = stream.readByte();
						npcTable[offset + 3] = stream.readByte();
						npcTable[offset + 4] = stream.readInt() - 32;
						npcTable[offset + 5] = stream.readInt() - 48;
						npcTable[offset + 6] = stream.readInt();
						npcTable[offset + 7] = stream.readInt();
						npcTable[offset + 8] = stream.readInt();
						npcTable[offset + 9] = stream.readByte() & 0xff;
						npcTable[offset + 10] = stream.readByte() & 0xff;
						npcTable[offset + 11] = stream.readByte() & 0xff;
						offset += 12;
					}
					break;
				}
				default:
					break;
			}
		}
		catch (Exception e)
		{
			Main.showError(new StringBuffer().append("Scene::loadActors() - ").append(e).toString());
		}
		Setup.stepProgress();
	}

	/**
	 * Copies template values 0 to 7 into attributes 15, 18, 22, 19, 20, 21, 12 and 1 in that
	 * order; a type beyond the table keeps its attributes.
	 */
	private static void applyTemplate(Creature creature)
	{
		int type;
		if ((type = creature.getAttribute(0)) < actorTemplates.length)
		{
			creature.setAttribute(15, actorTemplates[type][0]);
			creature.setAttribute(1, actorTemplates[type][7]);
			creature.setAttribute(22, actorTemplates[type][2]);
			creature.setAttribute(19, actorTemplates[type][3]);
			creature.setAttribute(20, actorTemplates[type][4]);
			creature.setAttribute(18, actorTemplates[type][1]);
			creature.setAttribute(21, actorTemplates[type][5]);
			creature.setAttribute(12, actorTemplates[type][6]);
		}
	}

	/**
	 * Insertion sort of the live creatures in slots 16 to 45 by type, packed to the start of the
	 * range. The slots behind the packed ones are emptied.
	 */
	private static void sortActors()
	{
		Creature[] sorted = new Creature[30];
		int count = 0;
		int fill = 0;
		for (int slot = enemySlotStart; slot < enemySlotStart + 30; slot++)
		{
			if (actors[slot] != null && actors[slot].attributes != null)
			{
				count++;
				sorted[fill++] = (Creature) actors[slot];
			}
		}
		if (sorted.length > 1)
		{
			for (int n = 1; n < count; n++)
			{
				Creature current = sorted[n];
				int pos;
				// Shifting only while the type is strictly smaller keeps equal types in slot
				// order; types 5, 0, 3 become 0, 3, 5.
				for (pos = n; pos > 0 && current.attributes[0] < sorted[pos - 1].attributes[0]; pos--)
				{
					sorted[pos] = sorted[pos - 1];
				}
				sorted[pos] = current;
			}
		}
		int read = 0;
		// Entries past count are null, so the tail slots are emptied.
		for (int n = 0; n < 30; n++)
		{
			actors[enemySlotStart + n] = sorted[read++];
		}
	}

	/**
	 * Walks the trigger's npc run, with the offset in entry 11 and the count in 12. A record still
	 * marked 1 whose spawn condition holds is created when force is set or it lies near the camera
	 * within edgeBounds. createActor re-marks a record it places, so later passes skip it, while a
	 * failed creation leaves it to be retried.
	 */
	public static void spawnTriggerNpcs(int trigger, boolean force)
	{
		int offset = triggerTable[trigger + 11];
		int n = 0;
		while (n < triggerTable[trigger + 12])
		{
			if (npcTable[offset + 0] == 1 && checkSpawnCondition(npcTable[offset + 7], npcTable[offset + 6]))
			{
				if (force)
				{
					createActor(npcTable, offset, 1);
				}
				else if (TextRenderer.isNear(npcTable[offset + 4], npcTable[offset + 5], cameraPos[0], cameraPos[1], edgeBounds[2], edgeBounds[3]))
				{
					createActor(npcTable, offset, 1);
				}
			}
			n++;
			offset += 12;
		}
	}

	/**
	 * Tests one trigger per frame, cycling through the table. With no trigger hovered, entering
	 * the current one records it, may set its switch bits and spawns its whole run; inside means
	 * centre distance within half its size on both axes. With left 1000 and width 400, x 1350 is
	 * 150 <= 200. A hovered trigger clears once the position leaves it.
	 */
	private static void checkTriggers(int[] pos)
	{
		if (triggerTable != null)
		{
			int trigger = actorScanIndex * 13;
			if (hoverSlot == -1)
			{
				if (triggerTable[trigger + 0] == 0)
				{
					int condition = triggerTable[trigger + 8];
					if (checkTriggerCondition(triggerTable[trigger + 9], condition))
					{
						int left = triggerTable[trigger + 4];
						int top = triggerTable[trigger + 5];
						int width = triggerTable[trigger + 6];
						int height = triggerTable[trigger + 7];
						if (Math.abs(left + (width >> 1) - pos[0]) <= width >> 1 && Math.abs(top + (height >> 1) - pos[1]) <= height >> 1)
						{
							// When bits 8 to 15 of the condition equal 1, entering the trigger
							// sets its switch bits.
							if ((condition & 0xff00) == 256)
							{
								buttonState |= triggerTable[trigger + 10];
							}
							hoverSlot = trigger;
							hoverIndex = triggerTable[trigger + 1];
							spawnTriggerNpcs(trigger, true);
						}
					}
				}
			}
			else
			{
				int left = triggerTable[hoverSlot + 4];
				int top = triggerTable[hoverSlot + 5];
				int width = triggerTable[hoverSlot + 6];
				int height = triggerTable[hoverSlot + 7];
				if (Math.abs(left + (width >> 1) - pos[0]) > width >> 1 || Math.abs(top + (height >> 1) - pos[1]) > height >> 1)
				{
					hoverIndex = -1;
					hoverSlot = -1;
				}
			}
			if (actorScanIndex != hoverSlot && triggerTable[trigger + 0] == 0)
			{
				int condition = triggerTable[trigger + 8];
				if (checkTriggerCondition(triggerTable[trigger + 9], condition))
				{
					int halfWidth = triggerTable[trigger + 6] >> 1;
					int halfHeight = triggerTable[trigger + 7] >> 1;
					int[] center = { triggerTable[trigger + 4] + halfWidth, triggerTable[trigger + 5] + halfHeight };
					int[] extent = { 0, 0, halfWidth, halfHeight };
					if (TextRenderer.rectsOverlap(cameraPos, edgeBounds, center, extent))
					{
						spawnTriggerNpcs(trigger, false);
					}
				}
			}
			actorScanIndex++;
			if (actorScanIndex >= triggerTableSize)
			{
				actorScanIndex = 0;
			}
		}
	}

	/**
	 * Sets attributes[34] to 1 on creatures of type 2 to 10 other than 8; findTouching skips
	 * marked creatures.
	 */
	public static void markEnemies()
	{
		for (int slot = enemySlotStart; slot < effectSlot; slot++)
		{
			if (actors[slot] != null && actors[slot].pos != null && actors[slot].attributes != null && actors[slot].attributes[0] > 1
					&& actors[slot].attributes[0] < 11 && actors[slot].attributes[0] != 8)
			{
				((Creature) actors[slot]).attributes[34] = 1;
			}
		}
	}

	/**
	 * Returns the slot of the nearest type-2 to type-10 creature of node type 1 on the same tile
	 * row as pos, or -1 if there is none. Distance uses x in fixed point and y in cells.
	 */
	public static int findNearestEnemy(int[] pos)
	{
		int bestDistance = Integer.MAX_VALUE;
		int found = -1;
		for (int slot = enemySlotStart; slot < effectSlot; slot++)
		{
			if (actors[slot] != null && actors[slot].pos != null && actors[slot].attributes != null && actors[slot].attributes[0] > 1
					&& actors[slot].attributes[0] < 11 && actors[slot].type == 1 && actors[slot].pos[1] >> pixelCellShift == pos[1] >> pixelCellShift)
			{
				int distance = TextRenderer.distance(pos[0], pos[1] >> pixelCellShift, actors[slot].pos[0], actors[slot].pos[1] >> pixelCellShift);
				if (bestDistance > distance)
				{
					found = slot;
					bestDistance = distance;
				}
			}
		}
		return found;
	}

	/**
	 * Builds a group-0 creature record at the given fixed-point position, taken as is without the
	 * load offsets, spawns it directly and asks for a re-sort.
	 */
	public static void spawnActor(int x, int y, int type)
	{
		int[] spec;
		(spec = new int[12])[0] = 1;
		spec[1] = 0;
		spec[2] = 1;
		spec[3] = type;
		spec[4] = x;
		spec[5] = y;
		spec[6] = 0;
		spec[7] = 0;
		spec[8] = 0;
		spec[9] = 0;
		spec[10] = 0;
		spec[11] = 0;
		createActor(spec, 0, 0);
		sortPending = true;
	}

	/**
	 * With show set, and unless paused or in a transition, saves the state, switches to state 5
	 * and opens screen 9. Otherwise it reloads the current stage, since the decrement cancels
	 * nextLevel's increment. It then restores ammo to 500 and returns to the saved state with full
	 * bars, which loadLevel has set to shrink open.
	 */
	public static final void gameOver(boolean show)
	{
		if (show)
		{
			if (state != 2 && ScreenController.transition == 0)
			{
				nextState = 5;
				savedState = state;
				state = nextState;
				ScreenController.setScreen(9, false);
				return;
			}
		}
		else
		{
			stageInWorld--;
			nextLevel();
			ammo = 500;
			if (rewardPending)
			{
				Text.textPage--;
				rewardPending = false;
			}
			bannerY = Game.centerY;
			nextState = savedState;
			state = savedState;
		}
	}

	/**
	 * Places the record at offset into a free slot and returns the slot, or -1. Entry 2 chooses a
	 * Creature in slots 16 to 45 or a GameNode in 0 to 15, and the low six bits of entry 3 give
	 * the type. A creature type without a loaded animation uses Game.typeAlias, and an alias of -1
	 * abandons the spawn. Mode 1 sets the npc flag 4 in attributes[1] and stores the record offset
	 * in attribute 10.
	 */
	private static int createActor(int[] spec, int offset, int mode)
	{
		try
		{
			search:
			{
				if (spec[offset + 0] == 1)
				{
					if (spec[offset + 2] == 1)
					{
						int slot = enemySlotStart;
						int tries = 0;
						while (true)
						{
							if (tries >= 30)
							{
								break search;
							}
							// A slot is free when it has no attributes; a null slot first gets a
							// new Creature.
							if (actors[slot] == null)
							{
								actors[slot] = new Creature();
							}
							if (actors[slot].attributes == null)
							{
								Creature creature = (Creature) actors[slot];
								if (Game.typeLoaded[spec[offset + 3] & 0x3f])
								{
									creature.loadAnimation(spec[offset + 3] & 0x3f);
								}
								else
								{
									if (Game.typeAlias[spec[offset + 3] & 0x3f] == -1)
									{
										actors[slot] = null;
										return -1;
									}
									creature.loadAnimation(Game.typeAlias[spec[offset + 3] & 0x3f]);
								}
								creature.prepareRects();
								// Type 0 becomes the hero and takes input; type 1 becomes the
								// partner.
								if ((spec[offset + 3] & 0x3f) == 0)
								{
									playerActor = slot;
									controlledSlot = playerActor;
								}
								if ((spec[offset + 3] & 0x3f) == 1)
								{
									partnerSlot = slot;
								}
								creature.setAttribute(11, slot);
								creature.setAttribute(9, spec[offset + 1]);
								applyTemplate(creature);
								creature.setPosition(spec[offset + 4], spec[offset + 5], true);
								creature.setAttribute(5, spec[offset + 6]);
								creature.setAttribute(3, spec[offset + 7]);
								creature.setAttribute(4, spec[offset + 8]);
								creature.setAttribute(6, spec[offset + 9]);
								creature.setAttribute(7, spec[offset + 10]);
								creature.setAttribute(8, spec[offset + 11]);
								creature.resetState();
								if (mode == 1)
								{
									creature.attributes[1] |= 4;
									creature.setAttribute(10, offset);
								}
								else
								{
									creature.setAttribute(10, -1);
									// Only a directly spawned type-0 creature becomes playerSlot
									// and the camera focus, with the camera snapped onto it.
									if ((spec[offset + 3] & 0x3f) == 0)
									{
										playerSlot = slot;
										focusSlot = slot;
										centerCamera(creature.pos);
										facingDir = 1;
										updateCamera();
									}
								}
								creature.setFlag(3);
								// The record is marked 3, or 2 when type bit 0x40 is set, so it no
								// longer reads as 1.
								spec[offset + 0] = 3;
								if ((spec[offset + 3] & 0x40) != 0)
								{
									spec[offset + 0] &= 2;
								}
								return slot;
							}
							tries++;
							slot++;
						}
					}
					if (spec[offset + 2] == 0)
					{
						int slot = firstActorSlot;
						int tries = 0;
						while (tries < 16)
						{
							if (actors[slot] == null)
							{
								actors[slot] = new GameNode();
							}
							if (actors[slot].attributes == null)
							{
								GameNode actor;
								(actor = actors[slot]).loadAnimation(spec[offset + 3] & 0x3f);
								actor.prepareRects();
								actor.setAttribute(11, slot);
								actor.setAttribute(9, spec[offset + 1]);
								actor.setPosition(spec[offset + 4], spec[offset + 5], true);
								actor.setAttribute(5, spec[offset + 6]);
								actor.setAttribute(3, spec[offset + 7]);
								actor.setAttribute(4, spec[offset + 8]);
								// Type 2, for example, reads actorSpawnTable entries 6 to 8.
								int spawnIndex = (spec[offset + 3] & 0x3f) * 3;
								actor.setAttribute(12, actorSpawnTable[spawnIndex + 0]);
								actor.setAttribute(14, actorSpawnTable[spawnIndex + 1]);
								actor.setAttribute(1, actorSpawnTable[spawnIndex + 2]);
								actor.setAttribute(6, spec[offset + 9]);
								actor.setAttribute(7, spec[offset + 10]);
								actor.setAttribute(8, spec[offset + 11]);
								actor.resetState();
								if (mode == 1)
								{
									actor.attributes[1] |= 4;
									actor.setAttribute(10, offset);
								}
								actor.setFlag(3);
								spec[offset + 0] = 3;
								if ((spec[offset + 3] & 0x40) != 0)
								{
									spec[offset + 0] &= 2;
								}
								return slot;
							}
							tries++;
							slot++;
						}
					}
				}
			}
			// no free slot: drop the weakest removable actor to make room next time
			int victim = -1;
			// Candidates are group-0 nodes of node type 1 with a type above 1, and the one with
			// the highest type is dropped. Every path that places nothing reaches this point,
			// including a record not marked 1; an exception also yields -1.
			for (int slot = 0; slot < effectSlot; slot++)
			{
				if (actors[slot] != null && actors[slot].attributes != null && actors[slot].attributes[9] == 0 && actors[slot].attributes[0] > 1
						&& actors[slot].type == 1)
				{
					if (victim == -1)
					{
						victim = slot;
					}
					else if (actors[slot].attributes[0] > actors[victim].attributes[0])
					{
						victim = slot;
					}
				}
			}
			if (victim != -1)
			{
				actors[victim] = null;
				System.gc();
			}
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	/**
	 * Fills all 58 slots with empty objects in the fixed layout, so every later cast by slot range
	 * finds the expected class.
	 */
	private static void createSlots()
	{
		slotOrder = new int[58];
		for (int slot = 0; slot < 58; slot++)
		{
			slotOrder[slot] = slot;
		}
		int slot = 0;
		int n = 0;
		while (n < 16)
		{
			actors[slot] = new GameNode();
			n++;
			slot++;
		}
		int creatures = 0;
		while (creatures < 30)
		{
			actors[slot] = new Creature();
			creatures++;
			slot++;
		}
		int effects = 0;
		while (effects < 12)
		{
			actors[slot] = new ParticleEffect();
			effects++;
			slot++;
		}
	}

	/**
	 * Returns the first creature slot whose type equals type, that is unmarked and whose hitBox
	 * overlaps the actor's, or -1.
	 */
	private static int findTouching(GameNode actor, int type)
	{
		for (int slot = enemySlotStart; slot < effectSlot; slot++)
		{
			if (actors[slot] != null && actors[slot].pos != null && actors[slot].attributes != null && actors[slot].attributes[0] == type
					&& ((Creature) actors[slot]).attributes[34] == 0 && TextRenderer.rectsOverlap(actor.pos, actor.hitBox, actors[slot].pos, actors[slot].hitBox))
			{
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Requests state 1 and resets paging; updateDialog builds the text because menuText is null
	 * whenever no dialog is open.
	 */
	private static void showDialog(int kind, int index)
	{
		nextState = 1;
		menuDone = false;
		menuActive = true;
		menuKind = kind;
		menuIndex = index;
		menuPage = 0;
	}

	/**
	 * While the dialog is open, builds its text if needed, opens 16 per frame, then handles
	 * paging, closing and scrolling input. Once menuDone is set, it counts the openness back down
	 * instead.
	 */
	private static void updateDialog()
	{
		if (!menuDone)
		{
			if (menuText == null)
			{
				TextRenderer.setFontMode(129);
				switch (menuKind)
				{
					case 0:
						textWidth = Game.screenWidth - (35 + (dialogSprites == null ? 0 : dialogSprites.getFrameWidth(1)));
						textX = 20 + (dialogSprites == null ? 0 : dialogSprites.getFrameWidth(1) - 11);
						menuText = TextRenderer.encodeText(Text.getText(Text.dialogs[menuIndex][menuPage + 1]));
						menuTextWidths = TextRenderer.wrapText(menuText, Text.getText(Text.dialogs[menuIndex][menuPage + 1]), textWidth);
						break;
					case 1:
						textWidth = Game.screenWidth - 20;
						textX = 10;
						menuText = TextRenderer.encodeText(Text.getText(0 + menuIndex));
						menuTextWidths = TextRenderer.wrapText(menuText, Text.getText(0 + menuIndex), textWidth);
						break;
					case 2:
						textWidth = Game.screenWidth - 40;
						textX = 10;
						menuText = TextRenderer.encodeText(Text.getText(Text.dialogs[menuIndex][menuPage + 1]));
						menuTextWidths = TextRenderer.wrapText(menuText, Text.getText(Text.dialogs[menuIndex][menuPage + 1]), textWidth);
						break;
					default:
						break;
				}
				textHeight = TextRenderer.getTextHeight(menuTextWidths, 0);
				scrollPos = 0;
				scrollTarget = 0;
				// The limit is in 1/256 pixel: text 200 high on a 208 screen gives (200 - (104 -
				// 20)) << 8 = 29696, and shorter text clamps to 0.
				scrollMax = textHeight - ((Game.screenHeight >> 1) - 20) << 8;
				if (scrollMax < 0)
				{
					scrollMax = 0;
				}
			}
			transitionTimer += 16;
			if (transitionTimer > 256)
			{
				transitionTimer = 256;
				// Mask 4144 pages kinds 0 and 2 two entries at a time through
				// Text.dialogs[menuIndex], portrait then text. With four entries, pages 0 and 2
				// show, and the press on page 2 closes.
				if (TextRenderer.wasPressed(4144))
				{
					switch (menuKind)
					{
						case 0:
						case 2:
							if (menuPage >= Text.dialogs[menuIndex].length - 2)
							{
								menuDone = true;
								break;
							}
							menuPage += 2;
							menuText = null;
							menuTextWidths = null;
							break;
						case 1:
							menuDone = true;
							break;
						default:
							break;
					}
				}
				// Mask 64 closes the dialog at once.
				if (TextRenderer.wasPressed(64))
				{
					menuDone = true;
				}
			}
			if (TextRenderer.isDown(516))
			{
				// Each held frame moves the target by 1024, that is 4 pixels.
				scrollTarget -= 1024;
				if (scrollTarget < 0)
				{
					scrollTarget = 0;
				}
			}
			if (TextRenderer.isDown(32776))
			{
				scrollTarget += 1024;
				if (scrollTarget >= scrollMax)
				{
					scrollTarget = scrollMax;
				}
			}
			// The view covers 96/256 of the remaining gap per frame.
			scrollPos += (scrollTarget - scrollPos) * 96 >> 8;
			return;
		}
		// Closing takes 16 frames back to 0. Kind 2 pages then advance Text.textPage, and state 0
		// is requested, which update adopts once transitionTimer is 0.
		transitionTimer -= 16;
		if (transitionTimer <= 0)
		{
			if (2 == menuKind)
			{
				Text.textPage++;
			}
			transitionTimer = 0;
			menuActive = false;
			menuText = null;
			menuTextWidths = null;
			nextState = 0;
		}
	}

	/**
	 * Draws the dialog band and its contents at the current openness, then the two softkey
	 * sprites.
	 */
	private static void drawDialog(Graphics graphics)
	{
		int openness = TextRenderer.cubicEase(transitionTimer);
		graphics.setColor(TextRenderer.blendColor(16777215, 0, transitionTimer));
		// The band starts at 32/256 of the height and spans 187/256 of it. Lines slide in from
		// alternating sides, so at openness 128 on a 176-pixel screen each line reaches 88 pixels.
		int bandTop = Game.screenHeight * 32 >> 8;
		int bandWidth = Game.screenWidth * openness >> 8;
		int line = 0;
		if (menuKind == 2)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		}
		else
		{
			// alternate lines slide in from opposite sides
			for (int row = 0; row < Game.screenHeight * 187 >> 8; row++)
			{
				if ((line & 1) != 0)
				{
					graphics.drawLine(0, bandTop + row, bandWidth, bandTop + row);
				}
				else
				{
					graphics.drawLine(Game.screenWidth - bandWidth, bandTop + row, Game.screenWidth, bandTop + row);
				}
				line++;
			}
		}
		if (!menuDone)
		{
			// The text clip widens from the left while opening and, once done, shrinks toward the
			// right while closing.
			graphics.setClip(0, bandTop + 5, Game.screenWidth * openness >> 8, (Game.screenHeight * 128 >> 8) - 10);
		}
		else
		{
			graphics.setClip(Game.screenWidth - (Game.screenWidth * openness >> 8), bandTop + 5, Game.screenWidth * openness >> 8,
					(Game.screenHeight * 128 >> 8) - 10);
		}
		if (menuText != null)
		{
			if (menuKind == 0 && dialogSprites != null)
			{
				dialogSprites.draw(graphics, 5, bandTop + 10, 1 + Text.dialogs[menuIndex][menuPage], false);
				TextRenderer.setFontMode(128);
				TextRenderer.setFontMode(129);
				TextRenderer.drawWrappedText(graphics, menuText, menuTextWidths, textX, bandTop + 5 + 10, textWidth, (Game.screenHeight >> 1) - 20,
						-(scrollPos >> 8), 0, false, 10000);
				// Scroll arrows appear only when the wrapped text is taller than the box; each
				// shows only if scrolling that way is possible, and both bob 0 to 2 pixels.
				if ((Game.screenHeight >> 1) - 20 < menuTextWidths.length * TextRenderer.getFontHeight())
				{
					int bob = Game.frameCount % 5 >> 1;
					int arrowY = bandTop + 5 + (Game.screenHeight >> 1) - 10;
					graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					graphics.setColor(16777215);
					if (scrollTarget != scrollMax)
					{
						TextRenderer.drawTriangle(graphics, Game.centerX - 8, arrowY + 5 + bob, Game.centerX - 2, arrowY + 5 + bob,
								Game.centerX - 5, arrowY + 9 + bob);
					}
					if (scrollTarget != 0)
					{
						TextRenderer.drawTriangle(graphics, Game.centerX + 8, arrowY + 9 - bob, Game.centerX + 2, arrowY + 9 - bob,
								Game.centerX + 5, arrowY + 5 - bob);
					}
				}
			}
			if (menuKind == 2 && dialogSprites != null)
			{
				// Kind 2 draws the chapter title from Text.chapters[Text.textPage], the portrait
				// below it and the text below the portrait.
				bandTop = Game.centerY;
				int portraitHeight = dialogSprites.getFrameHeight(Text.dialogs[menuIndex][menuPage] + 1);
				graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				TextRenderer.setFontMode(128);
				TextRenderer.drawString(graphics, Game.screenWidth - TextRenderer.getStringWidth(Text.getText(33 + (Text.chapters[Text.textPage] - 1))) >> 1, 10,
						Text.getText(33 + (Text.chapters[Text.textPage] - 1)));
				int portraitTop = 10 + TextRenderer.getFontHeight() + 5;
				dialogSprites.draw(graphics, 5, portraitTop + portraitHeight * 2 / 3, Text.dialogs[menuIndex][menuPage] + 1, false);
				TextRenderer.setFontMode(128);
				TextRenderer.setFontMode(129);
				TextRenderer.drawWrappedText(graphics, menuText, menuTextWidths, textX - 3, portraitTop + portraitHeight * 2 / 3 + portraitHeight + 10, textWidth,
						(Game.screenHeight >> 1) - 20, -(scrollPos >> 8), 0, false, 10000);
				if ((Game.screenHeight >> 1) - 20 < menuTextWidths.length * TextRenderer.getFontHeight())
				{
					int bob = Game.frameCount % 5 >> 1;
					int arrowY = portraitTop + portraitHeight * 2 / 3 + portraitHeight + 6 + (Game.screenHeight >> 1) - 10;
					graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					graphics.setColor(16777215);
					if (scrollTarget != scrollMax)
					{
						TextRenderer.drawTriangle(graphics, Game.centerX - 8, arrowY + 5 + bob, Game.centerX - 2, arrowY + 5 + bob,
								Game.centerX - 5, arrowY + 9 + bob);
					}
					if (scrollTarget != 0)
					{
						TextRenderer.drawTriangle(graphics, Game.centerX + 8, arrowY + 9 - bob, Game.centerX + 2, arrowY + 9 - bob,
								Game.centerX + 5, arrowY + 5 - bob);
					}
				}
			}
			if (menuKind == 1)
			{
				textWidth = Game.screenWidth - 20;
				textX = 10;
				menuText = TextRenderer.encodeText(Text.getText(0 + menuIndex));
				menuTextWidths = TextRenderer.wrapText(menuText, Text.getText(0 + menuIndex), textWidth);
				TextRenderer.setFontMode(129);
				TextRenderer.drawWrappedText(graphics, menuText, menuTextWidths, textX, bandTop + 5, textWidth, (Game.screenHeight >> 1) - 10,
						-(scrollPos >> 8), 0, false, 10000);
			}
		}
		// Softkey frames 1 and 2 go in the bottom corners, 3 pixels above the edge.
		if (ScreenController.softkeySprite != null)
		{
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			int leftHeight = ScreenController.softkeySprite.getFrameHeight(1);
			int leftY = Game.screenHeight - leftHeight - 3;
			ScreenController.softkeySprite.draw(graphics, 1, leftY, 1, false);
			int rightHeight = ScreenController.softkeySprite.getFrameHeight(2);
			int rightWidth = ScreenController.softkeySprite.getFrameWidth(2);
			int rightX = Game.screenWidth - rightWidth;
			int rightY = Game.screenHeight - rightHeight - 3;
			ScreenController.softkeySprite.draw(graphics, rightX, rightY, 2, false);
		}
	}

	/**
	 * Jumps the camera to pos and forces a full buffer redraw, since a jump can move farther than
	 * the strip update covers.
	 */
	private static void centerCamera(int[] pos)
	{
		needRedraw = true;
		cameraPos[0] = pos[0];
		cameraPos[1] = pos[1];
	}

	/**
	 * Eases the camera toward its target for the current mode, clamps it, then brings levelImage
	 * up to date. Each mode closes a fraction of the gap per frame; 160 >> 9 is about 31%, so a
	 * gap of 1000 shrinks by 312.
	 */
	private static void updateCamera()
	{
		switch (facingDir)
		{
			case 0:
				// Leads 288 (18 pixels) to the side and 576 (36 pixels) upward, with half the
				// vertical speed.
				cameraPos[0] += (actors[focusSlot].pos[0] - 288 - cameraPos[0]) * 160 >> 9;
				cameraPos[1] += (actors[focusSlot].pos[1] - 576 - cameraPos[1]) * 160 >> 10;
				break;
			case 1:
				cameraPos[0] += (actors[focusSlot].pos[0] + 288 - cameraPos[0]) * 160 >> 9;
				cameraPos[1] += (actors[focusSlot].pos[1] - 576 - cameraPos[1]) * 160 >> 10;
				break;
			case 2:
				cameraPos[0] += (actors[focusSlot].pos[0] - cameraPos[0]) * 160 >> 9;
				cameraPos[1] += (actors[focusSlot].pos[1] + 288 - cameraPos[1]) * 160 >> 11;
				break;
			case 3:
				// Mode 3 chases the cursor at 160/256 per frame and is clamped by clampRect
				// instead.
				cameraPos[0] += (((Creature) actors[partnerSlot]).effectX - cameraPos[0]) * 160 >> 8;
				cameraPos[1] += (((Creature) actors[partnerSlot]).effectY - cameraPos[1]) * 160 >> 8;
				break;
			case 4:
				cameraPos[0] += (actors[focusSlot].pos[0] - cameraPos[0]) * 160 >> 10;
				// While climbing, the camera leads 288 below when descending and 464 above when
				// rising.
				if (actors[focusSlot].velocity[1] > 0)
				{
					cameraPos[1] += (actors[focusSlot].pos[1] + 288 - cameraPos[1]) * 160 >> 10;
					break;
				}
				if (actors[focusSlot].velocity[1] < 0)
				{
					cameraPos[1] += (actors[focusSlot].pos[1] - 464 - cameraPos[1]) * 160 >> 10;
					break;
				}
				cameraPos[1] += (actors[focusSlot].pos[1] - cameraPos[1]) * 160 >> 10;
				break;
			default:
				break;
		}
		if (facingDir != 3)
		{
			if (cameraPos[0] < cameraBounds[2])
			{
				cameraPos[0] = cameraBounds[2];
			}
			if (cameraPos[1] < cameraBounds[3])
			{
				cameraPos[1] = cameraBounds[3];
			}
			if (cameraPos[0] > cameraMax[0])
			{
				cameraPos[0] = cameraMax[0];
			}
			if (cameraPos[1] > cameraMax[1])
			{
				cameraPos[1] = cameraMax[1];
			}
		}
		else
		{
			if (cameraPos[0] < clampRect[0])
			{
				cameraPos[0] = clampRect[0];
			}
			if (cameraPos[1] < clampRect[1])
			{
				cameraPos[1] = clampRect[1];
			}
			if (cameraPos[0] > clampRect[2])
			{
				cameraPos[0] = clampRect[2];
			}
			if (cameraPos[1] > clampRect[3])
			{
				cameraPos[1] = clampRect[3];
			}
		}
		if (needRedraw && !loading)
		{
			// redraw the whole tile buffer
			int worldX = cameraPos[0] + 32 - cameraBounds[4];
			int worldY = cameraPos[1] + 48 - cameraBounds[5];
			tileOriginX = worldX >> pixelCellShift;
			tileOriginY = worldY >> pixelCellShift;
			int pixelX = worldX >> tileShift;
			int pixelY = worldY >> tileShift;
			scrollX = pixelX % levelImageWidth;
			scrollY = pixelY % levelImageHeight;
			Graphics graphics;
			(graphics = levelImage.getGraphics()).setColor(skyColors[worldIndex]);
			graphics.fillRect(0, 0, levelImage.getWidth(), levelImage.getHeight());
			// Cell c sits at (c << 4) % levelImageWidth in the buffer every frame, which lets
			// later frames redraw only new strips.
			int startX = (tileOriginX << cellShift) % levelImageWidth;
			int drawY = (tileOriginY << cellShift) % levelImageHeight;
			int rowStart = tileOriginY * mapWidth;
			for (int row = 0; row < visibleTileRows; row++)
			{
				if (rowStart < tileMap.length)
				{
					for (int col = 0; col < visibleTileCols; col++)
					{
						int drawX = (startX + (col << cellShift)) % levelImageWidth;
						int cell;
						if ((cell = rowStart + (col + tileOriginX)) < tileMap.length && cell >= 0)
						{
							short tile = (short) (tileMap[cell] & 0x7f);
							if (specialTileIds[worldIndex] > 0 && specialTileIds[worldIndex] == tile)
							{
								graphics.setColor(wallColors[worldIndex]);
								graphics.fillRect(drawX, drawY, tileSize, tileSize);
							}
							else if (tile > 0)
							{
								tileset.draw(graphics, drawX, drawY, tile, false);
							}
						}
					}
				}
				drawY = (drawY + tileSize) % levelImageHeight;
				rowStart += mapWidth;
			}
			needRedraw = false;
			return;
		}
		if (!loading)
		{
			// only redraw the columns and rows that scrolled into view
			int worldX = cameraPos[0] + 32 - cameraBounds[4];
			int worldY = cameraPos[1] + 48 - cameraBounds[5];
			prevTileOriginX = tileOriginX;
			prevTileOriginY = tileOriginY;
			tileOriginX = worldX >> pixelCellShift;
			tileOriginY = worldY >> pixelCellShift;
			int pixelX = worldX >> tileShift;
			int pixelY = worldY >> tileShift;
			scrollX = pixelX % levelImageWidth;
			scrollY = pixelY % levelImageHeight;
			Graphics graphics = levelImage.getGraphics();
			// Columns entering: moving right from origin 2 to 3 with 12 columns redraws column 14
			// only, and moving left from 3 to 2 redraws column 2. Each cell is cleared to sky
			// first, because the buffer still holds the tile that left.
			if (tileOriginX - prevTileOriginX != 0)
			{
				int firstCol;
				int lastCol;
				if (tileOriginX > prevTileOriginX)
				{
					firstCol = prevTileOriginX + visibleTileCols;
					lastCol = tileOriginX + visibleTileCols - 1;
				}
				else
				{
					firstCol = tileOriginX;
					lastCol = prevTileOriginX - 1;
				}
				if (lastCol >= mapWidth)
				{
					lastCol = mapWidth - 1;
				}
				int drawY = (tileOriginY << cellShift) % levelImageHeight;
				int rowStart = tileOriginY * mapWidth;
				graphics.setColor(skyColors[worldIndex]);
				for (int row = 0; row < visibleTileRows; row++)
				{
					if (rowStart < tileMap.length)
					{
						for (int col = firstCol; col <= lastCol; col++)
						{
							int drawX = (col << cellShift) % levelImageWidth;
							int cell;
							if ((cell = rowStart + col) < tileMap.length && cell >= 0)
							{
								short tile = (short) (tileMap[cell] & 0x7f);
								graphics.setColor(skyColors[worldIndex]);
								graphics.fillRect(drawX, drawY, tileSize, tileSize);
								if (specialTileIds[worldIndex] > 0 && specialTileIds[worldIndex] == tile)
								{
									graphics.setColor(wallColors[worldIndex]);
									graphics.fillRect(drawX, drawY, tileSize, tileSize);
								}
								else if (tile > 0)
								{
									tileset.draw(graphics, drawX, drawY, tile, false);
								}
							}
						}
					}
					rowStart += mapWidth;
					drawY = (drawY + tileSize) % levelImageHeight;
				}
			}
			// Rows entering follow the same rule vertically.
			if (tileOriginY - prevTileOriginY != 0)
			{
				int firstRow;
				int lastRow;
				if (tileOriginY > prevTileOriginY)
				{
					firstRow = prevTileOriginY + visibleTileRows;
					lastRow = tileOriginY + visibleTileRows - 1;
				}
				else
				{
					firstRow = tileOriginY;
					lastRow = prevTileOriginY - 1;
				}
				if (lastRow >= mapHeight)
				{
					lastRow = mapHeight - 1;
				}
				int startX = tileOriginX << cellShift;
				int drawY = (firstRow << cellShift) % levelImageHeight;
				graphics.setColor(skyColors[worldIndex]);
				for (int row = firstRow; row <= lastRow; row++)
				{
					int rowStart;
					if ((rowStart = row * mapWidth) < tileMap.length)
					{
						for (int col = 0; col < visibleTileCols; col++)
						{
							int drawX = (startX + (col << cellShift)) % levelImageWidth;
							int cell;
							if ((cell = rowStart + (col + tileOriginX)) < tileMap.length && cell >= 0)
							{
								short tile = (short) (tileMap[cell] & 0x7f);
								graphics.setColor(skyColors[worldIndex]);
								graphics.fillRect(drawX, drawY, tileSize, tileSize);
								if (specialTileIds[worldIndex] > 0 && specialTileIds[worldIndex] == tile)
								{
									graphics.setColor(wallColors[worldIndex]);
									graphics.fillRect(drawX, drawY, tileSize, tileSize);
								}
								else if (tile > 0)
								{
									tileset.draw(graphics, drawX, drawY, tile, false);
								}
							}
						}
					}
					drawY = (drawY + tileSize) % levelImageHeight;
				}
			}
		}
	}

	/**
	 * Empties slots below 46, keeping the effects, and reads "level<world>-<stage>". The stream
	 * holds byte width and height, one unsigned byte per cell, and the replacement areas. Then
	 * come short-counted triggers, directly spawned actors, npcs and events. Errors are reported
	 * through Main.showError.
	 */
	private static void loadLevel(int world, int stage)
	{
		try
		{
			for (int slot = 0; slot < effectSlot; slot++)
			{
				actors[slot] = null;
			}
			System.gc();
			loading = true;
			rewardPending = false;
			// A new level opens with full bars shrinking away and with cooldowns cleared.
			fadingOut = true;
			bannerY = Game.centerY;
			fadingIn = false;
			for (int weapon = 0; weapon < 8; weapon++)
			{
				weaponCooldowns[weapon] = 0;
			}
			tileset = (SpriteSheet) Game.resourceCache.getObject("T0");
			DataInputStream stream;
			if ((stream = Setup.openResource(new StringBuffer().append("level").append(world).append("-").append(stage).toString()))
					!= null)
			{
				// Sizes are signed bytes, so each side holds at most 127 cells.
				mapWidth = stream.readByte();
				mapHeight = stream.readByte();
				if (mapWidth >= 32)
				{
					scrollLimit = mapWidth >> 5 << 8;
				}
				else
				{
					scrollLimit = mapWidth >> 4 << 8;
				}
				tileMap = new short[mapWidth * mapHeight];
				int index = 0;
				for (int row = 0; row < mapHeight; row++)
				{
					Setup.setProgress((row << 8) / mapHeight);
					for (int col = 0; col < mapWidth; col++)
					{
						tileMap[index++] = (short) (stream.readByte() & 0xff);
					}
				}
				Setup.stepProgress();
				byte areaCount;
				if ((areaCount = stream.readByte()) > 0)
				{
					// areas of replacement tiles, stored in the upper byte of each cell
					for (int area = 0; area < areaCount; area++)
					{
						byte areaX = stream.readByte();
						byte areaY = stream.readByte();
						byte areaWidth = stream.readByte();
						byte areaHeight = stream.readByte();
						for (int dy = 0; dy < areaHeight; dy++)
						{
							for (int dx = 0; dx < areaWidth; dx++)
							{
								int cell = (areaY + dy) * mapWidth + areaX + dx;
								int replacement = stream.readByte() & 0xff;
								// Area positions and sizes are signed bytes; each replacement goes
								// into the cell's upper byte, which crumbleTile later swaps in.
								tileMap[cell] |= replacement << 8;
							}
						}
					}
				}
				Setup.stepProgress();
				triggerTableSize = stream.readShort();
				if (triggerTableSize > 0)
				{
					triggerTable = new int[triggerTableSize * 13];
					hoverSlot = -1;
					actorScanIndex = 0;
					int offset = 0;
					for (int n = 0; n < triggerTableSize; n++)
					{
						triggerTable[offset + 0] = 0;
						triggerTable[offset + 1] = stream.readByte();
						triggerTable[offset + 2] = stream.readByte();
						triggerTable[offset + 3] = stream.readByte();
						// Trigger rectangles get the same -32 and -48 offsets as actor positions.
						triggerTable[offset + 4] = stream.readInt() - 32;
						triggerTable[offset + 5] = stream.readInt() - 48;
						triggerTable[offset + 6] = stream.readInt();
						triggerTable[offset + 7] = stream.readInt();
						triggerTable[offset + 8] = stream.readInt();
						triggerTable[offset + 9] = stream.readInt();
						triggerTable[offset + 10] = stream.readInt();
						offset += 13;
					}
				}
				loadActors(stream, 0, stream.readShort());
				npcCount = stream.readShort();
				if (npcCount > 0)
				{
					npcTable = new int[npcCount * 12];
					loadActors(stream, 1, npcCount);
				}
				eventCount = stream.readShort();
				if (eventCount > 0)
				{
					eventTable = new int[eventCount * 7];
					int offset = 0;
					int n = 0;
					while (n < eventCount)
					{
						eventTable[offset + 0] = stream.readByte();
						eventTable[offset + 1] = stream.readByte();
						eventTable[offset + 2] = stream.readShort();
						eventTable[offset + 3] = stream.readShort();
						eventTable[offset + 4] = stream.readInt();
						eventTable[offset + 5] = stream.readInt();
						eventTable[offset + 6] = stream.readInt();
						n++;
						offset += 7;
					}
				}
				// link each trigger to its run of npcs with the same group id
				if (triggerTableSize > 0 && npcCount > 0)
				{
					int trigger = 0;
					int t = 0;
					while (t < triggerTableSize)
					{
						int group = triggerTable[trigger + 1];
						int npc = 0;
						int firstNpc = -1;
						int count = 0;
						int n = 0;
						while (n < npcCount)
						{
							if (firstNpc == -1)
							{
								// Only the first contiguous run counts: with npc groups 1, 1, 2,
								// 1, a group-1 trigger gets offset 0 and count 2.
								if (npcTable[npc + 1] == group)
								{
									firstNpc = npc;
									count++;
								}
							}
							else
							{
								if (npcTable[npc + 1] != group)
								{
									break;
								}
								count++;
							}
							n++;
							npc += 12;
						}
						if (firstNpc != -1)
						{
							triggerTable[trigger + 11] = firstNpc;
							triggerTable[trigger + 12] = count;
						}
						else
						{
							// Without a match the count is 0, so spawnTriggerNpcs spawns nothing
							// for this trigger.
							triggerTable[trigger + 12] = 0;
						}
						t++;
						trigger += 13;
					}
				}
				// Highest camera centre: the map size in fixed point, minus half a screen and the
				// 32 and 48 offsets.
				cameraMax[0] = (mapWidth << pixelCellShift) - cameraBounds[2] - 32;
				cameraMax[1] = (mapHeight << pixelCellShift) - cameraBounds[3] - 48;
				Creature.loadSharedSprites();
				Setup.closeResource(stream);
			}
		}
		catch (Exception e)
		{
			Main.showError(new StringBuffer().append("KGame.loadLevel() - ").append(e).toString());
		}
	}

	/**
	 * Frees the level, rebuilds the slots and advances stageInWorld. Past a world's last stage it
	 * moves to the next world with stages; past the last world it ends the game and resets the
	 * save. Otherwise it loads the new stage, saves progress, centres on the hero and resumes
	 * play.
	 */
	private static void nextLevel()
	{
		freeLevel();
		actors = null;
		System.gc();
		actors = new GameNode[58];
		Game.stopSound(false);
		Game.stopSound(true);
		createSlots();
		playerSlot = -1;
		stageInWorld++;
		musicPending = false;
		if (stagesPerWorld[worldIndex] <= stageInWorld)
		{
			stageInWorld = 0;
			worldIndex++;
			if (worldIndex >= stagesPerWorld.length)
			{
				gameFinished = true;
				Game.repaintNow();
				ScreenController.setScreen(32771, false);
				musicPending = true;
				state = 3;
				Game.gameState = 3;
				worldIndex = 0;
				stageInWorld = 0;
				Creature.resetFlags();
				Setup.resetSaveDefaults();
				Setup.saveSaveGame();
				return;
			}
			// With these stage counts, leaving world 1 skips worlds 2 and 3 and lands in world 4.
			while (stagesPerWorld[worldIndex] == 0)
			{
				worldIndex++;
			}
			Game.onWorldChanged();
			// From the third world on, forms and ammo are reset.
			if (worldIndex >= 2)
			{
				Creature.resetFlags();
				ammo = 500;
			}
		}
		if (!musicPending)
		{
			loadLevel(worldIndex, stageInWorld);
			initEffects();
			dialogSprites = (SpriteSheet) Game.resources.getObject("D0");
			// Progress is saved right after each load, so a resumed game starts at this stage.
			saveGame();
			if (actors != null && actors[playerActor] != null)
			{
				centerCamera(actors[playerActor].pos);
				centerCamera(actors[playerActor].pos);
			}
			facingDir = 1;
			updateCamera();
			// Sets state directly, so play resumes without the nextState gating in update.
			state = 0;
		}
	}

	/**
	 * Restores world, stage, forms 1 to 4, ammo and text page from Setup.saveData; form 0 is
	 * selected and its flag is left untouched.
	 */
	public static final void loadGame()
	{
		Setup.loadSaveGame();
		worldIndex = Setup.saveData[1];
		stageInWorld = Setup.saveData[2];
		Creature.selectedForm = 0;
		Creature.stateFlags[1] = (Setup.saveData[3] & 1) != 0;
		Creature.stateFlags[2] = (Setup.saveData[3] & 2) != 0;
		Creature.stateFlags[3] = (Setup.saveData[3] & 4) != 0;
		Creature.stateFlags[4] = (Setup.saveData[3] & 8) != 0;
		ammo = Setup.saveData[4];
		Text.textPage = Setup.saveData[5];
	}

	/**
	 * Writes saveData: entry 0 is 1, entries 1 and 2 give the stage, and entry 3 packs forms 1 to
	 * 4 as bits 1, 2, 4 and 8, so forms 1 and 3 give 5. Entry 4 is ammo and entry 5 the text page.
	 */
	private static void saveGame()
	{
		Setup.saveData[0] = 1;
		Setup.saveData[1] = worldIndex;
		Setup.saveData[2] = stageInWorld;
		Setup.saveData[3] = (Creature.stateFlags[1] ? 1 : 0) | (Creature.stateFlags[2] ? 2 : 0)
				| (Creature.stateFlags[3] ? 4 : 0) | (Creature.stateFlags[4] ? 8 : 0);
		Setup.saveData[4] = ammo;
		Setup.saveData[5] = Text.textPage;
		Setup.saveSaveGame();
		System.out.print("GAME SAVED!");
	}

	/**
	 * Configures the shared emitter in slot 46 with capacity 64; it relies on createSlots having
	 * placed a ParticleEffect there, and any exception is ignored.
	 */
	private static void initEffects()
	{
		try
		{
			int slot = effectSlot;
			ParticleEffect effects;
			(effects = (ParticleEffect) actors[effectSlot]).setCapacity(64);
			effects.loadAnimation(0);
			effects.setFlag(3);
			effects.prepareRects();
			actors[slot] = effects;
		}
		catch (Exception e)
		{
		}
	}
}
