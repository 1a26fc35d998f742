import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 10: up on a teleport tile plays the sequence and moves the player to its pair.
public class TeleportTest {

    @Test
    public void upOnTeleportMovesToItsPair() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        Player2 p = GameCanvas.player;
        LevelList.actors[1].setState(0x1000);

        // Teleport 1 at (26, 14) is paired with teleport 0 at (12, 16).
        GameDriver.place(26, 14);
        GameDriver.frames(2);
        GameDriver.press(Canvas.UP);
        int seen = p.state;
        for(int i = 0; i < 60 && p.state != 1; i++) {
            GameDriver.frames(1);
            seen |= p.state;
        }
        assertEquals(0x300, seen & 0x300);
        assertEquals(1, p.state);
        assertEquals(12 * 16, p.sprite.posX);
        assertEquals(16 * 16 - 2, p.sprite.posY);
        // The camera comes back to the player, who is shown again.
        GameDriver.waitFor("subState", 0, 50);
        assertEquals(0, GameDriver.get("subState"));
        assertTrue(p.sprite.visible);
        assertEquals(12 * 16 - 42, ScrollView.originX);
        assertEquals(176, ScrollView.originY);
    }
}
