import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    public static int clipHeight;
    public static int textScrollStart;
    public static boolean resourcesLoaded = false;
    public static int screenId = -1;
    public static boolean creditsFromEnding;
    public static int subScreen;
    public static final int[] gameMenuItems = new int[]{1007, 1001, 1002, 1008, 1275, 1003};
    /**
     * These are the same ids as gameMenuItems without 1002.
     */
    public static final int[] gameMenuItemsNoLoad = new int[]{1007, 1001, 1008, 1275, 1003};
    public static int[] menuItems;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuHeight;
    public static Sprite[] fonts = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][][] tileData;
    public static byte[][][] animationTable;
    public static byte[] kindSpriteIds;
    public static byte[][] currentLayer;
    public static Sprite[] layers = new Sprite[3];
    public static byte[][] altMapLayer;
    public static Sprite[] altLayers = new Sprite[3];
    public static byte[] activeTiles;
    public static boolean altMapActive;
    public static int weather;
    public static boolean worldMode;
    public static int mapOriginX;
    public static int mapOriginY;
    public static Hero player;
    public static Character activeSpeaker;
    public static Character lastSpeaker;
    public static Random random = new Random();
    public static Vector activeEntities = new Vector(20);
    public static Vector pendingEvents = new Vector(10);
    public static int dialogLayout = -1;
    public static int specialQuestBanner = -1;
    public static int questBanner = -1;
    public static String specialQuestText;
    public static String questText;
    public static int bannerTimer;
    public static int specialQuestPage = -1;
    public static int questPage = -1;
    public static int offeredPageFlags;
    public static final int[][] itemTable = {{1026, 0, 50, 50, 0, 0, 9, 1037, 40}, {1027, 1, 500, 200, 0, 0, 9, 1038, 20},
            {1028, 2, 2000, 0, 150, 0, 9, 1039, 10}, {1030, 3, 3000, 9999, 9999, -1, 1, 1033, 6},
            {1276, 12, 2000, 0, 0, 0, 9, 1277, 6}, {1278, 11, 2000, 0, 0, 0, 9, 1279, 6},
            {1280, 13, 3000, 0, 0, 0, 9, 1281, 6}, {1282, 14, 2000, 0, 0, 0, 9, 1283, 6}};
    /**
     * There is one count per itemTable row, at the same index.
     */
    public static int[] itemCounts = new int[itemTable.length];
    public static String[] levelStrings;
    public static String[] globalStrings;
    public static int[] valueStack = new int[16];
    public static int valueStackSize;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static DirectGraphics backDirectGraphics;
    public static char[] nameChars;
    public static String playerName;
    public static char[] inputChars;
    public static int[] titleMenuItems = {1098, 1097, 1099, 1008, 1275, 1101, 1003};
    private static int cheatStep;
    public static boolean cheatEnabled;
    public static boolean cheatToggle;
    public static int[] equipmentSnapshot = new int[5];
    public static long screenFrames;
    public static int[][] taskTable = new int[20][7];
    public static int taskCount;
    // 29 base glyphs plus the accented, Cyrillic and symbol glyphs
    public static final int glyphCount = 29
            + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642"
            .length();
    public static Image[][] glowFrames = new Image[glyphCount][];
    public static int stageIndex;
    public static int currentLevel;
    public static byte[] stageMap = {1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
            23, 24};
    public static int[] stageTitleIds = {1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 1412,
            1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347, 1143, 1358};
    public static final int[] stageParams = {17043521, 17043521, 17043521, 51130563, 51130563, 51130563, 51130563, 17043521,
            17043521, 34095234, 17055809, 34087042, 17043521, 17043521, 17043521, 17043521, 51130563, 0, 17043976,
            51130563, 17043521, 17043521, 17055809, 17055809, 17043521, 17043716, 0, 0, 0, 51130563, 17043521, 17043521,
            51130563};
    public static int levelParams;
    public static String layer0Tileset;
    public static String layer1Tileset;
    public static String layer2Tileset;
    public static String altLayer0Tileset;
    public static String altLayer1Tileset;
    public static String newLayer0Tileset;
    public static String newLayer1Tileset;
    public static String newLayer2Tileset;
    public static String newAltLayer0Tileset;
    public static String newAltLayer1Tileset;
    public static final short[][][] equipmentTables = new short[5][][];
    public static String[] textSlots;
    public static short[][][] questBoards;
    public static int boardQuestRow = -1;
    public static int pendingBoardRow = -1;
    public static short[] layoutCommands;
    public static short[] layoutStarts;
    public static int loadStep;
    public static DataInputStream dataStream;
    public static Image splashImage;
    public static Image logoImage;
    public static byte[][][] eventScripts;
    public static byte[] questRecords;
    public static int[] flags = new int[256];
    public static byte[] eventCounters;
    public static boolean[] branchStack = new boolean[10];
    public static int branchTop;
    public static byte[] history = new byte[10];
    public static int historyTop;
    public static int confirmKeys = 16416;
    public static volatile boolean quitRequested;
    public static volatile boolean canvasHidden;
    public static int frameTick;
    public static int loopCount;
    public static int framesSinceGc;
    public static long lastFrameTime;
    public static boolean platformRequested;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Image[] backgroundImages = new Image[2];
    public static Graphics[] bufferGraphics = new Graphics[2];
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean fullRedraw;
    private static int[] bufferMinCol = new int[2];
    private static int[] bufferMinRow = new int[2];
    private static int[] bufferMaxCol = new int[2];
    private static int[] bufferMaxRow = new int[2];
    public static int[] layerFirst = new int[2];
    public static int[] layerLast = new int[2];
    public static int[] layerColumns = new int[2];
    public static int[] layerRows = new int[2];
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int backdropColumns;
    public static int backdropRows;
    public static boolean backdropStale;
    public static int backdropY = 0;
    public static int glowX;
    public static int glowY;
    public static Character particleSource;
    public static int emitCounter;
    public static Building[] buildings;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity focusActor;
    public static Entity previousFocus;
    public static boolean snapCamera;
    public static Character focusSprite;
    public static int[] boundsRect = new int[4];
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int shakeSign;
    public static int returnDelay;
    public static int maxSpeedX;
    public static int maxSpeedY;
    public static int[] bounceOffsets = {2, 1, 1, 0, 1, 0, 0, 1, 0, 0, -1, 0, -1, -1, -1, -2};
    public static int swayIndex;
    public static int swayPhase;
    public static int gameMode;
    public static int modeArg;
    private static int modeTimer;
    public static int fadeAlpha;
    public static int captionId = -1;
    public static boolean fastForward;
    public static boolean skippable;
    public static int noticeId = -1;
    public static int textScrollY;
    public static int scoreValue;
    public static int[] hudValues = new int[4];
    public static Vector actorList = new Vector(10);
    public static Vector activeObjects = new Vector(10);
    public static int fadeCountdown;
    public static Image textLineImage;
    public static short[] textLinePixels;
    public static int hudOverlayTimer;
    public static Entity[] entities;
    public static int entityCursor;
    public static int entityCount;
    public static int[][] backdropBoxes;
    public static int backdropBoxCount;
    public static int[][] activationBoxes;
    public static int activationBoxCount;
    public static long spriteLoadMask;
    public static int[] triggerIds;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static int savedFacing;
    public static byte[] progressRecord = new byte[1600];
    public static boolean savePending;
    public static byte[] levelRecord = new byte[7268];
    public static byte[][][] scripts;
    public static short[] scriptIds;
    public static short[] scriptFrames;
    public static short[] scriptEndFrames;
    public static byte[] scriptStates;
    public static int cameraCommandCount;
    public static int letterboxHeight;
    private static long[] keyDownTime = new long[22];
    private static long[] keyPressInterval = new long[22];
    private static int queuedReleases;
    private static int deferredReleases;
    private static int downKeys = 0;
    private static int lastDownKeys = 0;
    private static int justPressedKeys = 0;
    private static int justReleasedKeys = 0;
    private static int keyIgnoreFrames;
    private static int keyIgnoreMask;
    private static boolean soundEnabled = true;
    private static byte[][] soundData;
    private static Player musicPlayer;
    private static int currentSound = -1;
    private static int queuedSound = -1;
    private static int lastSound = -1;
    private static int soundDelay = 0;
    public static final int[] fontHeights = {12, 24};
    public static int glyphSpacing = -1;
    public static char[] textBuffer = new char[16];
    // This allows up to 200 wrapped lines at two ints each.
    public static int[] lineBreaks = new int[400];
    public static int lineCount;
    public static String currentText;
    public static int textColor;
    // Before any colour escape, "\CR" restores colour 2.
    public static int savedTextColor = 2;
    private static String[] labelBuffer = new String[20];
    public static int[] sineTable;
    public static int[] tangentTable;
    /**
     * These parallel arrays hold up to 120 entries, one slot per index across all five.
     */
    private static int[] particleX = new int[120];
    private static int[] particleY = new int[120];
    private static int[] splashY = new int[120];
    private static int[] splashX = new int[120];
    private static byte[] particleStyle = new byte[120];
    private static int windDrift;
    private static int windTimer;
    private static boolean snowReady = false;
    private static boolean rainReady = false;
    private static int flashFrame;
    private static final int[] directions = {-1, 1};
    public static boolean lightningReady;
    public static int waveAmplitude;
    public static int wavePhase;
    public static boolean wavesGrowing;
    public static short[] screenPixels;
    public static short[] originalPixels;
    public static int ringFrame = -1;
    public static int ringX;
    public static int ringY;
    private static short[][] pathSteps = {{24, 25, -1, 27, 28, 29, -1, 31, -1, 31, 30, 29, -1, 27, 26, -1},
            {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
            {90, 89, 88, 87, 86, 85, 84, 83, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91},
            {50, 54, 58, 62, 66, 70, 66, 62, 62, 54, 50, 46, 42, 38, 34, 30, 26, 22, 18, 22, 26, 30, 34, 38, 42, 46}};
    public static Image[] gradientImages;
    public static String resourceName;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static final int[] promptEntryIds;
    public static final int[] promptKeys;
    public static final int[] promptKeyChars;
    public static final int[][] roomTable;
    public static final int[][] altLayout;
    public static byte[] compressedData;
    public static int dataLength;
    public static long decoderRange;
    public static long decoderCode;
    public static byte[] outputBuffer;
    public static int dataPos;
    private static short[] probabilities;

    static {
        byte[][] layoutRows = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
        promptEntryIds = new int[]{275, 277, 278, 279, 280};
        promptKeys = new int[]{16416, 1028, 2304, 8256};
        promptKeyChars = new int[]{53, 50, 56, 54};
        roomTable = new int[][]{{17}, {17, 19}, {6}, {9, 7}, {6, 20, 65}, {6, 32, 20}, {12, 20}, {12, 47}, {12, 7, 20},
                {12, 7, 35}, {13, 7, 35}, {21, 6, 7}, {13, 12, 21}, {7, 35, 36}, {13, 48, 49}, {11}, {9, 17}, {9, 7},
                {9, 15, 53}, {9, 21, 67}};
        altLayout = new int[][]{{1041, 6}, {1041, 7}, {1041, 8}, {1041, 9}, {1041, 10}};
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        instance = this;
        // The static flag makes Resources.init run only once, even if another canvas is built.
        if (!resourcesLoaded) {
            Resources.init();
            resourcesLoaded = true;
        }
        nameChars = "LOUIS   ".toCharArray();
        clipHeight = 180;
        // With clipHeight 180, this is 208.
        textScrollStart = 28 + clipHeight;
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

    public static int readIntLE(DataInputStream dataInputStream) throws IOException {
        // Four bytes are read low byte first. Bytes 01 00 00 00 give 1.
        int value = (255 & dataInputStream.read()) + ((255 & dataInputStream.read()) << 8) + ((255 & dataInputStream.read()) << 16) + ((255 & dataInputStream.read()) << 24);
        return value;
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int length) {
        byte[] buffer = new byte[length];
        try {
            dataInputStream.readFully(buffer);
        }
        catch (Exception exception) {
            // a failed read leaves the rest of the buffer zeroed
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
        int firstColumn = ((left >> 8) + 10 - GameCanvas.mapOriginX) / 20;
        int firstRow = ((top >> 8) + 10 - GameCanvas.mapOriginY) / 20;
        int lastColumn = ((right >> 8) - 10 - GameCanvas.mapOriginX) / 20;
        int lastRow = ((bottom >> 8) - 10 - GameCanvas.mapOriginY) / 20;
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
        if ((x -= GameCanvas.mapOriginX) < 0 || (y -= GameCanvas.mapOriginY) < 0 || x / 20 >= GameCanvas.mapWidth) return -1;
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
        GameCanvas.altMapActive = !GameCanvas.altMapActive;
        GameCanvas.flags[53] = GameCanvas.altMapActive ? 1 : 0;
        if (GameCanvas.altMapActive) {
            // This is set from mapWidth before the widths are swapped, so the alternate map starts
            // just right of the map being left. With a 40-tile map it starts at x = 800.
            GameCanvas.mapOriginX = GameCanvas.mapWidth * 20;
            GameCanvas.layerFirst[0] = 0;
            GameCanvas.layerLast[0] = 1;
        } else {
            GameCanvas.mapOriginX = 0;
        }
        byte[][] layer = currentLayer;
        GameCanvas.currentLayer = GameCanvas.altMapLayer;
        GameCanvas.altMapLayer = layer;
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
        GameCanvas.layers = GameCanvas.altLayers;
        GameCanvas.altLayers = savedLayers;
        GameCanvas.cameraMinX = GameCanvas.mapOriginX;
        // The view is 320 by 200 pixels. A 40 by 15 map starting at 800 gives cameraMaxX = 800 +
        // 800 - 320 = 1280 and cameraMaxY = 0 + 300 - 200 = 100.
        GameCanvas.cameraMaxX = GameCanvas.cameraMinX + GameCanvas.mapWidth * 20 - 320;
        GameCanvas.cameraMinY = GameCanvas.mapOriginY;
        GameCanvas.cameraMaxY = GameCanvas.cameraMinY + GameCanvas.mapHeight * 20 - 200;
        GameCanvas.snapCamera = true;
        GameCanvas.updateCamera();
        GameCanvas.fullRedraw = true;
        GameCanvas.backdropStale = true;
        // The sizes read here are the ones just swapped in.
        GameCanvas.layerColumns[0] = GameCanvas.mapWidth;
        GameCanvas.layerRows[0] = GameCanvas.mapHeight;
    }

    public static void toggleWorldMode() {
        GameCanvas.worldMode = !GameCanvas.worldMode;
        GameCanvas.flags[9] = (short)(GameCanvas.worldMode ? 1 : 0);
        int variant = GameCanvas.worldMode ? 1 : 0;
        if (GameCanvas.currentLevel == 19) {
            variant = 3;
        } else if (GameCanvas.currentLevel == 26) {
            variant = 2;
            GameCanvas.weather = 2;
        } else if (GameCanvas.currentLevel == 9) {
            GameCanvas.weather = 2;
        } else if (GameCanvas.currentLevel == 2 || GameCanvas.currentLevel == 3) {
            GameCanvas.weather = 1;
        } else if (GameCanvas.currentLevel == 30) {
            variant = 1;
        }
        // layers[0] and layers[1] are used without a null check, so they must be loaded before any
        // toggle. The effect slots and layers[2] may be null.
        GameCanvas.layers[0].variant = variant;
        GameCanvas.layers[1].variant = variant;
        if (GameCanvas.altLayers[0] != null) {
            GameCanvas.altLayers[0].variant = variant;
        }
        if (GameCanvas.altLayers[1] != null) {
            GameCanvas.altLayers[1].variant = variant;
        }
        if (GameCanvas.layers[2] != null) {
            if ((GameCanvas.levelParams & 0x4000) != 0) {
                GameCanvas.layers[2].variant = 2;
            } else {
                GameCanvas.layers[2].variant = GameCanvas.worldMode ? 1 : 0;
            }
        }
        // Entity flags are left untouched while currentLevel is below 4 or equals 10. Type-8 entities
        // otherwise keep state 1 while worldMode is true and state 0 while it is false.
        if (GameCanvas.currentLevel >= 4 && GameCanvas.currentLevel != 10) {
            Entity entity;
            int index;
            if (GameCanvas.worldMode) {
                for (index = 0; index < GameCanvas.entityCount; ++index) {
                    entity = GameCanvas.entities[index];
                    if (entity.sprite != null && entity.sprite.id == 8 && entity.state == 0) {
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
                    if (entity.sprite != null && entity.sprite.id == 8 && entity.state == 1) {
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
        while (row < GameCanvas.activationBoxCount) {
            // Column 4 of every collision row is zeroed on each toggle, whichever way it goes.
            GameCanvas.activationBoxes[row][4] = 0;
            ++row;
        }
        GameCanvas.fullRedraw = true;
        GameCanvas.backdropStale = true;
    }

    // A level is done: its visit is counted and screen 11 moves on to the next stageMap entry.
    public static void nextStage() {
        GameCanvas.progressRecord[1 + GameCanvas.currentLevel]++;
        if (++GameCanvas.stageIndex < GameCanvas.stageMap.length) {
            GameCanvas.currentLevel = GameCanvas.stageMap[GameCanvas.stageIndex];
        }
        GameCanvas.screenId = 11;
    }

    public static boolean isQuestHeld(int page) {
        // A quest page is held when it equals either specialQuestPage or questPage.
        if (GameCanvas.specialQuestPage != page && GameCanvas.questPage != page) {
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


	/**
	 * Any exception ends this frame silently. Fields already changed before the throw keep their
	 * new values.
	 */
	public final void paint(Graphics gc) {
		try {
			updateKeys();
			GameCanvas.graphics = gc;
			// Fetched on every call because gc can differ between paints. The ARGB fills below
			// draw through this wrapper.
			GameCanvas.directGraphics = DirectUtils.getDirectGraphics(GameCanvas.graphics);
			switch (GameCanvas.screenId) {
			case 0:
				loadSplash();
				drawMenu(gc);
				checkCheatCode();
				GameCanvas.creditsFromEnding = false;
				break;
			case 1: {
				// level intro: title fades in, loading bar runs, then fades out
				GameCanvas.captionId = bytesToInt(GameCanvas.progressRecord, 41);
				if (GameCanvas.captionId <= 0) {
					// Fallback text id when the stored int is not positive. currentLevel is 1-based
					// here.
					GameCanvas.captionId = GameCanvas.stageTitleIds[GameCanvas.currentLevel - 1];
				}
				gc.setColor(0);
				gc.fillRect(0, 0, 320, 240);
				int chapterTitleId = -1;
				if (GameCanvas.currentLevel == 15) {
					if (GameCanvas.loadStep == 0) {
						// Built only on the first loading step. For example, flags[14] = 2 gives
						// the text under id 1041 with " 3" appended.
						setString(1041, new StringBuffer().append(getString(1104)).append(" ").append(GameCanvas.flags[14] + 1).toString());
					}
					chapterTitleId = 1115 + GameCanvas.flags[15];
					GameCanvas.captionId = 1041;
				} else if (GameCanvas.progressRecord[1 + GameCanvas.currentLevel] == 0) {
					if (GameCanvas.currentLevel == 1) {
						chapterTitleId = 1378;
					}
					if (GameCanvas.currentLevel == 4) {
						chapterTitleId = 1379;
					}
					if (GameCanvas.currentLevel == 25) {
						chapterTitleId = 1380;
					}
					if (GameCanvas.currentLevel == 8) {
						chapterTitleId = 1382;
					}
					if (GameCanvas.currentLevel == 19) {
						chapterTitleId = 1383;
					}
					if (GameCanvas.currentLevel == 22) {
						chapterTitleId = 1384;
					}
				} else if (GameCanvas.progressRecord[1 + GameCanvas.currentLevel] == 1 && GameCanvas.currentLevel == 1) {
					chapterTitleId = 1381;
				}
				if (chapterTitleId >= 0) {
					if (GameCanvas.currentLevel != 15) {
						// Chapter number is the id's offset from 1378, so 1380 shows 2. Level 15
						// uses ids from 1115 and skips this heading.
						drawText(gc, new StringBuffer().append(getString(1417)).append(" ").append(chapterTitleId - 1378).toString(),
								160, 80 - fontHeights[1], 17, 1, 0);
					}
					drawWrapped(GameCanvas.graphics, getString(chapterTitleId), 160, 80, 17, 1, 0, 320, 0, 255);
				}
				drawWrapped(GameCanvas.graphics, getString(GameCanvas.captionId), 160, 138, 17, 0, 0, 320, 0, 255);
				if (GameCanvas.loadStep < 100 && GameCanvas.fadeAlpha < 255) {
					// Subtraction binds before the shift, so this is (255 - fadeAlpha) << 24:
					// black with falling alpha. Starting from 0, fadeAlpha takes 7 frames to reach
					// 255 (280 clamped).
					GameCanvas.directGraphics.setARGBColor(255 - GameCanvas.fadeAlpha << 24);
					gc.fillRect(0, 0, 320, 240);
					GameCanvas.fadeAlpha += 40;
					if (GameCanvas.fadeAlpha > 255) {
						GameCanvas.fadeAlpha = 255;
					}
					// Loading starts only once the fade-in is complete. Once loadStep reaches 100,
					// the fade-in is skipped.
					break;
				}
				gc.setColor(-1);
				drawText(gc, getString(1047), 160, 180, 17, 0, 0);
				gc.drawLine(0, 190, 320, 190);
				gc.setColor(-16776961);
				// Bar width scales with progress: loadStep 50 draws to x = 160.
				gc.drawLine(0, 190, 320 * GameCanvas.loadStep / 100, 190);
				if (GameCanvas.loadStep < 100) {
					// One step per frame, so the bar is repainted between steps.
					runLoadStep();
					break;
				}
				if (GameCanvas.captionId >= 0 && GameCanvas.fadeAlpha > 0) {
					GameCanvas.fadeAlpha -= 40;
					if (GameCanvas.fadeAlpha < 0) {
						// The screen switches on the frame that fadeAlpha goes below 0. That frame
						// still draws a fully opaque cover.
						GameCanvas.fadeAlpha = 0;
						GameCanvas.captionId = -1;
						GameCanvas.screenId = 2;
						GameCanvas.loadStep = 0;
					}
					GameCanvas.directGraphics.setARGBColor(255 - GameCanvas.fadeAlpha << 24);
					gc.fillRect(0, 0, 320, 240);
					break;
				}
				GameCanvas.screenId = 2;
				GameCanvas.loadStep = 0;
				break;
			}
			case 3:
				drawInGameMenu(gc);
				break;
			case 23:
				drawPageSelector(gc);
				break;
			case 25:
				gc.setClip(0, 0, 320, 240);
				// -553648128 is 0xDF000000, which dims the background with black at alpha 223.
				GameCanvas.directGraphics.setARGBColor(-553648128);
				gc.drawImage(GameCanvas.splashImage, 0, 0, 0);
				gc.fillRect(0, 0, 320, 240);
				setLayoutValue(53, 1, 1, 1386);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + GameCanvas.menuCount, 3));
				drawCommands(gc, layoutId(53));
				drawFooterLabels(gc, 1077, 1058);
				if (isPressed(3332)) {
					// Pre-increment, then mod 2, so the two options alternate 0 and 1.
					GameCanvas.menuCount = ++GameCanvas.menuCount % 2;
					break;
				} else if (isPressed(49184))
					if (GameCanvas.menuCount == 0) {
						GameCanvas.screenId = 16;
					} else
						GameCanvas.screenId = 0;
				break;
			case 27:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				drawWrapped(gc, getString(1439), 160, 120, 17, 0, 0, 280, 0, 10);
				drawFooterLabels(gc, 1097, 1058);
				if (isPressed(49184)) {
					if (MenuScreen.hasSave) {
						GameCanvas.screenId = 18;
						GameCanvas.progressRecord[0] = 1;
						writeRecords();
						MenuScreen.showMessage(getString(1047));
					} else {
						GameCanvas.splashImage = null;
						GameCanvas.screenId = 0;
						GameCanvas.subScreen = 0;
						GameCanvas.menuCount = 0;
					}
					GameCanvas.menuTop = 0;
				}
				break;
			case 19:
				// name entry: character grid of 6 rows, the last row holds the edit keys
				gc.setColor(0);
				gc.fillRect(0, 0, 320, 240);
				drawSnow(gc, -1);
				drawCommands(gc, layoutId(54));
				// The alphabet has 54 characters: rows 0 to 4 hold 10 cells each, and row 5 holds
				// only the four edit symbols at indices 50 to 53, so on row 5 menuTop must
				// stay within 0..3.
				int n1;
				if (GameCanvas.playerName == null)
					GameCanvas.playerName = new String(GameCanvas.nameChars);
				drawText(gc, GameCanvas.playerName, 128, 88, 20, 0, 6);
				drawText(gc, GameCanvas.playerName, 127, 87, 20, 0, 2);
				if (GameCanvas.inputChars == null)
					GameCanvas.inputChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ    0123456789.,-+!*?:  \u2190\u2192\u2640\u2642".toCharArray();
				for (n1 = 0; n1 < 6; n1++)
					drawCharRow(GameCanvas.inputChars, n1, 64, 121 + n1 * 13, 20, true);
				// Text cursor x is 131 plus the width of the first menuCount characters.
				setLayoutValue(55, 0, 4, 131 + measureRange(GameCanvas.playerName, 0, GameCanvas.menuCount, 0));
				setLayoutValue(55, 1, 4, 60 + 20 * GameCanvas.menuTop);
				if (GameCanvas.menuScroll == 5) {
					// Row 5 cells are spread wider: columns 0 to 3 land at x 120, 140, 220 and
					// 240.
					addLayoutValue(55, 1, 4, 60 * (GameCanvas.menuTop / 2 + 1));
				} else if (GameCanvas.menuTop > 4) {
					// Columns 5 to 9 shift 12 pixels right.
					addLayoutValue(55, 1, 4, 12);
				}
				// Highlight sits 2 pixels below the row text drawn at 121 + 13 * row.
				setLayoutValue(55, 1, 5, 123 + 13 * GameCanvas.menuScroll);
				drawCommands(gc, layoutId(55));
				drawFooterLabels(gc, 1018, 1061);
				if (isPressed(1028)) {
					if (GameCanvas.menuScroll == 5)
						GameCanvas.menuTop = GameCanvas.menuTop / 2 * 5 + (GameCanvas.menuTop % 2 + 3);
					GameCanvas.menuScroll = (GameCanvas.menuScroll - 1 + 6) % 6;
					if (GameCanvas.menuScroll == 5) {
						// Entering row 5 maps the column back: 3→0, 4→1, 9→3, and columns 0 to 2
						// and 5 to 7 land on 0 or 2.
						GameCanvas.menuTop = GameCanvas.menuTop / 5 * 2 + (GameCanvas.menuTop % 5 > 3 ? 1 : 0);
					}
				} else if (isPressed(2304)) {
					if (GameCanvas.menuScroll == 5)
						GameCanvas.menuTop = GameCanvas.menuTop / 2 * 5 + (GameCanvas.menuTop % 2 + 3);
					GameCanvas.menuScroll = (GameCanvas.menuScroll + 1) % 6;
					if (GameCanvas.menuScroll == 5) {
						GameCanvas.menuTop = GameCanvas.menuTop / 5 * 2 + (GameCanvas.menuTop % 5 > 3 ? 1 : 0);
					}
				} else if (isPressed(4112)) {
					// Adding the row width before the modulo keeps the wrap from going negative.
					GameCanvas.menuTop = GameCanvas.menuScroll != 5 ? (GameCanvas.menuTop - 1 + 10) % 10 : (GameCanvas.menuTop - 1 + 4) % 4;
				} else if (isPressed(8256)) {
					GameCanvas.menuTop = GameCanvas.menuScroll != 5 ? (GameCanvas.menuTop + 1) % 10 : (GameCanvas.menuTop + 1) % 4;
				} else {
					char ch;
					if (isPressed(16416)) {
						ch = "ABCDEFGHIJKLMNOPQRSTUVWXYZ    0123456789.,-+!*?:  \u2190\u2192\u2640\u2642".charAt(GameCanvas.menuScroll * 10 + GameCanvas.menuTop);
						if (ch == '\u2190') {
							if (--GameCanvas.menuCount < 0) {
								GameCanvas.menuCount = 0;
							}
						} else if (ch == '\u2192') {
							// Name is 8 characters long, so the edit position is clamped to 0..7.
							if (++GameCanvas.menuCount == 8)
								GameCanvas.menuCount = 7;
						} else if (ch == '\u2640') {
							GameCanvas.nameChars[GameCanvas.menuCount] = ' ';
							// Deletes at the cursor by shifting the tail left and blanking slot 7.
							// At position 7 the copy length is 0.
							System.arraycopy(GameCanvas.nameChars, GameCanvas.menuCount + 1, GameCanvas.nameChars, GameCanvas.menuCount, 8 - GameCanvas.menuCount - 1);
							GameCanvas.nameChars[7] = ' ';
							GameCanvas.playerName = new String(GameCanvas.nameChars);
						} else if (ch == '\u2642') {
							// Confirm symbol: resets the grid, then returns to the menu if
							// cheatEnabled, otherwise starts the first level in stageMap.
							GameCanvas.menuCount = 0;
							GameCanvas.menuTop = 0;
							GameCanvas.menuScroll = 0;
							GameCanvas.menuHeight = 0;
							clearGameVars();
							if (cheatEnabled) {
								GameCanvas.screenId = 0;
								GameCanvas.subScreen = 2;
							} else {
								releaseSplash();
								GameCanvas.stageIndex = 0;
								GameCanvas.currentLevel = stageMap[GameCanvas.stageIndex];
								GameCanvas.screenId = 1;
								playSound(2);
							}
						} else {
							GameCanvas.nameChars[GameCanvas.menuCount++] = ch;
							GameCanvas.playerName = new String(GameCanvas.nameChars);
							// When full, the position stays at 7, so further letters overwrite the
							// last one.
							if (GameCanvas.menuCount == 8)
								GameCanvas.menuCount = 7;
						}
					} else if (isPressed(32768)) {
						ch = "ABCDEFGHIJKLMNOPQRSTUVWXYZ    0123456789.,-+!*?:  \u2190\u2192\u2640\u2642".charAt(GameCanvas.menuScroll * 10 + GameCanvas.menuTop);
						if (ch == '\u2642') {
							GameCanvas.menuCount = 0;
							GameCanvas.menuTop = 0;
							GameCanvas.menuScroll = 0;
							GameCanvas.menuHeight = 0;
							clearGameVars();
							if (cheatEnabled) {
								GameCanvas.screenId = 0;
								GameCanvas.subScreen = 2;
							} else {
								releaseSplash();
								GameCanvas.stageIndex = 0;
								GameCanvas.currentLevel = stageMap[GameCanvas.stageIndex];
								GameCanvas.screenId = 1;
								playSound(2);
							}
						} else {
							// Any other cell jumps the cursor to the confirm symbol (row 5, column
							// 3).
							GameCanvas.menuTop = 3;
							GameCanvas.menuScroll = 5;
						}
					} else if (isPressed(65536)) {
						GameCanvas.screenId = 0;
						GameCanvas.menuCount = 0;
						GameCanvas.menuTop = 0;
						GameCanvas.menuScroll = 0;
						GameCanvas.menuHeight = 0;
					}
				}
				break;
			case 2:
				System.currentTimeMillis();
				if (GameCanvas.skippable && GameCanvas.cameraMode == 1 && isPressed(1)) {
					GameCanvas.fastForward = true;
					// Runs updates without rendering until cameraMode changes or the screen leaves
					// 2. Nothing is painted during the loop.
					while(GameCanvas.cameraMode == 1 && GameCanvas.screenId == 2) {
						updateState();
						GameCanvas.valueStackSize = 0;
					}
					GameCanvas.fastForward = false;
				} else if (GameCanvas.gameMode != 11) {
					if (isPressed(2162688)) {
						openScreen(0);
						if (currentSound >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
							// The playing sound id is kept in lastSound before it is stopped.
							lastSound = currentSound;
							stopSound();
						}
						GameCanvas.menuTop = 0;
						if (soundEnabled) {
							// Slot length - 3 of the pause menu shows the sound state label.
							GameCanvas.menuItems[GameCanvas.menuItems.length - 3] = 1008;
						} else {
							GameCanvas.menuItems[GameCanvas.menuItems.length - 3] = 1009;
						}
					} else if (isPressed(32768) && GameCanvas.currentLevel != 31 && GameCanvas.stageIndex != 0) {
						// flags[215..219] are copied into the 5 counters before screen 13 opens.
						System.arraycopy(GameCanvas.flags, 215, GameCanvas.equipmentSnapshot, 0, GameCanvas.equipmentSnapshot.length);
						openScreen(13);
					}
				}
				updateState();
				// updateState may switch screens. In that case the frame is not rendered.
				if (GameCanvas.screenId != 2)
					break;
				System.currentTimeMillis();
				renderFrame();
				System.currentTimeMillis();
				break;
			case 5:
				gc.setClip(0, 0, 320, 240);
				gc.fillRect(0, 0, 320, 240);
				if (GameCanvas.logoImage == null)
					GameCanvas.logoImage = Image.createImage("/logo.png");
				if (GameCanvas.logoImage != null)
					gc.drawImage(GameCanvas.logoImage, 160, 120, 3);
				if (++GameCanvas.frameTick > 20) {
					GameCanvas.screenId = 7;
					// Counter 31 is also the value for which the in-game key at 32768 is ignored.
					GameCanvas.currentLevel = 31;
					GameCanvas.frameTick = 0;
					GameCanvas.logoImage = null;
				}
				break;
			case 8:
				loadSplash();
				gc.drawImage(GameCanvas.splashImage, 0, 0, 0);
				// Blinks: shown on 3 of every 8 frames (remainders 5 to 7).
				if (++GameCanvas.frameTick % 8 > 4)
					drawText(gc, getString(1066), 160, 208, 17, 0, 0);
				if (anyPressed()) {
					GameCanvas.screenId = 0;
					GameCanvas.subScreen = 0;
					// Screen 17 sets this to -1 before readRecords, so it stays negative unless
					// the records replaced it.
					if (GameCanvas.levelRecord[1] >= 0) {
						GameCanvas.menuTop = 1;
					} else
						GameCanvas.menuTop = 0;
				}
				break;
			case 4:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				gc.setColor(-1);
				drawText(gc, getString(1047), 160, 180, 17, 0, 0);
				gc.drawLine(0, 190, 320, 190);
				gc.setColor(-16776961);
				gc.drawLine(0, 190, 320 * GameCanvas.loadStep / 100, 190);
				if (GameCanvas.loadStep < 100) {
					runLoadStep();
				} else {
					GameCanvas.loadStep = 0;
					GameCanvas.screenId = 2;
					// Forty frames of delay before play resumes.
					GameCanvas.letterboxHeight = 40;
				}
				break;
			case 17:
				try {
					GameCanvas.levelRecord[1] = -1;
					readRecords();
					sprites[58] = new Sprite(58);
					fonts[0] = sprites[58];
					Sprite font0Sprite = GameCanvas.fonts[0];
					// The stream holds three sprites in fixed order (font 0, font 1, sprite 16),
					// each preceded by an int passed to load. Reordering breaks every load after
					// it.
					GameCanvas.dataStream = new DataInputStream(openCompressedResource("/fonts"));
					font0Sprite.load(GameCanvas.dataStream, GameCanvas.dataStream.readInt());
					fonts[1] = new Sprite(59);
					Sprite font1Sprite = fonts[1];
					font1Sprite.load(GameCanvas.dataStream, GameCanvas.dataStream.readInt());
					sprites[16] = new Sprite(16);
					Sprite sprites16Sprite = GameCanvas.sprites[16];
					sprites16Sprite.load(GameCanvas.dataStream, GameCanvas.dataStream.readInt());
					GameCanvas.dataStream.close();
					GameCanvas.dataStream = null;
					// Both fonts are also reachable as sprites 58 and 59.
					sprites[59] = fonts[1];
					while (GameCanvas.loadStep < 100) {
						loadConfig();
					}
					GameCanvas.loadStep = 0;
				} catch (Exception ex) {
					;
				}
				// Reached even after an exception, so the logo screen always follows.
				GameCanvas.screenId = 5;
				break;
			case 14: {
				// intro text revealed line by line with a fading cover
				gc.setColor(-1);
				gc.fillRect(0, 0, 320, 240);
				// drawWrapped gets menuTop + 1 as its last argument. A false result is taken
				// here to mean the last line is shown.
				boolean lastLineShown = !drawWrapped(gc, getString(0), 160, 80, 17, 0, 2, 280, 0, GameCanvas.menuTop + 1);
				// Each new line's cover fades in 5 frames: 255, 192, 129, 66, 3, then below 0.
				GameCanvas.fadeAlpha -= 63;
				if (isPressed(16416)) {
					GameCanvas.fadeAlpha = 0;
					// Confirm removes the cover at once and adds 12 hold ticks, which passes the
					// 10-tick wait in one press.
					GameCanvas.modeTimer += 12;
				}
				if (GameCanvas.fadeAlpha <= 0) {
					if (++GameCanvas.modeTimer > 10) {
						if (lastLineShown) {
							// After the last line the text holds until tick 36, then blanks to
							// white until tick 60.
							if (GameCanvas.modeTimer > 36) {
								gc.setColor(-1);
								gc.fillRect(0, 0, 320, 240);
								if (GameCanvas.modeTimer > 60) {
									GameCanvas.fadeAlpha = 255;
									GameCanvas.modeTimer = 0;
									if (GameCanvas.stageIndex == 0) {
										loadSplash();
										GameCanvas.screenId = 15;
										GameCanvas.hudValues[0] = 196;
										GameCanvas.hudValues[1] = 198;
										GameCanvas.hudValues[2] = 199;
										GameCanvas.hudValues[3] = 200;
										for (int n = 0; n < 4; n++) {
											Character actor = (Character) findEntry(GameCanvas.hudValues[n]);
											// The four actors listed in hudValues get flag 0x800
											// and a fixed action before screen 15.
											actor.flags |= 0x800;
											actor.action = actor.actions[8];
											actor.setState(175);
										}
										break;
									}
									GameCanvas.screenId = 2;
								}
							}
							break;
						}
						GameCanvas.modeTimer = 0;
						GameCanvas.fadeAlpha = 255;
						GameCanvas.menuTop++;
					}
					break;
				}
				int lineHeight = fontHeights[0];
				// White cover over the newest line row, with alpha taken from fadeAlpha.
				GameCanvas.directGraphics.setARGBColor(GameCanvas.fadeAlpha << 24 | 0xFFFFFF);
				GameCanvas.graphics.fillRect(0, 80 + GameCanvas.menuTop * lineHeight, 320, lineHeight);
				break;
			}
			case 22:
				loadSplash();
				gc.setColor(0);
				gc.setClip(0, 0, 320, 240);
				gc.fillRect(0, 0, 320, 240);
				// The back buffer is cleared only on the first frame of this screen.
				if (GameCanvas.frameTick == 0) {
					GameCanvas.bufferGraphics[0].setColor(0);
					GameCanvas.bufferGraphics[0].setClip(0, 0, 320, 240);
					GameCanvas.bufferGraphics[0].fillRect(0, 0, 320, 240);
				}
				++GameCanvas.frameTick;
				gc.setClip(0, 28, 320, GameCanvas.clipHeight);
				// Scroll offset is textScrollY / 1000, which drops by 25 × lastFrameTime
				// each frame.
				boolean ended = drawTextScroll(GameCanvas.graphics, getString(1389), GameCanvas.textScrollY / 1000, 300, 0, 28, GameCanvas.clipHeight);
				GameCanvas.textScrollY = (int) (GameCanvas.textScrollY - 25L * GameCanvas.lastFrameTime);
				gc.setClip(0, 0, 320, 240);
				if (GameCanvas.creditsFromEnding) {
					drawFooterLabels(gc, 1058, 1440);
					if (isPressed(65536) || ended) {
						GameCanvas.creditsFromEnding = false;
						GameCanvas.screenId = MenuScreen.hasSave ? 27 : 0;
						GameCanvas.subScreen = 0;
						GameCanvas.splashImage = null;
						GameCanvas.menuCount = 0;
					}
				} else {
					drawFooterLabels(gc, 1058, 1061);
					if (isPressed(65536)) {
						GameCanvas.splashImage = null;
						GameCanvas.screenId = 0;
						GameCanvas.menuCount = 0;
					}
					if (ended) {
						// Not paused: the scroll restarts from textScrollStart when it ends.
						GameCanvas.textScrollY = textScrollStart * 1000;
					}
				}
				break;
			case 10:
				gc.setColor(0);
				gc.fillRect(0, 0, 320, 240);
				sprites[16].draw(gc, 86, 0, 160, 140, 0, 0, 0);
				sprites[11].draw(gc, 57, 0, 160, 150, 0, 0, 0);
				// The player's frame set is made current before sprite 0 is drawn, so it shows the player.
				Sprite.currentTiles = GameCanvas.player.frames;
				sprites[0].draw(gc, 187, 0, 160, 160, 0, 0, 0);
				drawText(gc, getString(1391), 160, 60, 17, 1, 0);
				drawFooterLabels(gc, 1002, 1001);
				if (isPressed(49184)) {
					GameCanvas.screenId = 9;
				} else if (isPressed(65536)) {
					unloadLevel();
					loadSplash();
					playSound(18);
					GameCanvas.screenId = 0;
					GameCanvas.subScreen = 0;
					GameCanvas.menuTop = 1;
				}
				break;
			case 11:
				unloadLevel();
				// Past the last entry of stageMap, the game returns to the menu. Otherwise the
				// next level intro starts.
				if (GameCanvas.stageIndex >= GameCanvas.stageMap.length) {
					loadSplash();
					playSound(18);
					GameCanvas.screenId = 0;
					GameCanvas.subScreen = 0;
					GameCanvas.menuTop = 0;
				} else {
					GameCanvas.screenId = 1;
				}
				break;
			case 18:
				int action = 0;
				// First matching key wins, so this order sets priority.
				if (isPressed(1028))
					action = 21;
				else if (isPressed(2304))
					action = 32;
				else if (isPressed(4112))
					action = 23;
				else if (isPressed(8256))
					action = 24;
				else if (isPressed(65536)) {
					action = 26;
					GameCanvas.splashImage = null;
				} else if (isPressed(49184))
					action = 25;
				else if (isPressed(524288))
					action = 11;
				else if (isPressed(1023))
					action = 1 + firstPressedBit();
				if (MenuScreen.handleAction(action)) {
					GameCanvas.screenId = 0;
					GameCanvas.subScreen = 0;
				} else
					MenuScreen.render(gc);
				break;
			case 15:
				GameCanvas.modeTimer++;
				gc.setColor(-1);
				gc.fillRect(0, 0, 320, 240);
				gc.drawImage(GameCanvas.splashImage, 0, 0, 0);
				// After 3 seconds the prologue leads on to the next stageMap entry, as its skip
				// does (action 5).
				if (GameCanvas.modeTimer > 36) {
					nextStage();
				}
				break;
			case 16:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				gc.setColor(-1);
				gc.drawString(getString(1351), 160, 160, 17);
				GameCanvas.quitRequested = true;
				break;
			case 7:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				setLayoutValue(53, 1, 1, 1010);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + GameCanvas.menuCount, 3));
				drawCommands(gc, layoutId(53));
				drawFooterLabels(gc, 1077, 1058);
				if (isPressed(3332)) {
					GameCanvas.menuCount = ++GameCanvas.menuCount % 2;
				} else if (isPressed(49184)) {
					soundEnabled = (GameCanvas.menuCount == 0);
					titleMenuItems[3] = (soundEnabled ? 1008 : 1009);
					GameCanvas.screenId = 4;
				} else if (GameCanvas.loadStep < 100)
					runLoadStep();
				break;
			case 24:
				gc.setClip(0, 0, 320, 240);
				GameCanvas.directGraphics.setARGBColor(-553648128);
				gc.drawImage(GameCanvas.splashImage, 0, 0, 0);
				gc.fillRect(0, 0, 320, 240);
				setLayoutValue(53, 1, 1, 1385);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + GameCanvas.menuCount, 3));
				drawCommands(gc, layoutId(53));
				drawFooterLabels(gc, 1077, 1058);
				if (isPressed(3332)) {
					GameCanvas.menuCount = ++GameCanvas.menuCount % 2;
				} else if (isPressed(49184)) {
					if (GameCanvas.menuCount == 0) {
						resetMenuState();
					} else {
						GameCanvas.screenId = 0;
					}
				}
				break;
			case 9:
				GameCanvas.captionId = -1;
				loadGame();
				GameCanvas.letterboxHeight = 40;
				GameCanvas.screenId = 2;
				clearKeys();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
		}
	}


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
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(255);
            graphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void resetMenuState() {
        menuCount = 0;
        menuTop = 3;
        menuScroll = 5;
        menuHeight = 0;
        screenId = 19;
    }

    private static void drawPageSelector(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRect(0, 0, 320, 240);
        // Page text ids run from 61 to 64, one for each of the four pages.
        drawCommands(graphics, layoutId(61 + menuCount));
        drawText(graphics, new StringBuffer().append(menuCount + 1).append(" / ").append(4).toString(), 160, 206, 17, 1, 0);
        graphics.setClip(0, 0, 320, 240);
        drawFooterLabels(graphics, 1058, 1061);
        if (isPressed(4112)) {
            // Adding 4 before the modulo keeps the result non-negative, because Java's % keeps the
            // sign of the dividend; page 0 stepping back gives (0 - 1 + 4) % 4 = 3.
            menuCount = (menuCount - 1 + 4) % 4;
        } else if (isPressed(8256)) {
            menuCount = (menuCount + 1) % 4;
        } else if (isPressed(65536)) {
            // Back from screen 23 returns to screen 0. From elsewhere, it returns the menu to its
            // main list.
            if (screenId == 23) {
                screenId = 0;
                menuCount = 0;
            } else {
                subScreen = 0;
                menuCount = 0;
            }
        }
    }

    private static void drawMenu(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 320, 240);
        graphics.drawImage(splashImage, 0, 0, 0);
        int itemCount = 0;
        switch (subScreen) {
            case 0: {
                setLayoutValue(0, 2, 1, titleMenuItems[menuTop]);
                String label = getString(titleMenuItems[menuTop]);
                // Labels wider than 52 px move the command row left by the excess half-width. For
                // example, a 70 px label gives halfWidth 35, shift 9 and x 151.
                int halfWidth = measureRange(label, 0, label.length(), 0) / 2;
                int shift = 0;
                if (halfWidth > 26) {
                    shift = halfWidth - 26;
                }
                if (titleMenuItems[menuTop] == 1099) {
                    if (progressRecord[0] == 0) {
                        sprites[16].draw(graphics, 85, ++frameTick % sprites[16].getFrameCount(85), 160, 212, 0, 0, 0);
                    }
                    setLayoutValue(0, 2, 6, 3);
                } else {
                    setLayoutValue(0, 2, 6, 0);
                }
                setLayoutValue(0, 1, 4, 160 - shift);
                drawCommandsAt(graphics, layoutId(0), 0, 208);
                drawFooterLabels(graphics, 1077, 1058);
                if (isPressed(49184)) {
                    if (titleMenuItems[menuTop] == 1098 || titleMenuItems[menuTop] == 1097) {
                        // Continue (1097) needs a stored position, shown by levelRecord[1] >= 0.
                        // Otherwise 1098 asks for confirmation on screen 24 when a position
                        // exists, or starts fresh through resetMenuState.
                        if (titleMenuItems[menuTop] == 1097 && levelRecord[1] >= 0) {
                            releaseSplash();
                            currentLevel = levelRecord[1];
                            stageIndex = levelRecord[0];
                            screenId = 1;
                        } else if (levelRecord[1] >= 0) {
                            screenId = 24;
                            menuCount = 1;
                        } else {
                            resetMenuState();
                        }
                    } else if (titleMenuItems[menuTop] == 1003) {
                        screenId = 25;
                        menuCount = 1;
                    } else if (titleMenuItems[menuTop] == 1009) {
                        soundEnabled = true;
                        // The sound entry is toggled in place by swapping its id between 1008 and
                        // 1009. The else-if chain keeps one press from flipping it back.
                        titleMenuItems[menuTop] = 1008;
                        playSound(18);
                    } else if (titleMenuItems[menuTop] == 1008) {
                        soundEnabled = false;
                        titleMenuItems[menuTop] = 1009;
                        stopSound();
                    } else if (titleMenuItems[menuTop] == 1099) {
                        stopSound();
                        screenId = 18;
                        progressRecord[0] = 1;
                        writeRecords();
                        MenuScreen.showMessage(getString(1047));
                    } else if (titleMenuItems[menuTop] == 1101) {
                        screenId = 22;
                        frameTick = 0;
                        textScrollY = textScrollStart * 1000;
                    } else if (titleMenuItems[menuTop] == 1275) {
                        screenId = 23;
                        menuCount = 0;
                    }
                    playSound(2);
                }
                itemCount = titleMenuItems.length;
                break;
            }
            case 2: {
                for (int index = 0; index < stageMap.length; index++) {
                    // stageMap values are 1-based indexes into stageTitleIds. Rows are
                    // bottom-aligned, so the last one sits at y 230 and each earlier one 10 px
                    // higher.
                    drawText(graphics, getString(stageTitleIds[stageMap[index] - 1]), 160, 240 + (index - stageMap.length) * 10, 17, 0, index == menuTop ? 1 : 0);
                }
                if (isPressed(49184)) {
                    releaseSplash();
                    stageIndex = menuTop;
                    // Choosing a level directly clears the stored continue position, so 1097 is
                    // skipped in the main list afterwards.
                    levelRecord[1] = -1;
                    currentLevel = stageMap[stageIndex];
                    screenId = 1;
                    playSound(2);
                }
                itemCount = stageMap.length;
                break;
            }
        }
        if (isPressed(5140)) {
            menuTop--;
            if (menuTop < 0) {
                menuTop = itemCount - 1;
            }
            // With no save found, the 1099 entry is stepped over. With no stored position, 1097 is
            // stepped over as well, so the cursor never rests on an unusable entry.
            if (subScreen == 0 && titleMenuItems[menuTop] == 1099 && !MenuScreen.hasSave) {
                menuTop--;
            }
            if (0 == subScreen && titleMenuItems[menuTop] == 1097 && levelRecord[1] < 0) {
                menuTop--;
            }
            playSound(1);
        } else if (isPressed(10560)) {
            // The pre-increment followed by the modulo wraps the last item back to 0.
            menuTop = ++menuTop % itemCount;
            if (0 == subScreen && titleMenuItems[menuTop] == 1097 && levelRecord[1] < 0) {
                menuTop++;
            }
            if (subScreen == 0 && titleMenuItems[menuTop] == 1099 && !MenuScreen.hasSave) {
                menuTop++;
            }
            playSound(1);
        } else if (isPressed(65536) && subScreen != 0) {
            menuTop = 0;
            subScreen = 0;
        }
    }

    private static void applyEquipmentStats() {
        for (int group = 0; group < equipmentTables.length; group++) {
            int row;
            // The row is the flag value offset by the first key of the group's table. A negative
            // result means the value is below the table, and the stats are left as they are.
            if ((row = flags[215 + group] - equipmentTables[group][0][0]) >= 0) {
                byte valueA = (byte) equipmentTables[group][row][1];
                byte valueB = (byte) equipmentTables[group][row][2];
                if (group == 0) {
                    player.stats[0] = valueA;
                    player.stats[1] = valueB;
                } else if (group == 1) {
                    player.stats[2] = valueA;
                    player.stats[3] = valueB;
                    // Group 1 also fills stats 4, 5, 10 and 11 from columns 14 to 17 of the same
                    // row.
                    player.stats[4] = (byte) equipmentTables[group][row][14];
                    player.stats[5] = (byte) equipmentTables[group][row][15];
                    player.stats[10] = (byte) equipmentTables[group][row][16];
                    player.stats[11] = (byte) equipmentTables[group][row][17];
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
            // When currentLevel is 15, screen 12 is refused. In that same state, screen 0 uses the menu
            // without entry 1002.
            if (currentLevel == 15) {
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
            menuTop = Hero.selectedSlot - 230;
        } else {
            menuTop = 0;
        }
        screenId = 3;
        subScreen = screen;
        menuScroll = 0;
        menuHeight = 0;
        screenFrames = 0L;
        if (screen == 20) {
            // Opening screen 20 sets bit 8 of the player's flags.
            player.flags |= 8;
        }
        if (screen == 0) {
            if (currentLevel == 15) {
                menuItems = gameMenuItemsNoLoad;
            } else {
                menuItems = gameMenuItems;
            }
        }
    }


	/** Draws the current menu screen and handles its input. */
	private static void drawInGameMenu(Graphics graphics)
	{
		updateFlags();
		// This counts paint calls. The "screenFrames > 4" and "> 8" checks below wait on it before
		// accepting a key.
		screenFrames += 1L;
		// Frame 8 draws nothing. Frames 15, 19 and 22 draw layout 48 first and dim over it
		// themselves, so they are excluded here.
		if (8 != subScreen && 15 != subScreen && 19 != subScreen && 22 != subScreen)
		{
			// dim the scene behind the menu
			graphics.setClip(0, 0, 320, 240);
			// Frame 20 uses its own dim colour. Outside mode 6 it leaves the top 40 rows undimmed.
			if (20 == subScreen)
			{
				directGraphics.setARGBColor(-553648128);
				if (gameMode != 6)
				{
					graphics.setClip(0, 40, 320, 200);
				}
			}
			else
			{
				directGraphics.setARGBColor(-1627389952);
			}
			graphics.fillRect(0, 0, 320, 240);
		}
		switch (subScreen)
		{
			case 1:
			case 2:
			case 21:
			{
				boolean selling = getLayoutValue(33, 0, 5) == 1;
				// In sell mode the cursor must rest on an owned item. If slots 230 to 237 are all
				// empty, the shop closes. Otherwise the cursor steps back until it reaches an item
				// with a count above zero.
				if (selling && GameCanvas.flags[menuTop + 230] <= 0)
				{
					boolean anyOwned = false;
					for (int slot = 230; slot <= 237; slot++)
					{
						if (GameCanvas.flags[slot] > 0)
						{
							anyOwned = true;
							break;
						}
					}
					if (!anyOwned)
					{
						screenId = 2;
						subScreen = 0;
						return;
					}
					// This loop ends because the scan above found at least one owned slot.
					do
					{
						if (--menuTop < 0)
						{
							menuTop = itemTable.length - 1;
						}
					}
					while (GameCanvas.flags[menuTop + 230] <= 0);
				}
				// When soundEnabled is set, the price is 80% of the table price, truncated. For
				// example, 125 * 8 / 10 = 100. Selling then pays a fifth of that: 100 / 5 = 20.
				int price = itemTable[menuTop][2] * (worldMode ? 8 : 10) / 10;
				if (selling)
				{
					price /= 5;
				}
				valueStack[valueStackSize++] = itemTable[menuTop][7];
				valueStack[valueStackSize++] = itemTable[menuTop][0];
				valueStack[valueStackSize++] = itemTable[menuTop][6];
				valueStack[valueStackSize++] = GameCanvas.flags[menuTop + 230];
				setTextSlot(0, new StringBuffer().append("").append(price).append(" ").append(getString(1442)).toString());
				drawCommands(graphics, layoutId(3));
				if (subScreen == 21)
				{
					if (anyPressed())
					{
						subScreen = 1;
					}
					drawCommands(graphics, layoutId(57));
				}
				else if (subScreen == 2)
				{
					setTextSlot(1, new StringBuffer().append("").append(price).append(" ").append(getString(1442)).append(", ")
							.append(getString(1035)).toString());
					drawCommands(graphics, layoutId(4));
					// The cursor x position is scaled from a 220-wide layout to 320. Option 0
					// gives 20 * 320 / 220 = 29, and option 1 gives 90 * 320 / 220 = 130.
					setLayoutValue(4, 5, 4, (20 + menuScroll * 70) * 320 / 220);
					if (isPressed(4112))
					{
						if (--menuScroll < 0)
						{
							menuScroll = 1;
						}
						playSound(1);
					}
					else if (isPressed(8256))
					{
						if (++menuScroll > 1)
						{
							menuScroll = 0;
						}
						playSound(1);
					}
					else if (isPressed(49184))
					{
						if (menuScroll == 0)
						{
							if (selling)
							{
								// itemCounts is reduced along with the count so the item list stays
								// in step with what is held.
								itemCounts[menuTop]--;
								GameCanvas.flags[menuTop + 230]--;
								// Money is flags[210], which is compared against price below.
								// The sign of the amount passed decides the direction: plus price
								// when selling, minus price when buying.
								player.handleEvent(null, 23, 210, 0, price);
							}
							else
							{
								GameCanvas.flags[menuTop + 230]++;
								player.handleEvent(null, 23, 210, 0, -price);
								// The first purchase becomes the selected item if none is selected
								// yet.
								if (Hero.selectedSlot < 0)
								{
									Hero.selectedSlot = menuTop + 230;
								}
							}
							playSound(11);
						}
						subScreen = 1;
					}
					else if (isPressed(65536))
					{
						subScreen = 1;
						playSound(2);
					}
				}
				else
				{
					int previous = menuTop;
					if (isPressed(4112))
					{
						do
						{
							if (--menuTop < 0)
							{
								menuTop = itemTable.length - 1;
							}
						}
						while (itemCounts[menuTop] == 0);
						if (menuTop != previous)
						{
							// This value starts the slide animation, and its sign follows the
							// direction of the cursor move.
							setLayoutValue(33, 0, 4, 3);
							playSound(1);
						}
					}
					else if (isPressed(8256))
					{
						do
						{
							if (++menuTop > itemTable.length - 1)
							{
								menuTop = 0;
							}
						}
						while (itemCounts[menuTop] == 0);
						if (menuTop != previous)
						{
							setLayoutValue(33, 0, 4, -3);
							playSound(1);
						}
					}
					else if (isPressed(49184))
					{
						if (getLayoutValue(33, 0, 5) == 1)
						{
							if (GameCanvas.flags[menuTop + 230] > 0)
							{
								subScreen = 2;
							}
						}
						else if (GameCanvas.flags[210] < price)
						{
							subScreen = 21;
							setLayoutValue(57, 2, 1, 1354);
						}
						else if (GameCanvas.flags[menuTop + 230] >= itemTable[menuTop][6])
						{
							subScreen = 21;
							setLayoutValue(57, 2, 1, 1355);
						}
						else
						{
							subScreen = 2;
						}
						// Opening the confirm box always starts on the first option.
						menuScroll = 0;
						playSound(2);
					}
					else if (isPressed(65536))
					{
						screenId = 2;
						subScreen = 0;
						playSound(1);
					}
				}
				drawFooterLabels(graphics, 1077, 1061);
				return;
			}
			case 3:
			case 17:
			{
				// Frame 17 equips from the player's inventory and is never a purchase. The shop
				// frames also skip row 0 of each equipment table.
				boolean buying = getLayoutValue(48, 0, 5) == 0 && subScreen != 17;
				int firstRow = 0;
				if (subScreen != 17)
				{
					firstRow = 1;
					if (buying)
					{
						setLayoutValue(35, 1, 1, 1023);
					}
					else
					{
						setLayoutValue(35, 1, 1, 1024);
					}
					if (isPressed(4112))
					{
						setLayoutValue(48, 0, 4, 3);
						do
						{
							if (--menuTop < 0)
							{
								menuTop = altLayout.length - 1;
							}
						}
						while (itemCounts[menuTop] == 0);
						menuScroll = 0;
						menuHeight = 0;
						playSound(1);
					}
					else if (isPressed(8256))
					{
						setLayoutValue(48, 0, 4, -3);
						do
						{
							if (++menuTop > altLayout.length - 1)
							{
								menuTop = 0;
							}
						}
						while (itemCounts[menuTop] == 0);
						menuScroll = 0;
						menuHeight = 0;
						playSound(1);
					}
				}
				// count the rows that can be listed and find the equipped one
				int count = 0;
				for (int row = firstRow; row < equipmentTables[menuTop].length; row++)
				{
					short itemId;
					// A row is listed when buying if the player's level is at least row field 13.
					// Otherwise it is listed if the player owns the item. In the shop's sell list,
					// the equipped copy is hidden unless more than one is owned.
					if ((itemId = equipmentTables[menuTop][row][0]) > 0 && (buying && player.level >= equipmentTables[menuTop][row][13]
							|| !buying && GameCanvas.flags[itemId] > 0 && (subScreen == 17 || GameCanvas.flags[215 + menuTop] != itemId || GameCanvas.flags[itemId] > 1)))
					{
						// A negative menuScroll means the cursor should start on the equipped
						// item. The window top moves so that item is on the fourth visible line or
						// above. For example, index 5 gives top 2.
						if (menuScroll < 0 && GameCanvas.flags[215 + menuTop] == itemId)
						{
							menuScroll = count;
							menuHeight = Math.max(0, menuScroll - 3);
						}
						count++;
					}
				}
				// The list shows four lines. menuHeight is the top row, and the cursor
				// menuScroll stays within top to top + 3.
				if (isPressed(1028))
				{
					if (menuScroll > 0)
					{
						menuScroll--;
						if (menuScroll < menuHeight)
						{
							menuHeight = menuScroll;
						}
					}
					playSound(1);
				}
				else if (isPressed(2304))
				{
					if (menuScroll < count - 1)
					{
						menuScroll++;
						if (menuScroll > menuHeight + 3)
						{
							menuHeight++;
						}
					}
					playSound(1);
				}
				int row = firstRow;
				int matchIndex = -1;
				int selectedRow = -1;
				setLayoutValue(37, 1, 2, 1421);
				setLayoutValue(37, 3, 5, 1426);
				int line = 0;
				while (line < 4)
				{
					short itemId = 0;
					// This skips to the first matching row at or after the window top. matchIndex
					// counts matches across calls, so it identifies the cursor row.
					for (; row < equipmentTables[menuTop].length; row++)
					{
						if ((itemId = equipmentTables[menuTop][row][0]) > 0 && (buying && player.level >= equipmentTables[menuTop][row][13]
								|| !buying && GameCanvas.flags[itemId] > 0 && (subScreen == 17 || GameCanvas.flags[215 + menuTop] != itemId || GameCanvas.flags[itemId] > 1)))
						{
							matchIndex++;
							if (matchIndex >= menuHeight)
							{
								break;
							}
						}
					}
					if (row < equipmentTables[menuTop].length)
					{
						setLayoutValue(37, 4 + line, 1, equipmentTables[menuTop][row][3]);
						// The price is read unsigned. A stored short of -25536 shows as 40000.
						// Sell lists show a fifth of it.
						setLayoutValue(37, 8 + line, 1, (equipmentTables[menuTop][row][4] & 0xffff) / (buying ? 1 : 5));
						setLayoutValue(37, 8 + line, 6, 1);
						// In the shop's sell list, the equipped copy is not counted as sellable.
						setLayoutValue(37, 12 + line, 1, !buying && subScreen != 17 && GameCanvas.flags[215 + menuTop] == itemId ? GameCanvas.flags[itemId] - 1 : GameCanvas.flags[itemId]);
						setLayoutValue(37, 12 + line, 6, 1);
						setLayoutValue(37, 16 + line, 6, 1);
						if (matchIndex == menuScroll)
						{
							selectedRow = row;
							setLayoutValue(37, 1, 2, 21 + 14 * line);
							setLayoutValue(37, 3, 5, 26 + 14 * line);
						}
					}
					else
					{
						// A -1 blanks lines past the end of the list.
						setLayoutValue(37, 4 + line, 1, -1);
						setLayoutValue(37, 8 + line, 6, -1);
						setLayoutValue(37, 12 + line, 6, -1);
						setLayoutValue(37, 16 + line, 6, -1);
					}
					line++;
					// Advance past the row just shown so the next line searches from the following
					// row.
					row++;
				}
				int equippedRow = -1;
				for (int index = 0; index < equipmentTables[menuTop].length; index++)
				{
					if (equipmentTables[menuTop][index][0] == GameCanvas.flags[215 + menuTop])
					{
						equippedRow = index;
						break;
					}
				}
				// stat differences between the equipped and the selected item
				for (int stat = 0; stat < 3; stat++)
				{
					// With nothing selected, the selected value equals the equipped value, so
					// every difference shows as zero.
					short equippedValue = equippedRow >= 0 ? equipmentTables[menuTop][equippedRow][5 + stat] : (short) 0;
					short selectedValue = selectedRow >= 0 ? equipmentTables[menuTop][selectedRow][5 + stat] : equippedValue;
					int diff = selectedValue - equippedValue;
					int cell = stat * 2;
					if (diff == 0)
					{
						setLayoutValue(38, cell, 1, 32);
						setLayoutValue(38, cell + 1, 6, -1);
					}
					else if (diff < 0)
					{
						setLayoutValue(38, cell, 1, 45);
						setLayoutValue(38, cell, 6, 3);
						setLayoutValue(38, cell + 1, 6, 3);
					}
					else
					{
						setLayoutValue(38, cell, 1, 43);
						setLayoutValue(38, cell, 6, 1);
						setLayoutValue(38, cell + 1, 6, 1);
					}
					setLayoutValue(38, cell + 1, 1, Math.abs(diff));
				}
				if (selectedRow >= 0)
				{
					// preview the counters with the selected item equipped
					int slot = 215 + menuTop;
					int saved = GameCanvas.flags[slot];
					GameCanvas.flags[slot] = equipmentTables[menuTop][selectedRow][0];
					applyEquipmentStats();
					GameCanvas.flags[slot] = saved;
				}
				Sprite.currentTiles = player.frames;
				// The screenFrames guard ignores confirm during the first few paints after the
				// frame opens.
				if (selectedRow >= 0 && isPressed(49184) && screenFrames > 4L)
				{
					playSound(2);
					if (subScreen == 17)
					{
						GameCanvas.flags[215 + menuTop] = equipmentTables[menuTop][selectedRow][0];
						player.resetStats();
						applyEquipmentStats();
						subScreen = 13;
						drawCommands(graphics, layoutId(46));
						return;
					}
					short itemId = equipmentTables[menuTop][selectedRow][0];
					// Buying is refused when money is short or when 9 copies are already owned.
					if (buying && GameCanvas.flags[210] < (equipmentTables[menuTop][selectedRow][4] & 0xffff))
					{
						subScreen = 22;
						setLayoutValue(57, 2, 1, 1354);
					}
					else if (buying && GameCanvas.flags[itemId] >= 9)
					{
						subScreen = 22;
						setLayoutValue(57, 2, 1, 1073);
					}
					else
					{
						menuCount = 0;
						// The confirm frame reads the table row from hudValues[0].
						hudValues[0] = selectedRow;
						hudValues[1] = GameCanvas.flags[itemId];
						subScreen = 15;
					}
				}
				else if (isPressed(65536) && screenFrames > 4L)
				{
					if (subScreen == 17)
					{
						subScreen = 13;
						applyEquipmentStats();
						drawCommands(graphics, layoutId(46));
					}
					else
					{
						screenId = 2;
						subScreen = 0;
						applyEquipmentStats();
					}
					playSound(2);
					return;
				}
				if (subScreen == 17)
				{
					drawCommands(graphics, layoutId(46));
					drawCommandsAt(graphics, layoutId(36), 0, 110);
					drawCommandsAt(graphics, layoutId(38), 0, 52);
				}
				else
				{
					drawCommands(graphics, layoutId(48));
				}
				drawFooterLabels(graphics, 1077, 1061);
				return;
			}
			case 5:
				drawCommands(graphics, layoutId(10));
				if (isPressed(49184) && screenFrames > 4L)
				{
					if (specialQuestPage >= 0 && (offeredPageFlags & 2) != 0 || GameCanvas.questPage >= 0 && (offeredPageFlags & 2) == 0)
					{
						subScreen = 6;
						// The two-option box opens on option 1, and the cancel key also jumps to
						// option 1.
						menuTop = 1;
						if ((offeredPageFlags & 2) != 0)
						{
							setLayoutValue(16, 2, 1, 1063);
						}
						else
						{
							setLayoutValue(16, 2, 1, 1126);
						}
					}
					else
					{
						screenId = 2;
						subScreen = 0;
						// The previous flags[255] is pushed onto history before it is
						// overwritten. 0 records confirm and 1 records cancel.
						history[++historyTop] = (byte) GameCanvas.flags[255];
						GameCanvas.flags[255] = 0;
						if (activeSpeaker != null)
						{
							activeSpeaker.handleEvent(player, 1, 0, 0, 0);
						}
						setIgnore(-1, 0);
					}
					playSound(2);
					return;
				}
				if (isPressed(65536))
				{
					screenId = 2;
					subScreen = 0;
					playSound(2);
					history[++historyTop] = (byte) GameCanvas.flags[255];
					GameCanvas.flags[255] = 1;
					if (activeSpeaker != null)
					{
						activeSpeaker.handleEvent(player, 1, 0, 0, 0);
						return;
					}
				}
				break;
			case 6:
			case 14:
				if (isPressed(5140))
				{
					if (++menuTop >= 2)
					{
						menuTop = 0;
					}
				}
				else if (isPressed(10560))
				{
					menuTop = ++menuTop % 2;
				}
				else if (isPressed(65536))
				{
					menuTop = 1;
				}
				// Option 0 is at x 70 and option 1 at x 200.
				setLayoutValue(16, 5, 4, 70 + menuTop * 130);
				drawCommands(graphics, layoutId(16));
				if (isPressed(49184) && screenFrames > 4L)
				{
					if (menuTop == 1)
					{
						if (6 == subScreen)
						{
							history[++historyTop] = (byte) GameCanvas.flags[255];
							GameCanvas.flags[255] = 1;
							if (activeSpeaker != null)
							{
								activeSpeaker.handleEvent(player, 1, 0, 0, 0);
							}
						}
						else
						{
							player.reset();
							// In frame 14, option 1 resets the player and moves them back to the
							// position read from stat 5120.
							player.setPosition(player.offsetX(5120), player.offsetY(5120));
						}
						screenId = 2;
						subScreen = 0;
						playSound(2);
						return;
					}
					if ((offeredPageFlags & 2) == 0 && GameCanvas.questPage == 13)
					{
						runScript(65, 1, player);
					}
					if (6 == subScreen)
					{
						history[++historyTop] = (byte) GameCanvas.flags[255];
						GameCanvas.flags[255] = 0;
						if (activeSpeaker != null)
						{
							activeSpeaker.handleEvent(player, 1, 0, 0, 0);
						}
					}
					else
					{
						GameCanvas.questPage = -1;
						questBanner = -1;
						questText = null;
					}
					screenId = 2;
					subScreen = 0;
					playSound(2);
					return;
				}
				break;
			case 7:
				drawCommands(graphics, layoutId(12));
				if (anyPressed() && screenFrames > 4L)
				{
					screenId = 2;
					subScreen = 0;
					playSound(2);
					if (activeSpeaker != null)
					{
						activeSpeaker.handleEvent(player, 1, 0, 0, 0);
					}
					setIgnore(-1, 0);
					return;
				}
				break;
			case 8:
				return;
			case 9:
				drawCommands(graphics, layoutId(13));
				if (anyPressed() && screenFrames > 4L)
				{
					screenId = 2;
					subScreen = 0;
					playSound(2);
					player.handleEvent(null, 21, 0, 0, specialQuestPage);
					specialQuestBanner = -1;
					specialQuestPage = -1;
					specialQuestText = null;
					player.clearMenu();
					return;
				}
				break;
			case 10:
			{
				// The card's stored value is 1-based, so subtracting one gives the offset added to
				// the text ids below.
				int cardLevel = GameCanvas.flags[Hero.selectedFlag] - 1;
				if (Hero.selectedFlag == 226)
				{
					setLayoutValue(layoutId(8), 5, 1, 65280);
					setLayoutValue(layoutId(8), 5, 2, 59686);
					setLayoutValue(layoutId(17), 2, 1, 1124);
					setLayoutValue(layoutId(17), 4, 1, 1418 + cardLevel);
					setLayoutValue(layoutId(17), 5, 1, -1);
					setLayoutValue(layoutId(17), 6, 1, 1435);
				}
				else if (Hero.selectedFlag == 212)
				{
					setLayoutValue(layoutId(8), 5, 1, 65280);
					setLayoutValue(layoutId(8), 5, 2, 29439);
					setLayoutValue(layoutId(17), 2, 1, 1127);
					setLayoutValue(layoutId(17), 4, 1, 1426 + cardLevel);
					setLayoutValue(layoutId(17), 5, 1, 1128);
					setLayoutValue(layoutId(17), 6, 1, 1088);
				}
				else if (Hero.selectedFlag == 211)
				{
					setLayoutValue(layoutId(8), 5, 1, 65535);
					setLayoutValue(layoutId(8), 5, 2, 16962);
					setLayoutValue(layoutId(17), 2, 1, 1130);
					setLayoutValue(layoutId(17), 4, 1, 1421 + cardLevel);
					setLayoutValue(layoutId(17), 5, 1, 1129);
					setLayoutValue(layoutId(17), 6, 1, 1434);
				}
				drawCommands(graphics, layoutId(17));
				// Layout 8's colours are restored after drawing so other screens see the defaults.
				setLayoutValue(layoutId(8), 5, 1, 65334);
				setLayoutValue(layoutId(8), 5, 2, 10518);
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(49184) && screenFrames > 8L)
				{
					Hero.selectedFlag = 0;
					screenId = 2;
					subScreen = 0;
					playSound(2);
					return;
				}
				break;
			}
			case 11:
				drawCommands(graphics, layoutId(11));
				if (anyPressed() && screenFrames > 4L)
				{
					screenId = 2;
					subScreen = 0;
					playSound(2);
					history[++historyTop] = (byte) GameCanvas.flags[255];
					GameCanvas.flags[255] = 0;
					if (activeSpeaker != null)
					{
						activeSpeaker.handleEvent(player, 1, 0, 0, 0);
					}
					setIgnore(-1, 0);
					return;
				}
				break;
			case 12:
				if (player.health <= 0)
				{
					screenId = 2;
					subScreen = 0;
					return;
				}
				// Item counts live in flags[230 + index]. They are copied into itemCounts so the
				// skip loops below pass over items the player does not hold.
				System.arraycopy(GameCanvas.flags, 230, itemCounts, 0, itemCounts.length);
				setLayoutValue(33, 0, 5, 2);
				valueStack[valueStackSize++] = itemTable[menuTop][7];
				valueStack[valueStackSize++] = itemTable[menuTop][0];
				valueStack[valueStackSize++] = itemTable[menuTop][6];
				valueStack[valueStackSize++] = GameCanvas.flags[menuTop + 230];
				drawCommands(graphics, layoutId(33));
				drawFooterLabels(graphics, 1077, 1061);
				// Moving the cursor sets layout 33 value (0,4) to +3 or -3. Input is read again
				// only once that value is back to 0, so one press moves exactly one item.
				if (getLayoutValue(33, 0, 4) == 0)
				{
					if (isActive(4112))
					{
						int previous = menuTop;
						do
						{
							if (--menuTop < 0)
							{
								menuTop = itemTable.length - 1;
							}
						}
						while (itemCounts[menuTop] <= 0);
						if (menuTop != previous)
						{
							setLayoutValue(33, 0, 4, 3);
							playSound(1);
							return;
						}
						break;
					}
					if (isActive(8256))
					{
						int previous = menuTop;
						do
						{
							if (++menuTop > itemTable.length - 1)
							{
								menuTop = 0;
							}
						}
						while (itemCounts[menuTop] <= 0);
						if (menuTop != previous)
						{
							setLayoutValue(33, 0, 4, -3);
							playSound(1);
							return;
						}
						break;
					}
					if (isPressed(49184))
					{
						Hero.selectedSlot = 230 + menuTop;
						int item = Hero.selectedSlot - 230;
						int bonus = itemTable[item][3];
						int heal = itemTable[item][4];
						if (bonus > 0)
						{
							player.handleEvent(player, 23, 201, 0, bonus);
						}
						if (heal > 0)
						{
							player.handleEvent(player, 23, 202, 0, heal);
						}
						Hero.itemIndex = item;
						// Items 4 to 7 record the current frameTick. Any other item clears it to
						// -1.
						if (item == 4)
						{
							Hero.lastLevel = frameTick;
						}
						else if (item == 5)
						{
							Hero.lastLevel = frameTick;
						}
						else if (item == 6)
						{
							Hero.lastLevel = frameTick;
						}
						else if (item == 7)
						{
							Hero.lastLevel = frameTick;
						}
						else
						{
							Hero.lastLevel = -1;
						}
						if (--GameCanvas.flags[Hero.selectedSlot] <= 0)
						{
							// used up: select the next slot that still holds an item
							int slot = Hero.selectedSlot;
							Hero.selectedSlot = -1;
							if (slot < 0)
							{
								slot = 230;
							}
							int start = slot;
							do
							{
								if (++slot > 237)
								{
									slot = 230;
								}
								if (slot < 230)
								{
									slot = 237;
								}
								if (GameCanvas.flags[slot] > 0)
								{
									Hero.selectedSlot = slot;
									break;
								}
							}
							while (slot != start);
						}
						// A sprite showing the used item's frame is spawned at the player before
						// the state changes.
						player.menuSprite = spawnSprite(14, 18, player.posX, player.posY);
						player.menuSprite.setAnimation(itemTable[item][1]);
						addSprite(player.menuSprite);
						player.setState(132);
						screenId = 2;
						subScreen = 0;
						playSound(16);
						return;
					}
					if (isPressed(65544))
					{
						Hero.selectedSlot = 230 + menuTop;
						screenId = 2;
						subScreen = 0;
						return;
					}
				}
				break;
			case 13:
				Sprite.currentTiles = player.frames;
				drawCommands(graphics, layoutId(46));
				if (isPressed(1028))
				{
					if (--menuTop < 0)
					{
						menuTop = altLayout.length - 1;
					}
					menuScroll = -1;
					playSound(1);
				}
				else if (isPressed(2304))
				{
					if (++menuTop > altLayout.length - 1)
					{
						menuTop = 0;
					}
					menuScroll = -1;
					playSound(1);
				}
				else if (isPressed(16416))
				{
					subScreen = 17;
					menuScroll = -1;
					playSound(2);
				}
				else if (isPressed(32768))
				{
					screenId = 2;
					subScreen = 0;
				}
				// Each equipment slot row is 15 pixels tall.
				setLayoutValue(21, 2, 5, 136 + 15 * menuTop);
				setLayoutValue(21, 1, 2, 131 + 15 * menuTop);
				drawCommands(graphics, layoutId(21));
				drawFooterLabels(graphics, 1077, 1058);
				return;
			case 15:
			case 19:
			{
				boolean buying = getLayoutValue(48, 0, 5) == 0;
				if (isPressed(4112))
				{
					if (--menuCount < 0)
					{
						menuCount = 1;
					}
					playSound(1);
				}
				else if (isPressed(8256))
				{
					if (++menuCount > 1)
					{
						menuCount = 0;
					}
					playSound(1);
				}
				else if (isPressed(49184) && screenFrames > 4L)
				{
					if (menuCount == 0)
					{
						if (subScreen == 19)
						{
							GameCanvas.flags[215 + menuTop] = equipmentTables[menuTop][hudValues[0]][0];
							player.resetStats();
							subScreen = 3;
						}
						else
						{
							subScreen = 3;
							if (buying)
							{
								// Buying subtracts the unsigned price and then offers to equip in
								// frame 19. Selling returns a fifth of the price.
								GameCanvas.flags[210] -= equipmentTables[menuTop][hudValues[0]][4] & 0xffff;
								GameCanvas.flags[equipmentTables[menuTop][hudValues[0]][0]]++;
								subScreen = 19;
								playSound(11);
							}
							else
							{
								GameCanvas.flags[210] += (equipmentTables[menuTop][hudValues[0]][4] & 0xffff) / 5;
								GameCanvas.flags[equipmentTables[menuTop][hudValues[0]][0]]--;
							}
						}
					}
					else
					{
						subScreen = 3;
					}
					playSound(2);
				}
				Sprite.currentTiles = player.frames;
				// The choice cursor sits at x 73 for option 0 and x 203 for option 1.
				setLayoutValue(47, 5, 4, 73 + menuCount * 130);
				drawCommands(graphics, layoutId(48));
				directGraphics.setARGBColor(-1627389952);
				graphics.fillRect(0, 0, 320, 240);
				setLayoutValue(47, 4, 1, subScreen == 19 ? 1263 : buying ? 1261 : 1311);
				drawCommands(graphics, layoutId(47));
				return;
			}
			case 16:
				return;
			case 18:
			case 26:
			case 27:
			{
				short[][] stages = questBoards[GameCanvas.flags[251]];
				int base = GameCanvas.flags[251] * 5;
				// bit 1: level too low, bit 2: already done, bit 4: started
				for (int row = 0; row < stages.length; row++)
				{
					// A stage is marked too high when its level field is at least the player's
					// level + 3. The mark is cleared again once the player catches up.
					if (stages[row][2] >= player.level + 3)
					{
						progressRecord[45 + base + row] = 1;
					}
					else
					{
						progressRecord[45 + base + row] &= ~1;
					}
				}
				for (int line = 0; line < 4; line++)
				{
					byte flags;
					if (((flags = progressRecord[45 + base + menuTop + line]) & 1) != 0)
					{
						setLayoutValue(49, line + 5, 6, 3);
						setLayoutValue(49, line + 9, 2, -1);
					}
					else if ((flags & 2) != 0)
					{
						setLayoutValue(49, line + 5, 6, 1);
						setLayoutValue(49, line + 9, 2, 97);
					}
					else
					{
						if (flags == 0)
						{
							setLayoutValue(49, line + 9, 2, 85);
						}
						else
						{
							setLayoutValue(49, line + 9, 2, -1);
						}
						setLayoutValue(49, line + 5, 6, 0);
					}
					setTextSlot(line, new StringBuffer().append(getString(1443)).append(" ").append(stages[line + menuTop][2]).append("    ")
							.append(getString(stages[line + menuTop][0])).toString());
				}
				// Four stage lines are 24 pixels apart from y 60, measured from the window top
				// menuTop. For example, cursor 5 with top 3 gives 108.
				int cursorY = 60 + (menuCount - menuTop) * 24;
				setLayoutValue(49, 13, 5, cursorY);
				setLayoutValue(49, 4, 2, cursorY);
				drawCommands(graphics, layoutId(49));
				if (subScreen != 26 && subScreen != 27)
				{
					if (menuCount > 0 && isPressed(1028))
					{
						menuCount--;
						if (menuCount < menuTop)
						{
							menuTop--;
							return;
						}
						break;
					}
					if (menuCount < stages.length - 1 && isPressed(2304))
					{
						menuCount++;
						if (menuCount >= menuTop + 4)
						{
							menuTop++;
							return;
						}
						break;
					}
					if (isPressed(65536))
					{
						screenId = 2;
						subScreen = 0;
						return;
					}
					if (isPressed(16416))
					{
						byte flags;
						if (((flags = progressRecord[45 + base + menuCount]) & 1) != 0)
						{
							subScreen = 26;
							return;
						}
						if ((flags & 2) != 0)
						{
							subScreen = 27;
							return;
						}
						pendingBoardRow = menuCount;
						bannerTimer = 0;
						// The stage is marked as started before the trigger runs.
						progressRecord[45 + base + menuCount] |= 4;
						GameCanvas.flags[250] = 0;
						player.scriptId = stages[menuCount][1];
						player.handleEvent(player, 1, 0, 0, 0);
						// If the trigger opened a dialog in frame 5 or 11, that frame is kept.
						// Otherwise the menu closes.
						if (subScreen != 5 && subScreen != 11)
						{
							screenId = 2;
							subScreen = 0;
							return;
						}
					}
					break;
				}
				directGraphics.setARGBColor(-1627389952);
				GameCanvas.graphics.setClip(0, 0, 320, 240);
				GameCanvas.graphics.fillRect(0, 0, 320, 240);
				drawWrapped(GameCanvas.graphics, getString(subScreen == 26 ? 1414 : 1416), 160, 100, 17, 0, 1, 280, 0, 10);
				if (anyPressed())
				{
					subScreen = 18;
					return;
				}
				break;
			}
			case 20:
			{
				drawGlowingText(getString(1353), 320, 160, 60, (int) screenFrames);
				drawEffects();
				Sprite sprite = sprites[0];
				Sprite.currentTiles = player.frames;
				sprite.draw(GameCanvas.graphics, 198, (int) (screenFrames % sprite.getFrameCount(198)), 160, 204, 0, 0, 0);
				// After 30 paints, a pending card in Hero.selectedFlag is shown. Otherwise play
				// resumes.
				if (screenFrames > 30L)
				{
					if (Hero.selectedFlag > 0)
					{
						openScreen(10);
					}
					else
					{
						screenId = 2;
						subScreen = 0;
					}
					player.flags &= ~8;
					return;
				}
				break;
			}
			case 22:
				Sprite.currentTiles = player.frames;
				drawCommands(graphics, layoutId(48));
				directGraphics.setARGBColor(-1627389952);
				graphics.fillRect(0, 0, 320, 240);
				drawCommands(graphics, layoutId(57));
				if (anyPressed())
				{
					subScreen = 3;
					return;
				}
				break;
			case 23:
				setLayoutValue(53, 1, 1, 1386);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + menuCount, 3));
				drawCommands(graphics, layoutId(53));
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(3332))
				{
					menuCount = ++menuCount % 2;
					return;
				}
				if (isPressed(49184))
				{
					if (menuCount == 0)
					{
						screenId = 16;
						return;
					}
					openScreen(0);
					return;
				}
				break;
			case 24:
				setLayoutValue(53, 1, 1, 1387);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + menuCount, 3));
				drawCommands(graphics, layoutId(53));
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(3332))
				{
					menuCount = ++menuCount % 2;
					return;
				}
				if (isPressed(49184))
				{
					if (menuCount == 0)
					{
						unloadLevel();
						loadSplash();
						playSound(18);
						screenId = 0;
						subScreen = 0;
						menuTop = 1;
						return;
					}
					openScreen(0);
					return;
				}
				break;
			case 25:
				setLayoutValue(53, 1, 1, 1388);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + menuCount, 3));
				drawCommands(graphics, layoutId(53));
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(3332))
				{
					menuCount = ++menuCount % 2;
					return;
				}
				if (isPressed(49184))
				{
					if (menuCount == 0)
					{
						screenId = 9;
						return;
					}
					openScreen(0);
					return;
				}
				break;
			case 28:
				drawPageSelector(GameCanvas.graphics);
				return;
			default:
			{
				drawText(graphics, getString(1006), 160, 58, 17, 0, 1);
				for (int index = 0; index < menuItems.length; index++)
				{
					int highlight;
					if (index != menuHeight)
					{
						highlight = 0;
					}
					else
					{
						highlight = 1;
					}
					drawText(graphics, getString(menuItems[index]), 160, 120 + index * 15 - 22, 17, 0, highlight);
				}
				if (isPressed(49184))
				{
					switch (menuItems[menuHeight])
					{
						case 1001:
							subScreen = 24;
							menuCount = 1;
							break;
						case 1002:
							subScreen = 25;
							menuCount = 1;
							break;
						case 1003:
							subScreen = 23;
							menuCount = 1;
							break;
						case 1007:
							screenId = 2;
							// Resuming plays sound 21 when currentLevel is 4. Otherwise it plays
							// any sound held in lastSound, once.
							if (currentLevel == 4)
							{
								playSound(21);
								break;
							}
							if (lastSound >= 0)
							{
								playSound(lastSound);
								lastSound = -1;
							}
							break;
						case 1008:
							soundEnabled = false;
							// The toggle label is swapped both in the live list and in
							// titleMenuItems so the choice survives a menu rebuild. This relies
							// on index length - 3 matching index 3.
							menuItems[menuItems.length - 3] = 1009;
							titleMenuItems[3] = 1009;
							break;
						case 1009:
							soundEnabled = true;
							menuItems[menuItems.length - 3] = 1008;
							titleMenuItems[3] = 1008;
							break;
						case 1134:
							subScreen = 13;
							break;
						case 1275:
							subScreen = 28;
							menuCount = 0;
							break;
						default:
							break;
					}
					playSound(2);
				}
				else if (isPressed(1028))
				{
					menuHeight--;
					if (menuHeight < 0)
					{
						menuHeight = menuItems.length - 1;
					}
					playSound(1);
				}
				else if (isPressed(2304))
				{
					// The menu selection wraps at both ends.
					menuHeight = ++menuHeight % menuItems.length;
					playSound(1);
				}
				drawFooterLabels(graphics, 1077, 1058);
				break;
			}
		}
	}
    // The menu layouts show the health and energy flags, so they follow the player every frame.
    private static void updateFlags() {
        flags[201] = (short) player.health;
        flags[202] = (short) player.energy;
    }

    // A sprite spawned while a menu is open joins the active entities so that it updates and draws.
    private static void addSprite(Character sprite) {
        sprite.activate();
    }



	public static void addTask(int type, int taskId, int arg0, int arg1,
			int arg2, int arg3, int arg4) {

		// An owner keeps at most one floating label or number; a new one of type 6 or 13 replaces
		// the old.
		if ((type == 6 || type == 13) && taskId != -1) {

			removeTasks(taskId, 6);

			removeTasks(taskId, 13);
		}

		// When all 20 slots are taken the task is dropped without notice.
		if (taskCount < 20) {

			taskTable[taskCount][0] = type;

			taskTable[taskCount][1] = taskId;

			taskTable[taskCount][2] = arg0;

			taskTable[taskCount][3] = arg1;

			taskTable[taskCount][4] = arg2;

			taskTable[taskCount][5] = arg3;

			taskTable[taskCount][6] = arg4;

			// taskId indexes glowFrames here, so it must be below glyphCount. Frames are built
			// once per id and shared.
			if ((type == 10 || type == 11) && glowFrames[taskId] == null) {

				createFrames(taskCount);
			}

			taskCount++;

		}
	}

	private static int removeTask(int taskIndex) {
		if (taskTable[taskIndex][0] == 5 || taskTable[taskIndex][0] == 6) {
			clearName(taskTable[taskIndex][2]);
		}
		// Swap-remove: the last slot moves into the freed one and the index is returned minus one,
		// so the caller's i++ visits the moved task next. Task order is not kept.
		taskCount--;
		if (taskIndex < taskCount) {
			System.arraycopy(taskTable[taskCount], 0, taskTable[taskIndex], 0,
					taskTable[taskCount].length);
			taskIndex--;
		}
		return taskIndex;
	}

	public static void removeTasks(int ownerId, int type) {

		for (int i = 0; i < taskCount; i++) {

			if (taskTable[i][1] == ownerId && (type == -1 || type == taskTable[i][0])) {
				
				i = removeTask(i);
				
			}
		}
	}

	private static void createFrames(int taskIndex) {

		int[] cell = taskTable[taskIndex];
		Image sourceImage = null;
		// Packed as width in the high 16 bits and height in the low 16.
		int width = cell[3] >> 16 & 65535;
		int height = cell[3] & 65535;
		int glowRange = 204;
		int[] sourcePixels;
		int[] blurredPixels;
		int sourceWidth;

		glowFrames[cell[1]] = new Image[6];
		if (cell[0] == 10) {
			int srcX = cell[2] >> 16 & 65535;
			int srcY = cell[2] & 65535;
			glowRange = 51;
			// Screen pixels are read into a buffer 320 wide, so the region must fit that row
			// width.
			sourceWidth = 320;
			sourcePixels = new int[sourceWidth * height];

			directGraphics.getPixels(sourcePixels, 0, sourceWidth, srcX, srcY,
					width, height, DirectGraphics.TYPE_INT_8888_ARGB);

		} else {
			sourceWidth = width;
			sourceImage = DirectUtils.createImage(width, height, 0);
			Graphics graphics = sourceImage.getGraphics();
			sprites[cell[4]].draw(graphics, cell[5], 0, 0, 0);
			sourcePixels = new int[width * height];
			sourceImage.getRGB(sourcePixels, 0, width, 0, 0, width, height);
		}

		// The largest scale is 256 + 204 * 3 = 868, so 868 * 868 >> 16 (about 11.5) times the
		// source area holds the biggest frame. The product stays within int only while width *
		// height is under about 2850.
		blurredPixels = new int[width * height * 868 * 868 >> 16];
		int scale = 256;
		int fw = 0;
		int fh = 0;

		for (int frameIndex = 0; frameIndex < 6; frameIndex++) {
			int alpha;
			if (frameIndex < 3) {
				scale = 256 + glowRange * (frameIndex + 1);
				fw = width * scale >> 8;
				fh = height * scale >> 8;
				alpha = 189;
				scaleImage(sourcePixels, sourceWidth, blurredPixels, width,
						height, scale, alpha);
			} else {
				// last three frames reuse the largest scale and fade out
				alpha = 378 - 189 * frameIndex / 3;
				scaleImage(sourcePixels, sourceWidth, blurredPixels, width,
						height, scale, alpha);
			}

			glowFrames[cell[1]][frameIndex] = Image.createRGBImage(
					blurredPixels, fw, fh, true);
		}
	}

	private static void scaleImage(int[] source, int sourceWidth,
			int[] output, int srcW, int srcH, int scale, int alpha) {
		int destW = srcW * scale >> 8;
		int destH = srcH * scale >> 8;
		// Source step per output pixel in 8.8 fixed point; scale 512 gives 128, half a source
		// pixel.
		int patch = 65536 / scale;
		int sy = 0;
		int destIndex = 0;
		for (int y = 0; y < destH; y++) {
			int sx = 0;
			int sourceRow = (sy >> 8) * sourceWidth;
			for (int x = 0; x < destW; x++) {
				// Source alpha is dropped, and pixels whose RGB is zero stay fully transparent.
				output[destIndex] = source[sourceRow + (sx >> 8)] & 16777215;
				if (output[destIndex] != 0) {
					output[destIndex] |= alpha << 24;
				}
				destIndex++;
				sx += patch;
			}
			sy += patch;
		}
	}

	public static void runTasks(int ownerId) {
		int index;
		if (taskCount > 0) {
			for (index = 0; index < taskCount; index++) {
				// With ownerId -1 this is the update pass: timers advance and expired tasks are
				// removed. Drawing happens only for tasks whose owner equals ownerId.
				if (ownerId == -1 || taskTable[index][1] == ownerId) {
					switch (taskTable[index][0]) {
					case 1:
						int code = taskTable[index][2];
						Sprite sprite = sprites[code];
						// A negative frame index delays the animation; it is counted up but not
						// drawn.
						if (taskTable[index][1] == ownerId
								&& taskTable[index][4] >= 0) {
							Entity entity = findEntry(ownerId);
							int rect = 0;
							if (entity != null && code != 16) {
								rect = entity.facing & 3;
							}
							sprite.draw(graphics,
									taskTable[index][3],
									taskTable[index][4], taskTable[index][5],
									taskTable[index][6], rect, 0, 0);
							if (code == 16 && taskTable[index][3] == 76) {
								drawText(
										graphics,
										getString(1003),
										taskTable[index][5],
										taskTable[index][6] - 4, 1, 1, 1);
							}
						}
						if (ownerId == -1) {
							taskTable[index][4]++;
							if (taskTable[index][4] >= sprite
									.getFrameCount(taskTable[index][3])) {
								index = removeTask(index);
							}
						}
						break;
					case 2:
						if (taskTable[index][1] == ownerId) {
							graphics.setColor(taskTable[index][2]);

							graphics.drawLine(taskTable[index][3],
									taskTable[index][4], taskTable[index][5],
									taskTable[index][6]);
						}
						if (ownerId == -1) {
							index = removeTask(index);
						}
						break;
					case 5:
						if (taskTable[index][1] == ownerId) {
							drawText(graphics,
									labelBuffer[taskTable[index][2]],
									taskTable[index][3], taskTable[index][4], 33,
									0, taskTable[index][6]);
						}
						if (ownerId == -1) {
							taskTable[index][4] -= 3;
							if (--taskTable[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 6:
						if (taskTable[index][1] == ownerId) {
							int bg = 0;
							if (taskTable[index][5] > 7) {
								bg = 1;
							}
							Entity entity;
							if ((entity = findEntry(ownerId)) != null) {
								drawText(graphics,
										labelBuffer[taskTable[index][2]],
										(entity.posX >> 8) + taskTable[index][3],
										(entity.posY - entity.posZ >> 8)
												+ taskTable[index][4], 33, bg,
										taskTable[index][6]);
							}
						}
						if (ownerId == -1) {
							taskTable[index][4] -= 2;
							if (--taskTable[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 7:
						Entity entity;
						if (taskTable[index][1] == ownerId
								&& (entity = findEntry(ownerId)) != null) {
							entity.getBounds();
							int x = (Entity.bounds[0] + Entity.bounds[2]) / 2 >> 8;
							int y = Entity.bounds[1] >> 8;
							String text = getString(taskTable[index][2]);
							// After 25 draws the text moves on two lines; the task ends once that
							// passes half the wrapped line count.
							if (++taskTable[index][4] > 24) {
								taskTable[index][3] += 2;
								taskTable[index][4] = 0;
								wrapText(text, 80, 0);
								if (taskTable[index][3] >= lineCount / 2) {
									index = removeTask(index);
								}
								// skips the timeout check below for this pass
								break;
							} else {
								int textWidth = measureRange(text, 0, text.length(), 0);
								// valueStack serves as the argument stack for drawCommands, and
								// three values are pushed here.
								valueStack[valueStackSize++] = textWidth > 35 ? 23 : 35;
								valueStack[valueStackSize++] = taskTable[index][3];
								valueStack[valueStackSize++] = taskTable[index][2];
								graphics.translate(x, y);
								drawCommands(graphics, layoutId(5));
								graphics.translate(-x, -y);
							}
						}
						if (ownerId == -1) {
							if (--taskTable[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 8:
						int spriteIndex2 = taskTable[index][2];
						Sprite sprite2 = sprites[spriteIndex2];
						if (taskTable[index][1] == ownerId
								&& taskTable[index][4] >= 0) {
							sprite2.draw(
									graphics,
									taskTable[index][3],
									taskTable[index][4]
											% sprite2.getFrameCount(taskTable[index][3]),
									taskTable[index][5], taskTable[index][6], 0,
									0, 0);
						}
						if (ownerId == -1) {
							taskTable[index][4]++;
							taskTable[index][6] += 2;
							// Lasts 30 ticks and sinks 2 pixels per tick.
							if (taskTable[index][4] >= 30) {
								index = removeTask(index);
							}
						}
						break;
					case 9:
						Entity entity2;
						if (taskTable[index][1] == ownerId
								&& (entity2 = findEntry(ownerId)) != null) {
							int x = (entity2.posX >> 8) + taskTable[index][3];
							int y = (entity2.posY - entity2.posZ >> 8)
									+ taskTable[index][4];
							graphics.translate(x, y);
							valueStack[valueStackSize++] = taskTable[index][2];
							drawCommands(graphics, layoutId(41));
							graphics.translate(-x, -y);
						}
						if (ownerId == -1) {
							if (--taskTable[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 12:
						if (taskTable[index][1] == ownerId) {
							directGraphics.setARGBColor(-805306369);
							graphics.fillRect(cameraX, cameraY,
									320, 200);
							// One-shot: it is removed right after it is drawn.
							index = removeTask(index);
						}
						break;
					case 13:
						if (taskTable[index][1] == ownerId) {
							int expRange = 0;
							if (taskTable[index][5] > 7) {
								expRange = 1;
							}
							Entity entity3;
							if ((entity3 = findEntry(ownerId)) != null) {
								drawNumber(
										graphics,
										taskTable[index][2],
										(entity3.posX >> 8) + taskTable[index][3],
										(entity3.posY - entity3.posZ >> 8)
												+ taskTable[index][4], 33,
										expRange, taskTable[index][6]);
							}
						}
						if (ownerId == -1) {
							taskTable[index][4] -= 2;
							if (--taskTable[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					}
				}
			}
		}
	}

	private static void drawEffects() {
		if (taskCount > 0) {
			for (int i = 0; i < taskCount; i++) {
				if (taskTable[i][0] == 10 || taskTable[i][0] == 11) {
					// A negative arg4 is a start delay counted up one tick at a time.
					if (taskTable[i][6] < 0) {
						taskTable[i][6]++;
						continue;
					}
					int[] cell;
					if ((cell = taskTable[i])[6] >= 6) {
						// The images are released only when no other task uses the same id.
						int free = 1;
						for (int j = 0; j < taskCount; j++) {
							if (j != i && taskTable[j][1] == cell[1]) {
								free = 0;
								break;
							}
						}
						if (free != 0) {
							glowFrames[cell[1]] = null;
							System.out.println(new StringBuffer()
									.append("release image ").append(cell[1])
									.toString());
						}
						i = removeTask(i);
						continue;
					}
					int x = cell[2] >> 16 & 65535;
					int y = cell[2] & 65535;
					int w = cell[3] >> 16 & 65535;
					int h = cell[3] & 65535;
					// The glow may spill outside the play area, so the clip is widened and then
					// restored to the area below the top 40 pixels.
					graphics.setClip(0, 0, 320, 240);
					// Each tick draws the current frame and the next, so consecutive frames
					// overlap.
					for (int frameNo = cell[6]; frameNo < cell[6] + 2; frameNo++) {
						if (frameNo < 6) {
							graphics.drawImage(
									glowFrames[cell[1]][frameNo], x + (w >> 1),
									y + (h >> 1), 3);
						}
					}
					graphics.setClip(0, 40, 320, 200);
					taskTable[i][6]++;
				}
			}
		}
	}

	private static void drawGlowingText(String text, int centerX, int baseX, int y, int baseFlag) {
		int length = text.length();
		int i;
		char c;
		int width;
		drawText(graphics, text, 160, y, 17, 1, 0);

		for (i = 0; i < length; i++) {

			int x = baseX + (i - length / 2) * 9;
			c = text.charAt(i);
			int index = '\000';
			int y2d = 0;
			if (c != " ".charAt(0)) {
				if (c >= 33 && c < 127) {
					index = c - 33;
					y2d = c - 65;
				} else if ((index = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642"
						.indexOf(c)) >= 0) {
					// extended glyphs follow the printable ASCII range in the font
					y2d = index + 26;
					// Extended glyphs start at 94, just after the 94 printable ASCII glyphs.
					index = index + 126 - 33 + 1;
				}
			}

			if (baseFlag == 1 && text.charAt(i) != ' ') {
				width = fonts[1].getFrameWidth(index);
				int height = fonts[1].getFrameHeight(index);
				// Top-left packed as x << 16 | y, size packed the same way; sprite 59 supplies the
				// glyph frame.
				addTask(11, 3 + y2d, x << 16
						| y - height / 2, width << 16 | height, 59, index, 0);
			}
			// Only the character reached while baseFlag equals 1 gets a glow task, so a start
			// value of 2k+1 picks character k.
			baseFlag -= 2;
		}
	}



    // Runs the drawing commands of one group stored in layoutCommands
    private static void drawCommands(Graphics g, int group)
    {
        int dx = 0, dy = 0;
        int pos = layoutStarts[group] + 1;

        // layoutCommands[layoutStarts[group]] holds the command count. Each command starts with a
        // word giving how many words follow it (the type and its arguments), so pos steps past it
        // at the bottom of the loop.
        for (int i = 0; i < layoutCommands[layoutStarts[group]]; i++)
        {
            switch (layoutCommands[pos + 1])
            {
                default:
                    break;

                case 1: // '\001'
                    // The low word is masked because a short sign-extends, so 0x00FF and (short)
                    // 0x8000 give 0xFF8000.
                    g.setColor((layoutCommands[pos + 1 + 1] << 16 | layoutCommands[pos + 1 + 2] & 0xffff));
                    break;

                case 2: // '\002'
                    g.drawLine(layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4]);
                    break;

                case 3: // '\003'
                case 15:
                    g.drawRect(layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4]);
                    break;

                case 4: // '\004'
                    g.fillRect(layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4]);
                    break;

                case 5: // '\005'
                    g.fillTriangle(layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);
                    break;

                case 6: // '\006'
                case 14:
                case 16:
                    drawText(g, getString(layoutCommands[pos + 1 + 1]), layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);
                    break;

                case 7: // '\007'
                    try
                    {
                        // A negative animation index draws nothing.
                        if (layoutCommands[pos + 1 + 2] >= 0)
                        {
                            int frameCount = sprites[layoutCommands[pos + 1 + 1]].getFrameCount(layoutCommands[pos + 1 + 2]);
                            sprites[layoutCommands[pos + 1 + 1]].draw(g, layoutCommands[pos + 1 + 2], loopCount % frameCount, layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6], 0, 0);
                        }

                    }
                    catch (ArrayIndexOutOfBoundsException stack)
                    {
                        // a missing sprite or animation is skipped
                    }
                    break;

                case 8: // '\b'
                    g.setClip(layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4]);
                    break;

                case 9: // '\t'

                {
                    int numAlive = 0;
                    int rank = 0;
                    for (int j = 0; j < GameCanvas.itemCounts.length; j++)
                    {
                        if (GameCanvas.itemCounts[j] != 0)
                        {
                            numAlive++;
                            if (j < menuTop)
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
                    // so the entry at menuTop lands at 90, where the cursor is drawn.
                    // Example: 4 nonzero entries give len 90; with rank 2 the first icon sits at
                    // 270 and the selected one at 270 - 2*90 = 90.
                    int angle = 0x5a + (len * rank);
                    short turn = layoutCommands[pos + 1 + 4];
                    // The remaining turn is written back to layoutCommands, so this offset shrinks
                    // over later frames; turn divided by word 6 is the part of one slot still to
                    // rotate.
                    if (turn != 0)
                    {
                        // the pending turn moves one step towards zero each frame
                        turn -= (turn > 0 ? 1 : -1);
                        angle += len * turn / layoutCommands[pos + 1 + 6];
                        layoutCommands[pos + 1 + 4] = turn;
                    }
                    short radius = layoutCommands[pos + 1 + 1];
                    short arcLen = layoutCommands[pos + 1 + 2];
                    short radius0 = layoutCommands[pos + 1 + 3];
                    Sprite iconSprite = sprites[18];
                    int[][] itemTable;

                    // These subScreen values select altLayout and, below, raise the ring by 64;
                    // the values 0, 1, 2 and 12 lower it by 40.
                    if (subScreen == 3 || subScreen == 15 || subScreen == 19 || subScreen == 22)
                    {
                        itemTable = altLayout;
                    }
                    else
                    {
                        itemTable = GameCanvas.itemTable;
                    }
                    System.out.println("**sub:" + subScreen);
                    int yOfs = 0;

                    if (subScreen == 0 || subScreen == 1 || subScreen == 2 || subScreen == 12)
                    {
                        yOfs = -40;
                    }
                    if (subScreen == 3 || subScreen == 19 || subScreen == 22 || subScreen == 15)
                    {
                        yOfs = 64;
                    }
                    for (int j = 0; j < GameCanvas.itemCounts.length; j++)
                    {
                        if (GameCanvas.itemCounts[j] != 0)
                        {
                            // The getSinCos product is divided by 256 and then offset by radius
                            // and arcLen. yOfs is subtracted, so a positive value moves the ring
                            // up.
                            int xFinal = radius + ((radius0 * getSinCos(angle, false)) >> 8);
                            int yFinal = arcLen + ((radius0 * getSinCos(angle, true)) >> 8) - yOfs;
                            iconSprite.draw(g, itemTable[j][1], 0, xFinal, yFinal, 0, 0, 0);
                            angle -= len;
                        }
                    }

                    int cursorX = radius + ((radius0 * getSinCos(0x5a, false)) >> 8);
                    int cursorY = arcLen + ((radius0 * getSinCos(0x5a, true)) >> 8) - yOfs;
                    int frames = sprites[16].getFrameCount(25);
                    // The cursor animates only when there is more than one entry to choose from.
                    int frame = numAlive > 1 ? GameCanvas.frameTick % frames : 0;
                    sprites[16].draw(g, 25, frame, cursorX, cursorY, 0, 0, 0);
                    break;
                }

                case 10:
                    drawNumber(g, layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);
                    break;

                case 11: // '\013'
                    drawText(g, String.valueOf((char) layoutCommands[pos + 1 + 1]), layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);
                    break;

                case 12: // '\f'
                    drawWrapped(g, getString(layoutCommands[pos + 1 + 1]), layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6], layoutCommands[pos + 1 + 7], layoutCommands[pos + 1 + 8], layoutCommands[pos + 1 + 9]);

                    break;

                case 17: // '\021'
                    // Translations are summed so they can be undone after the last command; a clip
                    // set by command 8 is not undone.
                    g.translate(layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2]);
                    dx += layoutCommands[pos + 1 + 1];
                    dy += layoutCommands[pos + 1 + 2];
                    break;

                case 18: // '\022'
                    drawNumber(g, flags[layoutCommands[pos + 1 + 1]], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);
                    break;

                case 19: // '\023'
                    drawCommands(g, layoutId(layoutCommands[pos + 1 + 1]));
                    break;

                case 20: // '\024'
                    // Example: 75 percent of a width of 80 gives 60.
                    int barWidth = layoutCommands[pos + 1 + 5] * layoutCommands[pos + 1 + 3] / 100;
                    g.fillRect(layoutCommands[pos + 1 + 1], layoutCommands[pos + 1 + 2], barWidth, layoutCommands[pos + 1 + 4]);

                    break;

                case 21: // '\025'
                case 23:
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int fillWidth;
                    if (layoutCommands[pos + 1 + 0] == 21)
                    {
                        // Fill width is a percentage of word 7, and any positive percentage shows
                        // at least one pixel. Example: 3 percent of 20 gives 0, raised to 1.
                        fillWidth = (layoutCommands[pos + 1 + 9] * layoutCommands[pos + 1 + 7]) / 100;
                        if (fillWidth <= 0 && layoutCommands[pos + 1 + 9] > 0)
                        {
                            fillWidth = 1;
                        }
                        // The clip limits the sprite to the filled part; the caller's clip is
                        // restored after the case.
                        g.setClip(layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6], fillWidth, layoutCommands[pos + 1 + 8]);

                        int frames = sprites[layoutCommands[pos + 1 + 1]].getFrameCount(layoutCommands[pos + 1 + 2]);
                        sprites[layoutCommands[pos + 1 + 1]].draw(g, layoutCommands[pos + 1 + 2], GameCanvas.frameTick % frames, layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], 0, 0, 0);
                    }
                    else
                    {
                        // scrolling text line
                        g.setClip(layoutCommands[pos + 1 + 2], clipY, 0x140 - layoutCommands[pos + 1 + 2] - 14, clipHeight);
                        int textEnd = drawText(g, getString(layoutCommands[pos + 1 + 1]), layoutCommands[pos + 1 + 2] + layoutCommands[pos + 1 + 8], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);

                        // Scroll state lives in layoutCommands: word 8 is the text offset and word
                        // 7 a countdown. Once the text end passes the left edge of the box, the
                        // offset restarts at textEnd + 160 and the countdown at 120.
                        if (textEnd < layoutCommands[pos + 1 + 2])
                        {
                            layoutCommands[pos + 1 + 8] = (short) (textEnd + 160);
                            layoutCommands[pos + 1 + 7] = 120;
                        }
                        // While the offset is negative, a second copy follows 160 pixels after the
                        // first so the line wraps round.
                        if (layoutCommands[pos + 1 + 8] < 0 && textEnd < layoutCommands[pos + 1 + 2] + 160)
                        {
                            drawText(g, getString(layoutCommands[pos + 1 + 1]), (layoutCommands[pos + 1 + 2] + textEnd) + 160, layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);

                        }
                        // At offset zero the line waits out the countdown, and only if its end
                        // reaches 306, the right edge of the clip set above. Shorter lines stay
                        // still.
                        if (layoutCommands[pos + 1 + 8] == 0)
                        {
                            if (textEnd >= 306 && --layoutCommands[pos + 1 + 7] < 0)
                            {
                                layoutCommands[pos + 1 + 8] -= 1;
                            }
                        }
                        else
                        {
                            layoutCommands[pos + 1 + 8] -= 1;
                        }
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;

                case 22:
                    drawWrapped(g, getString(flags[layoutCommands[pos + 1 + 1]]), layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6], layoutCommands[pos + 1 + 7], layoutCommands[pos + 1 + 8], layoutCommands[pos + 1 + 9]);

                    break;

                case 24: // '\030'
                    // Skips when stage names are not loaded or this entry is null.
                    if (textSlots == null || textSlots[layoutCommands[pos + 1 + 1]] == null)
                    {
                        break;
                    }

                    drawText(g, textSlots[layoutCommands[pos + 1 + 1]], layoutCommands[pos + 1 + 2], layoutCommands[pos + 1 + 3], layoutCommands[pos + 1 + 4], layoutCommands[pos + 1 + 5], layoutCommands[pos + 1 + 6]);

                    break;

                case 100: // 'd'
                    // pops one value from valueStack for each argument pair of the command
                    int argCount = (layoutCommands[pos] - 1) / 2;
                    // Arguments come in (index, word) pairs after the type word, so a length word
                    // of 5 gives 2 pairs. Values are popped only when enough are held; otherwise
                    // neither the stack nor the group changes. The last value pushed goes to the
                    // first pair, and each index is offset by i, this command's position in the
                    // group.
                    if (valueStackSize >= argCount)
                    {
                        for (int j = 1; j < layoutCommands[pos]; j += 2)
                        {
                            setLayoutValue(group, layoutCommands[pos + 1 + j] + i, layoutCommands[pos + 1 + j + 1], valueStack[--valueStackSize]);
                        }
                    }

                    break;
            }
            pos += layoutCommands[pos] + 1;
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

            dis.readFully(vm);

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
                    mis.readFully(cm[j]);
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
            mis.close();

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
                        strings[i] = strings[i].substring(0, ax) + (GloftMAM2.instance.getAppProperty("MIDlet-Version")) + strings[i].substring(ax + 5);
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


    // Loads a level in small steps; every call advances loadStep by two.
    private static void runLoadStep() {
        // One step runs per call. Even steps 0 to 16 read the level record, 17 to 79 read the
        // sprite archive, and 82 to 98 set up tilesets, camera, entities and sound.
        System.gc();
        try {
            if (loadStep > 16 && loadStep < 80) {
                // Sprite archive: one entry is read per call.
                loadStep--;
                if (dataStream == null) {
                    if (currentLevel == 6 || currentLevel == 7 || currentLevel == 30) {
                        // Sets bit 32, so on levels 6, 7 and 30 sprite 32 is loaded along with the
                        // bits already set.
                        spriteLoadMask |= 4294967296L;
                    }

                    dataStream = new DataInputStream(openCompressedResource("/sprites"));
                }

                byte spriteId;
                if ((spriteId = dataStream.readByte()) >= 0) {
                    int length;
                    if ((length = dataStream.readInt()) > 0) {
                        // Bit n of spriteLoadMask selects sprite id n. The bound check keeps ids of
                        // 60 and above from reaching sprites[].
                        if ((spriteLoadMask & 1L << spriteId) != 0L && spriteId < sprites.length) {
                            // This slot is non-null only because step 0 filled every empty slot. A
                            // sprite that is already loaded keeps its frames, and the entry is
                            // skipped.
                            if (sprites[spriteId].loadState == 0) {
                                sprites[spriteId].load(dataStream, length);
                            } else {
                                dataStream.skipBytes(length);
                            }
                        } else {
                            // Unselected ids release their frames and the slot becomes null. Ids
                            // past the array end are skipped without advancing loadStep.
                            if (spriteId < sprites.length) {
                                if(sprites[spriteId] != null) {
                                    sprites[spriteId].clearFrames();
                                    sprites[spriteId].dispose();
                                }
                                sprites[spriteId] = null;
                            } else {
                                loadStep--;
                            }

                            dataStream.skipBytes(length);
                        }

                        System.gc();
                    } else if (length == 0) {
                        // A zero length makes this id share sprite 0's object instead of having
                        // its own.
                        sprites[spriteId] = sprites[0];
                    }
                } else if (spriteId <= -2) {
                    // Continue in the next numbered archive file.
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    // A marker of -2 opens "/sprites2", -3 opens "/sprites3", and so on. Entries
                    // continue from the new file.
                    dataStream = new DataInputStream(openCompressedResource(new StringBuffer().append("/sprites").append(-spriteId).toString()));
                } else {
                    // The end marker is -1. 80 plus the final +2 makes the next call run step 82,
                    // the first tileset step.
                    loadStep = 80;
                    dataStream.close();
                    dataStream = null;
                    System.gc();

                    int index;
                    for(index = 0; index < Sprite.primaryPool.length; ++index) {
                        Sprite.primaryPool[index].prepare(3);
                    }

                    for(index = 0; index < Sprite.secondaryPool.length; ++index) {
                        Sprite.secondaryPool[index].prepare(3);
                    }

                    Sprite.preloadShared(0);
                    Sprite.preloadShared(3);

                    for(index = 0; index < 2; ++index) {
                        Sprite sprite;
                        if ((sprite = sprites[index == 0 ? 0 : 28]) != null) {
                            // Tiles 0 and 1 are never animated. Group 0 adds frames to sprite 0
                            // and group 1 to sprite 28. A positive first entry marks an animated
                            // tile, and its entries from index 1 on are the frame values.
                            for(int tile = 2; tile < tileData[index].length; ++tile) {
                                if (animationTable[index][tile][0] > 0) {
                                    Sprite.currentTiles = tileData[index][tile];

                                    for(int frameIndex = 1; frameIndex < animationTable[index][tile].length; ++frameIndex) {
                                        sprite.addFrame(animationTable[index][tile][frameIndex]);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                switch (loadStep) {
                    case 0:
                        unloadLevel();

                        // Every slot must hold a Sprite before the archive steps read loadState
                        // and call load on it.
                        for(int id = 0; id < sprites.length; ++id) {
                            if (sprites[id] == null) {
                                sprites[id] = new Sprite(id);
                            }
                        }

                        releaseSplash();
                        if (stageIndex == 0) {
                            // loadConfig must advance loadStep itself, or this loop never ends.
                            // The reset to 0 lets the closing +2 lead on to step 2.
                            for(loadStep = 0; loadStep < 100; loadConfig()) {
                            }

                            loadStep = 0;
                        }
                    break;

                    case 2: {
                        String path;
                        // Levels up to 5 read "/d1", levels 6 to 14 read "/d2", and the rest read
                        // "/d3".
                        if (currentLevel <= 5) {
                            path = "/d1";
                        } else if (currentLevel <= 14) {
                            path = "/d2";
                        } else {
                            path = "/d3";
                        }

                        dataStream = new DataInputStream(openCompressedResource(path));

                        // Skip to the record of the current level.
                        while(dataStream.readUnsignedByte() != currentLevel) {
                            int length = dataStream.readInt();
                            dataStream.skipBytes(length);
                        }

                        // Consumes the matching record's length. Steps 4 to 14 then read its body
                        // in this order.
                        dataStream.readInt();
                        break;
                    }

                    case 4: {
                        int length = dataStream.readInt();
                        if (currentLevel == 15) {
                            // Level 15 picks its room row from flags[14]. Step 96 clears
                            // triggerIds after entities are prepared.
                            triggerIds = roomTable[flags[14]];
                        }

                        randomRange(0, 2);
                        long unusedValue = 0L;
                        // Copied before entities load. clearGameVars sets this cell to -1.
                        boardQuestRow = progressRecord[55];
                        loadEntities(dataStream, length);
                        break;
                    }

                    case 6: {
                        int length = dataStream.readInt();
                        byte[] scriptBytes = readBytes(dataStream, length);
                        decodeScripts(scriptBytes);
                        break;
                    }

                    case 8:
                        levelStrings = readStrings(dataStream);
                    break;

                    case 10: {
                        currentLayer = new byte[7][];
                        // Source 0 reads the layer from the level record, and 2 reads it from the
                        // file whose name follows. Any other value reads byte-sized width and
                        // height and tile bitmaps from the level record.
                        int source = dataStream.readUnsignedByte();
                        DataInputStream layerStream = dataStream;
                        if (source == 2) {
                            String path = dataStream.readUTF();
                            layerStream = new DataInputStream(openCompressedResource(path));
                        }

                        if (source != 0 && source != 2) {
                            // Masked to 0..255 because readByte is signed.
                            mapWidth = dataStream.readByte() & 255;
                            mapHeight = dataStream.readByte() & 255;
                            loadTileBitmaps(dataStream, mapWidth, mapHeight, currentLayer);
                            newLayer0Tileset = dataStream.readUTF();
                            newLayer1Tileset = dataStream.readUTF();
                        } else {
                            // The stream order must stay: width, height, slot 0, slot 3, first
                            // tileset name, slot 1, slot 4, second tileset name, slot 6.
                            mapWidth = readShort(layerStream);
                            mapHeight = readShort(layerStream);
                            int length = layerStream.readInt();
                            currentLayer[0] = readBytes(layerStream, length);
                            length = layerStream.readInt();
                            currentLayer[3] = readBytes(layerStream, length);
                            newLayer0Tileset = layerStream.readUTF();
                            length = layerStream.readInt();
                            currentLayer[1] = readBytes(layerStream, length);
                            length = layerStream.readInt();
                            currentLayer[4] = readBytes(layerStream, length);
                            newLayer1Tileset = layerStream.readUTF();
                            length = layerStream.readInt();
                            activeTiles = currentLayer[6] = readBytes(layerStream, length);
                            if (source == 2) {
                                layerStream.close();
                            }
                        }

                        // Layer 0 spans slots 0 to 1 and repeats every mapWidth by mapHeight
                        // tiles. Slots 2 and 5 come from the next step.
                        activeTiles = currentLayer[6];
                        layerFirst[0] = 0;
                        layerLast[0] = 1;
                        layerColumns[0] = mapWidth;
                        layerRows[0] = mapHeight;
                        break;
                    }

                    case 12: {
                        // A zero byte means the level has no third tileset, so its sprite and
                        // remembered name are dropped.
                        if (dataStream.readUnsignedByte() != 0) {
                            int source = dataStream.readUnsignedByte();
                            DataInputStream layerStream = null;
                            if (source == 0) {
                                layerStream = dataStream;
                            } else if (source == 2) {
                                String path = dataStream.readUTF();
                                layerStream = new DataInputStream(openCompressedResource(path));
                            }

                            backdropColumns = readShort(layerStream);
                            backdropRows = readShort(layerStream);
                            int length = layerStream.readInt();
                            currentLayer[2] = readBytes(layerStream, length);
                            length = layerStream.readInt();
                            currentLayer[5] = readBytes(layerStream, length);
                            newLayer2Tileset = layerStream.readUTF();
                            if (source == 2) {
                                layerStream.close();
                            }

                            layerFirst[1] = 2;
                            layerLast[1] = 2;
                            layerColumns[1] = backdropColumns;
                            layerRows[1] = backdropRows;
                        } else {
                            layers[2] = null;
                            layer2Tileset = null;
                        }
                        break;
                    }

                    case 14:
                        altMapLayer = new byte[7][];
                        if (dataStream.readUnsignedByte() != 0) {
                            int source = dataStream.readUnsignedByte();
                            DataInputStream layerStream = dataStream;
                            if (source == 2) {
                                String path = dataStream.readUTF();
                                layerStream = new DataInputStream(openCompressedResource(path));
                            }

                            if (source != 0 && source != 2) {
                                altMapWidth = dataStream.readByte() & 255;
                                altMapHeight = dataStream.readByte() & 255;
                                loadTileBitmaps(dataStream, altMapWidth, altMapHeight, altMapLayer);
                                newAltLayer0Tileset = dataStream.readUTF();
                                newAltLayer1Tileset = dataStream.readUTF();
                            } else {
                                altMapWidth = readShort(layerStream);
                                altMapHeight = readShort(layerStream);
                                int length = layerStream.readInt();
                                altMapLayer[0] = readBytes(layerStream, length);
                                length = layerStream.readInt();
                                altMapLayer[3] = readBytes(layerStream, length);
                                newAltLayer0Tileset = layerStream.readUTF();
                                length = layerStream.readInt();
                                altMapLayer[1] = readBytes(layerStream, length);
                                length = layerStream.readInt();
                                altMapLayer[4] = readBytes(layerStream, length);
                                newAltLayer1Tileset = layerStream.readUTF();
                                length = layerStream.readInt();
                                altMapLayer[6] = readBytes(layerStream, length);
                                if (source == 2) {
                                    layerStream.close();
                                }
                            }

                            // The back layer shares slots 2 and 5 with the current layer rather
                            // than reading its own.
                            altMapLayer[2] = currentLayer[2];
                            altMapLayer[5] = currentLayer[5];
                        } else {
                            altLayers[0] = null;
                            altLayers[1] = null;
                            altLayers[2] = null;
                            altLayer0Tileset = null;
                            altLayer1Tileset = null;
                            newAltLayer0Tileset = null;
                            newAltLayer1Tileset = null;
                        }
                    break;

                    case 16:
                        dataStream.close();
                        dataStream = null;
                    break;

                    case 82:
                        // Needs currentLevel of at least 1. When the flag value changes, every
                        // remembered tileset name is cleared, so steps 82 to 90 reload all
                        // tilesets.
                        if (levelParams != stageParams[currentLevel - 1]) {
                            layer0Tileset = null;
                            layer1Tileset = null;
                            layer2Tileset = null;
                            altLayer0Tileset = null;
                            altLayer1Tileset = null;
                        }

                        levelParams = stageParams[currentLevel - 1];
                        if (newLayer0Tileset != null) {
                            // A tileset sprite is rebuilt only when its name differs from the one
                            // loaded before. Otherwise the existing sprite stays.
                            if (layer0Tileset == null || layer0Tileset.compareTo(newLayer0Tileset) != 0) {
                                Sprite sprite = new Sprite(200);
                                layers[0] = sprite;
                                sprite.load(newLayer0Tileset);
                                layer0Tileset = newLayer0Tileset;
                                newLayer0Tileset = null;
                            }
                        }
                    break;

                    case 84:
                        if (newLayer1Tileset != null && (layer1Tileset == null || layer1Tileset.compareTo(newLayer1Tileset) != 0)) {
                            // Equal names make layer 1 reuse layer 0's sprite object instead of
                            // loading a second copy.
                            if (layer0Tileset != null && newLayer1Tileset.compareTo(layer0Tileset) == 0) {
                                layers[1] = layers[0];
                            } else {
                                Sprite sprite = new Sprite(201);
                                layers[1] = sprite;
                                sprite.load(newLayer1Tileset);
                            }

                            layer1Tileset = newLayer1Tileset;
                            newLayer1Tileset = null;
                        }
                    break;

                    case 86:
                        if (newLayer2Tileset != null) {
                            if (layer0Tileset != null && layer0Tileset.compareTo(newLayer2Tileset) == 0) {
                                layers[2] = layers[0];
                            } else if (layer1Tileset != null && layer1Tileset.compareTo(newLayer2Tileset) == 0) {
                                layers[2] = layers[1];
                            } else if (layer2Tileset == null || layer2Tileset.compareTo(newLayer2Tileset) != 0) {
                                Sprite sprite = layers[2] = new Sprite(202);
                                layer2Tileset = newLayer2Tileset;
                                sprite.load(layer2Tileset);
                            }

                            // The back layer's third slot holds the same sprite object as
                            // layers[2].
                            altLayers[2] = layers[2];
                            newLayer2Tileset = null;
                        }
                    break;

                    case 88:
                        if (newAltLayer0Tileset != null && (altLayer0Tileset == null || altLayer0Tileset.compareTo(newAltLayer0Tileset) != 0)) {
                            altLayer0Tileset = newAltLayer0Tileset;
                            Sprite sprite = new Sprite(203);
                            altLayers[0] = sprite;
                            sprite.load(altLayer0Tileset);
                            newAltLayer0Tileset = null;
                        }
                    break;

                    case 90:
                        if (newAltLayer1Tileset != null && (altLayer1Tileset == null || altLayer1Tileset.compareTo(newAltLayer1Tileset) != 0)) {
                            altLayer1Tileset = newAltLayer1Tileset;
                            // Equal names give altLayers[1] the same object as altLayers[0].
                            if (altLayer0Tileset != null && newAltLayer1Tileset.compareTo(altLayer0Tileset) == 0) {
                                altLayers[1] = altLayers[0];
                            } else {
                                Sprite sprite = new Sprite(204);
                                altLayers[1] = sprite;
                                sprite.load(altLayer1Tileset);
                            }
                        }
                    break;

                    case 92:
                        createImages();
                    break;

                    case 94:
                        cameraMinX = 0;
                        // Tiles are 20 pixels and the view is 320 by 200. A 30 by 15 map gives
                        // cameraMaxX 280 and cameraMaxY 100. A map smaller than the view gives a
                        // negative maximum.
                        cameraMaxX = mapWidth * 20 - 320;
                        cameraMinY = 0;
                        cameraMaxY = mapHeight * 20 - 200;
                    break;

                    case 96:
                        for(int id = 0; id < entityCount; ++id) {
                            Entity entity;
                            (entity = entities[id]).prepare();
                            if (entity.kind == 1 || entity.kind == 77) {
                                entity.activate();
                                entity.flags |= 128;
                            }

                            if (entity.kind == 0 && (entity.flags & 16) != 0) {
                                // -17 clears bit 16 only.
                                entity.flags &= -17;
                                setTileAt(entity.posX, entity.posY, (byte)20);
                            }
                        }

                        if (savedPlayerX > 0 && savedPlayerY > 0) {
                            // The saved values are shifted left 8 bits, so 5 becomes 1280. Both
                            // must be above zero, so a saved position with a zero coordinate is
                            // not applied.
                            player.setPosition(savedPlayerX << 8, savedPlayerY << 8);
                            savedPlayerX = 0;
                            savedPlayerY = 0;
                            if (savedFacing >= 0) {
                                player.facing = savedFacing;
                                player.setState(0);
                            }
                        }

                        triggerIds = null;
                        cameraMode = 0;
                    break;

                    case 98:
                        setIgnore(-1, 1);
                        toggleWorldMode();
                        playLevelMusic(currentLevel);
                        // On most levels toggleWorldMode runs twice, which restores the earlier
                        // mode. On levels 10 and 12 it runs once, leaving the mode flipped.
                        if (currentLevel != 10 && currentLevel != 12) {
                            toggleWorldMode();
                        }

                        // levelRecord[1] holds the level id of the saved state. clearGameVars sets it
                        // to -1, so no level matches after a reset.
                        if (levelRecord[1] == currentLevel) {
                            loadGame();
                            if (currentLevel == 4) {
                                playSound(21);
                            }
                        } else {
                            snapCamera = true;
                            updateCamera();
                            // Levels 15, 31 and 32 are entered without writing a save.
                            if (currentLevel != 15 && currentLevel != 32 && currentLevel != 31) {
                                saveGame(0);
                            }

                            if (sprites[38] != null) {
                                if (currentLevel == 12) {
                                    sprites[38].variant = 1;
                                } else {
                                    sprites[38].variant = 0;
                                }
                            }

                            updateCamera();
                            clampCameraToBounds();
                            updateState();
                            fullRedraw = true;
                            backdropStale = true;
                        }
                    break;

                    default:
                    break;
                }
            }
        } catch (Exception e) {
        }

        // This runs even after the catch swallows an exception, so a failing step is skipped, not
        // retried. In the archive range the decrement above makes the net advance one per entry.
        // An id past the array end decrements twice and leaves loadStep unchanged.
        loadStep += 2;
    }

    private static void playLevelMusic(int level) {
        // Levels 1, 9 and 23 play sound 14, and level 4 plays 21. Levels 5, 10, 16, 22 and 25 play
        // 20, and levels 7 and 8 play 18. Other levels start nothing.
        if (level != 1 && level != 9 && level != 23) {
            if (level == 4) {
                playSound(21);
            } else if (level != 5 && level != 25 && level != 16 && level != 10 && level != 22) {
                if (level == 7 || level == 8) {
                    playSound(18);
                }
            } else {
                playSound(20);
            }
        } else {
            playSound(14);
        }
    }

    private static void clearGameVars() {
        for(int index = 0; index < flags.length; ++index) {
            flags[index] = 0;
        }

        for(int index = 0; index < eventCounters.length; ++index) {
            eventCounters[index] = 0;
        }

        levelRecord[1] = -1;

        // Starts at 1, so progressRecord[0] keeps its value across a reset.
        for(int index = 1; index < progressRecord.length; ++index) {
            progressRecord[index] = 0;
        }

        specialQuestPage = -1;
        questPage = -1;
        questText = null;
        specialQuestText = null;
        specialQuestBanner = -1;
        questBanner = -1;
        boardQuestRow = -1;
        pendingBoardRow = -1;
        progressRecord[55] = -1;
    }

    private static void resetLevelState() {
        setMode((byte)0, 0);
        screenPixels = null;
        originalPixels = null;
        textSlots = null;
        pendingBoardRow = -1;
        historyTop = 0;
        branchTop = 0;
        fastForward = false;
        dialogLayout = -1;
        currentText = null;
        noticeId = -1;
        // Level 26 starts with weather at 2; every other level starts at 0.
        if (currentLevel == 26) {
            weather = 2;
        } else {
            weather = 0;
        }

        activeSpeaker = null;
        GameData.pendingEntry = null;
        GameData.pendingCount = 0;
        Hero.actionQueued = false;
        Hero.actionRunning = false;
        Hero.queuedAction = null;
        Hero.heldObject = null;
        Hero.targetY = -1;
        Hero.targetX = -1;

        for(int index = 0; index < labelBuffer.length; ++index) {
            labelBuffer[index] = null;
        }

        taskCount = 0;
        ringFrame = -1;
        focusActor = null;
        previousFocus = null;
        focusSprite = null;
        shakeSign = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        // The camera range is offset by mapOriginX and mapOriginY. unloadLevel calls this before
        // zeroing them, and step 94 later sets the range again without the offset.
        cameraMinX = mapOriginX;
        cameraMaxX = mapOriginX + mapWidth * 20 - 320;
        cameraMinY = mapOriginY;
        cameraMaxY = mapOriginY + mapHeight * 20 - 200;
        particleSource = null;
        buildings = null;
        activeObjects.removeAllElements();
        cheatToggle = false;
        fadeCountdown = 0;
    }

    private static void unloadLevel() {
        resetLevelState();
        currentLayer = (byte[][])null;
        altMapLayer = (byte[][])null;
        activeTiles = null;
        backdropY = 0;
        scripts = (byte[][][])null;
        scriptIds = null;
        scriptFrames = null;
        scriptEndFrames = null;
        scriptStates = null;
        entityCount = 0;
        entities = null;
        activationBoxCount = 0;
        activationBoxes = (int[][])null;
        backdropBoxCount = 0;
        backdropBoxes = (int[][])null;
        actorList.removeAllElements();
        activeEntities.removeAllElements();
        pendingEvents.removeAllElements();
        player = null;
        levelStrings = null;
        stopSound();
        if (altMapActive) {
            // While altMapActive is set, the two arrays are swapped back here before the flag is
            // cleared.
            Sprite[] swap = layers;
            layers = altLayers;
            altLayers = swap;
        }

        altMapActive = false;
        worldMode = false;
        mapOriginX = 0;
        mapOriginY = 0;

        // Clears every tile's animated marker, so only tiles the next level marks receive frames
        // when the sprite archive ends.
        for(int group = 0; group < animationTable.length; ++group) {
            for(int tile = 0; tile < animationTable[group].length; ++tile) {
                animationTable[group][tile][0] = 0;
            }
        }

        for(int index = 0; index < bufferGraphics.length; ++index) {
            if (bufferGraphics[index] != null) {
                // Blanks both buffers to black.
                bufferGraphics[index].setColor(0);
                bufferGraphics[index].fillRect(0, 0, bufferWidth, bufferHeight);
            }
        }

        releaseResources();
        Sprite.releaseShared(3);
        System.gc();
    }

    /**
     * Disposes pooled, per-level and tileset sprites and forgets the tileset names, so steps 82 to
     * 90 load every tileset afresh.
     */
    private static void releaseResources() {
        if (Sprite.primaryPool != null) {
            for(int index = 0; index < Sprite.primaryPool.length; ++index) {
                Sprite.primaryPool[index].clearFrames();
                Sprite.primaryPool[index].dispose();
                Sprite.primaryPool[index] = null;
            }

            Sprite.primaryPool = null;
            System.gc();
        }

        if (Sprite.secondaryPool != null) {
            for(int index = 0; index < Sprite.secondaryPool.length; ++index) {
                Sprite.secondaryPool[index].clearFrames();
                Sprite.secondaryPool[index].dispose();
                Sprite.secondaryPool[index] = null;
            }

            Sprite.secondaryPool = null;
            System.gc();
        }

        Sprite.releaseShared(3);

        // Sprites 16, 19, 58 and 59 are kept across levels.
        int index;
        for(index = 0; index < sprites.length; ++index) {
            if (sprites[index] != null && index != 58 && index != 16 && index != 59 && index != 19) {
                sprites[index].clearFrames();
                sprites[index].dispose();
                sprites[index] = null;
            }
        }

        System.gc();

        for(index = 0; index < layers.length; ++index) {
            if (layers[index] != null) {
                layers[index].clearFrames();
                layers[index].dispose();
                layers[index] = null;
            }
        }

        System.gc();

        for(index = 0; index < altLayers.length; ++index) {
            if (altLayers[index] != null) {
                altLayers[index].clearFrames();
                altLayers[index].dispose();
                altLayers[index] = null;
            }
        }

        System.gc();
        altLayer0Tileset = null;
        altLayer1Tileset = null;
        layer0Tileset = null;
        layer1Tileset = null;
        layer2Tileset = null;
        newLayer0Tileset = null;
        newLayer1Tileset = null;
        newLayer2Tileset = null;
        newAltLayer0Tileset = null;
        newAltLayer1Tileset = null;
        levelParams = 0;
        gradientImages = null;
        screenPixels = null;
        originalPixels = null;
        System.gc();
    }

    public static void setTextSlot(int slot, String text) {
        // Created on first use; slot must be 0 to 3. resetLevelState drops the array.
        if (textSlots == null) {
            textSlots = new String[4];
        }

        textSlots[slot] = text;
    }

    public static int layoutId(int value) {
        return value;
    }

    // Walks the length-prefixed records that start at layoutStarts[layer].
    private static int layoutIndex(int layer, int count, int offset) {
        int position = layoutStarts[layer];
        ++position;
        int index = position + 1;

        for(int record = 0; record < count; ++record) {
            index += layoutCommands[index - 1] + 1;
        }

        return index + offset;
    }

    public static void setLayoutValue(int layer, int count, int offset, int value) {
        layoutCommands[layoutIndex(layer, count, offset)] = (short)value;
    }

    private static void addLayoutValue(int layer, int count, int offset, int value) {
        layoutCommands[layoutIndex(layer, count, offset)] += (short)value;
    }

    private static short getLayoutValue(int layer, int count, int offset) {
        return layoutCommands[layoutIndex(layer, count, offset)];
    }


    /**
     * Call this repeatedly. Each call performs at most one load step and then increments loadStep.
     */
    private static void loadConfig() {
        try {
            if (loadStep <= 0) {
                // The config fields are read strictly in sequence with no markers, so each field's
                // position depends on every earlier count. Reordering any read shifts all later
                // ones.
                dataStream = new DataInputStream(openCompressedResource("/config"));
                int numConfigBytes;
                kindSpriteIds = new byte[numConfigBytes = dataStream
                        .readUnsignedByte()];
                dataStream.readFully(kindSpriteIds);
                int numTileGroups;
                tileData = new byte[numTileGroups = dataStream.readUnsignedByte()][][];
                for (int i = 0; i < numTileGroups; i++) {
                    int numTileRows = dataStream.readUnsignedByte();
                    int numTileCols = dataStream.readUnsignedByte();
                    tileData[i] = new byte[numTileRows][numTileCols];
                    for (int j = 0; j < numTileRows; j++) {
                        dataStream.readFully(tileData[i][j]);
                    }
                }
                animationTable = new byte[numTileGroups][][];
                for (int i = 0; i < numTileGroups; i++) {
                    // Each tile row gets one animation entry list.
                    animationTable[i] = new byte[tileData[i].length][];
                    for (int j = 0; j < animationTable[i].length; j++) {
                        // The stored count leaves out slot 0. For example, a byte of 3 gives an
                        // array of 4, with the bytes filling positions 1 to 3.
                        int entryCount = dataStream.readUnsignedByte();
                        entryCount++;
                        animationTable[i][j] = new byte[entryCount];
                        // posição 0 fica livre; os bytes lidos começam em 1
                        for (int k = 1; k < entryCount; k++) {
                            animationTable[i][j][k] = dataStream
                                    .readByte();
                        }
                    }
                }
                globalStrings = readStrings(dataStream);
                short nRows = dataStream.readShort();
                short nCols = dataStream.readShort();
                Character.kindStats = new short[nRows][nCols];
                for (int i = 0; i < nRows; i++) {
                    for (int j = 0; j < nCols; j++) {
                        Character.kindStats[i][j] = dataStream.readShort();
                    }
                }
                // This table is not read from the stream. It has 3 rows, and its width comes from
                // the sound table read just before it.
                GameTables.soundOn = new short[3][nCols];
                short nRows2 = dataStream.readShort();
                short nCols2 = dataStream.readShort();
                GameTables.mainMenuItemsNoSave = new short[nRows2][nCols2];
                for (int i = 0; i < nRows2; i++) {
                    for (int j = 0; j < nCols2; j++) {
                        GameTables.mainMenuItemsNoSave[i][j] = dataStream.readShort();
                    }
                }
                short nRows3 = dataStream.readShort();
                short nCols3 = dataStream.readShort();
                GameTables.layers = new short[nRows3][nCols3];
                for (int i = 0; i < nRows3; i++) {
                    for (int j = 0; j < nCols3; j++) {
                        GameTables.layers[i][j] = dataStream.readShort();
                    }
                }
                // Exactly 5 tables are read, fixed by the length of equipmentTables.
                for (int i = 0; i < equipmentTables.length; i++) {
                    short tableRows = dataStream.readShort();
                    short tableCols = dataStream.readShort();
                    equipmentTables[i] = new short[tableRows][tableCols];
                    for (int j = 0; j < tableRows; j++) {
                        for (int k = 0; k < tableCols; k++) {
                            equipmentTables[i][j][k] = dataStream.readShort();
                        }
                    }
                }
                // This count is a signed byte, unlike the unsigned counts above.
                questBoards = new short[dataStream.readByte()][][];
                for (int i = 0; i < questBoards.length; i++) {
                    questBoards[i] = new short[dataStream.readShort()][];
                    short numAnimCols = dataStream.readShort();
                    for (int j = 0; j < questBoards[i].length; j++) {
                        // All rows of one table share numAnimCols, but only columns 0 to 4 come
                        // from the stream. The table needs at least 5 columns, and any further
                        // columns stay 0.
                        questBoards[i][j] = new short[numAnimCols];
                        questBoards[i][j][0] = dataStream
                                .readShort();
                        questBoards[i][j][1] = dataStream
                                .readShort();
                        questBoards[i][j][2] = dataStream
                                .readShort();
                        questBoards[i][j][3] = dataStream
                                .readShort();
                        questBoards[i][j][4] = dataStream
                                .readShort();
                    }
                }
                GameTables.lookupValues = new short[dataStream.readShort()];
                for (int i = 0; i < GameTables.lookupValues.length; i++) {
                    GameTables.lookupValues[i] = dataStream.readShort();
                }
                GameTables.activeMenuItems = new short[dataStream.readShort()];
                for (int i = 0; i < GameTables.activeMenuItems.length; i++) {
                    GameTables.activeMenuItems[i] = dataStream
                            .readShort();
                }
                layoutStarts = new short[dataStream.readShort()];
                for (int i = 0; i < layoutStarts.length; i++) {
                    layoutStarts[i] = dataStream.readShort();
                }
                layoutCommands = new short[dataStream.readShort()];
                for (int i = 0; i < layoutCommands.length; i++) {
                    layoutCommands[i] = dataStream.readShort();
                }
                // These counts are signed bytes, while each value is a 4-byte int.
                sineTable = new int[dataStream.readByte()];
                for (int i = 0; i < sineTable.length; i++) {
                    sineTable[i] = dataStream.readInt();
                }
                tangentTable = new int[dataStream.readByte()];
                for (int i = 0; i < tangentTable.length; i++) {
                    tangentTable[i] = dataStream.readInt();
                }
                dataStream.close();
                // Dropping the field lets the closed stream be collected.
                dataStream = null;
            } else if (loadStep > 2 && loadStep > 81) {
                // etapa 82: sons e buffers; etapa 83: scripts
                if (loadStep <= 82) {
                    loadSounds();
                    initBuffers();
                } else if (loadStep <= 83) {
                    loadScripts();
                }
            }
        } catch (Exception e) {
        }
        // This runs even when the step threw, because exceptions are swallowed, so every call
        // moves on exactly one step. A failed step 0 leaves the config tables only partly filled.
        loadStep++;
    }

    /**
     * Does nothing if the image is already loaded. If loading fails, splashImage stays null.
     */
    private static void loadSplash() {
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/splash.png");
                // Asks for a collection right after the large image is allocated.
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    private static void releaseSplash() {
        splashImage = null;
        // Requests collection now that the splash image is no longer referenced.
        System.gc();
    }

    /**
     * Reads every script line, then the fixed-size page records, from "/scripts".
     */
    private static void loadScripts() {
        DataInputStream dataStream;
        try {
            short numScripts;
            eventScripts = new byte[numScripts = readShort(dataStream = new DataInputStream(
                    openCompressedResource("/scripts")))][][];
            // One byte per script, sized by the same count.
            eventCounters = new byte[numScripts];
            for (int index1 = 0; index1 < numScripts; index1++) {
                int numLines = dataStream.readUnsignedByte();
                eventScripts[index1] = new byte[numLines][];
                for (int index2 = 0; index2 < numLines; index2++) {
                    int lineLen = dataStream.readUnsignedByte();
                    // One byte beyond the line length is allocated and never read, so it stays 0.
                    // A line of 5 bytes is held in an array of 6.
                    eventScripts[index1][index2] = new byte[lineLen + 1];
                    dataStream.readFully(eventScripts[index1][index2], 0, lineLen);
                }
            }
            short numRecords;
            // Each record is 13 bytes, so 4 records take 52 bytes.
            questRecords = new byte[(numRecords = readShort(dataStream)) * 13];
            dataStream.readFully(questRecords);
            dataStream.close();
        } catch (IOException ioe) {
        }
    }


    // Runs the scripts of the given entry whose trigger bits match; returns true when a script
    // stopped part-way and keeps its resume offset in its last byte.
    public static boolean runScript(int entry, int flags, Character target) {
        if (entry >= 0 && entry < eventScripts.length) {
            byte[][] scripts = eventScripts[entry];
            // Scripts are tried from last to first. Only the first one whose trigger bits and
            // conditions match is run in a call, unless opcode 28 asks for a restart.
            for (int i = scripts.length - 1; i >= 0; i--) {
                byte[] script = scripts[i];
                byte triggers = script[0];
                if ((triggers & flags) != 0) {
                    int pos = 1;
                    pos++;
                    byte conditions;
                    // Condition bits, with operands in this order:
                    if ((conditions = script[1]) != 0) {
                        if ((conditions & 0x20) != 0) {
                            pos++;
                            int pageId = script[2] & 0xff;
                            if (specialQuestPage != pageId && questPage != pageId) {
                                continue;
                            }
                        }
                        if ((conditions & 1) != 0) {
                            int flagIndex = script[pos++] & 0xff;
                            int limit = script[pos++] & 0xff;
                            if (GameCanvas.flags[flagIndex] < limit) {
                                continue;
                            }
                        }
                        if ((conditions & 2) != 0) {
                            int flagIndex = script[pos++] & 0xff;
                            int limit = script[pos++] & 0xff;
                            if (GameCanvas.flags[flagIndex] > limit) {
                                continue;
                            }
                        }
                        if ((conditions & 4) != 0 && eventCounters[entry] < (script[pos++] & 0xff)) {
                            continue;
                        }
                    }
                    byte result = script[pos++];
                    // With both 0x001 and 0x100 set, the call only hands the result byte of the
                    // first matching script to target and runs no opcodes. Opcode 7 uses this to
                    // refresh the result after it changes eventCounters.
                    if ((flags & 257) == 257) {
                        target.resultCode = result;
                        return false;
                    }
                    // The last byte of every script is not an opcode. It holds the offset of the
                    // opcode to resume at, and 0 means start right after the header. It is stored
                    // with (byte) and read back with & 0xff, so every opcode that can suspend must
                    // start at offset 255 or less.
                    int end = script.length - 1;
                    int opStart = script[script.length - 1] & 0xff;
                    int resumeAt = 0;
                    if (opStart > 0) {
                        pos = opStart;
                        // resumeAt marks the opcode that suspended the previous run. Opcodes
                        // compare opStart with it. On the re-run they skip a side effect already
                        // done, such as opening a screen or changing a flag. Opcodes 15, 16, 28
                        // and 48 instead run the follow-up that waited for that screen.
                        resumeAt = opStart;
                    }
                    boolean active = true;
                    // 16416 is the value at the start of each run; opcodes 15 and 16 switch it to
                    // 28784.
                    confirmKeys = 16416;
                    boolean suspended = false;
                    boolean restart = false;

                    while (pos < end) {
                        opStart = pos;
                        byte op = script[pos++];
                        switch (op) {
                            case 0: {
                                short x = readShort(script, pos);
                                pos += 2;
                                short y = readShort(script, pos);
                                pos += 2;
                                short facing = readShort(script, pos);
                                pos += 2;
                                // Every opcode reads its operands before it tests active, so pos
                                // stays in step with the byte stream even inside a skipped branch.
                                // An opcode that read its operands only when active would make the
                                // rest of the script decode as garbage.
                                if (active) {
                                    // Operands are multiplied by 256 * 5 / 4, so x = 16 gives
                                    // 5120. A negative facing keeps the current facing and state.
                                    player.setPosition((x * 256 * 5) / 4, (y * 256 * 5) / 4);
                                    if (facing >= 0) {
                                        player.facing = facing;
                                        player.setState(0);
                                    }
                                    setIgnore(-1, 4);
                                    snapCamera = true;
                                    fullRedraw = true;
                                    updateCamera();
                                }
                                break;
                            }
                            case 1: {
                                byte operation = script[pos++];
                                short amount = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    if (operation == 2)
                                        player.handleEvent(target, 23, 210, 0, -amount);
                                    else if (operation == 1)
                                        player.handleEvent(target, 23, 210, 0, amount);
                                    else
                                        GameCanvas.flags[210] = amount;
                                }
                                break;
                            }
                            case 2: {
                                short amount = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    player.handleEvent(target, 17, 0, 0, amount);
                                }
                                break;
                            }
                            case 4: {
                                short id = readShort(script, pos);
                                pos += 2;
                                Entity entity;
                                // An id of 0 or less means the target itself.
                                if (active && (entity = acquireEntryFlagged(id <= 0 ? target.id : (int) id, false)) != null) {
                                    entity.flags |= 0x88;
                                }
                                break;
                            }
                            case 5: {
                                int flagIndex = script[pos++] & 0xff;
                                byte operation = script[pos++];
                                int value = script[pos++] & 0xff;
                                if (active && resumeAt != opStart) {
                                    if (operation == 2)
                                        player.handleEvent(target, 23, flagIndex, 0, -value);
                                    else if (operation == 1)
                                        player.handleEvent(target, 23, flagIndex, 0, value);
                                    else
                                        GameCanvas.flags[flagIndex] = (short) value;
                                    player.handleEvent(target, 21, 0, 0, 1);
                                    // With mode nonzero the script suspends here. The re-run
                                    // reaches this opcode with resumeAt equal to opStart, so the
                                    // flag change is not applied twice.
                                    if (gameMode != 0) {
                                        suspended = true;
                                    }
                                }
                                break;
                            }
                            case 7: {
                                byte operation = script[pos++];
                                int value = script[pos++] & 0xff;
                                if (active) {
                                    // eventCounters holds bytes, so adding or subtracting wraps
                                    // modulo 256. The following runScript call then only updates
                                    // target.resultCode.
                                    if (operation == 2) eventCounters[entry] -= value;
                                    else if (operation == 1) eventCounters[entry] += value;
                                    else eventCounters[entry] = (byte) value;
                                    runScript(entry, 257, target);
                                }
                                break;
                            }
                            case 8: {
                                short id = readShort(script, pos);
                                pos += 2;
                                Entity entity;
                                if (active && (entity = acquireEntry(id <= 0 ? target.id : (int) id)) != null && ((Character) entity).frames != null) {
                                    entity.flags &= ~8;
                                }
                                break;
                            }
                            case 9: {
                                short value = readShort(script, pos);
                                pos += 2;
                                short slotValue = readShort(script, pos);
                                pos += 2;
                                if (active && resumeAt != opStart) {
                                    player.handleEvent(target, 26, 0, 0, 0);
                                    dialogLayout = layoutId(6);
                                    // A negative slot value falls back to altLayers[11] of a
                                    // stage-8 target when that is positive.
                                    if (slotValue < 0 && target.kind == 8 && target.params[11] > 0)
                                        slotValue = target.params[11];
                                    setLayoutValue(dialogLayout, 2, 1, slotValue);
                                    setLayoutValue(dialogLayout, 3, 1, value);
                                    setMode((byte) 6, value);
                                    suspended = true;
                                }
                                break;
                            }
                            case 15:
                            case 16: {
                                short textId = readShort(script, pos);
                                pos += 2;
                                short second = readShort(script, pos);
                                pos += 2;
                                short third = readShort(script, pos);
                                pos += 2;
                                short extra = 0;
                                if (op == 15) {
                                    extra = readShort(script, pos);
                                    pos += 2;
                                }

                                if (!active) break;
                                confirmKeys = 28784;

                                // confirmKeys is switched before this check, so it reads 28784 on
                                // the re-run as well. The text itself is queued only on the first
                                // pass.
                                if (resumeAt == opStart) break;

                                // Text box arguments are pushed onto valueStack, which has 16
                                // slots. Opcode 15 pushes five values and 16 pushes four, in the
                                // order slot value, extra, third, second, text id. valueStackSize
                                // is not reset here.
                                if (target.kind == 8 && target.params[11] > 0)
                                    valueStack[valueStackSize++] = target.params[11];
                                else
                                    valueStack[valueStackSize++] = getLayoutValue(6, 2, 1);
                                wrapText(getString(textId), 300, 0);

                                // Two wrapped lines fill a page, and the division truncates. Three
                                // lines give 1 page and the single-page variant; five lines give 2
                                // pages and variant 68 or 67.
                                int pages = lineCount / 2;

                                if (op == 15) {
                                    valueStack[valueStackSize++] = extra;
                                    if (pages > 1) dialogLayout = layoutId(68);
                                    else dialogLayout = layoutId(1);
                                } else {
                                    if (pages > 1) dialogLayout = layoutId(67);
                                    else dialogLayout = layoutId(2);
                                }

                                valueStack[valueStackSize++] = third;
                                valueStack[valueStackSize++] = second;
                                valueStack[valueStackSize++] = textId;

                                player.handleEvent(target, 26, 0, 0, 0);
                                setMode((byte) 11, 0);
                                suspended = true;
                                break;
                            }
                            case 17: {
                                // Opcodes 17, 20, 23 and 44 open a branch block by pushing the
                                // enclosing active state. Opcodes 18, 21, 24, 25 and 45 switch
                                // branches only when that enclosing state was active, and 19, 22,
                                // 26 and 46 pop it. These run even while active is false, which
                                // keeps pushes and pops balanced. branchStack has ten entries, so
                                // a push that takes branchTop past 9 throws
                                // ArrayIndexOutOfBoundsException.
                                branchStack[++branchTop] = active;
                                if (active) {
                                    if (GameCanvas.flags[255] == 0) {
                                        active = true;
                                        // pos - 3 points at the two bytes just before this opcode
                                        // byte. Opcode 17 therefore reuses the last 2-byte operand
                                        // of the preceding opcode as its page id, and must
                                        // directly follow an opcode such as 27 whose final operand
                                        // is that id.
                                        short pageId = readShort(script, pos - 3);
                                        int offset = pageId * 13;
                                        String str = getString(readShort(questRecords, offset + 8));
                                        if ((questRecords[offset + 12] & 2) != 0) {
                                            specialQuestPage = pageId;
                                            specialQuestText = str;
                                        } else {
                                            questPage = pageId;
                                            questText = str;
                                            boardQuestRow = pendingBoardRow;
                                            progressRecord[55] = (byte) boardQuestRow;
                                            pendingBoardRow = -1;
                                        }
                                        player.handleEvent(null, 14, 0, 0, pageId);
                                    } else {
                                        active = false;
                                    }
                                }
                                break;
                            }
                            case 18: {
                                if (branchStack[branchTop])
                                    active = !active;
                                pendingBoardRow = -1;
                                break;
                            }
                            case 19: {
                                if (branchStack[branchTop]) {
                                    // Closing the block restores flags[255] from history when the
                                    // enclosing block was active. Opcode 19 applies effect 21 only
                                    // if its branch ended inactive, while 22 and 26 always apply
                                    // it.
                                    GameCanvas.flags[255] = history[historyTop--];
                                    if (!active) player.handleEvent(null, 21, 0, 0, 0);
                                }
                                active = branchStack[branchTop--];
                                break;
                            }
                            case 20:
                            case 23: {
                                branchStack[++branchTop] = active;
                                if (active)
                                    active = GameCanvas.flags[255] == 0;
                                break;
                            }
                            case 21:
                            case 24: {
                                if (branchStack[branchTop])
                                    active = GameCanvas.flags[255] == 1;
                                break;
                            }
                            case 22:
                            case 26: {
                                if (branchStack[branchTop]) {
                                    GameCanvas.flags[255] = history[historyTop--];
                                    player.handleEvent(null, 21, 0, 0, 0);
                                }
                                active = branchStack[branchTop--];
                                break;
                            }
                            case 25: {
                                if (branchStack[branchTop])
                                    active = GameCanvas.flags[255] == 2;
                                break;
                            }
                            case 27: {
                                short pageId = readShort(script, pos);
                                pos += 2;

                                if (active && specialQuestPage != pageId && questPage != pageId && resumeAt != opStart) {
                                    // questRecords holds 13 bytes per page: shorts at 0 (name
                                    // string), 2 (wizPoints), 4 (hp), 6 (attack) and 8 (a second
                                    // string), then a flag byte at 12. Bit 1 of the flag byte
                                    // picks screen 11 over 5 here, and bit 2 picks specialQuestPage over
                                    // questPage in opcode 17. Page 3, for example, starts at 39 and
                                    // its flag byte is at 51.
                                    int offset = pageId * 13;
                                    short nameId = readShort(questRecords, offset + 0);
                                    short wizPoints = readShort(questRecords, offset + 2);
                                    short hp = readShort(questRecords, offset + 4);
                                    short attack = readShort(questRecords, offset + 6);

                                    setString(1054, getString(nameId));
                                    String name = new String();
                                    if (hp > 0)
                                        name += getString(1017) + " + " + hp;
                                    if (wizPoints > 0)
                                        name += getString(1019) + " + " + wizPoints;
                                    if (attack > 0)
                                        name += getString(1021) + " + " + attack;
                                    setString(1041, name);
                                    offeredPageFlags = questRecords[offset + 12];
                                    if ((offeredPageFlags & 1) == 0) {
                                        openScreen(5);
                                    } else {
                                        openScreen(11);
                                    }
                                    suspended = true;
                                }
                                break;
                            }
                            case 28: {
                                short pageId = readShort(script, pos);
                                pos += 2;
                                if (!active) break;

                                if (specialQuestPage == pageId || questPage == pageId) {
                                    int offset = pageId * 13;
                                    short wizPoints = readShort(questRecords, offset + 2);
                                    short hp = readShort(questRecords, offset + 4);
                                    short attack = readShort(questRecords, offset + 6);

                                    // Re-run after screen 7: hp and wizPoints are granted, and the
                                    // page leaves whichever cursor slot held it. The restart then
                                    // has the entry matched again from its last script. Nothing
                                    // happens while the page is held by neither slot.
                                    if (resumeAt == opStart) {
                                        if (hp > 0)
                                            player.handleEvent(target, 17, 0, 0, hp);
                                        if (wizPoints > 0)
                                            player.handleEvent(target, 23, 210, 0, wizPoints);
                                        if (specialQuestPage == pageId) {
                                            specialQuestPage = -1;
                                            specialQuestBanner = -1;
                                            specialQuestText = null;
                                        }
                                        if (questPage == pageId) {
                                            questPage = -1;
                                            questBanner = -1;
                                            questText = null;
                                        }
                                        player.handleEvent(null, 13, 0, 0, pageId);
                                        if (currentLevel != 6)
                                            savePending = true;
                                        restart = true;
                                        break;
                                    }

                                    String name = new String();
                                    if (hp > 0)
                                        name += getString(1017) + " + " + hp;
                                    if (wizPoints > 0)
                                        name += getString(1019) + " + " + wizPoints;
                                    if (attack > 0)
                                        name += getString(1021) + " + " + attack;
                                    setString(1041, name);
                                    openScreen(7);
                                    playSound(16);
                                    suspended = true;
                                }
                                break;
                            }
                            case 29: {
                                if (!active) break;
                                // A stage-8 target with altLayers[8] == 4 gets layout 48 and
                                // screen 3 instead of layout 33 and screen 1. The first
                                // altLayout.length buttons are marked -1, so altLayout must be no
                                // longer than itemCounts.
                                if (target.kind == 8 && target.params[8] == 4) {
                                    setLayoutValue(48, 0, 5, 0);
                                    for (int k = 0; k < itemCounts.length; ++k)
                                        itemCounts[k] = 0;
                                    for (int k = 0; k < altLayout.length; ++k)
                                        itemCounts[k] = -1;
                                    openScreen(3);
                                    break;
                                }
                                setLayoutValue(33, 0, 5, 0);

                                for (int k = 0; k < itemCounts.length; ++k)
                                    itemCounts[k] = 0;
                                for (int k = 0; k <= 7; ++k)
                                    itemCounts[k] = -1;
                                openScreen(1);
                                break;
                            }
                            case 30: {
                                if (!active) break;

                                if (target.kind == 8 && target.params[8] == 4) {
                                    setLayoutValue(48, 0, 5, 1);

                                    for (int k = 0; k < itemCounts.length; ++k)
                                        itemCounts[k] = 0;
                                    for (int k = 0; k < altLayout.length; ++k)
                                        itemCounts[k] = -1;
                                    openScreen(3);
                                    break;
                                }

                                boolean anySet = false;
                                // Screen 1 opens only when at least one of flags 230..237 is
                                // positive. Those eight values become the first eight button
                                // states.
                                for (int k = 230; k <= 237; ++k) {
                                    if (GameCanvas.flags[k] > 0) {
                                        anySet = true;
                                        break;
                                    }
                                }

                                if (anySet) {
                                    setLayoutValue(33, 0, 5, 1);

                                    for (int k = 0; k < itemCounts.length; ++k)
                                        itemCounts[k] = 0;
                                    System.arraycopy(GameCanvas.flags, 230, itemCounts, 0, 8);
                                    openScreen(1);
                                }
                                break;
                            }
                            case 34: {
                                if (active)
                                    playSound(19);
                                break;
                            }
                            case 35: {
                                if (active && worldMode) {
                                    playSound(19);
                                }
                                break;
                            }
                            case 36: {
                                if (active && !worldMode) {
                                    playSound(19);
                                }
                                break;
                            }
                            case 37: {
                                if (active && resumeAt != opStart) {
                                    setMode((byte) 4, 0);
                                    suspended = true;
                                }
                                break;
                            }
                            case 38: {
                                if (active) {
                                    setMode((byte) 5, 0);
                                    fadeAlpha = modeTimer = 255;
                                }
                                break;
                            }
                            case 39: {
                                if (active) toggleMapLayer();

                                break;
                            }
                            case 40: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    e.flags &= ~8;
                                }

                                break;
                            }
                            case 41: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    e.flags |= 8;
                                }

                                break;
                            }
                            case 42: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    e.flags |= 0x8000000;
                                }

                                break;
                            }
                            case 43: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    // Clears only the 0x8000000 bit that opcode 42 sets.
                                    e.flags &= 0xf7ffffff;
                                }

                                break;
                            }
                            case 44: {
                                branchStack[++branchTop] = active;
                                int flagIndex = script[pos++] & 0xff;
                                byte comparison = script[pos++];
                                short value = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    // Comparison 0 tests >=, 1 tests <= and 2 tests ==. Any other
                                    // value leaves the block inactive.
                                    if ((comparison == 0 && GameCanvas.flags[flagIndex] >= value)
                                            || (comparison == 1 && GameCanvas.flags[flagIndex] <= value)
                                            || (comparison == 2 && GameCanvas.flags[flagIndex] == value)) {
                                        active = true;
                                    } else {
                                        active = false;
                                    }
                                }
                                break;
                            }
                            case 45: {
                                if (branchStack[branchTop])
                                    active = !active;
                                break;
                            }
                            case 46: {
                                active = branchStack[branchTop--];
                                break;
                            }
                            case 47: {
                                short id = readShort(script, pos);
                                pos += 2;
                                byte state = script[pos++];
                                if (active) {
                                    Character temp = (Character) findEntry(id);
                                    if (state == 5) temp.reset();
                                    temp.setState(state);
                                }

                                break;
                            }
                            case 48: {
                                short menuId = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    if (resumeAt == opStart) {
                                        // On the re-run after the menu, flags[255] == -1 abandons
                                        // the script. The resume byte and history top are cleared,
                                        // and the remaining opcodes never run.
                                        if (GameCanvas.flags[255] == -1) {
                                            historyTop = 0;
                                            script[script.length - 1] = 0;
                                            return false;
                                        }
                                    } else {
                                        player.handleEvent(target, 26, 0, 0, 0);

                                        if (menuId == 21) {
                                            // Menu 21 copies flags 215..219 into the five counters
                                            // and opens screen 13 without suspending, so the
                                            // script carries straight on.
                                            System.arraycopy(GameCanvas.flags, 215, equipmentSnapshot, 0, equipmentSnapshot.length);
                                            openScreen(13);
                                        } else {
                                            dialogLayout = layoutId(menuId);
                                            setMode((byte) 11, 0);
                                            modeTimer = 4;
                                            suspended = true;
                                        }
                                    }
                                }

                                break;
                            }
                            case 49: {
                                // This runs even when active is false.
                                screenId = 9;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (suspended)
                            break;
                    }
                    // Running off the end clears the resume byte and the history top. When opcode
                    // 28 asked for a restart, i is set so that the loop's i-- lands on the last
                    // script, and the entry is matched again against the changed state. A restart
                    // asked for by the last script itself just returns.
                    if (!suspended && pos >= end) {
                        script[script.length - 1] = 0;
                        historyTop = 0;
                        if (restart && i < scripts.length - 1) {
                            // start over from the last script of the entry
                            i = scripts.length;
                            continue;
                        }
                        return false;
                    }
                    // Suspended: remember the opcode to resume at and report true, so the next
                    // matching call continues from there.
                    script[script.length - 1] = (byte) opStart;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void run() {
        screenId = 17;
        quitRequested = false;
        while (!quitRequested) {
            // The frame body runs only while canvasHidden is false. hideNotify sets it, so
            // soundDelay counts down only after it has been cleared again.
            if (!canvasHidden) {
                long frameStart = System.currentTimeMillis();

                ++loopCount;
                long bark = System.currentTimeMillis();

                // After the canvas was hidden, painting pauses for four frames. When the count
                // reaches 0, the music saved by hideNotify restarts, except on screen 3 with
                // subScreen at 0.
                if (soundDelay > 0) {
                    --soundDelay;
                    if (soundDelay == 0) {
                        if (!(screenId == 3 && subScreen == 0))
                            if (queuedSound >= 0) {
                                playSound(queuedSound);
                                queuedSound = -1;
                            }
                    }
                } else {
                    repaint();
                    serviceRepaints();
                }

                Thread.yield();
                ++framesSinceGc;
                // System.gc runs once every 101 frames.
                if (framesSinceGc > 100) {
                    framesSinceGc = 0;
                    System.gc();
                }

                // Each frame is padded to 83 ms, about 12 frames per second. Frames with loadStep
                // between 1 and 95 do not sleep.
                if ((bark = System.currentTimeMillis() - bark) < 83L) {
                    if (loadStep == 0 || loadStep > 95)
                        try {	Thread.sleep( 83L - bark );	} catch ( InterruptedException e ) { e.printStackTrace(); }
                }

                if (MenuScreen.platformUrl != null) {
                    quitRequested = true;
                }
                lastFrameTime = System.currentTimeMillis() - frameStart;
            }
        }
        // platformRequest is tried at most once. platformRequested blocks a second attempt and
        // is cleared again if the request throws.
        if (MenuScreen.platformUrl != null && !platformRequested)
            try {
				platformRequested=true;
                GloftMAM2.midlet.platformRequest(MenuScreen.platformUrl);
            } catch (Exception e) {
                platformRequested=false;
            }
        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
    }

    public final void hideNotify() {
        canvasHidden = true;
        soundDelay = 4;
        // Music is stopped only while it is actually playing. Its id goes to queuedSound so run()
        // can restart it. canvasHidden and soundDelay are set in every case.
        if (currentSound >= 0 && musicPlayer != null) {
            if (musicPlayer.getState() != Player.STARTED)
                return;
            queuedSound = currentSound;
            stopSound();
        }
    }


    public final void showNotify() {
        // On return from hiding, these screens preselect item 1.
        if (screenId == 7 || screenId == 9 || screenId == 25) {
            menuCount = 1;
        }
        soundDelay = 4;
        canvasHidden = false;
        clearKeys();
        if(screenId == 2) {
            openScreen(0);
            lastSound = queuedSound;
            queuedSound = -1;
        } else if(screenId == 3) {
            if(subScreen == 25 || subScreen == 24 || subScreen == 23 || subScreen == 15) {
                menuCount = 1;
            } else {
                menuHeight = 0;
            }
        } else if(screenId == 25 || screenId == 24) {
            menuCount = 1;
        }
    }

    private static void initBuffers() {
        viewX = 0;
        viewY = 40;
        viewWidth = 320;
        viewHeight = 200;
        bufferWidth = 360;
        bufferHeight = 240;

        // Each buffer is a 360 by 240 ring holding the tiles behind the 320 by 200 view, which is
        // copied to screen y 40.
        for(int i = 0; i < 2; ++i) {
            backgroundImages[i] = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics[i] = backgroundImages[i].getGraphics();
        }

        DirectUtils.getDirectGraphics(bufferGraphics[0]);
        backDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics[1]);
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

    private static void drawBackdropWindows(int screenOffsetX, int screenOffsetY) {
        // Any exception ends the frame's backdrop drawing silently, and backdropStale keeps its old
        // value.
        try {
            int scaledOffsetX = player.posX >> 8;
            // Horizontal parallax: the player's map x is scaled onto the buffer width minus 16.
            // Pixel 600 on a 60-tile map gives 600 * 344 / 1200 = 172.
            int offsetX = (scaledOffsetX * (bufferWidth - 16) / (mapWidth * 20));
            if (currentLevel == 14) offsetX = 0;
            boolean hasTiles = true;
            for (int idx = 0; idx < backdropBoxCount; ++idx) {
                int[] box;
                if (isBoxInView(box = backdropBoxes[idx])) {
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
                            graphics.setClip(cx, cy, width, height);
                            // If no box was drawn last frame, the buffer was not kept current, so
                            // the first visible box forces a full repaint.
                            fullRedraw = backdropStale;
                            int startX = screenOffsetX - offsetX - box[4] + 320;
                            int startY = backdropY - box[5];
                            if (box[6] == 1) {
                                startY += screenOffsetY / 2;
                            }
                            drawBackdrop(startX, startY, 1);
                            if(worldMode) {
                                graphics.drawImage(gradientImages[4], startX % 320 + glowX, backdropY + glowY, 0);
                            }
                            if (box[7] > 0) {
                                particleSource = (Character)findEntry(box[7]);
                                if ((particleSource.flags & 65536) != 0 && (particleSource.flags & 4096) != 0) {
                                    drawParticles(graphics);
                                }
                            }
                            drawTiledArea(graphics, x - mapOriginX, y - mapOriginY, cx, cy, width, height, layerFirst[0], layerLast[0], layerColumns[0], layerRows[0]);
                            hasTiles = false;
                        }
                    }
                }
            }
            if(worldMode) {
                glowX += 20;
                glowY += 20;
                if(glowY > 240) {
                    if(randomRange(0, 100) == 1) {
                        glowX = -randomRange(0, 320);
                        glowY = -randomRange(0, 240);
                    }
                }
            }
            backdropStale = hasTiles;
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
        // particleSource must already be set; drawBackdropWindows assigns it before calling here.
        particleSource.tick();
        if ((particleSource.flags & 268435456) != 0) {
            particleSource.applyEffect(Building.rand(12));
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
        int nX2 = nX + viewWidth / 20 + 1;
        int nY2 = nY + viewHeight / 20 + 1;

        int nX3;
        int nY3;
        int nX4;
        int nY4;
        // A locked camera repaints the whole visible range into the buffer. Otherwise only the
        // newly exposed strip is drawn, and the dirty bounds record which tile range the buffer
        // holds. Scrolling right from 10..27 to 11..28 draws column 28 alone; scrolling left from
        // 11..28 to 10..27 draws column 10 alone.
        if (fullRedraw) {
            drawTileRegion(bufferGraphics[index], nX, nY, nX2, nY2, layerFirst[index], layerLast[index], layerColumns[index], layerRows[index]);
            bufferMinCol[index] = nX;
            bufferMinRow[index] = nY;
            bufferMaxCol[index] = nX2;
            bufferMaxRow[index] = nY2;
            fullRedraw = false;
        } else {
            if (bufferMinCol[index] != nX || bufferMaxCol[index] != nX2) {
                if (bufferMinCol[index] >= nX && bufferMaxCol[index] >= nX2) {
                    nX3 = nX;
                    nY3 = bufferMinCol[index] - 1;
                } else {
                    nX3 = bufferMaxCol[index] + 1;
                    nY3 = nX2;
                }

                // New columns are drawn over the full new row range and new rows over the full new
                // column range, so a diagonal move also fills the corner.
                drawTileRegion(bufferGraphics[index], nX3, nY, nY3, nY2, layerFirst[index], layerLast[index], layerColumns[index], layerRows[index]);
                bufferMinCol[index] = nX;
                bufferMaxCol[index] = nX2;
            }

            if (bufferMinRow[index] != nY || bufferMaxRow[index] != nY2) {
                if (bufferMinRow[index] >= nY && bufferMaxRow[index] >= nY2) {
                    nX3 = nY;
                    nY3 = bufferMinRow[index] - 1;
                } else {
                    nX3 = bufferMaxRow[index] + 1;
                    nY3 = nY2;
                }

                drawTileRegion(bufferGraphics[index], nX, nX3, nX2, nY3, layerFirst[index], layerLast[index], layerColumns[index], layerRows[index]);
                bufferMinRow[index] = nY;
                bufferMaxRow[index] = nY2;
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
        nX4 = (nX3 + viewWidth) % bufferWidth; //buffer x of the view's right edge
        nY4 = (nY3 + viewHeight) % bufferHeight; //buffer y of the view's bottom edge
        //viewWidth is 320, the screen width
        // The buffer wraps around, so the visible area is copied in up to four pieces.
        if (nX4 > nX3) {
            if (nY4 > nY3) {
                graphics.drawRegion(backgroundImages[index], nX3, nY3, viewWidth, viewHeight, 0, viewX, viewY, 0);
            } else {
                graphics.drawRegion(backgroundImages[index], nX3, nY3, viewWidth, viewHeight - nY4, 0, viewX, viewY, 0);
                graphics.drawRegion(backgroundImages[index], nX3, 0, viewWidth, nY4, 0, viewX, viewY + viewHeight - nY4, 0);
            }
        } else {
            if (nY4 > nY3) {
                graphics.drawRegion(backgroundImages[index], nX3, nY3, viewWidth - nX4, viewHeight, 0, viewX, viewY, 0);
                graphics.drawRegion(backgroundImages[index], 0, nY3, nX4, viewHeight, 0, viewX + viewWidth - nX4, viewY, 0);
            } else {
                graphics.drawRegion(backgroundImages[index], nX3, nY3, viewWidth - nX4, viewHeight - nY4, 0, viewX, viewY, 0);
                graphics.drawRegion(backgroundImages[index], nX3, 0, viewWidth - nX4, nY4, 0, viewX, viewY + viewHeight - nY4, 0);
                graphics.drawRegion(backgroundImages[index], 0, nY3, nX4, viewHeight - nY4, 0, viewX + viewWidth - nX4, viewY, 0);
                graphics.drawRegion(backgroundImages[index], 0, 0, nX4, nY4, 0, viewX + viewWidth - nX4, viewY + viewHeight - nY4, 0);
            }
        }

    }

    private static void drawTileRegion(Graphics g, int xMin, int yMin, int xMax, int yMax, int firstLayerId, int lastLayerId, int periodX, int periodY) {
        int nY3;
        int nIndex;
        // Pixel positions wrap at the buffer size, so tile (i, j) always lands at the same buffer
        // cell however far the view has scrolled.
        int nX2 = xMin * 20 % bufferWidth;  //buffer x of map column xMin
        if (xMin < 0 || xMin >= periodX) {  //xMin is left of the map or at/past its width in tiles
            //translate negative i to positive i
            if ((nIndex = xMin % periodX) < 0) {
                nIndex += periodX;
                //nIndex is the column counted from the map's left edge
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

                for (int layerID = firstLayerId; layerID <= lastLayerId; ++layerID) {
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
        shakeSign = 1;
        cameraOffsetY = magnitude;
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

                if (snapCamera) {
                    // Teleport camera to camera current target immediately
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    snapCamera = false;
                    cameraVelX = 0;
                    cameraVelY = 0;
                } else {
                    if (focusActor == player) {
                        if (cameraMode == 2) {
                            if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
                                cameraMode = 0;
                            }
                        } else if ((player.state == 0 || player.state == 156 || player.state == 111) && gameMode != 7) {
                            // Break leaves the switch, so the camera stays put while shake, bounds
                            // and the boundsRect update below still apply.
                            if (frameTick - player.stateStart > 1) {
                                cameraVelX = 0;
                                cameraVelY = 0;
                                break;
                            }
                            if (cameraVelX == 0 && cameraVelY == 0 && frameTick - player.stateStart < 8) {
                                break;
                            }
                            if (player.actionId == 0 || player.actionId == 156) {
                                cameraTargetX = player.posX >> 8;
                                cameraTargetY = (player.posY >> 8) - 10 - (player.posZ >> 8);
                                // Subtracting half the 320 by 200 view centres the target.
                                cameraTargetX -= 160;
                                cameraTargetY -= 100;
                            }
                        }
                    }

                    int dx = cameraTargetX - cameraX;
                    int dy = cameraTargetY - cameraY;
                    if (Math.abs(dx) <= maxSpeedX * 2) {
                        if (Math.abs(dx) > 1) {
                            maxSpeedX = Math.abs(dx) / 2;
                        } else {
                            maxSpeedX = Math.abs(dx);
                        }
                    }

                    // The camera velocity moves toward the target by 3 per frame, capped at
                    // maxSpeedX. Within twice the cap, the cap becomes half the distance, so the
                    // camera eases in: dx = 10 caps at 5, dx = 1 at 1 and dx = 0 at 0.
                    cameraVelX += dx > 0 ? 3 : -3;
                    cameraVelX = clamp(cameraVelX, -maxSpeedX, maxSpeedX);
                    if (cameraVelX != 0) {
                        int side = cameraVelX > 0 ? 2 : 0;
                        int probe;
                        // Tile type 30 blocks the camera. The leading edge is probed one step
                        // ahead, and on a hit the view snaps flush to that tile. Moving right into
                        // pixel 645 gives cameraX = 640 - 320 = 320. Moving left into pixel 95
                        // gives cameraX = 100.
                        if (tileTypeAt(probe = boundsRect[side] + (cameraVelX << 8), boundsRect[1]) == 30
                                || tileTypeAt(probe, boundsRect[3]) == 30) {
                            int tile = probe >> 8;
                            cameraX = cameraVelX > 0 ? tile - tile % 20 - 320 : tile + 20 - (tile + 20) % 20;
                            cameraVelX = 0;
                        }
                    }

                    if (Math.abs(dy) <= maxSpeedY * 2) {
                        if (Math.abs(dy) > 1) {
                            maxSpeedY = Math.abs(dy) / 2;
                        } else {
                            maxSpeedY = Math.abs(dy);
                        }
                    }

                    cameraVelY += dy > 0 ? 3 : -3;
                    cameraVelY = clamp(cameraVelY, -maxSpeedY, maxSpeedY);
                    if (cameraVelY != 0) {
                        int side = cameraVelY > 0 ? 3 : 1;
                        int probe = boundsRect[side] + (cameraVelY << 8);
                        if (tileTypeAt(boundsRect[0], probe) == 30 || tileTypeAt(boundsRect[2], probe) == 30) {
                            int tile = probe >> 8;
                            cameraY = cameraVelY > 0 ? tile - tile % 20 - 200 : tile + 20 - (tile + 20) % 20;
                            cameraVelY = 0;
                        }
                    }

                    cameraX += cameraVelX;
                    cameraY += cameraVelY;
                }

                // returnDelay counts rest frames before the camera returns to the player.
                if (returnDelay > 0 && cameraVelX == 0 && cameraVelY == 0) {
                    if (!(focusActor instanceof Character) || ((Character) focusActor).timer == 0) {
                        --returnDelay;
                        if (returnDelay == 0) {
                            setCameraSubject(player, true, 0);
                        }
                    }
                }
            }
        }

        if (shakeSign != 0) {
            // Shake alternates sign each frame and loses 1 every second frame. startShake(3) adds
            // -3, 2, -2, 1, -1, 0 to cameraY, then stops.
            shakeSign = -shakeSign;
            cameraOffsetY = -cameraOffsetY;
            if (cameraOffsetY > 0) {
                --cameraOffsetY;
            }

            if (cameraOffsetY == 0) {
                shakeSign = 0;
            }
        } else if (currentLevel == 6 && !altMapActive) {
            switch (swayPhase) {
                case 0: {
                    // The bounceOffsets entries sum to zero, so each half-cycle of sway returns the
                    // camera to where it started.
                    cameraOffsetY = bounceOffsets[swayIndex];
                    if (++swayIndex >= bounceOffsets.length) {
                        swayPhase = 1;
                        swayIndex = 0;
                    }
                    break;
                }
                case 1: {
                    cameraOffsetY = -bounceOffsets[swayIndex];
                    if (++swayIndex >= bounceOffsets.length) {
                        swayPhase = 0;
                        swayIndex = 0;
                    }
                    break;
                }
            }
        }

        cameraX += cameraOffsetX;
        cameraY += cameraOffsetY;
        // Clamping after the shake keeps shake inside the bounds. If min exceeds max, clamp
        // returns max.
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);

        boundsRect[0] = cameraX << 8;
        boundsRect[1] = cameraY << 8;
        // Shift binds looser than +, so this is (cameraX + 319) << 8. The right and bottom edges
        // are inclusive pixels in 8.8.
        boundsRect[2] = cameraX + -1 + 320 << 8;
        boundsRect[3] = cameraY + -1 + 200 << 8;
    }

    public static void resetCameraTarget() {
        if (focusActor != player && gameMode != 7) {
            if (focusActor.kind == 13) {
                cameraTargetX = (focusActor.posX >> 8) + randomRange(0, 4);
                cameraTargetY = (focusActor.posY - focusActor.posZ >> 8) - 20 + randomRange(0, 4) + 100;
                maxSpeedX = 26;
                maxSpeedY = 26;
            } else if (focusActor.kind == 32) {
                cameraTargetX = focusActor.posX >> 8;
                cameraTargetY = (focusActor.posY >> 8) + 50;
            } else {
                cameraTargetX = focusActor.posX >> 8;
                cameraTargetY = (focusActor.posY - focusActor.posZ >> 8) - 10;
                maxSpeedX = 26;
                maxSpeedY = 26;
            }
        } else {
            Character target = player.target;
            maxSpeedX = 10;
            maxSpeedY = 10;
            if (target != null && (target.kind == 60 || target.kind == 61)) {
                cameraTargetX = target.posX >> 8;
                cameraTargetY = (target.posY - target.posZ >> 8) - 10;
                cameraMode = 2;
                maxSpeedX = 78;
                maxSpeedY = 78;
                cameraTargetX = target.offsetX(target.timer * 2) >> 8;
                cameraTargetY = target.offsetY(target.timer * 2) >> 8;
            } else if (player.target != null && player.target.kind == 13 && player.target.params[7] == 5) {
                cameraTargetX = player.target.posX >> 8;
                cameraTargetY = (player.target.posY >> 8) + 40;
                cameraMode = 2;
            } else {
                cameraTargetX = player.offsetX(6400) >> 8;
                cameraTargetY = (player.offsetY(6400) >> 8) - 10 - (player.posZ >> 8);
            }

            if (7 == gameMode) {
                maxSpeedX = 20;
                maxSpeedY = 20;
            }
        }

        cameraTargetX -= 160;
        cameraTargetY -= 100;
    }

    public static void clampCameraToBounds() {
        int topLeft = tileTypeAt(boundsRect[0], boundsRect[1]) == 30 ? 1 : 0;
        int topRight = tileTypeAt(boundsRect[2], boundsRect[1]) == 30 ? 1 : 0;
        int bottomLeft = tileTypeAt(boundsRect[0], boundsRect[3]) == 30 ? 1 : 0;
        int bottomRight = tileTypeAt(boundsRect[2], boundsRect[3]) == 30 ? 1 : 0;
        int extraCamY = 0;
        
        int d2 = 0;
        int v2;
        if ((v2 = topLeft != 0 && bottomLeft != 0 ? 1 : 0) != 0 || topRight != 0 && bottomRight != 0) {
            int shiftX = 0;
            int d1;
            int dx = (d1 = v2 != 0 ? 5120 : -5120) > 0 ? boundsRect[0] : boundsRect[2];

            for(d2 = d1; tileTypeAt(dx + d2, boundsRect[1]) == 30 && tileTypeAt(dx + d2, boundsRect[3]) == 30; d2 += d1) {
            }

            // Searches in 20-pixel steps (5120 in 8.8) for a clear column, then aligns to a tile
            // edge. A left edge at 105 px moves 15 px to 120. A right edge at 319 px moves -20 px
            // to 299, and the +256 accounts for the inclusive pixel.
            shiftX = d2 - (d1 > 0 ? dx % d1 : d1 + dx % d1 + 256);
            cameraX += shiftX >> 8;
            boundsRect[0] += shiftX;
            boundsRect[2] += shiftX;
        }

        if ((v2 = topLeft != 0 && topRight != 0 ? 1 : 0) != 0 || bottomLeft != 0 && bottomRight != 0) {
            int shiftY = 0;
            d2 = 0;
            int d1;
            int dy = (d1 = v2 != 0 ? 5120 : -5120) > 0 ? boundsRect[1] : boundsRect[3];

            for(d2 = d1; tileTypeAt(boundsRect[0], dy + d2) == 30 && tileTypeAt(boundsRect[2], dy + d2) == 30; d2 += d1) {
            }

            shiftY = d2 - (d1 > 0 ? dy % d1 : d1 + dy % d1 + 256);
            cameraY += shiftY >> 8;
            boundsRect[1] += shiftY;
            boundsRect[3] += shiftY;
        }

    }

    public static boolean isBoxInView(int[] box) {
        return Entity.intersects(box, boundsRect);
    }

    public static void setCameraSubject(Entity subject, boolean follow, int returnDelay) {
        if (subject == null) {
            focusActor = previousFocus;
            snapCamera = follow;
            if (focusActor == null) {
                focusActor = player;
            }

            GameCanvas.returnDelay = returnDelay;
        } else {
            // Re-selecting the current subject changes nothing, including follow and returnDelay.
            if (subject == focusActor) {
                return;
            }

            // The previous subject is kept so that a later call with null can return to it,
            // falling back to player.
            previousFocus = focusActor;
            focusActor = subject;
            snapCamera = follow;
            GameCanvas.returnDelay = returnDelay;
        }

    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }


  public static void setMode(byte newMode, int newArg) {
    int i;
    if(gameMode == 15) {
      flags[0] = 0;
      int j = 0;
      // When leaving mode 15, this switches off at most the first 9 entities of type 0x5d and sets
      // their state to 331.
      for(i = 0; i < entityCount; i++) {
        if(entities[i].kind == 0x5d) {
          Character character3 = (Character)entities[i];
          character3.setState(331);
          entities[i].setEnabled(false);
          j++;
        }
        if(j == 9) {
          break;
        }
      }
    }
    // The cleanup above must run before this line, because it tests the mode being left; from here
    // on, mode already equals newMode.
    gameMode = newMode;
    modeArg = newArg;
    modeTimer = 0;
    if(newMode == 18) {
      modeTimer = 160;
      return;
    }
    if(newMode == 10) {
      return;
    }
    if(newMode == 11) {
      menuCount = 0;
      clearKeys();
      if(!fastForward) {
        // modeTimer is 100 only for this one updateState call, then goes back to 0.
        modeTimer = 100;
        updateState();
        modeTimer = 0;
        return;
      }
    } else
    if(newMode == 12) {
      // Positions are pixels shifted left by 8, so 0x1e00 = 30 << 8 places the sprite 30 pixels
      // above its anchor.
      Character character1 = spawnSprite(84, 33, player.target.posX, player.target.posY - 0x1e00);
      player.target.target = character1;
      player.timer = 0;
      player.setState(251);
      character1.graphic = Character.loadGraphic(113);
      character1.setState(0);
      flags[13] = 0;
      modeTimer = 10;
      return;
    } else
    if(newMode == 15) {
      flags[24] = 20;
      return;
    } else
    if(newMode == 11) {
      setIgnore(-1, 3);
      return;
    } else
    if(newMode == 14) {
      player.target = spawnSprite(0, 47, cameraX + 160 << 8, cameraY + 100 << 8);
      player.target.flags |= 0x800;
      player.target.velocityY = -25600;
      for(i = 0; i < 3; i++) {
        Character character2 = spawnSprite(92, 47, cameraX + 35 << 8, cameraY + 140 + i * 18 << 8);
        character2.flags |= 0x800;
        character2.category = 12;
        character2.index = i;
        character2.setFacing(1);
      }
      flags[27] = 50;
      player.setState(111);
      stopSound();
      playSound(17);
      return;
    } else
    if(newMode == 16) {
      // copy the visible screen into the back buffer in strips of 5 rows
      short strip[] = new short[1600];
      // Each strip is 320 x 5 = 1600 shorts, which fills strip exactly. i runs 0..190, so screen
      // rows 40..234 land in back-buffer rows 0..194.
      for(i = 0; i < 195; i += 5) {
        directGraphics.getPixels(strip, 0, 320, 0, i + 40, 320, 5, 4444);
        backDirectGraphics.drawPixels(strip, false, 0, 320, 0, i, 320, 5, 0, 4444);
      }
      waveAmplitude = 0;
      wavePhase = 0;
      wavesGrowing = true;
      return;
    } else
    if(newMode == 20) {
      // 64000 = 320 x 200, one short per pixel for the area starting at screen row 40.
      screenPixels = new short[64000];
      directGraphics.getPixels(screenPixels, 0, 320, 0, 40, 320, 200, 4444);
      backDirectGraphics.drawPixels(screenPixels, false, 0, 320, 0, 0, 320, 200, 0, 4444);
      gameMode = 20;
      return;
    } else
    if(gameMode == 21) {
      hudValues[0] = 0;
      hudValues[1] = 0;
      textLineImage = null;
      textLinePixels = null;
      return;
    } else
    if(gameMode == 24) {
      screenPixels = new short[64000];
      originalPixels = new short[64000];
      directGraphics.getPixels(screenPixels, 0, 320, 0, 40, 320, 200, 4444);
      // originalPixels keeps its own copy of the same pixels as screenPixels.
      System.arraycopy(screenPixels, 0, originalPixels, 0, screenPixels.length);
      return;
    } else
    if(gameMode == 6) {
      setLayoutValue(dialogLayout, 3, 8, 0);
      short tagIndex = getLayoutValue(dialogLayout, 2, 1);
      // Tags not in the switch leave animId at -1. That -1 is still stored below, and the smaller
      // 20/280 values are used instead of 40/260.
      int animId = -1;
      switch(tagIndex) {
        case 18:
        case 1352:
          animId = 39;
          break;

        case 1091:
          animId = 18;
          break;

        case 1083:
          animId = 36;
          break;

        case 1316:
          animId = 38;
          break;

        case 1410:
          animId = 46;
          break;

        case 1317:
          animId = 40;
          break;

        case 1092:
          animId = 37;
          break;
      }
      setLayoutValue(dialogLayout, 4, 1, 19);
      setLayoutValue(dialogLayout, 4, 2, animId);
      if(animId >= 0) {
        setLayoutValue(dialogLayout, 2, 2, 40);
        setLayoutValue(dialogLayout, 3, 2, 40);
        setLayoutValue(dialogLayout, 3, 7, 260);
      } else {
        setLayoutValue(dialogLayout, 2, 2, 20);
        setLayoutValue(dialogLayout, 3, 2, 20);
        setLayoutValue(dialogLayout, 3, 7, 280);
      }
    }
  }


    /**
     * This advances one frame for the current mode. Mode 0 is normal play. Other modes run their
     * own step, then either return or take the reduced frame.
     */
    private static void updateState()
    {
        if (gameMode != 0)
        {
            // flag selects the reduced frame below. That frame advances frameTick and skips the
            // normal movement, script and camera pass. Cases that return instead of breaking also
            // leave frameTick unchanged.
            boolean flag = false;

            switch (gameMode)
            {
                // Mode 4 lasts one frame: it switches to 5 and updates entry modeArg once. Mode 5
                // returns to normal on the next frame.
                case 4:
                    setMode((byte)5, modeArg);

                    if (modeArg > 0)
                    {
                        findEntry(modeArg).update();
                        flag = true;
                    }

                    break;

                case 5:
                    setMode((byte)0, 0);
                    break;

                case 6:
                    ++modeTimer;

                    // Unless fastForward is on, the screen stays at least five ticks and until the
                    // script step returns nonzero.
                    if (!fastForward && (modeTimer <= 4 || pageMessage(layoutId(6), 3, getLayoutValue(6, 3, 1)) == 0))
                    {
                        return;
                    }

                    setMode((byte)0, 0);
                    dialogLayout = -1;

                    if (activeSpeaker != null)
                    {
                        activeSpeaker.handleEvent(player, 1, 0, 0, 0);

                        // The event may have started another mode. Returning here lets that mode
                        // run from the next frame instead of falling into the normal update.
                        if (gameMode != 0)
                        {
                            return;
                        }
                    }

                    break;

                case 7:
                    if (isActive(4112))
                    {
                        // Positions carry 8 fractional bits, so 3840 moves 15 pixels per tick
                        // held.
                        player.posX -= 3840;
                    }

                    if (isActive(8256))
                    {
                        player.posX += 3840;
                    }

                    if (isActive(1028))
                    {
                        player.posY -= 3840;
                    }

                    if (isActive(2304))
                    {
                        player.posY += 3840;
                    }

                    player.getBounds();
                    updateCamera();

                    int i = 0;

                    if (fastForward || isPressed(262144))
                    {
                        setMode((byte)0, 0);
                    }
                    else if (isPressed(1))
                    {
                        i = 1;
                    }
                    else if (isPressed(2))
                    {
                        i = 10;
                    }
                    else if (isPressed(524288) && cheatEnabled)
                    {
                        for (int j = 0; j < entityCount; ++j)
                        {
                            Entity entity1;

                            if ((entity1 = entities[j]) instanceof GameData && !(entity1 instanceof Hero) && ((GameData)entity1).health > 0 && isBoxInView(entity1.getBounds()))
                            {
                                ((GameData)entity1).health = 0;
                                ((GameData)entity1).setState(6);
                            }
                        }
                    }

                    // Key 1 runs the event once and key 2 ten times. After each run, health and
                    // energy are refilled from flags[206] and flags[207] and copied into
                    // flags[201] and flags[202].
                    for (int k = 0; k < i; ++k)
                    {
                        player.handleEvent(null, 17, 0, 0, Character.kindStats[player.kind][10]);
                        player.health = flags[201] = flags[206];
                        player.energy = flags[202] = flags[207];
                    }

                    if (isPressed(128))
                    {
                        cheatToggle = !cheatToggle;
                    }

                    if (isPressed(8))
                    {
                        player.handleEvent((Character)null, 23, 210, 0, 10000);
                    }

                    flag = true;
                    break;

                case 8:
                    // modeArg acts as a 0 to 100 meter here: +5 per press, otherwise 1 or 2
                    // drained per tick. Emptying it sets screenId to 10, and filling it leaves the
                    // mode.
                    if (isPressed(16416))
                    {
                        modeArg += 5;
                    }
                    else
                    {
                        modeArg -= randomRange(1, 2);
                    }

                    if (modeArg <= 0)
                    {
                        modeArg = 0;
                        screenId = 10;
                        playSound(20);
                    }
                    else if (modeArg >= 100)
                    {
                        modeArg = 100;
                        setMode((byte)0, 0);
                    }

                    updateCamera();
                    flag = true;
                    break;

                case 9:
                    updateCamera();

                    if (cameraVelX == 0 && cameraVelY == 0)
                    {
                        setMode((byte)0, 0);
                    }

                    // This returns without advancing frameTick. The mode ends only once cameraVelX
                    // and cameraVelY are both zero.
                    return;

                case 10:
                    int j;

                    // Each 43-tick cycle starts by picking a new modeArg from randomRange(1,
                    // promptKeys.length), retried until it differs from the previous one. modeArg
                    // is then a 1-based index into promptKeys, promptEntryIds and promptKeyChars.
                    if (modeTimer % 43 == 0)
                    {
                        for (j = randomRange(1, promptKeys.length); j == modeArg; j = randomRange(1, promptKeys.length))
                        {
                            ;
                        }

                        modeArg = j;
                    }

                    // j holds this tick's result: -1 for nothing, 1 for the listed key, 0 for any
                    // other key or a timeout.
                    j = -1;

                    if (modeTimer % 43 < 15)
                    {
                        if (isPressed(promptKeys[modeArg - 1]))
                        {
                            acquireEntry(promptEntryIds[modeArg - 1]);
                            // A press ends the input window early by jumping to tick 15 of the
                            // current 43-tick cycle: 90 becomes 86 + 15 = 101. The increment at
                            // the end makes it 102, so the tick-15 branch below is not reached
                            // again in that cycle.
                            modeTimer = modeTimer / 43 * 43 + 15;
                            flags[21]++;
                            j = 1;
                        }
                        else if (anyPressed())
                        {
                            acquireEntry(promptEntryIds[promptEntryIds.length - 1]);
                            modeTimer = modeTimer / 43 * 43 + 15;
                            j = 0;
                        }

                        if (modeTimer % 2 == 0)
                        {
                            int l;

                            // The value is shifted down by 48, then lowered by one at 3 or above,
                            // then by one more at 7 or above. For example, 58 gives 10, 9, 8,
                            // while 51 gives 3, then 2, and stops.
                            if ((l = promptKeyChars[modeArg - 1] - 48) >= 3)
                            {
                                --l;
                            }

                            if (l >= 7)
                            {
                                --l;
                            }

                            addTask(1, -1, 16, 0 + l, 0, player.posX >> 8, (player.posY - player.posZ >> 8) - 50);
                        }
                    }
                    else if (modeTimer % 43 == 15)
                    {
                        acquireEntry(promptEntryIds[promptEntryIds.length - 1]);
                        j = 0;
                    }

                    if (j >= 0)
                    {
                        for (int i1 = 0; i1 < activeEntities.size(); ++i1)
                        {
                            Entity entity;

                            if ((entity = (Entity)activeEntities.elementAt(i1)).kind == 8 && randomRange(0, 3) == 0)
                            {
                                addTask(7, ((Character)entity).id, j == 1 ? 1067 : 1068, 0, 0, 15, 1);
                            }
                        }
                    }

                    runScripts();

                    // 430 ticks is ten 43-tick cycles.
                    if (++modeTimer >= 430)
                    {
                        setMode((byte)0, 0);
                        player.scriptId = 77;
                        player.handleEvent(player, 1, 0, 0, 0);
                    }

                    flag = true;
                    break;

                case 11:
                    ++modeTimer;
                    j = 0;
                    boolean cancelable = false;

                    // This counts the rows of kind 14 or 15 in the current layout. For the one at
                    // menuCount, it copies its values into the layout's last row. A row of
                    // kind 16 anywhere enables the cancel key.
                    for (int i1 = 0; i1 < layoutCommands[layoutStarts[dialogLayout]]; ++i1)
                    {
                        short rowKind;

                        if ((rowKind = getLayoutValue(dialogLayout, i1, 0)) == 14 || rowKind == 15)
                        {
                            if (j == menuCount)
                            {
                                if (rowKind == 14)
                                {
                                    setLayoutValue(dialogLayout, layoutCommands[layoutStarts[dialogLayout]] - 1, 4, getLayoutValue(dialogLayout, i1, 2) - 10);
                                    setLayoutValue(dialogLayout, layoutCommands[layoutStarts[dialogLayout]] - 1, 5, getLayoutValue(dialogLayout, i1, 3) - 1);
                                }
                                else if (rowKind == 15)
                                {
                                    System.arraycopy(layoutCommands, layoutIndex(dialogLayout, i1, 1), layoutCommands, layoutIndex(dialogLayout, layoutCommands[layoutStarts[dialogLayout]] - 1, 1), 4);
                                }
                            }

                            ++j;
                        }

                        if (rowKind == 16)
                        {
                            cancelable = true;
                        }
                    }

                    // The selection wraps at both ends, and the early return happens only on a
                    // wrap.
                    if (j > 0 && isPressed(5140))
                    {
                        if (--menuCount < 0)
                        {
                            menuCount = j - 1;
                            return;
                        }
                    }
                    else if (j > 0 && isPressed(10560))
                    {
                        if (++menuCount >= j)
                        {
                            menuCount = 0;
                            return;
                        }
                    }
                    else if (cancelable && isPressed(65536))
                    {
                        setMode((byte)0, 0);
                        dialogLayout = -1;
                        // Cancel pushes the old flags[255] onto history and stores -1. Confirm
                        // pushes it and stores the index only when there was a choice. history
                        // holds 10 bytes, and historyTop is incremented before each write.
                        history[++historyTop] = (byte)flags[255];
                        flags[255] = -1;

                        if (activeSpeaker != null)
                        {
                            activeSpeaker.handleEvent(player, 1, 0, 0, 0);
                            return;
                        }
                    }
                    else if (fastForward || modeTimer > 4 && isPressed(49184))
                    {
                        setMode((byte)0, 0);
                        dialogLayout = -1;

                        if (j > 0)
                        {
                            history[++historyTop] = (byte)flags[255];
                            flags[255] = (short)menuCount;
                        }

                        if (activeSpeaker != null)
                        {
                            activeSpeaker.handleEvent(player, 1, 0, 0, 0);
                        }

                        playSound(2);
                    }

                    return;

                case 12:
                    Character opponent = player.target;
                    Entity racer = opponent;
                    opponent = opponent.target;
                    player.angle = 0;

                    if (modeTimer > 8 && isPressed(16416))
                    {
                        player.setState(252);
                        modeTimer = 0;
                    }

                    // flag4 holds while modeArg is more than six below flags[13]. modeArg is
                    // rerolled with randomRange(0, 9) on each contact, so the test changes per
                    // contact.
                    boolean flag4 = modeArg < flags[13] - 6;

                    if (opponent.angle == 0)
                    {
                        if (flag4)
                        {
                            // In fixed point, 3072 is 12 pixels, 9216 is 36 and 1024 is 4.
                            if (racer.posX - opponent.posX < 3072)
                            {
                                racer.setAnimation(31);
                            }
                        }
                        else if (racer.posX - opponent.posX < 9216)
                        {
                            racer.setAnimation(31);
                        }
                    }

                    if (!flag4 && Math.abs(opponent.posX - racer.posX) <= 3072)
                    {
                        opponent.setState(4);
                        opponent.speed += flags[13] << 8;
                        opponent.angle = 180;
                    }

                    if (racer.animation == 31 && (racer.flags & 0x10000000) != 0)
                    {
                        racer.setAnimation(1);
                    }

                    player.updateHitBox();

                    if (opponent.intersects(player.hitBox))
                    {
                        // flags[13] only grows when contact happens while the opponent is in the
                        // 180-degree run started above.
                        if (opponent.angle == 180)
                        {
                            ++flags[13];
                        }

                        opponent.angle = 0;
                        modeArg = randomRange(0, 9);
                    }

                    ++modeTimer;
                    boolean raceOver = false;

                    // The mode ends once either side leads by more than 4 pixels. flags[20]
                    // records 2 when opponent leads racer and 1 when player leads opponent.
                    if (opponent.posX - racer.posX > 1024)
                    {
                        flags[20] = 2;
                        raceOver = true;
                    }
                    else if (player.posX - opponent.posX > 1024)
                    {
                        flags[20] = 1;
                        raceOver = true;
                    }

                    if (raceOver)
                    {
                        setMode((byte)0, 0);
                        opponent.deactivate(true);
                        player.setState(0);
                        runScript(player.target.scriptId, 1, player);
                    }

                    break;

                case 13:
                    ++modeTimer;
                    dialogLayout = layoutId(6);
                    boolean flag1 = false;

                    if (player.mount != null)
                    {
                        setLayoutValue(dialogLayout, 4, 1, player.mount.sprite.id);
                        setLayoutValue(dialogLayout, 4, 2, player.mount.animation);
                        setLayoutValue(dialogLayout, 3, 2, 40);
                    }
                    else
                    {
                        setLayoutValue(dialogLayout, 4, 2, -1);
                    }

                    setLayoutValue(dialogLayout, 2, 1, -1);
                    setLayoutValue(dialogLayout, 3, 1, modeArg);

                    // With an item picked, the layout switches to layoutId(52). For items 230 to 237,
                    // key 8 opens screen 12 instead of finishing.
                    if (player.state == 131 && Hero.pickedItem != -1)
                    {
                        dialogLayout = layoutId(52);

                        if (isPressed(8) && Hero.pickedItem >= 230 && Hero.pickedItem <= 237)
                        {
                            setMode((byte)0, 0);
                            dialogLayout = -1;
                            Hero.pickedItem = -1;
                            openScreen(12);
                            break;
                        }
                    }

                    if (fastForward || modeTimer > 4 && pageMessage(dialogLayout, 3, getLayoutValue(dialogLayout, 3, 1)) != 0)
                    {
                        setMode((byte)0, 0);
                        dialogLayout = -1;

                        // Items 99 to 127 fill flags[216] and items 157 to 162 fill flags[218],
                        // each only while that slot is still zero.
                        if (Hero.pickedItem >= 99 && Hero.pickedItem < 128 && flags[216] == 0)
                        {
                            player.setState(0);
                            flags[216] = (short)Hero.pickedItem;
                            applyEquipmentStats();
                            player.resetStats();
                        }

                        if (Hero.pickedItem >= 157 && Hero.pickedItem < 163 && flags[218] == 0)
                        {
                            flags[218] = Hero.pickedItem;
                            applyEquipmentStats();
                            player.resetStats();
                        }

                        Hero.pickedItem = -1;

                        if (activeSpeaker != null)
                        {
                            activeSpeaker.handleEvent(player, 1, 0, 0, 0);
                        }
                    }

                    // Keys are cleared on every tick of this mode, including the tick that closes
                    // it.
                    clearKeys();
                    return;

                case 14:
                    player.target.moveTo(cameraX + 160 << 8, cameraY + 100 << 8);

                    // One sprite is spawned every 8 ticks while modeTimer is below 256, which
                    // makes 32 in all. Each sits at a row offset of i1 * 18 pixels below cameraY +
                    // 140.
                    if (modeTimer < 256 && modeTimer % 8 == 0)
                    {
                        int i1 = randomRange(0, 2);
                        Character spawned = spawnSprite(92, 16, cameraX + 320 << 8, cameraY + 140 + i1 * 18 << 8);
                        Character actor;
                        (actor = spawned).flags |= 2048;
                        actor.setAnimation(81 + i1);
                        actor.angle = 180;
                        actor.speed = 1024;
                    }

                    ++modeTimer;

                    for (int l = 0; l < activeEntities.size(); ++l)
                    {
                        Entity entity1;

                        if ((entity1 = (Entity)activeEntities.elementAt(l)).kind == 92)
                        {
                            entity1.update();
                            ((Character)entity1).applyMovement();
                        }
                    }

                    refreshSprites();

                    // Key 524288 forces the end by setting flags[27] to 100 and modeTimer past
                    // 336.
                    if (isPressed(524288))
                    {
                        flags[27] = 100;
                        modeTimer = 337;
                    }

                    // The mode ends after 336 ticks or when flags[27] goes negative. Every type-92
                    // sprite is deactivated before the target.
                    if (modeTimer > 336 || flags[27] < 0)
                    {
                        for (int l = 0; l < activeEntities.size(); ++l)
                        {
                            Entity entity1;

                            if ((entity1 = (Entity)activeEntities.elementAt(l)).kind == 92)
                            {
                                entity1.deactivate(true);
                            }
                        }

                        player.target.deactivate(true);
                        player.scriptId = modeArg;
                        player.setState(0);
                        setMode((byte)0, 0);
                        player.handleEvent(player, 1, 0, 0, 0);
                    }

                    flag = true;
                    break;

                case 15:
                    if (flags[0] <= 0)
                    {
                        setMode((byte)0, 0);
                        player.scriptId = 86;
                        player.handleEvent(player, 1, 0, 0, 0);
                    }

                    break;

                case 16:
                    if (modeTimer++ > 64)
                    {
                        wavesGrowing = false;
                    }

                    // While modeArg names an entry and modeTimer is past 32, that entry updates
                    // each tick and the 96-tick exit below is never reached. wavesGrowing turns off
                    // once modeTimer passes 64, regardless.
                    if (modeArg > 0 && modeTimer > 32)
                    {
                        findEntry(modeArg).update();
                        flag = true;
                        break;
                    }

                    if (modeTimer > 96)
                    {
                        fullRedraw = true;
                        backdropStale = true;
                        setMode((byte)0, 0);
                        player.scriptId = 113;
                        player.handleEvent(player, 1, 0, 0, 0);
                    }

                    flag = true;
                    break;

                case 17:
                default:
                    break;

                case 18:
                    // Mode 18 steps modeTimer down by 5 until it reaches -40. Mode 19 steps it up
                    // by 5 until 160.
                    if (modeTimer > -40)
                    {
                        modeTimer -= 5;
                    }
                    else
                    {
                        setMode((byte)0, 0);
                    }

                    break;

                case 19:
                    if (modeTimer < 160)
                    {
                        modeTimer += 5;
                    }
                    else
                    {
                        setMode((byte)0, 0);
                    }

                    break;

                case 20:
                    if (modeTimer++ > 30)
                    {
                        setMode((byte)0, 0);
                        screenPixels = null;
                    }

                    flag = true;
                    break;

                case 21:
                    flag = true;
                    break;

                case 22:
                    boolean flag5 = false;

                    for (int i2 = 0; i2 < 8; ++i2)
                    {
                        itemCounts[i2] = -1;
                    }

                    dialogLayout = layoutId(50);

                    // Key 16416 jumps straight to the 400-tick stage.
                    if (isPressed(16416) && modeTimer < 400)
                    {
                        modeTimer = 400;
                    }

                    if (getLayoutValue(dialogLayout, 0, 4) == 0)
                    {
                        // Below 416 each tick always advances. From 416 to 499 a tick continues
                        // only when randomRange(0, 16) falls under menuTop + 8. Otherwise
                        // modeTimer jumps to 500 and waits for the key.
                        if (++modeTimer < 500)
                        {
                            if (modeTimer < 416 || randomRange(0, 16) < menuTop + 8)
                            {
                                int du = 0;

                                if (modeTimer >= 400)
                                {
                                    // For example, modeTimer 412 gives du 3 and writes 4 and -3.
                                    // menuTop cycles 0 to 7 and picks the value 230 +
                                    // menuTop passed on close.
                                    du = (modeTimer - 400) / 4;
                                }

                                setLayoutValue(dialogLayout, 0, 6, du + 1);
                                setLayoutValue(dialogLayout, 0, 4, -du);
                                menuTop = ++menuTop % 8;
                                return;
                            }

                            modeTimer = 500;
                        }
                        else
                        {
                            if (modeTimer <= 500 && !isPressed(16416))
                            {
                                return;
                            }

                            Character actor = (Character)findEntry(modeArg);
                            int i3 = 230 + menuTop;
                            setMode((byte)0, 0);
                            actor.handleEvent(player, 1, 0, 0, i3);
                            dialogLayout = -1;
                        }
                    }

                    return;

                case 23:
                    if (modeArg == 8 && frameTick % 5 == 0)
                    {
                        startShake(4);
                        addTask(1, -1, 30, 7, 0, cameraX + randomRange(40, 280), cameraY - 5);
                    }

                    player.hitTime = frameTick;

                    // i4 is elapsed ticks times 83. It passes 300 after 4 ticks, 2300 after 28 and
                    // 3500 after 43.
                    int i4 = (frameTick - player.stateStart) * 83;

                    if (modeArg == 7)
                    {
                        if (frameTick % 2 == 0)
                        {
                            int i2 = (player.posY - player.posZ >> 8) - 56;

                            if (player.target != null && player.target.kind == 32)
                            {
                                i2 = player.target.posY >> 8;
                            }

                            addTask(1, player.id, 16, 4, 0, player.posX >> 8, i2);
                        }

                        if (i4 > 300 && i4 < 2500 && isPressed(16416))
                        {
                            // Holding the key moves player.stateStart forward, which holds i4 back
                            // and stretches the effect while i4 lies between 300 and 2500.
                            player.stateStart++;
                        }
                    }

                    if (i4 < 3500 && (modeArg != 5 || i4 < 2300))
                    {
                        if (i4 > 300 && i4 < 2300)
                        {
                            if (modeArg == 5)
                            {
                                if (frameTick % 3 == 0)
                                {
                                    for (int j2 = 0; j2 < 4; ++j2)
                                    {
                                        Character projectile;
                                        (projectile = spawnSprite(11, 43, player.posX, player.posY)).angle = j2 * 90;
                                        // The ring radius grows by 40 pixels every three steps of
                                        // 83. For example, i4 800 gives 500 / 83 = 6, then 6 / 3 =
                                        // 2, so (2 * 40 + 40) = 120 pixels, shifted into fixed
                                        // point. The four projectiles are 90 degrees apart.
                                        int j3 = 40 * ((i4 - 300) / 83 / 3) + 40 << 8;
                                        projectile.posX = projectile.offsetX(j3);
                                        projectile.posY = projectile.offsetY(j3);
                                        projectile.graphic = Character.loadGraphic(131);
                                        // This clears bit 0x10 of projectile.flags.
                                        projectile.flags &= -17;
                                        projectile.target = player;
                                        projectile.setState(556);
                                    }
                                }
                            }
                            else if ((modeArg == 6 || modeArg == 7 || modeArg == 8) && frameTick % 1 == 0)
                            {
                                for (int k2 = 0; k2 < (modeArg == 6 ? 2 : 1); ++k2)
                                {
                                    int k3 = cameraX + randomRange(0, 320) << 8;
                                    int j4 = cameraY + randomRange(0, 240) << 8;

                                    if (modeArg == 8)
                                    {
                                        Character.spawnEffect(player, k3, j4, 655360);
                                    }
                                    else
                                    {
                                        Character projectile;
                                        (projectile = spawnSprite(35, 5, k3, cameraY << 8)).targetY = j4;
                                        projectile.target = player;
                                        projectile.angle = 90;

                                        if (modeArg == 6)
                                        {
                                            projectile.graphic = Character.loadGraphic(59);
                                        }
                                        else
                                        {
                                            projectile.graphic = Character.loadGraphic(60);
                                        }

                                        projectile.flags &= -17;
                                        projectile.setState(106);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // At the end, every in-view GameData not of type 1 is hit, except when
                        // modeArg is 5. hitTime is reset first. The value passed is 256 times k2
                        // with bit 0x20000 set.
                        if (modeArg != 5)
                        {
                            int k2 = 1;

                            if (modeArg == 6)
                            {
                                k2 = 4;
                            }
                            else if (modeArg == 7)
                            {
                                k2 = 5;
                            }
                            else if (modeArg == 8)
                            {
                                k2 = 10;
                            }

                            for (int l3 = 0; l3 < activeEntities.size(); ++l3)
                            {
                                Entity entity2;

                                if ((entity2 = (Entity)activeEntities.elementAt(l3)) instanceof GameData && entity2.kind != 1 && isBoxInView(entity2.getBounds()))
                                {
                                    ((GameData)entity2).hitTime = -1L;
                                    entity2.handleEvent(player, 0, 0, 0, 256 * k2 | 131072);
                                }
                            }
                        }

                        // hitTime is pinned to frameTick on each tick of this mode and set five
                        // ticks back on exit.
                        player.hitTime = frameTick - 5;
                        setMode((byte)0, 0);
                    }

                    break;

                case 24:
                    if (modeTimer++ > 20)
                    {
                        setMode((byte)0, 0);
                        screenPixels = null;
                        originalPixels = null;
                    }

                    break;
            }

            // While such a state runs, only entities flagged for it are updated.
            if (flag)
            {
                for (int i2 = 0; i2 < entityCount; ++i2)
                {
                    Entity entity;

                    if (((entity = entities[i2]).flags & 0x40010000) != 0)
                    {
                        entity.preUpdate();
                    }
                }

                ++frameTick;
                return;
            }
        }

        ++frameTick;

        // With cheatEnabled, key 262144 enters mode 7, and the same key leaves it there.
        if (cheatEnabled && isPressed(262144))
        {
            if (player.state == 255)
            {
                player.setState(1);
            }
            else
            {
                player.state = 1;
            }

            setMode((byte)7, 0);
        }

        for (int i1 = 0; i1 < activeEntities.size(); ++i1)
        {
            Entity entity;

            (entity = (Entity)activeEntities.elementAt(i1)).preUpdate();
        }

        refreshSprites();

        for (int i1 = 0; i1 < activeEntities.size(); ++i1)
        {
            Entity entity;

            // Only entities with 0x10000 and without 0x40000000 are moved and updated. size() is
            // re-read each pass because updates may change the list.
            if (((entity = (Entity)activeEntities.elementAt(i1)).flags & 1073741824) == 0 && (entity.flags & 65536) != 0)
            {
                boolean flag6;

                // In mode 23, GameData entities and types 66 and 13 are neither moved nor updated.
                if ((flag6 = entity instanceof Character && (gameMode != 23 || !(entity instanceof GameData) && entity.kind != 66 && entity.kind != 13)))
                {
                    Character actor;

                    (actor = (Character)entity).applyMovement();
                    actor.checkCollision();
                    actor.checkLimits();
                }

                if (gameMode != 23 || !(entity instanceof GameData) && entity.kind != 66 && entity.kind != 13)
                {
                    entity.update();
                }
            }
        }

        int j = runScripts();
        updateCamera();

        // A save happens only when the player is alive, savePending is set, runScripts returned
        // zero, no sprite is active and levelRecord[1] equals currentLevel.
        if (player.health > 0 && savePending && j == 0 && activeSpeaker == null && levelRecord[1] == currentLevel)
        {
            saveGame(player.id);
        }
    }

    /**
     * This activates entities in regions that came into view and deactivates those in regions that
     * left it. It then prunes the active list.
     */
    public static void refreshSprites()
    {
        for (int i = 0; i < activationBoxCount; ++i)
        {
            int[] box;

            if (isBoxInView(box = activationBoxes[i]))
            {
                if (activationBoxes[i][4] != 0)
                {
                    continue;
                }

                // Column 4 marks a region as in view. It is set once on entry, so the activation
                // pass below runs only on the frame the region appears, not on every frame.
                activationBoxes[i][4] = 65536;

                for (int j = 0; j < entityCount; ++j)
                {
                    Entity entity;

                    // Activation scans the whole entity array, not just the active list. It skips
                    // entities carrying any of 0x8000000, 0x20000, 0x10000 or 0x80.
                    if (((entity = entities[j]).flags & 0x8030080) == 0 && Entity.contains(entity.posX, entity.posY, box))
                    {
                        entity.activate();
                    }
                }
            }
            else if (activationBoxes[i][4] != 0)
            {
                // Clearing the mark lets the region activate its entities again when it next comes
                // into view. Entities with 0x8000000 or 0x80 set stay active.
                activationBoxes[i][4] = 0;

                for (int j = 0; j < activeEntities.size(); ++j)
                {
                    Entity entity;

                    if (((entity = (Entity)activeEntities.elementAt(j)).flags & 0x8000080) == 0 && Entity.contains(entity.posX, entity.posY, box))
                    {
                        entity.deactivate(false);
                    }
                }
            }
        }

        Entity entity;

        for (int i = 0; i < activeEntities.size(); ++i)
        {
            // An entity stays only when, of the bits 0x8000000, 0x20000 and 0x10000, exactly
            // 0x10000 is set. Any other entity is dropped from both the active list and the
            // pending list. The index steps back after a removal so the element shifted into this
            // slot is still checked.
            if (((entity = (Entity)activeEntities.elementAt(i)).flags & 0x8030000) != 65536)
            {
                pendingEvents.removeElement(entity);
                activeEntities.removeElementAt(i--);
            }
        }
    }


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
        scoreValue = 0;
        actorList.removeAllElements();
        int i, front = 0, back = 0;
        for (i = 0; i < entityCount; i++) {
            Entity e = entities[i];
            if (e.kind == 302 || e.sprite != null && (e.flags & 0x8000008) == 0
                    && ((e.kind == 15 || (e.kind == 91 && (e.flags & 65536) != 0))
                    || isBoxInView(e.getBounds()))) {
                int d = e.posY;
                if ((e.flags & 16384) != 0) {
                    e.draw(graphics);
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
            ((Entity) actorList.elementAt(i)).draw(graphics);
        }
    }

    /**
     * Draws one frame. Modes 16, 20 and 24 replace the world view, while other modes draw the
     * world and its overlays. The timer, HUD and notices below apply in every mode.
     */
    private static void renderFrame() {
        if (gameMode == 16) {
            drawWaves(graphics);
        } else if (gameMode == 20) {
            if (modeTimer == 0) {
                // Capture a normal frame once and keep it dimmed as the backdrop.
                gameMode = 0;
                renderFrame();
                // Copies the 320x200 play area below the 40-pixel top strip in ARGB 4444, so
                // screenPixels needs at least 64000 entries.
                directGraphics.getPixels(
                        screenPixels, 0, 320, 0,
                        40,
                        320,
                        200,
                        4444);
                for (int i = 0; i < screenPixels.length; ++i) {
                    // Keeps the colour nibbles and forces the alpha nibble to 2 of 15.
                    screenPixels[i] = (short)((screenPixels[i] & 0xFFF) | 8192);
                }
                gameMode = 20;
            }
            drawBackground();
        } else if (gameMode == 24) {
            drawRipple();
        } else {
            if (fadeCountdown > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 40,
                        320,
                        200);
                // When the black fade ends, mode 5 starts with modeTimer at 255.
                if (--fadeCountdown == 0) {
                    setMode((byte) 5, modeArg);
                    modeTimer = 255;
                }
            } else {
                drawBackdrop(cameraX - mapOriginX, cameraY - mapOriginY, 0);
                drawBackdropWindows(cameraX, cameraY);
            }
            graphics.setClip(0, 40,
                    320,
                    200);
            // Switches to world coordinates: the point cameraX, cameraY lands at the top-left of
            // the play area at y 40. The opposite translate after runTasks must stay paired with
            // this one.
            graphics.translate(-cameraX + 0, -cameraY + 40);
            if (gameMode == 23) {
                directGraphics.setARGBColor(-1627389952);
                graphics.fillRect(cameraX, cameraY,
                        320, 240);
            }
            if (player.state == 195 || (player.state == 258 && flags[212] == 8)) {
                graphics.setColor(0);
                graphics.fillRect(cameraX, cameraY,
                        320, 240);
                if (frameTick - player.stateStart == 3) {
                    ringFrame = 0;
                    ringX = player.posX >> 8;
                    ringY = (player.posY >> 8) - 25;
                }
            }
            drawEntities();
            if (gameMode == 8) {
                // The frame follows modeArg in steps of 10. On currentLevel 24 it uses frames from 14
                // in steps of 20, so modeArg 35 gives 3, or 15.
                int frame = modeArg / 10;
                if (currentLevel == 24) {
                    frame = 14 + (modeArg / 20);
                }
                sprites[32].draw(graphics, frame, frameTick % 2, cameraX + 160, cameraY + 100,
                        0, 0, 0);
                sprites[16].draw(graphics, 4, frameTick % 2, cameraX + 160 + 40, cameraY + 100,
                        0, 0, 0);
                if (GameData.dialog != null) {
                    GameData.dialog.draw(graphics);
                }
            }
            runTasks(-1);
            graphics.translate(cameraX - 0, cameraY - 40);
            if (gameMode == 14 && flags[27] > 0) {
                sprites[19].draw(graphics, 16, 0, 35, 145,
                        0, 0, 0);
                // flags[27] is a percentage of a 118-pixel bar, so 50 clips to 59 pixels.
                graphics.setClip(35, 145, flags[27] * 118 / 100, 8);
                int frame = flags[27] > 75 ? 31 : 17;
                int cnt = sprites[19].getFrameCount(frame);
                sprites[19].draw(graphics, frame, frameTick % cnt, 35,
                        145, 0, 0, 0);
                graphics.setClip(0, 0,
                        320, 240);
            }
            if (!altMapActive && weather > 0) {
                if (weather == 1) {
                    drawRain(graphics);
                    drawFlash(graphics);
                } else {
                    drawSnow(graphics, 16777215);
                }
            }
            if (gameMode == 23 && modeArg == 8) {
                drawSnow(graphics, 14614528);
            }
            if ((currentLevel == 5 || currentLevel == 19 || currentLevel == 25) && weather == 0 && !altMapActive && !worldMode) {
                // A negative step hides that layer for the frame. gradientImages needs one entry per
                // row of pathSteps.
                for (int i = 0; i < pathSteps.length; i++) {
                    int frame = frameTick % pathSteps[i].length;
                    short step = pathSteps[i][frame];
                    if (step >= 0) {
                        graphics.drawImage(gradientImages[i], 0, step, 0);
                    }
                }
                // pathSteps[3][0] runs from -50 up to 90 and then wraps back to -50.
                pathSteps[3][0] = (short)(pathSteps[3][0] + 1);
                if (pathSteps[3][0] > 90) {
                    pathSteps[3][0] = -50;
                }
            }
            if (currentLevel == 19) {
                drawLightning(graphics);
            }
        }
        if (flags[0] > 0) {
            // Counts down one unit every 12 frames, only on screen 2 in mode 0 or 15. Reaching
            // zero in mode 0 starts action 57 for the player when specialQuestPage is 23, and otherwise
            // opens screen 9.
            if (frameTick % 12 == 0 && (gameMode == 0 || gameMode == 15) && screenId == 2) {
                flags[0]--;
                if (flags[0] == 0 && gameMode == 0) {
                    if (specialQuestPage == 23) {
                        activeSpeaker = player;
                        player.scriptId = 57;
                        player.handleEvent(null, 1, 0, 0, 0);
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
            drawText(graphics, sCh, 160, 60, 17, 1,
                    0);
        } else if (flags[24] > 0) {
            drawText(graphics, new StringBuffer().append(getString(52)).append(flags[24]).toString(), 160, 20, 17, 0, 0);
        }
        if (ringFrame >= 0) {
            drawRing();
        }
        graphics.setClip(0, 0,
                320, 240);
        if (Hero.countingUp && gameMode == 0 && screenId == 2) {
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
        // letterboxHeight is the height of the black bars at top and bottom. It grows by 4 up to 40
        // while cameraMode is 1 and shrinks by 4 otherwise.
        if (cameraMode == 1 && letterboxHeight < 40) {
            letterboxHeight += 4;
        }
        drawHud(graphics);
        if (subScreen != 20) {
            drawEffects();
            if (letterboxHeight > 0) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0,
                        320, letterboxHeight);
                graphics.fillRect(0, 240 - letterboxHeight,
                        320, letterboxHeight);
                if (cameraMode != 1) {
                    letterboxHeight -= 4;
                    if (letterboxHeight > 100) {
                        // The text shows only while the bars are taller than 100. captionId is
                        // cleared once the bars are gone.
                        if (captionId >= 0) {
                            drawWrapped(graphics, getString(captionId), 160, 80, 17, 1, 0,
                                    280, 0, 255);
                        }
                    } else if (letterboxHeight <= 0) {
                        captionId = -1;
                    }
                } else if (letterboxHeight == 40 && skippable) {
                    drawText(graphics, getString(1093), 160,
                            240 - (40 + fontHeights[0]) / 2,
                            1, 0, 0);
                }
                drawCommands(graphics, layoutId(58));
            }
        }
        if (noticeId > 0) {
            graphics.setClip(0, 60,
                    320,
                    100);
            // Drawn for this frame only, since captionId is reset right after. The clip limits
            // it to the band from y 60 to 160.
            drawWrapped(graphics, getString(noticeId), 160, textScrollY / 1000, 17,
                    1, 0, 300, 0, 50);
            graphics.setClip(0, 40,
                    320,
                    200);
            noticeId = -1;
        }
        if (dialogLayout != -1) {
            graphics.setClip(0, 0,
                    320, 240);
            int id = dialogLayout;
            // Over modeTimer 0 to 2 the message layout moves from above the speaker toward the
            // screen centre by thirds. For example, activeX 40 gives 40, 80 and 120. Recording
            // lastSpeaker at the last step stops the move from replaying for the same speaker.
            if (modeTimer < 3 && lastSpeaker != activeSpeaker) {
                if (modeTimer == 0) {
                    id = layoutId(18);
                } else if (modeTimer == 1) {
                    id = layoutId(19);
                } else if (modeTimer == 2) {
                    id = layoutId(20);
                    lastSpeaker = activeSpeaker;
                }
                if (activeSpeaker != null) {
                    // Positions are 8.8 fixed point, so >> 8 gives pixels. The 25 lifts the anchor
                    // above the sprite origin, and the clamp keeps it below the 40-pixel top
                    // strip.
                    int activeX = (activeSpeaker.posX >> 8) - cameraX;
                    int activeY = (activeSpeaker.posY >> 8) - cameraY - 25;
                    if (activeY < 40) {
                        activeY = 40;
                    }
                    setLayoutValue(id, 0, 1, activeX + (160 - activeX)
                            * modeTimer
                                           / 3);
                    setLayoutValue(id, 0, 2, activeY + (0 - activeY)
                            * modeTimer
                                           / 3);
                }
            }
            drawCommands(graphics, id);
        } else {
            // With no message up, lastSpeaker tracks activeSpeaker, so a message from the current
            // speaker appears without the move.
            lastSpeaker = activeSpeaker;
        }
        if (gameMode == 21) {
            if (typeOutMessage(modeArg) || isPressed(1)) {
                setMode((byte) 0, 0);
            }
        }
        // modeArg holds an entry id here. Zero or less centres the glow at 160, 100.
        if (gameMode == 18 || gameMode == 19) {
            int spriteX;
            int spriteY;
            if (modeArg > 0) {
                Entity e = findEntry(modeArg);
                spriteX = e.posX >> 8;
                spriteX -= cameraX;
                spriteY = (e.posY >> 8) - cameraY;
            } else {
                spriteX = 160;
                spriteY = 100;
            }
            drawSpotlight(graphics, spriteX, spriteY, modeTimer);
        }
    }

    /**
     * Reveals text line by line. hudValues[0] is the step within the current line and
     * hudValues[1] is the line index. lineBreaks holds a start and an end per line, so lineCount
     * is twice the number of lines. Returns true once every line is shown.
     */
    private static boolean typeOutMessage(int textId) {
        String text = getString(textId);
        wrapText(text, 320, 0);
        if (lineCount <= hudValues[1] * 2) {
            return true;
        }
        if (textLineImage == null) {
            buildTextImage(text, lineBreaks[hudValues[1] * 2],
                    lineBreaks[hudValues[1] * 2 + 1], 0, 1);
        }
        // Centres the block on y 120 at 14 pixels per line, so 4 lines start at 92.
        int y = 120 - ((lineCount / 2 * 14)
                                      / 2);
        for (int i = 0; i < lineCount; i += 2) {
            int width = measureRange(text, lineBreaks[i], lineBreaks[i + 1], 0);
            int x = 160 - ((width + 1) / 2);
            // Earlier lines are drawn whole, the current one goes through the fade image, and
            // later lines are not drawn yet.
            if (i / 2 == hudValues[1]) {
                drawTextReveal(x, y, width);
                break;
            }
            drawTextSegment(graphics, text, x, y, 20, 0, 1, lineBreaks[i],
                    lineBreaks[i + 1]);
            y += 14;
        }
        hudValues[0]++;
        // Jumps to the end and clears keys so the same press is not read again.
        if (isPressed(16417) && hudValues[1] < lineCount / 2) {
            hudValues[1] = lineCount / 2;
            hudValues[0] = 0;
            clearKeys();
        }
        if (hudValues[1] > lineCount / 2 - 1 && hudValues[0] > 30) {
            textLineImage = null;
            textLinePixels = null;
            return true;
        }
        return false;
    }

    /**
     * Renders one line into a 9-pixel-tall image and keeps its ARGB 4444 pixels in textLinePixels
     * with alpha cleared, so drawTextReveal can fade them in.
     */
    private static void buildTextImage(String text, int start, int end, int font, int color) {
        int width = measureRange(text, start, end, font);
        textLineImage = DirectUtils.createImage(width, 9, 0);
        Graphics g = textLineImage.getGraphics();
        DirectGraphics dg =
                DirectUtils.getDirectGraphics(g);
        drawTextSegment(g, text, 0, 0, 20, font, color, start, end);
        textLinePixels = null;
        textLinePixels = new short[width * 9];
        dg.getPixels(textLinePixels, 0, width, 0, 0, width, 9,
                4444);
        for (int i = 0; i < textLinePixels.length; i++) {
            // Opaque pixels that would become 0 are set to 1, because 0 marks an empty pixel that
            // the reveal skips.
            if ((textLinePixels[i] & 0xF000) != 0) {
                textLinePixels[i] = (short) (textLinePixels[i] & 0xFFF);
                if (textLinePixels[i] == 0) {
                    textLinePixels[i] = 1;
                }
            } else {
                textLinePixels[i] = 0;
            }
        }
    }

    /**
     * Works in 4-pixel columns. Each call adds 2 to the alpha nibble of the last 8 columns
     * reached, capped at 15, so a column is fully shown after 8 calls. A 40-pixel line has 10
     * columns and moves to the next line when hudValues[0] reaches 11.
     */
    private static void drawTextReveal(int x, int y, int width) {
        for (int i = hudValues[0];
             i > hudValues[0] - 8;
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
                    if (textLinePixels[j] == 0) {
                        continue;
                    }
                    int orderBits = Math.min((textLinePixels[j]
                                                     & 0xF000) + 8192,
                                             61440);
                    textLinePixels[j] = (short)((textLinePixels[j] & 0xFFF) | orderBits);
                }
                start++;
            }
        }
        // Clearing textLineImage makes typeOutMessage build the next line's image.
        if (hudValues[0] * 4 > width) {
            textLineImage = null;
            hudValues[1]++;
            hudValues[0] = 0;
        }
        directGraphics.drawPixels(textLinePixels, true, 0, width, x, y, width,
                9, 0, 4444);
    }

    private static void drawHud(Graphics g) {
        if (gameMode != 14) {
            int y = 225;
            // currentLevel selects a bit of the mask, so the alert shows only for currentLevel 0, 4, 16, 17,
            // 25, 26 or 30. 1 << currentLevel is an int shift, so currentLevel 32 tests bit 0 again. Showing
            // the alert lifts the page from y 225 to 210.
            if (questBanner != -1 && (0x46030011L & 1 << currentLevel) != 0L) {
                drawCommands(graphics, questBanner);
                y = 210;
            }
            if (specialQuestBanner != -1) {
                setLayoutValue(specialQuestBanner, 0, 2, y);
                drawCommands(graphics, specialQuestBanner);
            }
        }
        if (screenId == 2) {
            drawCommands(g, layoutId(45));
        }
        // Values are appended to valueStack in this order, so moving these lines changes the slot
        // each one lands in. flags[206] and flags[207] must be non-zero. For example, energy 30 of
        // 120 gives 25.
        flags[201] = (short) player.health;
        flags[202] = (short) player.energy;
        valueStack[valueStackSize++] = (player.energy * 100) / flags[207];
        valueStack[valueStackSize++] = player.health * 100 / flags[206];
        int barWidth;
        // The bar is flags[208] out of flags[209] on a 270-pixel scale, clamped to 0..270. It is
        // zero when flags[209] is 0.
        barWidth = flags[209] == 0
                ? 0
                : flags[208] * 270 / flags[209];
        setLayoutValue(layoutId(23), 7, 3,
                barWidth > 0 ? (barWidth > 270 ? 270 : barWidth) : 0);
        // Health at or below 20 percent switches the style value to 48.
        if (flags[201] * 100 / flags[206] <= 20) {
            setLayoutValue(layoutId(23), 3, 2, 48);
        } else {
            setLayoutValue(layoutId(23), 3, 2, 1);
        }
        drawCommands(g, layoutId(23));
        int score = Hero.scoreA + Hero.scoreB;
        valueStack[valueStackSize++] = 32 + (score / 12);
        drawCommands(g, layoutId(51));
        if (hudOverlayTimer > 0) {
            hudOverlayTimer--;
            drawCommands(g, layoutId(43));
        }
        // On the second-to-last frame of the countdown the layout values glide to 5 and 20 through
        // tasks. Once the countdown is over they are set directly.
        if (bannerTimer > 0) {
            bannerTimer--;
            if (bannerTimer == 1) {
                if (questBanner != -1) {
                    if (getLayoutValue(questBanner, 2, 2) != 5) {
                        setLayoutValue(questBanner, 2, 2, 5);
                        addTask(11, 1, 1245490, 1376269, 19, sprites[19].getAnimFrame(5, 0), 0);
                    }
                }
                if (specialQuestBanner != -1) {
                    if (getLayoutValue(specialQuestBanner, 2, 2) != 20) {
                        setLayoutValue(specialQuestBanner, 2, 2, 20);
                        addTask(11, 2, 0x130000 | (questBanner == -1 ? 306 : 291), 1376269, 19, sprites[19].getAnimFrame(20, 0), 0);
                        return;
                    }
                }
            }
        } else {
            if (questBanner != -1) {
                setLayoutValue(questBanner, 2, 2, 5);
            }
            if (specialQuestBanner != -1) {
                setLayoutValue(specialQuestBanner, 2, 2, 20);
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
            spriteLoadMask = 580973149106833696L;
            int len = level;
            byte[] buf = new byte[len];
            dis.readFully(buf);
            entities = new Entity[500];
            entityCount = 0;
            backdropBoxes = new int[30][];
            backdropBoxCount = 0;
            activationBoxes = new int[30][];
            activationBoxCount = 0;
            // off is a short, so a table longer than 32767 bytes cannot be walked.
            short off = 0;
            while (off < len) {
                int n = buf[off++] & 255;
                short[] p = new short[n];
                for (int i = 0; i < n; i++)
                    p[i] = (short) ((buf[off++] & 255) | ((buf[off++] & 255) << 8));
                Entity e = createEntity(p);
                // While triggerIds is set, GameData entities other than kind 1 are kept only if
                // their id appears in the row before any entry equal to its negation.
                if (triggerIds != null && e.kind != 1 && e instanceof GameData) {
                    boolean ok = false;
                    for (int i = 0; i < triggerIds.length; i++) {
                        if (e.id == triggerIds[i]) {
                            ok = true;
                            break;
                        }
                        if (e.id == -triggerIds[i])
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
                    activationBoxes[activationBoxCount] = new int[5];
                    activationBoxes[activationBoxCount][0] = e.posX;
                    activationBoxes[activationBoxCount][1] = e.posY;
                    activationBoxes[activationBoxCount][2] = e.posX + (e.params[3] << 8);
                    activationBoxes[activationBoxCount][3] = e.posY + (e.params[4] << 8);
                    activationBoxCount++;
                } else if (e.kind == 38) {
                    backdropBoxes[backdropBoxCount] = new int[8];
                    backdropBoxes[backdropBoxCount][0] = e.posX;
                    backdropBoxes[backdropBoxCount][1] = e.posY;
                    backdropBoxes[backdropBoxCount][2] = e.posX + (e.params[3] << 8);
                    backdropBoxes[backdropBoxCount][3] = e.posY + (e.params[4] << 8);
                    backdropBoxes[backdropBoxCount][4] = e.params[8];
                    backdropBoxes[backdropBoxCount][5] = e.params[9];
                    backdropBoxes[backdropBoxCount][6] = e.params[6];
                    backdropBoxes[backdropBoxCount][7] = e.params[10];
                    backdropBoxCount++;
                } else
                    entities[entityCount++] = e;
                // Sets one bit per sprite id on top of a fixed starting set, so ids must be below
                // 64.
                if (e.sprite != null)
                    spriteLoadMask |= 1L << e.sprite.id;
            }
            sortSprites(0);
        } catch (Exception ex) {
        }
    }

    /**
     * p[0] is the kind, p[1] the id, and the rest become params. params[0] and params[1] are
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
        e.id = sub;
        e.params = par;
        e.posX = e.params[0] << 8;
        e.posY = e.params[1] << 8;
        e.flags |= e.params[2] & 0xFFFF;
        // A questBoards entry gives flag 262144 to entities of kind ac[4] when currentLevel equals
        // ac[3]. An ac[4] above 1000 means kind ac[4] - 1000, and only entities already holding
        // flag 0x8000 get the flag.
        if (boardQuestRow != -1) {
            short[] ac = questBoards[flags[251]][boardQuestRow];
            boolean flip = false;
            int k = ac[4];
            if (k > 1000) {
                k -= 1000;
                flip = true;
            }
            if (ac[3] == currentLevel && k == id) {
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


   /**
    * Removes the entities flagged for removal and reinitializes the remaining ones.
    */
   public static void finishScene()
   {
      for (int i = 0; i < entityCount; i++)
      {
         Entity entity = entities[i];
         boolean isShop = false;

         // Removes entities with bit 31 set and bit 30 clear, except type 51 and type 24 entities
         // whose sprite kind is 13.
         if ((entity.flags & 0xc0000000) == Integer.MIN_VALUE && entity.kind != 51
                 && (entity.kind != 24 || entity.sprite.id != 13))
         {
            removeSprite(entity);
            // Step back so the entity that removeSprite moved into slot i is checked as well.
            i--;
         }
         else
         {
            // GameData entries other than type 1 are deactivated and, except type 41, get flag
            // 0x10. Only a type 31 entity that is not GameData is reinitialized.
            if (entity instanceof GameData && entity.kind != 1)
            {
               isShop = false;

               if (entity.kind != 41)
                  entity.flags |= 0x10;

               ((GameData) entity).setActive(false);
            }
            else if (entity.kind == 31)
            {
               isShop = true;
            }

            if (isShop)
            {
               // initSprite increments the frame reference counts again for this entity.
               initSprite(entity.kind, entity);
               entity.flags &= ~0x20000;
               entity.flags &= ~8;

               ((Character) entity).setState(0);
               entity.update();
            }
         }
      }
   }

   /**
    * Removes the given entity from the list if it exists. Slot 0 is not searched.
    * 
    * @param entity the entity to remove.
    */
   public static void removeSprite(Entity entity)
   {
      int i = entityCount;

      // Pre-decrement stops before slot 0, so the entity in slot 0 is never removed here.
      while (--i > 0)
      {
         if (entities[i] == entity)
         {
            entityCount--;
            // The last entity fills the gap, which breaks the ascending order until sortSprites
            // runs from just before the gap.
            entities[i] = entities[entityCount];
            entities[entityCount] = null;
            sortSprites(i - 1);
            return;
         }
      }
   }

   /**
    * Creates an entity at the given position and adds it to the entity list.
    * 
    * @param type the entity type.
    * @param spriteIndex index into sprites, or -1 for none.
    * @param x the initial x position.
    * @param y the initial y position.
    * @return the created entity.
    */
   public static Character spawnSprite(int type, int spriteIndex, int x, int y)
   {
      Character entity;

      // Types 10 and 36 become GameData with flag 0x10 set from the start.
      if (type != 10 && type != 36)
      {
         entity = new Character();
      }
      else
      {
         GameData data = new GameData();
         entity = data;
         data.flags |= 0x10;
      }

      // The new entity gets an order above all others, so appending it keeps the list sorted
      // without calling sortSprites.
      entity.id = entityCursor + entityCount;
      entities[entityCount++] = entity;
      entity.kind = type;

      if (spriteIndex != -1)
      {
         entity.sprite = GameCanvas.sprites[spriteIndex];
      }

      // Bit 31 marks entities made here; loadGame removes every entity with that bit before
      // restoring states.
      entity.flags |= 0x80000080;
      entity.posX = x;
      entity.posY = y;

      // Type 10 entities skip update() before reset().
      if (type != 10)
      {
         entity.update();
      }

      entity.reset();
      entity.setup();
      entity.setState(0);

      return entity;
   }

   /**
    * Copies type, flags and parameters of one entry into another.
    * 
    * @param srcIndex entry index to copy from.
    * @param dstIndex entry index to copy to, or -1 to create a new entry.
    * @return the entry that was copied to.
    */
   public static GameData copySprite(int srcIndex, int dstIndex)
   {
      Character src = (Character) findEntry(srcIndex);
      Character dst = null;

      // -1 appends a new GameData with the next order value. Any other index must name a GameData
      // entry, or the cast throws.
      if (dstIndex == -1)
      {
         (dst = new GameData()).id = entityCursor + entityCount;
         entities[entityCount++] = dst;
      }
      else
      {
         dst = (GameData) findEntry(dstIndex);
      }

      // With no source entry, dst comes back unchanged, so a newly appended entry stays blank.
      if (src != null)
      {
         dst.kind = src.kind;
         dst.baseType = src.kind;
         dst.flags = src.flags;

         // dst gets its own param array, so later changes to either entry do not affect the other.
         dst.params = new short[src.params.length];
         dst.target = null;
         System.arraycopy(src.params, 0, dst.params, 0, dst.params.length);
      }

      return (GameData) dst;
   }

   /**
    * Assigns the sprite and frame data that an entity of the given type uses
    * and counts the frame references.
    * @param type the entity type.
    * @param entity the entity to set up.
    */
   public static void initSprite(int type, Entity entity)
   {
      entity.sprite = null;

      if (1 == type)
      {
         if (flags[213] == 0)
         {
            ((Character) entity).frames = tileData[0][2];
            animationTable[0][2][0]++;

            if (currentLevel == 4)
            {
               animationTable[0][24][0]++;
            }
            else
            {
               if (currentLevel == 30 || currentLevel == 24)
               {
                  spriteLoadMask |= 1L << 32;
               }
            }

            animationTable[0][25][0]++;

            // When the saved currentLevel matches, the player frames are restored from offset 56, where
            // packProgressRecord writes them.
            if (levelRecord[1] == currentLevel)
            {
               System.arraycopy(progressRecord, 56, tileData[0][2], 0, tileData[0][2].length);
            }

            spriteLoadMask |= 1L << 28;

            animationTable[1][3][0]++;
            applyEquipmentStats();
         }

         if (currentLevel == 18)
         {
            spriteLoadMask |= 1L << 40;
         }
      }
      else
      {
        if (58 == type && entity.params[8] == 2)
        {
           animationTable[0][18][0]++;
        }
      }

      // Type 0 takes its sprite from param[4]. A sprite of kind 0 also counts a use of frame set
      // 18 in bank 0.
      if (0 == type)
      {
         entity.sprite = sprites[entity.params[4]];

         if (entity.sprite.id == 0)
         {
            animationTable[0][18][0]++;
         }
      }
      else
      {
         if (8 == type)
         {
            short index = entity.params[12];
            int bank;

            entity.sprite = sprites[index];

            // Sprite index 0 uses frame bank 0; every other index uses bank 1.
            bank = index == 0 ? 0 : 1;

            ((Character) entity).frames = tileData[bank][entity.params[10]];

            animationTable[bank][entity.params[10]][0]++;

            if (entity.params[8] == 10 || entity.params[8] == 11)
            {
               spriteLoadMask |= 1L << 13;
            }
         }

         else
         {
            if (3 == type)
            {
               ((Character) entity).frames = tileData[1][3];
               animationTable[1][3][0]++;
            }
            else
            {
               if (2 == type)
               {
                  ((Character) entity).frames = tileData[0][entity.params[4]];
                  animationTable[0][entity.params[4]][0]++;
               }
               else if (10 == type)
               {
                  if (entity.params[9] == 4)
                  {
                     entity.sprite = GameCanvas.sprites[22];
                     spriteLoadMask |= 1L << 21;
                  }
               }
               else
               {

                  if (28 == type)
                  {
                     if (entity.params[4] == 1)
                     {
                        entity.sprite = GameCanvas.sprites[8];
                     }
                     else
                     {
                        entity.sprite = GameCanvas.sprites[12];
                     }
                  }
                  else
                  {
                     if (22 == type)
                     {
                        entity.sprite = GameCanvas.sprites[entity.params[6]];
                     }
                     else if (90 == type)
                     {
                        short index = entity.params[4];

                        entity.sprite = GameCanvas.sprites[index];
                     }
                     else if (48 == type)
                     {
                        entity.sprite = sprites[entity.params[4]];
                     }
                     else if (40 == type)
                     {
                        if (entity.params[8] == 1)
                        {
                           entity.sprite = sprites[8];
                        }
                     }
                     else if (23 == type)
                     {
                        if (entity.params[9] == 1 || entity.params[9] == 2)
                        {
                           entity.sprite = sprites[30];
                        }
                        else
                        {
                           entity.sprite = GameCanvas.sprites[16];
                        }
                     }
                     else if (27 == type)
                     {
                        if (entity.params[5] == 11)
                        {
                           spriteLoadMask |= 1L << 30;
                        }
                     }
                     else if (51 == type)
                     {
                        spriteLoadMask |= 1L << 13;
                     }
                     else if (39 == type)
                     {
                        ((Character) entity).frames = tileData[0][17];
                        animationTable[0][17][0]++;
                     }
                     else if (32 == type)
                     {
                        if (entity.params[8] == 0)
                        {
                           spriteLoadMask |= 1L << 5;
                           spriteLoadMask |= 1L << 28;
                        }
                        else if (entity.params[8] == 3)
                        {
                           spriteLoadMask |= 1L << 43;
                           spriteLoadMask |= 1L << 5;
                        }
                     }
                  }
               }
            }
         }
      }

      //fall back to the default sprite of the entity type
      byte configByte = kindSpriteIds[entity.kind];

      // The fallback looks up kindSpriteIds by entity.type, and only when no branch above assigned a
      // sprite.
      if (entity.sprite == null && configByte >= 0)
      {
         entity.sprite = sprites[configByte];
      }
   }

   private static void sortSprites(int index)
   {
      Entity entity;
      int j;

      // Exchange sort by ascending order, starting at index. Entries before index are left
      // untouched.
      for (int i = index; i < entityCount - 1; i++)
      {
         for (j = i; j < entityCount; j++)
         {
            if (entities[i].id > entities[j].id)
            {
               entity = entities[i];
               entities[i] = entities[j];
               entities[j] = entity;
            }
         }
      }

      // Keeps entityCursor + entityCount one above the highest order. For example, 5 entities with
      // a highest order of 12 give entityCursor 8, so the next spawn gets order 13.
      entityCursor = entities[entityCount - 1].id - entityCount + 1;
   }

   /*
    * Packs the player frames, flags, name and texts into progressRecord
    * for storing in the record store.
    */
   public static void packProgressRecord()
   {
      int k, i, index;

      //the player frame data goes first, starting at offset 56
      k = tileData[0][2].length;
      System.arraycopy(tileData[0][2], 0, progressRecord, 56, k);
      index = 56 + k;

      // 256 flags at 4 bytes each take 1024 bytes. With a frame length L, the flags end at 56 + L
      // + 1024, and the whole block must fit in 1600 bytes.
      for (i = 0; i < flags.length; i++)
      {
         writeInt(progressRecord, index, flags[i]);
         index += 4;
      }

      for (i = 0; i < eventCounters.length; i++)
      {
         progressRecord[index++] = eventCounters[i];
      }

      for (i = 0; i < nameChars.length; i++)
      {
         writeShort(progressRecord, index, (short) nameChars[i]);
         index += 2;
      }

      writeShort(progressRecord, index, (short) specialQuestPage);
      index += 2;
      writeShort(progressRecord, index, (short) questPage);
      index += 2;

      // Strings are stored as a 16-bit length followed by 16-bit chars. A null string is written
      // as length 0.
      if (specialQuestText != null)
      {
         char[] chars = specialQuestText.toCharArray();

         writeShort(progressRecord, index, (short) chars.length);
         index += 2;

         for (i = 0; i < chars.length; i++)
         {
            writeShort(progressRecord, index, (short) chars[i]);
            index += 2;
         }
      }
      else
      {
         writeShort(progressRecord, index, (short) 0);
         index += 2;
      }

      if (questText != null)
      {
         char[] chars = questText.toCharArray();

         writeShort(progressRecord, index, (short) chars.length);
         index += 2;

         for (i = 0; i < chars.length; i++)
         {
            writeShort(progressRecord, index, (short) chars[i]);
            index += 2;
         }
      }
      else
      {
         // This is the last field, so index is not advanced.
         writeShort(progressRecord, index, (short) 0);
      }
   }

   /**
    * Restores the state written by packProgressRecord() from progressRecord.
    */
   private static void unpackProgressRecord()
   {
      byte[] buffer;
      int k, i, index;

      // Fields must be read in exactly the order packProgressRecord writes them.
      k = tileData[0][2].length;
      System.arraycopy(progressRecord, 56, tileData[0][2], 0, k);
      index = 56 + k;

      // Clears the last byte of every event script entry before the saved state is read.
      for (k = 0; k < eventScripts.length; k++)
      {
         for (i = 0; i < eventScripts[k].length; i++)
         {
            (
            buffer = eventScripts[k][i])[buffer.length - 1] = 0;
         }
      }

      for (i = 0; i < flags.length; i++)
      {
         flags[i] = bytesToInt(progressRecord, index);
         index += 4;
      }

      for (i = 0; i < eventCounters.length; i++)
      {
         eventCounters[i] = progressRecord[index++];
      }

      for (i = 0; i < nameChars.length; i++)
      {
         nameChars[i] = (char) readShort(progressRecord, index);
         index += 2;
      }

      playerName = new String(nameChars);
      specialQuestPage = readShort(progressRecord, index);
      index += 2;
      questPage = readShort(progressRecord, index);
      index += 2;
      // Neither of these is saved; both return to -1 on every load.
      specialQuestBanner = -1;
      questBanner = -1;

      k = readShort(progressRecord, index);
      index += 2;

      // A length of 0 is a saved null, which clears the current text.
      specialQuestText = null;
      if (k > 0)
      {
         char[] chars = new char[k];

         for (i = 0; i < chars.length; i++)
         {
            chars[i] = (char) readShort(progressRecord, index);
            index += 2;
         }

         specialQuestText = new String(chars);
      }

      k = readShort(progressRecord, index);
      index += 2;

      questText = null;
      if (k > 0)
      {
         char[] chars = new char[k];

         for (i = 0; i < chars.length; i++)
         {
            chars[i] = (char) readShort(progressRecord, index);
            index += 2;
         }

         questText = new String(chars);
      }
   }

   public static void saveGame(int popUp)
   {
      int i, index = 0;

      // A positive popUp always packs. Zero packs only when the stored currentLevel byte differs from
      // currentLevel. A negative popUp rewrites the buffers as they are.
      if (popUp > 0 || popUp == 0 && levelRecord[1] != (byte) currentLevel)
      {
         savePending = false;

         packProgressRecord();

         // Layout: 0 stageIndex, 1 currentLevel, 2 altMapActive, 3 worldMode, 4 sound or -1, 5 weather, then
         // scriptStates.
         levelRecord[index++] = (byte) stageIndex;
         levelRecord[index++] = (byte) currentLevel;
         levelRecord[index++] = (byte) (altMapActive ? 1: 0);
         levelRecord[index++] = (byte) (worldMode ? 1: 0);

         //only a sound that is still playing is stored for restoring on load
         if (currentSound >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
         {
            levelRecord[index++] = (byte) currentSound;
         }
         else
         {
            levelRecord[index++] = -1;
         }

         // weather survives only in the range -128..127; for example, 200 reads back as -56.
         levelRecord[index++] = (byte) weather;

         for (i = 0; i < scriptStates.length; i++)
         {
            levelRecord[index++] = scriptStates[i];
         }

         // The focus is stored as its order value, with 0 when there is none.
         writeShort(levelRecord, index, focusSprite == null ? (short) 0 : (short) focusSprite.id);
         index += 2;
         writeShort(levelRecord, index, (short) cameraMinX);
         index += 2;
         writeShort(levelRecord, index, (short) cameraMaxX);
         index += 2;
         writeShort(levelRecord, index, (short) cameraMinY);
         index += 2;
         writeShort(levelRecord, index, (short) cameraMaxY);
         index += 2;

         // Entity states follow in list order, and readState must consume the same number of
         // bytes.
         for (i = 0; i < entityCount; i++)
         {
            index = entities[i].writeState(levelRecord, index);
         }
      }
      // The records are written even when nothing was packed. A failed write leaves the state
      // dirty, so the next save point writes it again.
      if (!writeRecords())
      {
         savePending = true;
      }
   }

   private static void loadGame()
   {
      int i, index;

      // Loads only when the currentLevel byte in the record equals currentLevel.
      if (levelRecord[1] == currentLevel)
      {
         stopSound();

         unpackProgressRecord();

         // Offset 2 skips stageIndex and currentLevel.
         index = 2;

         for (i = 0; i < scriptFrames.length; i++)
         {
            scriptStates[i] &= ~2;
            stopScript(i);
         }

         resetLevelState();

         for (i = 0; i < activationBoxCount; i++)
         {
            activationBoxes[i][4] = 0;
         }

         focusActor = player;

         // The toggles flip state, so they are called only when the saved value differs from the
         // current one.
         if (levelRecord[index++] != (altMapActive ? 1 : 0))
         {
            toggleMapLayer();
         }

         if (levelRecord[index++] != (worldMode ? 1: 0))
         {
            toggleWorldMode();
         }

         if ((i = levelRecord[index++]) >= 0)
         {
            playSound(i);
         }

         weather = levelRecord[index++];
         activeEntities.removeAllElements();
         pendingEvents.removeAllElements();

         for (i = 0; i < scriptStates.length; i++)
         {
            scriptStates[i] = levelRecord[index++];
            scriptStates[i] &= ~2;
         }

         //remove the entities created by spawnSprite()
         for (i = 0; i < entityCount; i++)
         {
            // Step back after each removal so the entity moved into slot i is also checked.
            if ((entities[i].flags & 0x80000000) != 0)
            {
               removeSprite(entities[i]);
               i--;
            }
         }

         focusSprite = (Character) findEntry(readShort(levelRecord, index));
         index += 2;
         cameraMinX = readShort(levelRecord, index);
         index += 2;
         cameraMaxX = readShort(levelRecord, index);
         index += 2;
         cameraMinY = readShort(levelRecord, index);
         index += 2;
         cameraMaxY = readShort(levelRecord, index);
         index += 2;

         // States are read in list order, so the list must hold the same entities in the same
         // order as when saved.
         for (i = 0; i < entityCount; i++)
         {
            index = entities[i].readState(levelRecord, index);
         }

         player.resetStats();
         // hp and mp are restored from flags 206 and 207, which unpackProgressRecord just loaded.
         player.health = flags[206];
         player.energy = flags[207];
         player.handleEvent(null, 21, 0, 0, 0);
         player.setState(0);

         snapCamera = true;
         cameraMode = 0;
         savePending = false;
         updateCamera();
         clampCameraToBounds();
         updateState();
         fullRedraw = true;
         backdropStale = true;
      }
   }

   private static void readRecords()
   {
      try
      {
         RecordStore store;

         // Reads only when exactly two records exist. Any exception is discarded and the buffers
         // keep their contents.
         if ((store = RecordStore.openRecordStore("MM2", true)).getNumRecords() == 2)
         {
            store.getRecord(1, progressRecord, 0);
            store.getRecord(2, levelRecord, 0);
         }

         store.closeRecordStore();
         return;
      }
      catch (Exception e)
      {
         return;
      }
   }

   private static boolean writeRecords()
   {
      RecordStore store = null;
      try
      {
         int numRecords;

         // With fewer than two records, both ids are deleted (failures ignored) and both buffers
         // are added. Otherwise records 1 and 2 are overwritten.
         if ((numRecords = (store = RecordStore.openRecordStore("MM2", true)).getNumRecords()) < 2)
         {
            try
            {
               store.deleteRecord(1);
            }
            catch (Exception e) {}

            try
            {
               store.deleteRecord(2);
            }
            catch (Exception e) {}

            store.addRecord(progressRecord, 0, progressRecord.length);
            store.addRecord(levelRecord, 0, levelRecord.length);
         }
         else
         {
            store.setRecord(1, progressRecord, 0, progressRecord.length);
            store.setRecord(2, levelRecord, 0, levelRecord.length);
         }

         store.closeRecordStore();
         return true;
      }
      catch (Exception e)
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception e2) {}
         }
         return false;
      }
   }

   /** Reads a little-endian 16 bit value. */
   public static short readShort(byte[] data, int index)
   {
      // For example, the bytes 0x34 0x12 give 0x1234. The result is signed, so 0xFF 0xFF gives -1.
      return (short) ((data[index++] & 0xff) + ((data[index] & 0xff) << 8));
   }

   /** Writes a little-endian 16 bit value. */
   public static void writeShort(byte[] data, int index, short value)
   {
      data[index++] = (byte) (value & 0xff);
      data[index] = (byte) ((value & 0xff00) >> 8);
   }

   /** Reads a little-endian 32 bit value. */
   public static int bytesToInt(byte[] data, int index)
   {
      // For example, the bytes 0x78 0x56 0x34 0x12 give 0x12345678.
      return (data[index++] & 0xff) + ((data[index++] & 0xff) << 8) + ((data[index++] & 0xff) << 16) + ((data[index] & 0xff) << 24);
   }

   /** Writes a little-endian 32 bit value. */
   public static void writeInt(byte[] data, int index, int value)
   {
      data[index++] = (byte) (value & 0xff);
      data[index++] = (byte) ((value & 0xff00) >> 8);
      data[index++] = (byte) ((value & 0xff0000) >> 16);
      // The byte cast keeps only the top byte, whatever the sign of value.
      data[index] = (byte) ((value & ~0xffffff) >> 24);
   }

   /**
    * Splits the packed script data into the scripts table and counts
    * the sprite frames and flag bits the scripts refer to.
    */
   private static void decodeScripts(byte[] data)
   {
      int index = 0;
      index++;
      short count;
      // The count is a signed byte, so only 0..127 scripts can be declared.
      scripts = new byte[count = (short) data[0]][][];
      scriptIds = new short[count];
      scriptEndFrames = new short[count];

      for (int i = 0; i < count; i++)
      {
         short maxValue = 0;
         short id = readShort(data, index);
         index += 2;
         scriptIds[i] = id;
         // The entry count is followed by two bytes that are skipped.
         byte entryCount = data[index++];
         index += 2;
         scripts[i] = new byte[entryCount][];

         for (int j = 0; j < entryCount; j++)
         {
            int start = index;
            byte kind = data[index++];
            // The byte after the kind is skipped.
            index++;
            int spriteKind = -1;

            switch (kind)
            {
               case 2:
               {
                  Entity entity;

                  // The entity is resolved through findEntry at decode time. If nothing is found,
                  // spriteKind stays -1 and opcode 106 counts nothing.
                  if ((entity = findEntry(readShort(data, index))) != null && entity.sprite != null)
                  {
                     spriteKind = entity.sprite.id;
                  }
                  index += 2;
                  break;
               }
               case 3:
                  spriteKind = readShort(data, index);
                  index += 2;
                  // The shift uses only the low 6 bits of spriteKind; for example, 70 sets bit 6.
                  spriteLoadMask |= 1L << spriteKind;
                  break;
               default:
                  break;
            }

            short stepCount = readShort(data, index);
            index += 2;

            for (int k = 0; k < stepCount; k++)
            {
               short value = readShort(data, index);
               index += 2;

               if (value > maxValue)
               {
                  maxValue = value;
               }

               byte opCount = data[index++];

               for (int op = 0; op < opCount; op++)
               {
                  //skip the arguments of each command
                  switch (data[index++] & 0xff)
                  {
                     // These opcodes carry two 16-bit arguments.
                     case 11:
                     case 12:
                     case 21:
                     case 31:
                     case 41:
                        index += 2;
                        index += 2;
                        break;
                     case 22:
                     case 42:
                        index++;
                        break;
                     case 23:
                     case 24:
                     case 43:
                     case 44:
                        index += 4;
                        break;
                     case 32:
                        index += 2;
                        break;
                     // 39 falls through into 38, so it carries 6 bytes of arguments.
                     case 39:
                        index += 2;
                     case 38:
                     case 124:
                     case 125:
                        index += 2;
                        index += 2;
                        break;
                     case 101:
                     case 102:
                     case 103:
                     case 104:
                     case 110:
                     case 111:
                     case 112:
                     case 113:
                     case 114:
                     case 121:
                        index += 2;
                        break;
                     case 106:
                     {
                        short frameIndex = readShort(data, index);
                        index += 2;

                        // Counts the frame set in bank 0 for sprite kind 0 and in bank 1 for kind
                        // 28; other kinds count nothing.
                        if (spriteKind == 0)
                        {
                           animationTable[0][frameIndex][0]++;
                           break;
                        }

                        if (spriteKind == 28)
                        {
                           animationTable[1][frameIndex][0]++;
                        }
                        break;
                     }
                     case 116:
                     {
                        short value2 = readShort(data, index);
                        index += 2;

                        // Opcode 116 carries 4 bytes. A first value of 4 sets bit 47.
                        if (value2 == 4)
                        {
                           spriteLoadMask |= 0x800000000000L;
                        }
                        index += 2;
                        break;
                     }
                     // Unlisted opcodes are taken to have no arguments. An opcode with arguments
                     // that is missing here shifts every later read.
                     default:
                        break;
                  }
               }
            }

            // Each copy spans from the kind byte through the entry's last argument.
            int length = index - start;
            //two spare bytes at the end of each script
            scripts[i][j] = new byte[length + 2];
            System.arraycopy(data, start, scripts[i][j], 0, length);
         }

         // The largest step value seen across all entries of this script.
         scriptEndFrames[i] = maxValue;
      }

      scriptFrames = new short[count];

      for (int i = 0; i < scriptFrames.length; i++)
      {
         // Every script starts with -1 here, and its scriptStates start at 0.
         scriptFrames[i] = -1;
      }

      scriptStates = new byte[count];
   }

   /**
    * @return the index of the script with the given id, or -1.
    */
   public static int findScript(int id)
   {
      // Linear search; with duplicate ids the first match wins.
      for (int i = 0; i < scriptIds.length; i++)
      {
         if (scriptIds[i] == id)
         {
            return i;
         }
      }

      return -1;
   }


    public static void activateScript(int index) {
        if (player.health <= 0) {
            return;
        }
        byte[][] commands = scripts[index];
        // Frame 0 marks the script as running. runScripts only advances scripts whose frame is 0
        // or more.
        scriptFrames[index] = 0;        
        // scriptStates bits: 1 means running, 2 means the script repeats, and 4 means it has been
        // stopped at least once.
        scriptStates[index] |= 1;        
        skippable = true;
        
        for (int commandIndex = 0; commandIndex < commands.length; commandIndex++) {
            byte[] command = commands[commandIndex];
            // Offset of the first keyframe, stored in the last two bytes of the command
            int nextCommandIndex = 4;
            switch (command[0]) {
                case 1: 
                    cameraMode = 1;    
                    break;
                case 2: 
                    short objectId = readShort(command, 2);
                    Entity existingObject = findEntry(objectId);
                    existingObject.flags |= 0x40000000;    
                    if (existingObject == player) {
                        player.handleEvent(null, 28, 0, 0, 0);    
                    }
                    nextCommandIndex = 6;
                    break;
                case 3: 
                    short spriteId = readShort(command, 2);
                    // Repeating scripts never spawn here, so bytes 2 and 3 keep whatever id they
                    // already hold.
                    if ((scriptStates[index] & 2) == 0) {
                        Entity newSprite;
                        // If the sprite slot is empty, sprite 0 is used and no animation data is
                        // assigned.
                        if (sprites[spriteId] == null) {
                            newSprite = spawnSprite(24, 0, 0, 0);
                        } else {
                            newSprite = spawnSprite(24, spriteId, 0, 0);
                            if (spriteId == 28) {
                                ((Character) newSprite).frames = tileData[1][3];
                            } else if (spriteId == 0) {
                                ((Character) newSprite).frames = tileData[0][3];
                            } else if (spriteId == 3) {
                                ((Character) newSprite).frames = AnimationBank.sprite3Frames[0];
                            } else if (spriteId == 2) {
                                ((Character) newSprite).frames = AnimationBank.sprite2Frames[0];
                            }
                        }
                        // The command now names the spawned instance, so runScripts and stopScript
                        // find the new entity by this id. stopScript writes a sprite index back
                        // into these bytes, and the next activation spawns from it again.
                        writeShort(command, 2, (short)newSprite.id);
                        newSprite.flags |= 0x40002300; 
                    }
                    nextCommandIndex = 6;
                    break;
            }
            // Resets the resume offset so that the first pass reads from the first keyframe: 4 for
            // most types, 6 for types 2 and 3.
            writeShort(command, command.length - 2, (short) nextCommandIndex);
        }
    }

public static void stopScript(int index) {
        // A negative frame means the script is already stopped, so a second stop does nothing.
        if (scriptFrames[index] < 0) {
            return;
        }
        byte[][] commands = scripts[index];
        // -2 keeps runScripts from advancing the script until activateScript resets it to 0.
        scriptFrames[index] = -2;        
        scriptStates[index] |= 4;
        scriptStates[index] = (byte)(scriptStates[index] & ~1);
        for (int commandIndex = 0; commandIndex < commands.length; commandIndex++) {
            byte[] command = commands[commandIndex];
            switch (command[0]) {
                case 1: 
                    // The camera is switched to mode 2 only when at most one camera command ran in
                    // the current or last pass. Another script still steering the camera therefore
                    // keeps mode 1.
                    if (cameraCommandCount <= 1) {
                        cameraMode = 2;
                    }
                    break;
                case 2: 
                    short objectId = readShort(command, 2);
                    Entity existingObject = findEntry(objectId);
                    // Clears the bit that activateScript and runScripts set while the script runs.
                    existingObject.flags &= 0xBFFFFFFF;
                    existingObject.handleEvent((Character) existingObject, 25, 0, 0, 0);    
                    break;
                case 3: 
                    short spriteId = readShort(command, 2);
                    // For repeating scripts the spawned entity is neither restored nor re-enabled,
                    // matching activateScript, which does not spawn for them.
                    if ((scriptStates[index] & 2) == 0) {
                        Entity newSprite = findEntry(spriteId);
                        // The sprite index is written back so that the next activation spawns from
                        // it again.
                        writeShort(command, 2, (short)newSprite.sprite.id);
                        newSprite.setEnabled(true);
                    }
                    break;
            }
        }
    }
    
    // Advances every running script by one frame; returns how many running scripts do not repeat
private static int runScripts() {
        int active = 0;
        cameraCommandCount = 0;
        for (int scriptIndex = 0; scriptIndex < scriptIds.length; scriptIndex++) {
            if (scriptFrames[scriptIndex] >= 0) {
                if ((scriptStates[scriptIndex] & 2) == 0) {
                    active++;
                }
                // This stays true only if no command has a keyframe ahead of the current frame. In
                // that case the script is stopped below.
                boolean setPosition = true;
                byte[][] commands = scripts[scriptIndex];
                // frame is the value before the increment, so the first pass after activation runs
                // frame 0. The counter is a short: after 32767 frames it wraps negative, and the
                // script then reads as stopped.
                short frame = scriptFrames[scriptIndex]++;
                for (int commandIndex = 0; commandIndex < commands.length; commandIndex++) {
                    byte[] command = commands[commandIndex];
                    byte commandType = command[0];
                    Entity entity = null;
                    switch (commandType) {
                        case 2: 
                        case 3: 
                            {
                                short objectId = readShort(command, 2);
                                entity = findEntry(objectId);
                                // If the id no longer resolves to an entry, the whole command is
                                // skipped for this frame and none of its keyframes are read.
                                if (entity == null) {
                                    break;
                                }
                                entity.flags |= 0x40000000; 
                                if ((entity.flags & 0x10000) == 0) {
                                    entity.activate();
                                }
                            }
                        // Types 2 and 3 fall through to here with entity set. Every other type,
                        // including camera type 1, runs with entity null, so subcommands that use
                        // entity only belong in commands of type 2 or 3.
                        default:
                            {
                                // Resume at the keyframe offset saved in the last two bytes
                                int handleCommandIndex = readShort(command, command.length - 2);
                                int commandCount = command.length - 2;
                                int targetX = 0;
                                int targetY = 0;
                                short handleZ = -1;
                                // Each keyframe is a 2-byte frame number, a 1-byte subcommand
                                // count, then that many subcommands. Each subcommand is an opcode
                                // byte followed by its own operands.
                                while (handleCommandIndex < commandCount) {
                                    short handleFrame = readShort(command, handleCommandIndex); 
                                    // A keyframe still ahead means the script has not finished.
                                    if (frame < handleFrame) {
                                        setPosition = false;
                                        // When the keyframe is due on the next frame, its offset
                                        // becomes the resume point, so later passes never re-read
                                        // the keyframes before it. As a result, events at earlier
                                        // keyframes fire only once, and effects that act on every
                                        // frame after a keyframe stop once the resume point moves
                                        // past it.
                                        if ((frame + 1) == handleFrame) {
                                            writeShort(command, command.length - 2, (short)handleCommandIndex);
                                        }
                                    }
                                    handleCommandIndex += 2;
                                    byte handleSubCommandCount = command[handleCommandIndex++];
                                    boolean hasTarget = false;
                                    for (int handleSubCommandIndex = 0; handleSubCommandIndex < handleSubCommandCount; handleSubCommandIndex++) {
                                        // The opcode is read unsigned so that opcodes above 127
                                        // work. For example, 128 would otherwise read as -128.
                                        int handleSubCommand = command[handleCommandIndex++] & 0xFF;
                                        switch (handleSubCommand) {
                                            case 11:
                                            case 12:
                                            case 21:
                                            case 31:
                                            case 41:
                                                {
                                                    // Operands are consumed whether or not the keyframe
                                                    // is due, so the cursor always lands on the next
                                                    // subcommand. The same holds for every subcommand
                                                    // below.
                                                    short targetParam1 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short targetParam2 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    // Position targets apply from the first keyframe at
                                                    // or after the current frame. Earlier keyframes set
                                                    // no target here.
                                                    if (handleFrame >= frame) {
                                                        targetX = targetParam1;
                                                        targetY = targetParam2;
                                                        if (handleSubCommand == 12) {
                                                            // Type 12 points are offset by half of the 320 and
                                                            // 200 spans used by the camera jump check below.
                                                            targetX -= 160;
                                                            targetY -= 100;
                                                        }
                                                        handleZ = handleFrame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 22:
                                            case 42:
                                                {
                                                    // Read unsigned, so action ids run from 0 to 255.
                                                    int spriteSetId = command[handleCommandIndex++] & 0xFF;
                                                    if (frame == handleFrame) {
                                                        if (spriteSetId != entity.animation) {
                                                            entity.setAnimation(spriteSetId);
                                                        }
                                                        if (entity.sprite == sprites[11]) {
                                                            if (spriteSetId == 4 || spriteSetId == 5 || spriteSetId == 44) {
                                                                startShake(4);
                                                                playSound(13);
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            case 23:
                                            case 43:
                                                {
                                                    // The operand takes four bytes in the stream.
                                                    int flagPropertyFlags = bytesToInt(command, handleCommandIndex);
                                                    handleCommandIndex += 4;
                                                    if (frame == handleFrame) {
                                                        // Bit 23 stands for bit 3
                                                        if ((flagPropertyFlags & 0x800000) != 0) {
                                                            // Example: 0x800001 becomes 0x000009.
                                                            flagPropertyFlags = (flagPropertyFlags & 0xFF7FFFFF) | 0x00000008;
                                                        }
                                                        entity.flags |= flagPropertyFlags;
                                                    }
                                                }
                                                break;
                                            case 24:
                                            case 44:
                                                {
                                                    int flagPropertyFlags = bytesToInt(command, handleCommandIndex);
                                                    handleCommandIndex += 4;
                                                    if (frame == handleFrame) {
                                                        // Bit 23 stands for bit 3
                                                        if ((flagPropertyFlags & 0x800000) != 0) {
                                                            flagPropertyFlags = (flagPropertyFlags & 0xFF7FFFFF) | 0x00000008;
                                                        }
                                                        entity.flags &= ~flagPropertyFlags;
                                                    }
                                                }
                                                break;
                                            case 32: 
                                                // The operand is skipped unread.
                                                handleCommandIndex += 2;
                                                break;
                                            case 38: 
                                                {
                                                    int action = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short param = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;

                                                    if (frame == handleFrame) {
                                                        // A negative action code behaves like its positive
                                                        // counterpart.
                                                        if (action < 0) action = -action;

                                                        switch (action) {
                                                            case 1: 
                                                                dialogLayout = layoutId(6);
                                                                setLayoutValue(dialogLayout, 3, 1, param);
                                                                if (entity != null && entity.kind == 8) {
                                                                    setLayoutValue(dialogLayout, 2, 1, entity.params[11]);
                                                                } else {
                                                                    setLayoutValue(dialogLayout, 2, 1, 1082);
                                                                }
                                                                setMode((byte) 6, param);
                                                                player.handleEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2: 
                                                                setMode((byte) 4, -1);
                                                                break;
                                                            case 3: 
                                                                 toggleMapLayer();
                                                                break;
                                                            case 5: 
                                                               if (!fastForward) {
                                                                    screenId = 14;
                                                                    fadeAlpha = 255;
                                                                    menuTop = 0;
                                                                    modeTimer =0;
                                                                } else {
                                                                    // This branch runs only while stageIndex is 0, so
                                                                    // it fires at most once. It moves stageIndex to 1
                                                                    // and currentLevel to stageMap[1], which is 4.
                                                                    if (stageIndex == 0) {
                                                                        progressRecord[1+currentLevel]++;
                                                                        screenId = 11;
                                                                        stageIndex++;
                                                                        currentLevel = stageMap[stageIndex];
                                                                    }
                                                                }
                                                                break;
                                                                    
                                                                
                                                            case 7: 
                                                                acquireEntry(param);
                                                                break;

                                                            case 9: 
                                                                activeSpeaker = player;
                                                                player.scriptId = param; 
                                                                player.handleEvent(player, 1, 0, 0, 0);
                                                                break;
                                                            case 10: 
                                                                setMode((byte) 8, 50);
                                                                break;
                                                             case 11: 
                                                                boolean soundEnable = param == 1;
                                                                // toggleWorldMode flips the state, so it is called
                                                                // only when the requested state differs from the
                                                                // current one.
                                                                if (soundEnable != worldMode) {
                                                                    toggleWorldMode();
                                                                }
                                                                break;

                                                            case 13: 
                                                                setMode((byte) 16, 0);
                                                                break;
                                                            case 14: 
                                                                setMode((byte) 18, param);
                                                                break;
                                                         
                                                             case 18: 
                                                                stopSound();
                                                                
                                                                if (currentLevel == 31) {
                                                                screenId = 8;
                                                                } else {
                                                                screenId = 22; 
                                                                 frameTick = 0;
                                                                creditsFromEnding = true;
                                                                // textScrollStart is scaled by 1000, the same unit that
                                                                // arg3 * lastFrameTime is subtracted in
                                                                // further down. Example: 30 gives 30000.
                                                                textScrollY = textScrollStart * 1000;
                                                               
                                                                menuTop = 0;
                                                                } 
                                                               
                                                                playSound(18);
                                                                // Returning here skips the remaining commands and
                                                                // scripts for this tick. It also skips the stop and
                                                                // restart check for the current script, and active
                                                                // only counts the scripts seen so far.
                                                                return active;

                                                            case 19: 
                                                                setMode((byte) 21, param);
                                                                break;
                                                      
                                                               case 20: 
                                                                setMode((byte) 20, param);
                                                                break;
                                                             case 21: 
                                                                fadeCountdown = param;
                                                                break;
                                                             case 22:
                                                                setMode((byte) 24, param);
                                                                break;                                                     
                                                             case 15: 
                                                                setMode((byte) 19, param);
                                                                break;
                                                            case 17: 
                                                                // A negative index means no script matched param,
                                                                // and nothing is stopped.
                                                                int index = findScript(param);
                                                                if (index >= 0) stopScript(index);
                                                                break;
                                                            case 8: 
                                                                Entity obj = acquireEntryFlagged(param, false);
                                                                if (obj != null) obj.flags |= 0x80;
                                                                break;
                                                        }
                                                    }
                                                }
                                                break; 
                                            case 39: 
                                                {
                                                    short arg1 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short arg2 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short arg3 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        switch (arg1) {
                                                            case 1: 
                                                                dialogLayout = layoutId(6);
                                                                setLayoutValue(dialogLayout, 2, 1, arg3);
                                                                setLayoutValue(dialogLayout, 3, 1, arg2);
                                                                setMode((byte) 6, arg2);
                                                                player.handleEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2: 
                                                                if (!fastForward) {
                                                                    ringFrame = 0; 
                                                                    ringX = arg2;
                                                                    ringY = arg3;
                                                                }
                                                                break; 
                                                            case 3: 
                                                                Entity object = findEntry(arg2);
                                                                if (object != null) object.flags |= arg3;
                                                                // Queueing needs arg3 to equal 0x10 exactly, not
                                                                // just to contain it, and the object must have bit
                                                                // 0x10000 set.
                                                                if (arg3 == 0x00000010 && object != null) {
                                                                    if ((object.flags & 0x10000) != 0) {
                                                                        if (!pendingEvents.contains(object)) {
                                                                            pendingEvents.addElement(object);
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case 4: 
                                                                Entity object3 = findEntry(arg2);
                                                                if (object3 != null) object3.flags &= ~arg3;
                                                                break;
                                                            case 5: 
                                                                Entity object4 = findEntry(arg2);
                                                                if (object4 instanceof Hero) {
                                                                    ((Hero)object4).setState(0);
                                                                    ((Hero)object4).setState(arg3);
                                                                }
                                                                break;
                                                                case 6:
                                                                dialogLayout = layoutId(arg2);
                                                                flags[22] = arg3;
                                                                setMode((byte) 11, 0);
                                                                break;
                                                        }
                                                    }
                                                    // Unlike the cases above, these fire on every frame
                                                    // from the keyframe on.
                                                    if (frame >= handleFrame) {
                                                        switch (arg1) {
                                                    
                                                            case 7:
                                                          
                                                                 // This runs on every frame from the keyframe on, for
                                                                 // as long as the loop still reaches this keyframe.
                                                                 noticeId = arg2;
                                                                if (frame == handleFrame) {
                                                                   
                                                                     textScrollY = 160000;
                                                                }
                                                              
                                                                 // The subtraction already happens on the keyframe
                                                                 // frame itself. Example: arg3 2 and
                                                                 // lastFrameTime 50 take 100 per frame, so the
                                                                 // value starts at 159900.
                                                                 textScrollY -= arg3 * lastFrameTime;
                                                                break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 101:
                                                {
                                                    short objectId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        acquireEntry(objectId);
                                                    }
                                                }
                                                break; 
                                            case 102:
                                                {
                                                    short objectId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    Entity object;
                                                    if (frame == handleFrame && (object = acquireEntryFlagged(objectId, false)) != null) {
                                                        object.flags |= 0x80;
                                                    }
                                                }
                                                break; 
                                            case 103: 
                                                {
                                                    short soundId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        playSound(soundId);
                                                    }
                                                }
                                                break;
                                            case 104: 
                                                // The operand is skipped unread.
                                                handleCommandIndex += 2; 
                                                if (frame == handleFrame) {
                                                    stopSound();
                                                }
                                                break;
                                            case 106:
                                                    {
                                                        short spriteId = readShort(command, handleCommandIndex);
                                                        handleCommandIndex += 2;
                                                        if (frame == handleFrame) {
                                                            ((Character) entity).frames = tileData[entity.sprite.id == 0 ? 0 : 1][spriteId];
                                                        }
                                                    }
                                                    break;
                                            case 107:     
                                                if (frame == handleFrame) {
                                                    entity.flags |= 2048;
                                                }
                                                break; 
                                            case 108: 
                                                if (frame == handleFrame) {
                                                    entity.setEnabled(false);
                                                    entity.flags |= 128;
                                                }
                                                break;
                                            case 109: 
                                                if (frame == handleFrame) {
                                                    entity.release();
                                                }
                                                break;
                                            case 110: 
                                                {
                                                    short property = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        entity.handleEvent(null, 22, 0, 0, property);
                                                    }
                                                }
                                                break;
                                            case 111: 
                                                {
                                                    short flagProperty = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        // The short is sign-extended. An operand with bit 15
                                                        // set also sets bits 16 to 31; for example, -32768
                                                        // becomes 0xFFFF8000.
                                                        int p = flagProperty;
                                                        entity.flags |= p; 
                                                        // Any operand with bit 0x10 set queues the entity,
                                                        // and the contains check keeps it queued only once.
                                                        // Case 39/3 queues only when the value is exactly
                                                        // 0x10 and bit 0x10000 is set.
                                                        if ((flagProperty & 0x00000010) != 0) {
                                                            if (!pendingEvents.contains(entity)) {
                                                                pendingEvents.addElement(entity);
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            case 112: 
                                                {
                                                    short flagProperty = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        int p = flagProperty;
                                                        entity.flags &= ~p; 
                                                        // Clearing bit 0x10 also removes the entity from the
                                                        // queue. removeElement does nothing if the entity is
                                                        // absent.
                                                        if ((flagProperty & 0x00000010) != 0) {
                                                            pendingEvents.removeElement(entity);
                                                        }
                                                    }
                                                }
                                                break;
                                            case 113: 
                                                {
                                                    short velocityX = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    // Applies only once the keyframe lies in the past.
                                                    if (handleFrame < frame) {
                                                        targetX = (entity.posX >> 8) + velocityX * ((handleFrame - frame) + 1);
                                                        targetY = entity.posY >> 8;
                                                        handleZ = handleFrame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 114: 
                                                {
                                                    short velocityY = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (handleFrame < frame) {
                                                        // With handleZ equal to frame, the divisor below is
                                                        // 1, so the entity moves the full velocityY pixels
                                                        // on each frame after the keyframe. Any fractional
                                                        // position is dropped in the process.
                                                        targetX = entity.posX >> 8;
                                                        targetY = (entity.posY >> 8) + velocityY;
                                                        handleZ = frame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 115: 
                                                // The target is the current position, so the camera
                                                // or entity holds still until this keyframe.
                                                if (handleFrame >= frame) {
                                                    if (commandType == 1) {
                                                        targetX = GameCanvas.cameraX; 
                                                        targetY = cameraY;
                                                    } else {
                                                        targetX = entity.posX >> 8; 
                                                        targetY = entity.posY >> 8;
                                                    }
                                                    handleZ = handleFrame;
                                                    hasTarget = true;
                                                }
                                                break;
                                            case 116: 
                                                {
                                                    short parameter1 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short parameter2 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        player.target = (Character) entity;
                                                        switch (parameter1) {
                                                            case 1: 
                                                                setMode((byte) 12, 0);
                                                                break;
                                                            case 3: 
                                                                setMode((byte) 10, 10);
                                                                break;
                                                            case 4: 
                                                                // parameter2 is used only by mode 4.
                                                                setMode((byte) 14, parameter2);
                                                                break;
                                                            case 5: 
                                                                setMode((byte) 15, 0);
                                                                break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 117: 
                                                if (frame == handleFrame) {
                                                    entity.flags |= 0x200000;
                                                }
                                                break;
                                            case 118: 
                                                if (frame == handleFrame) {
                                                    entity.flags &= ~0x200000;
                                                }
                                                break;
                                            case 119: 
                                                if (frame == handleFrame) {
                                                    // This adds the entity without a contains check, so
                                                    // a keyframe that fires twice lists the entity
                                                    // twice. removeElement in 120 drops only one copy.
                                                    activeObjects.addElement(entity);
                                                }
                                                break;
                                            case 120: 
                                                if (frame == handleFrame) {
                                                    activeObjects.removeElement(entity);
                                                }
                                                break;
                                            case 121: 
                                                {
                                                    short effect = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        Character s = (Character) entity;
                                                        // Effect 5 resets the state before it is set.
                                                        if (effect == 5) {
                                                            s.reset();
                                                        }
                                                        s.setState(effect);
                                                    }
                                                }
                                                break;
                                            case 122: 
                                                if (frame == handleFrame) {
                                                    flags[38] = 1;
                                                }
                                                break;
                                            case 123: 
                                                if (frame == handleFrame) {
                                                    flags[38] = 0;
                                                }
                                                break;
                                            case 124: 
                                                {
                                                    short soundId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short tempo = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        if (!fastForward) {
                                                            // The entity id is passed only while bit 8 of its
                                                            // flags is clear. Otherwise -1 is passed.
                                                            addTask(7, (entity.flags & 8) == 0 
                                                                ? entity.id : -1, soundId, 0, 0, tempo, 1);
                                                            }
                                                    }
                                                }
                                                break;
                                            case 125:
                                                {
                                                    short offsetX = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short offsetY = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (handleFrame >= frame) {
                                                        targetX = (entity.posX >> 8) + offsetX;
                                                        targetY = (entity.posY >> 8) + offsetY;
                                                        handleZ = handleFrame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 126:
                                                // This is not tied to frame == handleFrame. It fires
                                                // on every pass that reads this keyframe.
                                                skippable = false;
                                                break;
                                            case 127:
                                                if (frame == handleFrame) {
                                                    finishScene();
                                                }
                                                break;
                                            case 128:
                                                if (frame == handleFrame) {
                                                    Hero.flipX = !Hero.flipX;
                                                }
                                                break;
                                            case 129:
                                                if (frame == handleFrame) {
                                                    Hero.flipY = !Hero.flipY;
                                                }
                                                break;
                                            // Unknown opcodes consume no operand bytes. An unknown
                                            // opcode that does carry operands would misalign every
                                            // later subcommand in the command.
                                            default:
                                                break;
                                        }
                                    }
                                    if (hasTarget) {
                                        // A target reached on this exact frame still leaves work
                                        // if more keyframes follow, so the script is kept alive.
                                        // The resume point moves on when the next keyframe is due
                                        // at frame + 1.
                                        if ((frame == handleFrame) && (handleCommandIndex < commandCount)) {
                                            setPosition = false;
                                            if ((frame + 1) == readShort(command, handleCommandIndex)) {
                                                writeShort(command, command.length - 2, (short)handleCommandIndex);
                                            }
                                        }
                                        // Only the first keyframe that sets a target is used for
                                        // movement. Keyframes after it are not read on this pass.
                                        break;
                                    }
                                }
                                if (commandType == 1) {
                                    // cameraCommandCount counts the camera commands of this pass.
                                    // stopScript reads it to decide whether to release the camera.
                                    cameraCommandCount++;
                                   GameCanvas.cameraMode = 1; 
                                    if (handleZ >= 0) {
                                        // The remaining distance is split evenly over the frames
                                        // left, counting this one. Example: camera at 40, target
                                        // 100, keyframe two frames ahead gives a divisor of 3 and
                                        // steps 40, 60, 80, 100. Truncation leaves any remainder
                                        // to the last step, where the divisor is 1.
                                        int velX = (targetX - GameCanvas.cameraX) / ((handleZ - frame) + 1);
                                        int velY = (targetY - cameraY) / ((handleZ - frame) + 1);
                                        // A step of 320 or more horizontally, or 200 or more
                                        // vertically, counts as a jump rather than a pan.
                                        if (velX >= 320 || velX <= -320 || velY >= 200 || velY <= -200) {
                                            fullRedraw = true;
                                            backdropStale = true;
                                        }
                                        GameCanvas.cameraX += velX;
                                        cameraY += velY;
                                    }
                                } else {

                                    if (entity != null && handleZ >= 0) {
                                        // Positions are kept in 8.8 fixed point
                                        targetX <<= 8;
                                        targetY <<= 8;
                                        // Example: target 100 px becomes 25600, entity.x is 20480
                                        // (80 px), and two frames are left. The step is 5120 / 2 =
                                        // 2560, so the entity moves to 90 px.
                                        entity.posX += (targetX - entity.posX) / ((handleZ - frame) + 1);
                                        entity.posY += (targetY - entity.posY) / ((handleZ - frame) + 1);
                                        entity.updatePosition();
                                    }
                                }
                                break;
                            }
                    }
                }
                // No keyframe lies ahead: stop the script, and restart it if it repeats
                if (setPosition) {
                    // Stopping first sets the frame to -2. activateScript then resets it to 0, so
                    // a repeating script restarts from its first keyframe. A repeating script
                    // still ends here once player.health is 0 or less, because activation returns
                    // early.
                    stopScript(scriptIndex);
                    if ((scriptStates[scriptIndex] & 2) != 0) {
                        activateScript(scriptIndex);
                    }
                }
            }
        }
        return active;
    }


    // Binary search over the entities, which are sorted by id.
    public static Entity findEntry(final int id) {
        if (id <= 0) {
            return null;
        }
        // The search only succeeds if the entry lies between index id - entityCursor - 1 and index
        // id, capped at the last entity.
        int min = Math.min(GameCanvas.entityCount - 1, id);
        int max = Math.max(0, id - GameCanvas.entityCursor - 1);
        int mid = min;
        // min holds the upper bound and max the lower; the loop ends once the midpoint stops
        // moving.
        while (max <= min) {
            int entryId;
            if ((entryId = GameCanvas.entities[mid].id) > id) {
                min = mid;
            }
            else {
                if (entryId >= id) {
                    return GameCanvas.entities[mid];
                }
                max = mid;
            }
            final int next;
            if (mid != (next = (max + min) / 2)) {
                mid = next;
            }
            else {
                break;
            }
        }
        return null;
    }

    public static Entity acquireEntry(final int id) {
        if (id > 0) {
            final Entity entry;
            // A set sign bit in flags keeps an entry from being handed out. The script fallback
            // below still runs, and the method then returns null.
            if ((entry = findEntry(id)) != null && (entry.flags & Integer.MIN_VALUE) == 0x0) {
                entry.activate();
                return entry;
            }
            final int scriptIndex;
            // Only a script whose scriptFrames value is negative is activated here.
            if ((scriptIndex = findScript(id)) >= 0 && GameCanvas.scriptFrames[scriptIndex] < 0) {
                activateScript(scriptIndex);
            }
        }
        return null;
    }

    public static Entity acquireEntryFlagged(final int id, final boolean enabled) {
        if (id > 0) {
            final Entity entry;
            if ((entry = findEntry(id)) != null && (entry.flags & Integer.MIN_VALUE) == 0x0) {
                entry.setEnabled(enabled);
                return entry;
            }
            final int scriptIndex;
            if ((scriptIndex = findScript(id)) >= 0) {
                GameCanvas.scriptStates[scriptIndex] &= ~2;
            }
        }
        return null;
    }

    // Advances the key state by one frame; releases of keys pressed in the same frame are delayed.
    private static void updateKeys() {
        // Releases deferred last frame are applied before the edges are computed. A key pressed
        // and released between two updates therefore shows as pressed for one frame and as
        // released on the next.
        downKeys &= ~deferredReleases;
        deferredReleases = queuedReleases;
        queuedReleases = 0;
        justPressedKeys = (~lastDownKeys & downKeys);
        justReleasedKeys = (lastDownKeys & ~downKeys);
        lastDownKeys = downKeys;
        GameCanvas.keyIgnoreFrames--;
    }

    public final void keyPressed(final int keyCode) {
        final int mask = keyToMask(keyCode);
        // During the ignore window, keys in ignoreMask are dropped. ignoreFrames counts down once
        // per updateKeys and is not clamped at zero.
        if ((!(GameCanvas.keyIgnoreFrames > 0) || (GameCanvas.keyIgnoreMask & mask) == 0x0)) {
            downKeys |= mask;
            // A new press cancels a release that is still waiting to be applied.
            deferredReleases &= ~mask;
            queuedReleases &= ~mask;
            final int bitIndex = bitIndex(mask);
            // Unknown keys give mask 0, and bitIndex(0) is 0, so they record their interval in
            // slot 0 together with mask 1.
            keyPressInterval[bitIndex] = GameCanvas.frameTick - keyDownTime[bitIndex];
            keyDownTime[bitIndex] = GameCanvas.frameTick;
        }
    }

    public final void keyRepeated(final int keyCode) {
    }

    public final void keyReleased(final int keyCode) {
        final int mask = keyToMask(keyCode);
        if ((!(GameCanvas.keyIgnoreFrames > 0) || (GameCanvas.keyIgnoreMask & mask) == 0x0)) {
            // A key that updateKeys has not yet seen is released late through queuedReleases;
            // otherwise its press would never be reported.
            if ((mask & lastDownKeys) == 0x0) {
                queuedReleases |= mask;
            }
            else {
                downKeys &= ~mask;
            }
        }
    }

    public static void setIgnore(final int ignoreMask, final int ignoreFrames) {
        GameCanvas.keyIgnoreMask = ignoreMask;
        GameCanvas.keyIgnoreFrames = ignoreFrames;
        // Clearing the bits keeps a key that was already down when the window started from later
        // reading as pressed or released.
        clearKeyBits(GameCanvas.keyIgnoreMask);
    }

    public static boolean isHeld(final int mask) {
        return (downKeys & mask) != 0x0;
    }

    public static boolean isPressed(final int mask) {
        return (justPressedKeys & mask) != 0x0;
    }

    public static boolean isActive(final int mask) {
        return ((downKeys | justPressedKeys) & mask) != 0x0;
    }

    public static boolean isReleased(final int mask) {
        return (justReleasedKeys & mask) != 0x0;
    }

    private static int firstPressedBit() {
        // Only bits 0 to 9, the digit keys, are considered. With several digits down the highest
        // one wins, and no digit also gives 0.
        return bitIndex(justPressedKeys & 0x3FF);
    }

    public static boolean anyPressed() {
        return justPressedKeys != 0x0;
    }

    private static void clearKeys() {
        lastDownKeys = (justPressedKeys = (downKeys = (justReleasedKeys = 0)));
        deferredReleases = 0;
        queuedReleases = 0;
    }

    private static void clearKeyBits(final int mask) {
        final int keep = ~mask;
        downKeys &= keep;
        lastDownKeys &= keep;
        justPressedKeys &= keep;
        justReleasedKeys &= keep;
        deferredReleases &= keep;
        queuedReleases &= keep;
    }

    // Maps a device key code to a single-bit key mask.
    private static int keyToMask(final int keyCode) {
        // 48 to 57, 42 and 35 are the Canvas digit, star and pound codes, and each letter code
        // shares a bit with one of them. Any unlisted code maps to 0, so it sets no key.
        switch (keyCode) {
            case 48:
            case 109: {
                return 1;
            }
            case 49:
            case 114: {
                return 2;
            }
            case 50:
            case 116: {
                return 4;
            }
            case 51:
            case 121: {
                return 8;
            }
            case 52:
            case 102: {
                return 16;
            }
            case 53:
            case 103: {
                return 32;
            }
            case 54:
            case 104: {
                return 64;
            }
            case 55:
            case 118: {
                return 128;
            }
            case 56:
            case 98: {
                return 256;
            }
            case 57:
            case 110: {
                return 512;
            }
            case -1: {
                return 1024;
            }
            case -2: {
                return 2048;
            }
            case -3: {
                return 4096;
            }
            case -4: {
                return 8192;
            }
            case -5: {
                return 16384;
            }
            case -6: {
                return 32768;
            }
            case -7: {
                return 65536;
            }
            case 42:
            case 117: {
                return 262144;
            }
            case 35:
            case 106: {
                return 524288;
            }
            case -9:
            case -11: {
                return 2097152;
            }
            default: {
                return 0;
            }
        }
    }

    // Index of the highest set bit, found by binary search.
    private static int bitIndex(final int value) {
        // For 2097152 (bit 21) the steps add 16, 4 and 1 to give 21, the last slot of the 22-entry
        // press arrays. Both 0 and 1 give 0.
        int index;
        int limit;
        if (value >= 65536) {
            index = 16;
            limit = 16777216;
        }
        else {
            index = 0;
            limit = 256;
        }
        if (value >= limit) {
            index += 8;
            limit <<= 4;
        }
        else {
            limit >>= 4;
        }
        if (value >= limit) {
            index += 4;
            limit <<= 2;
        }
        else {
            limit >>= 2;
        }
        if (value >= limit) {
            index += 2;
            limit <<= 1;
        }
        else {
            limit >>= 1;
        }
        if (value >= limit) {
            index++;
        }
        return index;
    }

    public static int randomRange(final int first, final int second) {
        // Both ends are inclusive and may come in either order; randomRange(5, 2) returns 2 to 5.
        if (second == first) return first;
        final int high;
        final int low;
        if (second < first) {
            low = second;
            high = first;
        }
        else {
            low = first;
            high = second;
        }
        int nextInt = GameCanvas.random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        final int offset = nextInt % (high - low + 1);
        return offset + low;
    }

    private static void loadSounds() {
        try {
            unloadSounds();
            final DataInputStream dataInputStream = new DataInputStream(openCompressedResource("/sound"));
            // The stream holds an unsigned byte count, then for each sound an int size and that
            // many bytes. A size of zero or less leaves the slot null, and playSound skips null
            // slots.
            GameCanvas.soundData = new byte[dataInputStream.readUnsignedByte()][];
            for (int i = 0; i < GameCanvas.soundData.length; ++i) {
                final int size;
                if ((size = dataInputStream.readInt()) > 0) {
                    final byte[] data = new byte[size];
                    dataInputStream.readFully(data);
                    GameCanvas.soundData[i] = data;
                }
            }
            dataInputStream.close();
            GameCanvas.currentSound = -1;
        }
        catch (Exception ex) {}
    }

    private static void unloadSounds() {
        GameCanvas.soundData = null;
        GameCanvas.musicPlayer = null;
    }

    public static void playSound(final int sound) {
        if (GameCanvas.soundEnabled && sound >= 0 && (!GameCanvas.fastForward || sound == 18)) {
            // Only these ids are played, and with fastForward only 18 is.
            if (sound == 18 || sound == 17 || sound == 19 || sound == 20 || sound == 14 || sound == 2 || sound == 15 || sound == 21) {
                try {
                    if (GameCanvas.soundData[sound] == null) {
                        return;
                    }
                    // 400 is Player.STARTED. While one sound plays, a request for an equal or
                    // lower id is dropped, and a higher id stops the current one.
                    if (GameCanvas.currentSound >= 0 && GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.getState() == 400) {
                        if (GameCanvas.currentSound >= sound) {
                            return;
                        }
                        stopSound();
                    }
                    // Replaying the same id reuses the existing player instead of building a new
                    // one.
                    if (GameCanvas.currentSound != sound || GameCanvas.musicPlayer == null) {
                        if (GameCanvas.musicPlayer != null) {
                            try {
                                if (GameCanvas.musicPlayer.getState() == 400) {
                                    try {
                                        GameCanvas.musicPlayer.stop();
                                    }
                                    catch (Exception ex) {}
                                }
                                // 0 is Player.CLOSED, so only an open player is deallocated. close
                                // runs in finally so that a failing stop still releases the
                                // player.
                                if (GameCanvas.musicPlayer.getState() != 0) {
                                    GameCanvas.musicPlayer.deallocate();
                                }
                            }
                            catch (Exception ex2) {}
                            finally {
                                GameCanvas.musicPlayer.close();
                            }
                            GameCanvas.musicPlayer = null;
                        }
                        final InputStream byteArrayInputStream = new ByteArrayInputStream(GameCanvas.soundData[sound]);
                        if (sound == 10 || sound == 0) {
                            GameCanvas.musicPlayer = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                        }
                        else {
                            GameCanvas.musicPlayer = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                            // The listener is added only for these two track and counter pairs,
                            // which playerUpdate restarts at end of media.
                            if ((sound == 21 && GameCanvas.currentLevel == 4) || (sound == 20 && GameCanvas.currentLevel == 31)) {
                                GameCanvas.musicPlayer.addPlayerListener(GameCanvas.instance);
                            }
                        }
                        byteArrayInputStream.close();
                    }
                    GameCanvas.musicPlayer.start();
                    GameCanvas.currentSound = sound;
                }
                catch (Exception ex3) {}
            }
        }
    }

    public static void stopSound() {
        try {
            if (GameCanvas.currentSound >= 0 && GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.getState() == 400) {
                GameCanvas.currentSound = -1;
                try {
                    GameCanvas.musicPlayer.stop();
                }
                catch (Exception ex) {}
                if (GameCanvas.musicPlayer.getState() != 0) {
                    GameCanvas.musicPlayer.deallocate();
                }
                GameCanvas.musicPlayer.close();
                GameCanvas.musicPlayer = null;
            }
            // currentSound is reset even when nothing was playing, so the next playSound skips the
            // priority check.
            GameCanvas.currentSound = -1;
        }
        catch (Exception ex2) {}
    }

    // Loops the listened tracks when they reach their end.
    public final void playerUpdate(final Player player, final String event, final Object data) {
        try {
            if (event == "endOfMedia" && GameCanvas.soundEnabled) {
                if (GameCanvas.currentLevel == 4) {
                    player.start();
                }
                else if (GameCanvas.currentLevel == 31 && GameCanvas.currentSound == 20) {
                    player.start();
                }
            }
        }
        catch (Exception ex) {}
    }

    public static int drawText(final Graphics graphics, final String text, int x, final int y, final int anchor, final int font, final int color) {
        if (text == null) {
            return x;
        }
        x = drawTextSegment(graphics, text, x, y, anchor, font, color, 0, text.length());
        return x;
    }

    // '`' starts a new line, "\Cd" sets color d ("\CR" restores the previous one), "\Nd" prints a digit from hudValues.
    private static int drawTextSegment(final Graphics graphics, final String text, int x, int y, final int anchor, final int font, final int color, final int start, final int end) {
        if (text != null && color >= 0) {
            try {
                // Anchor bits follow Graphics. HCENTER (1) centres, rounding half the width up, so
                // width 7 moves x left by 4; RIGHT (8) moves x by the full width; BOTTOM (0x20)
                // lifts y by the font size.
                if ((anchor & 0x9) != 0x0) {
                    if (((anchor & 0x1) != 0x0)) {
                        x -= (measureRange(text, start, end, font) + 1 >> 1);
                    }
                    else {
                        x -= measureRange(text, start, end, font);
                    }
                }
                if ((anchor & 0x20) != 0x0) {
                    y -= GameCanvas.fontHeights[font];
                }
                final int lineStartX = x;
                GameCanvas.fonts[font].variant = color;
                GameCanvas.textColor = color;
                for (int i = start; i < end; ++i) {
                    char charAt;
                    if ((charAt = text.charAt(i)) == '`') {
                        x = lineStartX;
                        y += GameCanvas.fontHeights[font] + 2;
                    }
                    else {
                        if (charAt == '\\') {
                            // An escape always consumes two more characters. A trailing backslash
                            // throws, and the catch below reports it after the earlier glyphs are
                            // drawn.
                            final char code = text.charAt(++i);
                            final char argument = text.charAt(++i);
                            if (code == 'C' || code == 'c') {
                                int newColor;
                                if (argument == 'R' || argument == 'r') {
                                    newColor = GameCanvas.savedTextColor;
                                }
                                else {
                                    // Colour digits '0' to '9' give colours 0 to 9.
                                    newColor = argument - 48;
                                }
                                // The current colour is saved on every change, so "\CR" swaps back
                                // and a second "\CR" swaps forward again.
                                GameCanvas.savedTextColor = GameCanvas.textColor;
                                GameCanvas.fonts[font].variant = (GameCanvas.textColor = newColor);
                                continue;
                            }
                            if (code == 'N' || code == 'n') {
                                charAt = (char)(GameCanvas.hudValues[argument - 48] + 48);
                            }
                        }
                        if (charAt == ' ' || charAt == '_') {
                            // '_' draws as a gap the width of a space.
                            x += charWidth(charAt, font);
                        }
                        else if (charAt >= '!' && charAt < '\u007f') {
                            GameCanvas.fonts[font].draw(graphics, charAt - '!', x, y, 0);
                            x += charWidth(charAt, font);
                        }
                        else {
                            final int index;
                            if ((index = "¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜßüАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ←↑→↓♀♂".indexOf(charAt)) >= 0) {
                                // Characters 33 to 126 use frames 0 to 93; the extra characters
                                // follow from frame 94 in the order of this string.
                                GameCanvas.fonts[font].draw(graphics, index + 126 - 33 + 1, x, y, 0);
                                x += charWidth(charAt, font);
                            }
                            else {
                                x += charWidth(charAt, font);
                            }
                        }
                    }
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            return x;
        }
        return x;
    }

    private static int drawNumber(final Graphics graphics, final int value, int x, int y, final int anchor, final int font, final int color) {
        if (color < 0) {
            return x;
        }
        int length = 0;
        int remaining = value;
        if (value < 0) {
            remaining = -value;
        }
        // Digits are stored least significant first.
        do {
            // textBuffer holds 16 digits, enough for any int.
            GameCanvas.textBuffer[length++] = (char)(48 + remaining % 10);
        } while ((remaining /= 10) > 0);
        int width = 0;
        try {
            if ((anchor & 0x9) != 0x0) {
                if (value < 0) {
                    width = 0 + charWidth(45, font);
                }
                for (int i = 0; i < length; ++i) {
                    width += charWidth(GameCanvas.textBuffer[i], font);
                }
                if ((anchor & 0x1) != 0x0) {
                    x -= (width + 1 >> 1);
                }
                else {
                    x -= width;
                }
            }
            if ((anchor & 0x20) != 0x0) {
                y -= GameCanvas.fontHeights[font];
            }
            final Sprite sprite;
            (sprite = GameCanvas.fonts[font]).variant = color;
            if (value < 0) {
                // Frame 12 is the '-' glyph (45 - 33).
                sprite.draw(graphics, 12, x, y, 0);
                x += charWidth(45, font);
            }
            for (int k = length - 1; k >= 0; --k) {
                sprite.draw(graphics, GameCanvas.textBuffer[k] - '!', x, y, 0);
                x += charWidth(GameCanvas.textBuffer[k], font);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return x;
    }

    private static int measureRange(final String text, final int start, final int end, final int font) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            final char charAt;
            if ((charAt = text.charAt(i)) == '\\') {
                // An escape and its two characters add no width, but "\Nd" draws one digit.
                if (text.charAt(i + 1) == 'N' || text.charAt(i + 1) == 'n') {
                    width += charWidth(GameCanvas.hudValues[text.charAt(i + 2) - 48] + 48, font);
                }
                i += 2;
            }
            else {
                width += charWidth(charAt, font);
            }
        }
        return width;
    }

    private static int charWidth(final int ch, final int font) {
        if (ch != 32 && ch != 95) {
            if (ch >= 33 && ch < 127) {
                // glyphSpacing is added to each glyph width as spacing. It starts at -1, so glyphs
                // sit one pixel tighter than their frames.
                return GameCanvas.fonts[font].getFrameWidth(ch - 33) + GameCanvas.glyphSpacing;
            }
            final int index;
            if ((index = "¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜßüАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ←↑→↓♀♂".indexOf(ch)) >= 0) {
                return GameCanvas.fonts[font].getFrameWidth(index + 126 - 33 + 1) + GameCanvas.glyphSpacing;
            }
        }
        // Space, underscore and characters with no glyph all advance 4 pixels.
        return 4;
    }

    private static String[] splitString(final String text, final int separator) {
        int count = 0;
        final int length = text.length();
        int searchFrom = 0;
        // A trailing separator adds no empty part, but a leading or doubled one does: "a`b`" gives
        // two parts and "``a" gives three. Empty text gives no parts.
        while (searchFrom < length) {
            final int index;
            if ((index = text.indexOf(separator, searchFrom)) == -1) {
                ++count;
                break;
            }
            searchFrom = index + 1;
            ++count;
        }
        final String[] parts = new String[count];
        int partStart = 0;
        int beginIndex = 0;
        int partIndex = 0;
        while (beginIndex < length) {
            int index2;
            // indexOf returns -1 past the last separator, so the rest of the text becomes the last
            // part.
            if ((index2 = text.indexOf(separator, beginIndex)) < partStart) {
                index2 = length;
            }
            parts[partIndex] = text.substring(partStart, index2);
            partStart = beginIndex = index2 + 1;
            partIndex++;
        }
        return parts;
    }

    // Breaks the text into lines no wider than maxWidth; lineBreaks receives start/end index pairs.
    private static void wrapText(final String text, final int maxWidth, final int font) {
        // The cache compares references, so only the same String object skips rewrapping; an equal
        // but distinct string is wrapped again.
        if (GameCanvas.currentText == text || text == null) {
            return;
        }
        GameCanvas.currentText = text;
        final String upperCase = text.toUpperCase();
        final String[] paragraphs = splitString(upperCase, 96);
        int consumed = 0;
        int boundIndex = 0;
        for (int p = 0; p < paragraphs.length; ++p) {
            if (paragraphs[p].length() == 0) {
                // An empty paragraph (two '`' in a row) is stored as the pair (-2,-2), which draws
                // nothing but still takes a line.
                GameCanvas.lineBreaks[boundIndex] = -2;
                GameCanvas.lineBreaks[boundIndex + 1] = -2;
                boundIndex += 2;
            }
            else {
                final String[] words = splitString(paragraphs[p], 32);
                int lineStart = 0;
                if (paragraphs[p].charAt(0) == ' ') {
                    lineStart = -1;
                }
                int lineWidth = 0;
                int chars = 0;
                for (int w = 0; w < words.length; ++w) {
                    chars += words[w].length();
                    // Every word is charged a leading space, including the first word on a line.
                    lineWidth += charWidth(32, font) + measureRange(words[w], 0, words[w].length(), font);
                    if (w < words.length - 1) {
                        final int nextWidth;
                        if ((nextWidth = lineWidth + charWidth(32, font) + measureRange(words[w + 1], 0, words[w + 1].length(), font)) > maxWidth) {
                            lineWidth = 0;
                            GameCanvas.lineBreaks[boundIndex] = consumed + p + lineStart;
                            // Bounds are offsets into the full text. consumed counts the
                            // characters of earlier paragraphs, p adds one for each '`' that the
                            // split removed, and the end index is exclusive. For "AB CD" broken
                            // after AB, the pairs are (0,2) and (3,5).
                            GameCanvas.lineBreaks[boundIndex + 1] = consumed + p + chars + w;
                            lineStart = chars + w + 1;
                            boundIndex += 2;
                        }
                    }
                    else {
                        if (paragraphs[p].length() > 1 && paragraphs[p].charAt(paragraphs[p].length() - 1) == ' ') {
                            chars++;
                        }
                        GameCanvas.lineBreaks[boundIndex] = consumed + p + lineStart;
                        GameCanvas.lineBreaks[boundIndex + 1] = consumed + p + chars + w;
                        boundIndex += 2;
                    }
                }
                consumed += paragraphs[p].length();
            }
        }
        // lineCount holds the number of ints written, two per line, so 3 lines give 6; callers
        // halve or double it to get lines.
        GameCanvas.lineCount = boundIndex;
    }

    public static String getString(final int i) {
        if (i >= 1000) {
            // Ids from 1000 up index globalStrings; negative or out-of-range ids give null.
            final int index = i - 1000;
            if (index < GameCanvas.globalStrings.length) {
                return GameCanvas.globalStrings[index];
            }
        }
        else if (i >= 0 && i < GameCanvas.levelStrings.length) {
            return GameCanvas.levelStrings[i];
        }
        return null;
    }

    public static void setString(final int index, final String text) {
        if (index >= 1000) {
            // No bounds check is made here, so an out-of-range index throws.
            GameCanvas.globalStrings[index - 1000] = text;
        }
        else {
            GameCanvas.levelStrings[index] = text;
        }
    }

    private static int pageMessage(final int owner, final int slot, final int textId) {
        wrapText(getString(textId), getLayoutValue(owner, slot, 7), getLayoutValue(owner, slot, 5));
        setLayoutValue(owner, slot, 1, textId);
        if (isPressed(32116)) {
            final int layoutValue;
            // Layout values 7 and 5 give the wrap width and font, 9 is the number of lines per
            // page, and 8 is the first shown line. If the next page would start at or past the
            // end, the first line resets to 0 and the step returns 1. With 5 lines and 3 per page,
            // the first press moves to line 3 and the second finishes.
            if (((layoutValue = getLayoutValue(owner, slot, 9)) + getLayoutValue(owner, slot, 8)) * 2 >= GameCanvas.lineCount) {
                setLayoutValue(owner, slot, 8, 0);
                setIgnore(16416, 4);
                return 1;
            }
            addLayoutValue(owner, slot, 8, layoutValue);
            // Ignoring the advance keys for 2 frames keeps one press from turning several pages.
            setIgnore(32116, 2);
        }
        return 0;
    }

    // Draws up to charLimit characters of the wrapped lines; returns false when the limit cut the text.
    private static boolean drawWrapped(final Graphics graphics, final String text, final int x, int y, final int anchor, final int font, final int color, final int maxWidth, final int firstLine, final int lines) {
        if (text == null) {
            return true;
        }
        wrapText(text, maxWidth, font);
        if (GameCanvas.lineCount <= 0) {
            return true;
        }
        if ((anchor & 0x2) != 0x0) {
            // VCENTER (2) lifts the text by half its height and BOTTOM by all of it, less the
            // line that drawTextSegment lifts for the same bit; lineCount is halved to count lines.
            y -= (GameCanvas.fontHeights[font] + 0) * GameCanvas.lineCount / 2 / 2;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= (GameCanvas.fontHeights[font] + 0) * (GameCanvas.lineCount / 2 - 1);
        }
        // The shift applies after the subtraction, so this is the start index of the last visible
        // line: firstLine 2 and lines 3 give index 8.
        final int last = Math.min(firstLine + lines - 1 << 1, GameCanvas.lineCount - 1);
        int charLimit = GameCanvas.lineBreaks[GameCanvas.lineCount - 1];
        GameCanvas.textColor = color;
        for (int i = firstLine << 1; i <= last; i += 2) {
            // Each line uses its length plus one separator from charLimit, which starts at the
            // last line's end index. Once the remainder no longer covers a whole line, only the
            // first charLimit characters of that line are drawn and drawing stops.
            if (GameCanvas.lineBreaks[i + 1] - GameCanvas.lineBreaks[i] + 1 >= charLimit) {
                drawTextSegment(graphics, text, x, y, anchor, font, GameCanvas.textColor, GameCanvas.lineBreaks[i], GameCanvas.lineBreaks[i] + charLimit);
                return false;
            }
            final int endX = drawTextSegment(graphics, text, x, y, anchor, font, GameCanvas.textColor, GameCanvas.lineBreaks[i], GameCanvas.lineBreaks[i + 1]);
            charLimit -= GameCanvas.lineBreaks[i + 1] - GameCanvas.lineBreaks[i] + 1;
            if (endX != -1) {
                y += GameCanvas.fontHeights[font] + 0;
            }
        }
        return true;
    }


    /**
     * bufferGraphics[0] acts as a ring of 15-pixel line slots. Returns true once every line has
     * been drawn.
     */
    private static boolean drawTextScroll(Graphics g, String s, int i, int x, int y, int yMax, int yScroll)
    {
        // The ring height rounds clipHeight up past the next multiple of 15, so 200 gives 210.
        int fromX = (clipHeight / 15 + 1) * 15;
        short lineInterval = 15;
        wrapText(s, x, y);
        // lineBreaks holds a start and an end per line, so bi is a pair index and lineCount counts
        // entries.
        int bi = (textScrollStart - i) / lineInterval * 2;

        if(bi >= lineCount)
            return true;

        int h = (bi / 2) * lineInterval % fromX;
        bufferGraphics[0].setColor(0x000000);
        bufferGraphics[0].fillRect(0, h, 320, lineInterval);
        drawTextSegment(bufferGraphics[0], s, 320 / 2, h + 2, 0x11, y, 0, lineBreaks[bi], lineBreaks[bi + 1]);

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
     * Angles are first normalised to 0..360. With sine true, the sine symmetries fold the angle
     * and sineTable[angle] is returned, which is the sine. The other branch returns sineTable[90 -
     * angle], the cosine. For example, 200 with sine true gives -sineTable[20].
     */
    public static int getSinCos(int angle, boolean sine)
    {
        int sign = 1;
        // Values of exactly ±360 are left unreduced. 360 still ends at index 0 or 90 as needed.
        if(angle > 360 || angle < -360)
            angle = angle % 360;

        if(angle < 0)
            angle += 360;

        if(sine)
        {
            if(angle > 180)
            {
                angle -= 180;
                sign = -1;
            }
            if(angle > 90)
                angle = 180 - angle;

            return sineTable[angle] * sign;
        } else
        {
            if(angle > 180)
                angle = 360 - angle;

            if(angle > 90)
            {
                angle = 180 - angle;
                sign = -1;
            }
            return sineTable[90 - angle] * sign;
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
        while(angle < 90 && tangent >= tangentTable[angle]) 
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

    /**
     * The entity arrays are shared with drawRain and drawLightning. Each of the first two clears
     * the other's ready flag, so switching between them rebuilds positions.
     */
    private static void drawSnow(Graphics g, int color)
    {
        Random ob = new Random();
        if(!snowReady)
        {
            for(int i = 0; i < 120; i++)
            {
                // nextInt() % 100 can be negative, so flakes start up to a screen width either
                // side of the camera. splashX (-1, 0, 1) is a drift, and state 0 flakes fall
                // twice as fast and draw as 2x2 squares.
                particleX[i] = ((ob.nextInt() % 100) * 320 / 100) + cameraX;
                particleY[i] = ((ob.nextInt() % 100) * 200 / 100) + cameraY;
                splashX[i] = ob.nextInt() % 2;
                particleStyle[i] = (byte)(ob.nextInt() % 2);
            }
            rainReady = false;
            snowReady = true;
        }
        g.setColor(color);
        if(gameMode == 0)
        {
            // windTimer counts frames down. windDrift, the wind, steps one unit toward 0 every 3 frames,
            // then stays calm for 80 + nextInt() % 30, which is 51 to 109 frames.
            if(windTimer > 1)
                windTimer--;
            else if(windDrift != 0)
            {
                windDrift = windDrift - ((windDrift <= 0) ? -1 : 1);
                windTimer = 3;
                if(windDrift == 0)
                    windTimer = 80 + (ob.nextInt() % 30);
            } else
            {
                windTimer = 80 + (ob.nextInt() % 30);
                windDrift = randomRange(-7, 7);
            }
        }
        for(int i = 0; i < 120; i++)
        {
            // Positions move only while mode is 0; otherwise the last ones are redrawn.
            if(gameMode == 0)
            {
                particleX[i] += splashX[i] + windDrift;
                particleY[i] = particleY[i] + 1;
                if(particleStyle[i] == 0)
                    particleY[i] = particleY[i] + 1;

                particleX[i] = ((particleX[i] - cameraX + 320) % 320) + cameraX;
                particleY[i] = ((particleY[i] - cameraY + 200) % 200) + cameraY;
            }
            if(particleStyle[i] != 0)
                g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX, particleY[i] - cameraY);
            else
                g.drawRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
        }

    }

    private static void drawRain(Graphics g)
    {
        Random ob = new Random();
        if(!rainReady)
        {
            for(int i = 0; i < 20; i++)
            {
                particleX[i] = i * 8;
                particleY[i] = (ob.nextInt() % 100) * 200 / 100;
                splashX[i] = (Math.abs(ob.nextInt()) % 100) * 320 / 100;
                splashY[i] = (Math.abs(ob.nextInt()) % 100) * 200 / 100;
                particleStyle[i] = (byte)(ob.nextInt() % 6);
            }
            snowReady = false;
            rainReady = true;
        }
        g.setColor(0xCFCFCFCF);
        if(gameMode == 0 && windTimer <= 1)
            windTimer = 80 + (ob.nextInt() % 80);
        int k = frameTick % 3;
        for(int j = 0; j < 20; j++)
        {
            if(gameMode == 0)
            {
                if(particleStyle[j] == 0)
                {
                    particleY[j] = particleY[j] + 45;
                    particleX[j] = particleX[j] - 18;
                } else
                {
                    particleY[j] = particleY[j] + 47;
                    particleX[j] = particleX[j] - 18;
                }

                particleY[j] = ((particleY[j] - cameraY + 200) % 200) + cameraY;
                particleX[j] = ((particleX[j] - cameraX + 320) % 320) + cameraX;
                // A third of the splash positions in splashX and splashY move each frame, so
                // each one moves every 3 frames.
                if(k == j % 3)
                {
                    splashX[j] = (Math.abs(ob.nextInt()) % 100) * 320 / 100;
                    splashY[j] = (Math.abs(ob.nextInt()) % 100) * 200 / 100;
                }
            }
            if(j % 2 == 0)
                sprites[23].draw(graphics, 0, frameTick % 3, splashX[j], splashY[j], 0, 0, 0);
            if(particleStyle[j] != 0)
            {
                // The clip is left set to the play area below the 40-pixel band.
                g.setClip(0, 40, 320, 200);
                g.drawLine(particleX[j] - cameraX, particleY[j] - cameraY, (particleX[j] - cameraX + 0) - 7, particleY[j] - cameraY + 13);
            }
        }

    }

    private static void drawFlash(Graphics g)
    {
        if(flashFrame > 0)
        {
            int i;
            // The first frame is faint (alpha 0x6F) and later ones are stronger. The colour is set
            // through directGraphics, so g must be the Graphics it wraps.
            if(flashFrame > 1)
                i = 0xCFFFFFFF;
            else
                i = 0x6FFFFFFF;
            directGraphics.setARGBColor(i);
            g.fillRect(0, 40, 320, 200);
            flashFrame++;
            if(flashFrame >= randomRange(2, 3))
                flashFrame = 0;
        } else
        if(randomRange(0, 200) < 1)
            flashFrame = 1;
    }

    private static void drawLightning(Graphics g)
    {
        if(!lightningReady)
        {
            for(int i = 0; i < 5; i++)
            {
                particleX[i] = randomRange(0, 320);
                particleY[i] = 40;
            }

            lightningReady = true;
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
                particleX[j] = randomRange(0, 320);
            else
                particleX[j] += 1 + randomRange(-1, 1);
            int dripX = particleX[j];
            int dripY = particleY[j];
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
        wavePhase += 10;
        if(wavesGrowing && waveAmplitude < 256)
            waveAmplitude += 8;
        else if(!wavesGrowing && waveAmplitude > 0)
            waveAmplitude -= 8;
        Image im = backgroundImages[1];
        for(int py = 40; py < 240; py++)
        {
            // Each scanline is shifted by a sine offset, and the uncovered strip is filled from the
            // copy one 320-pixel width away. With waveAmplitude at most 256, 256 * 65536 * 40 still
            // fits in an int.
            int pxo = ((waveAmplitude * getSinCos(py * 8 + wavePhase, true)) * 40) >> 16;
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
            backDirectGraphics.drawPixels(screenPixels, true, 0, 320, 0, 0, 320, 200, 0, 4444);
        
        graphics.drawImage(backgroundImages[1], 0, 40, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawRipple()
    {
        // The untouched frame is restored first so smears never build up across frames.
        System.arraycopy(originalPixels, 0, screenPixels, 0, screenPixels.length);
        // With modeTimer = 0 the offset starts at 6 (1536 in 8.8) and step = 3072 / 91 = 33. Over
        // the 31 rows 93, 90, ... 3 the offset falls to (1536 - 30 * 33) >> 8 = 2.
        int j = 6 + modeTimer * 3;
        int tempD = j;
        j <<= 8;
        int step = (tempD - 2) * 3;
        step <<= 8;
        // If tempD reaches 97 or more the loop never runs. The divisor is zero only at tempD = 97,
        // which 6 + 3 * modeTimer cannot equal.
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
                plotRay(screenPixels, x, y, offset, true);
                plotRay(screenPixels, x, -y, offset, true);
                plotRay(screenPixels, -x, -y, offset, true);
                plotRay(screenPixels, -x, y, offset, true);
                if(y < 160 - offset)
                {
                    plotRay(screenPixels, y, x, offset, false);
                    plotRay(screenPixels, -y, x, offset, false);
                    plotRay(screenPixels, -y, -x, offset, false);
                    plotRay(screenPixels, y, -x, offset, false);
                }
            }

            j -= step;
        }

        // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB. The frame lands below the 40-pixel top
        // band.
        directGraphics.drawPixels(screenPixels, false, 0, 320, 0, 40, 320, 200, 0, 4444);
    }

    // Smears the pixel at (x, y) from the buffer centre outwards for limit steps (8.8 fixed point)
    private static void plotRay(short pixels[], int x, int y, int limit, boolean byRows)
    {
        // 32160 is 100 * 320 + 160, the centre of the 320x200 buffer. Positions are kept in 8.8
        // fixed point so fractional slopes accumulate. Nothing checks bounds, so the caller must
        // keep every ray inside the 64000 entries.
        int index = 32160 + y * 320 + x;
        index <<= 8;
        short c = pixels[index >> 8];
        if(byRows)
        {
            int i = (y > 0) ? 1 : -1;
            i <<= 8;
            i = x * i / y;
            int o = 320;
            if(y <= 0)
                o = -o;
            o <<= 8;
            for(int step = 0; step < limit; step++)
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
            for(int step = 0; step < limit; step++)
            {
                index += o;
                pixels[(index >> 8) + (v >> 8) * 320] = c;
                v += i;
            }

        }
    }

    private static void drawRing()
    {
        int cx = ringX - cameraX + 0;
        int cy = ringY - cameraY + 40;
        // Alpha rises 50, 60, ... 250 as ringFrame goes from 0 to 20, then ringFrame returns to -1.
        // Six 20-degree arcs turn 20 degrees per call.
        ringFrame++;
        int i = ringFrame * 10 + 50;
        i = i << 24 | 0xFFFFFF;
        directGraphics.setARGBColor(i);
        for(int segs = 0; segs < 6; segs++)
        {
            int angle = 360 * segs / 6;
            graphics.fillArc(cx - 240, cy - 240, 480, 480, angle + 30 + ringFrame * 20, 20);
        }

        if(ringFrame >= 20)
            ringFrame = -1;
    }

    /**
     * Tiles 0 to 3 are built only for counter 5, 19 or 25; otherwise they stay null. Tile 3 is the
     * same image as tile 1.
     */
    private static void createImages()
    {
        gradientImages = new Image[6];
        if(currentLevel == 5 || currentLevel == 19 || currentLevel == 25)
        {
            int colors[] = new int[44 * 34];
            drawGradientBand(0, 0, 44, 24, 180, 0x00, 10, colors, 44);
            gradientImages[0] = Image.createRGBImage(colors, 44, 34, true);

            colors = new int[107 * 93];
            drawGradientBand(0, 0, 107, 53, 85, 0, 40, colors, 107);
            gradientImages[1] = Image.createRGBImage(colors, 107, 93, true);

            colors = new int[68 * 52];
            drawGradientBand(0, 0, 68, 32, 120, 0x00, 20, colors, 68);
            gradientImages[2] = Image.createRGBImage(colors, 68, 52, true);

            gradientImages[3] = gradientImages[1];
        }
        int colors[] = new int[26 * 26];
        drawGradientBand(0, 0, 26, 26, 0x00, 250, 1, colors, 26);
        gradientImages[4] = Image.createRGBImage(colors, 26, 26, true);

        colors = new int[24 * 72];
        // ex equals sx, so this takes the vertical branch: 71 rows with alpha rising from 0 to 250
        // by 64000 / 71 = 901 per row, inside a 72-row image.
        drawGradientBand(0, 0, 0, 71, 0x00, 250, 24, colors, 24);
        gradientImages[5] = Image.createRGBImage(colors, 24, 72, true);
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
            // gradientImages[0] that is 24 + 10 = 34. Alpha there steps by -46080 / 44 = -1047 per
            // column.
            for(int i = 0; i < dx; i++)
            {
                int color3 = (color & 0xFF00) << 16 | 0xDBDAB2;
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
     * Fills black everything outside a roughly round hole of the given radius on a 320x240
     * screen. For radius = 100 the rings reach 108 and the corner triangles have 58-pixel legs;
     * the rectangles cover the rest.
     */
    private static void drawSpotlight(Graphics g, int cx, int cy, int radius)
    {
        radius = Math.max(radius, 0);
        int maxLength = 150 * radius >> 8;
        int maxCord = 277 * radius >> 8;
        g.setColor(0xFF000000);
        for(int x = radius; x < maxCord; x++)
            g.drawArc(cx - x, cy - x, ((x + x) - 0) + 0, ((x + x) - 0) + 0, 0, 360);
        // The passes shifted by -1 and +1 close gaps between the one-pixel arcs.
        for(int x = radius; x <= maxCord; x++)
            g.drawArc((cx - x) - 1, cy - x, ((x + x) - 0) + 0, ((x + x) - 0) + 0, 0, 360);
        for(int x = radius; x <= maxCord; x++)
            g.drawArc((cx - x) + 1, cy - x, ((x + x) - 0) + 0, ((x + x) - 0) + 0, 0, 360);
        g.fillTriangle((cx + radius) - maxLength, cy - radius, cx + radius, cy - radius, cx + radius, (cy - radius) + maxLength);
        g.fillTriangle((cx + radius) - maxLength, cy + radius, cx + radius, cy + radius, cx + radius, (cy + radius) - maxLength);
        g.fillTriangle((cx - radius) + maxLength, cy + radius, cx - radius, cy + radius, cx - radius, (cy + radius) - maxLength);
        g.fillTriangle((cx - radius) + maxLength, cy - radius, cx - radius, cy - radius, cx - radius, (cy - radius) + maxLength);
        if(cy - radius > 0)
            g.fillRect(0, 0, 320, cy - radius);
        if(cx - radius > 0)
            g.fillRect(0, 0, cx - radius, 240);
        if(320 - cx + radius > 0)
            g.fillRect(cx + radius, 0, 320 - cx + radius, 240);
        if(240 - cy + radius > 0)
            g.fillRect(0, cy + radius, 320, 240 - cy + radius);
    }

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
                // offsets, then the data. Entry i runs from resourceOffsets[i] to the next offset,
                // so the last offset only marks an end and count - 1 entries are usable.
                resourceCount = inputstream.read() & 0xff;
                resourceCount += (inputstream.read() & 0xff) << 8;
                resourceOffsets = new int[resourceCount];
                for(int i = 0; i < resourceCount; i++)
                {
                    resourceOffsets[i] = inputstream.read() & 0xff;
                    resourceOffsets[i] += (inputstream.read() & 0xff) << 8;
                    resourceOffsets[i] += (inputstream.read() & 0xff) << 16;
                    resourceOffsets[i] += (inputstream.read() & 0xff) << 24;
                }
                if(loadAllData)
                {
                    resourceData = new byte[resourceCount][];
                    for(int i = 0; i < resourceCount - 1; i++)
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
        resourceCount = 0;
        System.gc();
    }

    /**
     * Valid indices run from 0 to pendingCount - 2. With r set the caller gets its own copy;
     * otherwise it gets the shared preloaded array, and any changes are seen by later callers.
     */
    public static byte[] getResourceBytes(int bundleIndex, boolean copy)
    {
        byte[] temp = null;
        if(bundleIndex < 0 || bundleIndex >= resourceCount - 1)
            return null;
        int packedLength = resourceOffsets[bundleIndex + 1] - resourceOffsets[bundleIndex];
        if(packedLength == 0)
            return null;
        
        if(resourceData != null)
        {
            if(copy)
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
            // Names without a leading slash resolve against String's package.
            InputStream inputstream = "a".getClass().getResourceAsStream(resourceName);
            // This skips the count and offset table; with 10 entries and offset 500 it skips 542
            // bytes.
            inputstream.skip(2 + 4 * resourceCount + resourceOffsets[bundleIndex]);
            temp = new byte[packedLength];
            inputstream.read(temp);
            inputstream.close();
        }
        catch(Exception _ex) { }
        System.gc();
        return temp;
    }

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
        decoderCode = 0L;
        // The range starts at 2^32 - 1. Code and range are longs so the unsigned 32-bit arithmetic
        // never turns negative.
        decoderRange = 4294967295L;
        for(int i = 0; i < 5; i++)
        {
            decoderCode = decoderCode << 8 | (long)readInputByte();
        }
    }

    // Decodes one bit with the adaptive probability at index pi and updates it
    private static int decodeBit(int pi)
    {
        // This is LZMA-style bit decoding. Probabilities are 11-bit (out of 2048), each moves by
        // 1/32 of its gap, and the range is renormalised once it drops below 2^24. With p = 1024
        // and a full range, bound = 2097151 * 1024 = 2147482624; a 0 bit then raises p to 1056 and
        // a 1 bit lowers it to 992.
        long bound = (decoderRange >> 11) * (long)probabilities[pi];
        if(decoderCode < bound)
        {
            decoderRange = bound;
            int dd = 2048 - probabilities[pi];
            int ddd = dd >> 5;
            probabilities[pi] += ddd;
            // One byte of renormalisation is enough. A probability that starts between 31 and 2017
            // stays in that band, so either part of a range of at least 2^24 is at least 8192 * 31
            // = 253952 before the shift.
            if(decoderRange < 0x1000000L)
            {
                decoderCode = decoderCode << 8 | (long)readInputByte();
                decoderRange <<= 8;
            }
            return 0;
        } else
        {
            decoderRange -= bound;
            decoderCode -= bound;
            probabilities[pi] -= probabilities[pi] >> 5;
            if(decoderRange >= 0x1000000L)
            {
                return 1;
            }
            decoderCode = decoderCode << 8 | (long)readInputByte();
            decoderRange <<= 8;
            return 1;
        }
    }


    private static int decodeMatchedLiteral(int symbolOffset, byte matchByte)
    {
        int symbol = 1;
        do
        {
            int matchBit = (matchByte >> 7) & 1;
            matchByte = (byte)(matchByte << 1);
            // Bits use the match-byte tables at +0x100 or +0x200 until the first mismatch, then
            // fall back to the plain literal tables.
            int bit = decodeBit(symbolOffset + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1) | bit;
            if (matchBit != bit)
            {
                while (symbol < 256)
                    symbol = (symbol << 1) | decodeBit(symbolOffset + symbol);
                break;
            }
        }
        while (symbol < 256);
        return symbol;
    }

    private static int decodeLiteral(int symbolOffset)
    {
        int symbol;
        for(symbol = 1; (symbol = (symbol << 1) | decodeBit(symbolOffset + symbol)) < 256;);
        return symbol;
    }

    private static int decodeBitTree(int symbolOffset, int numBits)
    {
        int symbol = 1;
        for(int n = numBits; n > 0; n--)
            symbol = (symbol << 1) + decodeBit(symbolOffset + symbol);

        // Removes the leading marker bit; with 6 bits the tree index 64..127 becomes 0..63.
        return symbol - (1 << numBits);
    }

    private static int decodeLength(int symbolOffset, int posState)
    {
        if(decodeBit(symbolOffset + 0) == 0)
            return decodeBitTree((symbolOffset + 2) + (posState << 3), 3);
        if(decodeBit(symbolOffset + 1) == 0)
            return 8 + decodeBitTree((symbolOffset + 2 + 128) + (posState << 3), 3);
        else
            return 16 + decodeBitTree(symbolOffset + 2 + 256, 8);
    }

    private static int decodeReverseBits(int symbolOffset, int numBits)
    {
        int symbol = 1;
        int result = 0;
        for(int bitIndex = 0; bitIndex < numBits; bitIndex++)
        {
            int bit = decodeBit(symbolOffset + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << bitIndex;
        }

        return result;
    }

    private static int decodeDirectBits(int numBits)
    {
        long range = decoderRange;
        long currentCode = decoderCode;
        int result = 0;
        for (int i = numBits; i > 0; i--)
        {
            range >>= 1;
            result <<= 1;
            if(currentCode >= range)
            {
                currentCode -= range;
                result |= 1;
            }
            // Once the range falls below 2^24 another input byte is shifted in to keep precision.
            if(range < 0x1000000L)
            {
                range <<= 8;
                currentCode = (currentCode << 8) | readInputByte();
            }
        }

        decoderRange = range;
        decoderCode = currentCode;
        return result;
    }

    // LZMA-style decoding of the input into outputBuffer
    private static void decodeStream(int aProbs, int literalContextBits, int literalPosBits,
                                     int numPosBits, byte input[], int decodedStreamLength)
    {
        int inputLength = input.length;
        // Probability count is 1846 fixed slots plus 768 per literal context; with lc = 3 and lp =
        // 0 that is 1846 + 6144 = 7990.
        int p1 = 1846 + (768 << literalContextBits + literalPosBits);
        short probs[] = probabilities;
        int state = 0;
        int isRepWithMatchLen = 0;
        int previousByte = 0;
        int distance0 = 1;
        int distance1 = 1;
        int distance2 = 1;
        int distance3 = 1;
        int j = 0;
        int posMask = (1 << numPosBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        int len = 0;
        // aProbs is a byte count, so the table must hold at least two bytes per probability or
        // nothing is decoded.
        if(aProbs < p1 * 2)
            return;
        for(int k = 0; k < p1; k++)
            probs[k] = 1024;

        initRangeDecoder(input, inputLength);
        while(j < decodedStreamLength)
        {
            int posState = j & posMask;
            if(decodeBit(0 + (state << 4) + posState) == 0)
            {
                // The literal table is picked by the low lp bits of the position and the top lc
                // bits of the previous byte; with lc = 3, byte 0xE5 gives context 7.
                int literalStateOffset = 1846 + 768 * (((j & literalPosMask) << literalContextBits)
                        + ((previousByte & 0xff) >> 8 - literalContextBits));
                if(state < 4)
                    state = 0;
                else if(state < 10)
                    state -= 3;
                else
                    state -= 6;
                // A literal right after a match is coded against the byte at the last match
                // distance.
                if(isRepWithMatchLen != 0)
                {
                    previousByte = decodeMatchedLiteral(literalStateOffset, outputBuffer[j - distance0]) & 0xff;
                    isRepWithMatchLen = 0;
                } else
                    previousByte = decodeLiteral(literalStateOffset) & 0xff;
                outputBuffer[j++] = (byte)previousByte;
                continue;
            }
            isRepWithMatchLen = 1;
            if(decodeBit(192 + state) == 1)
            {
                if(decodeBit(204 + state) == 0)
                {
                    if(decodeBit(240 + (state << 4) + posState) == 0)
                    {
                        // single byte repeated from the last distance
                        state = state < 7 ? 9 : 11;
                        previousByte = outputBuffer[j - distance0] & 0xff;
                        outputBuffer[j++] = (byte)previousByte;
                        continue;
                    }
                } else
                {
                    int distance;
                    if(decodeBit(216 + state) == 0)
                    {
                        distance = distance1;
                    } else
                    {
                        if(decodeBit(228 + state) == 0)
                            distance = distance2;
                        else
                        {
                            distance = distance3;
                            // Reusing an older distance moves it to the front and shifts the newer
                            // ones back one slot.
                            distance3 = distance2;
                        }
                        distance2 = distance1;
                    }
                    distance1 = distance0;
                    distance0 = distance;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else
            {
                // A fresh match pushes the previous distances down; the oldest is dropped.
                distance3 = distance2;
                distance2 = distance1;
                distance1 = distance0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                // Match length picks one of four 64-entry slot tables, lengths of 3 and more
                // sharing the last.
                int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                if(posSlot >= 4)
                {
                    int numDirectBits = (posSlot >> 1) - 1;
                    // For posSlot 9: 3 extra bits, base (2|1) << 3 = 24, so distances 24..31
                    // before the +1 below.
                    int base = (2 | posSlot & 1) << numDirectBits;
                    if(posSlot < 14)
                        distance0 = base + decodeReverseBits(688 + base - posSlot - 1, numDirectBits);
                    else
                        distance0 = (base + (decodeDirectBits(numDirectBits - 4) << 4)) + decodeReverseBits(802, 4);
                } else
                {
                    distance0 = posSlot;
                }
                // Distances are stored one-based, so j - distance0 addresses the byte distance0
                // back.
                distance0++;
            }
            // Encoded lengths start at 0, so copies run 2..273 bytes.
            len += 2;
            do
            {
                previousByte = outputBuffer[j - distance0] & 0xff;
                outputBuffer[j++] = (byte)previousByte;
            } while(--len > 0 && j < decodedStreamLength);
        }
    }

    private static void decompress(byte packed[])
    throws Exception
    {
        byte props[] = new byte[13];
        byte input[] = new byte[packed.length - 13];
        System.arraycopy(packed, 0, props, 0, 13);
        System.arraycopy(packed, 13, input, 0, input.length);
        int propertiesArray[] = new int[5];
        for(int i = 0; i < 5; i++)
            propertiesArray[i] = props[i] & 0xff;

        int decodedStreamLength = 0;
        // Output length is the little-endian 32-bit value in header bytes 5..8.
        for(int j = 0; j < 4; j++)
            decodedStreamLength += (props[j + 5] & 0xff) << (j << 3);

        int k = propertiesArray[0];
        int numPosBits = 0;
        // The properties byte packs (pb * 5 + lp) * 9 + lc; for example 0x5D = 93 gives pb = 2,
        // then 3 leaves lp = 0 and lc = 3.
        for(; k >= 45; k -= 45)
            numPosBits++;

        int numLiteralPosBits = 0;
        for(; k >= 9; k -= 9)
            numLiteralPosBits++;

        int numLiteralContextBits = k;
        int numLiterals = 1846 + (768 << numLiteralContextBits + numLiteralPosBits);
        outputBuffer = new byte[decodedStreamLength];
        probabilities = new short[numLiterals];
        decodeStream(
                numLiterals * 2, numLiteralContextBits,
                numLiteralPosBits, numPosBits, input, decodedStreamLength);
        probabilities = null;
        compressedData = null;
        System.gc();
    }

    public static InputStream openCompressedResource(String resourceName)
    {
        try
        {
            DataInputStream bis = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            // Resource layout is a four-byte length followed by that many bytes of compressed
            // data.
            byte data[] = new byte[bis.readInt()];
            bis.readFully(data);
            bis.close();
            decompress(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(outputBuffer);
            // The stream keeps its own reference, so clearing the field frees nothing it still
            // reads.
            outputBuffer = null;
            return bais;
        }
        catch(Exception e)
        {
            // Any read or decode failure yields null, which callers must handle.
            return null;
        }
    }
}
