import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 7: climbing ladder tiles; fire places a ladder at the feet, or one row up with a charge.
public class LadderTest {

    static Player2 p;

    static int tile(int col, int row) {
        return Level.tileFlags[col + row * Level.columns];
    }

    static int row() {
        return (p.sprite.posY + 2) >> 4;
    }

    // Holds the key until the player stands (state 1) again, at most 60 frames.
    static void climb(int key) throws Exception {
        GameDriver.canvas.keyPressed(GameDriver.code(key));
        GameDriver.frames(2);
        for(int i = 0; i < 60 && p.state != 1; i++) {
            GameDriver.frames(1);
        }
        GameDriver.canvas.keyReleased(GameDriver.code(key));
        GameDriver.frames(2);
    }

    @Test
    public void climbAndPlaceLadders() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        p = GameCanvas.player;
        LevelList.actors[1].setState(0x1000);

        // Facing the step at column 20 without a charge: refused.
        GameDriver.place(19, 15);
        GameDriver.press(Canvas.FIRE);
        GameDriver.frames(10);
        assertEquals(0xc00, tile(20, 15));
        assertEquals(0, Player2.ladderCharges);
        assertEquals(1, p.state);

        // With a charge the step becomes a ladder, and it is climbed.
        GameDriver.place(18, 15);
        GameDriver.frames(2);
        assertEquals(3, Player2.ladderCharges);
        GameDriver.place(19, 15);
        GameDriver.press(Canvas.FIRE);
        GameDriver.frames(10);
        assertEquals(2052, tile(20, 15));
        assertEquals(1, Level.map.stripTiles[20 + 15 * Level.columns]);
        assertEquals(2, Player2.ladderCharges);
        GameDriver.hold(Canvas.RIGHT, 4);
        climb(Canvas.UP);
        assertEquals(14, row());

        // Fire beside the gap at column 23 bridges it with a ladder at the feet.
        GameDriver.place(22, 14);
        GameDriver.press(Canvas.FIRE);
        GameDriver.frames(10);
        assertEquals(2052, tile(23, 15));
        assertEquals(0xc00, tile(23, 16));
        assertEquals(2, Player2.ladderCharges);
        GameDriver.hold(Canvas.RIGHT, 14);
        assertTrue(p.sprite.posX >= 24 * 16);
        assertEquals(14, row());

        // The ladder at column 28 climbs up to the floor in row 10 and back down.
        GameDriver.place(27, 14);
        GameDriver.hold(Canvas.RIGHT, 4);
        climb(Canvas.UP);
        assertEquals(10, row());
        assertEquals(28 * 16, p.sprite.posX);
        climb(Canvas.DOWN);
        assertEquals(14, row());
    }
}
