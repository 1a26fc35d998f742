import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// Job 9: a touch costs a hit, three hits a life, blinking protects; the deadly object kills;
// a death with lives left restarts the player, none left is game over.
public class HazardTest {

    static Player2 p;

    // The hit icons of the HUD on screen; the canvas is 22 pixels down in the display.
    static int[] icons() {
        return ((BufferedImage)((J2SEMutableImage)((J2SEDisplayGraphics)GameCanvas.graphics)
            .getImage()).getImage()).getRGB(13, 25, 26, 9, null, 0, 26);
    }

    // Keeps the player, and the others, on the enemy's tile until the hits left change.
    static void touch(Actor n, Actor... others) throws Exception {
        for(int i = 0; i < 150 && p.timer != 0; i++) {
            GameDriver.frames(1);
        }
        int c = Player2.hits;
        for(int i = 0; i < 50 && Player2.hits == c; i++) {
            for(Actor o : others) {
                o.sprite.setPosition(n.sprite.posX, n.sprite.posY);
            }
            GameDriver.place((n.sprite.posX + 8) >> 4, 15);
            GameDriver.frames(1);
        }
    }

    // Waits for the death and the restart at the start tile.
    static void restart() throws Exception {
        for(int i = 0; i < 200 && (p.state == 0x40 || GameDriver.get("subState") != 0); i++) {
            GameDriver.frames(1);
        }
        assertEquals(1, p.state);
        assertEquals(p.startX, p.sprite.posX);
    }

    @Test
    public void hitsLivesDeadlyObjectAndGameOver() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.newGame();
        p = GameCanvas.player;
        // M, trapped in the hole within 2 s, and N, the enemy on row 15.
        Actor m = LevelList.actors[0], n = LevelList.actors[1];
        int[] three = icons();
        touch(n);
        assertEquals(2, Player2.hits);
        assertEquals(3, Player2.lives);
        GameDriver.frames(2);
        assertFalse(Arrays.equals(three, icons()));
        // Blinking: on the enemy for 40 frames, no further hit.
        int seen = 0;
        for(int i = 0; i < 40; i++) {
            GameDriver.place((n.sprite.posX + 8) >> 4, 15);
            GameDriver.frames(1);
            seen |= p.sprite.visible ? 1 : 2;
        }
        assertEquals(3, seen);
        assertEquals(2, Player2.hits);

        touch(n);
        assertEquals(1, Player2.hits);
        touch(n);
        // The third hit costs a life and refills the hits.
        assertEquals(0x40, p.state);
        assertEquals(2, Player2.lives);
        assertEquals(3, Player2.hits);
        restart();
        assertArrayEquals(three, icons());
        // The trapped enemy stays trapped.
        assertEquals(0x80, m.state);

        // The deadly object: the death animation and a restart, for one hit.
        GameDriver.place(30, 10);
        GameDriver.frames(2);
        assertEquals(0x40, p.state);
        restart();
        assertEquals(2, Player2.hits);
        assertEquals(2, Player2.lives);

        // Two enemies on the player in one frame cost one hit.
        m.reset();
        touch(n, m);
        assertEquals(1, Player2.hits);
        assertEquals(2, Player2.lives);

        // The last hit of the last life: game over.
        Player2.lives = 1;
        Player2.hits = 1;
        touch(n);
        GameDriver.waitFor("state", GameDriver.GAMEOVER, 100);
        assertEquals(GameDriver.GAMEOVER, GameDriver.get("state"));
    }
}
