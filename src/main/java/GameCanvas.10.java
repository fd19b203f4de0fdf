import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int lastEntity = -1;
    public static int currentScreen = -1;
    private static int lastScreen = -1;
    private static int hideTimer = 0;
    public static int frameCounter = 0;
    public static int[] activeMenuItems;
    public static int selectedIndex;
    public static int frameCounter2;
    public static int animTick2;

    public static byte[][][] tileData;
    public static byte[][] currentLayer;
    /**
     * Three tile layers; currentLayer rows 0..2 hold tile ids and 3..5 hold their flip bits.
     */
    public static Sprite[] layers = new Sprite[3];

    public static boolean dialogOpen;
    public static boolean soundOn;
    public static int cameraX3;
    public static int cameraY3;

    public static Hero player;
    public static Character activeSprite;
    public static Character bossSprite;

    public static Random random = new Random();

    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static DirectGraphics backBufferDirect;

    public static int counter;
    public static int flags2;

    public static boolean gameOver;

    public static int frameTick;
    public static int gcCounter;

    public static Image[] backgroundImages = new Image[2];
    public static Graphics[] bufferGraphics = new Graphics[2];
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean cameraLocked;
    private static int[] dirtyMinX = new int[2];
    private static int[] dirtyMinY = new int[2];
    private static int[] dirtyMaxX = new int[2];
    private static int[] dirtyMaxY = new int[2];
    public static int[] layerFirst = new int[2];
    public static int[] layerLast = new int[2];
    public static int[] layerPeriodX = new int[2];
    public static int[] layerPeriodY = new int[2];
    private static int srcX;
    private static int srcY;
    private static int tempC;
    private static int tempD;

    public static int mapWidth;
    public static boolean cameraReset;

    public static int backdropBaseY = 0;
    public static int backdropScrollX;
    public static int backdropScrollY;

    public static Character activeScreen;
    public static int emitCounter;
    public static Building[] buildings;

    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int spawnDelay;
    public static int extraFlags;

    public static int cameraX2;
    public static int cameraMaxX;
    public static int cameraY2;
    public static int cameraMaxY;

    public static Entity cameraSubject;
    public static Entity focusActor;
    public static boolean cameraFollow;
    public static Character focusSprite;

    public static int[] cost = new int[4];

    public static int goldA;
    public static int goldB;
    public static int goldC;
    public static int repairCost;

    public static int maxSpeedX;
    public static int maxSpeedY;

    public static int[] dirDeltaX = new int[]{2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2};
    public static int swayIndex;
    public static int swayPhase;
    public static int mode;

    public static int[][] spawnTable;
    public static int collisionBoxCount;


    public static Image[] tileImages;

    public final void showNotify() {
        // On return from hiding, these screens preselect item 1.
        if (currentScreen == 7 || currentScreen == 9 || currentScreen == 25) {
            selectedIndex = 1;
        }
        hideTimer = 4;
        gameOver = false;
        clearKeys();
        if(currentScreen == 2) {
            openScreen(0);
            lastScreen = lastEntity;
            lastEntity = -1;
        } else if(currentScreen == 3) {
            if(frameCounter == 25 || frameCounter == 24 || frameCounter == 23 || frameCounter == 15) {
                selectedIndex = 1;
            } else {
                animTick2 = 0;
            }
        } else if(currentScreen == 25 || currentScreen == 24) {
            selectedIndex = 1;
        }
    }

    private static void initBuffers() {
        srcX = 0;
        srcY = 40;
        tempC = 320;
        tempD = 200;
        bufferWidth = 360;
        bufferHeight = 240;

        // Each buffer is a 360 by 240 ring holding the tiles behind the 320 by 200 view, which is
        // copied to screen y 40.
        for(int i = 0; i < 2; ++i) {
            backgroundImages[i] = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics[i] = backgroundImages[i].getGraphics();
        }

        DirectUtils.getDirectGraphics(bufferGraphics[0]);
        backBufferDirect = DirectUtils.getDirectGraphics(bufferGraphics[1]);
    }

    private static void drawTiledArea(Graphics g, int areaX, int areaY, int clipX, int clipY, int clipW, int clipH, int firstLayer, int lastLayer, int width, int height) {
        // The first tile starts up to 19 pixels before the clip edge. areaX = 47 gives a reminder
        // of -7 and first column 2, drawn at clipX - 7.
        int tileXreminder = -(areaX % 20);
        int tileYreminder = -(areaY % 20);
        int tileXInitial = (areaX + tileXreminder) / 20;
        int tileYInitial = (areaY + tileYreminder) / 20;
        int startX = tileXreminder + clipX;
        int startY = tileYreminder + clipY;
        int endX = clipX + clipW;
        int endY = clipY + clipH;
        int tileYActual = startY;

        // In this method tileXActual is the map row and tileYActual the screen y; drawX is the map
        // column and drawY the screen x.
        for (int tileXActual = tileYInitial; tileYActual < endY; ++tileXActual) {
            if (tileXActual >= height) {
                tileXActual %= height;
            }

            int drawX = tileXInitial;

            for (int drawY = startX; drawY < endX; ++drawX) {
                if (drawX >= width) {
                    drawX %= width;
                }

                int cell = tileXActual * width + drawX;

                for (int layer = firstLayer; layer <= lastLayer; ++layer) {
                    drawTile(g, layer, cell, drawY, tileYActual);
                }

                drawY += 20;
            }

            tileYActual += 20;
        }

    }

    private static void drawSprites(int screenOffsetX, int screenOffsetY) {
        // Any exception ends the frame's backdrop drawing silently, and cameraReset keeps its old
        // value.
        try {
            int scaledOffsetX = player.posX >> 8;
            // Horizontal parallax: the player's map x is scaled onto the buffer width minus 16.
            // Pixel 600 on a 60-tile map gives 600 * 344 / 1200 = 172.
            int offsetX = (scaledOffsetX * (bufferWidth - 16) / (mapWidth * 20));
            if (counter == 14) offsetX = 0;
            boolean hasTiles = true;
            for (int idx = 0; idx < collisionBoxCount; ++idx) {
                int[] box;
                if (isBoxInView(box = spawnTable[idx])) {
                    // Box entries 0..3 are bounds in 8.8 fixed point. Entries 4 and 5 offset the
                    // backdrop, 6 == 1 halves vertical scroll, and 7 names the entry whose
                    // particles are drawn.
                    int x = box[0] >> 8;
                    int y = box[1] >> 8;
                    int width = (box[2] >> 8) - x;
                    int height = (box[3] >> 8) - y;
                    int cx = 0 + x - screenOffsetX;
                    int cy = 40 + y - screenOffsetY;
                    if (cx < 0) {
                        x += 0 - cx;
                        width -= 0 - cx;
                        cx = 0;
                    }
                    if (cy < 40) {
                        y += 40 - cy;
                        height -= 40 - cy;
                        cy = 40;
                    }
                    if (cx + width > 320) {
                        width = 320 - cx;
                    }
                    if (width == 0) {
                        continue;
                    } else {
                        if (cy + height > 240) {
                            height = 240 - cy;
                        }
                        if (height == 0) {
                            continue;
                        } else {
                            screenGraphics.setClip(cx, cy, width, height);
                            // If no box was drawn last frame, the buffer was not kept current, so
                            // the first visible box forces a full repaint.
                            cameraLocked = cameraReset;
                            int startX = screenOffsetX - offsetX - box[4] + 320;
                            int startY = backdropBaseY - box[5];
                            if (box[6] == 1) {
                                startY += screenOffsetY / 2;
                            }
                            drawBackdrop(startX, startY, 1);
                            if(soundOn) {
                                screenGraphics.drawImage(tileImages[4], startX % 320 + backdropScrollX, backdropBaseY + backdropScrollY, 0);
                            }
                            if (box[7] > 0) {
                                activeScreen = (Character)findEntry(box[7]);
                                if ((activeScreen.flags & 65536) != 0 && (activeScreen.flags & 4096) != 0) {
                                    drawParticles(screenGraphics);
                                }
                            }
                            drawTiledArea(screenGraphics, x - cameraX3, y - cameraY3, cx, cy, width, height, layerFirst[0], layerLast[0], layerPeriodX[0], layerPeriodY[0]);
                            hasTiles = false;
                        }
                    }
                }
            }
            if(soundOn) {
                backdropScrollX += 20;
                backdropScrollY += 20;
                if(backdropScrollY > 240) {
                    if(randomRange(0, 100) == 1) {
                        backdropScrollX = -randomRange(0, 320);
                        backdropScrollY = -randomRange(0, 240);
                    }
                }
            }
            cameraReset = hasTiles;
        } catch (Exception ignored) {
        }
    }

    public static void drawParticles(Graphics g2) {
        if (buildings == null) {
            buildings = new Building[7];
            for (int i = 0; i < 7; ++i) {
                buildings[i] = new Building(i % 4);
            }
        }
        int x2 = (Building.rand(1800) >> 2) + 150 + 1;
        int y2 = (Building.rand(32) >> 1) + 16 + 1;
        ++emitCounter;
        for (int i2 = 0; i2 < 7; ++i2) {
            // emitCounter is reset by the first spawn, so at most one building spawns per call,
            // and only after more than four calls since the last spawn.
            if (buildings[i2].ready && emitCounter > 4) {
                buildings[i2].spawn(x2, y2, Building.rand(3) == 0);
                emitCounter = 0;
            }
            buildings[i2].update();
        }
        // activeScreen must already be set; drawSprites assigns it before calling here.
        activeScreen.tick();
        if ((activeScreen.flags & 268435456) != 0) {
            activeScreen.applyEffect(Building.rand(12));
        }
        for (int i2 = 0; i2 < 7; ++i2) {
            buildings[i2].paint(g2);
        }
    }

    private static void drawBackdrop(int x, int y, int index) {
        int nX = x / 20;
        if (x < 0) {
            nX -= 20;
        }

        int nY = y / 20;
        if (y < 0) {
            nY -= 20;
        }

        // The view is 16 by 10 tiles, and one extra tile covers a partly scrolled edge. The
        // inclusive range nX..nX2 is 18 columns and nY..nY2 is 12 rows, which exactly fills the
        // 360 by 240 buffer, so wrapped columns never overwrite each other.
        int nX2 = nX + tempC / 20 + 1;
        int nY2 = nY + tempD / 20 + 1;

        int nX3;
        int nY3;
        int nX4;
        int nY4;
        // A locked camera repaints the whole visible range into the buffer. Otherwise only the
        // newly exposed strip is drawn, and the dirty bounds record which tile range the buffer
        // holds. Scrolling right from 10..27 to 11..28 draws column 28 alone; scrolling left from
        // 11..28 to 10..27 draws column 10 alone.
        if (cameraLocked) {
            drawTileRegion(bufferGraphics[index], nX, nY, nX2, nY2, layerFirst[index], layerLast[index], layerPeriodX[index], layerPeriodY[index]);
            dirtyMinX[index] = nX;
            dirtyMinY[index] = nY;
            dirtyMaxX[index] = nX2;
            dirtyMaxY[index] = nY2;
            cameraLocked = false;
        } else {
            if (dirtyMinX[index] != nX || dirtyMaxX[index] != nX2) {
                if (dirtyMinX[index] >= nX && dirtyMaxX[index] >= nX2) {
                    nX3 = nX;
                    nY3 = dirtyMinX[index] - 1;
                } else {
                    nX3 = dirtyMaxX[index] + 1;
                    nY3 = nX2;
                }

                // New columns are drawn over the full new row range and new rows over the full new
                // column range, so a diagonal move also fills the corner.
                drawTileRegion(bufferGraphics[index], nX3, nY, nY3, nY2, layerFirst[index], layerLast[index], layerPeriodX[index], layerPeriodY[index]);
                dirtyMinX[index] = nX;
                dirtyMaxX[index] = nX2;
            }

            if (dirtyMinY[index] != nY || dirtyMaxY[index] != nY2) {
                if (dirtyMinY[index] >= nY && dirtyMaxY[index] >= nY2) {
                    nX3 = nY;
                    nY3 = dirtyMinY[index] - 1;
                } else {
                    nX3 = dirtyMaxY[index] + 1;
                    nY3 = nY2;
                }

                drawTileRegion(bufferGraphics[index], nX, nX3, nX2, nY3, layerFirst[index], layerLast[index], layerPeriodX[index], layerPeriodY[index]);
                dirtyMinY[index] = nY;
                dirtyMaxY[index] = nY2;
            }
        }

        if ((nX3 = x % bufferWidth) < 0) {
            nX3 += bufferWidth;
        }

        if ((nY3 = y % bufferHeight) < 0) {
            nY3 += bufferHeight;
        }

        // With x = 300, nX3 is 300 and nX4 is (300 + 320) % 360 = 260. The copy then splits into
        // 60 pixels from 300..359 and 260 pixels from 0, together 320.
        nX4 = (nX3 + tempC) % bufferWidth; //vị trí tuyệt đối theo chiều x ở buffer
        nY4 = (nY3 + tempD) % bufferHeight; //vị trí tuyệt đối theo chiều y ở buffer
        //tempC bằng 320 đó là chiều rộng của màn hình
        // The buffer wraps around, so the visible area is copied in up to four pieces.
        if (nX4 > nX3) {
            if (nY4 > nY3) {
                screenGraphics.drawRegion(backgroundImages[index], nX3, nY3, tempC, tempD, 0, srcX, srcY, 0);
            } else {
                screenGraphics.drawRegion(backgroundImages[index], nX3, nY3, tempC, tempD - nY4, 0, srcX, srcY, 0);
                screenGraphics.drawRegion(backgroundImages[index], nX3, 0, tempC, nY4, 0, srcX, srcY + tempD - nY4, 0);
            }
        } else {
            if (nY4 > nY3) {
                screenGraphics.drawRegion(backgroundImages[index], nX3, nY3, tempC - nX4, tempD, 0, srcX, srcY, 0);
                screenGraphics.drawRegion(backgroundImages[index], 0, nY3, nX4, tempD, 0, srcX + tempC - nX4, srcY, 0);
            } else {
                screenGraphics.drawRegion(backgroundImages[index], nX3, nY3, tempC - nX4, tempD - nY4, 0, srcX, srcY, 0);
                screenGraphics.drawRegion(backgroundImages[index], nX3, 0, tempC - nX4, nY4, 0, srcX, srcY + tempD - nY4, 0);
                screenGraphics.drawRegion(backgroundImages[index], 0, nY3, nX4, tempD - nY4, 0, srcX + tempC - nX4, srcY, 0);
                screenGraphics.drawRegion(backgroundImages[index], 0, 0, nX4, nY4, 0, srcX + tempC - nX4, srcY + tempD - nY4, 0);
            }
        }

    }

    private static void drawTileRegion(Graphics g, int xMin, int yMin, int xMax, int yMax, int fistLayerId, int lastLayerId, int periodX, int periodY) {
        int nY3;
        int nIndex;
        // Pixel positions wrap at the buffer size, so tile (i, j) always lands at the same buffer
        // cell however far the view has scrolled.
        int nX2 = xMin * 20 % bufferWidth;  //vị trí x tuyệt đối theo i của gsmMap
        if (xMin < 0 || xMin >= periodX) {  //kiểm tra xem : i có nhỏ hơn 0 | hoặc i có lớn hơn hoặc bằng số tile trên chiều x của gsmMap không
            //translate negative i to positive i
            if ((nIndex = xMin % periodX) < 0) {
                nIndex += periodX;
                //i = giá trị i chính xác tính từ đầu gsmMap theo hướng i -> i+
                nX2 = (bufferWidth + nX2) % bufferHeight;
            }

            xMax = nIndex + xMax - xMin;
            xMin = nIndex;
        }

        nY3 = yMin * 20 % bufferHeight;
        if (yMin < 0 || yMin >= periodY) {
            //translate negative j to positive j
            if ((nIndex = yMin % periodY) < 0) {
                nIndex += periodY;
                // A negative remainder is moved into the buffer range. yMin = -1 with periodY 30
                // gives row 29 and nY3 = -20 + 240 = 220.
                nY3 = (bufferHeight + nY3) % bufferHeight;
            }

            yMax = nIndex + yMax - yMin;
            yMin = nIndex;
        }

        for (int j = yMin; j <= yMax; ++j) {
            int currentJ = j;
            if (j >= periodY) {
                currentJ %= periodY;
            }

            int nX4 = nX2;
            int i = currentJ * periodX + xMin;

            for (int currentI = xMin; currentI <= xMax; ++currentI) {
                // The map repeats horizontally by stepping the index back one full row. This
                // happens only once, so a range must not span more than two periods.
                if (currentI == periodX) {
                    i -= periodX;
                }

                for (int layerID = fistLayerId; layerID <= lastLayerId; ++layerID) {
                    drawTile(g, layerID, i, nX4, nY3);
                }

                ++i;
                nX4 += 20;
                if (nX4 >= bufferWidth) {
                    nX4 -= bufferWidth;
                }
            }

            nY3 += 20;
            if (nY3 >= bufferHeight) {
                nY3 -= bufferHeight;
            }
        }

    }

    public static void drawTile(Graphics g2, int layerID, int tileIndex, int dsX, int dsY) {
        int nTID;
        // A tile id whose high nibble is all ones (240..255) is left undrawn.
        if (((nTID = currentLayer[layerID][tileIndex] & 255) & 240) != 240) {
            int flipMode = 0;

            int nDsXD = dsX;
            int nDsYD = dsY;
            // Flip bits live in layer + 3, two bits per tile and four tiles per byte, highest pair
            // first. For tileIndex 6 that is byte 1 with nFlip = 1 << 3, so bits 3 and 2 are
            // tested. Layers 0..2 must therefore have flip tables at 3..5.
            byte checkflip = currentLayer[layerID + 3][tileIndex >> 2];
            int nFlip = 1 << 7 - ((tileIndex & 3) << 1);
            if ((checkflip & nFlip) != 0) {
                flipMode = 2;
                nDsYD += 20; //tính thêm pixel Y cho cái draw của flip X
            }

            if ((checkflip & nFlip >> 1) != 0) {
                flipMode |= 1;
                nDsXD += 20; //tính thêm pixel X cho cái draw của flip Y
            }

            layers[layerID].draw(g2, nTID, nDsXD, nDsYD, flipMode);
        }

    }

    public static void startShake(int magnitude) {
        goldC = 1;
        goldB = magnitude;
    }

    public static void updateCamera() {
        switch (cameraMode) {
            case 1: {
                break;
            }
            default: {
                maxSpeedX = 13;
                maxSpeedY = 13;

                // Let the focus sprite drive the camera target while its state is set
                if (focusSprite != null && focusSprite.state != 0) {
                    focusSprite.advance();
                } else {
                    resetCameraTarget();
                }

                if (cameraFollow) {
                    // Teleport camera to camera current target immediately
                    cameraX = bgOffsetX;
                    cameraY = bgOffsetY;
                    cameraFollow = false;
                    spawnDelay = 0;
                    extraFlags = 0;
                } else {
                    if (cameraSubject == player) {
                        if (cameraMode == 2) {
                            if (cameraX == bgOffsetX && cameraY == bgOffsetY) {
                                cameraMode = 0;
                            }
                        } else if ((player.state == 0 || player.state == 156 || player.state == 111) && mode != 7) {
                            // Break leaves the switch, so the camera stays put while shake, bounds
                            // and cost below still apply.
                            if (frameTick - player.birthFrame > 1) {
                                spawnDelay = 0;
                                extraFlags = 0;
                                break;
                            }
                            if (spawnDelay == 0 && extraFlags == 0 && frameTick - player.birthFrame < 8) {
                                break;
                            }
                            if (player.actionId == 0 || player.actionId == 156) {
                                bgOffsetX = player.posX >> 8;
                                bgOffsetY = (player.posY >> 8) - 10 - (player.altitude >> 8);
                                // Subtracting half the 320 by 200 view centres the target.
                                bgOffsetX -= 160;
                                bgOffsetY -= 100;
                            }
                        }
                    }

                    int dx = bgOffsetX - cameraX;
                    int dy = bgOffsetY - cameraY;
                    if (Math.abs(dx) <= maxSpeedX * 2) {
                        if (Math.abs(dx) > 1) {
                            maxSpeedX = Math.abs(dx) / 2;
                        } else {
                            maxSpeedX = Math.abs(dx);
                        }
                    }

                    // The camera velocity moves toward the target by 3 per frame, capped at
                    // maxSpeed. Within twice the cap, the cap becomes half the distance, so the
                    // camera eases in: dx = 10 caps at 5, dx = 1 at 1 and dx = 0 at 0.
                    spawnDelay += dx > 0 ? 3 : -3;
                    spawnDelay = clamp(spawnDelay, -maxSpeedX, maxSpeedX);
                    if (spawnDelay != 0) {
                        int side = spawnDelay > 0 ? 2 : 0;
                        int probe;
                        // Tile type 30 blocks the camera. The leading edge is probed one step
                        // ahead, and on a hit the view snaps flush to that tile. Moving right into
                        // pixel 645 gives cameraX = 640 - 320 = 320. Moving left into pixel 95
                        // gives cameraX = 100.
                        if (tileTypeAt(probe = cost[side] + (spawnDelay << 8), cost[1]) == 30
                                || tileTypeAt(probe, cost[3]) == 30) {
                            int tile = probe >> 8;
                            cameraX = spawnDelay > 0 ? tile - tile % 20 - 320 : tile + 20 - (tile + 20) % 20;
                            spawnDelay = 0;
                        }
                    }

                    if (Math.abs(dy) <= maxSpeedY * 2) {
                        if (Math.abs(dy) > 1) {
                            maxSpeedY = Math.abs(dy) / 2;
                        } else {
                            maxSpeedY = Math.abs(dy);
                        }
                    }

                    extraFlags += dy > 0 ? 3 : -3;
                    extraFlags = clamp(extraFlags, -maxSpeedY, maxSpeedY);
                    if (extraFlags != 0) {
                        int side = extraFlags > 0 ? 3 : 1;
                        int probe = cost[side] + (extraFlags << 8);
                        if (tileTypeAt(cost[0], probe) == 30 || tileTypeAt(cost[2], probe) == 30) {
                            int tile = probe >> 8;
                            cameraY = extraFlags > 0 ? tile - tile % 20 - 200 : tile + 20 - (tile + 20) % 20;
                            extraFlags = 0;
                        }
                    }

                    cameraX += spawnDelay;
                    cameraY += extraFlags;
                }

                // repairCost counts rest frames before the camera returns to the player.
                if (repairCost > 0 && spawnDelay == 0 && extraFlags == 0) {
                    if (!(cameraSubject instanceof Character) || ((Character) cameraSubject).timer == 0) {
                        --repairCost;
                        if (repairCost == 0) {
                            setCameraSubject(player, true, 0);
                        }
                    }
                }
            }
        }

        if (goldC != 0) {
            // Shake alternates sign each frame and loses 1 every second frame. startShake(3) adds
            // -3, 2, -2, 1, -1, 0 to cameraY, then stops.
            goldC = -goldC;
            goldB = -goldB;
            if (goldB > 0) {
                --goldB;
            }

            if (goldB == 0) {
                goldC = 0;
            }
        } else if (counter == 6 && !dialogOpen) {
            switch (swayPhase) {
                case 0: {
                    // The dirDeltaX entries sum to zero, so each half-cycle of sway returns the
                    // camera to where it started.
                    goldB = dirDeltaX[swayIndex];
                    if (++swayIndex >= dirDeltaX.length) {
                        swayPhase = 1;
                        swayIndex = 0;
                    }
                    break;
                }
                case 1: {
                    goldB = -dirDeltaX[swayIndex];
                    if (++swayIndex >= dirDeltaX.length) {
                        swayPhase = 0;
                        swayIndex = 0;
                    }
                    break;
                }
            }
        }

        cameraX += goldA;
        cameraY += goldB;
        // Clamping after the shake keeps shake inside the bounds. If min exceeds max, clamp
        // returns max.
        cameraX = clamp(cameraX, cameraX2, cameraMaxX);
        cameraY = clamp(cameraY, cameraY2, cameraMaxY);

        cost[0] = cameraX << 8;
        cost[1] = cameraY << 8;
        // Shift binds looser than +, so this is (cameraX + 319) << 8. The right and bottom edges
        // are inclusive pixels in 8.8.
        cost[2] = cameraX + -1 + 320 << 8;
        cost[3] = cameraY + -1 + 200 << 8;
    }

    public static void resetCameraTarget() {
        if (cameraSubject != player && mode != 7) {
            if (cameraSubject.kind == 13) {
                bgOffsetX = (cameraSubject.posX >> 8) + randomRange(0, 4);
                bgOffsetY = (cameraSubject.posY - cameraSubject.altitude >> 8) - 20 + randomRange(0, 4) + 100;
                maxSpeedX = 26;
                maxSpeedY = 26;
            } else if (cameraSubject.kind == 32) {
                bgOffsetX = cameraSubject.posX >> 8;
                bgOffsetY = (cameraSubject.posY >> 8) + 50;
            } else {
                bgOffsetX = cameraSubject.posX >> 8;
                bgOffsetY = (cameraSubject.posY - cameraSubject.altitude >> 8) - 10;
                maxSpeedX = 26;
                maxSpeedY = 26;
            }
        } else {
            Character target = ((Character) player).target;
            maxSpeedX = 10;
            maxSpeedY = 10;
            if (target != null && (target.kind == 60 || target.kind == 61)) {
                bgOffsetX = target.posX >> 8;
                bgOffsetY = (target.posY - target.altitude >> 8) - 10;
                cameraMode = 2;
                maxSpeedX = 78;
                maxSpeedY = 78;
                bgOffsetX = target.offsetX(target.timer * 2) >> 8;
                bgOffsetY = target.offsetY(target.timer * 2) >> 8;
            } else if (((Character) player).target != null && ((Character) player).target.kind == 13 && ((Character) player).target.slots[7] == 5) {
                bgOffsetX = ((Character) player).target.posX >> 8;
                bgOffsetY = (((Character) player).target.posY >> 8) + 40;
                cameraMode = 2;
            } else {
                bgOffsetX = player.offsetX(6400) >> 8;
                bgOffsetY = (player.offsetY(6400) >> 8) - 10 - (player.altitude >> 8);
            }

            if (7 == mode) {
                maxSpeedX = 20;
                maxSpeedY = 20;
            }
        }

        bgOffsetX -= 160;
        bgOffsetY -= 100;
    }

    public static void clampCameraToBounds() {
        int topLeft = tileTypeAt(cost[0], cost[1]) == 30 ? 1 : 0;
        int topRight = tileTypeAt(cost[2], cost[1]) == 30 ? 1 : 0;
        int bottomLeft = tileTypeAt(cost[0], cost[3]) == 30 ? 1 : 0;
        int bottomRight = tileTypeAt(cost[2], cost[3]) == 30 ? 1 : 0;
        int extraCamY = 0;
        
        int d2 = 0;
        int v2;
        if ((v2 = topLeft != 0 && bottomLeft != 0 ? 1 : 0) != 0 || topRight != 0 && bottomRight != 0) {
            int shiftX = 0;
            int d1;
            int dx = (d1 = v2 != 0 ? 5120 : -5120) > 0 ? cost[0] : cost[2];

            for(d2 = d1; tileTypeAt(dx + d2, cost[1]) == 30 && tileTypeAt(dx + d2, cost[3]) == 30; d2 += d1) {
            }

            // Searches in 20-pixel steps (5120 in 8.8) for a clear column, then aligns to a tile
            // edge. A left edge at 105 px moves 15 px to 120. A right edge at 319 px moves -20 px
            // to 299, and the +256 accounts for the inclusive pixel.
            shiftX = d2 - (d1 > 0 ? dx % d1 : d1 + dx % d1 + 256);
            cameraX += shiftX >> 8;
            cost[0] += shiftX;
            cost[2] += shiftX;
        }

        if ((v2 = topLeft != 0 && topRight != 0 ? 1 : 0) != 0 || bottomLeft != 0 && bottomRight != 0) {
            int shiftY = 0;
            d2 = 0;
            int d1;
            int dy = (d1 = v2 != 0 ? 5120 : -5120) > 0 ? cost[1] : cost[3];

            for(d2 = d1; tileTypeAt(cost[0], dy + d2) == 30 && tileTypeAt(cost[2], dy + d2) == 30; d2 += d1) {
            }

            shiftY = d2 - (d1 > 0 ? dy % d1 : d1 + dy % d1 + 256);
            cameraY += shiftY >> 8;
            cost[1] += shiftY;
            cost[3] += shiftY;
        }

    }

    public static boolean isBoxInView(int[] box) {
        return Entity.intersects(box, cost);
    }

    public static void setCameraSubject(Entity subject, boolean follow, int repairCost) {
        if (subject == null) {
            cameraSubject = focusActor;
            cameraFollow = follow;
            if (cameraSubject == null) {
                cameraSubject = player;
            }

            GameCanvas.repairCost = repairCost;
        } else {
            // Re-selecting the current subject changes nothing, including follow and repairCost.
            if (subject == cameraSubject) {
                return;
            }

            // The previous subject is kept so that a later call with null can return to it,
            // falling back to player.
            focusActor = cameraSubject;
            cameraSubject = subject;
            cameraFollow = follow;
            GameCanvas.repairCost = repairCost;
        }

    }

    public static int clamp(int value, int min, int max) {
        int result;
        return result = Math.min(Math.max(value, min), max);
    }
}
