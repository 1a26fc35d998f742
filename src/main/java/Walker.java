import javax.microedition.lcdui.Image;

/**
 * Base for characters that walk over the level's 16-pixel tile grid, so a tile column or row is a
 * pixel coordinate shifted right by 4. Level.tileFlags is indexed by column + row * Level.columns.
 */
public abstract class Walker {

    public ArrowSprite sprite = new ArrowSprite();
    
    public Image[]     frames = new Image[3];
    /**
     * Starts at -1, which matches no animation set, so the first setFacing call always sets the
     * sprite image.
     */
    public int facing = -1;
    public byte offsetX, offsetY;

    /**
     * bits 0-1: facing
     * bit    2: animation reversed
     */
    public int flags;
    public int state = 0x00;

    public short timer;
    public byte feetWidth;
    public byte frameTimer, frameDelay;
    public short startX, startY;
    public short tileBelow, tileAbove;
    public int alignedX, lastTile;
    public byte stepSize, hitIndex, slowed, hitFlag, feetOffsetRight, feetOffsetLeft;
    public byte movementLocked;

    public Walker() { }

    /**
     * Fully resets the state of the walker for a fresh run.
     */
    public void reset() {
        sprite.visible = true;
        //clear locks and setup position
        sprite.setPosition(startX, startY);
        tileBelow = tileAbove = 0x00;
        slowed = hitFlag = 0x00;
        lastTile = 0x00;
        hitIndex = (byte)-1;
    }
   
    /**
     * Changes the walker's facing flags and, when the animation set changes,
     * updates the sprite image.
     * 
     * @param newFacing The new facing flags.
     */
    public final void setFacing(int newFacing) {
        int animSet;
        // Replace the facing bits, keep the upper flag bits
        if((newFacing & 0x3) != 0) {
            // Nonzero facing bits pick frames[0] when bit 0 is set and frames[1] otherwise. For
            // example 1 gives set 0 and 2 gives set 1.
            flags &= ~0x3;
            flags |= newFacing & 0x3;
            animSet = (newFacing & 1) != 0 ? 0 : 1;
        } else {
            // Keep only the facing bits and add the new upper bits
            flags &= 0x3;
            // Zero facing bits keep the current facing bits and pick frames[2]. The previous upper
            // bits are dropped, so 0x08 leaves exactly bits 0-1 plus 0x08.
            flags |= newFacing;
            animSet = 2;
        }
        
        // Skip if the animation set hasn't changed
        if (animSet == this.facing) {
            return;
        }
        
        // Update sprite image and animation set
        sprite.setImage(frames[animSet], offsetX, offsetY);
        facing = animSet;
        // Resetting state means the next setState call is not ignored as unchanged, so it applies
        // a sequence that suits the new image.
        state = 0x00;
    }

    public abstract void setState(int state);

    /**
     * Attempts to move the walker horizontally by `delta` pixels.
     * 
     * The walking state and sprite facing are updated together with the
     * collision check.
     * 
     * @param delta Horizontal distance to move. Positive = right, negative = left.
     * @return True if the full movement was applied; false if a collision occurred and movement was limited.
     */
    public final boolean moveHorizontal(int delta) {
        // Ensures the walker's leading bounding box edge is used for collision checks
        int offsetX = sprite.boxX, offsetY = sprite.boxY, width = sprite.boxW;
        // Moving right while facing 0, or left while not facing 0, mirrors the box across the
        // sprite width. For example sizeW 32, boxX 2, boxW 14 gives an offset of 32 - 16 = 16.
        if((delta > 0 && facing == 0) || (delta < 0 && facing != 0)) {
            offsetX = sprite.sizeW - (offsetX + width);
        }
        int posX = sprite.posX + offsetX, posY = sprite.posY + offsetY;
        
        // Step one pixel less while slowed is set
        if(slowed != 0) {
            // With slowed set, each step is one pixel shorter.
            if(delta > 0) { delta--; } 
            else { delta++; }
        }
        // Compute the preliminary X location after applying the delta
        int newX = posX + delta;
        
        // To make collision checks easier, move the edge of the box into the first
        // tile that we want to test against
        if(delta > 0) {
            // Moving right, the rightmost box column (width - 1) is the one that meets a wall.
            posX   += width - 1;
            newX   += width - 1;
        }
        
        // Determine new position or clamp if collision occurs
        boolean res = true;
        // On clamping, newX becomes a sprite position rather than a box edge, so it can be
        // assigned to sprite.posX directly.
        if(newX < 0) {
            newX = -offsetX;
            res  = false;
        } else if(newX >= Level.map.sizeW) {
            // Puts the box's right edge exactly on the map's right edge.
            newX = Level.map.sizeW - (offsetX + width);
            res  = false;
        } else if((newX >> 4) != posX >> 4 || hitFlag != 0) {
            
            // Compute collision tile boundaries
            int column = newX >> 4;
            int index = column + ((posY >> 4) * Level.columns);

            // Number of vertical tiles the walker occupies
            int vLen = ((posY + sprite.boxH - 1) >> 4) - (posY >> 4);
            do {
                // If any wall tile is in the hitbox, collision has happened
                if((Level.tileFlags[index] & 0x400) != 0) {
                    // If the wall is in a column the edge has not yet reached, the walker slides
                    // up against it. If the wall is in its current column, it returns at once
                    // without moving or updating facing or state.
                    if((posX >> 4) != column) {
                        //move up against the tile they hit
                        newX = (column << 4);
                        // Going right into column 5, the box's right edge is put at pixel 80.
                        // Going left, the box's left edge is put at 96.
                        newX = delta > 0? newX - (offsetX + width) : (newX + 16) - offsetX;
                        res  = false;
                        break;
                    } 
                    return false;
                }
                index += Level.columns;
            } while(vLen-- != 0);
            
            //no wall was hit, so the hit flag is cleared
            if(res) {
                // The recheck that hitFlag requested found no wall, so it is not needed again.
                hitFlag = 0x00;
            }
        }
        
        // Update sprite state if movement isn't locked
        if(movementLocked == 0x00) {
            // Passing 2 selects frames[1] for moving right, and passing 1 selects frames[0] for
            // moving left.
            int animSet = delta > 0? 2 : 1;
            setFacing(animSet);
           
            // Walking (8) starts only from idle (1) or the cleared state 0.
            if(state == 1 || state == 0x00) {
                setState(8);
            }
            sprite.posX = res? sprite.posX + delta : newX;
        }
        return res;
    }
    
