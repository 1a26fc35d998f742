import java.io.DataInputStream;
import java.io.IOException;

/**
 * The player character. Its state is a single bit, and input is read only in states 1, 2, 4 and 8.
 */
public final class Player2 extends Walker {

    private boolean     ladderAtFeet;
    private byte   teleportIndex;
    private int       ladderX, ladderY;
    public byte startFacing;
    /**
     * Shared by all players. hits counts the hits left in the current life.
     */
    public static byte lives, hits, shotsLeft, ladderCharges;
    public static int          score;
//sequences
    private byte[]
        walkFramesRight = { 0x00, 0x01, 0x00, 0x02 },
        walkFramesLeft  = { 0x05, 0x04, 0x05, 0x03 },
        pitFramesRight  = { 0x03, 0x04, 0x03, 0x05 },
        pitFramesLeft   = { 0x02, 0x01, 0x02, 0x00 },
        ladderFramesRight = { 0x0a, 0x0b, 0x0c, 0x0d },
        ladderFramesLeft  = { 0x07, 0x06, 0x11, 0x10 },
        shootFramesRight  = { 0x06, 0x07, 0x08, 0x09 },
        shootFramesLeft   = { 0x0b, 0x0a, 0x09, 0x08 },
        fallFramesRight   = { 0x0f, 0x10 },
        fallFramesLeft    = { 0x0e, 0x0d },
        landFramesRight   = { 0x11 },
        landFramesLeft    = { 0x0c },
        climbFrames       = { 0x00, 0x01, 0x00, 0x02 },
        teleportOutFrames = { 0x05, 0x06, 0x07, 0x08, 0x09 },
        teleportInFrames  = { 0x09, 0x08, 0x07, 0x06, 0x05 },
        deathFrames       = { 0x03, 0x04, 0x03, 0x04, 0x03, 0x04, 
            0x03, 0x04, 0x03, 0x04, 0x03, 0x04 },
        hitFrames         = { 0x03 };
    
    public Player2() throws IOException {
            // The offsets 16, 20 match the offsets later passed to setImage.
            offsetX = 16;
            offsetY = 20;
            feetOffsetRight = 4;
            feetOffsetLeft = 2;
            feetWidth = 8;

            GameCanvas res = GameCanvas.instance;
            GameCanvas.resourceNum = 4;
            frames[0] = res.loadImage(0, 1, 1);
            frames[1] = res.loadImage(0, 1, 0);
            frames[2] = res.loadImage(2, 3, 0);
    }

    public final void initLevel() {
        score = 0;
        lives = 3;
        hits  = 3;
    }

    /**
     * Loads the player position and facing direction for a new level.
     * 
     * @param dis Data input stream positioned at the correct byte offset.
     */
    public final void load(DataInputStream dis) throws IOException {
        // Tile coordinates become pixels. The -2 lines the hitbox top (y offset 2) up with the
        // tile row. For example bytes 3, 3 give 48, 46.
        startX = (short)(dis.readUnsignedByte() << 4);
        startY = (short)((dis.readUnsignedByte() << 4) - 2);
        startFacing = (byte)dis.read();
        
        //position the player at the starting position for this level
        state = 0;
        // Clearing state first makes reset restart the timer, and stops setState(1) being skipped
        // as unchanged.
        reset();
    }

    public final void reset() {
        super.reset();
        // After a death (0x40) the invulnerability timer survives the respawn.
        if(state != 0x40) {
            timer = 0;
        }
        // Pixels per frame. State 4 uses one pixel less.
        stepSize = 3;
        shotsLeft = 0;
        ladderCharges = 0;
        teleportIndex = (byte)-1;
        setFacing(startFacing);
        flags |= 0x04;
        setState(1);
        GameCanvas.redrawFlags |= 0x18;
    }

