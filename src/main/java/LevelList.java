import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The objects of the current stage: triggers, the exit, the deadly object, platforms, enemies,
 * teleport points and the player's shot.
 */
public final class LevelList {

    // Trigger types, the low bits of an entry's flags. 0x40 marks a used trigger.
    private static final int CRYSTAL = 0, SHOTS = 1, LADDER = 2, EFFECT1 = 3, EFFECT2 = 4,
        EFFECT3 = 5, SHOW_EXIT = 6, SHOW_CRYSTALS = 7;
    // The strip tile each trigger type shows on the map; crystals stay hidden.
    private static final byte[] TRIGGER_TILES = { 0, 2, 6, 5, 4, 3, 7, 7, 7 };
    // Frames of 25 per second.
    private static final int EFFECT_TIME = 375;

    /** 3 bytes an entry: flags, tile x, tile y. The trigger id is the entry's index. */
    public static byte[] triggers;
    public static int crystalStart, crystalCount, crystalsCollected;
    public static Actor[] actors;
    public static int actorCount;
    public static ArrowSprite exitSprite;
    // The exit's bottom. A hidden exit waits 16 pixels lower and rises when shown.
    public static int exitY;
    public static int firstEffectTimer, secondEffectTimer, thirdEffectTimer;
    // Crystals still to collect, shown in the HUD.
    public static int crystalsLeft;

    private static ArrowSprite shot;
    private static int shotStep;
    private static short[] platformY;

    private Image enemyLeft, enemyRight, objects;

    /**
     * Loads the images of packed resource 1: the enemy (image 0), the objects in 16-pixel frames
     * (image 2: exit, deadly object, platform, teleport point, shot) and the four 12-pixel camera
     * arrows (image 4).
     */
    public LevelList() throws IOException {
        GameCanvas res = GameCanvas.instance;
        GameCanvas.resourceNum = 1;
        enemyLeft = res.loadImage(0, 1, 1);
        enemyRight = res.loadImage(0, 1, 0);
        objects = res.loadImage(2, 3, 0);
        Image arrows = res.loadImage(4, 5, 0);
        // arrowUp marks the left edge, arrowRight the right, arrowDown the top, arrowLeft the bottom.
        GameCanvas.arrowUp = object(new ArrowSprite(), arrows, 12, 0);
        GameCanvas.arrowRight = object(new ArrowSprite(), arrows, 12, 1);
        GameCanvas.arrowDown = object(new ArrowSprite(), arrows, 12, 2);
        GameCanvas.arrowLeft = object(new ArrowSprite(), arrows, 12, 3);
        exitSprite = World.exitSprite = object(new ArrowSprite(), objects, 16, 0);
        object(World.deadlySprite, objects, 16, 1);
        for(int i = 0; i < 6; i++) {
            World.teleports[i] = object(new ArrowSprite(), objects, 16, 3);
        }
        shot = object(new ArrowSprite(), objects, 16, 4);
        shot.setHitbox(4, 6, 8, 4);
    }

    private static ArrowSprite object(ArrowSprite sprite, Image image, int size, int frame) {
        sprite.setImage(image, size, size);
        sprite.setSequence(new byte[] { (byte)frame });
        sprite.setHitbox(0, 0, size, size);
        return sprite;
    }

