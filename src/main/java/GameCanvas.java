/*
 * Runs a small tile-based game on a 128x128 MIDP canvas. The constructor starts a thread that
 * ticks game logic every 40 ms and calls repaint, and paint draws whatever the current state
 * needs. The two sides are linked by needsInit: setting it false makes the next paint redraw that
 * state's screen from scratch and then set it true, and run only advances state logic while it is
 * true. Key bits from keyPressed and keyReleased become one-shot presses through consumeKey, and
 * menus, name entry, the blinking prompt line and music are helpers sharing fields on this canvas.
 * Packed images are turned into indexed PNGs in memory, and progress, options and high scores are
 * read from a record store at construction and written back when the loop ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The public static fields (camera, keys, texts, level objects, graphics) can be reached without
 * an instance, and instance and midlet are set once by the constructor.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static Game midlet;
    public static GameCanvas instance;

    private Player musicPlayer;
    /**
     * Id of the tune currently loaded in musicPlayer, or -1 when none is loaded.
     */
    private int currentMusic = -1;
    /**
     * 0 means music is off. It is set by the music question at start and by the options menu, and
     * it is not part of the saved record.
     */
    private int musicEnabled;

    /**
     * Target frame time in milliseconds; run sleeps whatever part of it the tick did not use.
     */
    private static final int FRAME_SPEED = 40;

    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 128;
    /**
     * Height of the scrolling playfield below the 16-pixel HUD strip, so 16 + 112 fills the
     * 128-pixel screen.
     */
    private static final int SCROLL_HEIGHT = 112;

    /**
     * Name of the record store that holds maxStage, optionFlags and the high score table.
     */
    private static String saveName = "/p";

    // key bits kept in pressedKeys / heldKeys
    private static final int KEY_DOWN = 0x1;
    private static final int KEY_UP = 0x2;
    private static final int KEY_LEFT = 0x4;
    private static final int KEY_RIGHT = 0x8;
    private static final int KEY_FIRE = 0x10;
    /**
     * Set by the 0 key, the star key and the pause command in that order; nothing releases
     * KEY_PAUSE, so commandAction clears its held bit to let each command count once.
     */
    private static final int KEY_NUM0 = 0x1000;
    private static final int KEY_CAMERA = 0x2000;
    private static final int KEY_PAUSE = 0x4000;

    /**
     * screenState values; SCREEN_HIDDEN is a bit ORed in while the canvas is hidden, and
     * screenState 0 ends the run loop.
     */
    private static final int SCREEN_STARTUP = 1;
    private static final int SCREEN_MENU = 2;
    private static final int SCREEN_GAME = 3;
    private static final int SCREEN_HIDDEN = 0x8000;

    /**
     * Absolute time in milliseconds at which the current transition picture ends.
     */
    public static long deadline;
    /**
     * Incremented once per logic tick and used for blinking; SHOW_CRYSTALS resets it to 0, which
     * also shifts every other blink that reads it.
     */
    public static int frameCounter;

    /**
     * Zero-based index of the stage being played; 18 means the last stage is done. maxStage is the
     * highest stage reached and is saved.
     */
    private int stage;
    private int maxStage;
    public int screenState;

    public static Graphics graphics;

    /**
     * Hold the ScrollView origin between frames; while paint draws the sprite layers they hold the
     * difference from the previous frame's origin.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Top-left of the view in map pixels. STATE_TRANSITION reuses viewX as the wipe step (+8 or
     * -8) and viewY as the current row, with -1 and -2 as markers.
     */
    private int viewX;
    private int viewY;

    /**
     * Where moveCamera is heading; set by the follow code in STATE_GAME and by centerCamera.
     */
    private int targetX;
    private int targetY;

    /**
     * Largest view origins for the loaded map, computed at level load and never below 0.
     */
    private int maxViewX;
    private int maxViewY;
    /**
     * Distances from the player to the view's left and top edge; the follow code picks one of each
     * pair from player.flags.
     */
    private int offsetX1;
    private int offsetX2;
    private int offsetY1;
    private int offsetY2;

    public TextRenderer text = new TextRenderer();
    private TextRenderer hudText = new TextRenderer();
    private int lineHeight;
    /**
     * Bit CMD_PAUSE records whether pauseCmd is currently added, so it is added or removed only on
     * a change.
     */
    private byte commandFlags;

    private static final int CMD_PAUSE = 0x01;

    private Command pauseCmd;
    /**
     * Strings of the chosen language, replaced as a whole by loadTexts; the code picks entries by
     * fixed index.
     */
    public static TextLine[] texts;

    private TextLine textLeft = new TextLine("<");
    private TextLine textRight = new TextLine(">");
    /**
     * Scratch line reused for numbers in the HUD, level summary and high score rows.
     */
    private TextLine tempText = new TextLine(30);

    public static Random random = new Random(System.currentTimeMillis());

    public static ScrollView viewport = new ScrollView(10);
    public static Level tiles;
    public static LevelList levels;
    public static Player2 player;

    /**
     * Holds the title screen or a transition picture. It is null while a stage is played, and
     * fillBackground is then true so no code copies from it.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private Image storyImage;

    /**
     * Shown only in free camera mode and hidden by hideArrows everywhere else.
     */
    public static ArrowSprite arrowUp;
    public static ArrowSprite arrowRight;
    public static ArrowSprite arrowDown;
    public static ArrowSprite arrowLeft;

    /**
     * Bit 0 is toggled by the first option; 3 is the default when no record could be read.
     */
    public static byte optionFlags;

    /**
     * Five rows sorted from the highest score down, five characters of name each.
     */
    private char[][] highScoreNames = new char[5][5];
    private int[] highScoreScores = new int[5];
    /**
     * Row that insertHighScore filled and that name entry writes into.
     */
    private int highlightRow;

    // story text selector on text pages, vertical target while panning over the map
    public static int pageTarget;
    /**
     * Set to 0 whenever a stage run starts from the menu.
     */
    public static int stageProgress;

    /**
     * Some code computes a state by offset (STATE_SHOW_EXIT + n, STATE_GAMEOVER + n,
     * STATE_SELECT_LEVEL + n), so the order of these values must not change.
     */
    private static final int STATE_GAME = 0;
    private static final int STATE_SCROLL = 1;
    private static final int STATE_SHOW_EXIT = 2;
    private static final int STATE_SHOW_CRYSTALS = 3;
    private static final int STATE_SHOW_ACTORS = 4;
    private static final int STATE_LOAD_LEVEL = 5;
    private static final int STATE_LEVEL_INTRO = 6;
    private static final int STATE_PAUSE_MENU = 7;
    private static final int STATE_GAMEOVER = 8;
    private static final int STATE_LEVEL_DONE = 9;
    private static final int STATE_HINT = 10;
    private static final int STATE_INTRO_STORY = 11;
    private static final int STATE_GAME_COMPLETED = 12;
    private static final int STATE_ENTER_NAME = 13;
    private static final int STATE_TRANSITION = 14;
    private static final int STATE_MENU_MAIN = 15;
    private static final int STATE_SELECT_LEVEL = 16;
    private static final int STATE_OPTIONS = 17;
    private static final int STATE_HISCORES = 18;
    private static final int STATE_STORY = 19;
    private static final int STATE_CHOOSE_LANGUAGE = 20;
    private static final int STATE_ASK_MUSIC = 21;

    /**
     * pageIndex is the page on screen, and pageEnds[i] is the text position where page i stopped,
     * 0 when page i reached the end.
     */
    private int pageIndex;
    private short[] pageEnds = new short[12];
    private int state;
    /**
     * False means the next paint must draw the state's screen from scratch; paint then sets it
     * true, and run ignores state logic until it is true.
     */
    private boolean needsInit;
    /**
     * Meaning depends on state: in STATE_GAME 0 is play, 1 and 2 glide back to the player, 3 is
     * free camera; in STATE_SCROLL it packs pan directions; in STATE_TRANSITION it counts the
     * pictures.
     */
    private int subState;
    private Image hudImage;

    /**
     * Bits of REDRAW_ fields the next game paint must redraw; each bit is cleared once drawn.
     */
    public static int redrawFlags;
    private static final int REDRAW_LADDERS = 16;
    private static final int REDRAW_SHOTS = 8;
    private static final int REDRAW_CRYSTALS = 4;
    private static final int REDRAW_HITS = 2;
    private static final int REDRAW_LIVES = 1;

    /**
     * Language menu labels, in the same order as the text resources loadTexts opens by index.
     */
    private TextLine[] languageNames = new TextLine[4];
    private int lineY;
    /**
     * Phase of the blinking prompt line set by showText: true means the next blink erases it,
     * false means the next blink draws it.
     */
    private boolean pendingDraw;

    /**
     * True when erased areas are filled with the background colour, false when they are restored
     * from backBuffer.
     */
    private boolean fillBackground;
    private TextLine currentText;

    /**
     * pressedKeys has a bit for each key currently down, and heldKeys marks bits consumeKey has
     * already reported, so a held key counts once.
     */
    public static int pressedKeys;
    public static int heldKeys;

    /**
     * Lookup table for crc32, one entry for each byte value.
     */
    private int[] crcTable;

    /**
     * Sets up fonts, menus, the back buffer and saved data, then starts the loop thread last so
     * run only sees fully built fields.
     */
    public GameCanvas(Game midlet) throws IOException {
        GameCanvas.midlet = midlet;
        instance = this;

        languageNames[0] = new TextLine("English");
        languageNames[1] = new TextLine("Deutsch");
        languageNames[2] = new TextLine("\\0Ce\\0stina");
        languageNames[3] = new TextLine("Sloven\\0cina");

        // Builds the CRC-32 table used for PNG chunk checksums: each entry is its byte value
        // shifted right eight times, XORed with the polynomial when the low bit is 1.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; --k >= 0;)
                if ((c & 1) != 0)
                    c = 0xedb88320 ^ (c >>> 1);
                else
                    c = c >>> 1;
            crcTable[n] = c;
        }

        // loadImage reads from the packed resource numbered by resourceNum, so it must be set
        // before the two font images are built.
        resourceNum = 0;
        hudText.setFont(1, loadImage(0, 1, 0));

        this.text.setFont(2, loadImage(2, 3, 0));
        lineHeight = text.getHeight();

        // Nineteen reusable menu lines; initMenu and setMenuItem index them and dirtyMask keeps
        // one bit for each.
        menuItems = new TextLine[19];
        for (int n = 0; n < 19; ++n) {
            menuItems[n] = new TextLine(20);
        }
        offsetX2 = 42;
        offsetX1 = 70;
        offsetY2 = 37;
        offsetY1 = 55;

        // The HUD strip image; game paints restore single fields from it before drawing numbers
        // over them.
        hudImage = Image.createImage("/50");

        createBackBuffer(SCREEN_WIDTH, SCREEN_HEIGHT);

        // Nothing is in the back buffer yet, so the first screens erase by filling.
        fillBackground = true;
        pauseCmd = new Command("Pauza", Command.OK, 1);
        this.setCommandListener(this);

        // Record 1 holds maxStage, optionFlags, then five rows of five chars and an int, in the
        // order run writes them.
        RecordStore myRecord = null;
        try {
            myRecord = RecordStore.openRecordStore(saveName, true);
            ByteArrayInputStream inputRecord = new ByteArrayInputStream(myRecord.getRecord(1));
            DataInputStream inputData = new DataInputStream(inputRecord);

            this.maxStage = (byte) inputData.read();
            optionFlags = (byte) inputData.read();
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++)
                    highScoreNames[i][j] = inputData.readChar();
                highScoreScores[i] = inputData.readInt();
            }
            inputData.close();
        } catch (Exception e) {
            maxStage = 0;
            optionFlags = 3;
            for (int i = 0; i < 5; i++) {
                highScoreScores[i] = 2500 - i * 500;
                for (int j = 0; j < 5; j++)
                    highScoreNames[i][j] = 'A';
            }
        } finally {
            try {
                if (myRecord != null)
                    myRecord.closeRecordStore();
            } catch (Exception e) {
            }
        }

        // The first paint draws the language menu because needsInit is false.
        screenState = SCREEN_STARTUP;
        needsInit = false;
        state = STATE_CHOOSE_LANGUAGE;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void hideNotify() {
        // stopMusic sets currentMusic to -1, so the id is saved and put back for showNotify to
        // restart.
        int prevMusic = currentMusic;
        stopMusic();
        currentMusic = prevMusic;
        screenState |= SCREEN_HIDDEN;
    }

    public final void showNotify() {
        screenState &= ~SCREEN_HIDDEN;
        // Only ids 0, 1 and 6 or above are restarted. Setting currentMusic to -1 first makes
        // playMusic create a new player instead of rewinding the closed one.
        if (currentMusic == 0 || currentMusic == 1 || currentMusic >= 6) {
            int prevMusic = currentMusic;
            currentMusic = -1;
            playMusic(prevMusic, -1);
        }
        // A canvas shown again during normal play opens the pause menu instead of resuming at
        // once.
        if (state == STATE_GAME && subState == 0) {
            state = STATE_PAUSE_MENU;
            needsInit = false;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == pauseCmd) {
            // Clearing the held bit makes consumeKey report this as a new press even though
            // nothing ever clears KEY_PAUSE from pressedKeys.
            pressedKeys |= KEY_PAUSE;
            heldKeys &= ~KEY_PAUSE;
        }
    }

    /**
     * Draws the current state. When needsInit is false it first draws the state's full screen,
     * then later calls only update what changes; some states also read keys here.
     */
    public final void paint(Graphics g) {

        graphics = g;
        resetClip();
        // True when the state's screen was already drawn by an earlier paint.
        boolean wasInitialized = needsInit;

        if (!needsInit)
            needsInit = true;

        switch (state) {
            case STATE_GAME:
            case STATE_SCROLL:
            case STATE_SHOW_EXIT:
            case STATE_SHOW_CRYSTALS:
            case STATE_SHOW_ACTORS: {
                // Entering a level resets the view, draws the whole HUD, marks every REDRAW_ bit,
                // and switches to the map pan of STATE_SCROLL with subState 0x81: pan right first,
                // then down.
                if (!wasInitialized) {
                    viewX = 0;
                    cameraX = 0;
                    viewY = 0;
                    cameraY = 0;
                    viewport.setView(0, 0, SCREEN_WIDTH, SCROLL_HEIGHT);
                    drawRegion(hudImage, g, 0, 0, SCREEN_WIDTH, 16, 0, 0);
                    resetClip();
                    redrawFlags = 63;
                    // a freshly entered level first pans over the whole map
                    state = STATE_SCROLL;
                    subState = 129;
                }

                // Tiles are 16 pixels wide. Example: viewX 40 gives columns 2 to (40 + 127) >> 4 =
                // 10.
                Level.firstColumn = viewX >> 4;
                Level.lastColumn = (viewX + SCREEN_WIDTH - 1) >> 4;

                // The playfield is drawn at y 16, below the HUD strip.
                viewport.draw(graphics, 0, 16);
                resetClip();
                graphics.setColor(0xFFFFFF);

                // While the two layers are drawn, cameraX and cameraY hold how far the scroll
                // origin moved since the last frame; they go back to the origin itself right
                // after.
                cameraX = (ScrollView.originX - cameraX);
                cameraY = (ScrollView.originY - cameraY);

                LevelList.drawLayer(0, 1);
                LevelList.drawLayer(15, frameCounter & 1);

                cameraX = ScrollView.originX;
                cameraY = ScrollView.originY;

                if ((redrawFlags & REDRAW_LIVES) != 0) {
                    redrawFlags &= ~REDRAW_LIVES;
                    drawHudField(0);
                }

                if ((redrawFlags & REDRAW_CRYSTALS) != 0) {
                    redrawFlags &= ~REDRAW_CRYSTALS;
                    drawHudField(1);
                }

                if ((redrawFlags & REDRAW_SHOTS) != 0) {
                    redrawFlags &= ~REDRAW_SHOTS; drawHudField(2);
                }

                if ((redrawFlags & REDRAW_LADDERS) != 0) {
                    redrawFlags &= ~REDRAW_LADDERS; drawHudField(3);
                }

                if ((redrawFlags & REDRAW_HITS) != 0) {
                    redrawFlags &= ~REDRAW_HITS;
                    int hits = Player2.hits;
                    int x = 13;

                    // The restored strip is 26 pixels wide from x 13, which covers three icons
                    // drawn 8 apart: with 3 hits the 10-pixel icons sit at 13, 21 and 29, ending
                    // at 39.
                    drawRegion(hudImage, g, 13, 3, 26, 9, 13, 3);

                    while (hits-- != 0) {
                        drawRegion(Level.map.tilesetB, graphics,
                                163, 3, 10, 9, x, 3);
                        x += 8;
                    }
                }

                // Active effect icons stack from the left at y 16, 16 pixels each; with a timer at
                // 60 or below an icon is drawn only on even frames, so it blinks.
                int iconX = 0;

                if (LevelList.firstEffectTimer != 0) {
                    if (LevelList.firstEffectTimer > 60 || (frameCounter & 1) == 0) {
                        drawRegion(Level.map.tilesetB, graphics, 64, 0, 16, 16, iconX, 16);
                    }
                    iconX += 16;
                }

                if (LevelList.secondEffectTimer != 0) {
                    if (LevelList.secondEffectTimer > 60 || (frameCounter & 1) == 0) {
                        drawRegion(Level.map.tilesetB, graphics, 48, 0, 16, 16, iconX, 16);
                    }
                    iconX += 16;
                }

                if (LevelList.thirdEffectTimer != 0
                        && (LevelList.thirdEffectTimer > 60 || (frameCounter & 1) == 0)) {
                    drawRegion(Level.map.tilesetB, graphics, 32, 0, 16, 16, iconX, 16);
                    return;
                }
                break;
            }

            // Drawn on every paint, not just the first, because LEVEL_DONE and INTRO_STORY switch
            // here without clearing needsInit, and this screen must show before run blocks on
            // loading.
            case STATE_LOAD_LEVEL: {
                clearBackground(true);
                int y = SCREEN_HEIGHT - (lineHeight + 4);
                text.drawCentered(graphics, y, texts[12]);

                // The last two characters of texts[11] are replaced by stage + 1, so stage 0 reads
                // as level 1.
                TextLine levelName = texts[11];
                levelName.setLength(levelName.length - 2);
                levelName.appendPadded(stage + 1, 2);

                text.drawCentered(graphics, (SCREEN_WIDTH - lineHeight) >> 1, levelName);
                // The prompt set up here is the one that STATE_LEVEL_INTRO blinks after loading.
                showText(y, texts[13]);
                return;
            }

            case STATE_LEVEL_INTRO:
                drawPending();
                return;

            case STATE_PAUSE_MENU:
                if (!wasInitialized) {
                    clearBackground(false);
                    initMenu(4, 4, 0);

                    setMenuItem(0, texts[1]);
                    setMenuItem(1, texts[6]);
                    setMenuItem(2, texts[2]);
                    setMenuItem(3, texts[5]);
                    layoutMenu(0, 16, SCREEN_WIDTH, SCREEN_HEIGHT - 16);
                }

                drawMenu();
                return;

            // The message is centred in the 112-pixel area below the HUD, which
            // clearBackground(false) leaves in place.
            case STATE_GAMEOVER:
                if (!wasInitialized) {
                    clearBackground(false);
                    text.drawCentered(graphics, ((SCROLL_HEIGHT - lineHeight) >> 1) + 16, texts[14]);
                    showText(SCREEN_HEIGHT - (lineHeight + 4), texts[13]);
                }

                drawPending();
                return;

            // The summary and the score increase happen only in the first paint, so Player2.score
            // grows once per completed stage.
            case STATE_LEVEL_DONE:
                if (!wasInitialized) {
                    clearBackground(false);

                    int crystalsCollected = LevelList.crystalsCollected;
                    int crystalsTotal = LevelList.crystalCount;
                    int lineSpacing = lineHeight + 1;

                    Image tiles = Level.map.tilesetB;
                    // Five rows of text are centred vertically in the playfield area.
                    int textStartY = ((SCROLL_HEIGHT - lineSpacing * 5) >> 1) + 16;

                    tempText.setNumber(crystalsCollected);
                    tempText.appendChar('/');
                    tempText.appendNumber(crystalsTotal);
                    tempText.appendChar('=');
                    // Example: 8 of 10 crystals gives 80 percent and 800 points.
                    int percent = crystalsCollected * 100 / crystalsTotal;
                    tempText.appendPadded(percent, 3);
                    tempText.appendString("%= ");
                    int percentScore = percent * 10;
                    tempText.appendPadded(percentScore, 5);

                    int textWidth = text.getWidth(tempText);
                    // The line is centred together with the 16-pixel crystal icon drawn to its
                    // left.
                    int textStartX = ((SCREEN_WIDTH - textWidth - 16) >> 1) + 16;

                    text.draw(graphics, textStartX, textStartY, tempText);

                    drawRegion(tiles, g, 16 * 11, 0, 16, 16, textStartX - 16, textStartY);

                    resetClip();

                    // The lines below are right-aligned to where the first line ends.
                    int numbersEndX = textStartX + textWidth;

                    // Remaining hits: 3 for each life beyond the current one, plus the hits left.
                    // Example: lives 2 and hits 1 give 4 * 25 = 100 points.
                    int livesLeft = (Player2.lives - 1) * 3 + Player2.hits;
                    tempText.setPadded(livesLeft, 2);
                    tempText.appendString(" * 25 = ");
                    int livesBonus = livesLeft * 25;
                    tempText.appendPadded(livesBonus, 5);

                    textWidth = text.getWidth(tempText);
                    textStartY += lineSpacing;
                    text.draw(graphics, numbersEndX - textWidth, textStartY, tempText);

                    drawRegion(tiles, g, 16 * 10, 0, 16, 16, numbersEndX - textWidth - 16, textStartY);

                    resetClip();

                    // Example: 800 for crystals plus 100 for hits adds 900 to the score.
                    tempText.set(texts[17]);
                    int pickUpScore = percentScore + livesBonus;
                    tempText.appendPadded(pickUpScore, 5);

                    textWidth = text.getWidth(tempText);
                    textStartY += lineSpacing;
                    text.draw(graphics, numbersEndX - textWidth, textStartY, tempText);
                    Player2.score += pickUpScore;

                    tempText.set(texts[18]);
                    tempText.appendPadded(Player2.score, 5);

                    textWidth = text.getWidth(tempText);
                    text.draw(graphics, numbersEndX - textWidth, textStartY + lineSpacing, tempText);
                    // Returning here starts the prompt blink on the next paint.
                    showText(SCREEN_HEIGHT - (lineHeight + 4), texts[13]);
                    return;
                }
                drawPending();
                return;

            case STATE_HINT:
            case STATE_INTRO_STORY:
            case STATE_GAME_COMPLETED:
            case STATE_STORY:
                if (!wasInitialized) {
                    // Hints keep the pageTarget set elsewhere. The other pages use texts 36, 37 or
                    // 38 through the +25 in drawPage.
                    if (state != STATE_HINT)
                        pageTarget = state == STATE_INTRO_STORY ? 11 : state == STATE_GAME_COMPLETED ? 12 : 13;
                    // drawPage(true) adds 1 to pageIndex, so -1 makes it draw page 0.
                    pageIndex = -1;
                    drawPage(true);
                    // Clears keys so the press that opened the page does not also turn or close
                    // it.
                    heldKeys = 0;
                    pressedKeys = 0;
                    return;
                }

                // Only the last page blinks the prompt, which showText set in drawPage.
                if (pageEnds[pageIndex] == 0)
                    drawPending();

                // Pages are turned here in paint; run only handles the fire key that leaves these
                // states.
                if (pageIndex != 0
                        && consumeKey(KEY_LEFT | KEY_UP)) {
                    drawPage(false);
                    return;
                }
                if (pageEnds[pageIndex] != 0
                        && consumeKey(KEY_RIGHT | KEY_DOWN)) {
                    drawPage(true);
                    return;
                }
                break;

            case STATE_ENTER_NAME:
                if (!wasInitialized) {
                    // After the last stage the entry covers the whole screen; after game over the
                    // HUD strip stays.
                    int yOffset = stage == 18 ? 0 : 16;
                    graphics.setColor(0xC33A55);
                    graphics.fillRect(0, yOffset, SCREEN_WIDTH, SCREEN_HEIGHT - yOffset);
                    int titleY = 72 - lineHeight;
                    text.drawCentered(graphics, titleY, texts[15]);

                    // initLetterEntry(false) keeps letterIndices from the previous entry, so the
                    // last name typed comes back as the default.
                    letterCount = 5;
                    letters = alphabet;
                    initLetterEntry(false);
                    // Centres five character cells horizontally.
                    textX = (SCREEN_WIDTH - text.charWidth * 5) >> 1;
                    textY = titleY + lineHeight + 1;
                    showText(SCREEN_HEIGHT - (lineHeight + 4), texts[13]);
                }

                // Letter editing reads keys here in paint; run only handles fire, which stores the
                // name.
                updateLetterEntry();
                drawPending();
                return;

            // Each paint copies an 8-row strip of backBuffer to the screen and moves by viewX. A
            // forward wipe runs rows 0 to 120; a backward wipe starts at 120 and ends when viewY
            // becomes -8.
            case STATE_TRANSITION:
                if (viewY >= 0) {
                    // wipes the back buffer onto the screen one strip per frame
                    drawRegion(backBuffer, g, 0, viewY, SCREEN_WIDTH, Math.abs(viewX), 0, viewY);
                    viewY += viewX;

                    if (viewY >= 0 && viewY < SCREEN_HEIGHT)
                        break;

                    // -1 tells run the wipe is done; the full copy makes sure every row is on
                    // screen.
                    viewY = -1;
                    drawRegion(backBuffer, g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);
                    return;
                }
                break;

            case STATE_MENU_MAIN:
                if (!wasInitialized) {
                    drawRegion(backBuffer, g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);

                    // The level choice is left out until a stage beyond the first has been
                    // reached.
                    int itemCount = maxStage != 0 ? 6 : 5;
                    initMenu(itemCount, itemCount, 0);

                    int index = 0;
                    // Picks texts 0 to 5 in order, skipping texts[1] when maxStage is 0.
                    for (int i = 0; i <= 5; i++)
                        if (i != 1 || maxStage != 0)
                            setMenuItem(index++, texts[i]);

                    layoutMenu(0, 36, SCREEN_WIDTH, SCREEN_HEIGHT - 36);
                }
                drawMenu();
                return;

            case STATE_SELECT_LEVEL: {
                if (!wasInitialized) {
                    drawRegion(backBuffer, g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);

                    int titleHeight = (lineHeight << 1) + 1;
                    text.drawParagraph(graphics, -6, 36, 116, titleHeight, texts[16], 0);

                    TextLine levelName = texts[11];
                    int levelCount = maxStage;
                    // After the final stage maxStage is 18, but the last stage index is 17.
                    if (levelCount == 18)
                        levelCount = 17;

                    // Items are the stages plus one for going back; the visible rows are whatever
                    // fits below the two-line title.
                    initMenu(levelCount + 1, (SCREEN_HEIGHT - (36 + titleHeight + 8)) / lineHeight, 0);
                    textX = (SCREEN_WIDTH - text.getWidth(levelName)) >> 1;
                    textY = 36 + titleHeight + 4;

                    // Item i is labelled i + 2 and later starts stage i + 1, which LOAD_LEVEL
                    // shows as i + 2 again. Example: maxStage 3 lists 02, 03, 04.
                    for (int i = 0; i < levelCount; i++) {
                        levelName.setLength(levelName.length - 2);
                        levelName.appendPadded(i + 2, 2);
                        setMenuItem(i, levelName);
                    }

                    setMenuItem(levelCount, texts[20]);
                }

                drawMenu();
                return;
            }

            case STATE_OPTIONS: {
                if (!wasInitialized) {
                    int yOffset;
                    // From the main menu the title picture is restored; from the pause menu the
                    // HUD strip is kept.
                    if (screenState == SCREEN_MENU) {
                        drawRegion(backBuffer, g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);
                        yOffset = 36;
                    } else {
                        clearBackground(false);
                        yOffset = 16;
                    }

                    // Four lines (two labels, two values) are centred in the remaining height.
                    int spareHeight = SCREEN_HEIGHT - yOffset - lineHeight * 4;

                    yOffset += spareHeight >> 1;

                    // itemGap is set after initMenu because initMenu resets it to 0; with a gap of
                    // one line the values fall below their labels.
                    initMenu(2, 2, MENU_MASK_CENTERED);
                    maxItemWidth = SCREEN_WIDTH;
                    textX = 0;
                    itemGap = lineHeight;
                    textY = yOffset + lineHeight - 1;

                    int labelGap = lineHeight + lineHeight;

                    text.drawCentered(graphics, yOffset, texts[7]);
                    setOption(0, 0);

                    text.drawCentered(graphics, yOffset + labelGap, texts[8]);
                    setOption(1, 0);
                    return;
                }

                // Left and right both toggle the option under the cursor; fire is handled in run.
                if (consumeKey(KEY_LEFT)) {
                    setOption(cursorIndex, -1);
                } else if (consumeKey(KEY_RIGHT)) {
                    setOption(cursorIndex, 1);
                }

                drawMenu();
                return;
            }

            case STATE_HISCORES:
                if (!wasInitialized) {
                    drawRegion(backBuffer, g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);
                    // A row is 13 characters: rank, space, five-letter name, space, five-wide
                    // score.
                    int x = (SCREEN_WIDTH - (text.charWidth + text.charSpacing) * 13) >> 1;
                    int y = (SCREEN_HEIGHT - (lineHeight + 1) * 5) >> 1;
                    for (int i = 0; i < 5; i++) {
                        tempText.setNumber(i + 1);
                        tempText.appendChar(' ');
                        tempText.appendChars(highScoreNames[i], 2, 0, 5);
                        tempText.appendChar(' ');
                        tempText.appendPadded(highScoreScores[i], 5);
                        text.draw(graphics, x, y, tempText);
                        y += lineHeight + 1;
                    }
                    showText(SCREEN_HEIGHT - (lineHeight + 4), texts[13]);
                }
                drawPending();
                return;

            case STATE_CHOOSE_LANGUAGE:
                if (!wasInitialized) {
                    clearBackground(true);
                    initMenu(4, 4, 0);
                    for (int i = 0; i < 4; i++)
                        setMenuItem(i, languageNames[i]);
                    layoutMenu(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                drawMenu();
                return;

            // Asked after the language is chosen, because the question text comes from texts.
            case STATE_ASK_MUSIC: {
                if (!wasInitialized) {
                    clearBackground(true);
                    text.drawParagraph(graphics, -4, lineHeight, SCREEN_WIDTH - 8, SCREEN_HEIGHT, texts[19], 0);
                    initMenu(2, 2, 0);

                    setMenuItem(0, texts[21]);
                    setMenuItem(1, texts[22]);
                    layoutMenu(0, lineHeight, SCREEN_WIDTH, SCREEN_HEIGHT - lineHeight);
                }

                drawMenu();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Game loop: runs state logic once per frame while visible and drawn, repaints, and sleeps out
     * the rest of the 40 ms; when screenState becomes 0 it saves the record and ends the MIDlet.
     */
    public final void run() {
        // These locals live across frames, which lets the SHOW_ states keep their position in a
        // list from one tick to the next.
        Drawable sprite = null;
        int index = 0;
        int pos = 0;
        int counter = 0;

        try {
            while (screenState != 0) {
                long timeBegin = System.currentTimeMillis();

                // Logic waits until paint has drawn the state's screen, so a state change that
                // clears needsInit always gets its first paint before its first tick.
                if ((screenState & SCREEN_HIDDEN) == 0 && needsInit) {
                    frameCounter++;

                    switch (state) {
                        case STATE_GAME: {
                            if (subState == 0) {
                                // The mask includes KEY_PAUSE, so either the pause command or the
                                // platform hiding the game reaches the pause menu.
                                if (consumeKey(0xC000)) {
                                    state = STATE_PAUSE_MENU;
                                    needsInit = false;
                                    break;
                                }
                                // The star key switches to free camera mode.
                                if (consumeKey(KEY_CAMERA)) {
                                    subState = 3;
                                    break;
                                }

                                levels.update();

                                int action = player.update();
                                counter = action;
                                if (action != 0) {
                                    // Results of player.update(): 1 and 2 become the camera-return
                                    // substate, and 1 also resets. 3 to 5 map onto
                                    // STATE_SHOW_EXIT..STATE_SHOW_ACTORS, and 6 upward map from
                                    // STATE_GAMEOVER on. Both mappings depend on the order of the
                                    // STATE_ constants.
                                    if (action <= 2) {
                                        subState = action;
                                        if (action == 1) {
                                            reset();
                                        }
                                    } else if (action <= 5) {
                                        // Action 4 with every crystal collected changes nothing
                                        // and goes on to the camera follow below.
                                        if (action != 4 || LevelList.crystalCount != LevelList.crystalsCollected) {
                                            state = STATE_SHOW_EXIT + (action - 3);
                                            subState = 0;
                                            pos = 0;
                                            break;
                                        }
                                    } else {
                                        state = STATE_GAMEOVER + (action - 6);
                                        needsInit = false;

                                        // Reaching LEVEL_DONE starts tune 1.
                                        if (state == STATE_LEVEL_DONE) {
                                            playMusic(1, -1);
                                        }
                                    }
                                }
                            } else if (subState == 3) {
                                // free camera mode
                                if ((pressedKeys & KEY_LEFT) != 0) {
                                    if ((viewX -= 8) < 0) viewX = 0;
                                } else if ((pressedKeys & KEY_RIGHT) != 0) {
                                    if ((viewX += 8) > maxViewX) viewX = maxViewX;
                                }

                                if ((pressedKeys & KEY_UP) != 0) {
                                    if ((viewY -= 8) < 0) viewY = 0;
                                } else if ((pressedKeys & KEY_DOWN) != 0) {
                                    if ((viewY += 8) > maxViewY) viewY = maxViewY;
                                }

                                // The arrows blink: hidden for four frames, then shown for four,
                                // each placed in map coordinates relative to the view.
                                if (((frameCounter >> 2) & 1) == 0)
                                    hideArrows();
                                else {
                                    arrowUp.visible = (viewX != 0);
                                    arrowUp.setPosition(viewX + 2,
                                            viewY + ((ScrollView.viewHeight - 3 * 4) >> 1));
                                    arrowRight.visible = (viewX < maxViewX);
                                    arrowRight.setPosition(viewX + ScrollView.viewWidth - 3 * 4 - 2,
                                            arrowUp.posY);

                                    arrowDown.visible = (viewY != 0);
                                    arrowDown.setPosition(viewX + ((ScrollView.viewWidth - 3 * 4) >> 1),
                                            viewY + 2);
                                    arrowLeft.visible = (viewY < maxViewY);
                                    arrowLeft.setPosition(arrowDown.posX,
                                            viewY + ScrollView.viewHeight - 3 * 4 - 2);
                                }

                                viewport.setView(viewX, viewY, SCREEN_WIDTH, SCROLL_HEIGHT);

                                // Star or fire leaves free camera; subState 1 makes the follow
                                // code below glide back to the player.
                                if (!consumeKey(KEY_CAMERA | KEY_FIRE)) {
                                    break;
                                }

                                hideArrows();

                                subState = 1;
                                heldKeys = 0;
                                pressedKeys = 0;
                            }

                            pos = player.flags;
                            // Bit 0 of player.flags chooses how far the player sits from the left
                            // edge of the view: 70 or 42 pixels. Bit 2 does the same vertically
                            // with 55 or 37. Example: a player at x 200 with bit 0 set targets
                            // viewX 130, clamped to 0..maxViewX.
                            targetX = player.sprite.posX - ((pos & 0x1) != 0 ? offsetX1 : offsetX2);
                            if (targetX < 0) { targetX = 0; } else
                            if (targetX > maxViewX) { targetX = maxViewX; }
                            targetY = player.sprite.posY - ((pos & 0x4) != 0 ? offsetY1 : offsetY2);
                            if (targetY < 0) { targetY = 0; } else
                            if (targetY > maxViewY) { targetY = maxViewY; }

                            // Once the view reaches its target, subState 1 returns to play and
                            // subState 2 also shows the player sprite again.
                            if (moveCamera()) {
                                if (subState == 1) {
                                    subState = 0;
                                    break;
                                }
                                if (subState == 2) {
                                    subState = 0;
                                    player.sprite.visible = true;
                                }
                            }
                            break;
                        }

                        case STATE_SCROLL:
                            // Any direction, fire or pause skips the pan and glides back to the
                            // player.
                            if (consumeKey(0xC01F)) {
                                state = STATE_GAME;
                                subState = 1;
                                break;
                            }

                            // low nibble: current pan direction, high nibble: the next one
                            if ((subState & 5) != 0) {
                                // In the low nibble 1 means right, 4 left, 8 down and 2 up. At the
                                // end of a row the next direction moves down from the high nibble
                                // and the following one is stored above it; example: 0x81 at the
                                // right edge becomes 0x48.
                                if ((subState & 1) != 0) {
                                    if ((viewX += 4) >= maxViewX) {
                                        viewX = maxViewX;
                                        subState = subState >> 4 | 0x40;
                                    }
                                } else if ((viewX -= 4) <= 0) {
                                    viewX = 0;
                                    subState = subState >> 4 | 0x10;
                                }

                                // pageTarget, one view height away, is computed with the direction
                                // just chosen, so the first vertical step already knows where to
                                // stop.
                                if ((subState & 8) != 0) {
                                    pageTarget = (viewY + SCROLL_HEIGHT < maxViewY) ? viewY + SCROLL_HEIGHT : maxViewY;
                                } else {
                                    pageTarget = (viewY - SCROLL_HEIGHT > 0) ? viewY - SCROLL_HEIGHT : 0;
                                }
                            } else if ((subState & 8) != 0) {
                                // At the end of a vertical step the next row runs the other way.
                                // Example: 0x48 down to pageTarget becomes 0x84 (left), or 0x24
                                // when the bottom was reached, which turns the pan back up.
                                if ((viewY += 4) >= pageTarget) {
                                    viewY = pageTarget;
                                    subState >>= 4;
                                    subState |= (viewY != maxViewY ? 8 : 2) << 4;
                                }
                            } else if ((viewY -= 4) <= pageTarget) {
                                viewY = pageTarget;
                                subState >>= 4;
                                subState |= (viewY != 0 ? 2 : 8) << 4;
                            }

                            viewport.setView(viewX, viewY, SCREEN_WIDTH, SCROLL_HEIGHT);
                            break;

                        // Glides to the exit, shows it, then runs animateExit each frame until it
                        // returns true.
                        case STATE_SHOW_EXIT:
                            if (subState == 0) {
                                // Aims 16 pixels above exitY with a 16x16 box.
                                centerCamera(LevelList.exitSprite.posX, LevelList.exitY - 16, 16, 16);
                                LevelList.exitSprite.visible = true;
                                subState = 1;
                            }
                            if (subState == 1) {
                                if (moveCamera()) {
                                    subState = 2;
                                }
                                break;
                            }
                            if (levels.animateExit()) {
                                state = STATE_GAME;
                                subState = 1;
                            }
                            break;

                        // Steps through uncollected crystals: glide to one, blink its tile for 30
                        // frames, then go to the next; fire ends the tour at any time.
                        case STATE_SHOW_CRYSTALS: {
                            if (subState == 0) {
                                // Puts the previous crystal's tile back to 0, since the blink may
                                // have left it at 12.
                                if (pos != 0) {
                                    Level.map.setTile(LevelList.triggers[index + 1], LevelList.triggers[index + 2], 0, 0);
                                }
                                // skip the crystals that are already collected
                                for (; pos < LevelList.crystalCount
                                        && (LevelList.triggers[index = (pos + LevelList.crystalStart) * 3] & 0x40) != 0; pos++) {
                                }
                                // pos is advanced past the crystal being shown, so the next round
                                // starts after it.
                                if (pos++ != LevelList.crystalCount) {
                                    // Triggers hold three bytes per entry and give tile
                                    // coordinates, so << 4 turns them into pixels.
                                    centerCamera(LevelList.triggers[index + 1] << 4, LevelList.triggers[index + 2] << 4, 16, 16);
                                    subState = 1;
                                    counter = 0;
                                    break;
                                }
                                state = STATE_GAME;
                                subState = 1;
                                break;
                            }
                            byte tileX = LevelList.triggers[index + 1];
                            byte tileY = LevelList.triggers[index + 2];
                            if (consumeKey(KEY_FIRE)) {
                                Level.map.setTile(tileX, tileY, 0, 0);
                                state = STATE_GAME;
                                subState = 1;
                                break;
                            }
                            // frameCounter is reset on arrival so the crystal stays for 30 frames.
                            if (subState == 1) {
                                if (moveCamera()) {
                                    subState = 2;
                                    frameCounter = 0;
                                }
                            } else if (frameCounter == 30) {
                                subState = 0;
                            }
                            // The blink runs while gliding too, flipping the tile between 12 and 0
                            // every fourth frame.
                            if ((frameCounter & 3) == 3) {
                                Level.map.setTile(tileX, tileY, counter == 0 ? 12 : 0, 0);
                                counter = counter == 0 ? 1 : 0;
                            }
                            break;
                        }

                        // Visits each actor whose state is 512: glide to it, then update it each
                        // frame until its state is no longer 64, hide its sprite and move on.
                        case STATE_SHOW_ACTORS:
                            if (subState == 0) {
                                for (; pos < LevelList.actorCount && LevelList.actors[pos].state != 512; pos++) {
                                }
                                if (pos == LevelList.actorCount) {
                                    state = STATE_GAME;
                                    subState = 1;
                                    break;
                                }
                                sprite = LevelList.actors[pos].sprite;
                                centerCamera(sprite.posX, sprite.posY, sprite.sizeW, sprite.sizeH);
                                subState = 1;
                                break;
                            }
                            if (consumeKey(KEY_FIRE)) {
                                state = STATE_GAME;
                                subState = 1;
                                break;
                            }
                            if (subState == 1) {
                                if (moveCamera()) {
                                    subState = 2;
                                }
                                break;
                            }
                            LevelList.actors[pos].update();
                            if (LevelList.actors[pos].state != 64) {
                                sprite.visible = false;
                                subState = 0;
                                pos++;
                            }
                            break;

                        // Loads the stage synchronously; paint has already drawn the loading
                        // screen because it draws that state on every call.
                        case STATE_LOAD_LEVEL: {
                            stopMusic();

                            viewport.clear();

                            System.gc();

                            // The tilesets are loaded only once and kept across stages.
                            if (Level.map.tilesetA == null) {
                                Level.map.setTileset(Image.createImage("/10"),
                                        Image.createImage("/20"));

                                Level.map.backColor = 0x3A55C3;
                            }

                            // Each resource holds four stages. Example: stage 5 opens m1, skips 1
                            // + 1 * 2 = 3 bytes, reads a short and skips that many more bytes to
                            // reach the stage data.
                            DataInputStream dataInput = new DataInputStream(this.getClass().getResourceAsStream("m" + String.valueOf(stage / 4)));
                            dataInput.skip(1 + ((stage % 4) * 2));
                            dataInput.skip(dataInput.readShort());

                            // The three loaders read one after another from the same stream, so
                            // their order must match the data.
                            Level.map.visible = false;
                            tiles.load(dataInput);
                            player.load(dataInput);
                            levels.load(dataInput);
                            Level.map.visible = true;
                            dataInput.close();

                            System.gc();

                            // Example: a map 20 tiles wide gives 320 - 128 = 192.
                            maxViewX = Level.widthTiles * 16 - SCREEN_WIDTH;
                            if (maxViewX < 0) { maxViewX = 0; }
                            maxViewY = Level.heightTiles * 16 - SCROLL_HEIGHT;
                            if (maxViewY < 0) { maxViewY = 0; }
                            hideArrows();

                            // A negative id loads tune 2 without starting it; fire in LEVEL_INTRO
                            // starts it with -100.
                            playMusic(-2, 0);
                            state = STATE_LEVEL_INTRO;
                            needsInit = false;
                            break;
                        }

                        case STATE_LEVEL_INTRO:
                            if (consumeKey(KEY_FIRE)) {
                                pressedKeys = 0;
                                heldKeys = 0;
                                state = STATE_GAME;
                                needsInit = false;
                                playMusic(-100, 0);
                            }
                            break;

                        // Items: 0 resumes, 1 calls player.takeHit(true) and resumes, 2 opens
                        // options, 3 returns to the main menu.
                        case STATE_PAUSE_MENU:
                            counter = pollMenuSelection();
                            if (counter != -1) {
                                heldKeys = 0;
                                pressedKeys = 0;
                                // Items: 0 resumes, 1 calls player.takeHit(true) and resumes, 2
                                // opens options, 3 returns to the main menu.
                                if (counter < 2) {
                                    state = STATE_GAME;
                                    if (counter == 1) {
                                        player.takeHit(true);
                                    }
                                    break;
                                }
                                if (counter == 2) {
                                    state = STATE_OPTIONS;
                                    needsInit = false;
                                    break;
                                }
                                switchScreen(0);
                            }
                            break;

                        // Fire leads to name entry if the score made the table, otherwise straight
                        // to the main menu.
                        case STATE_GAMEOVER:
                            if (consumeKey(KEY_FIRE)) {
                                if (insertHighScore()) {
                                    state = STATE_ENTER_NAME;
                                    needsInit = false;
                                    break;
                                }
                                switchScreen(0);
                            }
                            break;

                        // Fire moves to the next stage, or to the closing story after the last
                        // one.
                        case STATE_LEVEL_DONE:
                            if (consumeKey(KEY_FIRE)) {
                                stage++;

                                if (stage == 18) {
                                    state = STATE_GAME_COMPLETED;
                                    needsInit = false;
                                    storyImage = Image.createImage("/27");
                                } else
                                    state = STATE_LOAD_LEVEL;

                                // Example: finishing stage 2 makes stage 3, so maxStage becomes at
                                // least 3 and the select list shows 02 to 04.
                                if (stage > maxStage)
                                    maxStage = stage;
                            }
                            break;

                        // Returns to play with subState unchanged.
                        case STATE_HINT:
                            if (consumeKey(KEY_FIRE)) {
                                state = STATE_GAME;
                                heldKeys = 0;
                                pressedKeys = 0;
                            }
                            break;

                        // The story image is dropped before loading the first stage.
                        case STATE_INTRO_STORY:
                            if (consumeKey(KEY_FIRE)) {
                                storyImage = null;
                                state = STATE_LOAD_LEVEL;
                            }
                            break;

                        case STATE_GAME_COMPLETED:
                            if (consumeKey(KEY_FIRE)) {
                                storyImage = null;
                                if (insertHighScore()) {
                                    state = STATE_ENTER_NAME;
                                    needsInit = false;
                                    break;
                                }
                                switchScreen(0);
                            }
                            break;

                        // Fire copies the five letters into the row insertHighScore prepared.
                        case STATE_ENTER_NAME:
                            if (consumeKey(KEY_FIRE)) {
                                readLetters(highScoreNames[highlightRow]);
                                switchScreen(0);
                            }
                            break;

                        // Nothing happens while paint is still wiping (viewY at 0 or above).
                        case STATE_TRANSITION:
                            if (viewY >= 0)
                                break;

                            // When a wipe ends, subState decides the next step: 0 starts tune 5
                            // and waits 4 s; 1 builds the game objects and waits 6 s; 2 builds the
                            // title screen and wipes it in; 3 opens the main menu.
                            if (viewY == -1) {
                                if (subState == 0) {
                                    playMusic(5, 0);
                                    deadline = System.currentTimeMillis() + 4000L;
                                    viewY = -2;
                                } else {
                                    if (subState != 1) {
                                        if (subState == 2) {
                                            switchScreen(0);
                                            subState = 3;
                                            // switchScreen(0) sets STATE_MENU_MAIN, but the
                                            // following switchScreen(2) with subState 3 replaces
                                            // it with a backward wipe of the title screen.
                                            switchScreen(2);
                                            break;
                                        }
                                        subState = 0;
                                        state = STATE_MENU_MAIN;
                                        needsInit = false;
                                        break;
                                    }
                                    deadline = System.currentTimeMillis() + 6000L;
                                    initGameObjects();
                                    viewY = -2;
                                }
                                subState++;
                                break;
                            }

                            // Once the wait is over the next picture is wiped in, with the picture
                            // chosen by subState.
                            if (deadline < System.currentTimeMillis()) {
                                switchScreen(2);
                            }
                            break;

                        case STATE_MENU_MAIN:
                            counter = pollMenuSelection();
                            if (counter != -1) {
                                if (counter == 0) {
                                    stage = 0;
                                    switchScreen(1);
                                    break;
                                }
                                // Without the level item, indexes from 1 up are shifted by one so
                                // they match the full six-item list.
                                if (maxStage == 0) { counter++; }
                                if (counter == 5) {
                                    stopMusic();
                                    // screenState 0 ends the loop, which then saves and exits.
                                    screenState = 0;
                                    break;
                                }
                                // Indexes 1 to 4 map to select level, options, high scores and
                                // story.
                                state = STATE_SELECT_LEVEL + (counter - 1);
                                if (state == STATE_STORY)
                                    fillBackground = true;
                                needsInit = false;
                            }
                            break;

                        case STATE_SELECT_LEVEL:
                            counter = pollMenuSelection();
                            if (counter != -1) {
                                if (counter == itemCount - 1) {
                                    switchScreen(0);
                                    break;
                                }
                                // Item i starts stage i + 1.
                                stage = counter + 1;
                                switchScreen(1);
                            }
                            break;

                        case STATE_OPTIONS:
                            counter = pollMenuSelection();
                            if (counter != -1) {
                                // Options return to wherever they were opened from, told apart by
                                // screenState.
                                if (screenState == SCREEN_MENU) {
                                    switchScreen(0);
                                    break;
                                }
                                state = STATE_PAUSE_MENU;
                                needsInit = false;
                            }
                            break;

                        case STATE_HISCORES:
                        case STATE_STORY:
                            if (consumeKey(KEY_FIRE)) {
                                // The story pauses the music; switchScreen(0) restarts tune 0 from
                                // the start.
                                if (state == STATE_STORY)
                                    pauseMusic();
                                switchScreen(0);
                            }
                            break;

                        case STATE_CHOOSE_LANGUAGE:
                            counter = pollMenuSelection();
                            if (counter != -1) {
                                loadTexts(counter);
                                state = STATE_ASK_MUSIC;
                                needsInit = false;
                            }
                            break;

                        case STATE_ASK_MUSIC:
                            counter = pollMenuSelection();
                            if (counter != -1) {
                                // Item 0 turns music on.
                                musicEnabled = (counter != 0) ? 0 : 1;
                                subState = 0;
                                switchScreen(2);
                            }
                            break;

                        default:
                            break;
                    }

                    // the pause command is only offered while playing
                    if (state == STATE_GAME && subState == 0) {
                        if ((commandFlags & CMD_PAUSE) == 0) {
                            commandFlags |= CMD_PAUSE;
                            this.addCommand(pauseCmd);
                        }
                    } else if ((commandFlags & CMD_PAUSE) != 0) {
                        commandFlags &= ~CMD_PAUSE;
                        this.removeCommand(pauseCmd);
                    }
                }

                // A hidden canvas skips repainting, but the loop keeps ticking at the same rate.
                if ((screenState & SCREEN_HIDDEN) == 0) {
                    this.repaint();
                    this.serviceRepaints();
                }

                // Example: a tick of 25 ms sleeps 15; a tick over 40 ms still sleeps 2.
                long time = FRAME_SPEED - (System.currentTimeMillis() - timeBegin);
                if (time < 0)
                    time = 2;
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) { }

        // Reached when the loop ends normally or after an IOException; any failure while saving is
        // ignored.
        RecordStore myRecord = null;
        try {
            myRecord = RecordStore.openRecordStore(saveName, true);
            ByteArrayOutputStream outputRecord = new ByteArrayOutputStream();
            DataOutputStream outputData = new DataOutputStream(outputRecord);

            // Record layout: maxStage byte, optionFlags byte, then for each row five chars and an
            // int, 2 + 5 * 14 = 72 bytes. The constructor reads the same order, and write() keeps
            // only the low byte.
            outputData.write(maxStage);
            outputData.write(optionFlags);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++)
                    outputData.writeChar(highScoreNames[i][j]);
                outputData.writeInt(highScoreScores[i]);
            }
            byte outputBuffer[] = outputRecord.toByteArray();
            // Record 1 is replaced when a record exists; in a new store the first addRecord gets
            // id 1, which the constructor reads back.
            if (myRecord.getNumRecords() != 0) {
                myRecord.setRecord(1, outputBuffer, 0, outputBuffer.length);
            } else {
                myRecord.addRecord(outputBuffer, 0, outputBuffer.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (myRecord != null)
                    myRecord.closeRecordStore();
            } catch (Exception e) { }
        }

        midlet.destroyApp(false);
    }

    // 0: back to the main menu, 1: start the selected stage, 2: next transition picture
    private void switchScreen(int flags) throws IOException {
        needsInit = false;

        switch (flags) {
            case 0: {
                // The title is drawn into the back buffer when coming from anywhere but the menu,
                // and also after the story screen.
                if (screenState != SCREEN_MENU || state == STATE_STORY) {

                    // switchScreen(1) dropped the back buffer for play, so it is rebuilt after the
                    // level data is released.
                    if (screenState == SCREEN_GAME) {
                        tiles.release();
                        System.gc();
                        createBackBuffer(SCREEN_WIDTH, SCREEN_HEIGHT);
                    }

                    backGraphics.setColor(0xC33A55);
                    backGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    Image titleImage = Image.createImage("/60");
                    drawRegion(titleImage, backGraphics, 0, 0, titleImage.getWidth(),
                            titleImage.getHeight(), (SCREEN_WIDTH - titleImage.getWidth()) >> 1, 0);
                    System.gc();

                    screenState = SCREEN_MENU;
                }

                // Tune 0 plays on the menu; after the story it is restarted because the story
                // paused it.
                if (currentMusic != 0 || state == STATE_STORY)
                    playMusic(0, -1);

                fillBackground = false;
                state = STATE_MENU_MAIN;
                return;
            }

            case 1:
                screenState = SCREEN_GAME;
                // Play erases by filling, so fillBackground must be true while the back buffer is
                // null.
                backGraphics = null;
                backBuffer = null;
                fillBackground = true;
                stageProgress = 0;

                player.initLevel();

                state = STATE_LOAD_LEVEL;
                // Stage 0 shows the opening story first, and fire there moves on to loading.
                if (stage == 0) {
                    state = STATE_INTRO_STORY;
                    storyImage = Image.createImage("/26");
                    return;
                }
                break;

            case 2: {
                // subState 0 fills with 0xFFFFFF and draws one picture, 1 fills with 0 and draws
                // another, 2 only fills, and above 2 the buffer is wiped in as it stands.
                if (subState <= 2) {
                    backGraphics.setColor(subState == 0 ? 0xFFFFFF : 0);
                    backGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    backGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                    if (subState <= 1) {

                        Image picture = Image.createImage(subState == 0 ? "/22" : "/31");

                        int imgWidth = picture.getWidth();
                        int imgHeight = picture.getHeight();
                        drawRegion(picture, backGraphics, 0, 0, imgWidth, imgHeight, (SCREEN_WIDTH - imgWidth) >> 1, (SCREEN_HEIGHT - imgHeight) >> 1);
                        backGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    }
                }

                // Even steps wipe down from row 0, odd steps wipe up from row 120.
                if ((subState & 1) == 0) {
                    viewX = 8; viewY = 0;
                } else { viewX = -8; viewY = 120; }

                state = STATE_TRANSITION;
                needsInit = true;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Finds the row for Player2.score, shifts the lower rows down (dropping the last one) and
     * stores the score there. The name is written later by name entry. Returns false when the
     * score is below the last row.
     */
    private boolean insertHighScore() {
        int score = Player2.score;
        int i = 5;
        highlightRow = 0;
        // Example: scores 2500, 2000, 1500, 1000, 500 and a new 1200 stop at 1500, so the row is 3
        // and the table becomes 2500, 2000, 1500, 1200, 1000. A score equal to an old one goes
        // above it.
        do {
            if (highScoreScores[--i] > score) {
                if (i == 4) {
                    return false;
                }
                highlightRow = i + 1;
                break;
            }
        } while (i != 0);

        int row = 4;
        while (highlightRow != row) {
            highScoreScores[row] = highScoreScores[row - 1];
            System.arraycopy(highScoreNames[row - 1], 0, highScoreNames[row], 0, 5);
            row--;
        }
        highScoreScores[highlightRow] = score;
        return true;
    }

    /**
     * Only sets bits; consumeKey and direct tests of pressedKeys read them in the next tick or
     * paint.
     */
    public final void keyPressed(int keycode) {
        switch (keycode) {
            case Canvas.KEY_STAR: pressedKeys |= KEY_CAMERA; return;
            case Canvas.KEY_NUM0: pressedKeys |= KEY_NUM0; return;
            default:
                int gameAction = this.getGameAction(keycode);
                if (gameAction == 0) { return; }
                switch (gameAction) {
                    case Canvas.UP: pressedKeys |= KEY_UP; return;
                    case Canvas.LEFT: pressedKeys |= KEY_LEFT; return;
                    case Canvas.RIGHT: pressedKeys |= KEY_RIGHT; return;
                    case Canvas.DOWN: pressedKeys |= KEY_DOWN; return;
                    case Canvas.FIRE: pressedKeys |= KEY_FIRE; return;
                    default: break;
                }
                return;
        }
    }

    public final void keyReleased(int keycode) {
        int key = 0;
        switch (keycode) {
            case Canvas.KEY_STAR: key = KEY_CAMERA; break;
            case Canvas.KEY_NUM0: key = KEY_NUM0; break;
            default:
                int gameAction = this.getGameAction(keycode);
                if (gameAction == 0) { break; }
                switch (gameAction) {
                    case Canvas.UP: key = KEY_UP; break;
                    case Canvas.LEFT: key = KEY_LEFT; break;
                    case Canvas.RIGHT: key = KEY_RIGHT; break;
                    case Canvas.DOWN: key = KEY_DOWN; break;
                    case Canvas.FIRE: key = KEY_FIRE; break;
                    default: break;
                }
                break;
        }

        // Releasing a key clears its held bit too, so the next press counts again.
        pressedKeys &= ~key;
        heldKeys &= ~key;
    }

    /**
     * Starts the prompt blink for drawPending at row y; the first blink erases and the next one
     * draws.
     */
    private void showText(int y, TextLine text) {
        lineY = y;
        currentText = text;
        pendingDraw = true;
    }

    /**
     * Moves the view up to 8 pixels per axis toward the target and returns true once both match.
     * Example: from (0,0) to (20,5) it goes (8,5), (16,5), (20,5).
     */
    private boolean moveCamera() {
        if (viewX != targetX) {
            if (viewX < targetX) {
                if ((viewX += 8) > targetX) { viewX = targetX; }
            } else {
                if ((viewX -= 8) < targetX) { viewX = targetX; }
            }
        }
        if (viewY != targetY) {
            if (viewY < targetY) {
                if ((viewY += 8) > targetY) { viewY = targetY; }
            } else {
                if ((viewY -= 8) < targetY) { viewY = targetY; }
            }
        }

        viewport.setView(viewX, viewY, SCREEN_WIDTH, SCROLL_HEIGHT);

        if (viewX == targetX && viewY == targetY) {
            return true;
        }
        return false;
    }

    /**
     * Sets the target so the box centre sits in the middle of the view, clamped to the map.
     */
    public final void centerCamera(int cox, int coy, int w, int h) {
        cox += w >> 1;
        coy += h >> 1;
        targetX = cox - (ScrollView.viewWidth >> 1);
        if (targetX < 0) { targetX = 0; } else
        if (targetX > maxViewX) { targetX = maxViewX; }
        targetY = coy - (ScrollView.viewHeight >> 1);
        // Returning early skips the upper clamp, which cannot apply since maxViewY is never below
        // 0.
        if (targetY < 0) { targetY = 0; return; }
        if (targetY > maxViewY) { targetY = maxViewY; }
    }

    /**
     * subState 1 makes the camera glide back to the player after the reset.
     */
    public final void reset() {
        subState = 1;
        levels.reset();
        player.reset();
    }

    public final void hideArrows() {
        arrowLeft.visible = false;
        arrowDown.visible = false;
        arrowRight.visible = false;
        arrowUp.visible = false;
    }

    /**
     * Reads a short with the count, then that many lines from the resource for the chosen
     * language.
     */
    private void loadTexts(int language) throws IOException {
        DataInputStream input = new DataInputStream(this.getClass()
                .getResourceAsStream("/Txt" + language));

        texts = null;
        texts = new TextLine[input.readShort()];
        for (int n = 0; n < texts.length; n++)
            texts[n] = new TextLine(input, true);

        input.close();
    }

    /**
     * Drops the old image first so it can be collected before the new one is allocated.
     */
    private void createBackBuffer(int width, int height) {
        backGraphics = null;
        backBuffer = null;

        backBuffer = Image.createImage(width, height);
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Built during the second transition wait, before the first stage is played.
     */
    private void initGameObjects() throws IOException {
        tiles = new Level();
        levels = new LevelList();
        player = new Player2();
    }

    /**
     * Draws the next or previous story page. drawParagraph returns where the text stopped, or 0
     * when all of it is shown. With 12 slots in pageEnds, a text spans at most 12 pages.
     */
    private void drawPage(boolean next) {
        // y reserves one line plus gap at the top for the back arrow and at the bottom for the
        // next arrow or prompt.
        int y = lineHeight + text.lineGap;
        int top;
        int x;

        if (screenState == SCREEN_MENU) {
            top = 0;
            x = -6;
        } else {
            top = state == STATE_HINT ? 16 : 0;
            x = 6;
        }

        // Hints keep the HUD strip; other pages clear the whole screen.
        clearBackground(top == 0);

        pageIndex += (next ? 1 : -1);

        // The first page of the opening and closing story shows a 100x48 image and starts its text
        // 65 pixels lower.
        if ((state == STATE_INTRO_STORY || state == STATE_GAME_COMPLETED) && pageIndex == 0) {
            drawRegion(storyImage, graphics, 0, 0, 100, 48, 14, top + 15);
            top += 65;
        }

        // each page remembers where its text ended so the next page continues from there
        pageEnds[pageIndex] = (short) text.drawParagraph(graphics, x, top + y, 116,
                SCREEN_HEIGHT - top - (y << 1), texts[pageTarget + 25],
                pageIndex == 0 ? 0 : pageEnds[pageIndex - 1]);

        // The back arrow appears from the second page on, and the next arrow appears while text
        // remains; the last page blinks the prompt instead.
        if (pageIndex != 0) { text.drawCentered(graphics, top, textLeft); }
        if (pageEnds[pageIndex] != 0) {
            text.drawCentered(graphics, SCREEN_HEIGHT - y, textRight);
            return;
        }
        showText(SCREEN_HEIGHT - y, texts[13]);
    }

    /**
     * With fullScreen false the 16-pixel HUD strip at the top is kept.
     */
    private void clearBackground(boolean fullScreen) {
        int y2 = fullScreen ? 0 : 16;
        graphics.setColor(0xC33A55);
        graphics.fillRect(0, y2, SCREEN_WIDTH, SCREEN_HEIGHT - y2);
    }

    // blinks the pending text line
    private void drawPending() {
        // Acts every fourth frame, so the line is shown for four frames and hidden for four.
        if ((frameCounter & 3) == 3) {
            if (pendingDraw) {
                pendingDraw = false;

                // Erasing fills with the background colour or copies the row back from backBuffer,
                // whichever the screen uses.
                if (fillBackground) {
                    graphics.setColor(0xC33A55);
                    graphics.fillRect(0, lineY, SCREEN_WIDTH, lineHeight);
                    return;
                }
                drawRegion(backBuffer, graphics, 0, lineY, SCREEN_WIDTH, lineHeight, 0, lineY);
                resetClip();
                return;
            }
            pendingDraw = true;
            text.drawCentered(graphics, lineY, currentText);
        }
    }

    /**
     * Each field first restores its strip from hudImage, then draws the number at the same x.
     */
    private void drawHudField(int index) {
        // x values 4, 58, 90 and 116 are the HUD fields for lives, crystals left, shots and ladder
        // charges.
        int x = 0;
        switch (index) {
            case 0:
                x = 4;
                drawRegion(this.hudImage, graphics, 4, 3, 9, 12, 4, 3);
                tempText.setNumber(Player2.lives);
                break;

            case 1:
                x = 58;
                drawRegion(this.hudImage, graphics, 58, 3, 17, 12, 58, 3);
                tempText.setPadded(LevelList.crystalsLeft, 2);
                break;

            case 2:
                x = 90;
                drawRegion(this.hudImage, graphics, 90, 3, 9, 12, 90, 3);
                tempText.setNumber(Player2.shotsLeft);
                break;

            case 3:
                x = 116;
                drawRegion(this.hudImage, graphics, 116, 3, 9, 12, 116, 3);
                tempText.setNumber(Player2.ladderCharges);
                break;

            default:
                break;
        }

        hudText.draw(graphics, x, 3, tempText);
        resetClip();
    }

    private void setOption(int index, int action) {
        TextLine text = null;

        // Called with action 0 only to set the label; texts[21] shows when the bit is set,
        // texts[22] when it is clear.
        if (index == 0) {
            if (action != 0) {
                // Bit 0 of optionFlags is toggled and saved with the progress record.
                if ((optionFlags & 1) != 0)
                    optionFlags &= ~1;
                else
                    optionFlags |= 1;
            }
            text = texts[(optionFlags & 1) != 0 ? 21 : 22];
        }

        // Turning music on in the menu starts tune 0 if nothing is loaded; in a game it waits for
        // the next playMusic call.
        if (index == 1) {
            if (action != 0) {
                musicEnabled = musicEnabled == 0 ? 1 : 0;
                if (musicEnabled == 0)
                    stopMusic();
                else if (currentMusic == -1 && musicEnabled != 0 && screenState == SCREEN_MENU)
                    playMusic(0, -1);
            }
            text = texts[musicEnabled == 0 ? 22 : 21];
        }

        setMenuItem(index, text);
    }

    /**
     * Draws the whole image shifted so (srcX, srcY) lands at (dstX, dstY), with the clip limiting
     * it to the region. Example: srcX 163 to dstX 13 draws the image at x -150. The clip stays
     * set, so callers reset it.
     */
    public static final void drawRegion(Image src, Graphics g, int srcX, int srcY, int srcWd, int srcHt, int dstX, int dstY) {
        g.setClip(dstX, dstY, srcWd, srcHt);
        g.drawImage(src, dstX - srcX, dstY - srcY, 0x14);
    }

    private void resetClip() {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Reports a press once: true only if some key in the mask is down and none in the mask is
     * already held. Example: with LEFT held, consumeKey(LEFT | UP) stays false even if UP is
     * pressed.
     */
    public static final boolean consumeKey(int key) {
        if ((pressedKeys & key) != 0 && (heldKeys & key) == 0) {
            heldKeys |= pressedKeys & key;
            return true;
        }
        return false;
    }

    // reads the pixel data and the palette of one image from the packed resource
    private byte[] readImageChunk(int imageNumber, int numImages) throws IOException {
        DataInputStream input = new DataInputStream(this.getClass().
                getResourceAsStream(String.valueOf(resourceNum)));

        // The resource starts with a table of ints: entry imageNumber gives where the data starts,
        // and the next entry gives where it ends.
        int dataStart;
        if (imageNumber == 0) {
            dataStart = (input.readInt() + 1) * 4;
        } else {
            input.skip(imageNumber * 4);
            dataStart = input.readInt();
        }

        int dataEnd = input.readInt();

        int paletteStart;
        int skip;
        // When a later entry exists the palette start is read from entry numImages; otherwise it
        // equals the data end. Either way the stream stops after (numImages + 2) ints, which the
        // skip below counts on.
        if ((skip = numImages - (imageNumber + 2)) < 0) {
            paletteStart = dataEnd;
        } else {
            if (skip != 0)
                input.skip(skip * 4);
            paletteStart = input.readInt();
        }

        int paletteLength = input.readInt() - paletteStart;
        int dataLength = dataEnd - dataStart;
        int gap = paletteStart - (dataStart + dataLength);
        // The first five bytes of the data are width, height and palette size, read separately.
        dataLength -= 5;

        // Moves from the end of the int table to the start of the image data.
        input.skip(dataStart - (numImages + 2) * 4);

        this.imgWidth = input.readShort();
        this.imgHeight = input.readShort();
        // The byte cast turns a stored 0xFF into -1, which loadImage takes as no transparency.
        this.paletteSize = (byte) input.read();
        // Each palette entry is 3 bytes.
        this.paletteEntries = paletteLength / 3;
        // Pixels come first in the returned array; the palette begins at this offset.
        this.dataOffset = dataLength;

        byte[] bFile = new byte[dataLength + paletteLength];

        int howMuch = 0;
        int readBytes;
        do {
            readBytes = input.read(bFile, howMuch, dataLength - howMuch);
            howMuch += readBytes;
        } while (readBytes != -1 && howMuch < dataLength);

        // The gap lies between the end of the pixel data and the palette.
        input.skip(gap);

        howMuch = 0;
        do {
            readBytes = input.read(bFile, dataLength + howMuch, paletteLength - howMuch);
            howMuch += readBytes;
        } while (readBytes != -1 && howMuch < paletteLength);
        input.close();

        return bFile;
    }

    // builds an indexed PNG in memory from the packed image data
    public final Image loadImage(int imageNumber, int numImages, int transMode) throws IOException {
        // imageNumber is the image index inside resource resourceNum, and numImages is the image
        // count handed to readImageChunk.
        byte[] bFile = readImageChunk(imageNumber, numImages);

        // Modes above 3 swap width and height before the header is built.
        if (transMode > 3) {
            int imgWidth = this.imgWidth;
            this.imgWidth = this.imgHeight;
            this.imgHeight = imgWidth;
        }

        // 80 bytes cover the signature and IHDR (29), IHDR CRC (4), PLTE framing (12), IDAT
        // framing (8), zlib and block header (7), Adler-32 (4), IDAT CRC (4) and IEND (12).
        int pngSize = paletteEntries * 3 + (imgWidth + 1) * imgHeight + 80;
        if (this.paletteSize > -1) {
            // tRNS takes 12 bytes of framing plus paletteSize + 1 alpha bytes.
            pngSize += 13 + this.paletteSize;
        }

        pngBuffer = new byte[pngSize];

        for (int count = 0; count < pngHeader.length; count++)
            pngBuffer[count] = pngHeader[count];
        // Only the low byte of the big-endian width and height fields is written; the other bytes
        // stay 0 from the header.
        pngBuffer[19] = (byte) imgWidth;
        pngBuffer[23] = (byte) imgHeight;
        // 8 signature bytes, then IHDR length, type and 13 data bytes end at 29.
        outPos = 29;
        // The CRC covers the IHDR type and data: 17 bytes from offset 12.
        writeInt(crc32(pngBuffer, 12, 17));
        writeInt(paletteEntries * 3);
        int startCrcAt = outPos;
        writeInt(0x504c5445L); /*PLTE*/

        for (int count = 0; count < paletteEntries * 3; count++)
            pngBuffer[outPos++] = bFile[count + dataOffset];
        writeInt(crc32(pngBuffer, startCrcAt, outPos - startCrcAt));

        // Palette indexes below paletteSize get alpha 255 and index paletteSize gets 0; later
        // indexes are opaque by the PNG rules.
        if (this.paletteSize > -1) {
            writeInt(paletteSize + 1);
            startCrcAt = outPos;
            writeInt(0x74524e53L); /*tRNS*/
            for (int count = 0; count < paletteSize; count++)
                pngBuffer[outPos++] = (byte) -1;
            pngBuffer[outPos++] = 0;
            writeInt(crc32(pngBuffer, startCrcAt, outPos - startCrcAt));
        }

        // Each row is one filter byte (0) followed by one byte per pixel.
        int idatDefLen = (imgWidth + 1) * imgHeight;
        // 11 = 2 zlib header bytes + 5 stored block header bytes + 4 Adler-32 bytes.
        writeInt(idatDefLen + 11);
        startCrcAt = outPos;
        writeInt(0x49444154L); /*IDAT*/

        // zlib header and a single stored deflate block
        pngBuffer[outPos++] = 0x78;
        pngBuffer[outPos++] = (byte) 0xda;
        pngBuffer[outPos++] = 1;
        pngBuffer[outPos++] = (byte) (idatDefLen & 0xff);
        pngBuffer[outPos++] = (byte) ((idatDefLen >>> 8) & 0xff);
        // A stored deflate block gives its length little-endian, then the ones' complement of
        // those two bytes.
        pngBuffer[outPos] = (byte) ~pngBuffer[outPos - 2];
        outPos++;
        pngBuffer[outPos] = (byte) ~pngBuffer[outPos - 2];
        outPos++;

        int dataStart = outPos;
        // Mode 0 copies rows in order; mode 1 reads each row from its last pixel back.
        switch (transMode) {
            case 0: {
                int in = 0;
                for (int y = 0; y < imgHeight; ++y) {
                    pngBuffer[outPos++] = 0;
                    for (int x = 0; x < imgWidth; ++x)
                        pngBuffer[outPos++] = bFile[in++];
                }
                break;
            }

            case 1:
                // mirrored horizontally
                for (int y = 0; y < imgHeight; ++y) {
                    int in = (y + 1) * imgWidth - 1;
                    pngBuffer[outPos++] = 0;
                    for (int x = 0; x < imgWidth; ++x)
                        pngBuffer[outPos++] = bFile[in--];
                }
                break;

            default:
                break;
        }

        // Adler-32 over the uncompressed rows, as the zlib trailer needs.
        final int MOD_ADLER = 65521;
        int a = 1,
            b = 0;
        int i;
        for (i = 0; i < idatDefLen; i++) {
            int c = pngBuffer[dataStart + i] & 0xff;
            a += c;
            b += a;
            a %= MOD_ADLER;
            b %= MOD_ADLER;
        }

        // The IDAT CRC covers its type and the whole zlib stream just written.
        writeInt((b << 16) | a);
        writeInt(crc32(pngBuffer, startCrcAt, outPos - startCrcAt));

        for (int count = 0; count < pngTrailer.length; count++)
            pngBuffer[outPos++] = pngTrailer[count];

        // Only the first outPos bytes are a valid PNG; the buffer is dropped once the image is
        // created.
        Image img = Image.createImage(pngBuffer, 0, outPos);
        pngBuffer = null;

        return img;
    }

    private static final byte[] pngHeader = new byte[] {
        (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', // PNG file signature
        0, 0, 0, 13, // IHDR chunk length
        'I', 'H', 'D', 'R', // IHDR chunk type
        0, 0, 0, 0, // image width
        0, 0, 0, 0, // image height
        (byte)0x08, // bit depth
        (byte)0x03, // indexed color image type
        (byte)0x00, // compression method
        (byte)0x00, // filter method
        (byte)0x00 // interlace method
    };

    private static final byte[] pngTrailer = new byte[] {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, // IEND chunk length
        (byte)0x49, (byte)0x45, (byte)0x4e, (byte)0x44,  // IEND chunk type
        (byte)0xae, (byte)0x42, (byte)0x60, (byte)0x82  // CRC
    };

    private byte[] pngBuffer;
    private int outPos;
    private void writeInt(long value) { // PNG integers are big endian
        pngBuffer[outPos++] = (byte) ((value >>> 24) & 0xff);
        pngBuffer[outPos++] = (byte) ((value >>> 16) & 0xff);
        pngBuffer[outPos++] = (byte) ((value >>> 8) & 0xff);
        pngBuffer[outPos++] = (byte) (value & 0xff);
    }

    /**
     * Standard CRC-32 with an all-ones start value and a final inversion, masked to an unsigned
     * value in a long.
     */
    private long crc32(byte[] buf, int start, int length) {
        int c = 0xffffffff;
        while (--length >= 0) {
            c = crcTable[(c ^ buf[start++]) & 0xff] ^ (c >>> 8);
        }
        return ~c & 0xffffffffL;
    }

    /**
     * Number of the packed resource readImageChunk opens.
     */
    public static int resourceNum;

    /**
     * Set by readImageChunk and read by loadImage right after it.
     */
    private int imgWidth;
    private int imgHeight;
    private int paletteSize;
    private int paletteEntries;
    private int dataOffset;
    /**
     * Top-left of the menu or letter entry; the letter entry and options menu set them directly
     * instead of through layoutMenu.
     */
    private int textX;
    private int textY;
    /**
     * One bit per menu item or letter cell that must be redrawn.
     */
    private int dirtyMask;
    private int cursorTimer;

    private TextLine[] menuItems;
    private int itemCount;
    private int cursorIndex;
    private int visibleCount;
    /**
     * scrollTop is the first visible item; cursorIndex is counted from it, so the selected item is
     * cursorIndex + scrollTop.
     */
    private int scrollTop;
    private int maxItemWidth;
    private int itemGap;
    private int menuFlags;

    /**
     * MENU_MASK_VISIBLE is the blink phase of the selected item and shares menuFlags with the two
     * alignment bits.
     */
    private static final int MENU_MASK_VISIBLE = 0x01;
    private static final int MENU_MASK_CENTERED = 0x02;
    private static final int MENU_MASK_RIGHT = 0x04;

    private int letterCount;
    private char[] letters;

    private byte cursorVisible;
    private int letterCursor;
    private int repeatDirection;
    private int repeatDelay;
    private byte[] letterIndices;

    /**
     * 26 letters and a space; up and down cycle through them with wraparound.
     */
    private static final char[] alphabet = new char[] {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
        'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
        'Y', 'Z', ' '};

    /**
     * cursorIndex -1 makes moveCursor(0) place the cursor without marking an old item.
     */
    private void initMenu(int itemCount, int maxVisible, int flags) {
        this.itemCount = itemCount;
        this.visibleCount = itemCount > maxVisible ? maxVisible : itemCount;
        this.cursorIndex = -1;
        this.dirtyMask = 0;
        this.scrollTop = 0;
        this.itemGap = 0;
        menuFlags = flags;
        for (int n = 0; n < itemCount; n++)
            menuItems[n].setLength(0);
        moveCursor(0);
    }

    private void setMenuItem(int index, TextLine item) {
        menuItems[index].set(item);
        dirtyMask |= 1 << index;
    }

    /**
     * Moves the selection to absolute index newIndex, scrolling the visible window as needed.
     */
    private void moveCursor(int newIndex) {
        int oldScrollTop = 0;
        int lastIndex = 0;
        if (cursorIndex != -1) {
            lastIndex = cursorIndex + scrollTop;
            if (lastIndex == newIndex)
                return;
            // An item in the hidden blink phase must be redrawn to show its text again.
            if ((menuFlags & MENU_MASK_VISIBLE) == 0)
                dirtyMask |= 1 << lastIndex;
        }
        oldScrollTop = scrollTop;

        // Example: four visible items at scrollTop 0, moving to 5 gives scrollTop 2, and items 2
        // to 5 are marked for redraw.
        if (newIndex > lastIndex) {
            if (newIndex - (visibleCount - 1) > scrollTop)
                scrollTop = newIndex - (visibleCount - 1);
        } else if (newIndex < scrollTop)
            scrollTop = newIndex;

        if (scrollTop != oldScrollTop) {
            for (int n = scrollTop; n < scrollTop + visibleCount; n++)
                dirtyMask |= 1 << n;
        }

        // The cursor is shown at once with a fresh blink timer.
        cursorIndex = newIndex - scrollTop;
        menuFlags |= MENU_MASK_VISIBLE;
        cursorTimer = CURSOR_BLINK;
    }

    private void measureMenu() {
        int n = itemCount;
        maxItemWidth = 0;
        for (int i = 0; n-- != 0;) {
            int w = this.text.getWidth(menuItems[i++]);
            if (w > maxItemWidth)
                maxItemWidth = w;
        }
    }

    /**
     * Centres the visible block: height is visibleCount rows minus the last gap. Example: four
     * 10-pixel items in 112 pixels from y 16 start at 16 + 36 = 52.
     */
    private void layoutMenu(int x, int y, int w, int h) {
        textY = y + ((h - (visibleCount * (lineHeight + itemGap) - itemGap)) >> 1);
        measureMenu();
        textX = x + ((w - maxItemWidth) >> 1);
    }

    /**
     * Redraws only marked items in the visible window, erasing each row first.
     */
    private void drawMenu() {
        for (int n = visibleCount, index = scrollTop; n-- != 0; index++) {
            if ((dirtyMask & (1 << index)) != 0) {
                dirtyMask &= ~(1 << index);

                int y = textY + (lineHeight + itemGap) * (index - scrollTop);
                int x0 = (menuFlags & MENU_MASK_RIGHT) == 0 ? textX : textX - maxItemWidth;

                if (fillBackground) {
                    graphics.setColor(0xC33A55);
                    graphics.fillRect(x0, y, maxItemWidth, lineHeight);
                } else {
                    drawRegion(backBuffer, graphics, x0, y, maxItemWidth, lineHeight, x0, y);
                }

                // The selected item is left blank during its hidden blink phase, which makes it
                // blink.
                if (index != cursorIndex + scrollTop || (menuFlags & MENU_MASK_VISIBLE) != 0) {
                    int width = 0;
                    int x1;

                    // Centred items sit in the middle of maxItemWidth from textX; right-aligned
                    // items end at textX.
                    if ((menuFlags & (MENU_MASK_CENTERED | MENU_MASK_RIGHT)) != 0) {
                        width = this.text.getWidth(menuItems[index]);
                        if ((menuFlags & MENU_MASK_CENTERED) != 0)
                            x1 = textX + ((maxItemWidth - width) >> 1);
                        else
                            x1 = textX - width;
                    } else x1 = textX;

                    this.text.draw(graphics, x1, y, menuItems[index]);
                }
            }
        }
        resetClip();
    }

    // cursor blink interval in frames
    private static final byte CURSOR_BLINK = 4;

    private void initLetterEntry(boolean clear) {
        cursorTimer = CURSOR_BLINK;
        cursorVisible = 1;
        repeatDelay = 0;
        repeatDirection = 0;
        letterCursor = 0;

        // The index array is kept when the length matches, so clear false keeps the previous
        // letters.
        if (letterIndices == null || letterCount != letterIndices.length) {
            letterIndices = null;
            letterIndices = new byte[letterCount];
        }

        for (int n = 0; n < letterIndices.length; n++) {
            if (clear)
                letterIndices[n] = 0;
            dirtyMask |= 1 << n;
        }
    }

    /**
     * Blinks the cursor letter, handles input, then redraws marked cells.
     */
    private void updateLetterEntry() {
        if (--cursorTimer == 0) {
            cursorTimer = CURSOR_BLINK;
            cursorVisible = (byte) (cursorVisible != 0 ? 0 : 1);
            dirtyMask |= 1 << letterCursor;
        }

        if (consumeKey(KEY_LEFT)) {
            moveLetterCursor(letterCursor - 1);
        } else if (consumeKey(KEY_RIGHT)) {
            moveLetterCursor(letterCursor + 1);
        } else if ((pressedKeys & KEY_UP) != 0) {
            if (repeatDirection != KEY_UP) {
                repeatDirection = KEY_UP;
                repeatDelay = 10;
                changeLetter(true);
            } else if (--repeatDelay == 0) {
                repeatDelay = 2;
                changeLetter(true);
            }

        } else if ((pressedKeys & KEY_DOWN) != 0) {
            if (repeatDirection != KEY_DOWN) {
                repeatDirection = KEY_DOWN;
                repeatDelay = 10;
                changeLetter(false);
            } else if (--repeatDelay == 0) {
                repeatDelay = 2;
                changeLetter(false);
            }

        } else
            repeatDirection = 0;

        if (dirtyMask == 0)
            return;

        // Each marked cell is filled, then its letter is drawn unless it is the cursor in its
        // hidden phase.
        int n = letterCount;
        int charWidth = text.charWidth;
        while (n-- != 0) {
            if ((dirtyMask & (1 << n)) != 0) {
                dirtyMask &= ~(1 << n);
                graphics.setColor(0xC33A55);
                graphics.fillRect(textX + n * charWidth, textY, charWidth, lineHeight);

                if (n != letterCursor || cursorVisible != 0) {
                    this.text.drawChars(graphics, textX + n * charWidth, textY,
                            letters, letterIndices[n], 1);
                }
            }
        }

        resetClip();
    }

    private void readLetters(char[] dest) {
        int n = letterCount;
        while (n-- != 0)
            dest[n] = letters[letterIndices[n]];
    }

    /**
     * The cursor wraps at both ends, and both the old and new cells are marked so the blink is
     * cleaned up.
     */
    private void moveLetterCursor(int newCursor) {
        if (newCursor >= letterCount)
            newCursor = 0;
        else if (newCursor < 0)
            newCursor = letterCount - 1;
        dirtyMask |= (1 << letterCursor) | (1 << newCursor);
        letterCursor = newCursor;
    }

    /**
     * The changed letter is shown at once; stepping up from the space wraps to A.
     */
    private void changeLetter(boolean up) {
        byte nextLetter = letterIndices[letterCursor];
        if (up) {
            if (++nextLetter == letters.length)
                nextLetter = 0;
        } else {
            if (--nextLetter < 0)
                nextLetter = (byte) (letters.length - 1);
        }

        cursorVisible = 1;
        letterIndices[letterCursor] = nextLetter;
        dirtyMask |= 1 << letterCursor;
    }

    /**
     * Returns the selected index when fire is pressed, otherwise -1. Up and down wrap around the
     * list, and fire is only checked on a frame without a move.
     */
    private int pollMenuSelection() {
        int selectedIndex = cursorIndex + scrollTop;
        int targetIndex = selectedIndex;
        if (consumeKey(KEY_DOWN)) {
            if (++targetIndex == itemCount)
                targetIndex = 0;
        } else if (consumeKey(KEY_UP)) {
            if (--targetIndex < 0)
                targetIndex = itemCount - 1;
        }

        if (targetIndex != selectedIndex) {
            moveCursor(targetIndex);
        } else {
            // The selected item toggles between shown and hidden every four frames.
            if (--cursorTimer == 0) {
                cursorTimer = CURSOR_BLINK;
                dirtyMask |= 1 << targetIndex;
                if ((menuFlags & MENU_MASK_VISIBLE) != 0)
                    menuFlags &= ~MENU_MASK_VISIBLE;
                else
                    menuFlags |= MENU_MASK_VISIBLE;
            }

            if (consumeKey(KEY_FIRE)) {
                return cursorIndex + scrollTop;
            }
        }
        return -1;
    }

    // a negative id loads the tune without starting it, -100 resumes the current one
    public final void playMusic(int id, int loop) {
        // Does nothing while music is off. Id n loads n.mid, and playing the loaded id again
        // restarts it from the beginning. On any failure the music player is dropped and
        // currentMusic becomes -1.
        if (musicEnabled == 0)
            return;

        int abs = Math.abs(id);
        try {
            // A different id closes the old player and creates and realizes a new one; the same id
            // only rewinds.
            if (id != -100 && currentMusic != abs) {

                stopMusic();

                musicPlayer = Manager.createPlayer(this.getClass()
                        .getResourceAsStream(abs + ".mid"), "audio/midi");
                musicPlayer.realize();
                currentMusic = abs;
            } else if (currentMusic == abs) {
                musicPlayer.setMediaTime(0);
            }

            // Negative ids other than -100 leave the tune loaded but not started.
            if (id >= 0 || id == -100) {
                musicPlayer.start();
            }
        } catch (Exception e) {
            musicPlayer = null;
            currentMusic = -1;
        }
    }

    /**
     * Clears currentMusic only when a player existed.
     */
    private void stopMusic() {
        if (musicPlayer != null) {
            currentMusic = -1;
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    /**
     * Stops without closing, so the tune stays loaded and currentMusic unchanged; playing the same
     * id later rewinds it.
     */
    private void pauseMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) { }
        }
    }
}
