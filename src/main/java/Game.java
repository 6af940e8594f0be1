/*
 * Runs the game as a full-screen canvas with a fixed-rate loop that reads keys, updates
 * ScreenController and, while gameState is 4, GameScene, then repaints. initialize loads the
 * settings, the "shared" pack, its three fonts and the save game before the menus start.
 * changeScreen moves between menus and a level, and loads a world's pack before
 * GameScene.initLevel runs. Sounds use two channels (effects and music) of up to eight players
 * each, with one id playing per channel, tracked in playingIds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The MIDlet's full-screen canvas and main loop: it starts the menus, the level and the sounds,
 * and holds the state every other class reads.
 */
public final class Game extends Canvas {

	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int frameCount;
	public static long currentTime;
	/**
	 * Milliseconds since the previous loop pass, measured before any work of this pass.
	 */
	public static int frameDelta;
	// 3 menus, 4 in game, 6 leaving.
	public static int gameState;
	// 2 while Setup's progress shows.
	public static int mode;
	public static boolean skipIntro;
	public static boolean locked;
	public static int soundVolume;
	public static Setup resources;
	public static Setup resourceCache;
	/**
	 * Indexed by creature type 0-63; loadWorld fills both arrays each time a world's pack is read.
	 */
	public static boolean[] typeLoaded = new boolean[64];
	public static int[] typeAlias = new int[64];
	public static boolean fullRepaint;
	private static boolean loading;
	private static boolean running;
	private static boolean repaintPending;
	// Index 0 is the effects channel, 1 the music channel.
	private static Player[][] players;
	private static int[] playingIds = new int[] { -1, -1 };
	/**
	 * Target milliseconds per loop pass.
	 */
	private static final int frameTime = 30;

