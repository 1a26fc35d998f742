import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Rules under walking and ladders: enemy in the 0x100 hole, slow ground, a long ladder.
public class MoveRulesTest {

    static Player2 p;

    static int tile(int col, int row) {
        return Level.tileFlags[col + row * Level.columns];
    }

    // Pixels walked a frame, times 10, over 10 frames.
    static int speed() throws Exception {
        GameDriver.frames(1);
        Thread.sleep(10);
        int x = p.sprite.posX, f = GameCanvas.frameCounter;
        GameDriver.frames(10);
        Thread.sleep(10);
        return (p.sprite.posX - x) * 10 / (GameCanvas.frameCounter - f);
    }

    @Test
    public void holeSlowGroundAndLongLadder() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        p = GameCanvas.player;
        LevelList.actors[1].setState(0x1000);

        // The enemy from (9, 10) falls into the hole at (6, 11), which becomes ground.
        Actor a = LevelList.actors[0];
        for(int i = 0; i < 250 && a.state != 0x80; i++) {
            GameDriver.frames(1);
        }
        assertEquals(0x80, a.state);
        assertEquals(0x800, tile(6, 11));
        assertEquals(6, (a.sprite.posX + 8) >> 4);
        // Trapped, it does no harm.
        p.sprite.setPosition(a.sprite.posX, a.sprite.posY);
        GameDriver.frames(5);
        assertEquals(3, Player2.hits);
        assertEquals(0x80, a.state);

        // Slow ground (columns 4-6 of row 16) takes 2 pixels a step, other ground 3.
        GameDriver.place(4, 15);
        GameDriver.canvas.keyPressed(GameDriver.code(Canvas.RIGHT));
        GameDriver.frames(2);
        assertEquals(20, speed(), 2);
        for(int i = 0; i < 30 && p.sprite.posX < 7 * 16; i++) {
            GameDriver.frames(1);
        }
        assertEquals(30, speed(), 2);
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.RIGHT));

        // A ladder at the feet reaches down through the empty rows, and stops at a trigger.
        GameDriver.place(15, 5);
        GameDriver.press(Canvas.FIRE);
        GameDriver.frames(10);
        for(int row = 6; row <= 9; row++) {
            assertEquals(2052, tile(16, row));
        }
        assertEquals(0x4000, tile(16, 10) & 0x4000);
    }
}
