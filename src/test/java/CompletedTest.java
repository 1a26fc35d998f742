import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 16: the game is completed after stage 18: ending pages, then name entry when the score ranks.
public class CompletedTest {

    @Test
    public void lastStageLeadsToTheEndingAndNameEntry() throws Exception {
        GameDriver.toMainMenu(0, false);
        // Stage 18 unlocked; the main menu is drawn again, with Select level.
        GameDriver.set("maxStage", 17);
        GameDriver.field("needsInit").setBoolean(GameDriver.canvas, false);
        GameDriver.frames(3);
        GameDriver.select(1);
        // Up from the top wraps to Back, then the last stage.
        GameDriver.press(Canvas.UP);
        GameDriver.press(Canvas.UP);
        GameDriver.select(0);
        GameDriver.waitFor("state", GameDriver.LEVEL_INTRO, 100);
        GameDriver.frames(2);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.SCROLL, 20);
        GameDriver.press(Canvas.DOWN);
        GameDriver.waitFor("subState", 0, 100);

        GameDriver.canvas.keyPressed(GameDriver.code(Canvas.RIGHT));
        GameDriver.waitFor("state", GameDriver.LEVEL_DONE, 200);
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.RIGHT));
        GameDriver.frames(3);
        // 100 % gives 1000, 9 lives 225.
        assertEquals(1225, Player2.score);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.GAME_COMPLETED, 20);
        assertEquals(GameDriver.GAME_COMPLETED, GameDriver.get("state"));

        GameDriver.frames(2);
        short[] pages = (short[])GameDriver.object("pageEnds");
        for(int i = 0; i < 12 && pages[GameDriver.get("pageIndex")] != 0; i++) {
            GameDriver.press(Canvas.RIGHT);
        }
        assertTrue(GameDriver.get("pageIndex") > 0);
        assertEquals(0, pages[GameDriver.get("pageIndex")]);

        // 1225 ranks below 1500: row 3, and 1000 moves down.
        GameDriver.press(Canvas.FIRE);
        assertEquals(GameDriver.ENTER_NAME, GameDriver.get("state"));
        int[] scores = (int[])GameDriver.object("highScoreScores");
        assertEquals(3, GameDriver.get("highlightRow"));
        assertEquals(1225, scores[3]);
        assertEquals(1000, scores[4]);
        GameDriver.frames(2);
        GameDriver.press(Canvas.FIRE);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
    }
}
