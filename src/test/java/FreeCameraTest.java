import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 13: `*` moves the view with the arrows and shows edge arrows; `*` or fire glides back.
public class FreeCameraTest {

    // Over 16 frames, which edge arrows were visible: left, right, top, bottom as bits 8, 4, 2, 1.
    static int arrowsSeen() throws Exception {
        int seen = 0;
        for(int i = 0; i < 16; i++) {
            GameDriver.frames(1);
            seen |= (GameCanvas.arrowUp.visible ? 8 : 0) | (GameCanvas.arrowRight.visible ? 4 : 0)
                | (GameCanvas.arrowDown.visible ? 2 : 0) | (GameCanvas.arrowLeft.visible ? 1 : 0);
        }
        return seen;
    }

    @Test
    public void freeCameraMovesAndGlidesBack() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        int x = GameCanvas.player.sprite.posX;
        // The view starts at the bottom left.
        assertEquals(0, ScrollView.originX);
        assertEquals(176, ScrollView.originY);

        GameDriver.press(Canvas.KEY_STAR);
        assertEquals(3, GameDriver.get("subState"));
        assertEquals(4 | 2, arrowsSeen());
        // Left and down are at their limits already.
        GameDriver.hold(Canvas.LEFT, 3);
        GameDriver.hold(Canvas.DOWN, 3);
        assertEquals(0, ScrollView.originX);
        assertEquals(176, ScrollView.originY);

        // Right and up to the top right corner, where the view stops.
        GameDriver.hold(Canvas.RIGHT, 60);
        GameDriver.hold(Canvas.UP, 30);
        assertEquals(32 * 16 - 128, ScrollView.originX);
        assertEquals(0, ScrollView.originY);
        assertEquals(8 | 1, arrowsSeen());
        assertEquals(x, GameCanvas.player.sprite.posX);

        // Fire ends it: the arrows hide and the camera glides back.
        GameDriver.press(Canvas.FIRE);
        assertEquals(1, GameDriver.get("subState"));
        GameDriver.waitFor("subState", 0, 100);
        assertEquals(0, ScrollView.originX);
        assertEquals(176, ScrollView.originY);
        assertEquals(0, arrowsSeen());
    }
}
