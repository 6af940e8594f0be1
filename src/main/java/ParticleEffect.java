/*
 * Simulates and draws a pool of short-lived sprite particles kept in one flat int array, each tied
 * to a seven-int row of a type table that gives sprite, frame ticks, gravity, damping, bounce,
 * damage and flag bits. loadAnimation picks the table and sprite sheet, setCapacity sizes the pool
 * and prepareRects sets the box margins; tick and paint then run every frame. tick moves, animates
 * and ages each live particle, bounces it off blocked tiles, tests it against actors, stores its
 * screen position and fits hitBox around all of them. emit places particles in free slots in turn,
 * and tile hits, expiry and actor hits can remove a particle and emit follow-up particles,
 * sometimes into another effect. The four anchor statics are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect extends GameNode
{
  private int particleCount;
  /**
   * Total ints in the pool, particleCount * 10; spawn wraps its slot search here.
   */
  private int slotCount;
  // Each particle takes 10 ints: life, type offset | owner << 16, x, y, velocity x, velocity y,
  // frame | frame ticks << 8, screen x, screen y (-6581 until first placed), start delay.
  public int[] particles;
  public int[] typeTable = null;
  /**
   * Offset (a multiple of 10) where spawn starts its next search, set just past the last slot it
   * filled so successive emits go round-robin.
   */
  private int nextSlot;
  /**
   * Set by spawn whenever it places nothing; while set, spawn returns at once. tick clears it on
   * seeing any dead slot, so spawning resumes the next frame.
   */
  private boolean exhausted;
  /**
   * Half the sheet's default width and height in world units; tick pads the particle bounding box
   * with entries 2 and 3.
   */
  private int[] margins = new int[4];
  /**
   * One table per effect index, each a run of seven-int rows; a particle of kind k uses the row
   * starting at k * 7. Within a row: 0 sprite, 1 frame ticks, 2 gravity, 3 damping /256, 4 bounce
   * /256, 5 damage, 6 flags.
   */
  public static int[][] typeTables = { { 0, 2, -2, 160, 0, 0, 3328, 1, 0, 7, 240, 240, 30, 32512, 2, 2, 0, 255, 254, 2, 32512, 3, 2, -2, 160, 0, 0, 3328, 4, 1, 0, 240, 240, 10, 7424, 5, 1, 0, 208, 254, 0, 7424, 6, 1, 20, 240, 254, 0, 7936, 7, 1, 7, 240, 240, 0, 32512, 8, 1, 13, 208, 254, 0, 7936, 9, 2, 13, 208, 254, 0, 7936, 10, 2, 2, 208, 254, 0, 7936, 11, 2, 13, 208, 254, 0, 7936, 12, 1, 7, 245, 240, 60, 32512, 13, 1, 0, 255, 254, 6, 32512, 2, 1, 0, 255, 254, 50, 32512, 14, 1, 0, 255, 0, 8, 98048, 15, 1, 0, 255, 254, 0, 3840, 16, 1, 0, 255, 254, 0, 3840, 17, 1, 4, 240, 240, 0, 7936, 2, 2, 0, 255, 254, 5, 32512, 12, 1, 7, 245, 240, 40, 32512 } };
  /**
   * Static, so every effect sees the same anchors; getAnchorX and getAnchorY read them, and
   * triggerEffect uses the second pair to lift a follow-up particle.
   */
  public static int anchorXFirst = 0;
  public static int anchorYFirst = 0;
  public static int anchorXSecond = 0;
  public static int anchorYSecond = 0;

  /**
   * onCollide acts only on nodes of type 1, so an effect in the actor list is never hit by
   * particles.
   */
  public ParticleEffect()
  {
    this.type = 2;
  }

  /**
   * Replaces the whole pool, so every existing particle is dropped; nextSlot is kept, and spawn
   * wraps it to 0 if it is now past the end.
   */
  public final void setCapacity(int count)
  {
    this.particleCount = count;
    this.slotCount = (count * 10);
    this.particles = new int[this.slotCount];
    if (this.animation != null) {
      // Anchors are set again on every resize; tick fills them only while anchorXFirst is
      // still 0, and uses tileShift rather than pixelCellShift.
      anchorXFirst = this.animation.getFrameWidth(37) << GameScene.pixelCellShift;
      anchorYFirst = this.animation.getFrameHeight(37) << GameScene.pixelCellShift;
      anchorXSecond = this.animation.getFrameWidth(41) << GameScene.pixelCellShift;
      anchorYSecond = this.animation.getFrameHeight(41) << GameScene.pixelCellShift;
    }
  }

  public final void releaseData()
  {
    this.particles = null;
    super.releaseData();
  }

  /**
   * Returns until loadAnimation has set attributes, and expects setCapacity to have made the pool.
   */
  public final void tick()
  {
    if (this.attributes == null)
      return;
    if ((this.animation != null) && (anchorXFirst == 0))
    {
      anchorXFirst = this.animation.getFrameWidth(37) << GameScene.tileShift;
      anchorYFirst = this.animation.getFrameHeight(37) << GameScene.tileShift;
      anchorXSecond = this.animation.getFrameWidth(41) << GameScene.tileShift;
      anchorYSecond = this.animation.getFrameHeight(41) << GameScene.tileShift;
    }
    int minX = 0;
    int maxX = 0;
    int minY = 0;
    int maxY = 0;
    // The bounding box starts at the first particle that gets a position this tick; with none,
    // tick ends with a box centred on 0 whose half-size is the margin.
    boolean first = true;
    int offset = 0;
    for (int index = 0; index < this.particleCount; index++)
    {
      if (this.particles[(offset + 0)] > 0)
      {
        // Low 16 bits hold kind * 7, the start of the particle's row in typeTable; the high bits
        // hold the owner slot.
        int typeBase = this.particles[(offset + 1)] & 0xFFFF;
        int flags = this.typeTable[(typeBase + 6)];
        int sprite = this.typeTable[(typeBase + 0)];
        // While the start delay counts down the particle neither moves nor animates, and paint
        // skips it because the delay is not yet 0.
        if (this.particles[(offset + 9)] > 0)
        {
          this.particles[(offset + 9)]--;
        }
        else
        {
          if (this.animation != null)
          {
            int ticks = (this.particles[(offset + 6)] & 0xFF00) >> 8;
            int frame = this.particles[(offset + 6)] & 0xFF;
            // The tick counter is reloaded from the row and the frame advances only when it
            // reaches 0, so a row value of 2 shows each frame for 3 ticks (2, 1, 0).
            if (ticks == 0)
            {
              ticks = this.typeTable[(typeBase + 1)];
              frame++;
              // Past the last frame, flag 0x200 loops to frame 0 and flag 0x100 holds the last
              // frame; with neither, the index keeps rising and paint draws frame 0 for it.
              if ((this.animation.frameData != null) && (frame >= this.animation.frameData[sprite].length))
                if ((flags & 0x200) == 0)
                {
                  if ((flags & 0x100) != 0)
                    frame--;
                }
                else
                  frame = 0;
            }
            else
            {
              ticks--;
            }
            this.particles[(offset + 6)] = ((ticks & 0xFF) << 8 | frame & 0xFF);
          }
          int prevX;
          int prevY;
          // On a particle's first active tick its screen y still holds the marker from spawn, so
          // physics is skipped and prevX is put one cell behind its direction of travel; the cell
          // then counts as changed and a particle spawned inside a blocked tile can bounce at
          // once.
          if (this.particles[(offset + 8)] != -6581)
          {
            // Flag 0x400 adds the row's gravity to the vertical velocity every tick.
            if ((flags & 0x400) != 0)
            {
              this.particles[(offset + 5)] += this.typeTable[(typeBase + 2)];
            }
            if ((flags & 0x800) != 0)
            {
              // Flag 0x800 scales both velocities by row value / 256; a horizontal velocity of 100
              // with 240 becomes 100 * 240 >> 8 = 93, and the negative branch gives -93 for -100
              // so it rounds toward zero.
              this.particles[(offset + 4)] = (this.particles[(offset + 4)] > 0 ? this.particles[(offset + 4)] * this.typeTable[(typeBase + 3)] >> 8 : -(-this.particles[(offset + 4)] * this.typeTable[(typeBase + 3)] >> 8));
              this.particles[(offset + 5)] = this.particles[(offset + 5)] * this.typeTable[(typeBase + 3)] >> 8;
            }
            // Only types with flag 0x100 age; others live until a hit removes them. The position
            // update below still runs on the tick a particle expires.
            if ((flags & 0x100) != 0)
            {
              this.particles[(offset + 0)]--;
              if (this.particles[(offset + 0)] == 0)
                expire(offset);
            }
            // Positions are fixed point with 8 fraction bits, so >> pixelCellShift gives the cell used
            // for collision checks.
            prevX = this.particles[(offset + 2)] >> GameScene.pixelCellShift;
            prevY = this.particles[(offset + 3)] >> GameScene.pixelCellShift;
            this.particles[(offset + 2)] += this.particles[(offset + 4)];
            this.particles[(offset + 3)] += this.particles[(offset + 5)];
          }
          else
          {
            prevX = (this.particles[(offset + 2)] >> GameScene.pixelCellShift) + (this.particles[(offset + 4)] > 0 ? -1 : 1);
            prevY = this.particles[(offset + 3)] >> GameScene.pixelCellShift;
          }
          int x = this.particles[(offset + 2)];
          int y = this.particles[(offset + 3)];
          int cellX = x >> GameScene.pixelCellShift;
          int cellY = y >> GameScene.pixelCellShift;
          // Tile collision needs flag 0x1000 and is checked only when the particle has entered a
          // new cell; flag 0x10000 further limits it to tiles of solidTileId.
          if (((flags & 0x1000) != 0) && ((prevY != cellY) || (prevX != cellX)) && (GameScene.isBlocked(cellX, cellY, x, y)) && (((flags & 0x10000) == 0) || (GameScene.tileTypeAt(cellX, cellY) == GameScene.solidTileId)))
          {
            int bounce = this.typeTable[(typeBase + 4)];
            boolean landed = false;
            // Moving down into a blocked cell: y snaps to the last unit of the cell above and
            // vertical velocity reverses, scaled by bounce / 256, so 64 with bounce 240 becomes
            // -(64 * 240 >> 8) = -60.
            if (prevY < cellY)
            {
              y = (cellY << GameScene.pixelCellShift) - 1;
              this.particles[(offset + 3)] = y;
              this.particles[(offset + 5)] = -(this.particles[(offset + 5)] * bounce >> 8);
              cellY--;
              landed = true;
            }
            // Horizontal handling runs only if the x cell changed and the particle did not move
            // up; after a landing it runs only if the cell above is also blocked.
            if ((prevX - cellX != 0) && (prevY <= cellY) && ((!landed) || (GameScene.isBlocked(cellX, cellY, x, y))))
            {
              // When neither the cell above nor the cell below is blocked, the move counts as not
              // horizontal, so no sideways bounce happens.
              if ((!GameScene.isBlocked(cellX, cellY + 1, x, y)) && (!GameScene.isBlocked(cellX, cellY - 1, x, y)))
                prevX = cellX;
              if (prevX < cellX)
              {
                // Moving right: x snaps to the last unit before the blocked cell. Moving left: x
                // snaps to the first unit of the cell after it.
                x = (cellX << GameScene.pixelCellShift) - 1;
                this.particles[(offset + 2)] = x;
                this.particles[(offset + 4)] = -this.particles[(offset + 4)] * bounce >> 8;
              }
              else if (prevX > cellX)
              {
                x = cellX + 1 << GameScene.pixelCellShift;
                this.particles[(offset + 2)] = x;
                this.particles[(offset + 4)] = -(this.particles[(offset + 4)] * bounce >> 8);
              }
            }
            // Runs for every tile hit; kinds it does not handle just keep the bounce.
            triggerEffect(offset);
          }
          if ((flags & 0x2000) != 0)
          {
            int owner = this.particles[(offset + 1)] >> 16;
            // Coarse filter: an actor is tested only if its tileX and tileY each share a bit with
            // a two-bit mask shifted by the particle's coarse position.
            int maskX = 3 << (this.particles[(offset + 2)] >> 8 >> GameScene.scrollLimit);
            int maskY = 3 << (this.particles[(offset + 3)] >> 8 >> GameScene.scrollLimit);
            int slot = GameScene.enemySlotStart;
            // Scans 30 actor slots from enemySlotStart, skipping the owner slot; an owner of -1
            // matches no slot.
            for (int n = 0; n < 30; n++)
            {
              GameNode node;
              if ((slot != owner) && (GameScene.actors[slot] != null))
              {
                node = GameScene.actors[slot];
                if ((node.getAttribute(2) & 0x1) != 0)
                  if ((node.getAttribute(1) & 0x1) != 0)
                    if ((node.tileX & maskX) != 0)
                      if ((node.tileY & maskY) != 0)
                      {
                        // Counters only; pairTestCount counts tests that passed the coarse filter,
                        // collisionCount counts actual hits.
                        GameScene.pairTestCount += 1;
                        if (TextRenderer.collidesWith(this.particles[(offset + 2)], this.particles[(offset + 3)], node))
                        {
                          GameScene.collisionCount += 1;
                          onCollide(offset, GameScene.actors[slot]);
                        }
                      }
              }
              slot++;
            }
          }
          // Particle x and y are relative to the effect's pos, so the bounding box and screen
          // position use world coordinates.
          int worldX = x + this.pos[0];
          int worldY = y + this.pos[1];
          if (first)
          {
            maxX = worldX;
            minX = worldX;
            maxY = worldY;
            minY = worldY;
            first = false;
          }
          else
          {
            if (worldX < minX)
              minX = worldX;
            else if (worldX > maxX)
              maxX = worldX;
            if (worldY < minY)
              minY = worldY;
            else if (worldY > maxY)
              maxY = worldY;
          }
          // Screen position is the world position reduced by tileShift, minus the view offset and
          // the sprite's anchor; writing it replaces the first-tick marker, so physics runs from
          // the next tick.
          this.particles[(offset + 7)] = ((worldX >> GameScene.tileShift) - GameScene.viewOffset[0] - this.animation.anchors[sprite][0]);
          this.particles[(offset + 8)] = ((worldY >> GameScene.tileShift) - GameScene.viewOffset[1] - this.animation.anchors[sprite][1]);
        }
      }
      else
      {
        this.exhausted = false;
      }
      offset += 10;
    }
    // Boxes are stored as centre plus half-size: minX 100, maxX 300 and margin 20 give left 80,
    // right 320, half-width 120, centre 200.
    int left = minX - this.margins[2];
    int top = minY - this.margins[3];
    int right = maxX + this.margins[2];
    int bottom = maxY + this.margins[3];
    this.hitBox[2] = (right - left >> 1);
    this.hitBox[3] = (bottom - top >> 1);
    this.hitBox[0] = (left + this.hitBox[2]);
    this.hitBox[1] = (top + this.hitBox[3]);
  }

  public final void emit(int x, int y, int velocityX, int velocityY, int life, int kind, int delay, int owner)
  {
    // Packs kind * 7 into the low 16 bits and owner above; an owner of -1 survives because >> 16
    // is signed. Kind 5, owner 3 gives 35 | 196608 = 196643.
    spawn(x, y, velocityX, velocityY, life, kind * 7 | owner << 16, delay);
  }

  private void spawn(int x, int y, int velocityX, int velocityY, int life, int typeBits, int delay)
  {
    if (this.exhausted)
      return;
    if (life > 0)
    {
      int slot = this.nextSlot;
      // Searches at most particleCount slots from nextSlot, wrapping once, and takes the first
      // slot with life 0 or less; a pool of 0 finds none.
      for (int n = 0; n < this.particleCount; n++)
      {
        if (slot >= this.slotCount)
          slot = 0;
        if (this.particles[(slot + 0)] <= 0)
        {
          this.particles[(slot + 9)] = delay;
          this.particles[(slot + 2)] = x;
          this.particles[(slot + 3)] = y;
          this.particles[(slot + 4)] = velocityX;
          this.particles[(slot + 5)] = velocityY;
          this.particles[(slot + 1)] = typeBits;
          // Marks the slot as not yet placed; tick skips the first physics step and paint skips
          // drawing until tick stores a real screen position.
          this.particles[(slot + 8)] = -6581;
          // Loads the row's frame ticks into bits 8 to 15 with frame 0.
          this.particles[(slot + 6)] = this.typeTable[((typeBits & 0xFFFF) + 1)] << 8;
          this.particles[(slot + 0)] = life;
          this.nextSlot = (slot + 10);
          return;
        }
        slot += 10;
      }
    }
    this.exhausted = true;
  }

  private void triggerEffect(int offset)
  {
    // Kinds 0 and 1 keep bouncing, as does any kind not listed.
    switch ((this.particles[(offset + 1)] & 0xFFFF) / 7)
    {
    case 0:
    case 1:
      return;
    case 2:
    case 13:
    case 19:
      // Kinds 2, 13, 15 and 19 end on a tile hit and leave a kind 5 spark if moving right, or kind
      // 4 otherwise, with owner -1.
      this.particles[(offset + 0)] = 0;
      emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      break;
    case 15:
      this.particles[(offset + 0)] = 0;
      emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      break;
    // Kind 12 bursts into two kind 1 particles with random velocities from -179 to 179, owned by
    // the player. It also emits a kind 16 particle into the effect at effectSlot, raised by the
    // second anchor's height, and starts sound 5 unless it is already playing.
    case 12:
      this.particles[(offset + 0)] = 0;
      for (int i = 0; i < 2; i++)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 20, 1, 0, GameScene.playerActor);
      ((ParticleEffect)GameScene.actors[GameScene.effectSlot]).emit(this.particles[(offset + 2)], this.particles[(offset + 3)] - getAnchorY(41), 0, 0, 10, 16, 0, 0);
      if (!Game.isSoundPlaying(false, 5))
        Game.playSound(5, false, false);
    }
  }

  private void expire(int offset)
  {
    // Called after life reaches 0, so the slot is already free; only kinds 12 and 20 add anything.
    int owner = this.particles[(offset + 1)] >> 16;
    switch ((this.particles[(offset + 1)] & 0xFFFF) / 7)
    {
    // Same two-particle burst and sound as a tile hit; kind 12 keeps its owner, kind 20 gives
    // owner 0.
    case 12:
      this.particles[(offset + 0)] = 0;
      for (int i = 0; i < 2; i++)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 20, 1, 0, owner);
      if (Game.isSoundPlaying(false, 5))
        break;
      Game.playSound(5, false, false);
      break;
    case 20:
      this.particles[(offset + 0)] = 0;
      for (int i = 0; i < 2; i++)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 20, 1, 0, 0);
      if (Game.isSoundPlaying(false, 5))
        break;
      Game.playSound(5, false, false);
    }
  }

  private void onCollide(int offset, GameNode node)
  {
    int typeBase = this.particles[(offset + 1)] & 0xFFFF;
    int owner = this.particles[(offset + 1)] >> 16;
    int kind = (this.particles[(offset + 1)] & 0xFFFF) / 7;
    // Needs flag 0x4000 in the particle's row and a node of type 1. The switch is on the target's
    // attributes[0]; damage always comes from the row's damage value.
    if (((this.typeTable[(typeBase + 6)] & 0x4000) == 0) || (node.type != 1))
    {
      return;
    }
    switch (((Creature)node).attributes[0])
    {
    // In action 2 the target takes damage (twice from kind 12) and the particle ends. Otherwise
    // only kinds 12, 1 and 14 deal damage and the particle stays, so it can hit again on a later
    // tick while still overlapping.
    case 4:
      if (((Creature)node).isAction(2))
      {
        node.takeDamage(this.typeTable[(typeBase + 5)]);
        this.particles[(offset + 0)] = 0;
        if (kind == 12)
        {
          node.takeDamage(this.typeTable[(typeBase + 5)]);
          emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
        }
        else
        {
          emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
        }
      }
      else if (kind == 12)
      {
        node.takeDamage(this.typeTable[(typeBase + 5)]);
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
      }
      else
      {
        if ((kind == 1) || (kind == 14))
          node.takeDamage(this.typeTable[(typeBase + 5)]);
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      }
      return;
    // Ignores particles owned by the player or partner. After damage, unless in action 6, the
    // target reacts by the vertical gap between itself and the particle: over 187 in pixel units
    // it takes action 1, otherwise, if on the ground, it jumps with -74 and takes action 3.
    case 1:
      if ((GameScene.playerActor == owner) || (GameScene.partnerSlot == owner))
        return;
      node.takeDamage(this.typeTable[(typeBase + 5)]);
      this.particles[(offset + 0)] = 0;
      if (kind == 12)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
      else
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      if (((Creature)node).isAction(6))
        return;
      int distance = TextRenderer.distance(node.pos[0], node.pos[1], node.pos[0], this.particles[(offset + 3)]);
      if (distance > 187 << GameScene.tileShift)
      {
        ((Creature)node).setAction(1);
        ((Creature)node).attributes[27] = 0;
        ((Creature)node).alerted = true;
        ((Creature)node).advanceFrame(((Creature)node).attributes[26], 1, true);
      }
      else if (((Creature)node).onGround)
      {
        node.velocity[1] = -74;
        ((Creature)node).setAction(3);
        ((Creature)node).alerted = true;
        ((Creature)node).advanceFrame(((Creature)node).attributes[26], 1, true);
      }
      return;
    // Same as the previous target type but with no reaction.
    case 0:
      if ((GameScene.playerActor == owner) || (GameScene.partnerSlot == owner))
        return;
      node.takeDamage(this.typeTable[(typeBase + 5)]);
      this.particles[(offset + 0)] = 0;
      if (kind == 12)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
      else
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      return;
    // Only particles of the player or partner hurt it, and only while it is not handled. Unless
    // attributes[26] is 6, a positive random draw (about even odds) picks the far or near reaction
    // with a 375 threshold; otherwise it takes action 4 or 7 with even odds.
    case 5:
      if (((GameScene.playerActor != owner) && (GameScene.partnerSlot != owner)) || (node.handled))
        return;
      node.takeDamage(this.typeTable[(typeBase + 5)]);
      this.particles[(offset + 0)] = 0;
      if (kind == 12)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
      else
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      if (node.attributes[26] != 6)
      {
        int knockDistance = TextRenderer.distance(node.pos[0], node.pos[1], node.pos[0], this.particles[(offset + 3)]);
        if (Main.random.nextInt() > 0)
        {
          if (knockDistance > 375 << GameScene.tileShift)
          {
            if (((Creature)node).attributes == null)
              return;
            ((Creature)node).setAction(1);
            ((Creature)node).attributes[27] = 0;
            ((Creature)node).alerted = true;
            ((Creature)node).advanceFrame(((Creature)node).attributes[26], 1, true);
          }
          else
          {
            if ((((Creature)node).attributes == null) || (!((Creature)node).onGround))
              return;
            node.velocity[1] = -74;
            ((Creature)node).setAction(3);
            ((Creature)node).alerted = true;
            ((Creature)node).advanceFrame(((Creature)node).attributes[26], 1, true);
          }
        }
        else if (Main.random.nextInt() > 0)
        {
          ((Creature)node).setAction(4);
        }
        else
        {
          ((Creature)node).setAction(7);
        }
      }
      return;
    case 2:
    case 3:
    case 6:
    case 7:
    case 9:
    case 10:
      // Player or partner particles only; after damage, attributes[34] is set to 1.
      if ((GameScene.playerActor != owner) && (GameScene.partnerSlot != owner))
        return;
      if (node.handled)
        return;
      node.takeDamage(this.typeTable[(typeBase + 5)]);
      this.particles[(offset + 0)] = 0;
      if (kind == 12)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
      else
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      if (node.attributes == null)
        return;
      node.attributes[34] = 1;
      return;
    case 8:
      // Hurt like the previous group only in actions 1 or 2; otherwise handled after the switch.
      if ((((Creature)node).isAction(1)) || (((Creature)node).isAction(2)))
      {
        if ((GameScene.playerActor != owner) && (GameScene.partnerSlot != owner))
          return;
        if (node.handled)
          return;
        node.takeDamage(this.typeTable[(typeBase + 5)]);
        this.particles[(offset + 0)] = 0;
        if (kind == 12)
          emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
        else
          emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
        if (node.attributes == null)
          return;
        node.attributes[34] = 1;
        return;
      }
      break;
    // Any owner's particle hurts it and pushes it sideways by half the particle's horizontal
    // velocity.
    case 19:
      node.takeDamage(this.typeTable[(typeBase + 5)]);
      this.particles[(offset + 0)] = 0;
      if (kind == 12)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
      else
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      node.velocity[0] += this.particles[(offset + 4)] >> 1;
      return;
    case 14:
      return;
    case 13:
      return;
    // No damage; the particle only activates the node and keeps going.
    case 15:
      node.activate();
      return;
    // Damage with the particle removed but no spark.
    case 20:
      node.takeDamage(this.typeTable[(typeBase + 5)]);
      this.particles[(offset + 0)] = 0;
      return;
    case 16:
    case 17:
    case 18:
      // Player or partner particles deal damage; a kind 12 particle is removed either way.
      if ((GameScene.playerActor == owner) || (GameScene.partnerSlot == owner))
      {
        node.takeDamage(this.typeTable[(typeBase + 5)]);
        this.particles[(offset + 0)] = 0;
        if (kind == 12)
          emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
        else
          emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
      }
      if (kind == 12)
        this.particles[(offset + 0)] = 0;
      return;
    case 21:
      node.takeDamage(this.typeTable[(typeBase + 5)]);
      this.particles[(offset + 0)] = 0;
      return;
    case 12:
      break;
    default:
      return;
    }
    // Targets of kind 8 without status 1 or 2, and of kind 12, end up here
    if (!((Creature)node).isAction(1))
    {
      this.particles[(offset + 0)] = 0;
      if (kind == 12)
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, 16, 0, -1);
      else
        emit(this.particles[(offset + 2)], this.particles[(offset + 3)], 0, 0, 5, this.particles[(offset + 4)] > 0 ? 5 : 4, 0, -1);
    }
  }

  public final void loadAnimation(int index)
  {
    // Setting attributes lets tick run. The index picks both the type table, where only index 0
    // has one, and the sprite sheet named "P" plus the index, looked up in resourceCache before
    // resources.
    this.attributes = new int[18];
    setAttribute(0, index);
    this.typeTable = typeTables[index];
    this.animation = ((SpriteSheet)Game.resourceCache.getObject(new StringBuffer().append("P").append(index).toString()));
    if (this.animation == null)
      this.animation = ((SpriteSheet)Game.resources.getObject(new StringBuffer().append("P").append(index).toString()));
  }

  public final void prepareRects()
  {
    try
    {
      if (this.animation != null)
      {
        // Half the default width and height, shifted by tileShift; margins stay 0 when no sheet is
        // loaded, and any exception is reported through Main.showError.
        this.margins[0] = (this.animation.defaultBounds[2] >> 1 << GameScene.tileShift);
        this.margins[1] = (this.animation.defaultBounds[3] >> 1 << GameScene.tileShift);
        this.margins[2] = (this.animation.defaultBounds[2] >> 1 << GameScene.tileShift);
        this.margins[3] = (this.animation.defaultBounds[3] >> 1 << GameScene.tileShift);
      }
    }
    catch (Exception exception)
    {
      Main.showError(new StringBuffer().append("KGameParticles.prepareRects(): ").append(exception).toString());
    }
  }

  /**
   * Needs a loaded sheet. Draws only live, started particles that tick has placed, flipped when
   * moving left or standing still.
   */
  public final void paint(Graphics graphics)
  {
    int offset = 0;
    boolean hasFrames = this.animation.frameData != null;
    for (int index = 0; index < this.particleCount; index++)
    {
      if ((this.particles[(offset + 0)] > 0) && (this.particles[(offset + 9)] == 0))
      {
        byte frame = 0;
        int drawX = this.particles[(offset + 7)];
        int drawY = this.particles[(offset + 8)];
        if (drawY != -6581)
        {
          int frameIndex = this.particles[(offset + 6)] & 0xFF;
          if (hasFrames)
          {
            int sprite = this.typeTable[(this.particles[(offset + 1)] & 0xFFFF)];
            // A frame index past the sprite's list, or a frame above frameCount, draws frame 0.
            if (frameIndex < this.animation.frameData[sprite].length)
            {
              frame = this.animation.frameData[sprite][frameIndex];
              if (frame > this.animation.frameCount)
                frame = 0;
            }
          }
          this.animation.draw(graphics, drawX, drawY, frame, this.particles[(offset + 4)] <= 0);
        }
      }
      offset += 10;
    }
  }

  /**
   * Any id other than 37 returns the second anchor.
   */
  public static final int getAnchorX(int id)
  {
    return id == 37 ? anchorXFirst : anchorXSecond;
  }

  public static final int getAnchorY(int id)
  {
    return id == 37 ? anchorYFirst : anchorYSecond;
  }
}
