import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 20: High scores show the five-row table, by default 2500..500 for AAAAA.
public class HighScoresTest {

    @Test
    public void tableShowsFiveDefaultRowsAndFireReturns() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.select(2);
        assertEquals(GameDriver.HISCORES, GameDriver.get("state"));
        GameDriver.frames(2);
        assertArrayEquals(new int[] { 2500, 2000, 1500, 1000, 500 },
                (int[])GameDriver.object("highScoreScores"));
        // tempText holds the last row drawn: rank, name and a five-place score.
        assertEquals("5 AAAAA 00500", GameDriver.text((TextLine)GameDriver.object("tempText")));

        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.MENU_MAIN, 20);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
    }
}