    /**
     * Runs one frame of player logic: input, movement, animation and collisions.
     * 
     * @return A status code, 0 when nothing special happened.
     */
    public final int update() {
        int res;
        // Sinks the platform that moveVertical found underfoot on the previous frame.
        if(hitIndex != (byte)-1) {
            GameCanvas.levels.sinkPlatform(sprite, hitIndex);
        }
        
        int ip = GameCanvas.pressedKeys;
        int sx = sprite.posX, sy = sprite.posY;
        boolean updated = true;
        if((state & 0x0f) != 0x00) {
            if(GameCanvas.consumeKey(16) && (state & 0x09) != 0x00) {
                // Picks the column beside the box centre on the facing side, with bit 0 meaning
                // left. For example sx 35 gives centre 43 in column 2, which becomes column 1 or
                // 3. On an exact edge, such as 48, column 2 or 3 is picked.
                ladderX = sx + 8;
                if(((ladderX-1) >> 4) == (ladderX >> 4)) {
                    ladderX = (ladderX >> 4) + ((flags & 0x01) != 0? -1 : 1);
                } else {
                    if((flags & 0x01) != 0) {
                        ladderX--;
                    }
                    ladderX >>= 4;
                }
                // sy + 18 is the first pixel under the hitbox, so this is the row below the feet.
                ladderY = (sy + 20) >> 4;
                // A ladder is first placed at the feet row. Failing that, and only with a charge
                // left, it is placed one row up.
                if(GameCanvas.tiles.checkLadder(ladderX, ladderY, true)) {
                    setState(0x80);
                    ladderAtFeet = true;
                } else if(ladderCharges != 0 && 
                        GameCanvas.tiles.checkLadder(ladderX, --ladderY, false)) {
                    setState(0x80);
                    ladderAtFeet = false;
                    ladderCharges--;
                    GameCanvas.redrawFlags |= 0x10;
                }
            } else if((ip & 4) != 0) {
                // One pixel slower in the pit state.
                int moveBy = state == 0x04? (stepSize - 1) : stepSize;
                moveHorizontal(-moveBy);
            } else if((ip & 8) != 0) {
                int moveBy = state == 0x04? (stepSize - 1) : stepSize;
                moveHorizontal(moveBy);
            } else if((ip & 3) != 0) {
                // Bit 1 moves down and bit 2 moves up.
                if(state == 0x04) {
                    if((ip & 1) != 0) {
                        sprite.posY += 3;
                        setState(0x10);
                    }
                } else if(state == 2) {
                    // The upper flag bits record the climb direction, and 0x04 later plays the
                    // animation backwards.
                    flags &= 0x3;
                    // sy is reused as the climbing step here
                    if((ip & 1) != 0) {
                        flags |= 0x08;
                        sy = stepSize - 1;
                    } else { 
                        flags |= 0x04;
                        sy = -(stepSize - 1);
                    }
                    if(!climb(sy)) {
                        //if we reached the end, stop climbing
                        setFacing(flags & 0x3);
                        setState(1);
                    }
                } else if((state & 0x09) != 0x00) {
                    // A 2052 tile under the feet starts a downward climb. Otherwise only the
                    // direction bit is recorded.
                    if((ip & 1) != 0) {
                        if(this.tileBelow == 2052) {
                            // Snap onto the tile column and start moving down
                            sprite.posX = this.alignedX;
                            sprite.posY = sprite.posY + (stepSize - 1);
                            setFacing(0x08);
                            setState(2);
                        } else {
                            flags = (flags & 0x3) | 0x08;
                        }
                    } else if(teleportIndex != (byte)-1) {
                        // Standing on a teleport point found by scanTiles starts the 0x100 sequence
                        // with frames[2].
                        setFacing(flags & ~ 0x03);
                        setState(0x100);
                        tileBelow = tileAbove = 0x00;
                    } else if(this.tileAbove == 2052) {
                        // Snap onto the tile column and start moving up
                        sprite.posX = this.alignedX;
                        setFacing(0x04);
                        setState(2);
                        if(!climb(-(stepSize - 1))) {
                            // A failed first step keeps the walker at its starting height.
                            sprite.posY = sy;
                        }
                    } else {
                        flags = (flags & 0x3) | 0x04;
                    }
                }
            } 
            // States 4 and 8 count as blocked when x did not change. Walking drops to idle, and
            // the pit state freezes its animation.
            if((state & 0x0c) != 0x00 && sprite.posX == sx) {
                // We've stopped because of an impassible object
                if(state == 0x08) {
                    setState(1);
                } else {
                    updated = false;
                }
            } else if(state == 2 && sprite.posY == sy) {
                // A climb that did not move freezes the animation.
                updated = false;
            }
        }
        
        /// Fire when standing still and shots are left
        if(state == 1 && GameCanvas.consumeKey(4096) &&
                        shotsLeft != 0 && World.mode != 3) {
            // Shooting starts only from idle, with shots left and while World.mode is not 3.
            setState(0x400); //SHOOTING
        }
        
        // States 4, 8 and 16 (mask 28) run vertical physics. A landing (32) or pit (4) result
        // becomes the new state.
        if((state & 28) != 0x00 && ((res = moveVertical(false)) == 32 || res == 4)) {
            //landed on the ground or a pit: switch to that state
            hitFlag = 0x01;
            setState(res);
        }

        if(updated && state != 1) {
            // frameTimer counts down to the next frame and is reloaded from frameDelay. With 1, the
            // frame advances every second update.
            if(frameTimer-- <= 0) {
                frameTimer = frameDelay;
                if(state == 2 && (flags & 4) != 0) {
                    sprite.prevFrame();
                } else {
                    sprite.nextFrame();
                    if(state == 0x400) { //SHOOTING
                        // The third shooting frame calls fireShot.
                        if(sprite.frameIndex == 0x02) {
                            //third frame of the shooting animation
                            GameCanvas.levels.fireShot();
                        } 
                    }
                    if(sprite.frameIndex == 0) {
                        //animation cycled back to the first frame
                        if(state == 32) {
                            // These transitions run once an animation wraps back to frame 0.
                            setState(0x01);
                        } else if(state == 128) {
                            // Once the ladder animation ends, the ladder is placed and the player
                            // is set down on it.
                            GameCanvas.tiles.placeLadder(ladderX, ladderY, true, ladderAtFeet);
                            setState(1);
                            moveVertical(false);
                        } else if(state == 0x40) {
                            // Death animation finished
                            timer = 0x5a;
                            // 1 while lives remain, 6 when none are left.
                            return lives != 0? 1 : 6;
                        } else if(state == 256) {
                            // Returns 2 once the 0x100 sequence ends. The next state moves the
                            // player to the paired teleport point.
                            setState(0x200);
                            return 2;
                        } else if(state == 0x200) {
                            setFacing(flags & 0x3);
                            setState(0x01);
                        } else if(state == 0x400) { //SHOOTING
                            setState(1);
                        } else if(state == 0x800) {
                            // Restores the facing image after the hit pose and starts the
                            // invulnerability blink.
                            sprite.setImage(frames[facing == 0? 0x00 : 0x01], 16, 20);
                            timer = 0x5a;
                            setState(1);
                        }
                    }
                }
            }
        }

        //no collisions in these states
        if((state & 0x0b40) != 0x00) {
            return 0;
        }

        //check for other sprites hitting the player
        if(timer == 0x00) {
            // Collisions count only when neither side is blinking (timer 0). The first walker
            // touching costs the one hit of this frame.
            for(int i = World.walkerCount; i-- != 0x00;) {
                Walker li = World.walkers[i];
                if(li.timer == 0x00 && sprite.overlaps(li.sprite)) {
                    takeHit(false);
                    break;
                }
            }
        } else {
            // While blinking, the sprite is shown on odd timer values.
            sprite.visible = (timer-- & 0x01) != 0;
        }

        // Touching deadlySprite costs a hit and always ends in state 0x40.
        if(sprite.overlaps(World.deadlySprite)) {
            takeHit(true);
        }
        if(sprite.overlaps(World.exitSprite)) {
            // Touching exitSprite returns 7 at once.
            return 7;
        }

        return scanTiles();
    }

