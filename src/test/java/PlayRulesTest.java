import static org.junit.Assert.*;

import org.junit.Test;

// The high score rules under game over.
public class PlayRulesTest {

    @Test
    public void lowScoreAsksNoNameAndAnEqualScoreRanksAbove() throws Exception {
        GameDriver.toMainMenu(0, false);
        int[] scores = (int[])GameDriver.object("highScoreScores");
        GameDriver.gameOver(499);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
        assertEquals(500, scores[4]);
        // As insertHighScore says: above the equal score, which moves down.
        GameDriver.frames(2);
        GameDriver.gameOver(1500);
        assertEquals(GameDriver.ENTER_NAME, GameDriver.get("state"));
        assertEquals(2, GameDriver.get("highlightRow"));
        assertEquals(1500, scores[3]);
        assertEquals(1000, scores[4]);
    }
}
