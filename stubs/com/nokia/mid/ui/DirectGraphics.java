// Small stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members the game calls. The pixel work is done by DirectUtils on MIDP Image/Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {
    int TYPE_USHORT_4444_ARGB = 4444;
    int TYPE_INT_8888_ARGB = 8888;

    /** Sets the colour with its alpha: later fills on the Graphics blend with what is beneath. */
    void setARGBColor(int argb);

    /** manipulation is ignored (the game passes only 0). */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
