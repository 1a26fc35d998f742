/*
 * Base for paintable objects: pixel position, size and a visible flag, with subclasses supplying
 * paint.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Drawable {

    public int posX, posY;
    public int sizeW, sizeH;
    public boolean visible = true;

    public final void setPosition(int nx, int ny) {
        posX = nx;
        posY = ny;
    }

    public abstract void paint(Graphics g);

}
