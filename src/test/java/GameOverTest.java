import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 17: game over; fire; a ranking score asks for a name, then the table shows it.
public class GameOverTest {

    @Test
    public void rankingScoreAsksForANameThenTheTableShowsIt() throws Exception {
        GameDriver.toMainMenu(0, false);
        // 700 points: below 1000, above 500.
        GameDriver.gameOver(700);
        assertEquals(GameDriver.ENTER_NAME, GameDriver.get("state"));
        GameDriver.frames(2);

        // Left wraps to the last letter, down wraps A to space; right wraps back, up gives B;
        // held up repeats.
        GameDriver.press(Canvas.LEFT);
        assertEquals(4, GameDriver.get("letterCursor"));
        GameDriver.press(Canvas.DOWN);
        GameDriver.press(Canvas.RIGHT);
        assertEquals(0, GameDriver.get("letterCursor"));
        GameDriver.press(Canvas.UP);
        GameDriver.press(Canvas.RIGHT);
        GameDriver.hold(Canvas.UP, 20);
        byte[] letters = (byte[])GameDriver.object("letterIndices");
        assertTrue(letters[1] >= 4);
        String name = "B" + (char)('A' + letters[1]) + "AA ";
        GameDriver.press(Canvas.FIRE);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
        char[][] names = (char[][])GameDriver.object("highScoreNames");
        int[] scores = (int[])GameDriver.object("highScoreScores");
        assertEquals(name, new String(names[4]));
        assertEquals(700, scores[4]);

        // High scores: the last row drawn is the new one.
        GameDriver.frames(2);
        GameDriver.select(2);
        assertEquals(GameDriver.HISCORES, GameDriver.get("state"));
        GameDriver.frames(2);
        assertEquals("5 " + name + " 00700", GameDriver.text((TextLine)GameDriver.object("tempText")));
    }
}
