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
    public static ArrowSprite[] teleports = new ArrowSprite[6];

    // Touching deadlySprite kills. Touching exitSprite ends the stage.
    public static ArrowSprite deadlySprite = new ArrowSprite();
    public static ArrowSprite exitSprite;

    // 3 forbids shooting.
    public static int mode;

    private World() { }
}
