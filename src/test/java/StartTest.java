import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Jobs 1 and 2: the language menu, the music question, the start pictures and the main menu.
public class StartTest {

    @Test
    public void languageMusicAndStartPicturesLeadToTheMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(GameDriver.CHOOSE_LANGUAGE, GameDriver.get("state"));
        assertEquals(4, GameDriver.get("itemCount"));
        assertNull(GameCanvas.texts);

        // Čeština: /Txt2, whose caron marks become letters.
        GameDriver.select(2);
        GameDriver.waitFor("state", GameDriver.ASK_MUSIC, 20);
        assertEquals(39, GameCanvas.texts.length);
        String all = "";
        for(int i = 0; i < GameCanvas.texts.length; i++) {
            all += GameDriver.text(GameCanvas.texts[i]);
        }
        assertTrue(all.indexOf('\u010d') >= 0 || all.indexOf('\u0161') >= 0);
        assertEquals(-1, all.indexOf('\\'));

        GameDriver.select(0);
        assertEquals(GameDriver.TRANSITION, GameDriver.get("state"));
        assertNull(GameCanvas.player);
        // The first picture plays tune 5 and waits.
        GameDriver.waitFor("subState", 1, 100);
        assertEquals(5, GameDriver.get("currentMusic"));
        GameCanvas.deadline = 0;
        GameDriver.waitFor("subState", 2, 100);
        // Game objects are created with the second picture.
        assertNotNull(GameCanvas.player);
        assertNotNull(GameCanvas.levels);
        assertNotNull(GameCanvas.arrowUp);
        GameCanvas.deadline = 0;
        GameDriver.waitFor("state", GameDriver.MENU_MAIN, 200);
        assertEquals(GameDriver.MENU_MAIN, GameDriver.get("state"));
        assertEquals(0, GameDriver.get("currentMusic"));
    }
}
