/**
 * What the walkers of the current stage meet. LevelList.load fills it.
 */
public final class World {

    // The enemies: touching one costs the player a hit.
    public static Walker[] walkers = new Walker[0];
    public static int walkerCount;

    // Platforms a walker can stand on.
    public static ArrowSprite[] sprites = new ArrowSprite[0];
    public static int spriteCount;

    // The teleport points of tiles 6..11, paired 0-1, 2-3, 4-5.
    public static ArrowSprite[] spawnPoints = new ArrowSprite[6];

    // Touching goalSprite kills. Touching deathSprite, the exit, ends the stage.
    public static ArrowSprite goalSprite = new ArrowSprite();
    public static ArrowSprite deathSprite;

    // 3 forbids shooting.
    public static int mode;

    private World() { }
}
