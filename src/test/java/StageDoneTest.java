/*
 * Plays the first stage to its end: a crystal is picked up, the E tile raises the exit, and
 * walking into the exit at column 26 opens the stage-done screen, whose total must match the score
 * before fire loads the next stage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 15: the exit shows crystals %, lives bonus and total; fire loads the next stage.
public class StageDoneTest {

    @Test
    public void exitScoresTheStageAndFireLoadsTheNext() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        // One crystal of 5, then E and the exit.
        GameDriver.hold(Canvas.RIGHT, 10);
        assertEquals(1, LevelList.crystalsCollected);
        GameDriver.place(7, 5);
        GameDriver.canvas.keyPressed(GameDriver.code(Canvas.RIGHT));
        GameDriver.waitFor("state", GameDriver.SHOW_EXIT, 50);
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.RIGHT));
        // The exit reveal is a camera sequence; play resumes only once the state is back at GAME.
        GameDriver.waitFor("state", GameDriver.GAME, 300);
        GameDriver.place(26, 5);
        GameDriver.canvas.keyPressed(GameDriver.code(Canvas.RIGHT));
        GameDriver.waitFor("state", GameDriver.LEVEL_DONE, 50);
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.RIGHT));
        GameDriver.frames(3);

        // 1/5 = 20 % gives 200; (3 - 1) * 3 + 3 = 9 lives give 225; the total is 425.
        assertEquals(425, Player2.score);
        // The last text drawn is the total line: the texts[18] label followed by the score padded
        // to five digits.
        String total = GameDriver.text(GameCanvas.texts[18]) + "00425";
        assertEquals(total, GameDriver.text((TextLine)GameDriver.object("tempText")));

        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.LEVEL_INTRO, 100);
        assertEquals(GameDriver.LEVEL_INTRO, GameDriver.get("state"));
        // Fire moves to stage index 1 and records it as the highest reached, keeping the score.
        assertEquals(1, GameDriver.get("stage"));
        assertEquals(1, GameDriver.get("maxStage"));
        assertEquals(425, Player2.score);
    }
}
