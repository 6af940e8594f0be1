/*
 * Plays one stage through the keys, using a single game that stage() starts once for every test in
 * the class. running() waits before each test until the scene is in state 0 with no menu open.
 * Each test then puts the hero where it needs it with standAt, so tests do not rely on where an
 * earlier one left it. Tests that change shared flags or attributes set them back before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0-0 played by keys: moves, fights, pickups, the form selector, the partner and a switch. */
public class PlayingTest {
	private static int ground;

	@BeforeClass
	public static void stage() {
		GameRunner.start();
		GameRunner.toMainMenu();
		GameRunner.newGame();
		// The ground row is taken once from the hero's start position, in cells, and every standAt
		// places the hero on that row.
		ground = hero().pos[1] >> GameScene.pixelCellShift;
	}

	@Before
	public void running() {
		GameRunner.waitUntil(() -> GameScene.state == 0 && !GameScene.menuActive, 10000);
	}

	private static Creature hero() {
		return (Creature) GameScene.actors[GameScene.playerActor];
	}

	/** Puts the hero on the ground at that column and waits until it stands. */
	private static Creature standAt(int cellX) {
		Creature hero = hero();
		GameRunner.place(hero, cellX, ground);
		// Two frames let the placement take effect before the wait checks onGround and action 8.
		GameRunner.frames(2);
		GameRunner.waitUntil(() -> hero.onGround && hero.isAction(8), 10000);
		return hero;
	}

	private static int cell(GameNode node) {
		return node.pos[0] >> GameScene.pixelCellShift;
	}

	@Test
	public void walksRightAndLeft() {
		Creature hero = standAt(4);
		int x = hero.pos[0];
		GameRunner.hold(GameRunner.RIGHT, 10);
		// Ten frames of holding a direction must move the hero more than 128 position units. Flag
		// 8 is clear after moving right and set after moving left.
		assertTrue(hero.pos[0] > x + 128);
		assertFalse(hero.hasFlag(8));
		x = hero.pos[0];
		GameRunner.hold(GameRunner.LEFT, 10);
		assertTrue(hero.pos[0] < x - 128);
		assertTrue(hero.hasFlag(8));
	}

	@Test
	public void jumpsAndLands() {
		Creature hero = standAt(4);
		int y = hero.pos[1];
		// A one-element array lets the lambda keep the lowest y it sees, which is the peak of the
		// jump, since y shrinks going up.
		int[] top = { y };
		// a standing jump crouches first: the key is held until the hero leaves the ground
		GameRunner.holdUntil(GameRunner.UP, () -> !hero.onGround);
		GameRunner.waitUntil(() -> {
			top[0] = Math.min(top[0], hero.pos[1]);
			return hero.onGround;
		}, 5000);
		assertTrue(top[0] < y - 128);
		// Landing returns the hero to exactly its starting y.
		assertEquals(y, hero.pos[1]);
	}

	@Test
	public void climbsTheLadderOntoThePlatform() {
		// the ladder tile type is GameScene.ladderTileId
		int ladder = 0;
		// Scans the ground row from column 0 for the first ladder cell, then walks up while the
		// cell above is still a ladder, so top ends as the highest ladder row.
		while (GameScene.tileTypeAt(ladder, ground) != GameScene.ladderTileId) {
			ladder++;
		}
		int top = ground;
		while (GameScene.tileTypeAt(ladder, top - 1) == GameScene.ladderTileId) {
			top--;
		}
		Creature hero = standAt(ladder);
		// The key is pressed on the canvas directly so it stays down through both waits, until
		// keyReleased below.
		Main.canvas.keyPressed(GameRunner.UP);
		GameRunner.waitUntil(() -> hero.isAction(7), 5000);
		// The hero must end up standing on the row just above the ladder's top cell.
		int landing = top - 1;
		GameRunner.waitUntil(() -> hero.onGround && hero.pos[1] >> GameScene.pixelCellShift == landing, 10000);
		Main.canvas.keyReleased(GameRunner.UP);
	}