    /**
     * Applies ground, pit, sprite and fall checks at the feet. It returns 0 when supported, 4 at a
     * pit, 16 while falling and 32 on landing. Standing after a fall (state 0x10) also reports 32.
     */
    public final int moveVertical(boolean checkLadder) {
        // First pixel row under the hitbox.
        int posY = sprite.posY + sprite.boxY + sprite.boxH; 
        int posX = sprite.posX + sprite.boxX + 
                (facing == 0? feetOffsetLeft : feetOffsetRight); 
        // so is the start index of the feet row and si is the first tile under the feet. len
        // counts the extra columns spanned by `feetWidth`.
        int so = (posY >> 4) * Level.columns;
        int si = (posX >> 4) + so;
        int len = ((posX + feetWidth - 1) >> 4) - (posX >> 4);
        
        int state, flags;
        hitIndex = (byte)-1;
        // Tile-boundary shortcuts apply only when the feet sit exactly on a row edge.
        if((posY & 15) == 0) {
            // The bottom of the map counts as ground.
            if(posY == Level.map.sizeH) {
                return this.state == 0x10? 32 : 0;
            }
            // Standing on the ladder tile consumed below needs no further checks. Index 0 cannot
            // be tracked because 0 means none.
            if(lastTile != 0 && si == lastTile) {
                return 0;
            }
        }

        /// Check for solid ground under the feet
        int idx = si, n = len;
        // Bits 0x400 and 0x800 both count as ground.
        do {
            if((Level.tileFlags[idx++] & 0xc00) != 0) {
                // A walker in the pit state (4) that finds ground goes back to walking.
                if(this.state == 4) {
                    setState(8);
                }
                updateTileInfo(so, checkLadder);
                
                return this.state == 0x10? 32 : 0;
            }
        } while(n-- != 0);

        /// Check for pit
        if((posY & 15) == 0) {
            // Pits (0x1000) are tested in the row the body occupies, just above the feet.
            idx = si - Level.columns;
            n = len;
            do {
                if((Level.tileFlags[idx++] & 0x1000) != 0) {
                    // A walking walker enters the pit state here. Any other state gets 4 back and
                    // lets the caller react.
                    if(this.state == 0x08) {
                        tileBelow = tileAbove = 0;
                        setState(4);
                        return 0;
                    }
                    return 4;
                }
            } while(n-- != 0);
        }
        
        /// Check for standing on a sprite
        int y2, w2, sprY = posY;
        // Another sprite supports the walker when they overlap horizontally (other sprites are 16
        // wide) and its top y2 lies between posY - 1 and posY + 3, which covers one 3-pixel fall
        // step.
        ArrowSprite[] arrows = World.sprites;
        for(int i = World.spriteCount; i-- != 0;) {
            if((posX + feetWidth <= (w2 = arrows[i].posX)) ||
                    (posX >= (w2 + 16)) || 
               ((y2 = arrows[i].posY) != posY &&
                    (posY <= y2 || posY - 2 >= y2) && 
                    (posY >= y2 || posY + 3 < y2))) {
                continue;
            }
            
            // Stand on the sprite, snapping to its height
            hitIndex = (byte)i;
            hitFlag = 0x01;
            if(sprY != y2) {
                // Snaps the feet onto the top of the supporting sprite.
                sprite.posY += (y2 - sprY);
            }
            this.tileBelow = this.tileAbove = 0x00;
            return this.state == 0x10? 32 : 0x00;
        }

        //see if the fall step crosses into the next row
        state = 0x10;
        // The 3-pixel fall step crosses into the next row when posY & 15 is 13 or more. For
        // example 45 >> 4 = 2 and 48 >> 4 = 3.
        if((posY >> 4) != ((posY + 3) >> 4)) {
            // Falling past the last row clamps the walker to the bottom of the map as a landing.
            if(((posY + 3) >> 4) == Level.rows) {
                sprite.posY = (Level.map.sizeH - sprite.boxH) - sprite.boxY;
                return 32;
            }
            int below = si + Level.columns;
            // Ground is tested in the row below and pits in the current feet row, column by
            // column. flags holds only the ground bits of the last tile read.
            idx = si;
            do {
                /// Check for landing on ground or a pit
                if(((flags = Level.tileFlags[below++] & 0xc00) != 0) ||
                        (Level.tileFlags[idx++] & 0x1000) != 0) {
                    // Aligns the feet to the next row edge, for example 45 + 3 = 48.
                    sprite.posY += (16 - (posY & 15));
                    if(flags == 0) {
                        return 4;
                    }
                    //landed on ground
                    so += Level.columns;
                    updateTileInfo(so, checkLadder);
                    return 32;
                }
            } while(len-- != 0);
        } else if(checkLadder && ((Level.tileFlags[si] & 0x100) != 0)) {
            //mark the tile as used and switch to state 0x80
            Level.tileFlags[si] &= ~0x100;
            // Using a ladder tile (0x100) turns it into ground (0x800). lastTile records it so
            // later calls stop on it.
            lastTile = si;
            Level.tileFlags[si] |= 0x800;
            state = 0x80;
        }
        
        // Tile info is cleared only on a real state change.
        if(this.state != state) {
            tileBelow = tileAbove = 0x00;
            setState(state);
        }

        // Fall by three pixels
        sprite.posY += 3;
        // 16 means still falling.
        return 16;
    }