    /**
     * Same-state calls are ignored, so a sequence is not restarted. Callers that need a restart
     * clear state first.
     */
    public final void setState(int state) {
        if(state == this.state) {
            return;
        }
        switch(state) {
            case 0x01:
                sprite.setSequence(facing == 0? walkFramesLeft : walkFramesRight);
                // Refreshes tile info for the row under the feet (posY + 2 + 16).
                updateTileInfo((((sprite.posY + 2 + 16) >> 4)) * Level.columns, false);
                break;
            case 2:
                sprite.setSequence(climbFrames);
                // Climbing uses a full 16-pixel-wide hitbox.
                sprite.setHitbox(0, 2, 16, 16);
                frameTimer = 0x01;
                break;
            case 0x04:
                sprite.setSequence(facing == 0? pitFramesLeft : pitFramesRight);
                frameTimer = 0x01;
                break;
            case 0x08:
                sprite.setSequence(facing == 0? walkFramesLeft : walkFramesRight);
                frameTimer = 0x01;
                break;
            case 0x10:
                sprite.setSequence(facing == 0? fallFramesLeft : fallFramesRight);
                frameTimer = 0x01;
                break;
            case 0x20:
                sprite.setSequence(facing == 0? landFramesLeft : landFramesRight);
                frameTimer = 0x02;
                break;
            case 0x40:
                sprite.visible = true;
                // Sets facing directly so the next setFacing with set 0 or 1 swaps the image back.
                facing = 0x02;
                sprite.setImage(frames[0x02], 16, 20);
                sprite.setSequence(deathFrames);
                hitIndex = (byte)-1;
                frameTimer = 0x01;
                // The tune plays only while optionFlags bit 0x04 is clear.
                if((GameCanvas.optionFlags & 4) == 0) {
                    GameCanvas.instance.playMusic(4, 0);
                }
                break;
            case 0x80:
                sprite.setSequence(facing == 0? ladderFramesLeft : ladderFramesRight);
                frameTimer = 0x01;
                break;
            case 0x100:
                sprite.visible = true;
                sprite.setSequence(teleportOutFrames);
                frameTimer = 0x01;
                break;
            case 0x200:
                sprite.setSequence(teleportInFrames);
                frameTimer = 0x01;
                // Teleport points are paired 0-1, 2-3, 4-5. An even index moves up one and an odd
                // index down one.
                teleportIndex += ((teleportIndex & 1) == 0)? 1 : -1;
                sprite.visible = false;
                // Snaps to the tile origin, with -2 as in load.
                sprite.posX = World.teleports[teleportIndex].posX >> 4 << 4;
                sprite.posY = (World.teleports[teleportIndex].posY >> 4 << 4) - 2;
                break;
            case 0x400: //SHOOTING
                // Only reached after shotsLeft was checked to be nonzero.
                shotsLeft--;
                GameCanvas.redrawFlags |= 8;
                sprite.setSequence(facing == 0? shootFramesLeft : shootFramesRight);
                frameTimer = 0x01;
                break;
            case 0x800:
                sprite.setImage(frames[0x02], 16, 20);
                sprite.setSequence(hitFrames);
                frameTimer = 0x06;
                break;
        }
        this.state = state;
        // The walking and idle hitbox is 14 wide, shifted 2 pixels when not facing 0.
        if((this.state & 0x09) != 0x00) {
            sprite.setHitbox(facing == 0? 0 : 2,
                2, 14, 16);
        }
        // frameDelay keeps the delay so frameTimer can be reloaded.
        frameDelay = frameTimer;
    }
    
