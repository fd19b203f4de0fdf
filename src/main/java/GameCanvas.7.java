import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static boolean paused = false;
    public static int frameCounter2 = 0;
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][][] tileData;
    public static byte[][][] animationTable;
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
    public static Vector activeEntities = new Vector(20);
    public static Vector pendingEvents = new Vector(10);
    public static int lastCreatedId = -1;
    public static int currentPage = -1;
    public static int alertTextId = -1;
    public static String pendingText;
    public static String activeName;
    public static int alertTimer;
    public static int cursorX = -1;
    public static int cursorY = -1;
    public static int attempts;
    public static String[] labels;
    public static int drawArgCount;
    public static boolean finished;
    public static int frame;
    public static int levelIndex2;
    public static int counter;
    public static int flags2;
    public static String creditsText;
    public static String infoText;
    public static String helpText;
    public static String pageNameD;
    public static String levelText;
    public static String nameText;
    public static String hintText;
    public static String menuText;
    public static String errorText;
    public static String okText;
    public static String[] stageNames;
    public static int lastKey = -1;
    public static int cursorIndex = -1;
    public static short[] commandData;
    public static short[] attackData;
    public static int loadStep;
    public static DataInputStream dataStream;
    public static int[] flags = new int[256];
    public static byte[] extraBytes;
    public static boolean[] loadedFlags = new boolean[10];
    public static int clipX;
    public static int historyTop;
    public static Graphics[] bufferGraphics = new Graphics[2];
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean cameraLocked;
    /**
     * Per layer, the first and last currentLayer slot used, and its repeat size in tiles.
     */
    public static int[] layerFirst = new int[2];
    public static int[] layerLast = new int[2];
    public static int[] layerPeriodX = new int[2];
    public static int[] layerPeriodY = new int[2];
    public static int mapWidth;
    public static int mapHeight;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int entryCount;
    public static int gridRows;
    public static boolean cameraReset;
    public static int backdropBaseY = 0;
    public static Character activeScreen;
    public static Building[] buildings;
    public static int cameraMode;
    public static int cameraX2;
    public static int cameraMaxX;
    public static int cameraY2;
    public static int cameraMaxY;
    public static Entity cameraSubject;
    public static Entity focusActor;
    public static boolean cameraFollow;
    public static Character focusSprite;
    public static int goldA;
    public static int goldB;
    public static int goldC;
    public static boolean autoPlay;
    public static int cameraTarget = -1;
    public static Vector actorList = new Vector(10);
    public static Vector activeObjects = new Vector(10);
    public static int fadeCountdown;
    public static Entity[] entities;
    public static int entityCount;
    public static int[][] spawnTable;
    public static int collisionBoxCount;
    public static int[][] collisionTable;
    public static int collisionCount;
    /**
     * Bit n set means sprite id n is loaded from the archive. Only ids below 60 are used.
     */
    public static long flagBits;
    public static int[] activeTileRow;
    public static int levelIndex;
    public static int bestScore;
    public static int bestLevel;
    public static byte[] cellBuffer = new byte[1600];
    /**
     * Index 1 holds the level id the saved state belongs to, or -1 after clearGameVars.
     */
    public static byte[] mapData = new byte[7268];
    public static byte[][][] scripts;
    public static short[] decodedShortsA;
    public static short[] decodedShortsB;
    public static short[] decodedShortsC;
    public static byte[] scriptFlags;
    public static String busyText;
    private static String[] labelBuffer = new String[20];
    public static short[] animData;
    public static short[] animIndex;
    public static int lastLevelId = -1;
    public static Image[] tileImages;
    public static final int[][] roomTable;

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
                    if (counter == 6 || counter == 7 || counter == 30) {
                        // Sets bit 32, so on levels 6, 7 and 30 sprite 32 is loaded along with the
                        // bits already set.
                        flagBits |= 4294967296L;
                    }

                    dataStream = new DataInputStream(openCompressedResource("/sprites"));
                }

                byte spriteId;
                if ((spriteId = dataStream.readByte()) >= 0) {
                    int length;
                    if ((length = dataStream.readInt()) > 0) {
                        // Bit n of flagBits selects sprite id n. The bound check keeps ids of 60
                        // and above from reaching sprites[].
                        if ((flagBits & 1L << spriteId) != 0L && spriteId < sprites.length) {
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
                            Object unused = null;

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
                        if (levelIndex2 == 0) {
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
                        if (counter <= 5) {
                            path = "/d1";
                        } else if (counter <= 14) {
                            path = "/d2";
                        } else {
                            path = "/d3";
                        }

                        dataStream = new DataInputStream(openCompressedResource(path));

                        // Skip to the record of the current level.
                        while(dataStream.readUnsignedByte() != counter) {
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
                        if (counter == 15) {
                            // Level 15 picks its room row from flags[14]. Step 96 clears
                            // activeTileRow after entities are prepared.
                            activeTileRow = roomTable[flags[14]];
                        }

                        randomRange(0, 2);
                        long unusedValue = 0L;
                        // Copied before entities load. clearGameVars sets this cell to -1.
                        lastKey = cellBuffer[55];
                        loadEntities(dataStream, length);
                        break;
                    }

                    case 6: {
                        int length = dataStream.readInt();
                        byte[] scriptBytes = readBytes(dataStream, length);
                        loadScripts(scriptBytes);
                        break;
                    }

                    case 8:
                        labels = readStrings(dataStream);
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
                            nameText = dataStream.readUTF();
                            hintText = dataStream.readUTF();
                        } else {
                            // The stream order must stay: width, height, slot 0, slot 3, first
                            // tileset name, slot 1, slot 4, second tileset name, slot 6.
                            mapWidth = readShort(layerStream);
                            mapHeight = readShort(layerStream);
                            int length = layerStream.readInt();
                            currentLayer[0] = readBytes(layerStream, length);
                            length = layerStream.readInt();
                            currentLayer[3] = readBytes(layerStream, length);
                            nameText = layerStream.readUTF();
                            length = layerStream.readInt();
                            currentLayer[1] = readBytes(layerStream, length);
                            length = layerStream.readInt();
                            currentLayer[4] = readBytes(layerStream, length);
                            hintText = layerStream.readUTF();
                            length = layerStream.readInt();
                            activeTiles = currentLayer[6] = readBytes(layerStream, length);
                        }

                        // Layer 0 spans slots 0 to 1 and repeats every mapWidth by mapHeight
                        // tiles. Slots 2 and 5 come from the next step.
                        activeTiles = currentLayer[6];
                        layerFirst[0] = 0;
                        layerLast[0] = 1;
                        layerPeriodX[0] = mapWidth;
                        layerPeriodY[0] = mapHeight;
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

                            entryCount = readShort(layerStream);
                            gridRows = readShort(layerStream);
                            int length = layerStream.readInt();
                            currentLayer[2] = readBytes(layerStream, length);
                            length = layerStream.readInt();
                            currentLayer[5] = readBytes(layerStream, length);
                            menuText = layerStream.readUTF();
                            if (source == 2) {
                                layerStream.close();
                            }

                            layerFirst[1] = 2;
                            layerLast[1] = 2;
                            layerPeriodX[1] = entryCount;
                            layerPeriodY[1] = gridRows;
                        } else {
                            layers[2] = null;
                            helpText = null;
                        }
                        break;
                    }

                    case 14:
                        backLayer = new byte[7][];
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
                                loadTileBitmaps(dataStream, altMapWidth, altMapHeight, backLayer);
                                errorText = dataStream.readUTF();
                                okText = dataStream.readUTF();
                            } else {
                                altMapWidth = readShort(layerStream);
                                altMapHeight = readShort(layerStream);
                                int length = layerStream.readInt();
                                backLayer[0] = readBytes(layerStream, length);
                                length = layerStream.readInt();
                                backLayer[3] = readBytes(layerStream, length);
                                errorText = layerStream.readUTF();
                                length = layerStream.readInt();
                                backLayer[1] = readBytes(layerStream, length);
                                length = layerStream.readInt();
                                backLayer[4] = readBytes(layerStream, length);
                                okText = layerStream.readUTF();
                                length = layerStream.readInt();
                                backLayer[6] = readBytes(layerStream, length);
                            }

                            // The back layer shares slots 2 and 5 with the current layer rather
                            // than reading its own.
                            backLayer[2] = currentLayer[2];
                            backLayer[5] = currentLayer[5];
                        } else {
                            effectSlots[0] = null;
                            effectSlots[1] = null;
                            effectSlots[2] = null;
                            pageNameD = null;
                            levelText = null;
                            errorText = null;
                            okText = null;
                        }
                    break;

                    case 16:
                        dataStream.close();
                        dataStream = null;
                    break;

                    case 82:
                        // Needs counter of at least 1. When the flag value changes, every
                        // remembered tileset name is cleared, so steps 82 to 90 reload all
                        // tilesets.
                        if (flags2 != tileFlags[counter - 1]) {
                            creditsText = null;
                            infoText = null;
                            helpText = null;
                            pageNameD = null;
                            levelText = null;
                        }

                        flags2 = tileFlags[counter - 1];
                        if (nameText != null) {
                            // A tileset sprite is rebuilt only when its name differs from the one
                            // loaded before. Otherwise the existing sprite stays.
                            if (creditsText == null || creditsText.compareTo(nameText) != 0) {
                                Sprite sprite = new Sprite(200);
                                layers[0] = sprite;
                                sprite.load(nameText);
                                creditsText = nameText;
                                nameText = null;
                            }
                        }
                    break;

                    case 84:
                        if (hintText != null && (infoText == null || infoText.compareTo(hintText) != 0)) {
                            // Equal names make layer 1 reuse layer 0's sprite object instead of
                            // loading a second copy.
                            if (creditsText != null && hintText.compareTo(creditsText) == 0) {
                                layers[1] = layers[0];
                            } else {
                                Sprite sprite = new Sprite(201);
                                layers[1] = sprite;
                                sprite.load(hintText);
                            }

                            infoText = hintText;
                            hintText = null;
                        }
                    break;

                    case 86:
                        if (menuText != null) {
                            if (creditsText != null && creditsText.compareTo(menuText) == 0) {
                                layers[2] = layers[0];
                            } else if (infoText != null && infoText.compareTo(menuText) == 0) {
                                layers[2] = layers[1];
                            } else if (helpText == null || helpText.compareTo(menuText) != 0) {
                                Sprite sprite = layers[2] = new Sprite(202);
                                helpText = menuText;
                                sprite.load(helpText);
                            }

                            // The back layer's third slot holds the same sprite object as
                            // layers[2].
                            effectSlots[2] = layers[2];
                            menuText = null;
                        }
                    break;

                    case 88:
                        if (errorText != null && (pageNameD == null || pageNameD.compareTo(errorText) != 0)) {
                            pageNameD = errorText;
                            Sprite sprite = new Sprite(203);
                            effectSlots[0] = sprite;
                            sprite.load(pageNameD);
                            errorText = null;
                        }
                    break;

                    case 90:
                        if (okText != null && (levelText == null || levelText.compareTo(okText) != 0)) {
                            levelText = okText;
                            // Equal names give effectSlots[1] the same object as effectSlots[0].
                            if (pageNameD != null && okText.compareTo(pageNameD) == 0) {
                                effectSlots[1] = effectSlots[0];
                            } else {
                                Sprite sprite = new Sprite(204);
                                effectSlots[1] = sprite;
                                sprite.load(levelText);
                            }
                        }
                    break;

                    case 92:
                        createImages();
                    break;

                    case 94:
                        cameraX2 = 0;
                        // Tiles are 20 pixels and the view is 320 by 200. A 30 by 15 map gives
                        // cameraMaxX 280 and cameraMaxY 100. A map smaller than the view gives a
                        // negative maximum.
                        cameraMaxX = mapWidth * 20 - 320;
                        cameraY2 = 0;
                        cameraMaxY = mapHeight * 20 - 200;
                    break;

                    case 96:
                        for(int id = 0; id < entityCount; ++id) {
                            Entity entity;
                            (entity = entities[id]).prepare();
                            if (entity.kind == 1 || entity.kind == 77) {
                                entity.activate();
                                entity.stateFlags |= 128;
                            }

                            if (entity.kind == 0 && (entity.stateFlags & 16) != 0) {
                                // -17 clears bit 16 only.
                                entity.stateFlags &= -17;
                                setTileAt(entity.tileX, entity.tileY, (byte)20);
                            }
                        }

                        if (levelIndex > 0 && bestScore > 0) {
                            // The saved values are shifted left 8 bits, so 5 becomes 1280. Both
                            // must be above zero, so a saved position with a zero coordinate is
                            // not applied.
                            player.setPosition(levelIndex << 8, bestScore << 8);
                            levelIndex = 0;
                            bestScore = 0;
                            if (bestLevel >= 0) {
                                player.facing = bestLevel;
                                player.setAction(0);
                            }
                        }

                        activeTileRow = null;
                        cameraMode = 0;
                    break;

                    case 98:
                        setIgnore(-1, 1);
                        toggleSoundMode();
                        playLevelMusic(counter);
                        // On most levels toggleSoundMode runs twice, which restores the earlier
                        // mode. On levels 10 and 12 it runs once, leaving the mode flipped.
                        if (counter != 10 && counter != 12) {
                            toggleSoundMode();
                        }

                        // mapData[1] holds the level id of the saved state. clearGameVars sets it
                        // to -1, so no level matches after a reset.
                        if (mapData[1] == counter) {
                            loadGame();
                            if (counter == 4) {
                                playSound(21);
                            }
                        } else {
                            cameraFollow = true;
                            updateCamera();
                            // Levels 15, 31 and 32 are entered without writing a save.
                            if (counter != 15 && counter != 32 && counter != 31) {
                                saveGame(0);
                            }

                            if (sprites[38] != null) {
                                if (counter == 12) {
                                    sprites[38].variant = 1;
                                } else {
                                    sprites[38].variant = 0;
                                }
                            }

                            updateCamera();
                            clampCameraToBounds();
                            updateState();
                            cameraLocked = true;
                            cameraReset = true;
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

        for(int index = 0; index < extraBytes.length; ++index) {
            extraBytes[index] = 0;
        }

        mapData[1] = -1;

        // Starts at 1, so cellBuffer[0] keeps its value across a reset.
        for(int index = 1; index < cellBuffer.length; ++index) {
            cellBuffer[index] = 0;
        }

        cursorX = -1;
        cursorY = -1;
        activeName = null;
        pendingText = null;
        currentPage = -1;
        alertTextId = -1;
        lastKey = -1;
        cursorIndex = -1;
        cellBuffer[55] = -1;
    }

    private static void resetLevelState() {
        setMode((byte)0, 0);
        animData = null;
        animIndex = null;
        stageNames = null;
        cursorIndex = -1;
        historyTop = 0;
        clipX = 0;
        autoPlay = false;
        lastCreatedId = -1;
        busyText = null;
        cameraTarget = -1;
        // Level 26 starts with tick at 2; every other level starts at 0.
        if (counter == 26) {
            tick = 2;
        } else {
            tick = 0;
        }

        activeSprite = null;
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

        frame = 0;
        lastLevelId = -1;
        cameraSubject = null;
        focusActor = null;
        focusSprite = null;
        goldC = 0;
        goldA = 0;
        goldB = 0;
        // The camera range is offset by cameraX3 and cameraY3. unloadLevel calls this before
        // zeroing them, and step 94 later sets the range again without the offset.
        cameraX2 = cameraX3;
        cameraMaxX = cameraX3 + mapWidth * 20 - 320;
        cameraY2 = cameraY3;
        cameraMaxY = cameraY3 + mapHeight * 20 - 200;
        activeScreen = null;
        buildings = null;
        activeObjects.removeAllElements();
        finished = false;
        fadeCountdown = 0;
    }

    private static void unloadLevel() {
        resetLevelState();
        currentLayer = (byte[][])null;
        backLayer = (byte[][])null;
        activeTiles = null;
        backdropBaseY = 0;
        scripts = (byte[][][])null;
        decodedShortsA = null;
        decodedShortsB = null;
        decodedShortsC = null;
        scriptFlags = null;
        entityCount = 0;
        entities = null;
        collisionCount = 0;
        collisionTable = (int[][])null;
        collisionBoxCount = 0;
        spawnTable = (int[][])null;
        actorList.removeAllElements();
        activeEntities.removeAllElements();
        pendingEvents.removeAllElements();
        player = null;
        labels = null;
        stopSound();
        if (dialogOpen) {
            // While dialogOpen is set, the two arrays are swapped back here before the flag is
            // cleared.
            Sprite[] swap = layers;
            layers = effectSlots;
            effectSlots = swap;
        }

        dialogOpen = false;
        soundOn = false;
        cameraX3 = 0;
        cameraY3 = 0;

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

        for(index = 0; index < effectSlots.length; ++index) {
            if (effectSlots[index] != null) {
                effectSlots[index].clearFrames();
                effectSlots[index].dispose();
                effectSlots[index] = null;
            }
        }

        System.gc();
        pageNameD = null;
        levelText = null;
        creditsText = null;
        infoText = null;
        helpText = null;
        nameText = null;
        hintText = null;
        menuText = null;
        errorText = null;
        okText = null;
        flags2 = 0;
        tileImages = null;
        animData = null;
        animIndex = null;
        System.gc();
    }

    public static void setTextSlot(int slot, String text) {
        // Created on first use; slot must be 0 to 3. resetLevelState drops the array.
        if (stageNames == null) {
            stageNames = new String[4];
        }

        stageNames[slot] = text;
    }

    public static int echo(int value) {
        return value;
    }

    // Walks the length-prefixed records that start at attackData[layer].
    private static int layoutIndex(int layer, int count, int offset) {
        int position = attackData[layer];
        ++position;
        int index = position + 1;

        for(int record = 0; record < count; ++record) {
            index += commandData[index - 1] + 1;
        }

        return index + offset;
    }

    public static void setLayoutValue(int layer, int count, int offset, int value) {
        commandData[layoutIndex(layer, count, offset)] = (short)value;
    }

    private static void addLayoutValue(int layer, int count, int offset, int value) {
        commandData[layoutIndex(layer, count, offset)] += (short)value;
    }

    private static short getLayoutValue(int layer, int count, int offset) {
        return commandData[layoutIndex(layer, count, offset)];
    }
}