	@Test
	public void firingKillsAnEnemyAndItsDropIsPickedUp() {
		GameNode enemy = GameRunner.actor(2);
		// the drop its level gives it: attribute 6 + 21, here ammunition (25, +125)
		int dropType = enemy.attributes[6] + 21;
		standAt(cell(enemy) + 4);
		GameRunner.press(GameRunner.LEFT);
		// The first hold stops once the enemy's health, attribute 16, is below 30 or the enemy is
		// gone. The second hold keeps firing until its attributes are null.
		GameRunner.holdUntil(GameRunner.FIRE, () -> enemy.attributes == null || enemy.attributes[16] < 30);
		GameRunner.holdUntil(GameRunner.FIRE, () -> enemy.attributes == null);

		GameNode drop = GameRunner.actor(dropType);
		assertNotNull(drop);
		// sorted in with the others, it stands in one slot only
		GameRunner.frames(2);
		// The drop must appear in exactly one slot of the actor array.
		assertEquals(1, Arrays.stream(GameScene.actors).filter(node -> node == drop).count());
		int ammo = GameScene.ammo;
		GameRunner.holdUntil(GameRunner.LEFT, () -> drop.attributes == null);
		assertEquals(ammo + 125, GameScene.ammo);
	}

	@Test
	public void pickingUpAWeaponUnlocksItsForm() {
		GameNode weapon = GameRunner.actor(26);
		Creature hero = standAt(cell(weapon) - 3);
		assertFalse(Creature.stateFlags[1]);
		GameRunner.holdUntil(GameRunner.RIGHT, () -> weapon.attributes == null);
		assertTrue(Creature.stateFlags[1]);
		assertEquals(1, hero.attributes[28]);
	}

	@Test
	public void theFormSelectorSetsOnlyAnUnlockedForm() {
		Creature hero = standAt(4);
		// Form 3 is unlocked only for this test and is locked again at the end, together with
		// attribute 28, so other tests keep the defaults.
		Creature.stateFlags[3] = true;
		GameRunner.press('0');
		GameRunner.waitUntil(() -> GameScene.state == 4, 5000);
		// Presses left until form 2 is selected; the loop has no limit of its own.
		while (Creature.selectedForm != 2) {
			GameRunner.press(GameRunner.LEFT);
		}
		// form 2 is locked: fire leaves the selector open
		GameRunner.press(GameRunner.FIRE);
		GameRunner.frames(5);
		assertEquals(4, GameScene.state);
		int[] shown = GameRunner.screen();
		GameRunner.press(GameRunner.LEFT);
		// the highlight moves on the screen
		assertFalse(Arrays.equals(shown, GameRunner.screen()));
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitUntil(() -> GameScene.state == 0, 5000);
		assertEquals(3, hero.attributes[28]);
		Creature.stateFlags[3] = false;
		hero.attributes[28] = 0;
	}

	@Test
	public void thePartnerTakesOverAimsAndShootsThenHandsBack() {
		Creature partner = (Creature) GameScene.actors[GameScene.partnerSlot];
		standAt(6);
		GameRunner.waitUntil(() -> partner.onGround && !partner.isAction(4), 10000);
		GameRunner.press('#');
		assertEquals(GameScene.partnerSlot, GameScene.controlledSlot);
		assertTrue(partner.isAction(6));
		int x = partner.pos[0];
		GameRunner.holdUntil(GameRunner.RIGHT, () -> partner.effectX > x + 512);
		GameRunner.press(GameRunner.FIRE);
		// the aimed shot (kind 14) lands at the cursor, away from the partner
		int[] particles = ((ParticleEffect) GameScene.actors[GameScene.effectSlot]).particles;
		boolean shot = false;
		for (int i = 0; i < particles.length; i += 10) {
			shot |= (particles[i + 1] & 0xffff) == 14 * 7 && particles[i + 2] > x + 512;
		}
		assertTrue(shot);
		GameRunner.press('#');
		assertEquals(GameScene.playerActor, GameScene.controlledSlot);
	}

	@Test
	public void fireAtASwitchTurnsItOnAndItsEventRuns() {
		GameNode lever = GameRunner.actor(14);
		standAt(cell(lever));
		GameRunner.press(GameRunner.FIRE);
		// Every switch bit in the lever's attribute 4 must now be on in buttonState.
		assertEquals(lever.attributes[4], GameScene.buttonState & lever.attributes[4]);
		GameRunner.waitUntil(() -> GameScene.state == 1, 5000);
		assertEquals(1, lever.attributes[34]);
		assertEquals(1, lever.attributes[26]);
		assertEquals(1, GameScene.menuKind);
		// After the transition timer reaches 256, soft right closes the event's menu so the next
		// test sees the scene running again.
		GameRunner.waitUntil(() -> GameScene.transitionTimer == 256, 5000);
		GameRunner.press(GameRunner.SOFT_RIGHT);
	}
}
