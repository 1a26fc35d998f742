import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Test;

// Job 23: each screen's tune starts, stops and resumes as GameCanvas asks, while music is on.
public class MusicTest {

    @Test
    public void tunesFollowTheScreens() throws Exception {
        // Tune 5 of the start pictures is StartTest's; the menu plays tune 0.
        GameCanvas c = GameDriver.toMainMenu(0, true);
        assertEquals(0, GameDriver.get("currentMusic"));
        // Hiding stops the music player but keeps the id; showing starts the menu tune again.
        c.hideNotify();
        assertNull(GameDriver.object("musicPlayer"));
        assertEquals(0, GameDriver.get("currentMusic"));
        c.showNotify();
        assertEquals(Player.STARTED, player().getState());

        // The stage tune is loaded with the stage and started when its intro ends.
        GameDriver.select(0);
        GameDriver.waitFor("state", GameDriver.INTRO_STORY, 20);
        GameDriver.frames(2);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.LEVEL_INTRO, 100);
        assertEquals(2, GameDriver.get("currentMusic"));
        assertEquals(Player.REALIZED, player().getState());
        GameDriver.frames(2);
        GameDriver.press(Canvas.FIRE);
        assertEquals(Player.STARTED, player().getState());
        GameDriver.press(Canvas.DOWN);
        GameDriver.waitFor("subState", 0, 100);

        // Restart from the pause menu kills the player: tune 4.
        c.commandAction((Command)GameDriver.object("pauseCmd"), c);
        GameDriver.waitFor("state", GameDriver.PAUSE_MENU, 20);
        GameDriver.frames(2);
        GameDriver.select(1);
        assertEquals(4, GameDriver.get("currentMusic"));
        for(int i = 0; i < 300 && GameCanvas.player.state != 1; i++) {
            GameDriver.frames(1);
        }
        GameDriver.waitFor("subState", 0, 100);

        // The switch E shows the exit; touching the exit ends the stage: tune 1.
        GameDriver.place(8, 5);
        GameDriver.waitFor("state", GameDriver.SHOW_EXIT, 20);
        GameDriver.waitFor("state", GameDriver.GAME, 200);
        GameDriver.waitFor("subState", 0, 100);
        GameDriver.place(27, 5);
        GameDriver.waitFor("state", GameDriver.LEVEL_DONE, 20);
        GameDriver.waitFor("currentMusic", 1, 20);
        assertEquals(1, GameDriver.get("currentMusic"));

        // With music off the next stage loads no tune.
        GameDriver.set("musicEnabled", 0);
        GameDriver.frames(2);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.LEVEL_INTRO, 100);
        assertEquals(-1, GameDriver.get("currentMusic"));
        assertNull(GameDriver.object("musicPlayer"));
    }

    static Player player() throws Exception {
        return (Player)GameDriver.object("musicPlayer");
    }
}
