/*
 * Represents one placed object in a scene, holding an integer attribute record, position, velocity
 * and a sprite sheet, and applies the per-object rules for visibility, animation, triggers,
 * contact, damage and removal. prepareRects does nothing until loadAnimation has found a sheet,
 * and setPosition reads the tile masks that prepareRects computes, so setup calls go in that
 * order. Each frame, updateVisibility refreshes the on-screen flag and screen position,
 * advanceFrame steps the animation and paint draws it. Contact goes through interact and
 * applyKnockback, and input goes through useTrigger and activate. takeDamage lowers hit points and
 * calls performAction at zero, while release and kill end a node by nulling its record. Much of
 * this reads and writes GameScene statics such as buttonState, ammo, npcTable and actors, and
 * casts this node or the other one to Creature or ParticleEffect.
 */
import javax.microedition.lcdui.Graphics;

public class GameNode {
	public int type;
	/**
	 * Per-node record of 18 ints allocated by loadAnimation. Index 0 holds the kind id and 2 the
	 * flag bits: 2 allows visibility, 4 means on screen and 16 means released. Index 5 packs the
	 * trigger action in its low byte and the trigger kind in bits 8 to 15. Index 10 holds an
	 * npcTable slot or -1, and 16 and 17 hold current and maximum health.
	 */
	public int[] attributes;
	/**
	 * Set by setPosition only when its flag is true; updateVisibility measures the despawn
	 * distance from here, not from pos.
	 */
	public int[] lastPos = new int[2];
	public int[] pos = new int[2];
	public int[] velocity = new int[2];
	/**
	 * When true, interact skips the push-apart between a solid creature and a kind 0 or 1
	 * creature; release clears it.
	 */
	public boolean handled = false;
	public int[] basePos = new int[2];
	public int[] screenPos = new int[2];
	public int[] frameOffset = new int[2];
	/**
	 * Centre offset from pos (entries 0 and 1) and half-extents (2 and 3), in world units scaled
	 * up by GameScene.tileShift; prepareRects fills it, and updateVisibility and applyKnockback
	 * read it.
	 */
	public int[] hitBox = new int[4];
	public int[] clipRect = new int[4];
	public int[] drawRect = new int[4];
	public int tileX;
	public int tileY;
	/**
	 * Masks of low set bits sized by prepareRects and shifted by setPosition into tileX and tileY;
	 * until prepareRects runs they are 0, and so are tileX and tileY.
	 */
	public int tileMaskX;
	public int tileMaskY;
	public SpriteSheet animation = null;
	public int animIndex = 0;
	public int frameIndex = 0;
	/**
	 * Time accumulated toward the current frame's duration; advanceFrame zeroes it when the frame
	 * or the animation changes.
	 */
	public int frameTime = 0;
	public boolean dirty = false;

	public GameNode() {
		type = 0;
	}

	/**
	 * Drops the record and the sheet; release calls this last, so an override finds attributes
	 * already null.
	 */
	public void releaseData() {
		attributes = null;
		animation = null;
	}

	/**
	 * Stores (x, y) in both pos and basePos, and in lastPos too when flag is true. Division binds
	 * tighter than the shift, so tileX is tileMaskX << (x / scrollLimit): a mask of 3 and a
	 * quotient of 2 give 12. Java uses only the low five bits of the shift distance.
	 */
	public final void setPosition(int x, int y, boolean flag) {
		basePos[0] = x;
		pos[0] = x;
		basePos[1] = y;
		pos[1] = y;
		if (flag) {
			lastPos[0] = x;
			lastPos[1] = y;
		}

		tileX = tileMaskX << pos[0] / GameScene.scrollLimit;
		tileY = tileMaskY << pos[1] / GameScene.scrollLimit;
	}

	public void resetState() {
		return;
	}

	/**
	 * Unlike getAttribute, this and the flag setters below throw NullPointerException when
	 * loadAnimation has not allocated the record or the node was released or killed.
	 */
	public final void setAttribute(int index, int value) {
		attributes[index] = value;
	}

	/**
	 * Returns 0 instead of failing when the record is null, so a released node can still be
	 * queried.
	 */
	public final int getAttribute(int index) {
		if (attributes != null) {
			return attributes[index];
		}
		return 0;
	}

	public final void setFlag(int flag) {
		attributes[2] |= flag;
	}

	public final void clearFlag(int flag) {
		attributes[2] &= ~flag;
	}

	/**
	 * True only when every bit of flag is set; a null record reads as no flags, which keeps
	 * updateVisibility from failing after it has called kill.
	 */
	public final boolean hasFlag(int flag) {
		if (attributes != null) {
			if ((attributes[2] & flag) == flag) {
				return true;
			}
			return false;
		}
		return false;
	}

	public void tick() {
		return;
	}

