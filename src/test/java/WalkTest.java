import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 6: walking, walls, falling, pits, standing on sprites; the camera follows the player.
public class WalkTest {

    static Player2 p;

    // Holds the key until the player is in the state, at most max frames; true if it was.
    static boolean holdUntil(int key, int state, int max) throws Exception {
        GameDriver.canvas.keyPressed(GameDriver.code(key));
        boolean seen = false;
        for(int i = 0; i < max && !(seen = p.state == state); i++) {
            GameDriver.frames(1);
        }
        GameDriver.canvas.keyReleased(GameDriver.code(key));
        return seen;
    }

    @Test
    public void walkFallAndRide() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        p = GameCanvas.player;
        // The enemy on the bottom floor is taken out of the way.
        LevelList.actors[1].setState(0x1000);

        // The wall in column 0 stops the player at column 1.
        GameDriver.hold(Canvas.LEFT, 6);
        assertEquals(16, p.sprite.posX + p.sprite.boxX);
        assertEquals(1, p.state);

        // Walking right ends in the pit at columns 12-13; the view follows.
        assertTrue(holdUntil(Canvas.RIGHT, 4, 150));
        GameDriver.frames(2);
        assertEquals(4, p.state);
        assertEquals(12, (p.sprite.posX + 8) >> 4, 1);
        int dx = p.sprite.posX - ScrollView.originX;
        assertTrue(dx == 42 || dx == 70);
        // Down drops through into the hole below: falling, landing, standing.
        assertTrue(holdUntil(Canvas.DOWN, 32, 40));
        GameDriver.frames(10);
        assertEquals(1, p.state);
        assertEquals(16, (p.sprite.posY + 2) >> 4);

        // The one-tile step at column 20 stops the player.
        GameDriver.place(17, 15);
        GameDriver.hold(Canvas.RIGHT, 15);
        assertEquals(320, p.sprite.posX + p.sprite.boxX + p.sprite.boxW);
        assertEquals(15, (p.sprite.posY + 2) >> 4);

        // Stepping onto the platform at (2, 6) makes it sink with the player to the floor below.
        GameDriver.place(1, 5);
        for(int i = 0; i < 6 && p.hitIndex != 0; i++) {
            GameDriver.press(Canvas.RIGHT);
        }
        assertEquals(0, p.hitIndex);
        GameDriver.frames(90);
        assertEquals(160, World.sprites[0].posY);
        assertEquals(160, p.sprite.posY + 18);
        // The view rises with the player to 37 or 55 pixels above it.
        int dy = p.sprite.posY - ScrollView.originY;
        assertTrue(dy == 37 || dy == 55);
        assertEquals(0, ScrollView.originX);
    }
}
