import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real Game in MicroEmulator without a window and drives its GameCanvas.
 */
public final class GameDriver {

    public static GameCanvas canvas;

    public static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "Game" });
        for(int i = 0; i < 500 && (GameCanvas.instance == null || GameCanvas.texts == null && get("state") != 20); i++) {
            Thread.sleep(10);
        }
        canvas = GameCanvas.instance;
        frames(2);
        return canvas;
    }

    // Waits until the game loop has run n more frames of logic.
    public static void frames(int n) throws InterruptedException {
        int end = GameCanvas.frameCounter + n;
        for(int i = 0; i < n * 20 + 50 && GameCanvas.frameCounter < end; i++) {
            Thread.sleep(5);
        }
    }

    public static void waitFor(String field, int value, int maxFrames) throws Exception {
        for(int i = 0; i < maxFrames && get(field) != value; i++) {
            frames(1);
        }
    }

    public static void press(int action) throws InterruptedException {
        int code = action == Canvas.KEY_STAR || action == Canvas.KEY_NUM0 ? action : canvas.getKeyCode(action);
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(1);
    }

    public static void hold(int action, int n) throws InterruptedException {
        int code = action == Canvas.KEY_STAR || action == Canvas.KEY_NUM0 ? action : canvas.getKeyCode(action);
        canvas.keyPressed(code);
        frames(n);
        canvas.keyReleased(code);
        frames(1);
    }

    public static int get(String name) throws Exception {
        return ((Number)field(name).get(GameCanvas.instance)).intValue();
    }

    public static void set(String name, int value) throws Exception {
        field(name).setInt(GameCanvas.instance, value);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
