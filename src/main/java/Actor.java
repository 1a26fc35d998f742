import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An enemy. It walks to and fro, turning at walls, and falls. A used 0x100 tile traps it there.
 * States: 8 walking, 4 in a pit, 0x10 falling, 0x80 trapped, 0x200 waits to be shown, 0x40
 * dying, 0x1000 gone. While timer is not 0 it does the player no harm.
 */
public final class Actor extends Walker {

    private byte[]
        walkRight = { 0x00, 0x01 },
        walkLeft  = { 0x03, 0x02 },
        dyingFrames = { 0x02, 0x03, 0x02, 0x03, 0x02, 0x03 };
    private byte startFacing;

    public Actor(Image left, Image right) {
        frames[0] = left;
        frames[1] = right;
        frames[2] = right;
        offsetX = 16;
        offsetY = 16;
        feetWidth = 8;
        feetOffsetLeft = feetOffsetRight = 2;
    }

    // Reads the tile column, row and facing (1 left, 2 right).
    public final void load(DataInputStream dis) throws IOException {
        startX = (short)(dis.readUnsignedByte() << 4);
        startY = (short)(dis.readUnsignedByte() << 4);
        startFacing = (byte)dis.read();
        reset();
    }

    public final void reset() {
        super.reset();
        timer = 0;
        state = 0;
        setFacing(startFacing);
        sprite.setHitbox(2, 2, 12, 14);
        setState(8);
    }

    public final void update() {
        switch(state) {
            case 0x200:
                setState(0x40);
                return;
            case 0x40:
                sprite.nextFrame();
                if(sprite.frameIndex == 0) {
                    setState(0x1000);
                }
                return;
            case 0x80:
            case 0x1000:
                return;
        }
        // facing 0 is left. A blocked step turns the walker round.
        if(state != 0x10 && !moveHorizontal(facing == 0 ? -1 : 1)) {
            setFacing(facing == 0 ? 2 : 1);
            setState(8);
        }
        int res = moveVertical(true);
        if(res == 32) {
            setState(8);
        } else if(res == 4) {
            setState(4);
        }
        if((GameCanvas.frameCounter & 3) == 0) {
            sprite.nextFrame();
        }
    }

    public final void setState(int newState) {
        if(newState == state) {
            return;
        }
        switch(newState) {
            case 0x40:
                facing = 2;
                sprite.setImage(frames[2], 16, 16);
                sprite.setSequence(dyingFrames);
                timer = 1;
                break;
            case 0x80:
                timer = 1;
                break;
            case 0x1000:
                sprite.visible = false;
                break;
            default:
                sprite.setSequence(facing == 0 ? walkLeft : walkRight);
                break;
        }
        state = newState;
    }
}
