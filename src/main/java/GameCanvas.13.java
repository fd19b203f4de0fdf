import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static boolean isPaused = false;
    public static int currentScreen = -1;
    public static boolean settingFlag;
    public static int frameCounter;
    public static final int[] mainMenuItemsNoSave = { 1007, 1001, 1008, 1275, 1003 };
    public static int stateIndex;
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][][] tileData;
    public static Sprite[] layers = new Sprite[3];
    public static boolean dialogOpen;
    public static int tick;
    public static boolean soundOn;
    public static int cameraX3;
    public static int cameraY3;
    public static Hero player;
    public static Character activeSprite;
    public static Character bossSprite;
    public static Vector pendingItems = new Vector<>(20);
    public static int lastCreatedId = -1;
    public static int currentPage = -1;
    public static int alertTextId = -1;
    public static int entryCount;
    public static int cursorX = -1;
    public static int[] cooldowns = new int[16];
    public static int drawArgCount;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static long lastTime;
    public static int counter;
    public static byte[] orderTable = {1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
            23, 24};
    public static String messageText;
    public static short[][][] animTable;
    public static int lastKey = -1;
    public static int selectedIndex = -1;
    public static int auxCount;
    public static int[] flags = new int[256];
    public static int frameTick;
    public static int stateTimer;
    public static int stepCount;
    public static int holdCount;
    public static int targetIndex;
    public static int itemIndex;
    public static int optionIndex;
    public static int pageIndex;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int boundX;
    public static int boundY;
    public static int mode;
    public static int healthB;
    private static int holdTicks;
    public static int lastButton = -1;
    public static boolean fireLatch;
    public static int cameraTarget = -1;
    public static int noticeDuration;
    public static int speedBonus;
    public static int[] damageTable = new int[4];
    public static Vector actorList = new Vector<>(10);
    public static int fadeCountdown;
    public static Image backImage;
    public static short[] iconTable;
    public static int coinCount;
    public static Entity[] entities;
    public static int entityCount;
    public static int[][] spawnTable;
    public static int collisionBoxCount;
    public static int[][] collisionTable;
    public static int collisionCount;
    public static long flagBits;
    public static int[] activeTileRow;
    public static int delayFrames;
    public static final int[] fontSizes = {12, 24};
    public static int[] lineBounds = new int[400];
    public static int lineCount;
    public static short[] animData;
    public static int lastLevelId = -1;
    public static int hitCount;
    public static int missCount;
    public static Image[] tileImages;

    /**
     * Returns true when a must be drawn before b. Kinds 12 and 13 facing kind 1 or their own kind
     * compare depth only when in the same lane. Everything else sorts by posY, with depth breaking
     * ties.
     */
    private static boolean isDrawnBefore(Entity a, Entity b) {
        if ((a.kind == 13 && (b.kind == 1 || b.kind == 13))
                || (a.kind == 12 && (b.kind == 1 || b.kind == 12))) {
            if (a.sameLane(b.lane)) {
                if (a.depth < b.depth) return true;
            } else if (a.posY < b.posY) {
                return true;
            } else if (a.posY == b.posY && a.depth < b.depth) {
                return true;
            }
        } else if (a.posY < b.posY) {
            return true;
        } else if (a.posY == b.posY && a.depth < b.depth) {
            return true;
        }
        return false;
    }

    /**
     * Builds the draw list in three bands. [0, front) holds flag-4096 entities, [front, back)
     * holds ordinary entities ordered by isDrawnBefore, and [back, size) holds flag-2048 entities
     * ordered by posY. Flag-16384 entities are drawn at once, ahead of every listed entity.
     */
    private static void drawEntities() {
        speedBonus = 0;
        actorList.removeAllElements();
        int i, front = 0, back = 0;
        for (i = 0; i < entityCount; i++) {
            Entity e = entities[i];
            if (e.kind == 302 || e.sprite != null && (e.flags & 0x8000008) == 0
                    && ((e.kind == 15 || (e.kind == 91 && (e.flags & 65536) != 0))
                    || isBoxInView(e.boundingBox()))) {
                int d = e.posY;
                if ((e.flags & 16384) != 0) {
                    e.draw(screenGraphics);
                } else if ((e.flags & 2048) != 0) {
                    // Scanning while d >= posY places the entity after others with the same posY,
                    // so equal heights keep their load order.
                    int pos = back;
                    for (; pos < actorList.size() && d >= ((Entity) actorList.elementAt(pos)).posY; pos++)
                        ;
                    actorList.insertElementAt(e, pos);
                } else if ((e.flags & 4096) != 0) {
                    int pos = 0;
                    for (; pos < front && !isDrawnBefore(e, (Entity) actorList.elementAt(pos)); pos++)
                        ;
                    actorList.insertElementAt(e, pos);
                    // Inserting into the first band shifts both later bands right by one, so both
                    // boundaries must move.
                    back++;
                    front++;
                } else {
                    int pos = front;
                    for (; pos < back && !isDrawnBefore(e, (Entity) actorList.elementAt(pos)); pos++)
                        ;
                    actorList.insertElementAt(e, pos);
                    back++;
                }
            }
        }
        for (i = 0; i < actorList.size(); i++) {
            ((Entity) actorList.elementAt(i)).draw(screenGraphics);
        }
    }

    /**
     * Draws one frame. Modes 16, 20 and 24 replace the world view, while other modes draw the
     * world and its overlays. The timer, HUD and notices below apply in every mode.
     */
    private static void renderFrame() {
        if (mode == 16) {
            drawWaves(screenGraphics);
        } else if (mode == 20) {
            if (holdTicks == 0) {
                // Capture a normal frame once and keep it dimmed as the backdrop.
                mode = 0;
                renderFrame();
                // Copies the 320x200 play area below the 40-pixel top strip in ARGB 4444, so
                // animData needs at least 64000 entries.
                directGraphics.getPixels(
                        animData, 0, 320, 0,
                        40,
                        320,
                        200,
                        4444);
                for (int i = 0; i < animData.length; ++i) {
                    // Keeps the colour nibbles and forces the alpha nibble to 2 of 15.
                    animData[i] = (short)((animData[i] & 0xFFF) | 8192);
                }
                mode = 20;
            }
            drawBackground();
        } else if (mode == 24) {
            drawRipple();
        } else {
            if (fadeCountdown > 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 40,
                        320,
                        200);
                // When the black fade ends, mode 5 starts with holdTicks at 255.
                if (--fadeCountdown == 0) {
                    setMode((byte) 5, healthB);
                    holdTicks = 255;
                }
            } else {
                drawBackdrop(cameraX - cameraX3, cameraY - cameraY3, 0);
                drawSprites(cameraX, cameraY);
            }
            screenGraphics.setClip(0, 40,
                    320,
                    200);
            // Switches to world coordinates: the point cameraX, cameraY lands at the top-left of
            // the play area at y 40. The opposite translate after runTasks must stay paired with
            // this one.
            screenGraphics.translate(-cameraX + 0, -cameraY + 40);
            if (mode == 23) {
                directGraphics.setARGBColor(-1627389952);
                screenGraphics.fillRect(cameraX, cameraY,
                        320, 240);
            }
            if (player.state == 195 || (player.state == 258 && flags[212] == 8)) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(cameraX, cameraY,
                        320, 240);
                if (frameTick - player.stateStart == 3) {
                    lastLevelId = 0;
                    hitCount = player.posX >> 8;
                    missCount = (player.posY >> 8) - 25;
                }
            }
            drawEntities();
            if (mode == 8) {
                // The frame follows healthB in steps of 10. On counter 24 it uses frames from 14
                // in steps of 20, so healthB 35 gives 3, or 15.
                int frame = healthB / 10;
                if (counter == 24) {
                    frame = 14 + (healthB / 20);
                }
                sprites[32].draw(screenGraphics, frame, frameTick % 2, cameraX + 160, cameraY + 100,
                        0, 0, 0);
                sprites[16].draw(screenGraphics, 4, frameTick % 2, cameraX + 160 + 40, cameraY + 100,
                        0, 0, 0);
                if (GameData.dialog != null) {
                    GameData.dialog.draw(screenGraphics);
                }
            }
            runTasks(-1);
            screenGraphics.translate(cameraX - 0, cameraY - 40);
            if (mode == 14 && flags[27] > 0) {
                sprites[19].draw(screenGraphics, 16, 0, 35, 145,
                        0, 0, 0);
                // flags[27] is a percentage of a 118-pixel bar, so 50 clips to 59 pixels.
                screenGraphics.setClip(35, 145, flags[27] * 118 / 100, 8);
                int frame = flags[27] > 75 ? 31 : 17;
                int cnt = sprites[19].animLength(frame);
                sprites[19].draw(screenGraphics, frame, frameTick % cnt, 35,
                        145, 0, 0, 0);
                screenGraphics.setClip(0, 0,
                        320, 240);
            }
            if (!dialogOpen && tick > 0) {
                if (tick == 1) {
                    drawRain(screenGraphics);
                    drawFlash(screenGraphics);
                } else {
                    drawSnow(screenGraphics, 16777215);
                }
            }
            if (mode == 23 && healthB == 8) {
                drawSnow(screenGraphics, 14614528);
            }
            if ((counter == 5 || counter == 19 || counter == 25) && tick == 0 && !dialogOpen && !soundOn) {
                // A negative step hides that layer for the frame. tileImages needs one entry per
                // row of pathSteps.
                for (int i = 0; i < pathSteps.length; i++) {
                    int frame = frameTick % pathSteps[i].length;
                    short step = pathSteps[i][frame];
                    if (step >= 0) {
                        screenGraphics.drawImage(tileImages[i], 0, step, 0);
                    }
                }
                // pathSteps[3][0] runs from -50 up to 90 and then wraps back to -50.
                pathSteps[3][0] = (short)(pathSteps[3][0] + 1);
                if (pathSteps[3][0] > 90) {
                    pathSteps[3][0] = -50;
                }
            }
            if (counter == 19) {
                drawLightning(screenGraphics);
            }
        }
        if (flags[0] > 0) {
            // Counts down one unit every 12 frames, only on screen 2 in mode 0 or 15. Reaching
            // zero in mode 0 starts action 57 for the player when cursorX is 23, and otherwise
            // opens screen 9.
            if (frameTick % 12 == 0 && (mode == 0 || mode == 15) && currentScreen == 2) {
                flags[0]--;
                if (flags[0] == 0 && mode == 0) {
                    if (cursorX == 23) {
                        activeSprite = player;
                        player.nextAction = 57;
                        player.startAction(null, 1, 0, 0, 0);
                    } else {
                        openScreen(9);
                    }
                }
            }
            // Shown as minutes and zero-padded seconds, so 125 reads "2 : 05".
            int min = flags[0] / 60;
            int s = flags[0] % 60;
            String sCh = new StringBuffer().append((new StringBuffer().append("").append(min).append((s >= 10
                    ? " : " : " : 0"))).toString()).append(s).toString();
            drawText(screenGraphics, sCh, 160, 60, 17, 1,
                    0);
        } else if (flags[24] > 0) {
            drawText(screenGraphics, new StringBuffer().append(getString(52)).append(flags[24]).toString(), 160, 20, 17, 0, 0);
        }
        if (lastLevelId >= 0) {
            drawRing();
        }
        screenGraphics.setClip(0, 0,
                320, 240);
        if (Hero.countingUp && mode == 0 && currentScreen == 2) {
            // Refills health and energy by their steps each frame up to flags[206] and flags[207].
            // The task is queued on every frame that health is full until energy is full too.
            if (player.health < flags[206]) {
                player.health += Hero.healthStep;
            }
            if (player.health >= flags[206]) {
                player.health = flags[206];
                addTask(10, 0, 9175050, 4063237, 0, 0,
                        0);
            }
            if (player.energy < flags[207]) {
                player.energy += Hero.energyStep;
            } else {
                player.energy = flags[207];
            }
            if (player.health >= flags[206] && player.energy >= flags[207]) {
                Hero.countingUp = false;
            }
        }
        // delayFrames is the height of the black bars at top and bottom. It grows by 4 up to 40
        // while cameraMode is 1 and shrinks by 4 otherwise.
        if (cameraMode == 1 && delayFrames < 40) {
            delayFrames += 4;
        }
        drawHud(screenGraphics);
        if (frameCounter != 20) {
            drawEffects();
            if (delayFrames > 0) {
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0,
                        320, delayFrames);
                screenGraphics.fillRect(0, 240 - delayFrames,
                        320, delayFrames);
                if (cameraMode != 1) {
                    delayFrames -= 4;
                    if (delayFrames > 100) {
                        // The text shows only while the bars are taller than 100. lastButton is
                        // cleared once the bars are gone.
                        if (lastButton >= 0) {
                            drawWrapped(screenGraphics, getString(lastButton), 160, 80, 17, 1, 0,
                                    280, 0, 255);
                        }
                    } else if (delayFrames <= 0) {
                        lastButton = -1;
                    }
                } else if (delayFrames == 40 && fireLatch) {
                    drawText(screenGraphics, getString(1093), 160,
                            240 - (40 + fontSizes[0]) / 2,
                            1, 0, 0);
                }
                drawCommands(screenGraphics, echo(58));
            }
        }
        if (cameraTarget > 0) {
            screenGraphics.setClip(0, 60,
                    320,
                    100);
            // Drawn for this frame only, since cameraTarget is reset right after. The clip limits
            // it to the band from y 60 to 160.
            drawWrapped(screenGraphics, getString(cameraTarget), 160, noticeDuration / 1000, 17,
                    1, 0, 300, 0, 50);
            screenGraphics.setClip(0, 40,
                    320,
                    200);
            cameraTarget = -1;
        }
        if (lastCreatedId != -1) {
            screenGraphics.setClip(0, 0,
                    320, 240);
            int id = lastCreatedId;
            // Over holdTicks 0 to 2 the message layout moves from above the speaker toward the
            // screen centre by thirds. For example, activeX 40 gives 40, 80 and 120. Recording
            // bossSprite at the last step stops the move from replaying for the same speaker.
            if (holdTicks < 3 && bossSprite != activeSprite) {
                if (holdTicks == 0) {
                    id = echo(18);
                } else if (holdTicks == 1) {
                    id = echo(19);
                } else if (holdTicks == 2) {
                    id = echo(20);
                    bossSprite = activeSprite;
                }
                if (activeSprite != null) {
                    // Positions are 8.8 fixed point, so >> 8 gives pixels. The 25 lifts the anchor
                    // above the sprite origin, and the clamp keeps it below the 40-pixel top
                    // strip.
                    int activeX = (activeSprite.posX >> 8) - cameraX;
                    int activeY = (activeSprite.posY >> 8) - cameraY - 25;
                    if (activeY < 40) {
                        activeY = 40;
                    }
                    setLayoutValue(id, 0, 1, activeX + (160 - activeX)
                            * holdTicks
                                           / 3);
                    setLayoutValue(id, 0, 2, activeY + (0 - activeY)
                            * holdTicks
                                           / 3);
                }
            }
            drawCommands(screenGraphics, id);
        } else {
            // With no message up, bossSprite tracks activeSprite, so a message from the current
            // speaker appears without the move.
            bossSprite = activeSprite;
        }
        if (mode == 21) {
            if (typeOutMessage(healthB) || isPressed(1)) {
                setMode((byte) 0, 0);
            }
        }
        // healthB holds an entry id here. Zero or less centres the glow at 160, 100.
        if (mode == 18 || mode == 19) {
            int spriteX;
            int spriteY;
            if (healthB > 0) {
                Entity e = findEntry(healthB);
                spriteX = e.posX >> 8;
                spriteX -= cameraX;
                spriteY = (e.posY >> 8) - cameraY;
            } else {
                spriteX = 160;
                spriteY = 100;
            }
            drawGlow(screenGraphics, spriteX, spriteY, holdTicks);
        }
    }

    /**
     * Reveals text line by line. damageTable[0] is the step within the current line and
     * damageTable[1] is the line index. lineBounds holds a start and an end per line, so lineCount
     * is twice the number of lines. Returns true once every line is shown.
     */
    private static boolean typeOutMessage(int menuID) {
        String text = getString(menuID);
        wrapText(text, 320, 0);
        if (lineCount <= damageTable[1] * 2) {
            return true;
        }
        if (backImage == null) {
            buildTextImage(text, lineBounds[damageTable[1] * 2],
                    lineBounds[damageTable[1] * 2 + 1], 0, 1);
        }
        // Centres the block on y 120 at 14 pixels per line, so 4 lines start at 92.
        int y = 120 - ((lineCount / 2 * 14)
                                      / 2);
        for (int i = 0; i < lineCount; i += 2) {
            int width = measureRange(text, lineBounds[i], lineBounds[i + 1], 0);
            int x = 160 - ((width + 1) / 2);
            // Earlier lines are drawn whole, the current one goes through the fade image, and
            // later lines are not drawn yet.
            if (i / 2 == damageTable[1]) {
                drawTextReveal(x, y, width);
                break;
            }
            drawTextSegment(screenGraphics, text, x, y, 20, 0, 1, lineBounds[i],
                    lineBounds[i + 1]);
            y += 14;
        }
        damageTable[0]++;
        // Jumps to the end and clears keys so the same press is not read again.
        if (isPressed(16417) && damageTable[1] < lineCount / 2) {
            damageTable[1] = lineCount / 2;
            damageTable[0] = 0;
            clearKeys();
        }
        if (damageTable[1] > lineCount / 2 - 1 && damageTable[0] > 30) {
            backImage = null;
            iconTable = null;
            return true;
        }
        return false;
    }

    /**
     * Renders one line into a 9-pixel-tall image and keeps its ARGB 4444 pixels in iconTable with
     * alpha cleared, so drawTextReveal can fade them in.
     */
    private static void buildTextImage(String text, int start, int end, int offset, int yellow) {
        int width = measureRange(text, start, end, offset);
        backImage = DirectUtils.createImage(width, 9, 0);
        Graphics g = backImage.getGraphics();
        DirectGraphics dg =
                DirectUtils.getDirectGraphics(g);
        drawTextSegment(g, text, 0, 0, 20, offset, yellow, start, end);
        iconTable = null;
        iconTable = new short[width * 9];
        dg.getPixels(iconTable, 0, width, 0, 0, width, 9,
                4444);
        for (int i = 0; i < iconTable.length; i++) {
            // Opaque pixels that would become 0 are set to 1, because 0 marks an empty pixel that
            // the reveal skips.
            if ((iconTable[i] & 0xF000) != 0) {
                iconTable[i] = (short) (iconTable[i] & 0xFFF);
                if (iconTable[i] == 0) {
                    iconTable[i] = 1;
                }
            } else {
                iconTable[i] = 0;
            }
        }
    }

    /**
     * Works in 4-pixel columns. Each call adds 2 to the alpha nibble of the last 8 columns
     * reached, capped at 15, so a column is fully shown after 8 calls. A 40-pixel line has 10
     * columns and moves to the next line when damageTable[0] reaches 11.
     */
    private static void drawTextReveal(int x, int y, int width) {
        for (int i = damageTable[0];
             i > damageTable[0] - 8;
             i--) {
            if (i < 0) {
                continue;
            }
            int start = i * 4;
            if (start >= width) {
                continue;
            }
            int fadeOut = Math.min(start
                                              + 4,
                                      width);
            while (start < fadeOut) {
                // Walks one pixel column down the 9 rows, so j steps by width.
                for (int j = start, k = 0; k < 9; j += width, k++) {
                    if (iconTable[j] == 0) {
                        continue;
                    }
                    int orderBits = Math.min((iconTable[j]
                                                     & 0xF000) + 8192,
                                             61440);
                    iconTable[j] = (short)((iconTable[j] & 0xFFF) | orderBits);
                }
                start++;
            }
        }
        // Clearing backImage makes typeOutMessage build the next line's image.
        if (damageTable[0] * 4 > width) {
            backImage = null;
            damageTable[1]++;
            damageTable[0] = 0;
        }
        directGraphics.drawPixels(iconTable, true, 0, width, x, y, width,
                9, 0, 4444);
    }

    private static void drawHud(Graphics g) {
        if (mode != 14) {
            int y = 225;
            // counter selects a bit of the mask, so the alert shows only for counter 0, 4, 16, 17,
            // 25, 26 or 30. 1 << counter is an int shift, so counter 32 tests bit 0 again. Showing
            // the alert lifts the page from y 225 to 210.
            if (alertTextId != -1 && (0x46030011L & 1 << counter) != 0L) {
                drawCommands(screenGraphics, alertTextId);
                y = 210;
            }
            if (currentPage != -1) {
                setLayoutValue(currentPage, 0, 2, y);
                drawCommands(screenGraphics, currentPage);
            }
        }
        if (currentScreen == 2) {
            drawCommands(g, echo(45));
        }
        // Values are appended to cooldowns in this order, so moving these lines changes the slot
        // each one lands in. flags[206] and flags[207] must be non-zero. For example, energy 30 of
        // 120 gives 25.
        flags[201] = (short) player.health;
        flags[202] = (short) player.energy;
        cooldowns[drawArgCount++] = (player.energy * 100) / flags[207];
        cooldowns[drawArgCount++] = player.health * 100 / flags[206];
        int barWidth;
        // The bar is flags[208] out of flags[209] on a 270-pixel scale, clamped to 0..270. It is
        // zero when flags[209] is 0.
        barWidth = flags[209] == 0
                ? 0
                : flags[208] * 270 / flags[209];
        setLayoutValue(echo(23), 7, 3,
                barWidth > 0 ? (barWidth > 270 ? 270 : barWidth) : 0);
        // Health at or below 20 percent switches the style value to 48.
        if (flags[201] * 100 / flags[206] <= 20) {
            setLayoutValue(echo(23), 3, 2, 48);
        } else {
            setLayoutValue(echo(23), 3, 2, 1);
        }
        drawCommands(g, echo(23));
        int score = Hero.scoreA + Hero.scoreB;
        cooldowns[drawArgCount++] = 32 + (score / 12);
        drawCommands(g, echo(51));
        if (coinCount > 0) {
            coinCount--;
            drawCommands(g, echo(43));
        }
        // On the second-to-last frame of the countdown the layout values glide to 5 and 20 through
        // tasks. Once the countdown is over they are set directly.
        if (entryCount > 0) {
            entryCount--;
            if (entryCount == 1) {
                if (alertTextId != -1) {
                    if (getLayoutValue(alertTextId, 2, 2) != 5) {
                        setLayoutValue(alertTextId, 2, 2, 5);
                        addTask(11, 1, 1245490, 1376269, 19, sprites[19].pixelOffset(5, 0), 0);
                    }
                }
                if (currentPage != -1) {
                    if (getLayoutValue(currentPage, 2, 2) != 20) {
                        setLayoutValue(currentPage, 2, 2, 20);
                        addTask(11, 2, 0x130000 | (alertTextId == -1 ? 306 : 291), 1376269, 19, sprites[19].pixelOffset(20, 0), 0);
                        return;
                    }
                }
            }
        } else {
            if (alertTextId != -1) {
                setLayoutValue(alertTextId, 2, 2, 5);
            }
            if (currentPage != -1) {
                setLayoutValue(currentPage, 2, 2, 20);
            }
        }
    }

    private static void drawFooterLabels(Graphics g, int msgIndex, int rightMsgIndex) {
        drawText(g, getString(msgIndex), 1, 230, 4,
                0, 0);
        drawText(g, getString(rightMsgIndex), 319, 230,
                8, 0, 0);
    }

    // ===== Entity loader: read entity table =====
    private static void loadEntities(DataInputStream dis, int level) {
        // level is the byte length of the table. Each record is a count byte n followed by n
        // little-endian shorts. Any exception ends loading and keeps whatever was read so far.
        try {
            flagBits = 580973149106833696L;
            int len = level;
            byte[] buf = new byte[len];
            dis.read(buf);
            entities = new Entity[500];
            entityCount = 0;
            spawnTable = new int[30][];
            collisionBoxCount = 0;
            collisionTable = new int[30][];
            collisionCount = 0;
            // off is a short, so a table longer than 32767 bytes cannot be walked.
            short off = 0;
            while (off < len) {
                int n = buf[off++] & 255;
                short[] p = new short[n];
                for (int i = 0; i < n; i++)
                    p[i] = (short) ((buf[off++] & 255) | ((buf[off++] & 255) << 8));
                Entity e = createEntity(p);
                // While activeTileRow is set, GameData entities other than kind 1 are kept only if
                // their variant appears in the row before any entry equal to its negation.
                if (activeTileRow != null && e.kind != 1 && e instanceof GameData) {
                    boolean ok = false;
                    for (int i = 0; i < activeTileRow.length; i++) {
                        if (e.variant == activeTileRow[i]) {
                            ok = true;
                            break;
                        }
                        if (e.variant == -activeTileRow[i])
                            break;
                    }
                    if (!ok)
                        continue;
                }
                // Kind 83 becomes a fixed-point rectangle x1, y1, x2, y2 built from width
                // params[3] and height params[4]. Kind 38 becomes a spawn box with four extra
                // values. Neither goes into entities. Each table holds 30 records and entities
                // holds 500.
                if (e.kind == 83) {
                    collisionTable[collisionCount] = new int[5];
                    collisionTable[collisionCount][0] = e.posX;
                    collisionTable[collisionCount][1] = e.posY;
                    collisionTable[collisionCount][2] = e.posX + (e.params[3] << 8);
                    collisionTable[collisionCount][3] = e.posY + (e.params[4] << 8);
                    collisionCount++;
                } else if (e.kind == 38) {
                    spawnTable[collisionBoxCount] = new int[8];
                    spawnTable[collisionBoxCount][0] = e.posX;
                    spawnTable[collisionBoxCount][1] = e.posY;
                    spawnTable[collisionBoxCount][2] = e.posX + (e.params[3] << 8);
                    spawnTable[collisionBoxCount][3] = e.posY + (e.params[4] << 8);
                    spawnTable[collisionBoxCount][4] = e.params[8];
                    spawnTable[collisionBoxCount][5] = e.params[9];
                    spawnTable[collisionBoxCount][6] = e.params[6];
                    spawnTable[collisionBoxCount][7] = e.params[10];
                    collisionBoxCount++;
                } else
                    entities[entityCount++] = e;
                // Sets one bit per sprite id on top of a fixed starting set, so ids must be below
                // 64.
                if (e.sprite != null)
                    flagBits |= 1L << e.sprite.id;
            }
            sortSprites(0);
        } catch (Exception ex) {
        }
    }

    /**
     * p[0] is the kind, p[1] the variant, and the rest become params. params[0] and params[1] are
     * pixel x and y stored as 8.8, so 100 becomes 25600. The low 16 bits of params[2] join flags.
     * At least three params are needed, and seven for kind 0.
     */
    private static Entity createEntity(short[] p) {
        int x = 0;
        short id = p[x++];
        short sub = p[x++];
        short[] par = new short[p.length - 2];
        for (x = 0; x < par.length; x++)
            par[x] = p[x + 2];
        Entity e;
        switch (id) {
            case 0:
                e = par[4] == 13 ? new Character() : new Entity();
                break;
            case 1:
                player = new Hero();
                e = player;
                break;
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
            case 21:
            case 22:
            case 25:
            case 26:
            case 28:
            case 31:
            case 35:
            case 37:
            case 44:
            case 45:
            case 46:
            case 48:
            case 50:
            case 51:
            case 55:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 65:
            case 66:
            case 69:
            case 70:
            case 72:
            case 73:
            case 76:
            case 77:
            case 79:
            case 81:
            case 85:
            case 86:
            case 90:
            case 91:
            case 92:
            case 93:
            case 100:
            case 105:
                e = new Character();
                break;
            case 5:
            case 6:
            case 7:
            case 10:
            case 32:
            case 36:
            case 39:
            case 41:
            case 43:
            case 47:
            case 54:
            case 56:
            case 58:
                e = new GameData();
                break;
            case 24:
                e = (par[2] & 16) != 0 ? new Character() : new Entity();
                break;
            default:
                e = new Entity();
                break;
        }
        e.kind = id;
        e.variant = sub;
        e.params = par;
        e.posX = e.params[0] << 8;
        e.posY = e.params[1] << 8;
        e.flags |= e.params[2] & 0xFFFF;
        // An animTable entry gives flag 262144 to entities of kind ac[4] when counter equals
        // ac[3]. An ac[4] above 1000 means kind ac[4] - 1000, and only entities already holding
        // flag 0x8000 get the flag.
        if (lastKey != -1) {
            short[] ac = animTable[flags[251]][lastKey];
            boolean flip = false;
            int k = ac[4];
            if (k > 1000) {
                k -= 1000;
                flip = true;
            }
            if (ac[3] == counter && k == id) {
                if (!flip)
                    e.flags |= 262144;
                else if ((e.flags & 0x8000) != 0)
                    e.flags |= 262144;
            }
        }
        initSprite(id, e);
        // applyParam runs only for entities with a fourth param and a sprite.
        if (e.params.length > 3 && e.sprite != null) {
            e.applyParam(e.params[3]);
        }
        return e;
    }

}
