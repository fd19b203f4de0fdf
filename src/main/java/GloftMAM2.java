/*
 * Starts the game once: the first startApp makes the canvas, shows it and runs it on its own
 * thread, while destroyApp only raises the quit flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the one GameCanvas and its thread; GameCanvas.run() ends the MIDlet. */
public class GloftMAM2 extends MIDlet {
    public static GloftMAM2 instance;
    public static GloftMAM2 midlet;

    protected void startApp() {
        // A resumed MIDlet gets startApp again, and returning here keeps a single canvas and
        // thread.
        if (instance != null) {
            return;
        }
        instance = midlet = this;
        GameCanvas.midlet = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.quitRequested = true;
    }
}