	public Game() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
	}

	public static void initialize() {
		Setup.beginProgress(3, true, false, false);
		Setup.loadSettings();
		// A language setting of -1 selects language 0 and sets skipIntro, which leaves
		// ScreenController.ready false.
		skipIntro = Setup.settings[2] == -1;
		Text.setLanguage(skipIntro ? 0 : Setup.settings[2]);
		resources = readPack("shared");
		TextRenderer.glyphSets = new SpriteSheet[] { (SpriteSheet) resources.getObject("F0"), (SpriteSheet) resources.getObject("F1"), (SpriteSheet) resources.getObject("F2") };
		Setup.advanceProgress(1);
		Setup.loadSaveGame();
		Setup.endProgress();
		// The low three bits of settings[0] give a volume from 32 to 256; for example 3 gives 32 *
		// 4 = 128.
		soundVolume = 32 * ((Setup.settings[0] & 7) + 1);
		ScreenController.ready = !skipIntro;
		ScreenController.init();
		gameState = 3;
	}

	public final void runLoop() {
		running = true;
		long last = System.currentTimeMillis();
		// Ends when shutdown clears running or changeScreen(6) sets gameState to 6;
		// ScreenController.release then runs once.
		while (running && gameState != 6) {
			currentTime = System.currentTimeMillis();
			frameDelta = (int) (currentTime - last);
			last = currentTime;
			frameCount++;
			TextRenderer.updateKeys();
			ScreenController.update();
			if (gameState == 4) {
				GameScene.update();
			}
			// In game the scene asks for its frames while it plays; its other states (dialog,
			// pause, form selector, game over) are drawn every frame.
			if (gameState != 4 || GameScene.state != 0 || repaintPending || fullRepaint) {
				repaintPending = false;
				fullRepaint = false;
				repaint();
				serviceRepaints();
			}
			try {
				// Sleeps the rest of the 30 ms frame: a pass taking 12 ms sleeps 18, and one
				// taking 40 ms still sleeps 1.
				Thread.sleep(Math.max(1, frameTime - (System.currentTimeMillis() - currentTime)));
			} catch (InterruptedException e) {
			}
		}
		ScreenController.release();
	}

	protected final void paint(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (mode == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int barWidth = screenWidth * 3 / 4;
			int barX = screenWidth - barWidth >> 1;
			graphics.setColor(0xffffff);
			graphics.drawRect(barX, centerY, barWidth, 6);
			// progressValue >> 8 acts as a fraction of 256; if it is 128, half the bar fills.
			graphics.fillRect(barX, centerY, barWidth * (Setup.progressValue >> 8) >> 8, 6);
			// The text needs fonts, which initialize sets only after the shared pack has been
			// read.
			if (TextRenderer.glyphSets != null) {
				TextRenderer.setFontMode(129);
				String text = Text.getText(1);
				TextRenderer.drawString(graphics, screenWidth - TextRenderer.getStringWidth(text) >> 1, centerY - 20, text);
			}
			return;
		}
		if (gameState == 4) {
			GameScene.paint(graphics);
			// The screen overlay is drawn over the scene when bit 0x8000 of currentScreen is clear
			// or a transition is running.
			if ((ScreenController.currentScreen & 0x8000) == 0 || ScreenController.transition != 0) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				ScreenController.paint(graphics);
			}
		} else {
			ScreenController.paint(graphics);
		}
	}

	protected final void keyPressed(int keyCode) {
		TextRenderer.pressKey(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		TextRenderer.releaseKey(keyCode);
	}

	public static void changeScreen(int state, boolean flag) {
		switch (state) {
		case 4:
			Setup.beginProgress(2, true, false, false);
			// The world pack is read before initLevel so resourceCache and typeLoaded match the
			// new world.
			loadWorld();
			Setup.advanceProgress(1);
			gameState = 4;
			GameScene.initLevel();
			Setup.endProgress();
			break;
		case 3:
			GameScene.dispose();
			gameState = 3;
			ScreenController.init();
			break;
		case 6:
			gameState = 6;
			break;
		}
	}

	public static void onWorldChanged() {
		loadWorld();
	}

	/**
	 * Reads the current world's pack into resourceCache; a creature type is shown only where a
	 * pack holds its sheet.
	 */
	private static void loadWorld() {
		if (resourceCache != null) {
			// The old world's resources are released before the next pack replaces the cache.
			resourceCache.clearResources();
		}
		resourceCache = readPack(new StringBuffer().append("world").append(GameScene.worldIndex).toString());
		for (int type = 0; type < typeLoaded.length; type++) {
			String name = new StringBuffer().append("A").append(type).toString();
			// A type counts as loaded when either the world pack or the shared pack holds an "A" +
			// type sheet; every alias is reset to -1.
			typeLoaded[type] = resourceCache.getObject(name) != null || resources.getObject(name) != null;
			typeAlias[type] = -1;
		}
	}

	private static Setup readPack(String name) {
		// isLoading reports true only for the time the pack is being read.
		loading = true;
		DataInputStream stream = Setup.openResource(name);
		Setup pack = new Setup(stream);
		Setup.closeResource(stream);
		loading = false;
		return pack;
	}

	public static boolean isLoading() {
		return loading;
	}

	/**
	 * Creates the players of the pack's sounds once: effect n is entry "S" + n, music n is "U" +
	 * n. A device without an audio line leaves them null and the game goes on silent.
	 */
	public static void loadSounds(Setup pack) {
		// Only the first call builds players; packs passed in later calls are ignored.
		if (players == null) {
			players = new Player[2][8];
			for (int channel = 0; channel < 2; channel++) {
				for (int id = 0; id < players[channel].length; id++) {
					byte[] data = (byte[]) pack.getObject(new StringBuffer().append(channel == 0 ? "S" : "U").append(id).toString());
					if (data != null) {
						try {
							players[channel][id] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
							players[channel][id].realize();
						} catch (Exception e) {
							// A failed player stays null, and playSound returns early for it.
							players[channel][id] = null;
						}
					}
				}
			}
		}
	}

	public static void playSound(int id, boolean loop, boolean music) {
		int channel = music ? 1 : 0;
		// Plays only while bit 0x80 of settings[0] is set; asking for the id already playing on
		// that channel does nothing, so it does not restart.
		if ((Setup.settings[0] & 0x80) == 0 || players == null || players[channel][id] == null || isSoundPlaying(music, id)) {
			return;
		}
		// Stops the channel's current sound first, so each channel has at most one sound playing.
		stopSound(music);
		Player player = players[channel][id];
		try {
			// A loop count of -1 repeats without end; 1 plays once.
			player.setLoopCount(loop ? -1 : 1);
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(soundVolume);
			}
			player.start();
			playingIds[channel] = id;
		} catch (Exception e) {
		}
	}

	public static boolean isSoundPlaying(boolean music, int id) {
		int channel = music ? 1 : 0;
		// True only while this id is the channel's last started sound and its player is still in
		// the STARTED state.
		return players != null && playingIds[channel] == id && players[channel][id].getState() == Player.STARTED;
	}

	public static void stopSound(boolean music) {
		int channel = music ? 1 : 0;
		if (players != null && playingIds[channel] != -1) {
			try {
				players[channel][playingIds[channel]].stop();
			} catch (Exception e) {
			}
			// Cleared even if stop fails, so the next playSound is not blocked.
			playingIds[channel] = -1;
		}
	}

	public static void shutdown() {
		stopSound(true);
		stopSound(false);
		GameScene.dispose();
		// The loop exits after its current pass.
		running = false;
	}

	/**
	 * Paints the current frame at once.
	 */
	public static void repaintNow() {
		// Paints at once from the caller's thread, unlike refresh, which only marks a repaint for
		// the next loop pass.
		Main.canvas.repaint();
		Main.canvas.serviceRepaints();
	}

	public static void refresh() {
		repaintPending = true;
	}

	public static void refreshProgress() {
		repaintNow();
	}

	/**
	 * The host's pauseApp: the sounds stop and a running level shows its pause menu on return.
	 */
	public static void pauseGame() {
		stopSound(true);
		stopSound(false);
		if (gameState == 4) {
			GameScene.setPaused(true);
		}
	}
}
