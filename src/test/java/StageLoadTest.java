import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 5: loading screen, level name "01", fire starts play, the map pan, any key ends it.
public class StageLoadTest {

    @Test
    public void loadIntroPanAndGlideBack() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.select(0);
        GameDriver.waitFor("state", GameDriver.INTRO_STORY, 20);
        GameDriver.frames(2);
        // The loading screen lasts one frame: polled without frame waits.
        GameDriver.canvas.keyPressed(GameDriver.code(Canvas.FIRE));
        boolean loading = false;
        for(int i = 0; i < 2000 && GameDriver.get("state") != GameDriver.LEVEL_INTRO; i++) {
            loading |= GameDriver.get("state") == GameDriver.LOAD_LEVEL;
            Thread.sleep(1);
        }
        GameDriver.canvas.keyReleased(GameDriver.code(Canvas.FIRE));
        assertTrue(loading);
        assertEquals(GameDriver.LEVEL_INTRO, GameDriver.get("state"));
        assertTrue(GameDriver.text(GameCanvas.texts[11]).endsWith("01"));
        // No key: the intro stays.
        GameDriver.frames(10);
        assertEquals(GameDriver.LEVEL_INTRO, GameDriver.get("state"));

        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("state", GameDriver.SCROLL, 20);
        assertEquals(GameDriver.SCROLL, GameDriver.get("state"));
        int x = ScrollView.originX;
        GameDriver.frames(10);
        assertTrue(ScrollView.originX > x);
        assertEquals(GameDriver.SCROLL, GameDriver.get("state"));

        // Any key ends the pan; the camera glides back to the player at the bottom left.
        GameDriver.press(Canvas.LEFT);
        assertEquals(GameDriver.GAME, GameDriver.get("state"));
        assertEquals(1, GameDriver.get("subState"));
        GameDriver.waitFor("subState", 0, 100);
        assertEquals(0, GameDriver.get("subState"));
        assertEquals(0, ScrollView.originX);
        assertEquals(176, ScrollView.originY);
        assertEquals(16, GameCanvas.player.sprite.posX);
    }
}
