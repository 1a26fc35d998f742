import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 11: pick-ups and switches; the exit, crystals left and enemies are shown by the camera.
public class TriggerTest {

    static void walk(int key, int state) throws Exception {
        GameDriver.canvas.keyPressed(GameDriver.code(key));
        GameDriver.waitFor("state", state, 400);
        assertEquals(state, GameDriver.get("state"));
    }

    @Test
    public void switchesAndPickUpsWork() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        // M, trapped in the hole within 2 s, and N, the enemy on row 15.
        Actor m = LevelList.actors[0], n = LevelList.actors[1];
        // A crystal counts once.
        GameDriver.hold(Canvas.RIGHT, 10);
        GameDriver.hold(Canvas.LEFT, 15);
        assertEquals(1, LevelList.crystalsCollected);
        assertEquals(4, LevelList.crystalsLeft);

        // E shows the exit, which rises into place.
        assertFalse(LevelList.exitSprite.visible);
        GameDriver.place(7, 5);
        walk(Canvas.RIGHT, GameDriver.SHOW_EXIT);
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.RIGHT));
        GameDriver.waitFor("state", GameDriver.GAME, 300);
        assertTrue(LevelList.exitSprite.visible);
        assertEquals(LevelList.exitY - 16, LevelList.exitSprite.posY);

        // C tours the crystals left; on to the effects and V, which tours and kills the enemy.
        for(int i = 0; i < 100 && m.state != 0x80; i++) {
            GameDriver.frames(1);
        }
        GameDriver.place(11, 10);
        walk(Canvas.RIGHT, GameDriver.SHOW_CRYSTALS);
        walk(Canvas.RIGHT, GameDriver.GAME);
        walk(Canvas.RIGHT, GameDriver.SHOW_ACTORS);
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.RIGHT));
        GameDriver.waitFor("state", GameDriver.GAME, 300);
        assertEquals(2, LevelList.crystalsCollected);
        assertEquals(0x1000, n.state);
        assertFalse(n.sprite.visible);
        assertEquals(0x80, m.state);
        // The effect pick-ups z, y, x set their timers in turn, and these count down.
        int a = LevelList.firstEffectTimer, b = LevelList.secondEffectTimer;
        assertTrue(a < 375 && a > b && b > LevelList.thirdEffectTimer && LevelList.thirdEffectTimer > 0);
    }
}