    /**
     * Reads the mode byte, the trigger count and entries, the exit (tile x, tile y, shown), the
     * deadly object (tile x, tile y, where y 255 is none), the platforms (count, then tile x and
     * y each) and the enemies (count, then Actor.load each).
     */
    public final void load(DataInputStream dis) throws IOException {
        World.mode = dis.read();

        int count = dis.readUnsignedByte();
        triggers = new byte[count * 3];
        dis.readFully(triggers);
        crystalStart = crystalCount = crystalsCollected = 0;
        // Crystal entries follow each other from crystalStart.
        for(int i = count; i-- != 0;) {
            int type = triggers[i * 3];
            if(type == CRYSTAL) {
                crystalStart = i;
                crystalCount++;
            } else {
                Level.map.setTile(triggers[i * 3 + 1], triggers[i * 3 + 2], TRIGGER_TILES[type], 0);
            }
        }
        crystalsLeft = crystalCount;
        firstEffectTimer = secondEffectTimer = thirdEffectTimer = 0;

        int x = dis.readUnsignedByte() << 4;
        exitY = (dis.readUnsignedByte() + 1) << 4;
        exitSprite.visible = dis.read() != 0;
        exitSprite.setPosition(x, exitSprite.visible ? exitY - 16 : exitY);

        x = dis.readUnsignedByte() << 4;
        int y = dis.readUnsignedByte();
        World.deadlySprite.visible = y != 255;
        World.deadlySprite.setPosition(x, y << 4);

        count = World.spriteCount = dis.readUnsignedByte();
        World.sprites = new ArrowSprite[count];
        platformY = new short[count];
        for(int i = 0; i < count; i++) {
            World.sprites[i] = object(new ArrowSprite(), objects, 16, 2);
            x = dis.readUnsignedByte() << 4;
            platformY[i] = (short)(dis.readUnsignedByte() << 4);
            World.sprites[i].setPosition(x, platformY[i]);
        }

        count = actorCount = World.walkerCount = dis.readUnsignedByte();
        World.walkers = actors = new Actor[count];
        for(int i = 0; i < count; i++) {
            actors[i] = new Actor(enemyLeft, enemyRight);
            actors[i].load(dis);
        }

        // Teleport points stand on their tiles 6..11.
        for(int i = 0; i < 6; i++) {
            World.teleports[i].visible = false;
        }
        for(int i = Level.columns * Level.rows; i-- != 0;) {
            int flags = Level.tileFlags[i];
            if(flags >= 6 && flags <= 11) {
                World.teleports[flags - 6].visible = true;
                World.teleports[flags - 6].setPosition((i % Level.columns) << 4, (i / Level.columns) << 4);
            }
        }
        shot.visible = false;

        // What the game view draws, in order.
        ScrollView view = GameCanvas.viewport;
        view.add(Level.map);
        view.add(GameCanvas.player.sprite);
        view.add(GameCanvas.arrowUp);
        view.add(GameCanvas.arrowRight);
        view.add(GameCanvas.arrowDown);
        view.add(GameCanvas.arrowLeft);
    }

    // One frame of play: enemies, the shot and the effect timers.
    public final void update() {
        for(int i = 0; i < actorCount; i++) {
            actors[i].update();
        }
        if(shot.visible) {
            shot.posX += shotStep;
            int x = shot.posX + 8, y = shot.posY + 8;
            // A wall or the map's side stops the shot. The first enemy it meets dies.
            if(x < 0 || x >= Level.map.sizeW
                    || (Level.tileFlags[(x >> 4) + (y >> 4) * Level.columns] & 0x400) != 0) {
                shot.visible = false;
            }
            for(int i = 0; shot.visible && i < actorCount; i++) {
                if(actors[i].timer == 0 && shot.overlaps(actors[i].sprite)) {
                    actors[i].setState(0x40);
                    shot.visible = false;
                }
            }
        }
        if(firstEffectTimer != 0) {
            firstEffectTimer--;
        }
        if(secondEffectTimer != 0) {
            secondEffectTimer--;
        }
        if(thirdEffectTimer != 0) {
            thirdEffectTimer--;
        }
    }

    /**
     * After a death with lives left: enemies go back to their starts, and platforms up to theirs.
     * Trapped and killed enemies stay so.
     */
    public final void reset() {
        for(int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if(actor.state == 0x40 || actor.state == 0x200) {
                actor.setState(0x1000);
            } else if(actor.state != 0x80 && actor.state != 0x1000) {
                actor.reset();
            }
        }
        for(int i = 0; i < World.spriteCount; i++) {
            World.sprites[i].posY = platformY[i];
        }
        shot.visible = false;
    }

