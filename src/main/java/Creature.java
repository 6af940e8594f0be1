/*
 * Runs every creature in the game, selected by a type code in attributes[0], through a state
 * machine whose current action is held in attributes[26]. loadAnimation allocates the attribute
 * array and sprite sheet, and resetState then writes the per-type tuning that tick reads. Each
 * tick runs the branch for its type (player input, following a leader, chasing or shooting at a
 * target slot, spawning, or mirroring button state), then applies gravity, damping, speed limits
 * and tile collision. clampYToTile calls onLand when a fall ends. paint reads the same attributes
 * to draw the frame with type-specific clipping, an overlay sprite, health pips and a gauge, and
 * GameScene's statics (actors, ammo, slot indices) carry state between creatures.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature extends GameNode {
	/**
	 * Five flags, mutable and shared by every creature; resetFlags writes them back to the same
	 * literals that initialFlags holds.
	 */
	public static boolean stateFlags[] = { true, false, false, false, false };

	/**
	 * Holds the same five values stateFlags starts with. resetFlags assigns literals rather than
	 * copying this array, so the two must be edited together.
	 */
	public static final boolean initialFlags[] = { true, false, false, false, false };

	/**
	 * Indexed by the weapon in attributes[28] and charged to GameScene.ammo; weapon 0 is
	 * free.
	 */
	public static final int ammoCost[] = { 0, 12, 2, 75, 15 };

	/**
	 * Static and shared; resetState sets it to 0 whenever a type-0 creature resets.
	 */
	public static int shotCounter = 0;

	/**
	 * Only the type-6 reset sets this. tick slides offsetProgress up to it, and paint shifts it
	 * down by tileShift to get the side of the square clip window.
	 */
	private int maxOffset = 0;

	/**
	 * Moves in steps of 16 for type 6: up in action 0 until it passes maxOffset, then down in
	 * action 1 until it drops below 0. paint offsets the clip window by it, so it sets how much of
	 * the sprite shows.
	 */
	private int offsetProgress = 0;

	/**
	 * Indexed by the weapon in attributes[28], so it needs one row per ammoCost entry.
	 * getBodyOffset subtracts half of each width and height from the frame-0 anchor to place type
	 * 0's muzzle point.
	 */
	public static int bodySizes[][] = { { 55, 24 }, { 59, 29 }, { 58, 18 },
			{ 52, 21 }, { 65, 28 } };

	/**
	 * Indexed by creature type in getBodyOffset. For most types half of each pair is subtracted
	 * from the frame-0 anchor; type 11 subtracts the full pair.
	 */
	public static int typeSizes[][] = { { 0, 0 }, { 0, 0 }, { 56, 18 },
			{ 57, 28 }, { 59, 17 }, { 55, 17 }, { 0, 20 }, { 0, 18 },
			{ 21, 21 }, { 50, 30 }, { 12, 34 } };

	/**
	 * loadAnimation sizes each attribute array to 37 plus the entry for its type. Every entry here
	 * is 1, which gives 38 slots and covers index 36, the highest one tick writes.
	 */
	public static final int extraAttributes[] = { 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1 };

	/**
	 * Set true only in clampYToTile, when a downward hit is slow enough to count as landing.
	 * onLand runs only on the change from false to true, so anything that clears this flag lets
	 * the next landing fire onLand again.
	 */
	public boolean onGround;

	/**
	 * Type 0 turns this into an upward impulse of 74 in action 5 (on frame 2) or action 6. Most
	 * other type-0 actions clear it, so a queued jump does not carry over into them.
	 */
	public boolean jumpQueued = false;

	/**
	 * While true, a type-1 creature skips both its reaction to the leader and its path-step
	 * handling. onLand clears it, and so does the end of action 1.
	 */
	public boolean alerted = false;

	/**
	 * Type-0 action 6 copies this into velocity[0] once, then zeroes it.
	 */
	public int pendingVelX = 0;

	/**
	 * paint draws health pips only while this is set. In tick, most types count attributes[35]
	 * down and clear the flag once that count is spent.
	 */
	public boolean showHealth = true;

	/**
	 * Set by path steps 5 and 6. The check fires once: when a wall stands ahead at foot height
	 * with open space above it, the creature jumps and the flag clears.
	 */
	private boolean checkLedgeHigh = false;

	/**
	 * Set by path steps 3 and 4. On the ground, when the cell ahead and below is open, the
	 * creature jumps and the flag clears. onLand also clears it.
	 */
	private boolean checkLedgeLow = false;

	/**
	 * Holds the kind of the current path step. Types 2 and 4 steer along the path only while this
	 * is not 2, and type 1 keeps 7 or 8 while climbing so that the pathIndex overrides leave a
	 * climb alone.
	 */
	private byte moveMode = 0;

	/**
	 * Loaded once by loadSharedSprites and shared by all creatures. paint uses it only when bit
	 * 0x4000 of attributes[1] is set and the sheet is not null.
	 */
	private static SpriteSheet overlaySprite;

	/**
	 * Loaded once from the cached sheet "A36". paint draws it only for creatures with bit 0x10000
	 * of attributes[1] set and only in action 6.
	 */
	private static SpriteSheet gaugeSprite;

	/**
	 * effectX and effectY are a position moved by updateEffect. paint places the gauge there, and
	 * getAimDirection compares it with a point above this creature.
	 */
	public int effectX = 0;

	public int effectY = 0;

	/**
	 * Screen coordinates derived in paint from effectX and effectY, with tileShift removed and the
	 * view offset subtracted.
	 */
	public int effectDrawX = 0;

	public int effectDrawY = 0;

	/**
	 * updateEffect adds these velocities to the effect position, then quarters them each call
	 * until they fall under 6 and snap to 0.
	 */
	public int effectVelX = 0;

	public int effectVelY = 0;

	/**
	 * Static, so every type-11 creature draws on the same four-burst allowance.
	 */
	public static int burstCount = 0;

	/**
	 * The weapon last picked up; the form selector writes it back to attributes[28].
	 */
	public static int selectedForm = 0;

	/**
	 * Counts consecutive still ticks for type 0 in action 1. It resets when velocity[0] is
	 * non-zero and when it trips the switch to action 8.
	 */
	private int idleTimer = 0;

	/**
	 * spriteOffsetX and spriteOffsetY come from the overlay sprite's anchors in paint and are
	 * added to later draw positions. getBodyOffset also subtracts spriteOffsetY.
	 */
	private int spriteOffsetX = 0;

	private int spriteOffsetY = 0;

	/**
	 * Created by resetState for types 1 to 5, with a mode byte per type. tick replaces it with a
	 * fresh Path when a type-1 search has failed or its route is long, and reads pathIndex, pathX
	 * and pathStep from it to steer.
	 */
	public Path path = null;

	/**
	 * Node type 1 is the value the dirty gate at the top of tick tests.
	 */
	public Creature() {
		type = 1;
	}

	public final void releaseData() {
		super.releaseData();
	}

	/**
	 * Resets animation, motion and per-type tuning, and clearing dirty lets tick run again.
	 * attributes[16] and [17] get the same value: paint shows their ratio as pips, cheats copy 17
	 * into 16, and 16 <= 0 gates gameOver.
	 */
	public final void resetState() {
		this.frameIndex = 0;
		this.frameTime = 0;
		this.spriteOffsetX = 0;
		this.spriteOffsetY = 0;
		this.velocity[0] = 0;
		this.velocity[1] = 0;
		this.handled = false;
		this.dirty = false;
		// Tuning slots as tick reads them: 23 is the speed below which horizontal motion stops, 24
		// the top horizontal speed and per-tick acceleration, 25 type 0's climb speed cap, 27 an
		// idle limit or counter, 28 the weapon, 29 a leader slot, 30 a target slot, 31 a follow
		// distance, 32 an engage range, and 34 an activity flag.
		switch (this.attributes[0]) {
		case 0:
			setAttribute(23, 13);
			setAttribute(24, 38);
			setAttribute(25, 31);
			setAttribute(27, 136);
			// Weapon 0 costs no ammo, so a reset player never starts on an empty weapon.
			setAttribute(28, 0);
			setAttribute(33, -1);
			setAttribute(16, 200);
			setAttribute(17, 200);
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.showHealth = false;
			// Starting at -100 means a later countdown in tick clears showHealth on its first
			// tick.
			this.attributes[35] = -100;
			shotCounter = 0;
			break;
		case 1:
			setAttribute(24, 38);
			setAttribute(25, 31);
			// Type 1 follows the actor in this slot.
			setAttribute(29, GameScene.playerSlot);
			// Beyond six times this follow distance, for example 6 × 8000 = 48000, tick moves the
			// follower straight onto its leader instead of walking there.
			setAttribute(31, 8000);
			setAttribute(32, 15000);
			setAttribute(33, -1);
			setAttribute(16, 125);
			setAttribute(17, 125);
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.showHealth = false;
			this.attributes[35] = -100;
			setAction(0);
			// Each reset gets a fresh Path sized to the map. The mode byte differs by type: 0
			// here, 1 for types 2 and 4, and 2 for types 3 and 5.
			this.path = new Path();
			this.path.init(GameScene.mapWidth, GameScene.mapHeight, (byte) 0);
			break;
		case 2:
			setAttribute(24, 32);
			// Hostile types aim at the actor in this slot, attributes[30], while attributes[32] is
			// the range their tick compares distances with.
			setAttribute(30, GameScene.playerSlot);
			setAttribute(32, 17000);
			setAttribute(16, 30);
			setAttribute(17, 30);
			// With -1, the far-range chase in tick waits until the target has once been seen in
			// range on the same row, which sets this to 1. Type 3 treats any value other than -1
			// as engaged.
			setAttribute(34, -1);
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			setAction(0);
			this.path = new Path();
			this.path.init(GameScene.mapWidth, GameScene.mapHeight, (byte) 1);
			break;
		case 3:
			setAttribute(24, 32);
			setAttribute(30, GameScene.playerSlot);
			setAttribute(32, 30000);
			setAttribute(16, 60);
			setAttribute(17, 60);
			setAttribute(34, -1);
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			setAction(0);
			this.path = new Path();
			this.path.init(GameScene.mapWidth, GameScene.mapHeight, (byte) 2);
			break;
		case 4:
			setAttribute(24, 32);
			setAttribute(30, GameScene.playerSlot);
			setAttribute(32, 25000);
			setAttribute(16, 50);
			setAttribute(17, 50);
			setAttribute(34, -1);
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			setAction(0);
			this.path = new Path();
			this.path.init(GameScene.mapWidth, GameScene.mapHeight, (byte) 1);
			break;
		case 5:
			setAttribute(24, 32);
			setAttribute(30, GameScene.playerSlot);
			setAttribute(32, 25000);
			setAttribute(16, 60);
			setAttribute(17, 60);
			setAttribute(34, -1);
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			// Type 5 makes no setAction call here, so it keeps whatever action it was already in.
			this.path = new Path();
			this.path.init(GameScene.mapWidth, GameScene.mapHeight, (byte) 2);
			break;
		case 6:
			setAttribute(24, 16);
			setAttribute(30, GameScene.playerSlot);
			setAttribute(32, 60000);
			setAttribute(16, 20);
			setAttribute(17, 20);
			setAttribute(34, -1);
			setAction(0);
			if (this.attributes[6] > 2) {
			}
			// maxOffset is the sprite height shifted up by tileShift. It bounds the slide in
			// tick and sizes the clip window in paint.
			this.maxOffset = this.animation.getFrameHeight(1) << GameScene.tileShift;
			this.offsetProgress = 0;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			break;
		case 7:
			setAttribute(24, 19);
			setAttribute(30, GameScene.playerSlot);
			setAttribute(32, 60000);
			setAttribute(16, 60);
			setAttribute(17, 60);
			setAttribute(34, -1);
			// The spawn y is kept in attributes[33] and the creature restarts at y 0, descending
			// to it in tick.
			this.attributes[33] = this.pos[1];
			this.pos[1] = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			break;
		case 8:
			// For types 8, 11, 12 and 13, updateActiveFromButtons derives the activity flag in
			// attributes[34] from the current buttons before the action is chosen.
			updateActiveFromButtons();
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			clearFlag(8);
			// A type-8 creature that resets while active starts in action 1, so the activation
			// check in tick's action 0 is skipped.
			if (this.attributes[34] == 1) {
				setAction(1);
			} else {
				setAction(0);
			}
			advanceFrame(this.attributes[26], 1, true);
			break;
		case 11:
			updateActiveFromButtons();
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.showHealth = false;
			clearFlag(8);
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			burstCount = 0;
			break;
		case 12:
			updateActiveFromButtons();
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.showHealth = false;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			// Bit 0 of attributes[2] picks the starting action for type 12: 0 when the bit is set,
			// 2 when it is clear.
			if ((this.attributes[2] & 1) != 0) {
				setAction(0);
			} else {
				setAction(2);
			}
			break;
		case 13:
			updateActiveFromButtons();
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.showHealth = false;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			break;
		case 14:
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			updateActiveFromAnyButton();
			break;
		case 15:
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			updateActiveFromAnyButton();
			break;
		case 16:
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			break;
		case 17:
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			break;
		// Type 18 has no break, so after setting its health of 16 it falls through into the shared
		// block below and also gets its animation and velocity zeroed.
		case 18:
			setAttribute(16, 16);
			setAttribute(17, 16);
			this.attributes[35] = -100;
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			break;
		case 19:
			setAttribute(24, 48);
			setAttribute(16, 5);
			setAttribute(17, 5);
			this.attributes[35] = -100;
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			break;
		// For type 20, attributes[34] = 0 makes tick hold velocity[1] at 0 until no type-21
		// creature is found above it.
		case 20:
			setAttribute(16, 3);
			setAttribute(17, 3);
			setAttribute(34, 0);
			setAttribute(35, -100);
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			setAction(0);
			break;
		case 21:
			setAttribute(16, 3);
			setAttribute(17, 3);
			this.attributes[35] = -100;
			this.showHealth = false;
			this.animIndex = 0;
			this.frameIndex = 0;
			this.frameTime = 0;
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			clearFlag(8);
			setAction(0);
			// The type-20 actor is spawned at this creature's own x, the column findNearestOfType
			// searches, so the link in attributes[29] can find it. The result is -1 when nothing
			// matches.
			GameScene.spawnActor(this.pos[0], this.pos[1], 20);
			setAttribute(29, findNearestOfType(20));
			break;
		default:
			break;
		}
		// This runs for every type, including those with no case in the switch.
		GameScene.sortPending = true;
	}

	/**
	 * attributes[3] is a button mask and attributes[5] picks the mode. A zero mask means always
	 * active. With bit 0x1 the creature is active only while every masked button is held; with bit
	 * 0x2 that test is inverted. With neither bit, attributes[34] keeps its value. Example: mask
	 * 0x6 with buttons 0x2 gives 0 under bit 0x1.
	 */
	private void updateActiveFromButtons() {
		if (this.attributes[3] != 0) {
			if ((this.attributes[5] & 0x1) != 0) {
				if ((this.attributes[3] & GameScene.buttonState) != this.attributes[3]) {
					this.attributes[34] = 0;
				} else {
					this.attributes[34] = 1;
				}
			} else if ((this.attributes[5] & 0x2) != 0) {
				if ((this.attributes[3] & GameScene.buttonState) == this.attributes[3]) {
					this.attributes[34] = 0;
				} else {
					this.attributes[34] = 1;
				}
			}
		} else {
			this.attributes[34] = 1;
		}
	}

	/**
	 * Active when any button in the mask attributes[4] is held, unlike the all-buttons test above.
	 */
	private void updateActiveFromAnyButton() {
		if ((this.attributes[4] & GameScene.buttonState) == 0) {
			this.attributes[34] = 0;
		} else {
			this.attributes[34] = 1;
		}
	}

	public final void tick() {
		int flags;
		if (this.attributes != null && this.type == 1) {
			// For node type 1 the body runs at most once between calls to resetState(), which clears
			// dirty. Only creature type 1 (attributes[0] == 1) gets through on every call.
			if ((this.dirty) && (this.attributes[0] != 1)) {
				return;
			}
			this.dirty = true;
		}
		// Bits of attributes[1] switch the physics: 0x100 enables the whole update, 0x400 gravity,
		// 0x2000 air damping and ground friction, and 0x800 tile collision.
		if (((flags = getAttribute(1)) & 0x100) != 0) {
			if ((flags & 0x400) != 0) {
				if (this.velocity[0] > 0) {
					// Bit 0x8 of attributes[2] is the mirror flag paint draws with. It tracks the
					// sign of horizontal motion and is left alone while the creature is standing
					// still.
					this.attributes[2] &= 0xfffffff7;
				} else if (this.velocity[0] < 0) {
					this.attributes[2] |= 0x8;
				}
				switch (this.attributes[0]) {
				case 0:
					// In actions 7, 12 or 21, type 0 gets no gravity and its vertical speed halves
					// each tick instead, for example 40, 20, 10. Actions 4 and 9 do the same for
					// type 1.
					if ((this.attributes[26] == 7)
							|| (this.attributes[26] == 12)
							|| (this.attributes[26] == 21)) {
						this.velocity[1] >>= 1;
					} else {
						this.velocity[1] += this.attributes[15];
					}
					break;
				case 1:
					if ((this.attributes[26] == 4)
							|| (this.attributes[26] == 9)) {
						this.velocity[1] >>= 1;
					} else {
						this.velocity[1] += this.attributes[15];
					}
					break;
				default:
					this.velocity[1] += this.attributes[15];
				}
			}
			// While airborne, each axis is scaled by attributes[18]/256. Sign and magnitude are
			// handled apart so both directions round toward zero. Example with 192: -101 becomes
			// -75, where shifting the negative product directly would give -76.
			if (((flags & 0x2000) != 0) && (!this.onGround)) {
				this.velocity[0] = (this.velocity[0] > 0 ? this.velocity[0]
						* this.attributes[18] >> 8 : -(-this.velocity[0]
						* this.attributes[18] >> 8));
				this.velocity[1] = (this.velocity[1] > 0 ? this.velocity[1]
						* this.attributes[18] >> 8 : -(-this.velocity[1]
						* this.attributes[18] >> 8));
			}
			switch (this.attributes[0]) {
			case 0:
				if (GameScene.cheatsEnabled) {
					this.attributes[16] = this.attributes[17];
				}
				// The first branch runs while the player actually controls this creature.
				// Otherwise it acts on its own against the target in attributes[30].
				if (GameScene.controlledSlot == GameScene.playerActor) {
					switch (this.attributes[26]) {
					// Actions 0, 3, 13 and 14 to 20 call fire() every tick, and fire() decides
					// from the weapon and frame whether a shot actually comes out.
					case 0:
						advanceFrame(this.attributes[26], 1, false);
						this.jumpQueued = false;
						this.attributes[36] = 0;
						fire();
						break;
					case 1:
						// idle state
						this.jumpQueued = false;
						advanceFrame(this.attributes[26], 1, false);
						if (this.velocity[0] == 0) {
							// Post-increment means the comparison sees the count from before this
							// tick. With the reset limit of 136, the 138th consecutive still tick
							// switches to action 8. A limit of 0 or less turns the switch off.
							if ((this.attributes[27] > 0)
									&& ((this.idleTimer++) > this.attributes[27])) {
								this.idleTimer = 0;
								setAction(8);
							}
						} else {
							this.idleTimer = 0;
						}
						break;
					case 2:
						this.attributes[36] = 0;
						advanceFrame(this.attributes[26], 1, true);
						// GameScene.facingDir is written only in actions 2, 3 and 4, so it keeps
						// its last value through the other actions.
						GameScene.facingDir = 2;
						break;
					case 3:
						this.attributes[36] = 0;
						advanceFrame(this.attributes[26], 1, false);
						GameScene.facingDir = 2;
						fire();
						break;
					case 4:
						this.attributes[36] = 0;
						if (hasFlag(8)) {
							GameScene.facingDir = 0;
						} else {
							GameScene.facingDir = 1;
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 5:
						this.attributes[36] = 0;
						// In action 5 the jump is applied only on frame 2, so a jump queued during
						// other frames waits for that frame.
						if ((this.frameIndex == 2) && (this.jumpQueued)) {
							this.velocity[1] -= 74;
							this.onGround = false;
							this.jumpQueued = false;
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 6:
						this.attributes[36] = 0;
						// A pending horizontal speed is applied once on entering the air, then
						// cleared so it is not added again on later ticks.
						if (this.pendingVelX != 0) {
							this.velocity[0] = this.pendingVelX;
							this.pendingVelX = 0;
						}
						if (this.jumpQueued) {
							this.velocity[1] -= 74;
							this.onGround = false;
							this.jumpQueued = false;
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 7:
						this.attributes[36] = 0;
						this.velocity[0] = 0;
						// Climbing speed is clamped to ±attributes[25], 31 after a reset, so 50
						// becomes 31.
						if (this.velocity[1] > this.attributes[25]) {
							this.velocity[1] = this.attributes[25];
						} else if (this.velocity[1] < -this.attributes[25]) {
							this.velocity[1] = -this.attributes[25];
						}
						// The step passed to advanceFrame follows climb speed: 3 at the cap of 31,
						// and 0 when the creature is still.
						advanceFrame(this.attributes[26], Math
								.abs(this.velocity[1]) / 10, false);
						// Leaving the ladder while airborne drops the creature into action 5 with
						// horizontal motion stopped.
						if (!(isOnLadder(this.pos[0], this.pos[1]))
								&& (!this.onGround)) {
							this.velocity[0] = 0;
							setAction(5);
							advanceFrame(this.attributes[26], 1, true);
						}
						break;
					case 8:
						this.attributes[36] = 0;
						this.jumpQueued = false;
						if (this.velocity[0] == 0) {
							advanceFrame(this.attributes[26], 1, false);
						} else {
							setAction(1);
						}
						break;
					case 9:
						this.attributes[36] = 0;
						if (isLastFrame()) {
							setAction(8);
							this.jumpQueued = false;
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 10:
						this.attributes[36] = 0;
						advanceFrame(this.attributes[26], 1, true);
						// This action uses attributes[27], the idle limit that action 1 reads, as
						// its counter. Action 8 follows once the value read exceeds 5, and the
						// slot is then left at 0, which turns off action 1's idle switch until the
						// next reset.
						if ((this.attributes[27]++ > 5)) {
							setAction(8);
							this.attributes[27] = 0;
						}
						break;
					case 11:
						// The game ends only on the last frame of this action and only when health
						// has run out, so a creature that is hurt but not dead just loops.
						if (isLastFrame() && this.attributes[16] <= 0) {
							GameScene.gameOver(true);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 12:
						this.attributes[36] = 0;
						setAction(12);
						// On the last frame, a creature still moving up is lifted 7 more units
						// into action 8. Otherwise it drops 16 units into the climbing action 7 at
						// speed 74 and is centred on the nearest ladder column.
						if (isLastFrame()) {
							if (this.velocity[1] < 0) {
								setAction(8);
								this.velocity[1] = 0;
								this.pos[1] -= (7 << GameScene.tileShift);
							} else {
								setAction(7);
								this.velocity[1] = 74;
								this.pos[1] += (16 << GameScene.tileShift);
								snapToTile(GameScene.ladderTileId);
							}
						}
						// While rising, speed is pinned at -20 and the creature is pushed 3 units
						// further up each tick.
						if (this.velocity[1] < 0) {
							this.velocity[1] = -20;
							this.pos[1] -= (3 << GameScene.tileShift);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 13:
						advanceFrame(this.attributes[26], 1, false);
						this.jumpQueued = false;
						this.attributes[36] = 0;
						fire();
						break;
					case 14:
					case 15:
					case 16:
					case 17:
					case 19:
					case 20:
						advanceFrame(this.attributes[26], 1, false);
						fire();
						break;
					case 18:
						setAction(18);
						advanceFrame(this.attributes[26], 1, false);
						fire();
						break;
					// Runs the same climb-off sequence as action 12.
					case 21:
						this.attributes[36] = 0;
						setAction(21);
						if (isLastFrame()) {
							if (this.velocity[1] < 0) {
								setAction(8);
								this.velocity[1] = 0;
								this.pos[1] -= (7 << GameScene.tileShift);
							} else {
								setAction(7);
								this.velocity[1] = 74;
								this.pos[1] += (16 << GameScene.tileShift);
								snapToTile(GameScene.ladderTileId);
							}
						}
						if (this.velocity[1] < 0) {
							this.velocity[1] = -20;
							this.pos[1] -= (3 << GameScene.tileShift);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					default:
						break;
					}
				} else {
					switch (this.attributes[26]) {
					case 0:
						// A target slot of -1 means no enemy was found, and the creature goes
						// straight back to action 8.
						if (this.attributes[30] != -1) {
							if (!Game.isSoundPlaying(false, 0)) {
								Game.playSound(0, false, false);
								Game.fullRepaint = true;
							}
							// Shots are emitted on odd frames only. The x position is jittered by
							// a remainder of 8, which in Java keeps the sign of nextInt's result,
							// so the jitter runs from -7 to 7 units.
							if (this.frameIndex % 2 == 1) {
								int[] point = getBodyOffset();
								((ParticleEffect) GameScene.actors[GameScene.effectSlot])
										.emit(
												((this.attributes[2] & 0x8) != 0 ? ((this.pos[0] + (point[0] << GameScene.tileShift)) - (Main.random
														.nextInt() % 8 << GameScene.tileShift))
														: (this.pos[0] - (point[0] << GameScene.tileShift)
																+ (Main.random
																		.nextInt() % 8 << GameScene.tileShift))),
												this.pos[1]
														- (point[1] << GameScene.tileShift),
												(hasFlag(8) ? -112 : 112),
												0,
												40,
												2,
												0,
												GameScene.playerSlot);
								// A second, randomly aimed emission is added on every third frame.
								if ((Game.frameCount % 3) == 0) {
									((ParticleEffect) GameScene.actors[GameScene.effectSlot])
											.emit(
													this.pos[0],
													this.pos[1]
															- (point[1] << GameScene.tileShift),
													Main.random.nextInt() % 32,
													Main.random.nextInt() % 10,
													25, 6, 0, GameScene.playerSlot);
								}
							}
							if (isLastFrame()) {
								setAction(8);
							}
						} else {
							setAction(8);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 11:
						if (isLastFrame() && this.attributes[16] <= 0) {
							GameScene.gameOver(true);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					default:
						this.attributes[28] = 0;
						// Every 100 frames the nearest enemy is looked up again. The break means
						// that tick does no turning.
						if (Game.frameCount % 100 == 0) {
							this.attributes[30] = GameScene
									.findNearestEnemy(this.pos);
							break;
						} else if ((this.attributes[30] != -1)
								&& (GameScene.actors[this.attributes[30]] != null)
								&& (GameScene.actors[this.attributes[30]].attributes != null)) {
							// Every 33 frames the creature turns toward its target and restarts
							// action 0 to fire.
							if ((Game.frameCount % 33) == 0) {
								if (this.pos[0] > GameScene.actors[this.attributes[30]].pos[0]) {
									setFlag(8);
								} else {
									clearFlag(8);
								}
								setAction(0);
								advanceFrame(this.attributes[26], 1, true);
							}
						}
						break;
					}
				}

				// Leaving the ground anywhere but on a ladder, and outside actions 7, 12, 11 and
				// 2, switches to the falling action 6.
				if (!this.onGround && !isOnLadder(this.pos[0], this.pos[1])
						&& !isAction(7) && !isAction(12)
						&& !isAction(11) && !isAction(2)) {
					setAction(6);
				}

				break;
			case 1:
				if (GameScene.cheatsEnabled) {
					this.attributes[16] = this.attributes[17];
				}

				// Every third frame, while the leader is in action 2 or 3, the follower enters
				// action 1 and restarts its counter, unless it is falling, climbing, descending or
				// alerted.
				if ((!isAction(6)) && (!isAction(4)) && (!isAction(9))
						&& (this.alerted == false)
						&& (GameScene.actors[this.attributes[29]] != null)
						&& (((Creature) GameScene.actors[this.attributes[29]]).isAction(2)
								|| ((Creature) GameScene.actors[this.attributes[29]]).isAction(3))
						&& (Game.frameCount % 3 == 0)) {
					setAction(1);
					advanceFrame(this.attributes[26], 1, true);
					this.attributes[27] = 0;
				}

				switch (this.attributes[26]) {
				case 0:
					if (GameScene.actors[this.attributes[29]] != null) {
						if (TextRenderer.distance(this.pos[0], this.pos[1],
								GameScene.actors[this.attributes[29]].pos[0],
								GameScene.actors[this.attributes[29]].pos[1]) > (this.attributes[31] * 6)) {
							// too far from the leader: jump straight to it
							this.pos[0] = GameScene.actors[this.attributes[29]].pos[0];
							this.pos[1] = GameScene.actors[this.attributes[29]].pos[1]
									- (3 << GameScene.tileShift);
							this.velocity[1] = 0;
						}

						// The follower steers toward the x of the path node just behind pathIndex,
						// but only while farther than attributes[31] from the leader, on the
						// ground, and not yet in that node's cell. Speed is added only when not
						// already moving the other way, and the clamp later caps it at
						// attributes[24].
						if ((TextRenderer.distance(this.pos[0], this.pos[1],
								GameScene.actors[this.attributes[29]].pos[0],
								GameScene.actors[this.attributes[29]].pos[1]) > this.attributes[31])
								&& (this.path.pathIndex >= 1)
								&& (this.onGround)
								&& !TextRenderer.sameTile(
										this.path.pathX[(this.path.pathIndex - 1)],
										this.path.pathY[(this.path.pathIndex - 1)],
										this.pos[0], this.pos[1])) {
							// Path coordinates are cell indices, so they are shifted by
							// pixelCellShift before being compared with positions.
							if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) < this.pos[0]) {
								if (this.velocity[0] <= 0) {
									this.velocity[0] -= this.attributes[24];
								}
							} else if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) > this.pos[0]) {
								if (this.velocity[0] >= 0) {
									this.velocity[0] += this.attributes[24];
								}
							}
						}
					}
					// The low-ledge test probes 10 units ahead and 10 below, and jumps when that
					// cell is open.
					if (this.checkLedgeLow) {
						if (this.onGround) {
							if (!isSolidAt((hasFlag(8) ? this.pos[0] - (10 << GameScene.tileShift)
									: this.pos[0] + (10 << GameScene.tileShift)),
									(this.pos[1] + (10 << GameScene.tileShift)))) {
								this.velocity[1] = -74;
								setAction(3);
								this.checkLedgeLow = false;
							}
						}
					}

					// The high-ledge test needs a blocked cell 29 ahead and 2 up with an open cell
					// 36 up, so the jump happens only where a step can be cleared.
					if (this.checkLedgeHigh) {
						if (this.onGround) {
							if (isSolidAt(
									(hasFlag(8) ? this.pos[0] - (29 << GameScene.tileShift)
											: this.pos[0] + (29 << GameScene.tileShift)),
									(this.pos[1] - (2 << GameScene.tileShift)))
									&& (!isSolidAt(
											(hasFlag(8) ? this.pos[0] - (29 << GameScene.tileShift)
													: this.pos[0] + (29 << GameScene.tileShift)),
											(this.pos[1] - (36 << GameScene.tileShift))))) {
								this.velocity[1] = -74;
								setAction(3);
								this.checkLedgeHigh = false;
							}
						}
					}

					// A follower that stops moving switches to action 5, unless it is falling.
					if (Math.abs(this.velocity[0]) > 0) {
						advanceFrame(this.attributes[26], 1, false);
					} else {
						if (!isAction(6)) {
							setAction(5);
							advanceFrame(this.attributes[26], 1, false);
						}
					}
					break;
				case 1:
					if (!((Creature) GameScene.actors[this.attributes[29]]).isAction(2)
							&& !((Creature) GameScene.actors[this.attributes[29]]).isAction(3)) {
						setAction(1);
					}
					// After more than 20 ticks in action 1 the follower moves to action 2, which
					// returns to action 0 on its last frame.
					if ((this.attributes[27]++) > 20) {
						setAction(2);
						this.alerted = false;
					}
					advanceFrame(this.attributes[26], 1, true);
					break;
				case 2:
					if (isLastFrame()) {
						setAction(0);
					}
					advanceFrame(this.attributes[26], 1, true);
					break;
				case 3:
					advanceFrame(this.attributes[26], 1, true);
					break;
				case 4:
					// Mode 7 climbs up at 20 per tick until the cell above is no longer a ladder.
					// Any other mode climbs down until the creature lands.
					if (this.moveMode == 7) {
						this.velocity[1] = -20;
						if (GameScene.tileTypeAt((this.pos[0] >> GameScene.pixelCellShift),
								(this.pos[1] - (1 << GameScene.tileShift)) >> GameScene.pixelCellShift) != GameScene.ladderTileId) {
							setAction(0);
						}
						advanceFrame(this.attributes[26], 1, false);
					} else {
						this.velocity[1] = 20;
						if (this.onGround) {
							setAction(0);
						}
						advanceFrame(this.attributes[26], 1, false);
					}
					if (isOnLadder(this.pos[0], this.pos[1])) {
						snapToTile(GameScene.ladderTileId);
					}
					break;
				case 5:
					// When the route grows past 8 nodes, a grounded follower returns to action 0
					// with a fresh path search toward the leader, first jumping onto the leader if
					// it is too far away.
					if (this.path.pathLength > 8) {
						if (this.onGround) {
							if (TextRenderer.distance(this.pos[0], this.pos[1],
									GameScene.actors[this.attributes[29]].pos[0],
									GameScene.actors[this.attributes[29]].pos[1]) > (this.attributes[31] * 6)) {
								// too far from the leader: jump straight to it
								this.velocity[0] = 0;
								this.velocity[1] = 0;
								this.pos[0] = GameScene.actors[this.attributes[29]].pos[0];
								this.pos[1] = GameScene.actors[this.attributes[29]].pos[1]
										- (3 << GameScene.tileShift);
							}
							setAction(0);

							this.path = new Path();
							this.path.init(GameScene.mapWidth,
											GameScene.mapHeight, (byte) 0);
							this.path
									.setTarget(
											(short) (this.pos[0] >> GameScene.pixelCellShift),
											(short) (this.pos[1] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[29]].pos[0] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[29]].pos[1] >> GameScene.pixelCellShift));
						}
					}
					advanceFrame(this.attributes[26], 1, true);
					break;

				case 7:
					// setAnimation bypasses setAction's locks and restarts action 0 from its last
					// frame.
					if (isLastFrame()) {
						setAnimation(0, true);
					}
					advanceFrame(this.attributes[26], 1, true);
					break;
				case 8:
					if (isLastFrame() && this.attributes[16] <= 0) {
						GameScene.gameOver(true);
					}
					advanceFrame(this.attributes[26], 1, true);
					break;
				case 9:
					// This descent moves pos[1] by 100 directly each tick on top of velocity, and
					// it ends in the climbing action 4.
					if (isLastFrame()) {
						setAction(4);
					}
					this.velocity[1] = 20;
					this.pos[1] += 100;
					if (isOnLadder(this.pos[0], this.pos[1])) {
						snapToTile(GameScene.ladderTileId);
					}
					advanceFrame(this.attributes[26], 1, true);
					break;
				default:
					break;
				}

				// The path target is refreshed every tick while attributes[16] is positive. An
				// empty leader slot falls back to playerSlot. A rebuild happens only when the
				// search has found no route, pathCounter is 0 and the leader is on the ground.
				if (this.attributes[16] > 0) {
					if (GameScene.actors[this.attributes[29]] != null) {
						this.path
								.setTarget(
										(short) (this.pos[0] >> GameScene.pixelCellShift),
										(short) (this.pos[1] >> GameScene.pixelCellShift),
										(short) (GameScene.actors[this.attributes[29]].pos[0] >> GameScene.pixelCellShift),
										(short) (GameScene.actors[this.attributes[29]].pos[1] >> GameScene.pixelCellShift));
					} else {
						this.attributes[29] = GameScene.playerSlot;
					}
					if ((!this.path.pathFound)
							&& (((Creature) GameScene.actors[this.attributes[29]]).onGround)) {
						if (this.path.pathCounter == 0) {
							this.path = new Path();
							this.path.init(GameScene.mapWidth,
											GameScene.mapHeight, (byte) 0);
							this.path
									.setTarget(
											(short) (this.pos[0] >> GameScene.pixelCellShift),
											(short) (this.pos[1] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[29]].pos[0] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[29]].pos[1] >> GameScene.pixelCellShift));
						}
					}
				}

				if ((!this.alerted) && (this.attributes[16] > 0)
						&& (!isAction(1)) && (!isAction(2))) {
					int subState;
					// The step kind is read one index behind pathIndex once pathIndex is past 1.
					// Example: pathIndex 3 reads pathStep[2], while pathIndex 1 or 0 reads that
					// same index.
					if (this.path.pathIndex > 1) {
						subState = (this.path.pathIndex - 1);
					} else {
						subState = (this.path.pathIndex);
					}
					switch (this.path.pathStep[subState]) {
					case 0:
					case 1:
						if (!isAction(6) && !isAction(4)) {
							setAction(0);
							this.moveMode = 0;
						}
						break;
					case 2:
						this.moveMode = 2;
						break;
					case 3:
					case 4:
						this.moveMode = 3;
						this.checkLedgeLow = true;
						break;
					case 5:
					case 6:
						this.moveMode = 5;
						this.checkLedgeHigh = true;
						break;
					// Steps 7 and 8 start a climb only from actions 0 or 5, and only when the tile
					// above (7) or 3 << tileShift below (8) has a type equal to
					// GameScene.ladderTileId.
					case 7:
						switch (this.attributes[26]) {
						case 0:
						case 5:
							if (GameScene.tileTypeAt((this.pos[0] >> GameScene.pixelCellShift),
									(this.pos[1] - (1 << GameScene.tileShift)) >> GameScene.pixelCellShift) == GameScene.ladderTileId) {
								setAction(4);
								advanceFrame(this.attributes[26], 1, false);
								this.moveMode = 7;
								this.velocity[0] = 0;
							}
							break;
						default:
							break;
						}
						break;
					case 8:
						switch (this.attributes[26]) {
						case 0:
						case 5:
							if (GameScene.tileTypeAt((this.pos[0] >> GameScene.pixelCellShift),
									(this.pos[1] + (3 << GameScene.tileShift)) >> GameScene.pixelCellShift) == GameScene.ladderTileId) {
								setAction(9);
								advanceFrame(this.attributes[26], 1, false);
								this.pos[1] += 100;
								this.velocity[0] = 0;
								this.moveMode = 8;
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					if (!isAction(4)) {
						// not while on a ladder
						if ((this.moveMode != 7) && (this.moveMode != 8)) {
							// This tests pathIndex itself, not a step kind. While not climbing,
							// indexes 3 to 6 re-arm the ledge checks each tick.
							switch (this.path.pathIndex) {
							case 3:
							case 4:
								this.moveMode = 3;
								this.checkLedgeLow = true;
								break;
							case 5:
							case 6:
								this.moveMode = 5;
								this.checkLedgeHigh = true;
								break;
							default:
								break;
							}
						}
					}
				}
				break;
			case 2:
				// Each type runs only while Game.typeLoaded at its own type index is set.
				if (Game.typeLoaded[2]) {
					// Being handled normally removes the creature at once. Only action 3, the
					// death sequence, is allowed to keep running while handled.
					if ((this.handled) && (this.attributes[26] != 3)) {
						kill();
						return;
					} else {
						// attributes[35] counts down while showHealth is set. The flag is cleared
						// on the first tick the value is already negative before the decrement.
						// Example: from 3 it stays on for four more ticks and is cleared on the
						// fifth.
						if ((this.showHealth)
								&& ((this.attributes[35]--) < 0)) {
							this.showHealth = false;
						}
					}
					switch (this.attributes[26]) {
					case 0:
						if (GameScene.actors[this.attributes[30]] != null) {
							int dist = TextRenderer.distance(
									GameScene.actors[this.attributes[30]].pos[0],
									GameScene.actors[this.attributes[30]].pos[1],
									this.pos[0], this.pos[1]);

							// The creature follows the path when the target is out of range after
							// having been engaged, or in range but on another row. Otherwise, when
							// in range on the same row, it picks an attack.
							if (((dist > this.attributes[32]) && (this.attributes[34] == 1))
									|| ((dist < this.attributes[32]) && (this.pos[1] != GameScene.actors[this.attributes[30]].pos[1]))) {
								if ((this.path.pathIndex >= 1)
										&& (this.moveMode != 2)
										&& (this.onGround)
										&& (this.path.pathFound)) {
									if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) > this.pos[0]) {
										if (this.velocity[0] >= 0) {
											this.velocity[0] += (this.attributes[24]);
										}
									} else if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) < this.pos[0]) {
										if (this.velocity[0] <= 0) {
											this.velocity[0] -= (this.attributes[24]);
										}
									}
								}
							} else if ((dist < this.attributes[32])
									&& (this.pos[1] == GameScene.actors[this.attributes[30]].pos[1])) {
								// target on the same level
								this.attributes[34] = 1;
								int targetState = GameScene.actors[this.attributes[30]].attributes[26];
								// Java's remainder gives -29 to 29. Against a target outside
								// actions 2 to 4, 29 starts action 4 and 11 to 28 start shooting.
								// Otherwise, when far enough, 9 to 14 start action 4, lower rolls
								// leave the action unchanged, and higher rolls or close range
								// start shooting.
								int roll = Main.random.nextInt() % 30;
								if (targetState != 2 && targetState != 3 && targetState != 4) {
									if (roll > 28) {
										setAction(4);
										advanceFrame(this.attributes[26], 1,
												true);
										this.attributes[27] = 0;
									} else if (roll > 10) {
										setAction(1);
										advanceFrame(this.attributes[26], 1,
												true);
									}
								} else if (roll <= 14
										&& dist >= (this.attributes[32]) / 3) {
									if (roll > 8) {
										setAction(4);
										advanceFrame(this.attributes[26],
												1, true);
										this.attributes[27] = 0;
									}
								} else {
									setAction(1);
									advanceFrame(this.attributes[26], 1,
											true);
								}
							}
							if ((this.velocity[0] != 0) && (this.onGround)) {
								advanceFrame(this.attributes[26], 1, false);
							}
						}
						break;
					case 1:
						// shooting
						if (GameScene.actors[this.attributes[30]] != null) {
							// The creature faces the target and stops only when the two share a
							// row exactly.
							if (this.pos[1] == GameScene.actors[this.attributes[30]].pos[1]) {
								if (this.pos[0] > GameScene.actors[this.attributes[30]].pos[0]) {
									this.attributes[2] |= 8;
									this.velocity[0] = 0;
								} else {
									this.attributes[2] &= 0xfffffff7;
									this.velocity[0] = 0;
								}
							}
							int dist = TextRenderer.distance(
									GameScene.actors[this.attributes[30]].pos[0],
									GameScene.actors[this.attributes[30]].pos[1],
									this.pos[0], this.pos[1]);
							// A target out of range returns the creature to action 0. The return
							// skips this tick's movement and collision.
							if (dist > this.attributes[32]) {
								setAction(0);
								advanceFrame(this.attributes[26], 1, false);
								return;
							}
							// The creature keeps firing when the roll is 2 to 9 or the target is
							// within a third of the range; any other roll drops back to action 0.
							int roll = (Main.secondaryRandom.nextInt() % 20);
							if (((1 < roll) && (roll < 10))
									|| dist < (this.attributes[32]) / 3) {
								advanceFrame(this.attributes[26], 1, false);
								if (this.frameIndex % 2 == 1) {
									int[] point = getBodyOffset();
									((ParticleEffect) GameScene.actors[GameScene.effectSlot])
											.emit(
													((this.attributes[2] & 8) != 0 ? this.pos[0]
															+ (point[0] << GameScene.tileShift)
															: this.pos[0]
																	- (point[0] << GameScene.tileShift)),
													this.pos[1]
															- (point[1] << GameScene.tileShift),
													(hasFlag(8) ? -112 : 112),
													0, 40, 2, 0, 0);
								}

								if (!Game.isSoundPlaying(false, 0)) {
									Game.playSound(0, false, false);
									Game.fullRepaint = true;
								}
							} else {
								setAction(0);
							}
						}
						break;
					case 2:
						// On leaving this action the frame is advanced three times at once, so
						// action 0 does not start from its first frame.
						if (isLastFrame()) {
							setAction(0);
							advanceFrame(this.attributes[26], 1, false);
							advanceFrame(this.attributes[26], 1, false);
							advanceFrame(this.attributes[26], 1, false);
						} else {
							advanceFrame(this.attributes[26], 1, true);
						}
						break;
					// The first tick here sets handled and zeroes the counter. Later ticks count
					// up, and on the last frame performAction runs and tick returns before any
					// movement.
					case 3:
						this.attributes[27]++;
						if (isLastFrame()) {
							performAction();
							return;
						} else {
							advanceFrame(this.attributes[26], 1, true);
						}

						if (!this.handled) {
							this.attributes[27] = 0;
							this.handled = true;
						}
						break;
					case 4:
						if (GameScene.actors[this.attributes[30]] != null) {
							int dist = TextRenderer.distance(
									GameScene.actors[this.attributes[30]].pos[0],
									GameScene.actors[this.attributes[30]].pos[1],
									this.pos[0], this.pos[1]);
							// The decision waits until the last frame and more than 15 counts. A
							// roll of 8 to 13 while the target is beyond a third of the range
							// leads to action 6, while a roll of 14 or a closer target leads to
							// action 5.
							if (isLastFrame() && (this.attributes[27]++) > 15) {
								int roll;
								if (((roll = (Main.random.nextInt() % 15)) <= 13)
										&& dist >= ((this.attributes[32])) / 3) {
									if (roll > 7) {
										setAction(6);
										this.attributes[27] = 0;
									}
								} else {
									setAction(5);
									this.attributes[27] = 0;
								}
							}
							advanceFrame(this.attributes[26], 1, true);
						}
						break;
					case 5:
						// Shots are emitted on odd frames only.
						if (this.frameIndex % 2 == 1) {
							int[] point = getBodyOffset();
							((ParticleEffect) GameScene.actors[GameScene.effectSlot])
									.emit(
											((this.attributes[2] & 8) != 0 ? this.pos[0]
													+ (point[0] << GameScene.tileShift)
													: this.pos[0]
															- (point[0] << GameScene.tileShift)),
											this.pos[1]
													- (point[1] << GameScene.tileShift),
											(hasFlag(8) ? -112 : 112),
											0, 40, 2, 0, 0);
						}

						if (!Game.isSoundPlaying(false, 0)) {
							Game.playSound(0, false, false);
							Game.fullRepaint = true;
						}

						advanceFrame(this.attributes[26], 1, false);

						// After more than 10 ticks, a roll above 7 goes back to action 4 and 1 to
						// 7 to action 6, while 0 or a negative roll keeps firing.
						if ((this.attributes[27]++) > 10) {
							int roll;
							if ((roll = (Main.random.nextInt() % 15)) > 7) {
								setAction(4);
								advanceFrame(this.attributes[26], 1, true);
								this.attributes[27] = 0;
							} else {
								if (roll > 0) {
									setAction(6);
									advanceFrame(this.attributes[26], 1, true);
									this.attributes[27] = 0;
								}
							}
						}
						break;
					case 6:
						if (isLastFrame()) {
							setAction(0);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					default:
						break;
					}
					// Replanning happens on roughly half of the grounded ticks in action 0, when
					// the remainder lands on 5 to 9. The step behind pathIndex then sets the move
					// mode.
					if ((Main.random.nextInt() % 10) > 4 && this.onGround
							&& !this.handled && isAction(0)) {
						if (GameScene.actors[this.attributes[30]] != null) {
							this.path
									.setTarget(
											(short) (this.pos[0] >> GameScene.pixelCellShift),
											(short) (this.pos[1] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[30]].pos[0] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[30]].pos[1] >> GameScene.pixelCellShift));
						}
						if (!this.alerted && this.onGround) {
							int subState;
							if (this.path.pathIndex > 1) {
								subState = (this.path.pathIndex - 1);
							} else {
								subState = (this.path.pathIndex);
							}
							switch (this.path.pathStep[subState]) {
							case 0:
							case 1:
								setAction(0);
								this.moveMode = 0;
								break;
							case 2:
								setAction(0);
								this.moveMode = 2;
								break;
							default:
								break;
							}
						}
					}
				}
				break;
			case 3:
				if (Game.typeLoaded[3]) {
					if ((this.handled) && (this.attributes[26] != 4)) {
						kill();
						return;
					} else if ((this.showHealth)
							&& (this.attributes[35]-- < 0)) {
						this.showHealth = false;
					}
					switch (this.attributes[26]) {
					case 0:
						if (GameScene.actors[this.attributes[30]] != null) {
							int distA = TextRenderer.distance(
									GameScene.actors[GameScene.playerActor].pos[0],
									GameScene.actors[GameScene.playerActor].pos[1],
									this.pos[0], this.pos[1]);
							int distC = TextRenderer.distance(
									GameScene.actors[GameScene.partnerSlot].pos[0],
									GameScene.actors[GameScene.partnerSlot].pos[1],
									this.pos[0], this.pos[1]);
							int diffY = Math
									.abs(GameScene.actors[this.attributes[30]].pos[1]
											- this.pos[1]);

							// The creature measures its distance to the nearer of the player and
							// the partner, but it steers and attacks using the slot in
							// attributes[30].
							int dist = distA > distC ? distC : distA;

							// Once attributes[34] leaves -1, its value after resetState(), the
							// creature keeps engaging whatever the range.
							if (((dist < this.attributes[32]) && (diffY < 368))
									|| (this.attributes[34] != -1)) {
								this.attributes[34] = 1;
								// A target within a sixth of the range and on the same row
								// triggers the melee action 2.
								if (dist < (this.attributes[32] / 6)
										&& this.pos[1] == GameScene.actors[this.attributes[30]].pos[1]) {
									setAction(2);
									advanceFrame(this.attributes[26], 1, false);
								}
								if ((TextRenderer.distance(
										this.pos[0],
										this.pos[1],
										GameScene.actors[this.attributes[30]].pos[0],
										GameScene.actors[this.attributes[30]].pos[1]) > this.attributes[31])
										&& (this.path.pathIndex >= 1)
										&& (this.onGround)
										&& (this.path.pathFound)) {
									if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) < this.pos[0]) {
										if (this.velocity[0] <= 0) {
											this.velocity[0] -= this.attributes[24];
										}
									} else if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) > this.pos[0]) {
										if (this.velocity[0] >= 0) {
											this.velocity[0] += this.attributes[24];
										}
									}
								}

								if (this.checkLedgeLow) {
									if (this.onGround) {
										if (!isSolidAt(
												(hasFlag(8) ? this.pos[0] - (10 << GameScene.tileShift)
														: this.pos[0] + (10 << GameScene.tileShift)),
												(this.pos[1] + (10 << GameScene.tileShift)))) {
											// Type 3 uses action 1 for ledge jumps, where type 1
											// uses action 3.
											this.velocity[1] = -74;
											setAction(1);
											this.checkLedgeLow = false;
										}
									}
								}

								if (this.checkLedgeHigh) {
									if (this.onGround) {
										if (isSolidAt(
												(hasFlag(8) ? this.pos[0] - (29 << GameScene.tileShift)
														: this.pos[0] + (29 << GameScene.tileShift)),
												(this.pos[1] - (2 << GameScene.tileShift)))
												&& (!isSolidAt(
														(hasFlag(8) ? this.pos[0] - (29 << GameScene.tileShift)
																: this.pos[0] + (29 << GameScene.tileShift)),
														(this.pos[1] - (36 << GameScene.tileShift))))) {
											this.velocity[1] = -74;
											setAction(1);
											this.checkLedgeHigh = false;
										}
									}
								}

								if (this.velocity[0] != 0) {
									advanceFrame(this.attributes[26], 1, false);
								}
							}
						}
						break;
					case 1:
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 2:
						// melee attack
						if (this.frameIndex == 3) {
							int[] point = getBodyOffset();
							if (TextRenderer
									.collidesWith(
											((this.attributes[2] & 8) != 0 ? this.pos[0]
													+ (point[0] << GameScene.tileShift)
													: this.pos[0]
															- (point[0] << GameScene.tileShift)),
											this.pos[1]
													- (point[1] << GameScene.tileShift),
											GameScene.actors[GameScene.playerActor])) {
								// Knockback pushes away from this creature's facing: -296 when bit
								// 0x8 is set, otherwise 296. It also lifts the victim by 37, puts
								// it in action 5, and applies 15 damage.
								GameScene.actors[GameScene.playerActor].velocity[0] = (this.attributes[2] & 8) != 0 ? -296
										: 296;
								GameScene.actors[GameScene.playerActor].velocity[1] = -37;
								((Creature) GameScene.actors[GameScene.playerActor]).setAction(5);
								GameScene.actors[GameScene.playerActor].takeDamage(15);
							} else if (TextRenderer
									.collidesWith(
											((this.attributes[2] & 8) != 0 ? this.pos[0]
													+ (point[0] << GameScene.tileShift)
													: this.pos[0]
															- (point[0] << GameScene.tileShift)),
											this.pos[1]
													- (point[1] << GameScene.tileShift),
											GameScene.actors[GameScene.partnerSlot])) {
								GameScene.actors[GameScene.partnerSlot].velocity[0] = (this.attributes[2] & 8) != 0 ? -296
										: 296;
								GameScene.actors[GameScene.partnerSlot].velocity[1] = -37;
								((Creature) GameScene.actors[GameScene.partnerSlot]).setAction(5);
								GameScene.actors[GameScene.partnerSlot].takeDamage(15);
							}
						}

						if (isLastFrame()) {
							// attributes[27] counts only ticks spent on the last frame, so the
							// swing keeps looping until more than 20 of them have passed.
							if ((this.attributes[27]++) > 20) {
								setAnimation(0, true);
								this.attributes[27] = 0;
							}
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 3:
						if (isLastFrame()) {
							setAction(0);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 4:
						this.attributes[27]++;
						if (isLastFrame()) {
							performAction();
							return;
						} else {
							advanceFrame(this.attributes[26], 1, true);
						}

						if (!this.handled) {
							this.attributes[27] = 0;
							this.handled = true;
						}
						break;
					default:
						break;
					}
					if ((Main.random.nextInt() % 10) > 4 && this.onGround
							&& !this.handled && isAction(0)) {
						if (GameScene.actors[this.attributes[30]] != null) {
							this.path
									.setTarget(
											(short) (this.pos[0] >> GameScene.pixelCellShift),
											(short) (this.pos[1] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[30]].pos[0] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[30]].pos[1] >> GameScene.pixelCellShift));
						}
						if (!this.alerted && this.onGround) {
							int subState;
							if (this.path.pathIndex > 1) {
								subState = (this.path.pathIndex - 1);
							} else {
								subState = (this.path.pathIndex);
							}
							switch (this.path.pathStep[subState]) {
							case 0:
							case 1:
								if (!isAction(2)) {
									setAction(0);
									this.moveMode = 0;
								}
								break;
							case 2:
								this.moveMode = 2;
								break;
							case 3:
							case 4:
								this.moveMode = 3;
								this.checkLedgeLow = true;
								break;
							case 5:
							case 6:
								this.moveMode = 5;
								this.checkLedgeHigh = true;
								break;
							default:
								break;
							}
						}
					}
				}
				break;
			case 4:
				if (Game.typeLoaded[4]) {
					if ((this.handled) && (this.attributes[26] != 4)) {
						kill();
						return;
					} else if ((this.showHealth)
							&& (this.attributes[35]-- < 0)) {
						this.showHealth = false;
					}
					switch (this.attributes[26]) {
					case 0:
						if (GameScene.actors[this.attributes[30]] != null) {
							int dist = TextRenderer.distance(
									GameScene.actors[this.attributes[30]].pos[0],
									GameScene.actors[this.attributes[30]].pos[1],
									this.pos[0], this.pos[1]);

							if (((dist > this.attributes[32]) && (this.attributes[34] == 1))
									|| ((dist < this.attributes[32]) && (this.pos[1] != GameScene.actors[this.attributes[30]].pos[1]))) {
								if ((this.path.pathIndex >= 1)
										&& (this.moveMode != 2)
										&& (this.onGround)
										&& (this.path.pathFound)) {
									if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) > this.pos[0]) {
										if (this.velocity[0] >= 0) {
											this.velocity[0] += (this.attributes[24]);
										}
									} else if ((this.path.pathX[(this.path.pathIndex - 1)] << GameScene.pixelCellShift) < this.pos[0]) {
										if (this.velocity[0] <= 0) {
											this.velocity[0] -= (this.attributes[24]);
										}
									}
								}
							} else if ((dist < this.attributes[32])
									&& (this.pos[1] == GameScene.actors[this.attributes[30]].pos[1])) {
								// target on the same level
								this.attributes[34] = 1;
								// Type 4 picks no dodge here; a roll above 10 out of -19 to 19
								// starts shooting.
								int roll = (Main.secondaryRandom.nextInt() % 20);
								if (roll > 10) {
									setAction(2);
								}
							}
							if ((this.velocity[0] != 0) && (this.onGround)) {
								advanceFrame(this.attributes[26],
										1, false);
							}
						}
						break;
					case 2:
						// shooting
						if (GameScene.actors[this.attributes[30]] != null) {
							if (this.pos[0] > GameScene.actors[this.attributes[30]].pos[0]) {
								this.attributes[2] |= 8;
								this.velocity[0] = 0;
							} else {
								this.attributes[2] &= 0xfffffff7;
								this.velocity[0] = 0;
							}
							int dist = TextRenderer.distance(
									GameScene.actors[this.attributes[30]].pos[0],
									GameScene.actors[this.attributes[30]].pos[1],
									this.pos[0], this.pos[1]);
							if (dist > this.attributes[32]) {
								if (isLastFrame()) {
									setAction(0);
									return;
								}
							} else {
								int roll = (Main.secondaryRandom.nextInt() % 20);
								if (roll <= 8 && dist >= (this.attributes[32]) / 3) {
									if (isLastFrame()) {
										setAction(0);
									}
								} else {
									// Each pass through frame 3 with the counter under 6 rewinds
									// to frame 2, so the frame-2 emission repeats.
									if (this.frameIndex == 3 && (this.attributes[27]++) < 6) {
										this.frameIndex = 2;
									}
									if ((this.frameIndex == 2)
											|| ((this.frameIndex == 3) && (this.attributes[27] < 6))) {
										int[] point = getBodyOffset();
										((ParticleEffect) GameScene.actors[GameScene.effectSlot])
												.emit(
														((this.attributes[2] & 8) != 0 ? this.pos[0]
																+ (point[0] << GameScene.tileShift)
																: this.pos[0]
																		- (point[0] << GameScene.tileShift)),
														this.pos[1]
																- (point[1] << GameScene.tileShift),
														(hasFlag(8) ? -112 : 112),
														0, 40, 19, 0,
														this.attributes[11]);
										if (this.frameIndex == 3) {
											this.attributes[27] = 0;
										}
										if (!Game.isSoundPlaying(false, 0)) {
											Game.playSound(0, false, false);
											Game.fullRepaint = true;
										}
									}
								}
							}

							advanceFrame(this.attributes[26], 1, false);
						}
						break;
					case 3:
						if (isLastFrame()) {
							setAction(0);
						}
						advanceFrame(this.attributes[26], 1, true);
						break;
					case 4:
						this.attributes[27]++;
						if (isLastFrame()) {
							performAction();
							return;
						} else {
							advanceFrame(this.attributes[26], 1, true);
						}

						if (!this.handled) {
							this.attributes[27] = 0;
							this.handled = true;
						}
						break;
					default:
						break;
					}
					if ((Main.random.nextInt() % 10) > 4 && this.onGround
							&& !this.handled && isAction(0)) {
						if (GameScene.actors[this.attributes[30]] != null) {
							this.path
									.setTarget(
											(short) (this.pos[0] >> GameScene.pixelCellShift),
											(short) (this.pos[1] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[30]].pos[0] >> GameScene.pixelCellShift),
											(short) (GameScene.actors[this.attributes[30]].pos[1] >> GameScene.pixelCellShift));
						}
						if ((!this.alerted) && (this.onGround)) {
							int subState;
							if (this.path.pathIndex > 1) {
								subState = (this.path.pathIndex - 1);
							} else {
								subState = (this.path.pathIndex);
							}
							switch (this.path.pathStep[subState]) {
							case 0:
							case 1:
								setAction(0);
								this.moveMode = 0;
								break;
							case 2:
								setAction(0);
								this.moveMode = 2;
								break;
							default:
								break;
							}
						}
					}
				}
				break;
			case 6:
				if (Game.typeLoaded[6]) {
					if ((this.handled) && (this.attributes[26] != 3)) {
						kill();
						return;
					} else {
						if ((this.showHealth)
								&& ((this.attributes[35]--) < 0)) {
							this.showHealth = false;
						}
					}
					switch (this.attributes[26]) {
					case 0:
						// Directions in attributes[6]: 1 slides left, 2 right, 3 down, each by 16
						// per tick. Retraction starts only on a tick where nextInt() is positive,
						// so the pause at full extension varies.
						if (this.offsetProgress > this.maxOffset) {
							if (Main.random.nextInt() > 0) {
								setAction(1);
							}
						} else {
							if (this.attributes[6] == 1) {
								this.pos[0] -= 16;
								this.offsetProgress += 16;
							} else if (this.attributes[6] == 2) {
								this.pos[0] += 16;
								this.offsetProgress += 16;
							} else if (this.attributes[6] == 3) {
								this.pos[1] += 16;
								this.offsetProgress += 16;
							}
						}
						break;
					case 1:
						if (this.offsetProgress < 0) {
							if (Main.random.nextInt() > 0) {
								setAction(2);
								this.attributes[27] = 0;
							}
						} else {
							if (this.attributes[6] == 1) {
								this.pos[0] += 16;
								this.offsetProgress -= 16;
							} else if (this.attributes[6] == 2) {
								this.pos[0] -= 16;
								this.offsetProgress -= 16;
							} else if (this.attributes[6] == 3) {
								this.pos[1] -= 16;
								this.offsetProgress -= 16;
							}
						}
						break;
					case 2:
						if (GameScene.actors[this.attributes[30]] != null) {
							int dist = TextRenderer
									.distance(
											this.pos[0],
											this.pos[1],
											GameScene.actors[this.attributes[30]].pos[0],
											GameScene.actors[this.attributes[30]].pos[1]);
							// The creature fires only on the first two counts of this action and
							// only while the target is in range, emitting on even frames toward
							// the vector from getTargetVector.
							if (((this.attributes[27]++) < 2)
									&& (dist < this.attributes[32])) {
								getBodyOffset();
								int[] xyi = getTargetVector();
								if ((Game.frameCount % 2) == 0) {
									((ParticleEffect) GameScene.actors[GameScene.effectSlot])
											.emit(this.pos[0],
													this.pos[1],
													xyi[0],
													xyi[1],
													40, 15, 0, this.attributes[11]);
								}
								break;
							} else if ((this.attributes[27]) >= 2) {
								if (Main.random.nextInt() > 0) {
									this.attributes[27] = 0;
									setAction(0);
								}
							}
						}
						break;
					case 3:
						this.attributes[27]++;
						if (isLastFrame()) {
							performAction();
							return;
						} else {
							advanceFrame(this.attributes[26],
									1, true);
						}

						if (!this.handled) {
							this.attributes[27] = 0;
							this.handled = true;
						}
						return;
					default:
						break;
					}
					// Together with the countdown at the top of this branch, attributes[35] falls
					// by two on ticks that reach this point.
					if ((this.showHealth)
							&& ((this.attributes[35]--) < 0)) {
						this.showHealth = false;
					}
				}
				break;
			case 7:
				if (Game.typeLoaded[7]) {
					if ((this.handled) && (this.attributes[26] != 2)) {
						kill();
						return;
					} else {
						if ((this.showHealth)
								&& ((this.attributes[35]--) < 0)) {
							this.showHealth = false;
						}
					}
					switch (this.attributes[26]) {
					case 0:
						// A positive value is the spawn y still to be reached. Negating it marks
						// arrival, and paint still uses its absolute value for the drop line.
						if (this.attributes[33] > 0) {
							this.pos[1] += 8;
							if (this.attributes[33] <= this.pos[1]) {
								this.attributes[33] = -this.attributes[33];
							}
						} else {
							// After 10 counts, roughly half of the ticks start action 1 through
							// setAnimation, which also restarts from the last frame.
							if (this.attributes[27]++ >= 10) {
								if ((Math.abs(Main.random.nextInt() % 10)) > 4) {
									setAnimation(1, true);
									this.attributes[27] = 0;
								}
							}
						}
						break;
					case 1:
						if (GameScene.actors[this.attributes[30]] != null) {
							int dist = TextRenderer
									.distance(
											this.pos[0],
											this.pos[1],
											GameScene.actors[this.attributes[30]].pos[0],
											GameScene.actors[this.attributes[30]].pos[1]);
							if (this.attributes[33] != -1) {
								setAnimation(0, true);
							}

							// The creature fires on the first two counts while the target is in
							// range, emitting on even frames. Once the count reaches 20, it may
							// return to action 0 on a tick where nextInt() is positive.
							if (((this.attributes[27]++) < 2)
									&& (dist < this.attributes[32])) {
								int[] xy = getBodyOffset();
								int[] xyi = getTargetVector();
								if ((Game.frameCount % 2) == 0) {
									((ParticleEffect) GameScene.actors[GameScene.effectSlot])
											.emit(this.pos[0], this.pos[1]
													- (xy[1] << GameScene.tileShift),
													xyi[0], xyi[1], 40, 15, 0, this.attributes[11]);
								}
								break;
							} else if ((this.attributes[27]) >= 20) {
								if (Main.random.nextInt() > 0) {
									this.attributes[27] = 0;
									setAction(0);
								}
							}
						}
						break;
					case 2:
						this.attributes[27]++;
						if (isLastFrame()) {
							performAction();
							return;
						} else {
							if (!this.handled) {
								this.attributes[27] = 0;
								this.handled = true;
							}
							advanceFrame(this.attributes[26], 1, true);
						}
						return;
					default:
						break;
					}
					advanceFrame(this.attributes[26], 1, true);
					if ((this.showHealth)
							&& ((this.attributes[35]--) < 0)) {
						this.showHealth = false;
					}
				}
				break;
			case 8:
				if (Game.typeLoaded[8]) {

					if ((this.showHealth) && ((this.attributes[35]--) < 0)) {
						this.showHealth = false;
					}

					// Action 0 waits until attributes[34] becomes 1, which happens through the
					// button tests in resetState or another writer of that slot.
					if (this.attributes[26] == 0) {
						if (this.attributes[34] == 1) {
							setAction(1);
							System.out.print("GUN ACTIVATED!");
						}
					} else {
						switch (this.attributes[26]) {
						case 1:
							// Action 1 moves on to firing only on frames that are a multiple of
							// 25.
							if ((Game.frameCount % 25) == 0) {
								setAction(2);
							}
							break;
						case 2:
							if (GameScene.actors[this.attributes[30]] != null) {
								// The creature fires for 10 counts, emitting on even frames, then
								// returns to action 1 and zeroes the counter.
								if ((this.attributes[27]++) < 10) {
									int[] xy = getBodyOffset();
									int[] xyi = getTargetVector();
									if ((Game.frameCount % 2) == 0) {
										((ParticleEffect) GameScene.actors[GameScene.effectSlot])
												.emit(this.pos[0] + (xy[0] << GameScene.tileShift),
														this.pos[1] - (xy[1] << GameScene.tileShift),
														xyi[0], xyi[1],
														40, 2, 0, this.attributes[11]);
									}
									if (!Game.isSoundPlaying(false, 0)) {
										Game.playSound(0, false, false);
										Game.fullRepaint = true;
									}
									break;
								} else {
									setAnimation(1, true);
									this.attributes[27] = 0;
								}
							}
							break;
						default:
							break;
						}
					}
					advanceFrame(this.attributes[26], 1, true);
				}
				break;
			case 11:
				// Spawning starts only while active and on frames that are a multiple of the
				// period for the current world.
				if ((this.attributes[34] == 1)
						&& (Game.frameCount % GameScene.spawnPeriods[GameScene.worldIndex]) == 0) {
					// burstCount is static, so the limit of four is shared by every type-11
					// creature. resetState() of any one of them resets it for all.
					if (burstCount < 4) {
						burstCount++;
						setAction(1);
					}
				} else {
					// The type-2 actor appears only on the last frame of action 1, after which the
					// creature returns to action 0.
					if (isAction(1)) {
						if (isLastFrame()) {
							GameScene.spawnActor(this.pos[0],
									this.pos[1], 2);
							setAction(0);
							GameScene.sortPending = true;
						}
					} else if (this.attributes[34] == 0) {
						// hide on deactivation
						setAction(0);
						if (isLastFrame()) {
							setAction(2);
						}
					}
				}
				advanceFrame(this.attributes[26], 1, true);
				break;
			case 12:
				// When active in action 2, setAnimation restarts action 0 from its last frame. In
				// action 1, attributes[27] counts down, and the creature returns to action 0 once
				// the value read is 0 or less.
				if ((this.attributes[34] == 1)
						&& (isAction(2))) {
					setAnimation(
							0, true);
				} else if (isAction(1)) {
					if ((this.attributes[27]--) <= 0) {
						setAction(0);
					}
				}
				advanceFrame(
						this.attributes[26], 1, true);

				break;
			case 13:
				// Action 0 while active, action 1 while inactive; types 14 and 15 below use the
				// opposite mapping.
				if ((this.attributes[34] == 1)) {
					setAction(0);
				} else {
					setAction(1);
				}
				advanceFrame(this.attributes[26], 1, true);
				break;
			case 14:
			case 15:
				if (this.attributes[34] == 1) {
					setAction(1);
				} else {
					setAction(0);
				}
				advanceFrame(this.attributes[26], 1, true);
				break;
			case 18:
				this.showHealth = false;
				break;
			case 19:
				this.showHealth = false;
				break;
			case 20:
				// While inactive the creature is held against gravity. It is released for good
				// once no type-21 creature shares its column within range.
				if (this.attributes[34] == 0) {
					this.velocity[1] = 0;
				}
				if ((findNearestOfType(21)) == -1) {
					this.attributes[34] = 1;
				}
				this.showHealth = false;
				break;
			case 21:
				if (this.attributes[26] == 0) {
					try {
						// While in action 0, the creature looks up the nearest type 20 again and
						// pins it 15 units below itself.
						if ((this.attributes[29] > 0)
								&& (GameScene.actors[this.attributes[29]] != null)
								&& (this.attributes[29] != -1)
								&& (GameScene.actors[this.attributes[29]].attributes != null)
								&& (GameScene.actors[this.attributes[29]].attributes[0] == 20)) {
							setAttribute(29, findNearestOfType(20));
							if (this.attributes[29] != -1) {
								GameScene.actors[this.attributes[29]].pos[1] = (this.pos[1] + (15 << GameScene.tileShift));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// On the last frame of action 1, the linked type-20 creature is activated before
				// performAction runs. tick returns here in either case.
				if (this.attributes[26] == 1 && isLastFrame()) {
					if (this.attributes[29] > 0) {
						if ((GameScene.actors[this.attributes[29]] != null)
								&& (this.attributes[29] != -1)
								&& (GameScene.actors[this.attributes[29]].attributes != null)
								&& (GameScene.actors[this.attributes[29]].attributes[0] == 20)) {
							GameScene.actors[this.attributes[29]].attributes[34] = 1;
						}
						performAction();
					}
					return;
				}
				advanceFrame(this.attributes[26], 1, true);
				this.showHealth = false;
				break;
			default:
				break;
			}

			try {
				// Speed under attributes[23] snaps to 0, then speed is clamped to ±attributes[24].
				// With type 0's 13 and 38: 10 becomes 0, and 50 becomes 38.
				if (Math.abs(this.velocity[0]) < this.attributes[23]) {
					this.velocity[0] = 0;
				}

				if (this.velocity[0] > (this.attributes[24])) {
					this.velocity[0] = this.attributes[24];
				} else if (this.velocity[0] < -(this.attributes[24])) {
					this.velocity[0] = -(this.attributes[24]);
				}
				this.pos[0] += this.velocity[0];
				this.pos[1] += this.velocity[1];

				// moveWithCollision returns false when nothing was clamped, and onGround is then
				// cleared, so a creature walking off a ledge starts to fall on the next tick.
				if (((flags & 0x800) != 0)
						&& (!moveWithCollision(this.attributes[19],
								this.attributes[20]))) {
					this.onGround = false;
				}

				// Ground friction scales horizontal speed by attributes[21]/256 and zeroes
				// vertical speed, with the same sign handling as the air damping.
				if ((flags & 0x2000) != 0) {
					if (this.onGround) {
						if (this.attributes != null) {
							this.velocity[0] = (this.velocity[0] > 0 ? this.velocity[0]
									* this.attributes[21] >> 8
									: -(-this.velocity[0]
											* this.attributes[21] >> 8));
							this.velocity[1] = 0;
						}
					}
				}

				// basePos must be updated after collision, because the next moveWithCollision
				// compares the new position with it to find which cell borders were crossed.
				this.basePos[0] = this.pos[0];
				this.basePos[1] = this.pos[1];

				// tileX and tileY are tile masks shifted left by the position divided by
				// scrollLimit.
				this.tileX = this.tileMaskX << ((this.pos[0]) / GameScene.scrollLimit);
				this.tileY = this.tileMaskY << ((this.pos[1]) / GameScene.scrollLimit);

				if (this.attributes != null
						&& (this.attributes[0] == 12
								|| this.attributes[0] == 13 || this.attributes[0] == 7)) {
					// Types 12, 13 and 7 shift tileY one place less, because the subtraction binds
					// before the shift.
					this.tileY = this.tileMaskY << ((this.pos[1]) / GameScene.scrollLimit) - 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void paint(Graphics graphics) {
		// A handled creature is drawn only on even frames, so it blinks.
		if (((this.handled) && ((Game.frameCount % 2) == 0))
				|| (!this.handled)) {
			boolean mirrored = (this.attributes[2] & 0x8) != 0;
			// Type 7 draws a two-pixel black line from the top of the screen down to the screen y
			// of its stored spawn point.
			if (this.attributes[0] == 7) {
				graphics.setColor(0x000000);
				graphics.fillRect(this.screenPos[0]
						- this.frameOffset[0]
						+ (this.animation.anchors[0][1] >> 1), 0, 2,
						(Math.abs(this.attributes[33]) >> GameScene.tileShift)
								- GameScene.viewOffset[1]);
			}
			// Type 6 draws through a square clip window of maxOffset >> tileShift whose x (or y,
			// for direction 3) moves with offsetProgress, so only part of the sprite shows as it
			// slides. The clip is reset to the full screen afterwards.
			if ((this.attributes[0] == 6)
					&& (this.attributes[6] == 1)) {
				graphics.setClip(
						this.screenPos[0]
								- this.frameOffset[0]
								+ ((this.offsetProgress + this.maxOffset + 2) >> GameScene.tileShift),
						this.screenPos[1] - this.frameOffset[1]
								+ this.animation.defaultRect[1],
						this.maxOffset >> GameScene.tileShift, this.maxOffset >> GameScene.tileShift);
				this.animation.draw(graphics, this.screenPos[0]
						- this.frameOffset[0] + this.spriteOffsetX,
						this.screenPos[1] - this.frameOffset[1]
								+ this.spriteOffsetY, this.animation.frameData[this.animIndex][this.frameIndex],
						true);
				graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			} else if ((this.attributes[0] == 6) && (this.attributes[6] == 2)) {
				graphics.setClip(this.screenPos[0]
						- this.frameOffset[0]
						+ ((this.maxOffset + 2 - this.offsetProgress) >> GameScene.tileShift),
						this.screenPos[1] - this.frameOffset[1]
								+ this.animation.defaultRect[1],
						this.maxOffset >> GameScene.tileShift, this.maxOffset >> GameScene.tileShift);
				this.animation.draw(graphics, this.screenPos[0]
						- this.frameOffset[0] + this.spriteOffsetX,
						this.screenPos[1] - this.frameOffset[1]
								+ this.spriteOffsetY, this.animation.frameData[this.animIndex][this.frameIndex],
						false);
				graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			} else if ((this.attributes[0] == 6) && (this.attributes[6] == 3)) {
				graphics.setClip(this.screenPos[0] - this.frameOffset[0]
						+ this.animation.defaultRect[0], this.screenPos[1]
						- this.frameOffset[1] + this.animation.defaultRect[1]
						+ ((-this.maxOffset - this.offsetProgress + this.maxOffset) >> GameScene.tileShift),
						this.maxOffset >> GameScene.tileShift, this.maxOffset >> GameScene.tileShift);
				this.animation.draw(graphics, this.screenPos[0]
						- this.frameOffset[0] + this.spriteOffsetX,
						this.screenPos[1] - this.frameOffset[1]
								+ this.spriteOffsetY, this.animation.frameData[this.animIndex][this.frameIndex],
						mirrored);
				graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			} else {
				if (((this.attributes[1] & 0x4000) != 0)
						&& (overlaySprite != null)) {
					try {
						if ((this.animation.imageBytes != null)
								&& (this.animIndex < this.animation.imageBytes.length)
								&& (this.animIndex > -1)) {
							// The overlay frame comes from the byte that the main sheet's
							// imageBytes holds for the current animation, and its anchor becomes
							// this creature's sprite offset for the draws that follow.
							byte reactIndex = this.animation.imageBytes[this.animIndex];
							this.spriteOffsetX = overlaySprite.anchors[overlaySprite.frameData[reactIndex][this.frameIndex]][0];
							this.spriteOffsetY = overlaySprite.anchors[overlaySprite.frameData[reactIndex][this.frameIndex]][1];
							// Types 2 to 9 standing still in action 0 draw overlay frame 1. The
							// others draw the matching overlay frame, offset by the sprite offset
							// only when handled, type 0 is in action 11, or type 1 is in action 8.
							if ((this.attributes[0] > 1)
									&& (this.attributes[0] <= 9)
									&& (this.velocity[0] == 0) && (isAction(0))) {
								overlaySprite.draw(graphics, this.screenPos[0]
										- this.frameOffset[0]
										+ this.spriteOffsetX,
										this.screenPos[1] - this.frameOffset[1]
												+ this.spriteOffsetY, 1, mirrored);
							} else if (!this.handled
									&& ((this.attributes[0] != 0) || !isAction(11))
									&& ((this.attributes[0] != 1) || !isAction(8))) {
								overlaySprite.draw(graphics, this.screenPos[0]
										- this.frameOffset[0],
										this.screenPos[1] - this.frameOffset[1],
										overlaySprite.frameData[reactIndex][this.frameIndex],
										mirrored);
							} else {
								overlaySprite.draw(graphics, this.screenPos[0]
										- this.frameOffset[0]
										+ this.spriteOffsetX,
										this.screenPos[1] - this.frameOffset[1]
												+ this.spriteOffsetY, overlaySprite.frameData[reactIndex][this.frameIndex],
										mirrored);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The draw rectangle is copied with its y lowered by the sprite offset, so the
					// stored drawRect is not changed.
					int[] backup = this.drawRect;
					int[] input = new int[4];
					for (int i = 0; i < input.length; i++) {
						input[i] = backup[i];
					}
					input[1] = backup[1]
							+ (this.spriteOffsetY << GameScene.tileShift);
					setClipRect(input);
				}
				// The player's frame index is offset by twice the weapon number, giving each
				// weapon its own pair of frames. Actions 7, 12, 21 and 11 skip that offset and use
				// the generic draw below.
				if ((this.animation != null) && (this.screenPos != null)
						&& (this.frameOffset != null)
						&& (this.animation.frameData != null)
						&& (0 == this.attributes[0])
						&& (this.attributes[26] != 7)
						&& (this.attributes[26] != 12)
						&& (this.attributes[26] != 21)
						&& (this.attributes[26] != 11)) {
					try {
						this.animation.draw(graphics, this.screenPos[0]
								- this.frameOffset[0] + this.spriteOffsetX,
								this.screenPos[1] - this.frameOffset[1]
										+ this.spriteOffsetY,
								this.animation.frameData[this.animIndex][this.frameIndex]
										+ (this.attributes[28]) * 2,
								mirrored);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ((this.attributes[0] == 1)
						&& (this.attributes[26] == 6)) {
					// Type 1 in action 6 draws frameIndex + 3 directly, unmirrored, instead of
					// looking the frame up in frameData.
					this.animation.draw(graphics, this.screenPos[0]
							- this.frameOffset[0] + this.spriteOffsetX,
							this.screenPos[1] - this.frameOffset[1]
									+ this.spriteOffsetY, this.frameIndex + 3, false);
				} else if ((this.animation != null) && (this.screenPos != null)
						&& (this.frameOffset != null)
						&& (this.animation.frameData != null)) {
					try {
						this.animation.draw(graphics, this.screenPos[0]
								- this.frameOffset[0] + this.spriteOffsetX,
								this.screenPos[1] - this.frameOffset[1]
										+ this.spriteOffsetY,
								this.animation.frameData[this.animIndex][this.frameIndex],
								mirrored);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Reached only when one of the references tested above is null. It falls back
					// to frame 1 unmirrored.
					this.animation.draw(graphics, this.screenPos[0]
							- this.frameOffset[0] + this.spriteOffsetX,
							this.screenPos[1] - this.frameOffset[1]
									+ this.spriteOffsetY, 1, false);
				}
				if (this.showHealth) {
					if (this.attributes[0] <= 9) {
						// health pips
						for (int i = 0; i < 3; i++) {
							graphics.setColor(0x000000);
							// Three 4×4 pip boxes are spaced 6 pixels apart, since i*4*3/2 gives
							// 0, 6 and 12.
							graphics.fillRect(this.screenPos[0]
									- this.frameOffset[0] + (i * 4 * 3 / 2) + 9,
									this.screenPos[1] - this.frameOffset[1]
											+ this.spriteOffsetY + 4 - 8, 4, 4);

							// Health becomes a percentage; a maximum of 0 shows no lit pips.
							// Example: 100 of 200 gives 50, which lights pips 0 and 1 (above 0 and
							// 33) but not pip 2 (above 66).
							int unitHealth = 0;
							if (this.attributes[17] != 0) {
								unitHealth = (this.attributes[16] * 100 / this.attributes[17]);
							}

							if (unitHealth > (i * 33)) {
								if ((Game.frameCount % 2) == 0) {
									graphics.setColor(0xffffff);
								} else {
									graphics.setColor(0xff0000);
								}
								graphics.fillRect(this.screenPos[0]
										- this.frameOffset[0] + (i * 4 * 3 / 2)
										+ 10, this.screenPos[1]
										- this.frameOffset[1]
										+ this.spriteOffsetY + 4 - 7, 2, 2);
							}
						}
					}
				}
				if (((this.attributes[1] & 0x10000) != 0)
						&& (gaugeSprite != null)) {
					if (this.attributes[26] == 6) {
						this.effectDrawX = (this.effectX >> GameScene.tileShift)
								- GameScene.viewOffset[0];
						this.effectDrawY = (this.effectY >> GameScene.tileShift)
								- GameScene.viewOffset[1];
						// The clip starts fillHeight rows below the gauge top, so a larger
						// attributes[27] shows less of frame 1 over frame 2. Example: with a frame
						// height of 40 and a count of 10, the top 10 rows are hidden.
						int fillHeight = (gaugeSprite.getFrameHeight(1) * this.attributes[27]) / 40;
						gaugeSprite.draw(graphics, this.effectDrawX, this.effectDrawY, 2, mirrored);
						graphics.setClip(this.effectDrawX, this.effectDrawY
								+ fillHeight, 50, 50);
						gaugeSprite.draw(graphics, this.effectDrawX, this.effectDrawY,
								1, mirrored);
						graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					}
				}
			}
		}
	}

	public final void loadAnimation(int type) {
		// Calling this again replaces the whole attribute array, so any tuning from resetState is
		// lost until resetState runs again.
		this.attributes = new int[37 + extraAttributes[type]];
		setAttribute(0, type);
		// Sheet "A" + type comes from resourceCache, with resources used when it is absent.
		this.animation = (SpriteSheet) Game.resourceCache
				.getObject("A" + type);
		if (this.animation == null) {
			this.animation = (SpriteSheet) Game.resources
					.getObject("A" + type);
		}
		switch (type) {
		case 0:
			// Types 0 and 16 start in action 1; the other listed types start in action 0, the same
			// value a new array already holds.
			setAction(1);
			break;
		case 1:
			setAction(0);
			break;
		case 2:
			setAction(0);
			break;
		case 3:
			setAction(0);
			break;
		case 4:
			setAction(0);
			break;
		case 5:
			setAction(0);
			break;
		case 6:
			setAction(0);
			break;
		case 7:
			setAction(0);
			break;
		case 8:
			setAction(0);
			break;
		case 9:
			setAction(0);
			break;
		case 10:
			setAction(0);
			break;
		case 11:
			setAction(0);
			break;
		case 12:
			setAction(0);
			break;
		case 13:
			setAction(0);
			break;
		case 14:
			setAction(0);
			break;
		case 15:
			setAction(0);
			break;
		case 16:
			setAction(1);
			break;
		case 17:
			setAction(0);
			break;
		case 18:
			setAction(0);
			break;
		case 19:
			setAction(0);
			break;
		case 36:
			setAction(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Sheets are taken from resourceCache only, with no fallback. paint skips them while they are
	 * null, so this must run after the cache is filled.
	 */
	public static void loadSharedSprites() {
		if (overlaySprite == null) {
			overlaySprite = (SpriteSheet) Game.resourceCache.getObject("L0");
		}
		if (gaugeSprite == null) {
			gaugeSprite = (SpriteSheet) Game.resourceCache.getObject("A36");
		}
	}

	/**
	 * This tests the cell one row above the one holding y. It uses a bitwise AND with
	 * ladderTileId, so any tile sharing a bit counts, while most other ladder checks in this class
	 * test for equality.
	 */
	public static boolean isOnLadder(int x, int y) {
		if ((GameScene.tileTypeAt(x >> GameScene.pixelCellShift,
				((y >> GameScene.pixelCellShift) - 1)) & GameScene.ladderTileId) != 0) {
			return true;
		}
		return false;
	}

	public final void setAction(int action) {
		if (this.attributes != null) {
			// Type 0 in action 11 and type 1 in action 8 are locked here, and setAction does
			// nothing. Only setAnimation, which writes attributes[26] directly, or resetState() can
			// move them out.
			if ((this.attributes[0] == 0) && (isAction(11))) {

			} else if ((this.attributes[0] == 1) && (isAction(8))) {

			} else {
				this.attributes[26] = action;
			}
		}
	}

	/**
	 * Unlike setAction, this writes the action with no lock. With force set, frameIndex is parked
	 * on the sequence's last frame and frameTime is zeroed.
	 */
	public final void setAnimation(int animation, boolean force) {
		this.attributes[26] = animation;
		if (force) {
			this.animIndex = animation;
			this.frameIndex = (this.animation.frameData[animation].length - 1);
			this.frameTime = 0;
		}
	}

	public final boolean isAction(int action) {
		if (this.attributes != null && this.attributes[26] == action) {
			return true;
		}
		return false;
	}

	/**
	 * Only type 0 reacts, and setAction's lock still keeps it in action 11.
	 */
	public final void wake() {
		switch (this.attributes[0]) {
		case 0:
			setAction(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Called by clampYToTile only when a creature that was airborne lands softly. A landing speed
	 * above 70 throws up two dust emissions.
	 */
	private void onLand() {
		if (this.velocity[1] > 70) {
			((ParticleEffect) GameScene.actors[GameScene.effectSlot])
					.emit(this.pos[0], this.pos[1],
							Main.random.nextInt() % 50,
							-(Math.abs(Main.random.nextInt() % 12)), 30, 0, 0, 0);
			((ParticleEffect) GameScene.actors[GameScene.effectSlot])
					.emit(this.pos[0], this.pos[1],
							Main.random.nextInt() % 50,
							-(Math.abs(Main.random.nextInt() % 12)), 30, 0, 0, 0);
		}
		switch (this.attributes[0]) {
		case 0:
			// A player landing from a jump or fall goes into action 9; any other action is kept.
			if ((this.attributes[26] == 5)
					|| (this.attributes[26] == 6)) {
				setAction(9);
			}
			advanceFrame(this.attributes[26], 1, true);
			break;
		case 1:
			// A type-1 creature that is not falling is reset to action 7 with its ledge checks and
			// alert cleared. Its tick turns action 7 back into action 0 on the last frame.
			if (!this.isAction(6)) {
				setAnimation(
						7, true);
				advanceFrame(this.attributes[26], 1, true);
				this.checkLedgeHigh = false;
				this.checkLedgeLow = false;
				this.alerted = false;
			}
			break;
		case 2:
			setAction(2);
			advanceFrame(this.attributes[26], 1, false);
			// Types 2, 3, 5 and 9 replan toward the actor in attributes[30] when they land.
			this.path
					.setTarget(
							(short) (this.pos[0] >> GameScene.pixelCellShift),
							(short) (this.pos[1] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[0] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[1] >> GameScene.pixelCellShift));
			break;
		case 3:
			setAnimation(3, true);
			advanceFrame(this.attributes[26], 1, false);
			this.path
					.setTarget(
							(short) (this.pos[0] >> GameScene.pixelCellShift),
							(short) (this.pos[1] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[0] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[1] >> GameScene.pixelCellShift));
			this.checkLedgeHigh = false;
			this.checkLedgeLow = false;
			this.alerted = false;
			break;
		case 4:
			setAction(3);
			break;
		case 5:
			setAction(5);
			advanceFrame(this.attributes[26], 1, true);
			this.path
					.setTarget(
							(short) (this.pos[0] >> GameScene.pixelCellShift),
							(short) (this.pos[1] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[0] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[1] >> GameScene.pixelCellShift));
			this.checkLedgeHigh = false;
			this.checkLedgeLow = false;
			this.alerted = false;
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			setAction(7);
			advanceFrame(this.attributes[26], 1, true);
			this.path
					.setTarget(
							(short) (this.pos[0] >> GameScene.pixelCellShift),
							(short) (this.pos[1] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[0] >> GameScene.pixelCellShift),
							(short) (GameScene.actors[this.attributes[30]].pos[1] >> GameScene.pixelCellShift));

			this.checkLedgeHigh = false;
			this.checkLedgeLow = false;
			this.alerted = false;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			break;
		case 20:
			// A type-20 creature activates itself on landing and runs performAction.
			this.attributes[34] = 1;
			performAction();
			break;
		default:
			break;
		}
	}

	/**
	 * Scans every column of the creature's current row for a tile that shares a bit with
	 * validTile, keeping the nearest. A strict comparison means ties keep the leftmost column. The
	 * creature is then placed 6 units into that cell, or stays put when nothing matches.
	 */
	public final void snapToTile(int validTile) {
		int snapIndex = -1;
		int distance = Integer.MAX_VALUE;
		for (int i = 0; i < GameScene.mapWidth; i++) {
			if ((GameScene.tileTypeAt(i, (this.pos[1] >> GameScene.pixelCellShift)) & validTile) != 0) {
				int dist = TextRenderer.distance(this.pos[0], this.pos[1],
						i << GameScene.pixelCellShift, this.pos[1]);
				if (dist < distance) {
					snapIndex = i;
					distance = dist;
				}
			}
		}
		if (snapIndex != -1) {
			this.pos[0] = (snapIndex << GameScene.pixelCellShift)
					+ (6 << GameScene.tileShift);
		}
	}

	/**
	 * World coordinates are converted to cell indices for GameScene.isBlocked, and the raw
	 * coordinates are passed along too.
	 */
	private static boolean isSolidAt(int worldX, int worldY) {
		return GameScene.isBlocked(worldX >> GameScene.pixelCellShift, worldY >> GameScene.pixelCellShift,
				worldX, worldY);
	}

	private boolean moveWithCollision(int elasticity, int groundThreshold) {
		int currTileX = this.pos[0] >> GameScene.pixelCellShift;
		int currTileY = this.pos[1] >> GameScene.pixelCellShift;
		int prevTileX = this.basePos[0] >> GameScene.pixelCellShift;
		int prevTileY = this.basePos[1] >> GameScene.pixelCellShift;
		int travelVecX = this.pos[0] - this.basePos[0];
		int travelVecY = this.pos[1] - this.basePos[1];
		// Returns false, meaning nothing was clamped, in three cases: the cell did not change,
		// climbsThroughLadder lets this creature through, or it is not moving down, bit 0x1000 of
		// attributes[1] is clear and the open-cell tests pass.
		if ((currTileX == prevTileX && currTileY == prevTileY)
				|| climbsThroughLadder(currTileX, currTileY)
				|| (currTileY <= prevTileY
						&& (this.attributes[1] & 0x1000) == 0
						&& (!GameScene.isBlocked(currTileX, currTileY, this.pos[0], this.pos[1])
								|| (!GameScene.isBlocked(currTileX, currTileY - 1,
										this.pos[0], this.pos[1] - (32 << GameScene.tileShift))
										&& !GameScene.isBlocked(currTileX, currTileY + 1,
												this.pos[0], this.pos[1] + (32 << GameScene.tileShift)))))) {
			return false;
		}
		// When both a column and a row border were crossed, the order of resolution decides
		// whether the creature slides along a wall or along a floor.
		if ((currTileX != prevTileX) && (currTileY != prevTileY)) {
			// diagonal crossing: decide which border was hit first
			int targetBorderX;
			int targetBorderY;
			if (currTileX < prevTileX) {
				targetBorderX = prevTileX << GameScene.pixelCellShift;
			} else {
				targetBorderX = (prevTileX + 1) << GameScene.pixelCellShift;
			}
			if (currTileY < prevTileY) {
				targetBorderY = prevTileY << GameScene.pixelCellShift;
			} else {
				targetBorderY = (prevTileY + 1) << GameScene.pixelCellShift;
			}
			// The sign of step, flipped when moving down or left but not both, picks which axis is
			// resolved first: above 0 the x border is reached first. The other axis is then tested
			// in the row or column the first test left it in.
			int step = (targetBorderX - this.basePos[0]) * travelVecY
					- (targetBorderY - this.basePos[1]) * travelVecX;
			// Example: starting 1 unit left of and 10 above the corner and moving (2, 30), step =
			// 1×30 − 10×2 = 10. It flips to -10 because the move is down and right, so y is
			// resolved first: the y border is reached a third of the way through the move, the x
			// border halfway.
			if ((currTileY > prevTileY) != (currTileX < prevTileX)) {
				step = -step;
			}
			if (step > 0) {
				if (clampXToTile(currTileX, prevTileX, prevTileY)) {
					clampYToTile(prevTileX, currTileY, prevTileY,
							elasticity, groundThreshold);
					return true;
				}
				return clampYToTile(currTileX, currTileY, prevTileY,
						elasticity, groundThreshold);
			}
			if (clampYToTile(prevTileX, currTileY, prevTileY,
					elasticity, groundThreshold)) {
				clampXToTile(currTileX, prevTileX, prevTileY);
				return true;
			}
			return clampXToTile(currTileX, prevTileX, currTileY);
		}
		// A single-axis crossing needs only that axis resolved.
		if (currTileX != prevTileX) {
			return clampXToTile(currTileX, prevTileX, currTileY);
		}
		return clampYToTile(currTileX, currTileY, prevTileY,
				elasticity, groundThreshold);
	}

	/**
	 * When the new cell is blocked, x is put back 5 units inside the previous cell on the side
	 * that was crossed. Vertical speed is left unchanged.
	 */
	private boolean clampXToTile(int currTileX, int prevTileX, int tileY) {
		if (GameScene.isBlocked(currTileX, tileY, this.pos[0], this.pos[1])) {
			if (prevTileX < currTileX) {
				this.pos[0] = ((prevTileX + 1) << GameScene.pixelCellShift) - (5 << GameScene.tileShift);
			} else {
				this.pos[0] = (prevTileX << GameScene.pixelCellShift) + (5 << GameScene.tileShift);
			}
			return true;
		}
		return false;
	}

	/**
	 * elasticity and groundThreshold come from attributes[19] and [20].
	 */
	private boolean clampYToTile(int tileX, int currTileY, int prevTileY,
			int elasticity, int groundThreshold) {
		if (GameScene.isBlocked(tileX, currTileY, this.pos[0], this.pos[1])) {
			// A downward hit rests the creature on the last unit of the previous row. At or under
			// groundThreshold it lands; above it, it bounces with speed reversed and scaled by
			// elasticity/256. Example: 100 with 128 gives -50.
			if (prevTileY < currTileY) {
				this.pos[1] = ((prevTileY + 1) << GameScene.pixelCellShift) - 1;
				if (Math.abs(this.velocity[1]) <= groundThreshold) {
					if (!this.onGround) {
						onLand();
					}
					this.velocity[1] = 0;
					this.onGround = true;
				} else {
					this.onGround = false;
					this.velocity[1] = -(this.velocity[1] * elasticity >> 8);
				}
			} else {
				// An upward hit is placed at the top of the previous row and bounced down with the
				// same elasticity.
				this.onGround = false;
				this.velocity[1] = -(this.velocity[1] * elasticity >> 8);
				this.pos[1] = (prevTileY) << GameScene.pixelCellShift;
			}
			return true;
		}
		return false;
	}

	/**
	 * Lets type 0 in action 12 and type 1 in action 9 move through tiles whose type equals
	 * GameScene.ladderTileId without being clamped.
	 */
	private boolean climbsThroughLadder(int newTileX, int newTileY) {
		if (this.attributes[0] == 0
				&& (GameScene.tileTypeAt(newTileX, newTileY) == GameScene.ladderTileId)) {
			if (this.attributes[26] == 12) {
				return true;
			}
		}
		if (this.attributes[0] == 1
				&& (GameScene.tileTypeAt(newTileX, newTileY) == GameScene.ladderTileId)) {
			if (this.attributes[26] == 9) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an offset in pixels that callers shift by tileShift before adding it to a position.
	 * Types with no case, such as type 1, get a copy of the position instead.
	 */
	private int[] getBodyOffset() {
		int xy[] = new int[2];
		xy[0] = this.pos[0];
		xy[1] = this.pos[1];
		if (this.attributes != null) {
			switch (this.attributes[0]) {
				case 0 : {
					xy[0] = this.animation.anchors[0][0]
							- (bodySizes[this.attributes[28]][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (bodySizes[this.attributes[28]][1] >> 1)
							- this.spriteOffsetY;
					break;
				}
				case 2 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[2][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[2][1] >> 1) - this.spriteOffsetY;
					break;
				}
				case 3 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[3][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[3][1] >> 1) - this.spriteOffsetY;
					break;
				}
				case 4 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[4][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[4][1] >> 1) - this.spriteOffsetY;
					break;
				}
				case 5 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[5][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[5][1] >> 1) - this.spriteOffsetY;
					break;
				}
				case 6 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[6][0] >> 1);
					// Here the shift applies to the whole difference, because the subtraction
					// binds before the shift.
					xy[1] = this.animation.anchors[0][1]
							- typeSizes[6][1] >> 1;
					break;
				}
				case 7 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[7][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[7][1] >> 1);
					break;
				}
				case 8 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[8][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[8][1] >> 1) - this.spriteOffsetY;
					break;
				}
				case 9 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[9][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[9][1] >> 1) - this.spriteOffsetY;
					break;
				}
				case 10 : {
					// Type 10 ignores the sheet's anchor and uses only half its size entry.
					xy[0] = -(typeSizes[10][0] >> 1);
					xy[1] = -((typeSizes[10][1] >> 1) - this.spriteOffsetY);
					break;
				}
				case 11 : {
					xy[0] = this.animation.anchors[0][0] - typeSizes[11][0];
					xy[1] = this.animation.anchors[0][1] - typeSizes[11][1]
							- this.spriteOffsetY;
					break;
				}
				case 12 : {
					xy[0] = this.animation.anchors[0][0]
							- (typeSizes[12][0] >> 1);
					xy[1] = this.animation.anchors[0][1]
							- (typeSizes[12][1] >> 1) - this.spriteOffsetY;
					break;
				}
				default :
					break;
			}
		}

		return xy;
	}

	/**
	 * Returns the quadrant of the effect point relative to a point 24 units above this creature: 1
	 * is right and above (smaller y), 2 left and above, 3 left and below, 4 right and below.
	 * Points on a dividing line take the earliest matching test, so an equal point gives 1.
	 */
	public final int getAimDirection() {
		int x = this.pos[0];
		int y = this.pos[1] - (24 << GameScene.tileShift);
		int direction = 1;
		if ((this.effectX >= x) && (this.effectY <= y)) {
			direction = 1;
		} else if ((this.effectX <= x) && (this.effectY <= y)) {
			direction = 2;
		} else if ((this.effectX <= x) && (this.effectY >= y)) {
			direction = 3;
		} else if ((this.effectX >= x) && (this.effectY >= y)) {
			direction = 4;
		}
		return direction;
	}

	/**
	 * The effect moves first, then its speed is quartered by an arithmetic shift. Example: 100
	 * moves 100, then 25, then 6, and then the speed is 1, which snaps to 0.
	 */
	public final void updateEffect() {
		int oldX = this.effectX;
		int oldY = this.effectY;
		this.effectX += this.effectVelX;
		this.effectY += this.effectVelY;
		int pX = this.effectX + (12 << GameScene.tileShift);
		int pY = this.effectY + (12 << GameScene.tileShift);
		this.effectVelX >>= 2;
		if (Math.abs(this.effectVelX) < 6) {
			this.effectVelX = 0;
		}
		this.effectVelY >>= 2;
		if (Math.abs(this.effectVelY) < 6) {
			this.effectVelY = 0;
		}
		// The probe point sits 12 units right of and below the effect position. When it lands on a
		// solid tile, the move is undone and both speeds are zeroed.
		if ((GameScene.tileTypeAt(pX >> GameScene.pixelCellShift, pY >> GameScene.pixelCellShift) == GameScene.solidTileId)) {
			this.effectX = oldX;
			this.effectY = oldY;
			this.effectVelX = 0;
			this.effectVelY = 0;
		}
		// Type-12 actors block the effect in every action except 1.
		for (int slot = GameScene.enemySlotStart; slot < GameScene.effectSlot; slot++) {
			if ((GameScene.actors[slot] != null)
					&& (GameScene.actors[slot].attributes != null)
					&& (GameScene.actors[slot].attributes[0] == 12)
					&& (GameScene.actors[slot].attributes[26] != 1)) {
				if ((TextRenderer.collidesWith(pX, pY,
						GameScene.actors[slot]))) {
					this.effectX = oldX;
					this.effectY = oldY;
					this.effectVelX = 0;
					this.effectVelY = 0;
				}
			}
		}
	}

	/**
	 * The weapon is attributes[28]. ammoCost is charged against GameScene.ammo, and when that
	 * would go negative the weapon falls back to 0, which costs nothing. Example: weapon 1 at 20
	 * leaves 8, and the next shot needs 12, so attributes[28] becomes 0.
	 */
	private void fire() {
		int[] xy = getBodyOffset();
		Game.fullRepaint = true;
		// Weapon 0 never charges ammo.
		switch (this.attributes[28]) {
			case 0 : {
				if (!Game.isSoundPlaying(false, 0)) {
					Game.playSound(0, true, false);
				}
				if (this.frameIndex % 2 == 1) {
					((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
							((this.attributes[2] & 0x8) != 0 ? this.pos[0]
									+ (xy[0] << GameScene.tileShift)
									- (Main.random.nextInt() % 8 << GameScene.tileShift)
									: this.pos[0] - (xy[0] << GameScene.tileShift)
											+ (Main.random.nextInt() % 8 << GameScene.tileShift)),
							this.pos[1] - (xy[1] << GameScene.tileShift),
							(hasFlag(8) ? -112 : 112), 0, 40, 2, 0,
							GameScene.playerSlot);
					if (Game.frameCount % 3 == 0) {
						((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
								this.pos[0],
								this.pos[1] - (xy[1] << GameScene.tileShift),
								Main.random.nextInt() % 32, Main.random.nextInt() % 10,
								25, 11, 0, GameScene.playerSlot);
					}
				}
				break;
			}
			// Weapon 1 fires only on animation frames whose stored frame id is 1, and only on
			// every fourth game frame, charging 12 per shot.
			case 1 : {
				if (this.animation.frameData[this.animIndex][this.frameIndex] == 1) {
					if ((Game.frameCount % 4) == 0) {
						if (GameScene.ammo - ammoCost[this.attributes[28]] >= 0) {
							if (!Game.isSoundPlaying(false, 1)) {
								Game.playSound(1, false, false);
							}
							((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
									((this.attributes[2] & 0x8) != 0 ? this.pos[0]
											+ (xy[0] << GameScene.tileShift)
											- (Main.random.nextInt() % 8 << GameScene.tileShift)
											: this.pos[0] - (xy[0] << GameScene.tileShift)
													+ (Main.random.nextInt() % 8 << GameScene.tileShift)),
									this.pos[1] - (xy[1] << GameScene.tileShift),
									(hasFlag(8) ? -112 : 112), 0, 40,
									13, 0, GameScene.playerSlot);
							((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
									this.pos[0],
									this.pos[1] - (xy[1] << GameScene.tileShift),
									Main.random.nextInt() % 32, Main.random.nextInt() % 10,
									25, 8, 0, GameScene.playerSlot);
							GameScene.ammo -= ammoCost[this.attributes[28]];
						} else {
							this.attributes[28] = 0;
						}
					}
				}
				break;
			}
			// Weapon 2 charges 2 on every call, so a full 500 lasts 250 firing ticks.
			case 2 : {
				if (GameScene.ammo - ammoCost[this.attributes[28]] >= 0) {
					GameScene.ammo -= ammoCost[this.attributes[28]];
					((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
							((this.attributes[2] & 0x8) != 0 ? this.pos[0]
									+ (xy[0] << GameScene.tileShift)
									- (Main.random.nextInt() % 8 << GameScene.tileShift)
									: this.pos[0] - (xy[0] << GameScene.tileShift)
											+ (Main.random.nextInt() % 8 << GameScene.tileShift)),
							this.pos[1] - (xy[1] << GameScene.tileShift),
							(hasFlag(8) ? -112 : 112), 0, 40, 2, 0,
							GameScene.playerSlot);
					if (!Game.isSoundPlaying(false, 2)) {
						Game.playSound(2, true, false);
					}
				} else {
					this.attributes[28] = 0;
				}
				if (Game.frameCount % 3 == 0) {
					((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
							this.pos[0], this.pos[1]
									- (xy[1] << GameScene.tileShift),
							Main.random.nextInt() % 32, Main.random.nextInt() % 10, 25,
							11, 0, GameScene.playerSlot);
				}
				break;
			}
			// Weapon 3 fires only on the ground, on frames whose id is 1 and every fifteenth game
			// frame, at 75 per shot, so 500 gives six shots with 50 left over. In the air it holds
			// frameIndex at 0.
			case 3 : {
				if (this.onGround) {
					if (this.animation.frameData[this.animIndex][this.frameIndex] == 1) {
						if ((Game.frameCount % 15) == 0) {
							if (GameScene.ammo - ammoCost[this.attributes[28]] >= 0) {
								GameScene.ammo -= ammoCost[this.attributes[28]];
								((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
										((this.attributes[2] & 0x8) != 0 ? this.pos[0]
												+ (xy[0] << GameScene.tileShift)
												- (Main.random.nextInt() % 8 << GameScene.tileShift)
												: this.pos[0]
														- (xy[0] << GameScene.tileShift)
														+ (Main.random.nextInt() % 8 << GameScene.tileShift)),
										this.pos[1] - (xy[1] << GameScene.tileShift),
										(hasFlag(8) ? -112 : 112), -32, 40,
										12, 0, GameScene.playerSlot);
								if (!Game.isSoundPlaying(false, 3)) {
									Game.playSound(3, false, false);
								}
								((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
										this.pos[0],
										this.pos[1] - (xy[1] << GameScene.tileShift),
										Main.random.nextInt() % 32, Main.random.nextInt() % 10,
										25, 7, 0, GameScene.playerSlot);
							} else {
								this.attributes[28] = 0;
							}
						}
					}
				} else {
					this.frameIndex = 0;
				}
				break;
			}
			// Weapon 4 charges 15 on every call while ammo lasts.
			case 4 : {
				if (GameScene.ammo - ammoCost[this.attributes[28]] >= 0) {
					GameScene.ammo -= ammoCost[this.attributes[28]];
					if (!Game.isSoundPlaying(false, 4)) {
						Game.playSound(4, true, false);
					}
					((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
							((this.attributes[2] & 0x8) != 0 ? this.pos[0]
									+ (xy[0] << GameScene.tileShift)
									- (Main.random.nextInt() % 8 << GameScene.tileShift)
									: this.pos[0] - (xy[0] << GameScene.tileShift)
											+ (Main.random.nextInt() % 8 << GameScene.tileShift)),
							this.pos[1] - (xy[1] << GameScene.tileShift),
							(hasFlag(8) ? -112 : 112), 0, 40, 13, 0,
							GameScene.playerSlot);
					if ((Game.frameCount % 3) == 0) {
						((ParticleEffect) GameScene.actors[GameScene.effectSlot]).emit(
								this.pos[0],
								this.pos[1] - (xy[1] << GameScene.tileShift),
								Main.random.nextInt() % 32, Main.random.nextInt() % 10,
								25, 9, 0, GameScene.playerSlot);
					}
				} else {
					this.attributes[28] = 0;
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Aims at playerActor whatever the target slot holds. Each component is a thirteenth of the
	 * offset, truncated toward zero, so 130 gives 10 and -20 gives -1.
	 */
	private int[] getTargetVector() {
		int xy[] = new int[2];
		xy[0] = (GameScene.actors[GameScene.playerActor].pos[0] - this.pos[0]) / 13;
		xy[1] = (GameScene.actors[GameScene.playerActor].pos[1] - this.pos[1]) / 13;
		return xy;
	}

	/**
	 * Only actors in the slots from enemySlotStart up to effectSlot, with exactly this creature's
	 * x and closer than 4200, can match. The result is -1 when none does.
	 */
	private int findNearestOfType(int type) {
		int minDist = Integer.MAX_VALUE;
		int nearest = -1;
		for (int j = GameScene.enemySlotStart; j < GameScene.effectSlot; j++) {
			if ((GameScene.actors[j] != null)
					&& (GameScene.actors[j].attributes != null)
					&& (GameScene.actors[j].attributes[0] == type)) {
				if (this.pos[0] == GameScene.actors[j].pos[0]) {
					int dist = TextRenderer.distance(this.pos[0], this.pos[1],
							GameScene.actors[j].pos[0],
							GameScene.actors[j].pos[1]);
					if (4200 > dist) {
						if (dist < minDist) {
							nearest = j;
							minDist = dist;
						}
					}
				}
			}
		}
		return nearest;
	}

	/**
	 * Restores stateFlags to the values in initialFlags and refills ammo, the pool fire()
	 * spends, to 500.
	 */
	public static final void resetFlags() {
		stateFlags[0] = true;
		stateFlags[1] = false;
		stateFlags[2] = false;
		stateFlags[3] = false;
		stateFlags[4] = false;
		GameScene.ammo = 500;
	}
}
