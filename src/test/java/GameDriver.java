import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real Game in MicroEmulator without a window and drives its GameCanvas with keys.
 * Each test class runs in its own JVM, so each starts one game.
 */
public final class GameDriver {

    // GameCanvas states, as its STATE_ constants.
    public static final int GAME = 0, SCROLL = 1, SHOW_EXIT = 2, SHOW_CRYSTALS = 3, SHOW_ACTORS = 4,
        LOAD_LEVEL = 5, LEVEL_INTRO = 6, PAUSE_MENU = 7, GAMEOVER = 8, LEVEL_DONE = 9, HINT = 10,
        INTRO_STORY = 11, GAME_COMPLETED = 12, ENTER_NAME = 13, TRANSITION = 14, MENU_MAIN = 15,
        SELECT_LEVEL = 16, OPTIONS = 17, HISCORES = 18, STORY = 19, CHOOSE_LANGUAGE = 20,
        ASK_MUSIC = 21;

    public static GameCanvas canvas;

    // Starts the game to its language menu.
    public static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "Game" });
        for(int i = 0; i < 1000 && GameCanvas.instance == null; i++) {
            Thread.sleep(10);
        }
        canvas = GameCanvas.instance;
        frames(3);
        return canvas;
    }

    // Starts the game and answers the language (0..3) and music questions up to the main menu.
    public static GameCanvas toMainMenu(int language, boolean music) throws Exception {
        start();
        select(language);
        waitFor("state", ASK_MUSIC, 20);
        select(music ? 0 : 1);
        // The start pictures wait 4 and 6 seconds; the deadline is moved up.
        for(int i = 0; i < 400 && get("state") != MENU_MAIN; i++) {
            GameCanvas.deadline = 0;
            frames(1);
        }
        frames(2);
        return canvas;
    }

    // From the main menu: a new game, through the intro, to play on stage 1 with hints off.
    public static void newGame() throws Exception {
        GameCanvas.optionFlags &= ~1;
        select(0);
        waitFor("state", INTRO_STORY, 20);
        frames(2);
        press(Canvas.FIRE);
        waitFor("state", LEVEL_INTRO, 100);
        frames(2);
        press(Canvas.FIRE);
        waitFor("state", SCROLL, 20);
        press(Canvas.DOWN);
        waitFor("subState", 0, 100);
    }

    // From the main menu: sets the furthest stage reached, through High scores and back, so the
    // main menu is built again.
    public static void reachStage(int stage) throws Exception {
        select(2);
        set("maxStage", stage);
        press(Canvas.FIRE);
        waitFor("state", MENU_MAIN, 20);
    }

    // From the main menu: a new game that ends at once with this score; fire on game over.
    public static void gameOver(int score) throws Exception {
        newGame();
        Player2.score = score;
        Player2.lives = 1;
        Player2.hits = 1;
        // The deadly object takes the last hit of the last life.
        place(30, 10);
        waitFor("state", GAMEOVER, 100);
        frames(2);
        press(Canvas.FIRE);
    }

    // Moves the menu cursor down to the item and selects it.
    public static void select(int item) throws Exception {
        for(int i = 0; i < item; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        frames(2);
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

    public static int code(int key) {
        return key == Canvas.KEY_STAR || key == Canvas.KEY_NUM0 ? key : canvas.getKeyCode(key);
    }

    // A key press of 2 frames; key is a game action or KEY_STAR / KEY_NUM0.
    public static void press(int key) throws InterruptedException {
        hold(key, 2);
    }

    public static void hold(int key, int n) throws InterruptedException {
        canvas.keyPressed(code(key));
        frames(n);
        canvas.keyReleased(code(key));
        frames(1);
    }

    // Puts the player on a tile: column, body row.
    public static void place(int col, int row) {
        GameCanvas.player.sprite.setPosition(col << 4, (row << 4) - 2);
    }

    public static String text(TextLine line) {
        return new String(line.chars, 0, line.length);
    }

    public static int get(String name) throws Exception {
        return ((Number)field(name).get(GameCanvas.instance)).intValue();
    }

    public static Object object(String name) throws Exception {
        return field(name).get(GameCanvas.instance);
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
