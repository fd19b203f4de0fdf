import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public static int clipHeight;
    public static int defaultTimer;
    public static int screenState;
    public static SpriteAnimation sprites[] = new SpriteAnimation[60];
    public static int subTick;
    public static Level currentLevel;
    public static int selectedIndex = -1;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static DirectGraphics backBufferDirect;
    public static String messageText;
    public static boolean repaintPending;
    public static Image imageGroups[][] = new Image[imageGroupCount][];
    public static boolean switchFlags[] = new boolean[10];
    public static Image backgroundImages[] = new Image[2];
    public static Graphics gBuffer[] = new Graphics[2];
    public static int lineBounds[] = new int[400];
    private static String labelBuffer[] = new String[20];
    // sine table in 16.16 fixed point, indexed by degree
    public static int offsets[];
    // tangent table in 16.16 fixed point, indexed by degree
    public static int sizes[];

    public static final short animFrames[][][] = new short[5][][];
    public static short commandData[];
    public static DataInputStream dataStream;

    public static boolean dialogOpen;
    public static int tick;
    public static int counter;
    public static int frameTick;
    public static int mapWidth;
    public static int mapHeight;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int mode;
    private static int holdTicks;
    public static int lineCount;
    public static int scrollX;
    public static int scrollY;
    public static boolean bossActive;

    /**
     * gBuffer[0] acts as a ring of 15-pixel line slots. Returns true once every line has been
     * drawn.
     */
    private static boolean drawTextScroll(Graphics g, String s, int i, int x, int y, int yMax, int yScroll)
    {
        // The ring height rounds clipHeight up past the next multiple of 15, so 200 gives 210.
        int fromX = (clipHeight / 15 + 1) * 15;
        short lineInterval = 15;
        wrapText(s, x, y);
        // lineBounds holds a start and an end per line, so bi is a pair index and lineCount counts
        // entries.
        int bi = (defaultTimer - i) / lineInterval * 2;

        if(bi >= lineCount)
            return true;

        int h = (bi / 2) * lineInterval % fromX;
        gBuffer[0].setColor(0x000000);
        gBuffer[0].fillRect(0, h, 320, lineInterval);
        drawTextSegment(gBuffer[0], s, 320 / 2, h + 2, 0x11, y, 0, lineBounds[bi], lineBounds[bi + 1]);

        int ci = (i - yMax) % fromX ;
        g.drawImage(backgroundImages[0], 0, ci + yMax, Graphics.LEFT | Graphics.TOP);
        // The second copy, one ring height lower, covers what the first leaves short of yScroll.
        if(ci + fromX < yScroll)
            g.drawImage(backgroundImages[0], 0, ci + yMax + fromX, Graphics.LEFT | Graphics.TOP);

        return false;
    }

    /**
     * Stores the name upper-cased in the first free slot of 20. When all are taken it returns 20
     * and stores nothing, so that index must not reach clearName.
     */
    public static int registerName(String name)
    {
        int i;
        for(i = 0; i < labelBuffer.length; i++)
        {
            if(labelBuffer[i] != null)
                continue;

            labelBuffer[i] = name.toUpperCase();
            break;
        }

        return i;
    }

    private static void clearName(int index)
    {
        labelBuffer[index] = null;
    }

    /**
     * Angles are first normalised to 0..360. With isCos true, the sine symmetries fold the angle
     * and offsets[angle] is returned, which is the sine. The other branch returns offsets[90 -
     * angle], the cosine. For example, 200 with isCos true gives -offsets[20].
     */
    public static int getSinCos(int angle, boolean isCos)
    {
        int sign = 1;
        // Values of exactly ±360 are left unreduced. 360 still ends at index 0 or 90 as needed.
        if(angle > 360 || angle < -360)
            angle = angle % 360;

        if(angle < 0)
            angle += 360;

        if(isCos)
        {
            if(angle > 180)
            {
                angle -= 180;
                sign = -1;
            }
            if(angle > 90)
                angle = 180 - angle;

            return offsets[angle] * sign;
        } else
        {
            if(angle > 180)
                angle = 360 - angle;

            if(angle > 90)
            {
                angle = 180 - angle;
                sign = -1;
            }
            return offsets[90 - angle] * sign;
        }
    }

    public static int getAngle(int dx, int dy)
    {
        int revX = 0;
        int revY = 0;
        if(dx < 0)
        {
            dx = 0 - dx;
            revX = 1;
        }
        if(dy < 0)
        {
            dy = 0 - dy;
            revY = 1;
        }
        // Axis cases return early, which also keeps dx nonzero in the division. (0, 0) gives 90.
        if(dx == 0)
        {
            if(revY == 1)
                return 270;
            else
                return 90;
        }
        if(dy == 0)
        {
            if(revX == 1)
                return 180;
            else
                return 0;
        }
        // dy << 16 overflows once dy reaches 32768. The scan returns the first degree whose
        // tangent exceeds the ratio, so results round up and stay within 1..90 before the quadrant
        // mapping.
        int tangent = (dy << 16) / dx;
        int angle = 1;
        while(angle < 90 && tangent >= sizes[angle]) 
            angle++;
        if(revX == 0)
        {
            if(revY == 0)
                return angle;
            else
                return 360 - angle;
        }
        if(revY == 0)
            return 180 - angle;
        else
            return 180 + angle;
    }


    private static int entityX[] = new int[120];
    private static int entityY[] = new int[120];
    private static int entityHp[] = new int[120];
    private static int entityType[] = new int[120];
    private static byte entityState[] = new byte[120];

    private static int tempH;
    private static int tempI;
    private static boolean loadedFlag = false;

    /**
     * The entity arrays are shared with drawRain and drawLightning. Each of the first two clears
     * the other's ready flag, so switching between them rebuilds positions.
     */
    private static void drawSnow(Graphics g, int color)
    {
        Random ob = new Random();
        if(!loadedFlag)
        {
            for(int i = 0; i < 120; i++)
            {
                // nextInt() % 100 can be negative, so flakes start up to a screen width either
                // side of the camera. entityType (-1, 0, 1) is a drift, and state 0 flakes fall
                // twice as fast and draw as 2x2 squares.
                entityX[i] = ((ob.nextInt() % 100) * 320 / 100) + cameraX;
                entityY[i] = ((ob.nextInt() % 100) * 200 / 100) + cameraY;
                entityType[i] = ob.nextInt() % 2;
                entityState[i] = (byte)(ob.nextInt() % 2);
            }
            rainReady = false;
            loadedFlag = true;
        }
        g.setColor(color);
        if(mode == 0)
        {
            // tempI counts frames down. tempH, the wind, steps one unit toward 0 every 3 frames,
            // then stays calm for 80 + nextInt() % 30, which is 51 to 109 frames.
            if(tempI > 1)
                tempI--;
            else if(tempH != 0)
            {
                tempH = tempH - ((tempH <= 0) ? -1 : 1);
                tempI = 3;
                if(tempH == 0)
                    tempI = 80 + (ob.nextInt() % 30);
            } else
            {
                tempI = 80 + (ob.nextInt() % 30);
                tempH = randomRange(-7, 7);
            }
        }
        for(int i = 0; i < 120; i++)
        {
            // Positions move only while mode is 0; otherwise the last ones are redrawn.
            if(mode == 0)
            {
                entityX[i] += entityType[i] + tempH;
                entityY[i] = entityY[i] + 1;
                if(entityState[i] == 0)
                    entityY[i] = entityY[i] + 1;

                entityX[i] = ((entityX[i] - cameraX + 320) % 320) + cameraX;
                entityY[i] = ((entityY[i] - cameraY + 200) % 200) + cameraY;
            }
            if(entityState[i] != 0)
                g.drawLine(entityX[i] - cameraX, entityY[i] - cameraY, entityX[i] - cameraX, entityY[i] - cameraY);
            else
                g.drawRect(entityX[i] - cameraX, entityY[i] - cameraY, 1, 1);
        }

    }

    private static void drawRain(Graphics g)
    {
        Random ob = new Random();
        if(!rainReady)
        {
            for(int i = 0; i < 20; i++)
            {
                entityX[i] = i * 8;
                entityY[i] = (ob.nextInt() % 100) * 200 / 100;
                entityType[i] = (Math.abs(ob.nextInt()) % 100) * 320 / 100;
                entityHp[i] = (Math.abs(ob.nextInt()) % 100) * 200 / 100;
                entityState[i] = (byte)(ob.nextInt() % 6);
            }
            loadedFlag = false;
            rainReady = true;
        }
        g.setColor(0xCFCFCFCF);
        if(mode == 0 && tempI <= 1)
            tempI = 80 + (ob.nextInt() % 80);
        int k = frameTick % 3;
        for(int j = 0; j < 20; j++)
        {
            if(mode == 0)
            {
                if(entityState[j] == 0)
                {
                    entityY[j] = entityY[j] + 45;
                    entityX[j] = entityX[j] - 18;
                } else
                {
                    entityY[j] = entityY[j] + 47;
                    entityX[j] = entityX[j] - 18;
                }

                entityY[j] = ((entityY[j] - cameraY + 200) % 200) + cameraY;
                entityX[j] = ((entityX[j] - cameraX + 320) % 320) + cameraX;
                // A third of the splash positions in entityType and entityHp move each frame, so
                // each one moves every 3 frames.
                if(k == j % 3)
                {
                    entityType[j] = (Math.abs(ob.nextInt()) % 100) * 320 / 100;
                    entityHp[j] = (Math.abs(ob.nextInt()) % 100) * 200 / 100;
                }
            }
            if(j % 2 == 0)
                sprites[23].drawFrame(screenGraphics, 0, frameTick % 3, entityType[j], entityHp[j], 0, 0, 0);
            if(entityState[j] != 0)
            {
                // The clip is left set to the play area below the 40-pixel band.
                g.setClip(0, 40, 320, 200);
                g.drawLine(entityX[j] - cameraX, entityY[j] - cameraY, (entityX[j] - cameraX + 0) - 7, entityY[j] - cameraY + 13);
            }
        }

    }

    private static int flashTimer;

    private static void drawFlash(Graphics g)
    {
        if(flashTimer > 0)
        {
            int i;
            // The first frame is faint (alpha 0x6F) and later ones are stronger. The colour is set
            // through directGraphics, so g must be the Graphics it wraps.
            if(flashTimer > 1)
                i = 0xCFFFFFFF;
            else
                i = 0x6FFFFFFF;
            directGraphics.setARGBColor(i);
            g.fillRect(0, 40, 320, 200);
            flashTimer++;
            if(flashTimer >= randomRange(2, 3))
                flashTimer = 0;
        } else
        if(randomRange(0, 200) < 1)
            flashTimer = 1;
    }

    private static final int directions[] = {
        -1, 1
    };

    private static boolean rainReady = false;

    public static boolean cloudsReady;

    private static void drawLightning(Graphics g)
    {
        if(!cloudsReady)
        {
            for(int i = 0; i < 5; i++)
            {
                entityX[i] = randomRange(0, 320);
                entityY[i] = 40;
            }

            cloudsReady = true;
        }
        int dropCount = randomRange(1, 3);
        g.setColor(0xFF352E2C);
        for(int j = 0; j < dropCount; j++)
        {
            int dripSize = randomRange(1, 3);
            // Three segments are 66 pixels each.
            int dripHeight = 200 / dripSize;
            int dripWidth = randomRange(-8, 8) / dripSize;
            if(randomRange(0, 50) == 0)
                entityX[j] = randomRange(0, 320);
            else
                entityX[j] += 1 + randomRange(-1, 1);
            int dripX = entityX[j];
            int dripY = entityY[j];
            for(int i = 0; i < dripSize; i++)
            {
                g.drawLine(dripX, dripY + randomRange(-16, 16), dripX + dripWidth, dripY + dripHeight + randomRange(-16, 16));
                dripY += dripHeight;
                dripX += dripWidth;
            }

        }

        dropCount = randomRange(2, 8);
        for(int k = 0; k < dropCount; k++)
        {
            int cloudWidth = randomRange(10, 300);
            int cloudHeight = randomRange(50, 180);
            int puffCount = randomRange(3, 10);
            for(int j = 0; j < puffCount; j++)
            {
                g.drawLine(cloudWidth, cloudHeight, cloudWidth, cloudHeight);
                if(randomRange(0, 1) == 0)
                    cloudWidth += directions[randomRange(0, 1)];
                else
                    cloudHeight += directions[randomRange(0, 1)];
            }

        }

    }

    private static void drawWaves(Graphics g)
    {
        scrollY += 10;
        if(bossActive && scrollX < 256)
            scrollX += 8;
        else if(!bossActive && scrollX > 0)
            scrollX -= 8;
        Image im = backgroundImages[1];
        for(int py = 40; py < 240; py++)
        {
            // Each scanline is shifted by a sine offset, and the uncovered strip is filled from
            // the copy one 320-pixel width away. With scrollX at most 256, 256 * 65536 * 40 still
            // fits in an int.
            int pxo = ((scrollX * getSinCos(py * 8 + scrollY, true)) * 40) >> 16;
            g.setClip(0, py, 320, 1);
            g.drawImage(im, pxo, 40, Graphics.LEFT | Graphics.TOP);
            if(pxo > 0)
            {
                g.setClip(0, py, pxo, 1);
                g.drawImage(im, pxo - 320, 40, Graphics.LEFT | Graphics.TOP);
            } else
            {
                g.setClip(pxo + 320, py, -pxo, 1);
                g.drawImage(im, pxo + 320, 40, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    private static void drawBackground()
    {
        // The pixel copy runs on even frames only; the image is drawn every frame.
        if((frameTick & 1) == 0)
            backBufferDirect.drawPixels(animData, true, 0, 320, 0, 0, 320, 200, 0, 4444);
        
        screenGraphics.drawImage(backgroundImages[1], 0, 40, Graphics.LEFT | Graphics.TOP);
    }

    public static short animData[];
    public static short animIndex[];

    private static void drawRipple()
    {
        // The untouched frame is restored first so smears never build up across frames.
        System.arraycopy(animIndex, 0, animData, 0, animData.length);
        // With holdTicks = 0 the offset starts at 6 (1536 in 8.8) and step = 3072 / 91 = 33. Over
        // the 31 rows 93, 90, ... 3 the offset falls to (1536 - 30 * 33) >> 8 = 2.
        int j = 6 + holdTicks * 3;
        int tempD = j;
        j <<= 8;
        int step = (tempD - 2) * 3;
        step <<= 8;
        // If tempD reaches 97 or more the loop never runs. The divisor is zero only at tempD = 97,
        // which 6 + 3 * holdTicks cannot equal.
        step /= (100 - tempD - 1) - 2;
        for(int y = 100 - tempD - 1; y > 2; y -= 3)
        {
            int offset = j >> 8;
            int loopMax = y;
            // This caps the run so rays stay within 160 columns of the centre.
            if(loopMax > 160 - offset)
                loopMax = 160 - offset;
            for(int x = 0; x < loopMax; x++)
            {
                plotRay(animData, x, y, offset, true);
                plotRay(animData, x, -y, offset, true);
                plotRay(animData, -x, -y, offset, true);
                plotRay(animData, -x, y, offset, true);
                if(y < 160 - offset)
                {
                    plotRay(animData, y, x, offset, false);
                    plotRay(animData, -y, x, offset, false);
                    plotRay(animData, -y, -x, offset, false);
                    plotRay(animData, y, -x, offset, false);
                }
            }

            j -= step;
        }

        // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB. The frame lands below the 40-pixel top
        // band.
        directGraphics.drawPixels(animData, false, 0, 320, 0, 40, 320, 200, 0, 4444);
    }

    // Smears the pixel at (x, y) from the buffer centre outwards for limit steps (8.8 fixed point)
    private static void plotRay(short pixels[], int x, int y, int limit, boolean flag)
    {
        // 32160 is 100 * 320 + 160, the centre of the 320x200 buffer. Positions are kept in 8.8
        // fixed point so fractional slopes accumulate. Nothing checks bounds, so the caller must
        // keep every ray inside the 64000 entries.
        int index = 32160 + y * 320 + x;
        index <<= 8;
        short c = pixels[index >> 8];
        if(flag)
        {
            int i = (y > 0) ? 1 : -1;
            i <<= 8;
            i = x * i / y;
            int o = 320;
            if(y <= 0)
                o = -o;
            o <<= 8;
            for(int c0 = 0; c0 < limit; c0++)
            {
                index += o + i;
                pixels[index >> 8] = c;
            }

        } else
        {
            int i = (x > 0) ? 1 : -1;
            // o and i both become ±256. i is then rescaled to y/|x| rows per column, and x must be
            // nonzero.
            int o = i <<= 8;
            i = y * i / x;
            int v = i;
            for(int c0 = 0; c0 < limit; c0++)
            {
                index += o;
                pixels[(index >> 8) + (v >> 8) * 320] = c;
                v += i;
            }

        }
    }

    public static int hitCount = -1;
    public static int lastCreatedId;
    public static int lastLevelId;

    private static void drawRing()
    {
        int cx = lastCreatedId - cameraX + 0;
        int cy = lastLevelId - cameraY + 40;
        // Alpha rises 50, 60, ... 250 as hitCount goes from 0 to 20, then hitCount returns to -1.
        // Six 20-degree arcs turn 20 degrees per call.
        hitCount++;
        int i = hitCount * 10 + 50;
        i = i << 24 | 0xFFFFFF;
        directGraphics.setARGBColor(i);
        for(int segs = 0; segs < 6; segs++)
        {
            int angle = 360 * segs / 6;
            screenGraphics.fillArc(cx - 240, cy - 240, 480, 480, angle + 30 + hitCount * 20, 20);
        }

        if(hitCount >= 20)
            hitCount = -1;
    }

    public static Image tileImages[];

    /**
     * Tiles 0 to 3 are built only for counter 5, 19 or 25; otherwise they stay null. Tile 3 is the
     * same image as tile 1.
     */
    private static void createImages()
    {
        tileImages = new Image[6];
        if(counter == 5 || counter == 19 || counter == 25)
        {
            int colors[] = new int[44 * 34];
            drawGradientBand(0, 0, 44, 24, 180, 0x00, 10, colors, 44);
            tileImages[0] = Image.createRGBImage(colors, 44, 34, true);

            colors = new int[107 * 93];
            drawGradientBand(0, 0, 107, 53, 85, 0, 40, colors, 107);
            tileImages[1] = Image.createRGBImage(colors, 107, 93, true);

            colors = new int[68 * 52];
            drawGradientBand(0, 0, 68, 32, 120, 0x00, 20, colors, 68);
            tileImages[2] = Image.createRGBImage(colors, 68, 52, true);

            tileImages[3] = tileImages[1];
        }
        int colors[] = new int[26 * 26];
        drawGradientBand(0, 0, 26, 26, 0x00, 250, 1, colors, 26);
        tileImages[4] = Image.createRGBImage(colors, 26, 26, true);

        colors = new int[24 * 72];
        // ex equals sx, so this takes the vertical branch: 71 rows with alpha rising from 0 to 250
        // by 64000 / 71 = 901 per row, inside a 72-row image.
        drawGradientBand(0, 0, 0, 71, 0x00, 250, 24, colors, 24);
        tileImages[5] = Image.createRGBImage(colors, 24, 72, true);
    }

    /**
     * This writes into an ARGB int buffer with row width w. Only alpha varies along the band,
     * taken from the integer part of the 8.8 colour.
     */
    private static void drawGradientBand(int sx, int sy, int ex, int ey, int color1, int color2, int size, int pixels[], int w)
    {
        int dx = ex - sx;
        int dy = ey - sy;
        // Here dy must be nonzero because the colour step divides by it. Rows are size pixels
        // wide, and the first and last four fade their alpha in fifths.
        if(dx == 0)
        {
            int address = sy * w + sx;
            int color = color1 << 8;
            int color2_2 = color2 << 8;
            int colorIncrement = (color2_2 - color) / dy;
            for(int y = 0; y < dy; y++)
            {
                int addr = address;
                int x = 0;
                for(; x < 4; x++)
                    pixels[addr++] = ((color / 5 * (x + 1)) & 0xFF00) << 16 | 0xFFFC4C;

                int tempColor = (color & 0xFF00) << 16 | 0xFFFC4C;
                for(; x < size - 4; x++)
                    pixels[addr++] = tempColor;
                for(; x < size; x++)
                    pixels[addr++] = ((color / 5 * (size - x)) & 0xFF00) << 16 | 0xFFFC4C;
                color += colorIncrement;
                address += w;
            }

        } else
        {
            // Bresenham-style walk along the band, drawing a vertical strip per step
            int err = dx <= 0 ? dx : -dx;
            int di = dx <= 0 ? -1 : 1;
            int address = sy * w + sx;
            int color = color1 << 8;
            int color2_2 = color2 << 8;
            int colorIncrement = (color2_2 - color) / dx;
            // Each column moves at most one row down, so dy + size rows hold the band; for
            // tileImages[0] that is 24 + 10 = 34. Alpha there steps by -46080 / 44 = -1047 per
            // column.
            for(int i = 0; i < dx; i++)
            {
                int color3 = color << 16 | 0xDBDAB2;
                int addr = address;
                for(int j = 0; j < size; j++)
                {
                    pixels[addr] = color3;
                    addr += w;
                }

                color += colorIncrement;
                address += di;
                err += 2 * dy;
				if(err >= 0)
				{
					address+=w;
					err -= 2*dx;
				}
            }
        }
    }

    /**
     * Fills black everything outside a roughly round hole of radius rad1 on a 320x240 screen. For
     * rad1 = 100 the rings reach 108 and the corner triangles have 58-pixel legs; the rectangles
     * cover the rest.
     */
    private static void drawGlow(Graphics g, int cx, int cy, int rad1)
    {
        rad1 = Math.max(rad1, 0);
        int maxLength = 150 * rad1 >> 8;
        int maxCord = 277 * rad1 >> 8;
        g.setColor(0xFF000000);
        for(int x = rad1; x < maxCord; x++)
            g.drawArc(cx - x, cy - x, ((x + x) - 0) + 0, ((x + x) - 0) + 0, 0, 360);
        // The passes shifted by -1 and +1 close gaps between the one-pixel arcs.
        for(int x = rad1; x <= maxCord; x++)
            g.drawArc((cx - x) - 1, cy - x, ((x + x) - 0) + 0, ((x + x) - 0) + 0, 0, 360);
        for(int x = rad1; x <= maxCord; x++)
            g.drawArc((cx - x) + 1, cy - x, ((x + x) - 0) + 0, ((x + x) - 0) + 0, 0, 360);
        g.fillTriangle((cx + rad1) - maxLength, cy - rad1, cx + rad1, cy - rad1, cx + rad1, (cy - rad1) + maxLength);
        g.fillTriangle((cx + rad1) - maxLength, cy + rad1, cx + rad1, cy + rad1, cx + rad1, (cy + rad1) - maxLength);
        g.fillTriangle((cx - rad1) + maxLength, cy + rad1, cx - rad1, cy + rad1, cx - rad1, (cy + rad1) - maxLength);
        g.fillTriangle((cx - rad1) + maxLength, cy - rad1, cx - rad1, cy - rad1, cx - rad1, (cy - rad1) + maxLength);
        if(cy - rad1 > 0)
            g.fillRect(0, 0, 320, cy - rad1);
        if(cx - rad1 > 0)
            g.fillRect(0, 0, cx - rad1, 240);
        if(320 - cx + rad1 > 0)
            g.fillRect(cx + rad1, 0, 320 - cx + rad1, 240);
        if(240 - cy + rad1 > 0)
            g.fillRect(0, cy + rad1, 320, 240 - cy + rad1);
    }

    public static String resourceName;
    public static int pendingCount;
    public static int resourceOffsets[];
    public static byte resourceData[][];

    public static boolean loadResource(String resourceName, boolean loadAllData)
    {
        clearResources();
        GameCanvas.resourceName = resourceName;
        try
        {
            System.gc();
            InputStream inputstream = openCompressedResource(resourceName);
            System.gc();
            try
            {
                // The header is a 2-byte little-endian count, then that many 4-byte little-endian
                // offsets, then the data. Entry i spans offsets[i] to offsets[i + 1], so the last
                // offset only marks an end and count - 1 entries are usable.
                pendingCount = inputstream.read() & 0xff;
                pendingCount += (inputstream.read() & 0xff) << 8;
                resourceOffsets = new int[pendingCount];
                for(int i = 0; i < pendingCount; i++)
                {
                    resourceOffsets[i] = inputstream.read() & 0xff;
                    resourceOffsets[i] += (inputstream.read() & 0xff) << 8;
                    resourceOffsets[i] += (inputstream.read() & 0xff) << 16;
                    resourceOffsets[i] += (inputstream.read() & 0xff) << 24;
                }
                if(loadAllData)
                {
                    resourceData = new byte[pendingCount][];
                    for(int i = 0; i < pendingCount - 1; i++)
                    {
                        int j = resourceOffsets[i + 1] - resourceOffsets[i];
                        // Zero-length entries leave a null slot.
                        if(j > 0)
                        {
                            resourceData[i] = new byte[j];
                            inputstream.read(resourceData[i]);
                        }
                    }

                }
                inputstream.close();
                System.gc();
                return true;
            }
            catch(Exception exception) { }
        }
        catch(Exception exception1) { }
        return false;
    }

    public static void clearResources()
    {
        resourceName = null;
        resourceOffsets = null;
        resourceData = null;
        pendingCount = 0;
        System.gc();
    }

    /**
     * Valid indices run from 0 to pendingCount - 2. With r set the caller gets its own copy;
     * otherwise it gets the shared preloaded array, and any changes are seen by later callers.
     */
    public static byte[] getResourceBytes(int bundleIndex, boolean r)
    {
        byte[] temp = null;
        if(bundleIndex < 0 || bundleIndex >= pendingCount - 1)
            return null;
        int packedLength = resourceOffsets[bundleIndex + 1] - resourceOffsets[bundleIndex];
        if(packedLength == 0)
            return null;
        
        if(resourceData != null)
        {
            if(r)
            {
                temp = new byte[packedLength];
                System.arraycopy(resourceData[bundleIndex], 0, temp, 0, packedLength);
                return temp;
            }            
            else
                return resourceData[bundleIndex];
        }
        try
        {
            InputStream inputstream = null;
            // Names without a leading slash resolve against String's package.
            inputstream = "a".getClass().getResourceAsStream(resourceName);
            // This skips the count and offset table; with 10 entries and offset 500 it skips 542
            // bytes.
            inputstream.skip(2 + 4 * pendingCount + resourceOffsets[bundleIndex]);
            temp = new byte[packedLength];
            inputstream.read(temp);
            inputstream.close();
        }
        catch(Exception _ex) { }
        System.gc();
        return temp;
    }

    public static byte compressedData[];

    private static int readInputByte()
    {
        // Past the end this yields 0xFF instead of throwing, so a truncated stream decodes to
        // wrong bits rather than failing.
        if(dataPos == dataLength)
        {
            return 255;
        }
        return compressedData[dataPos++] & 255;
    }

    // Range decoder setup: the code value is primed with the first five input bytes
    private static void initRangeDecoder(byte compressedData[], int dataLength)
    {
        GameCanvas.compressedData = compressedData;
        GameCanvas.dataLength = dataLength;
        dataPos = 0;
        code = 0L;
        // The range starts at 2^32 - 1. Code and range are longs so the unsigned 32-bit arithmetic
        // never turns negative.
        packedLongA = 4294967295L;
        for(int i = 0; i < 5; i++)
        {
            code = code << 8 | (long)readInputByte();
        }
    }

    public static long packedLongA;
    public static long code;
    public static int dataPos;
    public static int dataLength;

    private static short probabilities[];

    // Decodes one bit with the adaptive probability at index pi and updates it
    private static int decodeBit(int pi)
    {
        // This is LZMA-style bit decoding. Probabilities are 11-bit (out of 2048), each moves by
        // 1/32 of its gap, and the range is renormalised once it drops below 2^24. With p = 1024
        // and a full range, bound = 2097151 * 1024 = 2147482624; a 0 bit then raises p to 1056 and
        // a 1 bit lowers it to 992.
        long bound = (packedLongA >> 11) * (long)probabilities[pi];
        if(code < bound)
        {
            packedLongA = bound;
            int dd = 2048 - probabilities[pi];
            int ddd = dd >> 5;
            probabilities[pi] += ddd;
            // One byte of renormalisation is enough. A probability that starts between 31 and 2017
            // stays in that band, so either part of a range of at least 2^24 is at least 8192 * 31
            // = 253952 before the shift.
            if(packedLongA < 0x1000000L)
            {
                code = code << 8 | (long)readInputByte();
                packedLongA <<= 8;
            }
            return 0;
        } else
        {
            packedLongA -= bound;
            code -= bound;
            probabilities[pi] -= probabilities[pi] >> 5;
            if(packedLongA >= 0x1000000L)
            {
                return 1;
            }
            code = code << 8 | (long)readInputByte();
            packedLongA <<= 8;
            return 1;
        }
    }
}
