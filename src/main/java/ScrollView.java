import javax.microedition.lcdui.Graphics;

/**
 * The scrolling game view. It draws its Drawables, in the order added, at their level positions
 * through a window of viewWidth x viewHeight whose top left is originX, originY in the level.
 */
public final class ScrollView {

    public static int originX, originY;
    public static int viewWidth, viewHeight;

    private Drawable[] items;
    private int count;

    public ScrollView(int capacity) {
        items = new Drawable[capacity];
    }

    public final void add(Drawable item) {
        items[count++] = item;
    }

    // Empties the view before a stage loads.
    public final void clear() {
        while(count != 0) {
            items[--count] = null;
        }
        originX = originY = 0;
    }

    public final void setView(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Draws the view with its top left at x, y on the screen. A TileMap is placed at the negative
     * origin, as its paint expects.
     */
    public final void draw(Graphics g, int x, int y) {
        int dx = x - originX, dy = y - originY;
        g.translate(dx, dy);
        g.setClip(originX, originY, viewWidth, viewHeight);
        for(int i = 0; i < count; i++) {
            Drawable item = items[i];
            if(item instanceof TileMap) {
                item.setPosition(-originX, -originY);
            }
            item.paint(g);
        }
        g.translate(-dx, -dy);
    }
}
