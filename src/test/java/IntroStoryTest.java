import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Job 4: New game shows the intro story pages; fire loads stage 1.
public class IntroStoryTest {

    @Test
    public void introPagesTurnBothWaysAndFireLoadsStageOne() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.select(0);
        GameDriver.waitFor("state", GameDriver.INTRO_STORY, 20);
        GameDriver.frames(2);
        short[] ends = (short[])GameDriver.object("pageEnds");
        assertEquals(11, GameCanvas.pageTarget);
        // Left and up do nothing on the first page.
        GameDriver.press(Canvas.LEFT);
        GameDriver.press(Canvas.UP);
        assertEquals(0, GameDriver.get("pageIndex"));
        assertNull(GameDriver.object("currentText"));

        // Right and down turn on. A page shows the text from the previous page's end that fits
        // its box: 45 pixels under the picture on page 0, then 110.
        Graphics g = Image.createImage(128, 128).getGraphics();
        int page = 0;
        while(true) {
            assertEquals(ends[page], GameCanvas.instance.text.drawParagraph(g, 6, 0, 116,
                    page == 0 ? 45 : 110, GameCanvas.texts[36], page == 0 ? 0 : ends[page - 1]));
            if(ends[page] == 0) {
                break;
            }
            GameDriver.press(page % 2 == 0 ? Canvas.RIGHT : Canvas.DOWN);
            assertEquals(++page, GameDriver.get("pageIndex"));
        }
        assertTrue(page >= 2);
        // The last page blinks "Press fire" and turns no further.
        assertSame(GameCanvas.texts[13], GameDriver.object("currentText"));
        Object shown = GameDriver.object("pendingDraw");
        for(int i = 0; i < 10 && shown.equals(GameDriver.object("pendingDraw")); i++) {
            GameDriver.frames(1);
        }
        assertNotEquals(shown, GameDriver.object("pendingDraw"));
        GameDriver.press(Canvas.RIGHT);
        assertEquals(page, GameDriver.get("pageIndex"));
        GameDriver.press(Canvas.LEFT);
        GameDriver.press(Canvas.UP);
        assertEquals(page - 2, GameDriver.get("pageIndex"));

        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.LEVEL_INTRO, 100);
        assertEquals(0, GameDriver.get("stage"));
        assertEquals("Level 01", GameDriver.text(GameCanvas.texts[11]));
    }
}
