import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    public static int clipHeight;
    public static int defaultTimer;
    public static boolean paused = false;
    public static int selectedMenu = -1;
    public static boolean menuActive;
    public static int menuCursor;
    public static final int[] soundIds = new int[]{1007, 1001, 1002, 1008, 1275, 1003};
    /**
     * These are the same ids as soundIds without 1002.
     */
    public static final int[] mainMenuItemsNoSave = new int[]{1007, 1001, 1008, 1275, 1003};
    public static int[] menuItems;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuHeight;
    public static Sprite[] fonts = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][][] tileData;
    public static byte[][][] animationTable;
    public static byte[] configData;
    public static byte[][] currentLayer;
    public static Sprite[] layers = new Sprite[3];
    public static byte[][] backLayer;
    public static Sprite[] effectSlots = new Sprite[3];
    public static byte[] activeTiles;
    public static boolean dialogOpen;
    public static int tick;
    public static boolean soundOn;
    public static int cameraX3;
    public static int cameraY3;
    public static Hero player;
    public static Character activeSprite;
    public static Character bossSprite;
    public static Random random = new Random();
    public static Vector activeEntities = new Vector(20);
    public static Vector pendingEvents = new Vector(10);
    public static int currentScreen = -1;
    public static int lastLevelId = -1;
    public static int lastLevelId2 = -1;
    public static String alertText;
    public static String titleText;
    public static int alertTimer;
    public static int cursorX = -1;
    public static int cursorY = -1;
    public static int stageCount;
    public static final int[][] itemTable = {{1026, 0, 50, 50, 0, 0, 9, 1037, 40}, {1027, 1, 500, 200, 0, 0, 9, 1038, 20},
            {1028, 2, 2000, 0, 150, 0, 9, 1039, 10}, {1030, 3, 3000, 9999, 9999, -1, 1, 1033, 6},
            {1276, 12, 2000, 0, 0, 0, 9, 1277, 6}, {1278, 11, 2000, 0, 0, 0, 9, 1279, 6},
            {1280, 13, 3000, 0, 0, 0, 9, 1281, 6}, {1282, 14, 2000, 0, 0, 0, 9, 1283, 6}};
    /**
     * There is one count per itemTable row, at the same index.
     */
    public static int[] itemCounts = new int[itemTable.length];
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static int[] inventory = new int[16];
    public static int inventorySize;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static DirectGraphics backDirectGraphics;
    public static char[] nameChars;
    public static String playerName;
    public static char[] inputChars;
    public static int[] pauseMenuItems = {1098, 1097, 1099, 1008, 1275, 1101, 1003};
    private static int pauseCursor;
    public static boolean saveExists;
    public static boolean saveLoaded;
    public static int[] saveSlots = new int[5];
    public static long playTime;
    public static int[][] cellData = new int[20][7];
    public static int cellCount;
    // 29 base glyphs plus the accented, Cyrillic and symbol glyphs
    public static final int glyphCount = 29
            + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642"
            .length();
    public static Image[][] glyphImages = new Image[glyphCount][];
    public static int glyphHeight;
    public static int counter;
    public static byte[] stageMap = {1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
            23, 24};
    public static int[] stageTitleIds = {1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 1412,
            1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347, 1143, 1358};
    public static final int[] stageParams = {17043521, 17043521, 17043521, 51130563, 51130563, 51130563, 51130563, 17043521,
            17043521, 34095234, 17055809, 34087042, 17043521, 17043521, 17043521, 17043521, 51130563, 0, 17043976,
            51130563, 17043521, 17043521, 17055809, 17055809, 17043521, 17043716, 0, 0, 0, 51130563, 17043521, 17043521,
            51130563};
    public static int flags2;
    public static String messageText;
    public static String promptText;
    public static String confirmText;
    public static String cancelText;
    public static String okText;
    public static String backText;
    public static String titleLabel;
    public static String loadingText;
    public static String savingText;
    public static String infoText;
    public static final short[][][] palettes = new short[5][][];
    public static String[] dialogLines;
    public static short[][][] frameData;
    public static int dialogIndex = -1;
    public static int dialogSpeaker = -1;
    public static short[] dialogOffsets;
    public static short[] dialogLengths;
    public static int dialogPos;
    public static DataInputStream dataStream;
    public static Image dialogImage;
    public static Image portraitImage;
    public static byte[][][] tileSets;
    public static byte[] levelData;
    public static int[] flags = new int[256];
    public static byte[] saveData;
    public static boolean[] keyStates = new boolean[10];
    public static int keyCode;
    public static byte[] history = new byte[10];
    public static int historyTop;
    public static int confirmKeys = 16416;
    public static boolean fireButtonHeld;
    public static boolean exitRequested;
    public static int frameTick;
    public static int gcCounter;
    public static int miscCounter;
    public static long lastFrameTime;
    public static boolean ready;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Image[] backgroundImages = new Image[2];
    public static Graphics[] bufferGraphics = new Graphics[2];
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean cameraLocked;
    private static int[] layerPeriodX = new int[2];
    private static int[] layerPeriodY = new int[2];
    private static int[] layerOffsetX = new int[2];
    private static int[] layerOffsetY = new int[2];
    public static int[] layerFirst = new int[2];
    public static int[] layerLast = new int[2];
    public static int[] dirtyMinX = new int[2];
    public static int[] dirtyMinY = new int[2];
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollEndX;
    private static int scrollEndY;
    public static int mapWidth;
    public static int mapHeight;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int viewColumns;
    public static int viewRows;
    public static boolean cameraReset;
    public static int fadeLevel = 0;
    public static int shakeX;
    public static int shakeY;
    public static Character activeScreen;
    public static int buildingCount;
    public static Building[] buildings;
    public static int targetX;
    public static int targetY;
    public static int playerX;
    public static int playerY;
    public static int speedX;
    public static int speedY;
    public static int facing;
    public static int cameraX2;
    public static int cameraMaxX;
    public static int cameraY2;
    public static int cameraMaxY;
    public static Entity focusActor;
    public static Entity carriedActor;
    public static boolean cameraFollow;
    public static Character focusSprite;
    public static int[] boundsRect = new int[4];
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static int maxSpeedX;
    public static int maxSpeedY;
    public static int[] bounceOffsets = {2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2};
    public static int swayIndex;
    public static int swayPhase;
    public static int swayX;
    public static int swayY;
    private static int swayTimer;
    public static int hudTimer;
    public static int cameraTarget = -1;
    public static boolean hudVisible;
    public static boolean hudDirty;
    public static int coinCount = -1;
    public static int coinTimer;
    public static int scoreValue;
    public static int[] hudValues = new int[4];
    public static Vector actorList = new Vector(10);
    public static Vector activeObjects = new Vector(10);
    public static int backImageX;
    public static Image backImage;
    public static short[] entityIds;
    public static int entityCapacity;
    public static Entity[] entities;
    public static int entityCursor;
    public static int entityCount;
    public static int[][] spawnTable;
    public static int spawnCount;
    public static int[][] collisionTable;
    public static int collisionCount;
    public static long levelStartTime;
    public static int[] triggerIds;
    public static int triggerCount;
    public static int levelIndex;
    public static int levelVariant;
    public static byte[] tileBuffer = new byte[1600];
    public static boolean tileBufferValid;
    public static byte[] mapData = new byte[7268];
    public static byte[][][] scripts;
    public static short[] scriptOffsets;
    public static short[] scriptLengths;
    public static short[] scriptTargets;
    public static byte[] scriptData;
    public static int scriptPos;
    public static int delayFrames;
    private static long[] keyDownTime = new long[22];
    private static long[] keyHoldTime = new long[22];
    private static int animStep;
    private static int animCount;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static int heldKeys = 0;
    private static int repeatKeys = 0;
    private static int pendingSoundLoops;
    private static int pendingSoundId;
    private static boolean soundEnabled = true;
    private static byte[][] soundData;
    private static Player musicPlayer;
    private static int currentSound = -1;
    private static int queuedSound = -1;
    private static int lastSound = -1;
    private static int soundDelay = 0;
    public static final int[] fontHeights = {12, 24};
    public static int selectedGlyph = -1;
    public static char[] textBuffer = new char[16];
    public static int[] lineBreaks = new int[400];
    public static int lineCount;
    public static String currentText;
    public static int textPos;
    public static int textSpeed = 2;
    private static String[] labelBuffer = new String[20];
    public static int[] sizes;
    public static int[] offsets;
    /**
     * These parallel arrays hold up to 120 entries, one slot per index across all five.
     */
    private static int[] entityX = new int[120];
    private static int[] entityY = new int[120];
    private static int[] entityHp = new int[120];
    private static int[] entityType = new int[120];
    private static byte[] entityFlags = new byte[120];
    private static int tempH;
    private static int tempI;
    private static boolean loadedFlag = false;
    private static boolean savedFlag = false;
    private static int particleCount;
    private static final int[] directions = {-1, 1};
    public static boolean shaking;
    public static int shakeTimer;
    public static int shakeAmount;
    public static boolean flashing;
    public static short[] animData;
    public static short[] animIndex;
    public static int animId = -1;
    public static int animFrame;
    public static int animTimer;
    private static short[][] pathSteps = {{24, 25, -1, 27, 28, 29, -1, 31, -1, 31, 30, 29, -1, 27, 26, -1},
            {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
            {90, 89, 88, 87, 86, 85, 84, 83, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91},
            {50, 54, 58, 62, 66, 70, 66, 62, 62, 54, 50, 46, 42, 38, 34, 30, 26, 22, 18, 22, 26, 30, 34, 38, 42, 46}};
    public static Image[] tileImages;
    public static String resourceName;
    public static int resourceId;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static final int[] costTable;
    public static final int[] flagTable;
    public static final int[] moneyTable;
    public static final int[][] roomTable;
    public static final int[][] altLayout;
    public static byte[] compressedData;
    public static int dataLength;
    public static long packedLongA;
    public static long packedLongB;
    public static byte[] outputBuffer;
    public static int dataPos;
    private static short[] probabilities;

    static {
        byte[][] layoutRows = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
        costTable = new int[]{275, 277, 278, 279, 280};
        flagTable = new int[]{16416, 1028, 2304, 8256};
        moneyTable = new int[]{53, 50, 56, 54};
        roomTable = new int[][]{{17}, {17, 19}, {6}, {9, 7}, {6, 20, 65}, {6, 32, 20}, {12, 20}, {12, 47}, {12, 7, 20},
                {12, 7, 35}, {13, 7, 35}, {21, 6, 7}, {13, 12, 21}, {7, 35, 36}, {13, 48, 49}, {11}, {9, 17}, {9, 7},
                {9, 15, 53}, {9, 21, 67}};
        altLayout = new int[][]{{1041, 6}, {1041, 7}, {1041, 8}, {1041, 9}, {1041, 10}};
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        instance = this;
        // The static flag makes Resources.init run only once, even if another canvas is built.
        if (!paused) {
            Resources.init();
            paused = true;
        }
        nameChars = "LOUIS   ".toCharArray();
        clipHeight = 180;
        // With clipHeight 180, this is 208.
        defaultTimer = 28 + clipHeight;
    }

    public static int readUnsignedShort(DataInputStream dataInputStream) throws IOException {
        // The value is read low byte first. At end of stream, read() returns -1, so a missing byte
        // reads as 0xFF.
        int value = (255 & dataInputStream.read()) + ((255 & dataInputStream.read()) << 8);
        return value;
    }

    public static short readShort(DataInputStream dataInputStream) throws IOException {
        int value = (255 & dataInputStream.read()) + ((255 & dataInputStream.read()) << 8);
        // The same little-endian pair, kept signed: bytes FF 7F give 32767 and 00 80 give -32768.
        return (short)value;
    }

    public static int readInt2(DataInputStream dataInputStream) throws IOException {
        // Four bytes are read low byte first. Bytes 01 00 00 00 give 1.
        int value = (255 & dataInputStream.read()) + ((255 & dataInputStream.read()) << 8) + ((255 & dataInputStream.read()) << 16) + ((255 & dataInputStream.read()) << 24);
        return value;
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int length) {
        byte[] buffer = new byte[length];
        try {
            // A short read leaves the tail of the buffer at zero, and the length asked for is
            // still returned.
            dataInputStream.read(buffer);
        }
        catch (Exception exception) {
            // a failed read leaves the buffer zeroed
        }
        return buffer;
    }

    // coordinates are fixed point with 8 fractional bits
    public static byte tileTypeAt(int x, int y) {
        return GameCanvas.resolveTile(GameCanvas.cellIndex(x >> 8, y >> 8));
    }

    public static byte tileTypeByIndex(int index) {
        // Any index outside the active grid, including the -1 from cellIndex, reads as tile 30.
        if (index < 0 || index >= GameCanvas.activeTiles.length) {
            return 30;
        }
        return GameCanvas.activeTiles[index];
    }

    public static byte resolveTile(int index) {
        byte tile;
        // Tiles 17, 18 and 19 recurse upward until another type is found. If the column runs off
        // the top, the 30 from outside the map becomes 31.
        if ((tile = GameCanvas.tileTypeByIndex(index)) == 17 || tile == 18 || tile == 19) {
            // these tiles take the type of the tile above them
            tile = GameCanvas.resolveTile(index - GameCanvas.mapWidth);
            if (tile == 30) {
                tile = 31;
            }
        } else if (tile == 24 || tile == 25) {
            tile = 20;
        } else {
            if (tile == -1) {
                return 31;
            }
            if (tile == -2) {
                return 30;
            }
        }
        return tile;
    }

    public static void fillTiles(int left, int top, int right, int bottom, byte tile) {
        // The rectangle is in 8-bit fixed point. The plus or minus 10 keeps only tiles the
        // rectangle covers at least half of: left 15 px gives first column 1, and right 45 px
        // gives last column 1.
        int firstColumn = ((left >> 8) + 10 - GameCanvas.cameraX3) / 20;
        int firstRow = ((top >> 8) + 10 - GameCanvas.cameraY3) / 20;
        int lastColumn = ((right >> 8) - 10 - GameCanvas.cameraX3) / 20;
        int lastRow = ((bottom >> 8) - 10 - GameCanvas.cameraY3) / 20;
        // There is no bounds check, so the rectangle must lie inside the active map. Columns past
        // mapWidth would spill into the next row.
        for (int row = firstRow; row <= lastRow; row++) {
            int index = row * GameCanvas.mapWidth + firstColumn;
            for (int column = firstColumn; column <= lastColumn; column++) {
                GameCanvas.activeTiles[index++] = tile;
            }
        }
    }

    public static void fillTilesByRect(int[] rect, byte tile) {
        GameCanvas.fillTiles(rect[0], rect[1], rect[2], rect[3], tile);
    }

    // tiles are 20 pixels square
    public static int cellIndex(int x, int y) {
        // Coordinates are whole pixels relative to the map origin. The result is -1 when the point
        // lies left of, above, right of or below the map. With the origin at 0 and mapWidth 16,
        // the point (45, 30) gives 1 * 16 + 2 = 18.
        if ((x -= GameCanvas.cameraX3) < 0 || (y -= GameCanvas.cameraY3) < 0 || x / 20 >= GameCanvas.mapWidth) return -1;
        if ((y /= 20) >= GameCanvas.mapHeight) return -1;
        return y * GameCanvas.mapWidth + x / 20;
    }

    private static void setTileByIndex(int index, byte tile) {
        if (index >= 0 && index < GameCanvas.activeTiles.length) {
            GameCanvas.activeTiles[index] = tile;
        }
    }

    private static void setTileAt(int x, int y, byte tile) {
        GameCanvas.setTileByIndex(GameCanvas.cellIndex(x >> 8, y >> 8), tile);
    }

    public static void toggleMapLayer() {
        GameCanvas.dialogOpen = !GameCanvas.dialogOpen;
        GameCanvas.flags[53] = GameCanvas.dialogOpen ? 1 : 0;
        if (GameCanvas.dialogOpen) {
            // This is set from mapWidth before the widths are swapped, so the alternate map starts
            // just right of the map being left. With a 40-tile map it starts at x = 800.
            GameCanvas.cameraX3 = GameCanvas.mapWidth * 20;
            GameCanvas.layerFirst[0] = 0;
            GameCanvas.layerLast[0] = 1;
        } else {
            GameCanvas.cameraX3 = 0;
        }
        byte[][] layer = currentLayer;
        GameCanvas.currentLayer = GameCanvas.backLayer;
        GameCanvas.backLayer = layer;
        // This must come after the layer swap so activeTiles follows the layer now in use. Row 6
        // of a layer holds its tile types.
        GameCanvas.activeTiles = GameCanvas.currentLayer[6];
        int savedWidth = mapWidth;
        GameCanvas.mapWidth = GameCanvas.altMapWidth;
        GameCanvas.altMapWidth = savedWidth;
        int savedHeight = mapHeight;
        GameCanvas.mapHeight = GameCanvas.altMapHeight;
        GameCanvas.altMapHeight = savedHeight;
        Sprite[] savedLayers = GameCanvas.layers;
        GameCanvas.layers = GameCanvas.effectSlots;
        GameCanvas.effectSlots = savedLayers;
        GameCanvas.cameraX2 = GameCanvas.cameraX3;
        // The view is 320 by 200 pixels. A 40 by 15 map starting at 800 gives cameraMaxX = 800 +
        // 800 - 320 = 1280 and cameraMaxY = 0 + 300 - 200 = 100.
        GameCanvas.cameraMaxX = GameCanvas.cameraX2 + GameCanvas.mapWidth * 20 - 320;
        GameCanvas.cameraY2 = GameCanvas.cameraY3;
        GameCanvas.cameraMaxY = GameCanvas.cameraY2 + GameCanvas.mapHeight * 20 - 200;
        GameCanvas.cameraFollow = true;
        GameCanvas.updateCamera();
        GameCanvas.cameraLocked = true;
        GameCanvas.cameraReset = true;
        // The sizes read here are the ones just swapped in.
        GameCanvas.dirtyMinX[0] = GameCanvas.mapWidth;
        GameCanvas.dirtyMinY[0] = GameCanvas.mapHeight;
    }

    public static void toggleSoundMode() {
        GameCanvas.soundOn = !GameCanvas.soundOn;
        GameCanvas.flags[9] = (short)(GameCanvas.soundOn ? 1 : 0);
        int variant = GameCanvas.soundOn ? 1 : 0;
        if (GameCanvas.counter == 19) {
            variant = 3;
        } else if (GameCanvas.counter == 26) {
            variant = 2;
            GameCanvas.tick = 2;
        } else if (GameCanvas.counter == 9) {
            GameCanvas.tick = 2;
        } else if (GameCanvas.counter == 2 || GameCanvas.counter == 3) {
            GameCanvas.tick = 1;
        } else if (GameCanvas.counter == 30) {
            variant = 1;
        }
        // layers[0] and layers[1] are used without a null check, so they must be loaded before any
        // toggle. The effect slots and layers[2] may be null.
        GameCanvas.layers[0].variant = variant;
        GameCanvas.layers[1].variant = variant;
        if (GameCanvas.effectSlots[0] != null) {
            GameCanvas.effectSlots[0].variant = variant;
        }
        if (GameCanvas.effectSlots[1] != null) {
            GameCanvas.effectSlots[1].variant = variant;
        }
        if (GameCanvas.layers[2] != null) {
            if ((GameCanvas.flags2 & 0x4000) != 0) {
                GameCanvas.layers[2].variant = 2;
            } else {
                GameCanvas.layers[2].variant = GameCanvas.soundOn ? 1 : 0;
            }
        }
        // Entity flags are left untouched while counter is below 4 or equals 10. Type-8 entities
        // otherwise keep state 1 while soundOn is true and state 0 while it is false.
        if (GameCanvas.counter >= 4 && GameCanvas.counter != 10) {
            Entity entity;
            int index;
            if (GameCanvas.soundOn) {
                for (index = 0; index < GameCanvas.entityCount; ++index) {
                    entity = GameCanvas.entities[index];
                    if (entity.definition != null && entity.definition.type == 8 && entity.state == 0) {
                        entity.setState(1);
                    }
                    // Turning the mode on: entities flagged 0x200 only lose 0x8000000, and they
                    // get applyModeChange when 0x800000 is set. All other entities set 0x400000
                    // only if both 0x80 and 0x10000 are set, then gain 0x8000000 and lose 0x10000.
                    if ((entity.flags & 0x200) != 0) {
                        // -134217729 is ~0x8000000, so this clears only that bit. The later masks
                        // follow the same pattern: -4194305 is ~0x400000, -65537 is ~0x10000 and
                        // -8388609 is ~0x800000.
                        entity.flags &= -134217729;
                        if ((entity.flags & 0x800000) != 0) {
                            entity.applyModeChange();
                            continue;
                        }
                        continue;
                    }
                    if ((entity.flags & 0x80) != 0 && (entity.flags & 0x10000) != 0) {
                        entity.flags |= 0x400000;
                    } else {
                        entity.flags &= -4194305;
                    }
                    entity.flags |= 0x8000000;
                    entity.flags &= -65537;
                }
            } else {
                for (index = 0; index < GameCanvas.entityCount; ++index) {
                    entity = GameCanvas.entities[index];
                    if (entity.definition != null && entity.definition.type == 8 && entity.state == 1) {
                        entity.setState(0);
                    }
                    // This mirrors the branch above for turning the mode off, with 0x100 in place
                    // of 0x200 and the roles of 0x400000 and 0x800000 swapped.
                    if ((entity.flags & 0x100) != 0) {
                        entity.flags &= -134217729;
                        if ((entity.flags & 0x400000) != 0) {
                            entity.applyModeChange();
                            continue;
                        }
                        continue;
                    }
                    if ((entity.flags & 0x80) != 0 && (entity.flags & 0x10000) != 0) {
                        entity.flags |= 0x800000;
                    } else {
                        entity.flags &= -8388609;
                    }
                    entity.flags |= 0x8000000;
                    entity.flags &= -65537;
                }
            }
        }
        int row = 0;
        while (row < GameCanvas.collisionCount) {
            // Column 4 of every collision row is zeroed on each toggle, whichever way it goes.
            GameCanvas.collisionTable[row][4] = 0;
            ++row;
        }
        GameCanvas.cameraLocked = true;
        GameCanvas.cameraReset = true;
    }

    public static boolean isStage(int stage) {
        // A stage matches when it equals either cursorX or cursorY.
        if (GameCanvas.cursorX != stage && GameCanvas.cursorY != stage) {
            return false;
        }
        return true;
    }

    // draws up to ten characters of one row, each with a shadow
    private static void drawCharRow(char[] chars, int row, int x, int y, int spacing, boolean splitHalves) {
        // Row r draws characters r*10 to r*10+9 and stops early at the end of the array. row*10
        // must not pass chars.length.
        int start = row * 10;
        for (int column = 0; column < 10; column++) {
            if (start + column == chars.length) {
                return;
            }
            char symbol = chars[start + column];
            String text = String.valueOf(symbol);
            // These two glyphs are pushed 60 pixels right before they are drawn.
            if (symbol == '\u2190' || symbol == '\u2640') {
                x += 60;
            }
            // The shadow is drawn first, one pixel down and right, so the glyph lands on top of
            // it. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            GameCanvas.drawText(GameCanvas.graphics, text, x + 1, y + 1, 20, 0, 6);
            GameCanvas.drawText(GameCanvas.graphics, text, x, y, 20, 0, 2);
            x += spacing;
            // This adds a 12-pixel gap after the fifth character. With spacing 24, column 5 starts
            // at x + 132 instead of x + 120.
            if (splitHalves && column == 4) {
                x += 12;
            }
        }
    }
}