    /**
     * Uses trigger id once and clears its tile. Returns 3 to show the exit, 4 to show the
     * crystals left, 5 to show the enemies, else 0.
     */
    public final int trigger(int id) {
        int at = id * 3;
        int type = triggers[at];
        if((type & 0x40) != 0) {
            return 0;
        }
        triggers[at] |= 0x40;
        int x = triggers[at + 1], y = triggers[at + 2];
        Level.tileFlags[x + y * Level.columns] &= ~0x40ff;
        Level.map.setTile(x, y, 0, 0);
        switch(type) {
            case CRYSTAL:
                crystalsCollected++;
                crystalsLeft--;
                GameCanvas.redrawFlags |= 4;
                return 0;
            case SHOTS:
                Player2.shotsLeft = 9;
                GameCanvas.redrawFlags |= 8;
                return 0;
            case LADDER:
                Player2.ladderCharges = 3;
                GameCanvas.redrawFlags |= 16;
                return 0;
            case EFFECT1:
                firstEffectTimer = EFFECT_TIME;
                return 0;
            case EFFECT2:
                secondEffectTimer = EFFECT_TIME;
                return 0;
            case EFFECT3:
                thirdEffectTimer = EFFECT_TIME;
                return 0;
            case SHOW_EXIT:
                return 3;
            case SHOW_CRYSTALS:
                return 4;
        }
        // The enemies still about wait to be shown, and then die.
        for(int i = 0; i < actorCount; i++) {
            if(actors[i].state != 0x80 && actors[i].timer == 0 && actors[i].state != 0x1000) {
                actors[i].setState(0x200);
            }
        }
        return 5;
    }

    /**
     * The platform the rider stood on last frame sinks a pixel, and the rider with it, until
     * ground is under the platform.
     */
    public final void sinkPlatform(ArrowSprite rider, int index) {
        ArrowSprite platform = World.sprites[index];
        int bottom = platform.posY + 16;
        if((bottom & 15) == 0 && ((bottom >> 4) >= Level.rows
                || (Level.tileFlags[(platform.posX >> 4) + (bottom >> 4) * Level.columns] & 0xc00) != 0)) {
            return;
        }
        platform.posY++;
        rider.posY++;
    }

    // Fires the shot from the player in the way it faces (facing 0 is left).
    public final void fireShot() {
        Player2 player = GameCanvas.player;
        shotStep = player.facing == 0 ? -4 : 4;
        shot.setPosition(player.sprite.posX, player.sprite.posY + 4);
        shot.visible = true;
    }

    // Raises the exit a pixel a frame; true once it stands in place.
    public final boolean animateExit() {
        if(exitSprite.posY > exitY - 16) {
            exitSprite.posY--;
            return false;
        }
        return true;
    }

    /**
     * Draws layer 0 (platforms, exit, deadly object, enemies, shot) or layer 15 (teleport points)
     * through the game view, unless show is 0.
     */
    public static void drawLayer(int layer, int show) {
        if(show == 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        int dx = -ScrollView.originX, dy = 16 - ScrollView.originY;
        g.translate(dx, dy);
        g.setClip(ScrollView.originX, ScrollView.originY, ScrollView.viewWidth, ScrollView.viewHeight);
        if(layer == 0) {
            for(int i = 0; i < World.spriteCount; i++) {
                World.sprites[i].paint(g);
            }
            exitSprite.paint(g);
            World.deadlySprite.paint(g);
            for(int i = 0; i < actorCount; i++) {
                actors[i].sprite.paint(g);
            }
            shot.paint(g);
        } else {
            for(int i = 0; i < 6; i++) {
                World.teleports[i].paint(g);
            }
        }
        g.translate(-dx, -dy);
        g.setClip(0, 0, 128, 128);
    }
}
