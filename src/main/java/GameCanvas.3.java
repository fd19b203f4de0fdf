import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int noticeSeconds;
    public static boolean paused = false;
    public static int currentScreen = -1;
    public static int frameCounter;
    public static final int[] soundIds = {
            1007,
            1001,
            1002,
            1008,
            1275,
            1003
    };
    public static final int[] mainMenuItemsNoSave = {
            1007,
            1001,
            1008,
            1275,
            1003
    };
    public static int[] activeMenuItems;
    public static int selectedIndex;
    public static int frameCounter2;
    public static int cursorRow;
    public static int animTick2;
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][][] resourceTables;
    public static Sprite[] layers = new Sprite[3];
    public static int tick;
    public static int cameraY3;
    public static Hero player;
    public static Character activeSprite;
    public static int lastCreatedId = -1;
    public static int currentPage = -1;
    public static int[] cooldowns = new int[16];
    public static Graphics screenGraphics;
    public static char[] nameChars;
    public static int[] alternateSoundIds = {
            1098, 1097, 1099, 1008, 1275, 1101, 1003
    };

    private static int cheatStep;
    public static boolean cheatEnabled;
    public static long startTime;
    public static int levelIndex2;
    public static int counter;
    public static byte[] menuOrder = {
            1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22, 23, 24
    };
    public static int[] animFrameIds = {
            1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 1412, 1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347, 1143, 1358
    };
    public static final short[][][] animFrames = new short[5][][];
    public static Image backgroundImage;
    public static int[] flags = new int[256];
    public static int frameTick;
    public static int extraFlags;
    public static int noticeDuration;
    public static byte[] cellBuffer = new byte[1600];
    public static byte[] mapData = new byte[7268];
    private static boolean soundOn2 = true;

    // Advances through the four-key cheat sequence; any other key press restarts it.
    private static void checkCheatCode() {
        if (!cheatEnabled) {
            // The sequence is keys 1, 64, 8, 1. A matching press advances one step, and any other
            // press restarts from step 0.
            if ((cheatStep == 0 && isPressed(1)) || (cheatStep == 1 && isPressed(64)) || (cheatStep == 2 && isPressed(8)) || (cheatStep == 3 && isPressed(1))) {
                cheatStep++;
            } else if (anyPressed()) {
                cheatStep = 0;
            }
            // Once reached, cheat mode stays on, because nothing here clears cheatEnabled. The
            // banner is then redrawn on every call.
            if (cheatStep == 4) {
                cheatEnabled = true;
            }
        }
        if (cheatEnabled) {
            screenGraphics.setClip(0, 0, 320, 240);
            screenGraphics.setColor(255);
            screenGraphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void resetMenuState() {
        selectedIndex = 0;
        frameCounter2 = 3;
        cursorRow = 5;
        animTick2 = 0;
        currentScreen = 19;
    }

    private static void drawPageSelector(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRect(0, 0, 320, 240);
        // Page text ids run from 61 to 64, one for each of the four pages.
        drawCommands(graphics, echo(61 + selectedIndex));
        drawText(graphics, new StringBuffer().append(selectedIndex + 1).append(" / ").append(4).toString(), 160, 206, 17, 1, 0);
        graphics.setClip(0, 0, 320, 240);
        drawFooterLabels(graphics, 1058, 1061);
        if (isPressed(4112)) {
            // Adding 4 before the modulo keeps the result non-negative, because Java's % keeps the
            // sign of the dividend; page 0 stepping back gives (0 - 1 + 4) % 4 = 3.
            selectedIndex = (selectedIndex - 1 + 4) % 4;
        } else if (isPressed(8256)) {
            selectedIndex = (selectedIndex + 1) % 4;
        } else if (isPressed(65536)) {
            // Back from screen 23 returns to screen 0. From elsewhere, it returns the menu to its
            // main list.
            if (currentScreen == 23) {
                currentScreen = 0;
                selectedIndex = 0;
            } else {
                frameCounter = 0;
                selectedIndex = 0;
            }
        }
    }

    private static void drawMenu(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 320, 240);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        int itemCount = 0;
        switch (frameCounter) {
            case 0: {
                setLayoutValue(0, 2, 1, alternateSoundIds[frameCounter2]);
                String label = getString(alternateSoundIds[frameCounter2]);
                // Labels wider than 52 px move the command row left by the excess half-width. For
                // example, a 70 px label gives halfWidth 35, shift 9 and x 151.
                int halfWidth = measureRange(label, 0, label.length(), 0) / 2;
                int shift = 0;
                if (halfWidth > 26) {
                    shift = halfWidth - 26;
                }
                if (alternateSoundIds[frameCounter2] == 1099) {
                    if (cellBuffer[0] == 0) {
                        sprites[16].draw(graphics, 85, ++frameTick % sprites[16].frameCount(85), 160, 212, 0, 0, 0);
                    }
                    setLayoutValue(0, 2, 6, 3);
                } else {
                    setLayoutValue(0, 2, 6, 0);
                }
                setLayoutValue(0, 1, 4, 160 - shift);
                drawCommandsAt(graphics, echo(0), 0, 208);
                drawFooterLabels(graphics, 1077, 1058);
                if (isPressed(49184)) {
                    if (alternateSoundIds[frameCounter2] == 1098 || alternateSoundIds[frameCounter2] == 1097) {
                        // Continue (1097) needs a stored position, shown by mapData[1] >= 0.
                        // Otherwise 1098 asks for confirmation on screen 24 when a position
                        // exists, or starts fresh through resetMenuState.
                        if (alternateSoundIds[frameCounter2] == 1097 && mapData[1] >= 0) {
                            releaseSplash();
                            counter = mapData[1];
                            levelIndex2 = mapData[0];
                            currentScreen = 1;
                        } else if (mapData[1] >= 0) {
                            currentScreen = 24;
                            selectedIndex = 1;
                        } else {
                            resetMenuState();
                        }
                    } else if (alternateSoundIds[frameCounter2] == 1003) {
                        currentScreen = 25;
                        selectedIndex = 1;
                    } else if (alternateSoundIds[frameCounter2] == 1009) {
                        soundOn2 = true;
                        // The sound entry is toggled in place by swapping its id between 1008 and
                        // 1009. The else-if chain keeps one press from flipping it back.
                        alternateSoundIds[frameCounter2] = 1008;
                        playSound(18);
                    } else if (alternateSoundIds[frameCounter2] == 1008) {
                        soundOn2 = false;
                        alternateSoundIds[frameCounter2] = 1009;
                        stopSound();
                    } else if (alternateSoundIds[frameCounter2] == 1099) {
                        stopSound();
                        currentScreen = 18;
                        cellBuffer[0] = 1;
                        writeRecords();
                        AppConfig.showNotice(getString(1047));
                    } else if (alternateSoundIds[frameCounter2] == 1101) {
                        currentScreen = 22;
                        frameTick = 0;
                        noticeDuration = noticeSeconds * 1000;
                    } else if (alternateSoundIds[frameCounter2] == 1275) {
                        currentScreen = 23;
                        selectedIndex = 0;
                    }
                    playSound(2);
                }
                itemCount = alternateSoundIds.length;
                break;
            }
            case 2: {
                for (int index = 0; index < menuOrder.length; index++) {
                    // menuOrder values are 1-based indexes into animFrameIds. Rows are
                    // bottom-aligned, so the last one sits at y 230 and each earlier one 10 px
                    // higher.
                    drawText(graphics, getString(animFrameIds[menuOrder[index] - 1]), 160, 240 + (index - menuOrder.length) * 10, 17, 0, index == frameCounter2 ? 1 : 0);
                }
                if (isPressed(49184)) {
                    releaseSplash();
                    levelIndex2 = frameCounter2;
                    // Choosing a level directly clears the stored continue position, so 1097 is
                    // skipped in the main list afterwards.
                    mapData[1] = -1;
                    counter = menuOrder[levelIndex2];
                    currentScreen = 1;
                    playSound(2);
                }
                itemCount = menuOrder.length;
                break;
            }
        }
        if (isPressed(5140)) {
            frameCounter2--;
            if (frameCounter2 < 0) {
                frameCounter2 = itemCount - 1;
            }
            // With no save found, the 1099 entry is stepped over. With no stored position, 1097 is
            // stepped over as well, so the cursor never rests on an unusable entry.
            if (frameCounter == 0 && alternateSoundIds[frameCounter2] == 1099 && !AppConfig.saveFound) {
                frameCounter2--;
            }
            if (0 == frameCounter && alternateSoundIds[frameCounter2] == 1097 && mapData[1] < 0) {
                frameCounter2--;
            }
            playSound(1);
        } else if (isPressed(10560)) {
            // The pre-increment followed by the modulo wraps the last item back to 0.
            frameCounter2 = ++frameCounter2 % itemCount;
            if (0 == frameCounter && alternateSoundIds[frameCounter2] == 1097 && mapData[1] < 0) {
                frameCounter2++;
            }
            if (frameCounter == 0 && alternateSoundIds[frameCounter2] == 1099 && !AppConfig.saveFound) {
                frameCounter2++;
            }
            playSound(1);
        } else if (isPressed(65536) && frameCounter != 0) {
            frameCounter2 = 0;
            frameCounter = 0;
        }
    }

    private static void updateCounters() {
        for (int group = 0; group < animFrames.length; group++) {
            int row;
            // The row is the flag value offset by the first key of the group's table. A negative
            // result means the value is below the table, and the stats are left as they are.
            if ((row = flags[215 + group] - animFrames[group][0][0]) >= 0) {
                byte valueA = (byte) animFrames[group][row][1];
                byte valueB = (byte) animFrames[group][row][2];
                if (group == 0) {
                    player.stats[0] = valueA;
                    player.stats[1] = valueB;
                } else if (group == 1) {
                    player.stats[2] = valueA;
                    player.stats[3] = valueB;
                    // Group 1 also fills stats 4, 5, 10 and 11 from columns 14 to 17 of the same
                    // row.
                    player.stats[4] = (byte) animFrames[group][row][14];
                    player.stats[5] = (byte) animFrames[group][row][15];
                    player.stats[10] = (byte) animFrames[group][row][16];
                    player.stats[11] = (byte) animFrames[group][row][17];
                } else if (group == 2) {
                    player.stats[6] = valueA;
                    player.stats[7] = valueB;
                } else if (group == 3) {
                    player.stats[14] = valueA;
                    player.stats[15] = valueB;
                }
            }
        }
    }

    public static void openScreen(int screen) {
        int found3;
        if (screen == 12) {
            // When counter is 15, screen 12 is refused. In that same state, screen 0 uses the menu
            // without entry 1002.
            if (counter == 15) {
                return;
            }
            found3 = 0;
            // Keep the current slot if it still holds something, else take the first filled slot in 230..237.
            for (int candidate = 230; candidate <= 237; candidate++) {
                if (flags[candidate] > 0) {
                    if (Hero.selectedSlot < 0 || flags[Hero.selectedSlot] <= 0) {
                        Hero.selectedSlot = candidate;
                    }
                    found3 = 1;
                    break;
                }
            }
            if (found3 == 0) {
                return;
            }
            // This turns the flag slot into a cursor row from 0 to 7.
            frameCounter2 = Hero.selectedSlot - 230;
        } else {
            frameCounter2 = 0;
        }
        currentScreen = 3;
        frameCounter = screen;
        cursorRow = 0;
        animTick2 = 0;
        startTime = 0L;
        if (screen == 20) {
            // Opening screen 20 sets bit 8 of the player's extraFlags.
            player.extraFlags |= 8;
        }
        if (screen == 0) {
            if (counter == 15) {
                activeMenuItems = mainMenuItemsNoSave;
            } else {
                activeMenuItems = soundIds;
            }
        }
    }
}
