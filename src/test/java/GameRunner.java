import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in MicroEmulator headless inside the test's JVM, as the player's phone would,
 * and plays it through key presses on its canvas.
 */
public final class GameRunner {
	/**
	 * Key codes passed straight to the canvas's keyPressed and keyReleased.
	 */
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int FIRE = -5;
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	/** Starts the MIDlet from the built JAD and waits for the first menu screen. */
	public static void start() {
		// The system class loader makes the MIDlet share the test's classes, so the tests can read
		// and set its statics. Record stores live in memory, so each JVM starts with none.
		Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/program.jad", "Main" }));
		// A daemon thread, so the emulator does not keep the JVM alive.
		host.setDaemon(true);
		host.start();
		// gameState 3 is the menus.
		waitUntil(() -> Main.canvas != null && Game.gameState == 3, 20000);
		waitForMenu();
	}

	/** Waits until the menus show a screen and take keys. */
	public static void waitForMenu() {
		// Bit 0x8000 marks a screen that is not yet shown.
		waitUntil(() -> (ScreenController.currentScreen & 0x8000) == 0 && ScreenController.transition == 0, 10000);
		// Two more frames so the loop is reading keys again.
		frames(2);
	}

	/** Presses and releases a key, each held for a few frames so the loop latches it. */
	public static void press(int keyCode) {
		hold(keyCode, 3);
	}

	public static void hold(int keyCode, int frameCount) {
		Main.canvas.keyPressed(keyCode);
		frames(frameCount);
		Main.canvas.keyReleased(keyCode);
		// Two frames after the release, so the next press is seen as new.
		frames(2);
	}

	/** Picks the menu entry at index (from the top of the current list) with the fire key. */
	public static void choose(int index) {
		waitForMenu();
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** The phone's screen as the canvas last painted it, one ARGB value a pixel. */
	public static int[] screen() {
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	public static void frames(int count) {
		// Counts the game's frames, not time. Each wait is bounded at 10 s.
		int end = Game.frameCount + count;
		waitUntil(() -> Game.frameCount >= end, 10000);
	}

	/** Passes the first run's screens: English, then sound on; the main menu shows. */
	public static void toMainMenu() {
		choose(0);
		choose(0);
		waitForMenu();
	}

	/** Starts the game again as a later run does: it forgets the settings and the language, and Game.initialize reads the stores. */
	public static void restart() {
		// -1 marks a setting as unknown, so initialize takes it from the store.
		Arrays.fill(Setup.settings, -1);
		Text.setLanguage(0);
		Game.initialize();
		waitForMenu();
	}

	/** From the main menu, starts a new game and waits until stage 0-0 runs, its opening dialog closed with the back key. */
	public static void newGame() {
		choose(0);
		waitUntil(() -> Game.gameState == 4 && GameScene.state == 1 && GameScene.transitionTimer == 256, 20000);
		press(SOFT_RIGHT);
		waitUntil(() -> GameScene.state == 0 && GameScene.nextState == 0 && !GameScene.menuActive, 10000);
	}

	/** From the main menu, continues a save at that stage as an earlier run left it, and waits until the stage runs. */
	public static void continueAt(int world, int stage) {
		Setup.saveData[0] = 1;
		Setup.saveData[1] = world;
		Setup.saveData[2] = stage;
		Setup.saveSaveGame();
		choose(0);
		choose(0);
		// gameState turns 4 before initLevel resets the scene: the hero's slot shows it loaded
		waitUntil(() -> Game.gameState == 4 && GameScene.state == 0 && GameScene.playerSlot != -1 && !GameScene.loading
				&& GameScene.actors[GameScene.playerActor] != null, 20000);
	}

	/** The first live creature of this type in the scene's creature slots, or null. */
	public static GameNode actor(int type) {
		// Creature slots run from enemySlotStart up to, but not including, effectSlot.
		for (int slot = GameScene.enemySlotStart; slot < GameScene.effectSlot; slot++) {
			GameNode node = GameScene.actors[slot];
			if (node != null && node.attributes != null && node.attributes[0] == type) {
				return node;
			}
		}
		return null;
	}

	/** Sets a creature down in the middle of a cell, feet on its floor, with no move from its old place. */
	public static void place(GameNode node, int cellX, int cellY) {
		// + binds before <<, so (cellY + 1 << shift) - 1 is the last unit of the cell's row. With
		// a shift of 8, cell 5 gives x = 1408, the middle of the cell.
		node.setPosition((cellX << GameScene.pixelCellShift) + 128, (cellY + 1 << GameScene.pixelCellShift) - 1, true);
	}

	/** Walks the hero into the stage's exit: the trigger that turns on the switch of the event with action 5 (the stage's end). */
	public static void walkIntoExit() {
		int exit = -1;
		// Events are 7 ints a row (1: action, 5: switch bits) and triggers 13 ints a row (4: x,
		// 10: switch bits). The last match is used.
		for (int e = 0; e < GameScene.eventCount * 7; e += 7) {
			for (int t = 0; t < GameScene.triggerTableSize * 13; t += 13) {
				if (GameScene.eventTable[e + 1] == 5 && (GameScene.triggerTable[t + 10] & GameScene.eventTable[e + 5]) != 0) {
					exit = t;
				}
			}
		}
		GameNode hero = GameScene.actors[GameScene.playerActor];
		// Two cells left of the trigger on the hero's row, then right is held.
		place(hero, (GameScene.triggerTable[exit + 4] >> GameScene.pixelCellShift) - 2, hero.pos[1] >> GameScene.pixelCellShift);
		holdUntil(RIGHT, () -> GameScene.fadingIn);
	}

	/** Holds a key down until the game reaches the condition. */
	public static void holdUntil(int keyCode, BooleanSupplier condition) {
		Main.canvas.keyPressed(keyCode);
		waitUntil(condition, 20000);
		Main.canvas.keyReleased(keyCode);
		frames(2);
	}

	public static void waitUntil(BooleanSupplier condition, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// Polls every 10 ms. A timeout fails the test rather than hanging it.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the game");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