	/**
	 * Run once per frame. A node with flag 2 whose hit box overlaps the camera gets flag 4 and a
	 * screen position. Otherwise flag 4 is cleared and an off-screen count in attribute 13 may
	 * advance.
	 */
	public final void updateVisibility() {
		if (attributes != null) {
			dirty = false;
			if ((attributes[2] & 2) != 0 && TextRenderer.rectsOverlap(GameScene.cameraPos, GameScene.cameraBounds, pos, hitBox)) {
				setFlag(4);
				// Example: pos[0] 5120 with tileShift 8 and viewOffset[0] 4 gives a screen x of
				// 16.
				screenPos[0] = pos[0] >> GameScene.tileShift;
				screenPos[0] -= GameScene.viewOffset[0];
				screenPos[1] = pos[1] >> GameScene.tileShift;
				screenPos[1] -= GameScene.viewOffset[1];
				// Coming back on screen restarts the off-screen count, except while flag 16 is
				// set, when attribute 13 serves as the release timer.
				if (!hasFlag(16)) {
					attributes[13] = 0;
				}
			} else {
				clearFlag(4);
				// Counting applies only to unreleased nodes with bit 4 in attribute 1 that are not
				// the node hoverIndex names and whose lastPos is not near the camera per
				// edgeBounds. With a limit of 30 in attribute 12, the count starting at 0 exceeds
				// it on the 31st such call, and the node is killed.
				if (!hasFlag(16) && (attributes[1] & 4) != 0 && GameScene.hoverIndex != attributes[9] && !TextRenderer.isNear(lastPos[0], lastPos[1], GameScene.cameraPos[0], GameScene.cameraPos[1], GameScene.edgeBounds[2], GameScene.edgeBounds[3])) {
					attributes[13]++;
					if (attributes[13] > attributes[12]) {
						kill();
					}
				}
			}

			// If kill ran above, the record is null and hasFlag reads false, so this block is
			// skipped instead of failing. Otherwise a node with flag 16 counts attribute 13
			// against attribute 14 and is killed once that is passed.
			if (hasFlag(16)) {
				attributes[13]++;
				if (attributes[13] > attributes[14]) {
					kill();
				}
			}
		}
	}

	/**
	 * Allocates a fresh zeroed record, replacing any earlier one, and stores id at index 0. The
	 * sheet is looked up under "N" followed by the id, e.g. "N7" for id 7, first in resourceCache
	 * and in resources only if that found nothing.
	 */
	public void loadAnimation(int id) {
		attributes = new int[18];
		setAttribute(0, id);
		if (Game.resourceCache != null) {
			animation = (SpriteSheet)Game.resourceCache.getObject("N".concat(String.valueOf(id)));
		}
		if (Game.resources != null && animation == null) {
			animation = (SpriteSheet)Game.resources.getObject("N".concat(String.valueOf(id)));
		}
	}

	/**
	 * Derives frameOffset from the sheet's first anchor, then hitBox, clipRect and drawRect from
	 * its default bounds or default rectangle, and finally the tile masks from clipRect. Any
	 * exception is reported through Main.showError.
	 */
	public void prepareRects() {
		try {
			if (animation == null) {
				return;
			}
			if (animation.anchors != null) {
				frameOffset[0] = animation.anchors[0][0];
				frameOffset[1] = animation.anchors[0][1];
			} else {
				frameOffset[0] = 0;
				frameOffset[1] = 0;
			}
			// Addition binds tighter than the shift: with width 20, anchor x 4 and tileShift 8,
			// hitBox[0] is (-4 + 10) << 8 = 1536 and hitBox[2] is 10 << 8 = 2560.
			hitBox[0] = -frameOffset[0] + (animation.defaultBounds[2] >> 1) << GameScene.tileShift;
			hitBox[1] = -frameOffset[1] + (animation.defaultBounds[3] >> 1) << GameScene.tileShift;
			hitBox[2] = animation.defaultBounds[2] >> 1 << GameScene.tileShift;
			hitBox[3] = animation.defaultBounds[3] >> 1 << GameScene.tileShift;
			if (animation.defaultRect == null) {
				clipRect[0] = 0;
				clipRect[1] = 0;
				clipRect[2] = animation.defaultBounds[2] >> 1 << GameScene.tileShift;
				clipRect[3] = animation.defaultBounds[3] >> 1 << GameScene.tileShift;
				drawRect[0] = 0;
				drawRect[1] = 0;
				drawRect[2] = animation.defaultBounds[2] >> 1 << GameScene.tileShift;
				drawRect[3] = animation.defaultBounds[3] >> 1 << GameScene.tileShift;
				// The shift distance is 2 + clipRect[2] / scrollLimit, so a quotient of 0 gives a
				// mask of 3 and a quotient of 2 gives 15.
				tileMaskX = (1 << 2 + clipRect[2] / GameScene.scrollLimit) - 1;
				tileMaskY = (1 << 2 + clipRect[3] / GameScene.scrollLimit) - 1;
				return;
			} else {
				// With a default rectangle, the clip and draw boxes centre on that rectangle
				// instead of the whole frame, offset by its corner minus the anchor.
				clipRect[0] = -frameOffset[0] + animation.defaultRect[0] + (animation.defaultRect[2] >> 1) << GameScene.tileShift;
				clipRect[1] = -frameOffset[1] + animation.defaultRect[1] + (animation.defaultRect[3] >> 1) << GameScene.tileShift;
				clipRect[2] = animation.defaultRect[2] >> 1 << GameScene.tileShift;
				clipRect[3] = animation.defaultRect[3] >> 1 << GameScene.tileShift;
				drawRect[0] = -frameOffset[0] + animation.defaultRect[0] + (animation.defaultRect[2] >> 1) << GameScene.tileShift;
				drawRect[1] = -frameOffset[1] + animation.defaultRect[1] + (animation.defaultRect[3] >> 1) << GameScene.tileShift;
				drawRect[2] = animation.defaultRect[2] >> 1 << GameScene.tileShift;
				drawRect[3] = animation.defaultRect[3] >> 1 << GameScene.tileShift;
				tileMaskX = (1 << 2 + clipRect[2] / GameScene.scrollLimit) - 1;
				tileMaskY = (1 << 2 + clipRect[3] / GameScene.scrollLimit) - 1;
				return;
			}
		} catch (Exception ex) {
			Main.showError("KGameNode.prepareRects(): ".concat(String.valueOf(ex)));
		}
	}

