import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or tileset graphics bank (frames, animations, palettes).
 *
 * Blob format, big-endian: u16 frameCount; per frame u8 width, u8 height, s8 offsetX, s8 offsetY,
 * u8 type, then for type 0 (filled box) a u32 ARGB colour, for type 1 (alpha mask) width*height
 * coverage bytes row by row; then u16 animCount; per anim u8 count, then count u16 frame indices.
 */
public class Sprite {
    /** Colours of mask frames by text colour id (variant): 2 is normal text, 6 the shadow. */
    private static final int[] TEXT_COLOURS = {
        0xFFFFFF, 0xFFFF00, 0xFFFFFF, 0xFF0000, 0x00FF00,
        0x00FFFF, 0x000000, 0x808080, 0xFF8000, 0x80C0FF
    };
    /** drawRegion transforms by flags: none, flip X, flip Y, both. */
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };
    /**
     * Shared empty table, so frames.length and anims.length are 0 before loading and after
     * dispose, and never null.
     */
    private static final int[][] NONE = new int[0][];

    /** Current frame set (a tileData row), set by callers before addFrame and draw; plain frames ignore it. */
    public static byte[] currentTiles;
    /**
     * Pooled sprites, prepared after loading and freed and nulled on unload. Nothing fills them,
     * so they stay empty; releaseShared, which runs right after they are nulled, restores them.
     */
    public static Sprite[] primaryPool = new Sprite[0];
    public static Sprite[] secondaryPool = new Sprite[0];

    public int id;
    /** Current palette: day/night 0..3 for layers, text colour 0..9 for fonts (mask frames). */
    public int variant;
    /** 0 = not loaded. */
    public int loadState;

    /** Per frame: width, height, offsetX, offsetY, ARGB colour (box frames). */
    private int[][] frames = NONE;
    /** Per frame: the coverage bytes of a mask frame, null for a box frame. */
    private byte[][] masks;
    /** Per animation: its frame indices. */
    private int[][] anims = NONE;
    /** Cached images per frame: one for a box frame, one per text colour for a mask frame. */
    private Image[][] images;

    public Sprite(int id) {
        this.id = id;
    }

    /** Builds the shared images (argument 0 or 3); this format has none. */
    public static void preloadShared(int p) {
    }

    /** Frees the shared images; also brings back the pools that releaseResources nulled. */
    public static void releaseShared(int p) {
        // Only a null pool is replaced; a pool that still exists is left as it is.
        if (primaryPool == null) {
            primaryPool = new Sprite[0];
        }
        if (secondaryPool == null) {
            secondaryPool = new Sprite[0];
        }
    }

    /** Parses one sprite of len bytes; consumes exactly len bytes of in. */
    public void load(DataInputStream in, int len) throws IOException {
        // Reading the whole blob first consumes exactly len bytes of the outer stream, even if
        // parse stops early; a blob shorter than its format throws EOFException from parse.
        byte[] data = new byte[len];
        in.readFully(data);
        parse(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /** Loads a tileset by resource name; a missing or bad file leaves no frames. */
    public void load(String name) {
        try {
            // The leading "/" makes the name an absolute resource path. Any failure, including a
            // truncated file, goes through dispose and leaves loadState 0.
            parse(new DataInputStream(GameCanvas.openCompressedResource("/" + name)));
        } catch (Exception e) {
            dispose();
        }
    }

    private void parse(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        frames = new int[count][];
        masks = new byte[count][];
        // Cached images belong to the old frames, so they are dropped and rebuilt lazily by
        // image().
        images = null;
        for (int f = 0; f < count; f++) {
            int[] frame = frames[f] = new int[5];
            frame[0] = in.readUnsignedByte();
            frame[1] = in.readUnsignedByte();
            // Offsets are signed bytes (-128..127); width and height are unsigned (0..255).
            frame[2] = in.readByte();
            frame[3] = in.readByte();
            // Every type other than 0 is read as a mask.
            if (in.readUnsignedByte() == 0) {
                frame[4] = in.readInt();
            } else {
                // Coverage is width*height bytes; for example, an 8x10 frame reads 80 bytes.
                in.readFully(masks[f] = new byte[frame[0] * frame[1]]);
            }
        }

        anims = new int[in.readUnsignedShort()][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new int[in.readUnsignedByte()];
            for (int i = 0; i < anims[a].length; i++) {
                anims[a][i] = in.readUnsignedShort();
            }
        }
        // Set only once both tables have been parsed.
        loadState = 1;
    }

    /** Builds cached images. */
    public void prepare(int p) {
        // Builds images for the current variant only; other text colours are built on first use.
        for (int f = 0; f < frames.length; f++) {
            image(f);
        }
    }

    /** Builds or caches frame f for the frame set in currentTiles. */
    public void addFrame(byte f) {
        // The byte is taken as unsigned, so (byte) -1 means frame 255. Indices past the last frame
        // are ignored.
        if ((f & 255) < frames.length) {
            image(f & 255);
        }
    }

    public void clearFrames() {
        // Images are rebuilt on the next draw or addFrame.
        images = null;
    }

    public void dispose() {
        frames = NONE;
        masks = null;
        anims = NONE;
        images = null;
        loadState = 0;
    }

    /** Paints frame aframe of animation anim at (x,y); flags 1 = flip X, 2 = flip Y. */
    public void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        // Throws if anim or aframe is out of range.
        draw(g, anims[anim][aframe], x, y, flags);
    }

    /**
     * Paints frame (module) frame at (x,y); flags 1 = flip X, 2 = flip Y. A flipped frame is
     * mirrored about (x,y), so flip X puts its right edge at x - offsetX.
     */
    public void draw(Graphics g, int frame, int x, int y, int flags) {
        int[] f = frames[frame];
        Image img = image(frame);
        if (img == null) {
            return;
        }
        // Only the two flip bits are kept, which also selects TRANSFORMS[0..3].
        flags &= 3;
        // Example: x 100, offsetX 2, width 10. Unflipped, the left edge is 102. Flipped, it is 88,
        // so the right edge is at 98 = x - offsetX.
        x += (flags & 1) != 0 ? -f[2] - f[0] : f[2];
        y += (flags & 2) != 0 ? -f[3] - f[1] : f[3];
        // Without a flip, the whole image is drawn directly.
        if (flags == 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, 0, 0, f[0], f[1], TRANSFORMS[flags], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The cached image of frame f in the current variant, built on first use; null if empty. */
    private Image image(int f) {
        int[] frame = frames[f];
        // A frame with zero width or height has no image; createRGBImage rejects zero sizes.
        if (frame[0] == 0 || frame[1] == 0) {
            return null;
        }
        if (images == null) {
            images = new Image[frames.length][];
        }
        byte[] mask = masks[f];
        // Box frames ignore variant and use slot 0. For mask frames, variant must be 0..9 or the
        // lookup throws.
        int v = mask == null ? 0 : variant;
        if (images[f] == null) {
            images[f] = new Image[mask == null ? 1 : TEXT_COLOURS.length];
        }
        if (images[f][v] == null) {
            int[] argb = new int[frame[0] * frame[1]];
            for (int i = 0; i < argb.length; i++) {
                // The mask byte becomes alpha. For example, coverage 0x80 in colour 2 gives
                // 0x80FFFFFF.
                argb[i] = mask == null ? frame[4] : (mask[i] & 255) << 24 | TEXT_COLOURS[v];
            }
            // Colour 2 gets a black outline: the story text (screen 14) draws it on white.
            for (int i = 0, w = frame[0]; v == 2 && i < argb.length; i++) {
                // a becomes the highest coverage in the 3x3 block around pixel i.
                int a = 0;
                for (int j = i - w; j <= i + w; j += w) {
                    for (int k = j - 1; k <= j + 1; k++) {
                        // Bounds on k skip the rows above the first and below the last. The column
                        // test stops the block wrapping into the row's other end.
                        if (k >= 0 && k < argb.length && Math.abs(k % w - i % w) <= 1) {
                            a = Math.max(a, mask[k] & 255);
                        }
                    }
                }
                // Pixels over half covered stay in the text colour; the rest become black with the
                // block's alpha. For example, an empty pixel beside a full one becomes 0xFF000000.
                argb[i] = (mask[i] & 255) > 127 ? argb[i] : a << 24;
            }
            // true keeps the per-pixel alpha.
            images[f][v] = Image.createRGBImage(argb, frame[0], frame[1], true);
        }
        return images[f][v];
    }

    /** Number of aframes in animation anim. */
    public int getFrameCount(int anim) {
        return anims[anim].length;
    }

    public int getFrameWidth(int frame) {
        return frames[frame][0];
    }

    public int getFrameHeight(int frame) {
        return frames[frame][1];
    }

    /** Frame index used by aframe of animation anim. */
    public int getAnimFrame(int anim, int aframe) {
        return anims[anim][aframe];
    }
}
