import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Rules under the menus: a long list scrolls, the HUD pads its count, a hidden tune resumes.
public class MenuRulesTest {

    @Test
    public void fullListScrollsAndHudPads() throws Exception {
        GameDriver.toMainMenu(0, true);
        GameDriver.reachStage(18);
        GameDriver.select(1);
        // maxStage 18 lists stages "02".."18" (17 rows) and Back; 8 rows fit.
        assertEquals(18, GameDriver.get("itemCount"));
        assertEquals("Level 18", GameDriver.text(((TextLine[])GameDriver.object("menuItems"))[16]));
        GameDriver.press(Canvas.UP);
        assertEquals(10, GameDriver.get("scrollTop"));
        assertEquals(7, GameDriver.get("cursorIndex"));
        GameDriver.press(Canvas.DOWN);
        assertEquals(0, GameDriver.get("scrollTop"));
        assertEquals(0, GameDriver.get("cursorIndex"));
        GameDriver.press(Canvas.UP);
        GameDriver.press(Canvas.UP);
        assertEquals(10, GameDriver.get("scrollTop"));
        assertEquals(6, GameDriver.get("cursorIndex"));
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.LEVEL_INTRO, 100);
        assertEquals(17, GameDriver.get("stage"));
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.SCROLL, 20);
        GameDriver.press(Canvas.DOWN);
        GameDriver.waitFor("subState", 0, 100);
        // The crystals-left field has two places.
        GameCanvas.redrawFlags = 4;
        GameDriver.frames(3);
        assertEquals("01", GameDriver.text((TextLine)GameDriver.object("tempText")));
    }
}
