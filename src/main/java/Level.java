import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tile grid of the current stage: the map that is drawn and a short of flags per cell.
 * Flags: 0x400 wall, 0x800 ground, 0x1000 pit, 0x100 turns into ground when used, 2052 ladder,
 * 1027 slow ground, 6..11 teleport points, 0x2000|id hint, 0x4000|(64 + id) trigger.
 */
public final class Level {

    // At most this many cells.
    private static final int CELLS = 588;
    // The placed ladder, tile 1 of the strip.
    private static final int LADDER_TILE = 1;

    public static TileMap map = new TileMap();
    public static short[] tileFlags;
    public static int columns, rows;
    public static int widthTiles, heightTiles;
    // The visible columns, set before each draw.
    public static int firstColumn, lastColumn;

    public Level() { }

    /**
     * Reads columns and rows (bytes), a tile id per cell for the map (bytes), then the flags of
     * each cell (shorts), row by row.
     */
    public final void load(DataInputStream dis) throws IOException {
        columns = widthTiles = dis.readUnsignedByte();
        rows = heightTiles = dis.readUnsignedByte();
        map.allocate(columns, rows);
        map.readGridTiles(dis);
        tileFlags = new short[CELLS];
        for(int i = 0; i < columns * rows; i++) {
            tileFlags[i] = dis.readShort();
        }
    }

    // Frees the stage's tiles and tilesets.
    public final void release() {
        map.clear(false);
        tileFlags = null;
    }

    /**
     * At the feet row the cell must be empty (flags 0), with no wall above it, and the ladder
     * reaches down through empty cells. One row up the cell must be a plain wall or ground, a step
     * with an open cell above, and the ladder replaces it.
     */
    public final boolean checkLadder(int col, int row, boolean atFeet) {
        if(col < 0 || col >= columns || row < 1 || row >= rows) {
            return false;
        }
        int index = col + row * columns;
        int above = tileFlags[index - columns];
        if(atFeet) {
            return tileFlags[index] == 0 && (above & 0x400) == 0;
        }
        return (tileFlags[index] & 0xc00) != 0 && (tileFlags[index] & 0xff) == 0
            && (above & 0xc00) == 0;
    }

    /**
     * Turns the cells into climbable ladder (2052), from the row down while they are empty when
     * atFeet is set, else the one cell. With draw set the map shows the ladder.
     */
    public final void placeLadder(int col, int row, boolean draw, boolean atFeet) {
        int index = col + row * columns;
        do {
            tileFlags[index] = 2052;
            if(draw) {
                map.setTile(col, row, LADDER_TILE, 0);
            }
            index += columns;
        } while(atFeet && ++row < rows && tileFlags[index] == 0);
    }
}