    /**
     * Updates `tileBelow` and `tileAbove` based on walker position.
     */
    public final void updateTileInfo(int startIndex, boolean checkLadder) {
        // Horizontal centre of the hitbox.
        int posX = sprite.posX + sprite.boxX + (sprite.boxW >> 1);
        // Left pixel of the tile column that holds the centre. Climbing snaps to this value.
        alignedX = posX & ~15;
        int index = startIndex + (posX >> 4);
        // indices past the map read as 1026
        tileBelow = index < 588? Level.tileFlags[index] : 
            1026;
        
        // tileAbove is the tile above only when the box top is row-aligned. Otherwise it repeats
        // tileBelow.
        if(((sprite.posY + sprite.boxY) & 15) == 0) {
            slowed = (byte)(tileBelow == 1027 ? 1 : 0);
            tileAbove = Level.tileFlags[index-Level.columns];
        } else {
            tileAbove = tileBelow;
        }
        
        // With checkLadder, 2052 tiles are ignored unless posX lies within one pixel of a tile
        // edge (posX & 15 is 0, 1 or 15).
        if(checkLadder && ((posX = sprite.posX & 15) != 0) && posX != 1 && posX != 15) {
            if(tileBelow == 2052) {
                tileBelow = 0x00;
            }
            if(tileAbove == 2052) {
                tileAbove = 0x00;
            }
        }
    }
    
    /**
     * Moves the walker `delta` pixels vertically, as long as the row it enters
     * holds a 2052 tile.
     * 
     * @param delta Number of pixels to move vertically (positive = down).
     * @return True if the walker moved the full distance; false otherwise.
     */
    public final boolean climb(int delta) {
        // Bottom pixel row of a 16-pixel-tall box.
        int endPosY = (sprite.posY + sprite.boxY) + 16 - 1;
        int spriteRow = endPosY >> 4;
        int targetRow = (endPosY + delta) >> 4;
        
        // The tile is only read when the move enters another row. It is taken from the box's left
        // column.
        if(spriteRow != targetRow) {
            // Get the tile in the row being entered
            int tileIndex = ((sprite.posX + sprite.boxX) >> 4) + 
                (targetRow * Level.columns);
            int tile = Level.tileFlags[tileIndex];
            if(tile != 2052) {
                // Snap to the row boundary instead of entering the row
                endPosY++;
                // Snaps to the nearest row edge in the direction of motion. For example, with the
                // box top at 37 the remainder is 5, so a downward move adds 11 and an upward move
                // subtracts 5.
                if((endPosY & 15) != 0) {
                    int yRem = endPosY & 15;
                    if(delta > 0) {
                        sprite.posY += (16 - yRem);
                    } else {
                        sprite.posY -= yRem;
                    }
                }
                return false;
            }
        }
        
        // Otherwise, apply full move
        sprite.posY += delta;
        return true;
    }

}
