import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's blob, frame and drawing rules, checked in MicroEmulator's J2SE device without a MIDlet. */
public class SpriteTest {
    /** MIDP images need MicroEmulator's device, which the running game provides. */
    @BeforeClass
    public static void device() throws Exception {
        Host.start();
    }

    /**
     * Frame 0: green 3x4 box at offset (-1,2). Frame 1: 2x1 mask at offset (1,0), left pixel
     * covered, right pixel clear. Anim 0 = {1, 0}, anim 1 = {0}.
     */
    static byte[] blob() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Frame count as a short.
        out.writeShort(2);
        // Width, height, offset x, offset y, then a kind byte: 0 here is followed by the box's
        // ARGB colour, and 1 for the mask frame below.
        out.write(new byte[] {3, 4, -1, 2, 0});
        out.writeInt(0xFF00FF00);
        // The mask has one byte per pixel: 255 covered, 0 clear.
        out.write(new byte[] {2, 1, 1, 0, 1, (byte) 255, 0});
        // Anim count, then for each anim a byte count of frames and one short frame index per
        // frame.
        out.writeShort(2);
        out.writeByte(2);
        out.writeShort(1);
        out.writeShort(0);
        out.writeByte(1);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    static Sprite loaded() throws Exception {
        byte[] blob = blob();
        Sprite sprite = new Sprite(1);
        sprite.load(new DataInputStream(new ByteArrayInputStream(blob)), blob.length);
        return sprite;
    }

    /** Draws into a white 10x10 image and returns its row 3 as RGB. */
    static int[] row(Sprite sprite, int frame, int x, int y, int flags) {
        Image image = Image.createImage(10, 10);
        sprite.draw(image.getGraphics(), frame, x, y, flags);
        int[] rgb = new int[10];
        image.getRGB(rgb, 0, 10, 0, 3, 10, 1);
        for (int i = 0; i < rgb.length; i++) {
            // Drops alpha so the asserts compare RGB only.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void loadConsumesExactlyLenAndReadsFramesAndAnims() throws Exception {
        byte[] blob = blob();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(blob);
        // Two trailing bytes show that load stops exactly at len.
        bytes.write(new byte[] {0x12, 0x34});
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Sprite sprite = new Sprite(16);
        sprite.load(in, blob.length);
        assertEquals(0x1234, in.readShort());
        // loadState 1 means loaded; a missing tileset leaves 0.
        assertEquals(1, sprite.loadState);

        assertEquals(3, sprite.getFrameWidth(0));
        assertEquals(4, sprite.getFrameHeight(0));
        assertEquals(2, sprite.getFrameWidth(1));
        assertEquals(1, sprite.getFrameHeight(1));
        assertEquals(2, sprite.getFrameCount(0));
        assertEquals(1, sprite.getFrameCount(1));
        assertEquals(1, sprite.getAnimFrame(0, 0));
        assertEquals(0, sprite.getAnimFrame(0, 1));
    }

    @Test
    public void aMissingTilesetLeavesNoFrames() {
        Sprite sprite = new Sprite(200);
        sprite.load("no such tileset");
        assertEquals(0, sprite.loadState);
        try {
            sprite.getFrameWidth(0);
            throw new AssertionError("frame 0 exists");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void flipXMirrorsTheFrameAboutTheAnchor() throws Exception {
        Sprite sprite = loaded();
        // Variant 6 draws mask frames black, so covered pixels read 0x000000.
        sprite.variant = 6;
        // Unflipped: x + offsetX = 6, so the covered pixel is 6 and pixel 7 stays white.
        assertEquals(0x000000, row(sprite, 1, 5, 3, 0)[6]);
        assertEquals(0xFFFFFF, row(sprite, 1, 5, 3, 0)[7]);
        // Flip X: the frame spans x - offsetX - width = 2 to 3, mirrored, so 3 is covered.
        int[] flipped = row(sprite, 1, 5, 3, 1);
        assertEquals(0xFFFFFF, flipped[2]);
        assertEquals(0x000000, flipped[3]);
        assertEquals(0xFFFFFF, flipped[6]);
        // The anim form draws the same frame: anim 0, aframe 0 is frame 1.
        Image image = Image.createImage(10, 10);
        sprite.draw(image.getGraphics(), 0, 0, 5, 3, 1, 0, 0);
        int[] rgb = new int[1];
        // Reads the single pixel at (3, 3).
        image.getRGB(rgb, 0, 1, 3, 3, 1, 1);
        assertEquals(0x000000, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void variantPicksTheTextColourOfMaskFramesOnly() throws Exception {
        Sprite sprite = loaded();
        // Variant 3 draws red, 4 green and 6 black.
        sprite.variant = 3;
        assertEquals(0xFF0000, row(sprite, 1, 0, 3, 0)[1]);
        sprite.variant = 4;
        assertEquals(0x00FF00, row(sprite, 1, 0, 3, 0)[1]);
        sprite.variant = 6;
        assertEquals(0x000000, row(sprite, 1, 0, 3, 0)[1]);
        // The box frame keeps its own colour; at (5,1) it covers x 4..6, y 3..6.
        assertEquals(0x00FF00, row(sprite, 0, 5, 1, 0)[4]);
        assertEquals(0x00FF00, row(sprite, 0, 5, 1, 0)[6]);
        assertEquals(0xFFFFFF, row(sprite, 0, 5, 1, 0)[7]);
    }
}
