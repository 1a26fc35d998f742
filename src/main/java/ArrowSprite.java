import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. Frames of sizeW x sizeH sit in the image row by row, and the sequence lists
 * the frames to show. The hitbox is relative to the position.
 */
public final class ArrowSprite extends Drawable {

    public Image image;
    public byte[] sequence;
    public int frameIndex;
    public int boxX, boxY, boxW, boxH;

    public ArrowSprite() { }

    // The hitbox stays as it was set.
    public final void setImage(Image img, int frameW, int frameH) {
        image = img;
        sizeW = frameW;
        sizeH = frameH;
    }

    public final void setSequence(byte[] frames) {
        sequence = frames;
        frameIndex = 0;
    }

    // Wraps to 0 after the last frame.
    public final void nextFrame() {
        if(++frameIndex >= sequence.length) {
            frameIndex = 0;
        }
    }

    public final void prevFrame() {
        if(--frameIndex < 0) {
            frameIndex = sequence.length - 1;
        }
    }

    public final void setHitbox(int x, int y, int w, int h) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
    }

    // Hidden sprites touch nothing.
    public final boolean overlaps(ArrowSprite other) {
        if(!visible || !other.visible) {
            return false;
        }
        int x = posX + boxX, y = posY + boxY;
        int ox = other.posX + other.boxX, oy = other.posY + other.boxY;
        return x < ox + other.boxW && ox < x + boxW && y < oy + other.boxH && oy < y + boxH;
    }

    public final void paint(Graphics g) {
        if(!visible || image == null) {
            return;
        }
        int frame = sequence == null ? 0 : sequence[frameIndex];
        int columns = image.getWidth() / sizeW;
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(posX, posY, sizeW, sizeH);
        g.drawImage(image, posX - (frame % columns) * sizeW, posY - (frame / columns) * sizeH, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
