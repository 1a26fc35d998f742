import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas, which runs the game on its own thread.
 */
public final class Game extends MIDlet {

    private GameCanvas canvas;

    public Game() { }

    protected final void startApp() {
        // A start after pauseApp keeps the canvas that is already running.
        if(canvas == null) {
            try {
                canvas = new GameCanvas(this);
            } catch(IOException e) {
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() { }

    /**
     * Called by GameCanvas.run() once the progress is saved.
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
