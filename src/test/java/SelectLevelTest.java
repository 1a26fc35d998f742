/*
 * Uses GameDriver to reach the main menu and mark stage 3 as reached, opens the level list from
 * main-menu item 1 and checks its rows, leaves by Back, then reopens the list and starts a stage
 * from a row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 18: Select level lists the reached stages and Back; a row starts its stage.
public class SelectLevelTest {

    @Test
    public void listShowsReachedStagesBackReturnsAndARowStartsItsStage() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.reachStage(3);
        GameDriver.select(1);
        assertEquals(GameDriver.SELECT_LEVEL, GameDriver.get("state"));
        // With stage 3 reached, the list holds three level rows, Level 02 to Level 04, plus Back:
        // 4 items.
        assertEquals(4, GameDriver.get("itemCount"));
        TextLine[] items = (TextLine[])GameDriver.object("menuItems");
        assertEquals("Level 02", GameDriver.text(items[0]));
        assertEquals("Level 04", GameDriver.text(items[2]));
        assertEquals("Back", GameDriver.text(items[3]));

        GameDriver.select(3);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
        GameDriver.select(1);
        // Row 1 starts stage index 2 ("03") without the intro story.
        GameDriver.select(1);
        GameDriver.waitFor("state", GameDriver.LEVEL_INTRO, 100);
        assertEquals(GameDriver.LEVEL_INTRO, GameDriver.get("state"));
        assertEquals(2, GameDriver.get("stage"));
        assertEquals("Level 03", GameDriver.text(GameCanvas.texts[11]));
    }
}
