import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** GameScene's switch and trigger conditions, and how events and creatures follow the switches. */
public class SwitchRulesTest {
	/**
	 * Bit 16 of a condition asks for all the switches of the mask rather than any of them.
	 */
	private static final int ALL = 0x10000;

	/**
	 * This calls GameScene's private static methods by reflection. Every argument is passed as an
	 * int.
	 */
	private static Object call(String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
		}
		Method method = GameScene.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private static boolean trigger(int on, int switches, int condition) throws Exception {
		GameScene.buttonState = on;
		return (Boolean) call("checkTriggerCondition", switches, condition);
	}

	private static boolean spawn(int on, int switches, int condition) throws Exception {
		GameScene.buttonState = on;
		return (Boolean) call("checkSpawnCondition", switches, condition);
	}

	@Test
	public void triggerConditionsMatchAnyOrAllOrNone() throws Exception {
		// Kind 0 always holds; kind 1 needs any switch of the mask on, or all of them with ALL;
		// kind 2 needs none on.
		assertTrue(trigger(0, 6, 0));
		assertTrue(trigger(2, 6, 1));
		assertFalse(trigger(1, 6, 1));
		assertFalse(trigger(2, 6, 1 | ALL));
		assertTrue(trigger(6, 6, 1 | ALL));
		assertFalse(trigger(2, 6, 2));
		assertTrue(trigger(1, 6, 2));
		assertTrue(trigger(0, 6, 3));
		// an empty mask: never any, always all
		assertFalse(trigger(7, 0, 1));
		assertTrue(trigger(0, 0, 1 | ALL));
	}

	@Test
	public void onlyKindThreeHoldsBackASpawn() throws Exception {
		// Kinds 1 and 2 always allow the spawn. Kind 3 needs a switch of the mask on (1 is outside
		// mask 6), or all of them with ALL.
		assertTrue(spawn(0, 6, 1));
		assertTrue(spawn(0, 6, 2));
		assertFalse(spawn(1, 6, 3));
		assertTrue(spawn(4, 6, 3));
		assertFalse(spawn(4, 6, 3 | ALL));
	}

	@Test
	public void aSwitchEventRunsOnceWhenItsSwitchComesOn() throws Exception {
		GameScene.actors = new GameNode[58];
		// kind 1 (switch), action 1 (turn on switches): on switch 2, turn on 8
		GameScene.eventTable = new int[] { 1, 1, 0, 0, 0, 2, 8 };
		GameScene.eventCount = 1;
		GameScene.buttonState = 1;
		GameScene.prevButtonState = 0;
		// Only switch 1 comes on here, which is not the event's switch, so nothing else changes.
		call("applySwitchChanges");
		assertEquals(1, GameScene.buttonState);
		GameScene.buttonState = 3;
		// Switch 2 comes on (1 to 3), so the event adds switch 8: 3 | 8 = 11.
		call("applySwitchChanges");
		assertEquals(11, GameScene.buttonState);
		// switch 8 off again while 2 stays on: no change of switch 2, no event
		GameScene.buttonState = 3;
		call("applySwitchChanges");
		// The first call sees switch 8 go off, and the second sees no change at all, so the event
		// does not run again.
		call("applySwitchChanges");
		assertEquals(3, GameScene.buttonState);
	}

	@Test
	public void creaturesFollowTheSwitchesOfTheirMask() {
		Creature door = new Creature();
		door.attributes = new int[40];
		// mode 1 (on) once all of switches 2 and 4 are on
		door.attributes[3] = 6;
		door.attributes[5] = 1 | ALL;
		GameScene.buttonState = 2;
		// The argument names the switches that changed. With only 2 of 2 and 4 on, the door stays
		// in mode 0.
		door.useTrigger(2);
		assertEquals(0, door.attributes[34]);
		GameScene.buttonState = 6;
		door.useTrigger(4);
		assertEquals(1, door.attributes[34]);
		// mode 2 (off) on any of them, but only when one of them changed
		door.attributes[5] = 2;
		GameScene.buttonState = 3;
		// Switch 1 is outside mask 6, so the door keeps mode 1 even though switch 4 is off.
		door.useTrigger(1);
		assertEquals(1, door.attributes[34]);
		door.useTrigger(4);
		assertEquals(0, door.attributes[34]);
	}
}
