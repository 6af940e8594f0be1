import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameLoadsThenStageZeroRunsWithHeroPartnerAndHud() throws Exception {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.choose(0);
		// the loading shows Setup's progress (mode 2) for a few frames
		long end = System.currentTimeMillis() + 10000;
		// Polls every 1 ms, since mode 2 lasts only a few frames and a slower wait can miss it.
		while (Game.mode != 2 && System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
		assertEquals(2, Game.mode);
		GameRunner.waitUntil(() -> Game.mode != 2, 10000);
		assertEquals(4, Game.gameState);
		assertEquals("0-0", GameScene.worldIndex + "-" + GameScene.stageInWorld);

		// its opening dialog, closed with the back key; then the stage runs
		GameRunner.waitUntil(() -> GameScene.state == 1 && GameScene.transitionTimer == 256, 10000);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		// fadingOut must also be false: the stage is fully shown.
		GameRunner.waitUntil(() -> GameScene.state == 0 && GameScene.nextState == 0 && !GameScene.menuActive && !GameScene.fadingOut, 10000);
		GameNode hero = GameScene.actors[GameScene.playerActor];
		GameNode partner = GameScene.actors[GameScene.partnerSlot];
		assertEquals(0, hero.attributes[0]);
		assertEquals(1, partner.attributes[0]);
		assertEquals(200, hero.attributes[16]);
		assertTrue(((Creature) hero).onGround && ((Creature) partner).onGround);

		// the HUD: both health bars full, in their colour, at the bottom of the screen
		Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
		// Painted into an image the size of the screen, so its pixels can be read.
		GameScene.paint(screen.getGraphics());
		// The HUD band is the bottom eleventh of the screen. At 320 pixels high this is row 320 -
		// 29 + 8 = 299.
		int y = Game.screenHeight - Game.screenHeight / 11 + 8;
		// The two bars sit 8 pixels on each side of the middle.
		assertEquals(0xc62127, pixel(screen, Game.screenWidth / 2 - 8, y));
		assertEquals(0xc62127, pixel(screen, Game.screenWidth / 2 + 8, y));
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is dropped.
		return rgb[0] & 0xffffff;
	}
}
