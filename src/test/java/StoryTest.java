/*
 * Opens Story from main-menu item 3, checks that the first page break matches what drawParagraph
 * returns for the story text, pages down until pageEnds holds 0, steps back once and returns to
 * the menu with fire.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Job 21: Story shows the story text pages from the main menu.
public class StoryTest {

    @Test
    public void storyPagesTurnAndFireReturnsToTheMenu() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.select(3);
        assertEquals(GameDriver.STORY, GameDriver.get("state"));
        GameDriver.frames(2);
        // The first page shows the story text (texts[38]) in a 110-pixel box.
        short[] ends = (short[])GameDriver.object("pageEnds");
        Graphics g = Image.createImage(128, 128).getGraphics();
        assertEquals(ends[0], GameCanvas.instance.text.drawParagraph(g, -6, 0, 116, 110,
                GameCanvas.texts[38], 0));
        int page = 0;
        // A 0 in pageEnds marks the last page, so the loop stops there; each DOWN press raises
        // pageIndex by one.
        while(ends[page] != 0) {
            GameDriver.press(Canvas.DOWN);
            assertEquals(++page, GameDriver.get("pageIndex"));
        }
        // Two or more presses mean the text spans at least three pages.
        assertTrue(page >= 2);
        GameDriver.press(Canvas.UP);
        assertEquals(page - 1, GameDriver.get("pageIndex"));
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.MENU_MAIN, 20);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
    }
}
