// Small stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members the game calls. The pixels go through MIDP Image/Graphics; alpha fills and
// transparent mutable images reach, by reflection, into MicroEmulator's AWT-backed classes.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /** A mutable image filled with argb; transparent where the host's images allow it. */
    public static Image createImage(int w, int h, int argb) {
        Image img = Image.createImage(w, h);
        try { // MicroEmulator keeps an opaque BufferedImage in the field "img": swap in one with alpha
            BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] px = new int[w * h];
            java.util.Arrays.fill(px, argb);
            b.setRGB(0, 0, w, h, px, 0, w);
            Field f = img.getClass().getDeclaredField("img");
            f.setAccessible(true);
            f.set(img, b);
        } catch (Throwable e) { // another host: an opaque fill
            Graphics g = img.getGraphics();
            g.setColor(argb);
            g.fillRect(0, 0, w, h);
        }
        return img;
    }

    /** Calls a public no-argument method of the host's Graphics class, or returns null. */
    static Object host(Object o, String method) {
        try {
            return o.getClass().getMethod(method).invoke(o);
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void setARGBColor(int argb) {
            g.setColor(argb & 0xFFFFFF);
            Object awt = host(g, "getGraphics"); // MicroEmulator's java.awt.Graphics2D under g
            if (awt instanceof java.awt.Graphics) {
                ((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
            }
        }

        public void drawPixels(short[] p, boolean alpha, int off, int scan, int x, int y, int w, int h,
                int manipulation, int format) {
            int[] argb = new int[w * h];
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    int s = p[off + r * scan + c];
                    argb[r * w + c] = (s & 0xF000) * 0x11000 | (s & 0xF00) * 0x1100 | (s & 0xF0) * 0x110 | (s & 0xF) * 0x11;
                }
            }
            drawPixels(argb, alpha, 0, w, x, y, w, h, manipulation, TYPE_INT_8888_ARGB);
        }

        /**
         * The manipulation argument (flips and rotations) is ignored here; the Nokia API applies
         * it before drawing.
         */
        public void drawPixels(int[] p, boolean alpha, int off, int scan, int x, int y, int w, int h,
                int manipulation, int format) {
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] argb = new int[w * h];
            for (int r = 0; r < h; r++) {
                System.arraycopy(p, off + r * scan, argb, r * w, w);
            }
            g.drawImage(Image.createRGBImage(argb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] p, int off, int scan, int x, int y, int w, int h, int format) {
            int[] argb = new int[w * h];
            getPixels(argb, 0, w, x, y, w, h, TYPE_INT_8888_ARGB);
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    int v = argb[r * w + c];
                    p[off + r * scan + c] = (short) (v >>> 16 & 0xF000 | v >> 12 & 0xF00 | v >> 8 & 0xF0 | v >> 4 & 0xF);
                }
            }
        }

        /**
         * When the host's Graphics has no getImage, p is left unchanged; the Nokia API fills it
         * with the drawn pixels.
         */
        public void getPixels(int[] p, int off, int scan, int x, int y, int w, int h, int format) {
            Object img = host(g, "getImage"); // MicroEmulator: the Image that g draws on (the screen for a Canvas)
            if (img instanceof Image) {
                ((Image) img).getRGB(p, off, scan, x + g.getTranslateX(), y + g.getTranslateY(), w, h);
            }
        }
    }
}