    /**
     * Scans the tiles under the player's bounding box for event tiles and
     * teleport points.
     * 
     * Returns a status code, or 0 if nothing was triggered.
     */
    private int scanTiles() {
        // Cleared every frame, so the 0x100 sequence needs the player to be overlapping a
        // teleport point now.
        teleportIndex = (byte)-1;
        
        // Get the player's bounding box dimensions and position
        int posX = sprite.posX, posY = sprite.posY;
        // Scans an 8-pixel-wide strip starting 4 pixels into the sprite.
        posX += 4;
        //check an 8 pixel wide column of the box
        int sx = posX >> 4;
        int sy = (posY + sprite.boxY) >> 4;
        // One or two tile columns. For example x 44 spans 44 >> 4 = 2 to 51 >> 4 = 3, which is 2
        // columns.
        int maxX = ((posX + 8 - 1) >> 4) - sx + 1;
        int maxY = ((posY + sprite.boxY + sprite.boxH - 1) >> 4) - sy + 1;

        // Compute initial index in tile array and the wrap-around offset per row
        int skip = Level.columns - maxX;
        // Adding skip after each row returns to column sx on the next row.
        int index = sx + (sy * Level.columns);

        // Cache tile array to local variable
        final short[] tileFlags = Level.tileFlags;
        short tile = 0;
        while(maxY-- != 0) {
            int n = maxX;
            while(n-- != 0) {
                // Bit 0x4000 marks a trigger and 0x2000 a sound block.
                if(((tile = tileFlags[index++]) & 0x6000) != 0) {
                    // Tile is an event 
                    if((tile & 0x4000) != 0) {
                        // The trigger id is the low byte minus 64. The first nonzero result ends
                        // the scan.
                        int res, id = (tile & 0xff) - 64;
                        res = GameCanvas.levels.trigger(id);
                        if(res != 0) {
                            return res;
                        }
                    } else if((GameCanvas.optionFlags & 1) != 0) {
                        //sound block whose id is stored as the lowest 5 bits
                        GameCanvas.pageTarget = (tile & 0x1f);
                        // Each block fires once, recorded in stageProgress. A repeat needs key 2
                        // to be consumed.
                        int mask = (1 << GameCanvas.pageTarget);
                        if((GameCanvas.stageProgress & mask) != 0 && 
                                !GameCanvas.consumeKey(2)) {
                            continue;
                        }
                        GameCanvas.stageProgress |= mask;
                        return 8;
                    }
                } else if(tile >= 6 && tile <= 11) {
                    // Tiles 6 to 11 map to teleport points 0 to 5. The last overlapping one wins.
                    short id = (short)(tile - 6);
                    if(sprite.overlaps(World.teleports[id])) {
                        teleportIndex = (byte)id;
                    }
                }
            }
            index += skip;
        }
        
        return 0;
    }

    /**
     * Called when the player is hit.
     * 
     * @param fatal True to kill the player outright; false to only take a hit.
     */
    public final void takeHit(boolean fatal) {
        GameCanvas.redrawFlags |= 2;
        // Each hit uses up one of three. The third costs a life, and hits refill only while
        // lives remain.
        if (--hits == 0) {
            // Out of hits: lose a life
            if(--lives != 0) {
                hits = 0x03;
            }
            fatal = true;
            GameCanvas.redrawFlags |= 1;
        }

        if (fatal) {
            setState(0x40);
        } else {
            // Hit while idle or walking, the player shows the hit pose. Hit in a pit, the player
            // drops out and falls.
            if ((state & 0x09) != 0x00) {
                setState(0x800);
            } else if (state == 4) {
                sprite.posY += 3;
                setState(0x10);
            }
            // 0x5a gives 90 updates of blinking invulnerability.
            timer = 0x5a;
        }
    }
}
