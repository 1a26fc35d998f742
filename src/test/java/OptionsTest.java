import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

// Job 19: Options turn hints and music on and off, from the main menu and the pause menu.
public class OptionsTest {

    @Test
    public void hintsAndMusicToggleFromMainMenuAndPauseMenu() throws Exception {
        GameCanvas c = GameDriver.toMainMenu(0, false);
        TextLine[] items = (TextLine[])GameDriver.object("menuItems");
        GameDriver.select(1);
        GameDriver.press(Canvas.RIGHT);
        GameDriver.press(Canvas.DOWN);
        GameDriver.press(Canvas.LEFT);
        assertEquals(0, GameCanvas.optionFlags & 1);
        // Music turned on in the menu starts the menu tune.
        assertEquals(1, GameDriver.get("musicEnabled"));
        assertEquals(0, GameDriver.get("currentMusic"));
        assertEquals("NoYes", GameDriver.text(items[0]) + GameDriver.text(items[1]));
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.MENU_MAIN, 20);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));

        // From play: pause menu item 2; up wraps to the music row.
        GameDriver.newGame();
        c.commandAction((Command)GameDriver.object("pauseCmd"), c);
        GameDriver.waitFor("state", GameDriver.PAUSE_MENU, 20);
        GameDriver.frames(2);
        GameDriver.select(2);
        assertEquals(GameDriver.OPTIONS, GameDriver.get("state"));
        GameDriver.press(Canvas.LEFT);
        GameDriver.press(Canvas.UP);
        GameDriver.press(Canvas.RIGHT);
        assertEquals(1, GameCanvas.optionFlags & 1);
        assertEquals(0, GameDriver.get("musicEnabled"));
        assertEquals(-1, GameDriver.get("currentMusic"));
        assertEquals("YesNo", GameDriver.text(items[0]) + GameDriver.text(items[1]));
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.PAUSE_MENU, 20);
        assertEquals(GameDriver.PAUSE_MENU, GameDriver.get("state"));
    }
}
