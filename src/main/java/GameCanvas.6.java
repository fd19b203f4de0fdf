import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener
{

    public static boolean paused = false;

    public static int frameCounter;
    public static int frameCounter2;
    public static Sprite[] sprites = new Sprite[60];
    public static final short[][][] animFrames = new short[5][][];
    public static byte[][] currentLayer;
    public static int[] flags = new int[256];
    public static String[] stageNames;
    public static boolean[] loadedFlags = new boolean[10];
    public static Hero player;
    public static short[] commandData;
    public static short[] attackData;
    public static int frameTick;
    public static int animCounter;
    public static char[] nameChars;

    public static final int[][] altLayout;

    /**
     * itemTable is static, so reading it through a null reference does not throw. There is one
     * state per itemTable row.
     */
    public static int[] buttonStates = new int[((GameCanvas) (null)).itemTable.length];

    /**
     * Used as a stack by command 100.
     */
    public static int[] cooldowns = new int[16];
    // number of values currently held in cooldowns
    public static int cooldownCount;

    public static long timestamp;


    // Runs the drawing commands of one group stored in commandData
    private static void drawCommands(Graphics g, int group)
    {
        int dx = 0, dy = 0;
        int pos = attackData[group] + 1;

        // commandData[attackData[group]] holds the command count. Each command starts with a word
        // giving how many words follow it (the type and its arguments), so pos steps past it at
        // the bottom of the loop.
        for (int i = 0; i < commandData[attackData[group]]; i++)
        {
            switch (commandData[pos + 1])
            {
                default:
                    break;

                case 1: // '\001'
                    // The low word is masked because a short sign-extends, so 0x00FF and (short)
                    // 0x8000 give 0xFF8000.
                    g.setColor((commandData[pos + 1 + 1] << 16 | commandData[pos + 1 + 2] & 0xffff));
                    break;

                case 2: // '\002'
                    g.drawLine(commandData[pos + 1 + 1], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4]);
                    break;

                case 3: // '\003'
                case 15:
                    g.drawRect(commandData[pos + 1 + 1], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4]);
                    break;

                case 4: // '\004'
                    g.fillRect(commandData[pos + 1 + 1], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4]);
                    break;

                case 5: // '\005'
                    g.fillTriangle(commandData[pos + 1 + 1], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);
                    break;

                case 6: // '\006'
                case 14:
                case 16:
                    drawText(g, getString(commandData[pos + 1 + 1]), commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);
                    break;

                case 7: // '\007'
                    try
                    {
                        // A negative animation index draws nothing.
                        if (commandData[pos + 1 + 2] >= 0)
                        {
                            int frameCount = sprites[commandData[pos + 1 + 1]].getFrameCount(commandData[pos + 1 + 2]);
                            sprites[commandData[pos + 1 + 1]].drawFrame(g, commandData[pos + 1 + 2], animCounter % frameCount, commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6], 0, 0);
                        }

                    }
                    catch (ArrayIndexOutOfBoundsException stack)
                    {
                        // a missing sprite or animation is skipped
                    }
                    break;

                case 8: // '\b'
                    g.setClip(commandData[pos + 1 + 1], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4]);
                    break;

                case 9: // '\t'

                {
                    int numAlive = 0;
                    int rank = 0;
                    for (int j = 0; j < GameCanvas.buttonStates.length; j++)
                    {
                        if (GameCanvas.buttonStates[j] != 0)
                        {
                            numAlive++;
                            if (j < frameCounter2)
                            {
                                rank++;
                            }
                        }
                    }
                    // With no nonzero entry there is nothing to place, and len would divide by
                    // zero.
                    if (numAlive == 0)
                    {
                        break;
                    }

                    int len = 360 / numAlive;
                    // Icons are drawn from this angle, which drops by len for each nonzero entry,
                    // so the entry at frameCounter2 lands at 90, where the cursor is drawn.
                    // Example: 4 nonzero entries give len 90; with rank 2 the first icon sits at
                    // 270 and the selected one at 270 - 2*90 = 90.
                    int angle = 0x5a + (len * rank);
                    short turn = commandData[pos + 1 + 4];
                    // The remaining turn is written back to commandData, so this offset shrinks
                    // over later frames; turn divided by word 6 is the part of one slot still to
                    // rotate.
                    if (turn != 0)
                    {
                        // the pending turn moves one step towards zero each frame
                        turn -= (turn > 0 ? 1 : -1);
                        angle += len * turn / commandData[pos + 1 + 6];
                        commandData[pos + 1 + 4] = turn;
                    }
                    short radius = commandData[pos + 1 + 1];
                    short arcLen = commandData[pos + 1 + 2];
                    short radius0 = commandData[pos + 1 + 3];
                    Sprite iconSprite = sprites[18];
                    int[][] itemTable;

                    // These frameCounter values select altLayout and, below, raise the ring by 64;
                    // the values 0, 1, 2 and 12 lower it by 40.
                    if (frameCounter == 3 || frameCounter == 15 || frameCounter == 19 || frameCounter == 22)
                    {
                        itemTable = altLayout;
                    }
                    else
                    {
                        itemTable = GameCanvas.itemTable;
                    }
                    System.out.println("**sub:" + frameCounter);
                    int yOfs = 0;

                    if (frameCounter == 0 || frameCounter == 1 || frameCounter == 2 || frameCounter == 12)
                    {
                        yOfs = -40;
                    }
                    if (frameCounter == 3 || frameCounter == 19 || frameCounter == 22 || frameCounter == 15)
                    {
                        yOfs = 64;
                    }
                    for (int j = 0; j < GameCanvas.buttonStates.length; j++)
                    {
                        if (GameCanvas.buttonStates[j] != 0)
                        {
                            // The getSinCos product is divided by 256 and then offset by radius
                            // and arcLen. yOfs is subtracted, so a positive value moves the ring
                            // up.
                            int xFinal = radius + ((radius0 * getSinCos(angle, false)) >> 8);
                            int yFinal = arcLen + ((radius0 * getSinCos(angle, true)) >> 8) - yOfs;
                            iconSprite.drawFrame(g, itemTable[j][1], 0, xFinal, yFinal, 0, 0, 0);
                            angle -= len;
                        }
                    }

                    int cursorX = radius + ((radius0 * getSinCos(0x5a, false)) >> 8);
                    int cursorY = arcLen + ((radius0 * getSinCos(0x5a, true)) >> 8) - yOfs;
                    int frames = sprites[16].getFrameCount(25);
                    // The cursor animates only when there is more than one entry to choose from.
                    int frame = numAlive > 1 ? GameCanvas.frameTick % frames : 0;
                    sprites[16].drawFrame(g, 25, frame, cursorX, cursorY, 0, 0, 0);
                    break;
                }

                case 10:
                    drawNumber(g, commandData[pos + 1 + 1], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);
                    break;

                case 11: // '\013'
                    drawText(g, String.valueOf((char) commandData[pos + 1 + 1]), commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);
                    break;

                case 12: // '\f'
                    drawWrapped(g, getString(commandData[pos + 1 + 1]), commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6], commandData[pos + 1 + 7], commandData[pos + 1 + 8], commandData[pos + 1 + 9]);

                    break;

                case 17: // '\021'
                    // Translations are summed so they can be undone after the last command; a clip
                    // set by command 8 is not undone.
                    g.translate(commandData[pos + 1 + 1], commandData[pos + 1 + 2]);
                    dx += commandData[pos + 1 + 1];
                    dy += commandData[pos + 1 + 2];
                    break;

                case 18: // '\022'
                    drawNumber(g, flags[commandData[pos + 1 + 1]], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);
                    break;

                case 19: // '\023'
                    drawCommands(g, echo(commandData[pos + 1 + 1]));
                    break;

                case 20: // '\024'
                    // Example: 75 percent of a width of 80 gives 60.
                    int barWidth = commandData[pos + 1 + 5] * commandData[pos + 1 + 3] / 100;
                    g.fillRect(commandData[pos + 1 + 1], commandData[pos + 1 + 2], barWidth, commandData[pos + 1 + 4]);

                    break;

                case 21: // '\025'
                case 23:
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int fillWidth;
                    if (commandData[pos + 1 + 0] == 21)
                    {
                        // Fill width is a percentage of word 7, and any positive percentage shows
                        // at least one pixel. Example: 3 percent of 20 gives 0, raised to 1.
                        fillWidth = (commandData[pos + 1 + 9] * commandData[pos + 1 + 7]) / 100;
                        if (fillWidth <= 0 && commandData[pos + 1 + 9] > 0)
                        {
                            fillWidth = 1;
                        }
                        // The clip limits the sprite to the filled part; the caller's clip is
                        // restored after the case.
                        g.setClip(commandData[pos + 1 + 5], commandData[pos + 1 + 6], fillWidth, commandData[pos + 1 + 8]);

                        int frames = sprites[commandData[pos + 1 + 1]].getFrameCount(commandData[pos + 1 + 2]);
                        sprites[commandData[pos + 1 + 1]].drawFrame(g, commandData[pos + 1 + 2], GameCanvas.frameTick % frames, commandData[pos + 1 + 3], commandData[pos + 1 + 4], 0, 0, 0);
                    }
                    else
                    {
                        // scrolling text line
                        g.setClip(commandData[pos + 1 + 2], clipY, 0x140 - commandData[pos + 1 + 2] - 14, clipHeight);
                        int textEnd = drawText(g, getString(commandData[pos + 1 + 1]), commandData[pos + 1 + 2] + commandData[pos + 1 + 8], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);

                        // Scroll state lives in commandData: word 8 is the text offset and word 7
                        // a countdown. Once the text end passes the left edge of the box, the
                        // offset restarts at textEnd + 160 and the countdown at 120.
                        if (textEnd < commandData[pos + 1 + 2])
                        {
                            commandData[pos + 1 + 8] = (short) (textEnd + 160);
                            commandData[pos + 1 + 7] = 120;
                        }
                        // While the offset is negative, a second copy follows 160 pixels after the
                        // first so the line wraps round.
                        if (commandData[pos + 1 + 8] < 0 && textEnd < commandData[pos + 1 + 2] + 160)
                        {
                            drawText(g, getString(commandData[pos + 1 + 1]), (commandData[pos + 1 + 2] + textEnd) + 160, commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);

                        }
                        // At offset zero the line waits out the countdown, and only if its end
                        // reaches 306, the right edge of the clip set above. Shorter lines stay
                        // still.
                        if (commandData[pos + 1 + 8] == 0)
                        {
                            if (textEnd >= 306 && --commandData[pos + 1 + 7] < 0)
                            {
                                commandData[pos + 1 + 8] -= 1;
                            }
                        }
                        else
                        {
                            commandData[pos + 1 + 8] -= 1;
                        }
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;

                case 22:
                    drawWrapped(g, getString(flags[commandData[pos + 1 + 1]]), commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6], commandData[pos + 1 + 7], commandData[pos + 1 + 8], commandData[pos + 1 + 9]);

                    break;

                case 24: // '\030'
                    // Skips when stage names are not loaded or this entry is null.
                    if (stageNames == null || stageNames[commandData[pos + 1 + 1]] == null)
                    {
                        break;
                    }

                    drawText(g, stageNames[commandData[pos + 1 + 1]], commandData[pos + 1 + 2], commandData[pos + 1 + 3], commandData[pos + 1 + 4], commandData[pos + 1 + 5], commandData[pos + 1 + 6]);

                    break;

                case 100: // 'd'
                    // pops one value from cooldowns for each argument pair of the command
                    int argCount = (commandData[pos] - 1) / 2;
                    // Arguments come in (index, word) pairs after the type word, so a length word
                    // of 5 gives 2 pairs. Values are popped only when enough are held; otherwise
                    // neither the stack nor the group changes. The last value pushed goes to the
                    // first pair, and each index is offset by i, this command's position in the
                    // group.
                    if (cooldownCount >= argCount)
                    {
                        for (int j = 1; j < commandData[pos]; j += 2)
                        {
                            setCommandArg(group, commandData[pos + 1 + j] + i, commandData[pos + 1 + j + 1], cooldowns[--cooldownCount]);
                        }
                    }

                    break;
            }
            pos += commandData[pos] + 1;
        }

        if (dx != 0 || dy != 0)
        {
            g.translate(-dx, -dy);

        }
    }

    /**
     * Draws a group offset by (x, y) and restores the translation afterwards.
     */
    private static void drawCommandsAt(Graphics g, int group, int x, int y)
    {
        g.translate(x, y);
        drawCommands(g, group);
        g.translate(-x, -y);
    }

    /**
     * Builds five layers of mW by mH cells from the tile grid and the /micromaps pieces, then
     * fills mi[0], mi[1], mi[3], mi[4] and mi[6]. On any exception mi is left unchanged, since it
     * is only assigned at the end.
     */
    private static void loadTileBitmaps(DataInputStream dis, int mW, int mH, byte mi[][])
    {
        int cols; // width in tiles
        int rows; // height in tiles

        try
        {
            cols = dis.readByte();
            rows = dis.readByte();

            // Each tile has three entries of two bytes: a piece index (0xff for none) and a byte
            // whose top bit mirrors the piece.
            byte vm[] = new byte[(cols * rows * 3) * 2]; // virtual map

            dis.read(vm);

            int cellsNum = mW * mH;

            byte map[][] = new byte[5][cellsNum];
            int i = 0;

            for (i = 0; i < 5; i++)
            {
                for (int j = 0; j < cellsNum; j++)
                {
                    // -2 marks cells no piece covers; the packed layers store it as 2.
                    map[i][j] = (byte) -2;
                }
            }

            DataInputStream mis;
            mis = new DataInputStream(openCompressedResource("/micromaps"));

            int cmMax = mis.readByte() & 0xff;
            int cmOfs = 0;

            for (i = 0; i < cmMax; i++)
            {
                int iW = mis.readByte();
                int iH = mis.readByte();
                boolean solid = mis.readByte() == 1;
                byte cm[][] = new byte[2][iW * iH];

                // A solid piece reads only its first plane; the second stays zero.
                for (int j = 0; j < (solid ? 1 : 2); j++)
                {
                    mis.read(cm[j]);
                }

                int idx;
                int dst;

                for (idx = 0; idx < vm.length / 2; idx++)
                {
                    if ((vm[idx * 2] & 0xff) == 0xff || (vm[idx * 2] & 0xff) != i)
                    {
                        continue;
                    }
                    int flip = (vm[idx * 2 + 1] & 0x80) == 0x80 ? 1 : 0;

                    // Tiles are 14 cells apart. Example: with mW 56 and cols 4, idx 15 is tile 5,
                    // which is row 1 and column 1, so it starts at 784 + 14 = 798.
                    dst = idx / 3 / cols * 14 * mW + idx / 3 % cols * 14;

                    // idx % 3 picks the layers: 0 gives layers 0 and 1, 1 gives 2 and 3, and 2
                    // gives layer 4 only.
                    int dstMin = (idx % 3) * 2;
                    int dstMax = Math.min(dstMin + 2, 5);

                    cmOfs = 0;

                    for (int c = 0; c < iH; c++)
                    {
                        for (int i2 = dstMin; i2 < dstMax; i2++)
                        {
                            int x1 = i2 - dstMin;

                            if (flip != 0)
                            {
                                int dstP = dst;
                                int cmP = cmOfs + iW - 1;

                                // When a piece is mirrored, odd layers also have their lowest bit
                                // toggled.
                                boolean AlgnEven = i2 % 2 == 1;

                                for (int x = 0; x < iW; x++)
                                {
                                    map[i2][dstP++] = cm[x1][cmP--];

                                    if (AlgnEven)
                                    {
                                        map[i2][dstP - 1] ^= 1;
                                    }
                                }
                            }
                            else
                            {
                                System.arraycopy(cm[x1], cmOfs, map[i2], dst, iW);
                            }
                        }
                        cmOfs += iW;
                        dst += mW;
                    }
                }
            }

            mi[0] = map[0];
            int k;
            int p;
            k = 3;
            p = 0;
            byte b = 0;
            // layers 1 and 3 are packed to 2 bits per cell
            for (i = 1; i < 4; i += 2)
            {
                // Four cells go in each byte, the first in the top two bits. Ten cells take 3
                // bytes, and cells 1, 2, 3, 0 pack as 0x6C.
                mi[k] = new byte[(map[i].length + 3) / 4];
                int bi = 0;
                for (int j = 0; j < map[i].length; j++)
                {
                    b |= (map[i][j] & 3) << 6 - (p << 1);
                    if (++p == 4)
                    {
                        mi[k][bi++] = b;
                        p = 0;
                        b = 0;
                    }
                }
                // Writes out a partly filled last byte.
                if (p != 0)
                {
                    mi[k][bi] = b;
                    p = 0;
                    b = 0;
                }
                k++;
            }
            mi[1] = map[2];
            mi[6] = map[4];
            return;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads a count and then that many UTF strings; returns null if any read fails.
     */
    private static String[] readStrings(DataInputStream dis)
    {
        try
        {
            short nStrings = readShort(dis);
            String strings[] = new String[nStrings];
            String id = new String(nameChars);
            String idCut = id.trim();

            // A blank name is replaced by a default padded to eight characters, and nameChars is
            // updated to match.
            if (idCut.compareTo("") == 0)
            {
                id = "LOUIS   ";
                nameChars = id.toCharArray();
                idCut = "LOUIS";
            }

            int ax;
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = dis.readUTF();

                // Every occurrence of \P1 becomes the trimmed name.
                while ((ax = strings[i].indexOf("\\P1")) >= 0)
                {
                    strings[i] = strings[i].substring(0, ax) + idCut + strings[i].substring(ax + 3);
                }
                // Entry 389 has X.X.X replaced by the MIDlet-Version property.
                if (i == 389)
                {
                    if ((ax = strings[i].indexOf("X.X.X")) >= 0)
                    {
                        strings[i] = strings[i].substring(0, ax) + (((MIDlet) GloftMAM2.instance).getAppProperty("MIDlet-Version")) + strings[i].substring(ax + 5);
                    }
                }
            }
            System.gc();
            return strings;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
