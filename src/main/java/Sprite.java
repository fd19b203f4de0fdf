import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/** A sprite or tileset graphics bank (frames, animations, palettes). */
public class Sprite {
    /** Current frame set (a tileData row), used by addFrame and when drawing. */
    public static byte[] currentTiles;
    /** Pooled sprites, prepared after loading and freed and nulled on unload. */
    public static Sprite[] primaryPool = new Sprite[0];
    public static Sprite[] secondaryPool = new Sprite[0];

    public int id;
    /** Current palette: day/night 0..3 for layers, text colour for fonts. */
    public int variant;
    /** 0 = not loaded. */
    public int loadState;
    /** Raw sprite data as read by load(DataInputStream,int). */
    public byte[] data;

    public Sprite(int id) {
        this.id = id;
        // The pools are nulled when a level is released; every level load creates its sprites
        // again, so the pools come back before runLoadStep prepares them.
        if (primaryPool == null) {
            primaryPool = new Sprite[0];
        }
        if (secondaryPool == null) {
            secondaryPool = new Sprite[0];
        }
    }

    /** Builds or frees the shared images (argument 0 or 3). */
    public static void preloadShared(int p) {
    }

    public static void releaseShared(int p) {
    }

    /** Parses one sprite of len bytes; consumes exactly len bytes of in. */
    public void load(DataInputStream in, int len) throws IOException {
        data = new byte[len];
        in.readFully(data);
        loadState = 1;
    }

    /** Loads a tileset by resource name. */
    public void load(String name) {
    }

    /** Builds cached images. */
    public void prepare(int p) {
    }

    /** Builds or caches frame f for the frame set in currentTiles. */
    public void addFrame(byte f) {
    }

    public void clearFrames() {
    }

    public void dispose() {
        data = null;
        loadState = 0;
    }

    /** Paints frame aframe of animation anim at (x,y); flags 1 = flip X, 2 = flip Y. */
    public void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
    }

    /** Paints frame (module) frame at (x,y); flags 1 = flip X, 2 = flip Y. */
    public void draw(Graphics g, int frame, int x, int y, int flags) {
    }

    /** Number of aframes in animation anim. */
    public int getFrameCount(int anim) {
        return 0;
    }

    public int getFrameWidth(int frame) {
        return 0;
    }

    public int getFrameHeight(int frame) {
        return 0;
    }

    /** Frame index used by aframe of animation anim. */
    public int getAnimFrame(int anim, int aframe) {
        return 0;
    }
}
