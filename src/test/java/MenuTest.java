import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 3: the main menu: up/down wrap, fire selects; 5 items, 6 once a later stage was reached.
public class MenuTest {

    @Test
    public void menuWrapsSelectsAndListsContinueOnceAStageWasReached() throws Exception {
        GameDriver.toMainMenu(0, false);
        assertEquals(5, GameDriver.get("itemCount"));
        GameDriver.press(Canvas.UP);
        assertEquals(4, GameDriver.get("cursorIndex"));
        GameDriver.press(Canvas.DOWN);
        assertEquals(0, GameDriver.get("cursorIndex"));

        // Item 2 of 5 is High scores; its fire shows the main menu again.
        GameDriver.select(2);
        assertEquals(GameDriver.HISCORES, GameDriver.get("state"));
        GameDriver.set("maxStage", 1);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.MENU_MAIN, 20);
        GameDriver.frames(2);
        assertEquals(6, GameDriver.get("itemCount"));
        assertEquals("Continue", GameDriver.text(((TextLine[])GameDriver.object("menuItems"))[1]));
    }
}