	/**
	 * Copies four values, so source needs at least four entries.
	 */
	public final void setClipRect(int[] source) {
		for (int idx = 0; idx < clipRect.length; idx++) {
			clipRect[idx] = source[idx];
		}
	}

	/**
	 * Adds delta to frameTime and moves to the next frame once frameTime exceeds the current
	 * animation's duration. Switching to another animation index restarts at frame 0 without
	 * advancing on that call. When flag is true the last frame holds; otherwise playback wraps to
	 * frame 0.
	 */
	public final void advanceFrame(int index, int delta, boolean flag) {
		try {
			frameTime += delta;
			if (animIndex != index) {
				animIndex = index;
				frameIndex = 0;
				frameTime = 0;
				return;
			}
			// frameDurations holds each animation's frame duration: the frame advances only once the
			// accumulated time exceeds it.
			if (animation.frameDurations[animIndex] >= frameTime) {
				return;
			}
			frameTime = 0;
			frameIndex++;
			// Example with three frames: index 2 becomes 3. When flag is false this wraps to 0;
			// when flag is true the lines below clamp it back to 2.
			if (frameIndex >= animation.frameData[animIndex].length && !flag) {
				frameIndex = 0;
			}
			if (animation.frameData[animIndex].length > frameIndex || !flag) {
				return;
			}
			frameIndex = animation.frameData[animIndex].length - 1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the current frame at screenPos moved back by the anchor, or sheet frame 1 when the
	 * sheet has no frame table; screenPos is whatever updateVisibility last computed.
	 */
	public void paint(Graphics g) {
		// Released nodes are drawn only on frames where bit 1 of Game.frameCount is clear, giving
		// a blink while they linger.
		if (animation != null && (!hasFlag(16) || (Game.frameCount & 1) == 0)) {
			if (animation.frameData != null) {
				animation.draw(g, screenPos[0] - frameOffset[0], screenPos[1] - frameOffset[1], animation.frameData[animIndex][frameIndex], false);
				return;
			} else {
				animation.draw(g, screenPos[0] - frameOffset[0], screenPos[1] - frameOffset[1], 1, false);
				return;
			}
		}
	}

	/**
	 * Fires the trigger action when attribute 5 has an action in its low byte, index shares a bit
	 * with the button mask in attribute 3, and GameScene.buttonState satisfies that mask.
	 */
	public final void useTrigger(int index) {
		int mode;
		// bit 16 set: all required buttons must be held; clear: any of them is enough
		if ((attributes[5] & 255) != 0 && (attributes[3] & index) != 0 && (((mode = (attributes[5] & 65536) != 0 ? 1 : 0) & ((attributes[3] & GameScene.buttonState) == attributes[3] ? 1 : 0)) != 0 || ((mode == 0 ? 1 : 0) & ((attributes[3] & GameScene.buttonState) != 0 ? 1 : 0)) != 0)) {
			// Actions 1 and 2 set or clear attribute 34 of this node as a Creature, 3 spawns the
			// NPCs tied to attribute 9, and 4 runs performAction; other values do nothing.
			switch (attributes[5] & 255) {
			case 1: // '\001'
				((Creature)this).attributes[34] = 1;
				return;

			case 2: // '\002'
				((Creature)this).attributes[34] = 0;
				return;

			case 3: // '\003'
				GameScene.spawnTriggerNpcs(attributes[9], true);
				break;

			case 4: // '\004'
				performAction();
				return;
			}
			return;
		} else {
			return;
		}
	}

	/**
	 * Applies the effect of contact with actor, chosen by this node's kind in attribute 0; a node
	 * without a record returns at once.
	 */
	public final void interact(GameNode actor) {
		if (attributes == null) {
			return;
		}
		// A touch trigger, meaning kind 256 in bits 8 to 15 of attribute 5 with flag 1 set, ORs
		// attribute 4 into buttonState when either node is a kind 0 creature.
		if ((type == 1 || actor.type == 1) && (type == 1 && attributes[0] == 0 || actor.type == 1 && actor.attributes[0] == 0) && (attributes[5] & 65280) == 256 && (attributes[2] & 1) != 0) {
			GameScene.buttonState |= attributes[4];
		}
		// Between two creatures, kinds 2 to 5, 9 and 10 push apart from kind 0 or 1 actors, and 12
		// and 13 act on lower kinds. Kinds 22 to 30 are pickups that only a kind 0 actor collects,
		// and any other kind returns at once.
		if (type == 1 && actor.type == 1) {
			switch (attributes[0]) {
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 9: // '\t'
			case 10: // '\n'
				if ((((Creature)actor).attributes[0] == 0 || ((Creature)actor).attributes[0] == 1) && !handled) {
					applyKnockback(this, actor, true, 0);
					return;
				}
				break;

			case 12: // '\f'
				// With attribute 34 set, kind 12 plays action 1, pushes the actor back only while
				// that animation has frames left, and sets attribute 27 to 50. Without attribute
				// 34 the actor is always pushed.
				if (actor.attributes[0] < 9) {
					if (((Creature)this).attributes[34] == 1) {
						((Creature)this).setAction(1);
						((Creature)this).advanceFrame(attributes[26], 1, true);
						if (!((Creature)this).isLastFrame()) {
							applyKnockback(actor, this, false, 0);
						}
						((Creature)this).setAttribute(27, 50);
					} else {
						applyKnockback(actor, this, false, 0);
					}
					return;
				}
				break;

			case 13: // '\r'
				if (((Creature)this).isAction(0) && actor.attributes[0] <= 9) {
					// Pushes the actor with dmg 3, which adds 600 to its x speed, emits a particle
					// at this node and deals 2 damage to kind 0 or 1 actors.
					applyKnockback(actor, this, false, 3);
					((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0] - ParticleEffect.getAnchorY(41), pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 50, -30, 80, 18, 1, 0);
					if (actor.attributes[0] <= 1) {
						actor.takeDamage(2);
						return;
					}
				}
				break;

			case 22: // '\026'
				if (actor.attributes[0] == 0) {
					// Heals the partner and the player by a seventh of their maximum, capped at
					// it: with a maximum of 70, 40 becomes 50 and 65 becomes 70. The pickup then
					// releases itself.
					GameScene.actors[GameScene.partnerSlot].attributes[16] += GameScene.actors[GameScene.partnerSlot].attributes[17] / 7;
					if (GameScene.actors[GameScene.partnerSlot].attributes[16] > GameScene.actors[GameScene.partnerSlot].attributes[17]) {
						GameScene.actors[GameScene.partnerSlot].attributes[16] = GameScene.actors[GameScene.partnerSlot].attributes[17];
					}
					GameScene.actors[GameScene.playerActor].attributes[16] += GameScene.actors[GameScene.playerActor].attributes[17] / 7;
					if (GameScene.actors[GameScene.playerActor].attributes[16] > GameScene.actors[GameScene.playerActor].attributes[17]) {
						GameScene.actors[GameScene.playerActor].attributes[16] = GameScene.actors[GameScene.playerActor].attributes[17];
					}
					release();
					return;
				}
				break;

			case 23: // '\027'
				if (actor.attributes[0] == 0) {
					// Same as kind 22 but restores half the maximum, so 20 of 70 becomes 55.
					GameScene.actors[GameScene.partnerSlot].attributes[16] += GameScene.actors[GameScene.partnerSlot].attributes[17] / 2;
					if (GameScene.actors[GameScene.partnerSlot].attributes[16] > GameScene.actors[GameScene.partnerSlot].attributes[17]) {
						GameScene.actors[GameScene.partnerSlot].attributes[16] = GameScene.actors[GameScene.partnerSlot].attributes[17];
					}
					GameScene.actors[GameScene.playerActor].attributes[16] += GameScene.actors[GameScene.playerActor].attributes[17] / 2;
					if (GameScene.actors[GameScene.playerActor].attributes[16] > GameScene.actors[GameScene.playerActor].attributes[17]) {
						GameScene.actors[GameScene.playerActor].attributes[16] = GameScene.actors[GameScene.playerActor].attributes[17];
					}
					release();
					return;
				}
				break;

			case 24: // '\030'
				if (actor.attributes[0] == 0) {
					GameScene.ammo += 500;
					// Ammo is capped at 1000 after every pickup, so 800 plus 500 gives
					// 1000.
					if (GameScene.ammo > 1000) {
						GameScene.ammo = 1000;
					}
					release();
					return;
				}
				break;

			case 25: // '\031'
				if (actor.attributes[0] == 0) {
					GameScene.ammo += 125;
					if (GameScene.ammo > 1000) {
						GameScene.ammo = 1000;
					}
					release();
					return;
				}
				break;

			case 26: // '\032'
				if (actor.attributes[0] == 0) {
					GameScene.ammo += 100;
					if (GameScene.ammo > 1000) {
						GameScene.ammo = 1000;
					}
					// Kinds 26 to 29 each add 100 ammo and unlock form (kind minus 25) in
					// Creature.stateFlags. That form is stored in the actor's attribute 28 and
					// made Creature.selectedForm.
					Creature.stateFlags[1] = true;
					actor.attributes[28] = 1;
					Creature.selectedForm = 1;
					release();
					return;
				}
				break;

			case 27: // '\033'
				if (actor.attributes[0] == 0) {
					GameScene.ammo += 100;
					if (GameScene.ammo > 1000) {
						GameScene.ammo = 1000;
					}
					Creature.stateFlags[2] = true;
					actor.attributes[28] = 2;
					Creature.selectedForm = 2;
					release();
					return;
				}
				break;

			case 28: // '\034'
				if (actor.attributes[0] == 0) {
					GameScene.ammo += 100;
					if (GameScene.ammo > 1000) {
						GameScene.ammo = 1000;
					}
					Creature.stateFlags[3] = true;
					actor.attributes[28] = 3;
					Creature.selectedForm = 3;
					release();
					return;
				}
				break;

			case 29: // '\035'
				if (actor.attributes[0] == 0) {
					GameScene.ammo += 100;
					if (GameScene.ammo > 1000) {
						GameScene.ammo = 1000;
					}
					Creature.stateFlags[4] = true;
					actor.attributes[28] = 4;
					Creature.selectedForm = 4;
					release();
					return;
				}
				break;

			case 30: // '\036'
				if (actor.attributes[0] == 0) {
					release();
					return;
				}
				break;

			default:
				return;
			}
		}
		// A kind 10 non-creature touched by a creature adds its attribute 6 to stageInWorld;
		// zeroing it makes later contacts do nothing.
		if (type == 0 && actor.type == 1) {
			switch (attributes[0]) {
			case 10: // '\n'
				if (attributes[6] > 0) {
					GameScene.stageInWorld += attributes[6];
					attributes[6] = 0;
					return;
				}
				break;
			}
			return;
		}
	}

	/**
	 * True when frameIndex is the last index of the current animation's frame list; any failure,
	 * such as a missing sheet, reads as false.
	 */
	public final boolean isLastFrame() {
		try {
			if (frameIndex != animation.frameData[animIndex].length - 1) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * With flag true, separates two nodes along x and stops both horizontally. Otherwise only
	 * target is nudged away from source, gaining speed when dmg exceeds 1.
	 */
	public static void applyKnockback(GameNode target, GameNode source, boolean flag, int dmg) {
		if (flag) {
			if (target.pos[0] > source.pos[0]) {
				// Subtraction binds tighter than >>, so the shift is an eighth of the gap minus
				// the half-width difference. A gap of 400 with half-widths 200 and 100 gives (400
				// - 100) >> 3 = 37: target moves +37 and source -37.
				int shift = target.pos[0] - source.pos[0] - (target.hitBox[2] - source.hitBox[2]) >> 3;
				target.pos[0] += shift;
				source.pos[0] -= shift;
			} else {
				int shift = source.pos[0] - target.pos[0] - (source.hitBox[2] - target.hitBox[2]) >> 3;
				source.pos[0] += shift;
				target.pos[0] -= shift;
			}
			source.velocity[0] = 0;
			target.velocity[0] = 0;
			return;
		}
		if (target.pos[0] > source.pos[0]) {
			// The nudge is a fifth of the half-width difference, away from source. dmg 3 also adds
			// 600 to the x speed, while dmg 0 or 1 adds none.
			target.pos[0] += Math.abs(source.hitBox[2] - target.hitBox[2]) / 5;
			if (dmg > 1) {
				target.velocity[0] += 200 * dmg;
			}
		} else {
			target.pos[0] -= Math.abs(source.hitBox[2] - target.hitBox[2]) / 5;
			if (dmg > 1) {
				target.velocity[0] -= 200 * dmg;
			}
		}
	}

	/**
	 * Takes the node out of play: sets flag 16, frees its npcTable slot, fires a release trigger
	 * (kind 512) and lets the scene and any creature path react. It then resets motion and drops
	 * the record and sheet.
	 */
	public final void release() {
		setFlag(16);
		// These reads of attributes have to come before the record is set to null further down.
		if (attributes[10] != -1) {
			GameScene.npcTable[attributes[10]] = 0;
		}
		if ((attributes[5] & 65280) == 512) {
			GameScene.buttonState |= attributes[4];
		}
		if (type == 1) {
			GameScene.markEnemies();
			if (((Creature)this).path != null) {
				((Creature)this).path.onRelease();
			}
		}
		frameIndex = 0;
		frameTime = 0;
		velocity[0] = 0;
		velocity[1] = 0;
		handled = false;
		attributes = null;
		pos[0] = 0;
		pos[1] = 0;
		releaseData();
		System.gc();
	}

	/**
	 * Runs the outcome a creature's kind calls for. Returns false only when flag 16 is set; any
	 * other non-creature returns true and does nothing.
	 */
	public final boolean performAction() {
		if (hasFlag(16)) {
			return false;
		}
		if (type != 1) {
			return true;
		}
		switch (attributes[0]) {
		// These kinds are released on the spot.
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 17: // '\021'
			release();
			return true;

		// Kinds 0 and 1 only switch to action 11 or 8 and advance one step, without releasing.
		case 0: // '\0'
			((Creature)this).setAction(11);
			advanceFrame(((Creature)this).attributes[26], 1, true);
			return true;

		case 1: // '\001'
			((Creature)this).setAction(8);
			advanceFrame(((Creature)this).attributes[26], 1, true);
			return true;

		case 2: // '\002'
			// Kinds 2 to 7 and 9 first switch to a set action. Once it shows its last frame and
			// attribute 27 is at least 15, they drop an item and release; until then each call
			// just returns true.
			if (((Creature)this).attributes[26] != 3) {
				((Creature)this).setAction(3);
				advanceFrame(((Creature)this).attributes[26], 1, true);
			}
			if (((Creature)this).attributes[26] == 3 && isLastFrame() && ((Creature)this).attributes[27] >= 15) {
				// Main.random.nextInt() may be negative and % keeps the sign, so roll lies in -9
				// to 9. A positive attribute 6 picks the drop as that value plus 21. Otherwise
				// roll 6 to 9 drops 22, 1 to 5 drops 25, and 0 or below drops nothing.
				int roll = Main.random.nextInt() % 10;
				if (Creature.burstCount > 0) {
					Creature.burstCount--;
				}
				if (attributes[6] > 0) {
					GameScene.spawnActor(pos[0], pos[1], attributes[6] + 21);
				} else if (roll > 0) {
					if (roll > 5) {
						GameScene.spawnActor(pos[0], pos[1], 22);
					} else {
						GameScene.spawnActor(pos[0], pos[1], 25);
					}
				}
				release();
			}
			return true;

		case 3: // '\003'
			if (((Creature)this).attributes[26] != 4) {
				((Creature)this).setAction(4);
				advanceFrame(((Creature)this).attributes[26], 1, true);
			}
			if (((Creature)this).attributes[26] == 4 && isLastFrame() && ((Creature)this).attributes[27] >= 15) {
				int roll = Main.random.nextInt() % 10;
				if (attributes[6] > 0) {
					GameScene.spawnActor(pos[0], pos[1], attributes[6] + 21);
				} else if (roll > 0) {
					if (roll > 4) {
						GameScene.spawnActor(pos[0], pos[1], 22);
					} else {
						GameScene.spawnActor(pos[0], pos[1], 25);
					}
				}
				release();
			}
			return true;

		case 4: // '\004'
			if (((Creature)this).attributes[26] != 4) {
				((Creature)this).setAction(4);
				advanceFrame(((Creature)this).attributes[26], 1, true);
			}
			if (((Creature)this).attributes[26] == 4 && isLastFrame() && ((Creature)this).attributes[27] >= 15) {
				int roll = Main.random.nextInt() % 10;
				if (attributes[6] > 0) {
					GameScene.spawnActor(pos[0], pos[1], attributes[6] + 21);
				} else if (roll > 0) {
					if (roll > 4) {
						GameScene.spawnActor(pos[0], pos[1], 22);
					} else {
						GameScene.spawnActor(pos[0], pos[1], 25);
					}
				}
				release();
			}
			return true;

		case 5: // '\005'
			if (((Creature)this).attributes[26] != 6) {
				((Creature)this).setAction(6);
				advanceFrame(((Creature)this).attributes[26], 1, true);
			}
			if (((Creature)this).attributes[26] == 6 && isLastFrame() && ((Creature)this).attributes[27] >= 15) {
				int roll = Main.random.nextInt() % 10;
				if (attributes[6] > 0) {
					GameScene.spawnActor(pos[0], pos[1], attributes[6] + 21);
				} else if (roll > -3) {
					if (roll > 4) {
						GameScene.spawnActor(pos[0], pos[1], 22);
					} else {
						GameScene.spawnActor(pos[0], pos[1], 25);
					}
				}
				release();
			}
			return true;

		case 6: // '\006'
			if (((Creature)this).attributes[26] != 3) {
				((Creature)this).setAction(3);
				advanceFrame(((Creature)this).attributes[26], 1, true);
			}
			if (((Creature)this).attributes[26] == 3 && isLastFrame() && ((Creature)this).attributes[27] >= 15) {
				// Kinds 6 and 7 always drop one of the two items and ignore attribute 6.
				if (Main.random.nextInt() % 10 > 4) {
					GameScene.spawnActor(pos[0], pos[1], 22);
				} else {
					GameScene.spawnActor(pos[0], pos[1], 25);
				}
				release();
			}
			return true;

		case 7: // '\007'
			if (((Creature)this).attributes[26] != 2) {
				((Creature)this).setAction(2);
				advanceFrame(((Creature)this).attributes[26], 1, true);
			}
			if (((Creature)this).attributes[26] == 2 && isLastFrame() && ((Creature)this).attributes[27] >= 15) {
				if (Main.random.nextInt() % 10 > 2) {
					GameScene.spawnActor(pos[0], pos[1], 22);
				} else {
					GameScene.spawnActor(pos[0], pos[1], 25);
				}
				release();
			}
			return true;

		// Kind 8 emits a burst from the effect node and releases at once, without a drop.
		case 8: // '\b'
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0] + (ParticleEffect.getAnchorX(37) >> 1), pos[1] - ParticleEffect.getAnchorY(37), 0, 0, 10, 16, 2, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 50, -30, 60, 18, 1, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 35, -15, 60, 18, 3, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 50, -30, 60, 18, 1, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 35, -15, 60, 18, 3, 0);
			release();
			return true;

		case 9: // '\t'
			if (((Creature)this).attributes[26] != 8) {
				((Creature)this).setAction(8);
				advanceFrame(((Creature)this).attributes[26], 1, true);
			}
			if (((Creature)this).attributes[26] == 8 && isLastFrame() && ((Creature)this).attributes[27] >= 15) {
				int roll = Main.random.nextInt() % 10;
				if (attributes[6] > 0) {
					GameScene.spawnActor(pos[0], pos[1], attributes[6] + 21);
				} else if (roll > -2) {
					if (roll > 4) {
						GameScene.spawnActor(pos[0], pos[1], 22);
					} else {
						GameScene.spawnActor(pos[0], pos[1], 25);
					}
				}
				release();
			}
			return true;

		case 10: // '\n'
			// Kind 10 falls through to the release after the switch.
			break;

		case 21: // '\025'
			((Creature)this).setAction(1);
			((Creature)this).advanceFrame(((Creature)this).attributes[26], 1, true);
			// Kind 21 is released once animation 1 shows its last frame.
			if (((Creature)this).attributes[26] == 1 && isLastFrame()) {
				release();
			}
			return true;

		case 16: // '\020'
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), 0, 0, 10, 17, 2, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 50, -30, 60, 18, 1, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 35, -15, 70, 18, 3, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 50, -30, 80, 18, 1, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1] - ParticleEffect.getAnchorY(41), Main.random.nextInt() % 35, -15, 55, 18, 3, 0);
			if (!Game.isSoundPlaying(false, 5)) {
				Game.playSound(5, false, false);
			}
			release();
			return true;

		case 20: // '\024'
		{
			// Kind 20 emits four particles only when attribute 34 is 1 and drops as kind 5 does.
			// It then crumbles the block of map cells around pos and releases, setting sortPending
			// and needRedraw afterwards.
			int roll = Main.random.nextInt() % 10;
			for (int idx = 0; idx < 4; idx++) {
				if (attributes[34] == 1) {
					((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 20, 1, 0, GameScene.playerActor);
				}
			}

			if (attributes[6] > 0) {
				GameScene.spawnActor(pos[0], pos[1], attributes[6] + 21);
			} else if (roll > -3) {
				if (roll > 4) {
					GameScene.spawnActor(pos[0], pos[1], 22);
				} else {
					GameScene.spawnActor(pos[0], pos[1], 25);
				}
			}
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0] + (ParticleEffect.getAnchorX(37) >> 1), pos[1] - ParticleEffect.getAnchorY(37), 0, 0, 10, 16, 2, 0);
			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0] + (ParticleEffect.getAnchorY(37) >> 1), pos[1] - ParticleEffect.getAnchorY(37), 0, 0, 10, 16, 0, 0);
			// pixelCellShift turns world position into a map cell; with a shift of 8, 2600 gives
			// cell 10.
			int cellX = pos[0] >> GameScene.pixelCellShift;
			int cellY = pos[1] >> GameScene.pixelCellShift;
			int[][] changes = {
				{
					0, 1
				}, {
					0, -1
				}, {
					1, 0
				}, {
					-1, 0
				}, {
					1, 1
				}, {
					-1, 1
				}, {
					1, -1
				}, {
					-1, -1
				}, {
					0, 0
				}
			};
			// The bounds test covers the centre cell; the offsets in changes then reach it and the
			// eight cells around it.
			if (cellX >= 0 && cellX < GameScene.mapWidth && cellY >= 0 && cellY < GameScene.mapHeight) {
				for (int idx = 0; idx < changes.length; idx++) {
					GameScene.crumbleTile(cellX + changes[idx][0], cellY + changes[idx][1]);
				}

			}
			if (!Game.isSoundPlaying(false, 5)) {
				Game.playSound(5, false, false);
			}
			release();
			GameScene.sortPending = true;
			GameScene.needRedraw = true;
			return true;
		}

		// Kind 18 crumbles like kind 20, always emits four particles, drops nothing and sets only
		// needRedraw.
		case 18: // '\022'
		{
			for (int idx = 0; idx < 4; idx++) {
				((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0], pos[1], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 20, 1, 0, GameScene.playerActor);
			}

			((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(pos[0] + (ParticleEffect.getAnchorY(37) >> 1), pos[1] - ParticleEffect.getAnchorY(37), 0, 0, 10, 16, 0, 0);
			int cellX = pos[0] >> GameScene.pixelCellShift;
			int cellY = pos[1] >> GameScene.pixelCellShift;
			int[][] changes = {
				{
					0, 1
				}, {
					0, -1
				}, {
					1, 0
				}, {
					-1, 0
				}, {
					1, 1
				}, {
					-1, 1
				}, {
					1, -1
				}, {
					-1, -1
				}, {
					0, 0
				}
			};
			if (cellX >= 0 && cellX < GameScene.mapWidth && cellY >= 0 && cellY < GameScene.mapHeight) {
				for (int idx = 0; idx < changes.length; idx++) {
					GameScene.crumbleTile(cellX + changes[idx][0], cellY + changes[idx][1]);
				}

			}
			if (!Game.isSoundPlaying(false, 5)) {
				Game.playSound(5, false, false);
			}
			release();
			GameScene.needRedraw = true;
			return true;
		}

		case 19: // '\023'
		{
			// Kind 19 drops as kind 5 does, starts sound 5 when it is not already playing, and
			// releases.
			int roll = Main.random.nextInt() % 10;
			if (attributes[6] > 0) {
				GameScene.spawnActor(pos[0], pos[1], attributes[6] + 21);
			} else if (roll > -3) {
				if (roll > 4) {
					GameScene.spawnActor(pos[0], pos[1], 22);
				} else {
					GameScene.spawnActor(pos[0], pos[1], 25);
				}
			}
			if (!Game.isSoundPlaying(false, 5)) {
				Game.playSound(5, false, false);
			}
			release();
			return true;
		}

		default:
			return true;
		}
		release();
		return true;
	}

	/**
	 * Subtracts damage from health in attribute 16, ignored unless bit 8 of attribute 1 is set and
	 * flag 16 is clear. Health floors at 0 and performAction runs there, so 3 health and 5 damage
	 * leave 0 and trigger it.
	 */
	public final void takeDamage(int damage) {
		if ((attributes[1] & 8) == 0 || hasFlag(16)) {
			return;
		}
		// Creatures of kind above 1, other than 6, 7 and 28, set showHealth and attribute 35 to
		// 10. A resting one also gets a random x speed in -69 to 69.
		if (type == 1 && attributes[0] > 1 && attributes[0] != 7 && attributes[0] != 6 && attributes[0] != 28) {
			((Creature)this).showHealth = true;
			((Creature)this).attributes[35] = 10;
			if (velocity[0] == 0 && velocity[1] == 0 && attributes[26] == 0) {
				velocity[0] = Main.random.nextInt() % 70;
			}
		}
		attributes[16] -= damage;
		if (attributes[16] <= 0) {
			attributes[16] = 0;
			performAction();
		}
	}

	/**
	 * An activation trigger (kind 768 with flag 1) ORs attribute 4 into buttonState, and creature
	 * kinds 14 and 15 set attribute 34 to 1. The result is always false.
	 */
	public final boolean activate() {
		if ((attributes[5] & 65280) == 768 && (attributes[2] & 1) != 0) {
			GameScene.buttonState |= attributes[4];
		}
		if (type == 1) {
			switch (attributes[0]) {
			case 14: // '\016'
				((Creature)this).attributes[34] = 1;
				return false;

			case 15: // '\017'
				((Creature)this).attributes[34] = 1;
				break;
			}
		}
		return false;
	}

	/**
	 * Drops the node without the release steps: the npcTable entry keeps only its low bit instead
	 * of being zeroed, and no flag, trigger or collection call is involved.
	 */
	public final void kill() {
		if (attributes[10] != -1 && GameScene.npcTable != null) {
			GameScene.npcTable[attributes[10]] &= 1;
		}
		attributes = null;
		animation = null;
	}
}
