import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 8: key 0 shoots while shots are left; the HUD counts shots down; a shot kills an enemy.
public class ShootTest {

    @Test
    public void keyZeroShootsWhileShotsAreLeft() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        // N, the enemy on row 15.
        Actor n = LevelList.actors[1];
        // No shots: nothing happens.
        GameDriver.press(Canvas.KEY_NUM0);
        assertEquals(0, Player2.shotsLeft);
        assertEquals(1, GameCanvas.player.state);

        // The pick-up at column 7 gives 9 shots.
        GameDriver.canvas.keyPressed(GameDriver.code(Canvas.RIGHT));
        for(int i = 0; i < 100 && Player2.shotsLeft == 0; i++) {
            GameDriver.frames(1);
        }
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.RIGHT));
        assertEquals(9, Player2.shotsLeft);
        GameDriver.frames(3);
        GameDriver.press(Canvas.KEY_NUM0);
        assertEquals(8, Player2.shotsLeft);
        GameDriver.frames(2);
        // The HUD shots field (redraw bit 8) was the last one drawn.
        assertEquals("8", GameDriver.text((TextLine)GameDriver.object("tempText")));

        // The shot flies right into the bottom enemy, which dies and is hidden.
        int seen = 0;
        for(int i = 0; i < 200 && n.state != 0x1000; i++) {
            seen |= n.state;
            GameDriver.frames(1);
        }
        assertTrue((seen & 0x40) != 0);
        assertEquals(0x1000, n.state);
        assertFalse(n.sprite.visible);

        // A death puts enemies back, but the killed one stays so.
        GameDriver.place(30, 10);
        GameDriver.waitFor("subState", 1, 100);
        GameDriver.waitFor("subState", 0, 100);
        assertEquals(0x1000, n.state);
        assertFalse(n.sprite.visible);
    }
}
