import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 12: with hints on, a hint tile shows its text page once; fire resumes.
public class HintTest {

    static int state() throws Exception {
        return GameDriver.get("state");
    }

    @Test
    public void hintPageShowsOnceWithHintsOn() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        LevelList.actors[1].setState(0x1000);

        // Hints off: walking over hint 0 at (2, 15) shows nothing.
        GameDriver.hold(Canvas.RIGHT, 10);
        assertEquals(GameDriver.GAME, state());
        assertEquals(0, GameCanvas.stageProgress);

        // Hints on: walking back over it shows page 0.
        GameCanvas.optionFlags |= 1;
        GameDriver.canvas.keyPressed(GameDriver.code(Canvas.LEFT));
        GameDriver.waitFor("state", GameDriver.HINT, 30);
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.LEFT));
        assertEquals(GameDriver.HINT, state());
        assertEquals(0, GameCanvas.pageTarget);
        assertEquals(1, GameCanvas.stageProgress);
        GameDriver.frames(10);
        assertEquals(GameDriver.HINT, state());
        GameDriver.press(Canvas.FIRE);
        assertEquals(GameDriver.GAME, state());

        // Once shown, walking over it again shows nothing; up on it shows it again.
        GameDriver.place(1, 15);
        GameDriver.hold(Canvas.RIGHT, 3);
        GameDriver.frames(5);
        assertEquals(GameDriver.GAME, state());
        GameDriver.place(2, 15);
        GameDriver.press(Canvas.UP);
        assertEquals(GameDriver.HINT, state());
        GameDriver.press(Canvas.FIRE);
        assertEquals(GameDriver.GAME, state());
    }
}
