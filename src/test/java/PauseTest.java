import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

// Job 14: the pause command or hiding the app opens the pause menu: resume, restart, options,
// main menu.
public class PauseTest {

    static void pause() throws Exception {
        GameDriver.canvas.commandAction((Command)GameDriver.object("pauseCmd"), GameDriver.canvas);
        GameDriver.waitFor("state", GameDriver.PAUSE_MENU, 20);
        assertEquals(GameDriver.PAUSE_MENU, GameDriver.get("state"));
    }

    @Test
    public void pauseMenuResumesRestartsOpensOptionsAndLeaves() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        Player2 p = GameCanvas.player;
        GameDriver.hold(Canvas.RIGHT, 8);
        int x = p.sprite.posX;
        assertTrue(x > p.startX);

        // Resume: play goes on where it was.
        pause();
        GameDriver.select(0);
        assertEquals(GameDriver.GAME, GameDriver.get("state"));
        assertEquals(x, p.sprite.posX);

        // Hiding and showing the app pauses; options return to the pause menu.
        GameDriver.canvas.hideNotify();
        GameDriver.canvas.showNotify();
        assertEquals(GameDriver.PAUSE_MENU, GameDriver.get("state"));
        GameDriver.frames(2);
        GameDriver.select(2);
        assertEquals(GameDriver.OPTIONS, GameDriver.get("state"));
        GameDriver.select(0);
        assertEquals(GameDriver.PAUSE_MENU, GameDriver.get("state"));

        // Restart: takeHit(true) costs one hit, then the player dies and starts again.
        GameDriver.select(1);
        assertEquals(0x40, p.state);
        assertEquals(2, Player2.hits);
        assertEquals(3, Player2.lives);
        for(int i = 0; i < 200 && (p.state == 0x40 || GameDriver.get("subState") != 0); i++) {
            GameDriver.frames(1);
        }
        assertEquals(p.startX, p.sprite.posX);

        // Main menu.
        pause();
        GameDriver.select(3);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
    }
}
