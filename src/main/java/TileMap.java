/*
 * Holds two byte layers of tile ids over a grid of 16-pixel cells and paints them into the current
 * clip over a backColor fill. allocate must run before setTile, readGridTiles or paint, since it
 * creates both layers and sets columns and the pixel size. setTileset supplies tilesPerRow, which
 * paint needs for the grid layer. For each non-empty cell, paint narrows the clip to that cell and
 * draws the whole tileset image shifted so only the wanted 16x16 piece shows.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two byte layers of 1-based tile ids (unsigned, up to 255), where 0 is empty. gridTiles draws
 * from the tilesetA grid, and stripTiles draws from tilesetB as a single strip.
 */
public final class TileMap extends Drawable {

    public Image tilesetA;
    public Image tilesetB;
    public int tilesPerRow;
    public int backColor;
    public int columns;
    public byte[]   stripTiles;
    public byte[]   gridTiles;
    
    public TileMap() { }

    public final void clear(boolean keepTileset) {
    	stripTiles = gridTiles = null;
    	columns = sizeH = sizeW = 0;
    	if(!keepTileset) {
    	    tilesetA = tilesetB = null;
    	}
    }
    
    public final void setTileset(Image tilesA, Image tilesB) {
    	tilesetA = tilesA;
    	// Tiles per row of the 16-pixel tileset, e.g. 128 pixels wide gives 8.
    	tilesPerRow = tilesA.getWidth() >> 4;
    	if(tilesB != null) {
            tilesetB = tilesB;
    	}
    }

    public final void allocate(int columns, int rows) {
        stripTiles = gridTiles = null;
        this.columns = columns;
        // Both layers are row-major, indexed sx + sy * columns.
        stripTiles = new byte[columns * rows];
        gridTiles = new byte[columns * rows];
        sizeW = (columns << 4);
        sizeH = (rows << 4);
    }
    
    public final void readGridTiles(DataInputStream dis) throws IOException {
        // readFully needs columns * rows bytes, or it throws EOFException.
        dis.readFully(gridTiles);
    }

    /**
     * Layer 0 writes stripTiles, any other layer gridTiles; ids over 255 wrap when cast to byte.
     */
    public final void setTile(int sx, int sy, int id, int layer) {
        int index = sx + (sy * columns);
        if(layer == 0) {
            stripTiles[index] = (byte) id;
        } else {
            gridTiles[index] = (byte) id;
        }
    }

    public final void paint(Graphics g) {
        if(!visible) {
            return ;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int rx = (clipX + clipWidth);
        int ry = (clipY + clipHeight);
        g.setColor(backColor);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);

        int idx = Math.abs(posX / 16);
        int idy = Math.abs((posY / 16) * columns);
        int rowStart = idx + idy;
        int sx = rowStart;
        // Drawing starts shifted by the sub-tile part of the position.
        int startX = clipX + posX % 16;
        int y = clipY + posY % 16;
        int xl = rx - startX;
        int yl = ry - y;
        if(xl > sizeW) xl = sizeW;
        if(yl > sizeH) yl = sizeH;
        for(; yl > 0; yl -= 16, y += 16) {
            for(int tmpX = xl, x = startX; tmpX > 0; tmpX -= 16, x += 16) {
                int stripTile = stripTiles[sx] & 0xff;
                int gridTile = gridTiles[sx++] & 0xff;
                final int content = stripTile | gridTile;
                if(content != 0) {
                    int x2 = (x >= clipX ? x : clipX);
                    int y2 = (y >= clipY ? y : clipY);
                    // The clip becomes the cell intersected with the original clip, so the full
                    // tileset draw shows only this cell.
                    g.setClip(x2, y2, ((x + 16) <= rx ? (x + 16) - x2 : rx - x2),
                        ((y + 16) <= ry ? (y + 16) - y2 : ry - y2));
                }
                if(gridTile != 0) {
                    gridTile -= 1;
                    // Example: id 10 with 8 tiles per row becomes index 9, drawn at x - 16, y -
                    // 16.
                    g.drawImage(tilesetA, x - ((gridTile % tilesPerRow) << 4),
                        y - ((gridTile / tilesPerRow) << 4), 20);
                }
                if(stripTile != 0) {
                    stripTile -= 1;
                    // Example: id 3 becomes index 2, drawn at x - 32.
                    g.drawImage(tilesetB, x - (stripTile << 4), y, 20);
                }
            }
            sx = rowStart += columns;
        }
        // Restores the caller's clip changed per cell above.
        g.setClip(clipX, clipY,
            clipWidth, clipHeight);
    }
}
