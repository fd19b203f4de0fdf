import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static final int STARTUP_PACKED_RESOURCE_COUNT = 10;
    public static boolean paused = false;
    public static int frameCounter2;
    public static byte[][][] tileData;
    public static byte[][][] animationTable;
    public static byte[] configData; // dados do cfg
    public static byte[][] currentLayer;
    public static String[] extraLabels;
    public static int frame;
    public static int levelIndex2;
    public static int counter;
    public static int flags2;
    public static final short[][][] animFrames = new short[5][][]; // 5 tabelas lidas do config
    public static short[][][] animTable;
    public static short[] commandData;
    public static short[] attackData;
    public static int loadStep; // etapa de carga
    public static DataInputStream dataStream; // stream de dados binários (config)
    public static Image backgroundImage; // imagem de abertura
    public static byte[][][] eventScripts; // scripts: [índice][linha][bytes]
    public static byte[] pageRecords; // registros de 13 bytes
    public static byte[] extraBytes;
    public static boolean[] loadedFlags = new boolean[STARTUP_PACKED_RESOURCE_COUNT];
    public static int bufferWidth;
    public static int[] offsets;
    public static int[] sizes;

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
                configData = new byte[numConfigBytes = dataStream
                        .readUnsignedByte()];
                dataStream.read(configData);
                int numTileGroups;
                tileData = new byte[numTileGroups = dataStream.readUnsignedByte()][][];
                for (int i = 0; i < numTileGroups; i++) {
                    int numTileRows = dataStream.readUnsignedByte();
                    int numTileCols = dataStream.readUnsignedByte();
                    tileData[i] = new byte[numTileRows][numTileCols];
                    for (int j = 0; j < numTileRows; j++) {
                        dataStream.read(tileData[i][j]);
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
                extraLabels = readStrings(dataStream);
                short nRows = dataStream.readShort();
                short nCols = dataStream.readShort();
                GameTables.soundIds = new short[nRows][nCols];
                for (int i = 0; i < nRows; i++) {
                    for (int j = 0; j < nCols; j++) {
                        GameTables.soundIds[i][j] = dataStream.readShort();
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
                // Exactly 5 tables are read, fixed by the length of animFrames.
                for (int i = 0; i < animFrames.length; i++) {
                    short tableRows = dataStream.readShort();
                    short tableCols = dataStream.readShort();
                    animFrames[i] = new short[tableRows][tableCols];
                    for (int j = 0; j < tableRows; j++) {
                        for (int k = 0; k < tableCols; k++) {
                            animFrames[i][j][k] = dataStream.readShort();
                        }
                    }
                }
                // This count is a signed byte, unlike the unsigned counts above.
                animTable = new short[dataStream.readByte()][][];
                for (int i = 0; i < animTable.length; i++) {
                    animTable[i] = new short[dataStream.readShort()][];
                    short numAnimCols = dataStream.readShort();
                    for (int j = 0; j < animTable[i].length; j++) {
                        // All rows of one table share numAnimCols, but only columns 0 to 4 come
                        // from the stream. The table needs at least 5 columns, and any further
                        // columns stay 0.
                        animTable[i][j] = new short[numAnimCols];
                        animTable[i][j][0] = dataStream
                                .readShort();
                        animTable[i][j][1] = dataStream
                                .readShort();
                        animTable[i][j][2] = dataStream
                                .readShort();
                        animTable[i][j][3] = dataStream
                                .readShort();
                        animTable[i][j][4] = dataStream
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
                attackData = new short[dataStream.readShort()];
                for (int i = 0; i < attackData.length; i++) {
                    attackData[i] = dataStream.readShort();
                }
                commandData = new short[dataStream.readShort()];
                for (int i = 0; i < commandData.length; i++) {
                    commandData[i] = dataStream.readShort();
                }
                // These counts are signed bytes, while each value is a 4-byte int.
                offsets = new int[dataStream.readByte()];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = dataStream.readInt();
                }
                sizes = new int[dataStream.readByte()];
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = dataStream.readInt();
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
     * Does nothing if the image is already loaded. If loading fails, backgroundImage stays null.
     */
    private static void loadSplash() {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/splash.png");
                // Asks for a collection right after the large image is allocated.
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    private static void releaseSplash() {
        backgroundImage = null;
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
            extraBytes = new byte[numScripts];
            for (int index1 = 0; index1 < numScripts; index1++) {
                int numLines = dataStream.readUnsignedByte();
                eventScripts[index1] = new byte[numLines][];
                for (int index2 = 0; index2 < numLines; index2++) {
                    int lineLen = dataStream.readUnsignedByte();
                    // One byte beyond the line length is allocated and never read, so it stays 0.
                    // A line of 5 bytes is held in an array of 6.
                    eventScripts[index1][index2] = new byte[lineLen + 1];
                    dataStream.read(eventScripts[index1][index2], 0, lineLen);
                }
            }
            short numRecords;
            // Each record is 13 bytes, so 4 records take 52 bytes.
            pageRecords = new byte[(numRecords = readShort(dataStream)) * 13];
            dataStream.read(pageRecords);
            dataStream.close();
        } catch (IOException ioe) {
        }
    }

}
