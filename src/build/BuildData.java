import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the game's data files from the readable sources in src/main/data into the class output
 * folder: /config, /fonts, /scripts, /sprites, the levels /d1-/d3 and their tilesets
 * (LZMA-packed as openCompressedResource reads them) and the placeholder /logo.png and
 * /splash.png. Run by the Maven build:
 * java BuildData.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class BuildData {
    // The extra glyphs follow '!'..'~' in the fonts, in the order drawTextSegment looks them up.
    static final String EXTRA_GLYPHS = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642";
    /**
     * fonts() reads this face from an absolute path, so the build needs that file there;
     * Font.createFont throws otherwise.
     */
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    // Blank placeholder art: every sprite frame is a plain box of this colour.
    static final int PLACEHOLDER = 0xFF808080;
    /**
     * Every placeholder sprite lists this many animations, one frame each, so any anim id 0..255
     * resolves.
     */
    static final int ANIMS = 256;
    // Default sprite per entity kind {kind, sprite}; every other kind has none (-1).
    static final int[][] KIND_SPRITES = {{1, 0}, {5, 5}, {8, 8}, {9, 18}};
    // Operand sizes in bytes of the ops of cut-scene keyframes (as GameCanvas.decodeScripts
    // skips them) and of event scripts (as GameCanvas.runScript reads them); other ops have none.
    static final Map<Integer, int[]> CUTSCENE_OPS = operandSizes("11 12 21 31 41 : 2 2 / "
            + "22 42 : 1 / 23 24 43 44 : 4 / 32 : 2 / 38 124 125 : 2 2 / 39 : 2 2 2 / 116 : 2 2 / "
            + "101 102 103 104 106 110 111 112 113 114 121 : 2");
    /**
     * Each op is written as one byte, so op numbers must stay within 0..255.
     */
    static final Map<Integer, int[]> EVENT_OPS = operandSizes("0 : 2 2 2 / 1 : 1 2 / "
            + "2 4 8 27 28 40 41 42 43 48 : 2 / 5 : 1 1 1 / 7 : 1 1 / 9 : 2 2 / 15 : 2 2 2 2 / "
            + "16 : 2 2 2 / 44 : 1 1 2 / 47 : 2 1");

    /**
     * The equipment tables of the slots weapon, armour, shield, accessory and charm, one item a
     * row: {item, name, price, attack, defence, magic, level}. The item is its flag index (the
     * count owned; flags[215 + slot] holds the equipped one), and a slot's items are numbered on
     * from its row 0, which the shop does not sell: applyEquipmentStats finds a row by item - row 0's
     * item. Picked-up items 99..127 go into the armour slot and 157..162 into the accessory slot.
     * The row's columns: 0 item, 3 name, 4 price, 5..7 attack, defence and magic (shown by the
     * lists, summed by Hero.resetStats), 13 the hero's level the shop needs to list it; columns
     * 1, 2 and 14..17, which applyEquipmentStats copies into Hero.stats, stay 0.
     */
    static final int[][][] EQUIPMENT = {
        {{70, 1213, 40, 2, 0, 0, 1}, {71, 1214, 100, 5, 0, 0, 1}, {72, 1215, 300, 10, 0, 0, 2}},
        {{99, 1216, 30, 0, 2, 0, 1}, {100, 1217, 80, 0, 5, 0, 1}, {101, 1218, 250, 0, 10, 0, 2}},
        {{128, 1219, 20, 0, 1, 0, 1}, {129, 1220, 60, 0, 4, 0, 1}},
        {{157, 1221, 40, 0, 0, 2, 1}, {158, 1222, 120, 0, 0, 5, 1}},
        {{163, 1223, 50, 1, 1, 1, 1}, {164, 1224, 150, 2, 2, 2, 1}}};

    /**
     * Character.kindStats, the first table of the entity code: no row for kind 0, and the hero's
     * (kind 1): health 100 at level 1 and 10 more a level, energy 50 and 5 more a level, the
     * skill's cost 20, and 50 experience a level (flags[209]).
     */
    static final short[][] KIND_STATS = {new short[11], {100, 10, 50, 5, 20, 0, 0, 0, 0, 0, 50}};

    static File source;
    static File output;

    public static void main(String[] args) throws Exception {
        source = new File(args[0]);
        output = new File(args[1]);
        output.mkdirs();
        // scripts.txt is read twice: config() takes only its "board" lines, and scripts() skips
        // them.
        pack("config", config());
        pack("fonts", fonts());
        pack("scripts", scripts());
        pack("sprites", sprites());
        pack("sound", sound());
        // levels() also packs every tileset named in levels.txt as a file of its own.
        levels();
        png("logo.png", 120, 60);
        png("splash.png", 320, 240);
    }

    /** The container of openCompressedResource: big-endian length, then an LZMA-alone stream. */
    static void pack(String name, byte[] data) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Giving the uncompressed length stores it in the LZMA-alone header, so the stream needs
        // no end marker.
        LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), data.length);
        lzma.write(data);
        // close() flushes the last compressed bytes; packed.size() is only the full length after
        // it.
        lzma.close();
        DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(output, name)));
        // This prefix is the compressed size; data.length sits in the LZMA header.
        file.writeInt(packed.size());
        packed.writeTo(file);
        file.close();
    }

    static void png(String name, int width, int height) throws IOException {
        // A new TYPE_INT_RGB image is all zero, so both images are plain black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(output, name));
    }

    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8)) {
            // Only a '#' in the first column marks a comment line; an indented "#..." is kept.
            // Blank lines drop out, so nothing read from this list is ever blank.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    /** /config in the order loadConfig reads it. */
    static byte[] config() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Default sprite per entity kind (-1 = none).
        byte[] kindSprites = new byte[255];
        Arrays.fill(kindSprites, (byte) -1);
        for (int[] kind : KIND_SPRITES) {
            kindSprites[kind[0]] = (byte) kind[1];
        }
        out.writeByte(kindSprites.length);
        out.write(kindSprites);
        // Frame-set tables of sprites 0 and 28: 26 and 4 rows of one frame each.
        int[] frameSetRows = {26, 4};
        // Per table: its row count, 1, then one zero frame byte per row.
        out.writeByte(frameSetRows.length);
        for (int rows : frameSetRows) {
            out.writeByte(rows);
            out.writeByte(1);
            out.write(new byte[rows]);
        }
        // No extra animation entries for any row.
        for (int rows : frameSetRows) {
            out.write(new byte[rows]);
        }
        strings(out);
        // The three tables of the entity code: kindStats, then two empty ones.
        out.writeShort(KIND_STATS.length);
        // The column count comes from row 0, so every row must have as many entries (11).
        out.writeShort(KIND_STATS[0].length);
        for (short[] row : KIND_STATS) {
            for (short word : row) {
                out.writeShort(word);
            }
        }
        // Each empty table is 0 rows by 0 columns.
        for (int i = 0; i < 2; i++) {
            out.writeShort(0);
            out.writeShort(0);
        }
        // The five equipment tables (GameCanvas.equipmentTables), 18 columns a row.
        for (int[][] table : EQUIPMENT) {
            out.writeShort(table.length);
            out.writeShort(18);
            for (int[] item : table) {
                // Only columns 0, 3..7 and 13 are filled; the short cast wraps any value above
                // 32767.
                short[] row = new short[18];
                row[0] = (short) item[0];
                row[3] = (short) item[1];
                row[4] = (short) item[2];
                row[5] = (short) item[3];
                row[6] = (short) item[4];
                row[7] = (short) item[5];
                row[13] = (short) item[6];
                for (short word : row) {
                    out.writeShort(word);
                }
            }
        }
        // The quest boards' stage tables ("board" lines of scripts.txt), five columns a row.
        List<List<int[]>> boards = new ArrayList<List<int[]>>();
        for (String line : lines("scripts.txt")) {
            String[] words = words(line);
            if (words[0].equals("board")) {
                // "board INDEX five values": values past the fifth are dropped and missing ones
                // come out 0, as copyOfRange pads with zeros. Board indices skipped in between
                // stay as empty tables.
                int[] values = numbers(words, 1);
                while (boards.size() <= values[0]) {
                    boards.add(new ArrayList<int[]>());
                }
                boards.get(values[0]).add(Arrays.copyOfRange(values, 1, 6));
            }
        }
        // The board count is one byte, so indices must stay below 255.
        out.writeByte(boards.size());
        for (List<int[]> board : boards) {
            out.writeShort(board.size());
            out.writeShort(5);
            for (int[] row : board) {
                for (int value : row) {
                    out.writeShort(value);
                }
            }
        }
        // Two empty lists of the entity code.
        out.writeShort(0);
        out.writeShort(0);
        layouts(out);
        // sin * 256 for 0..90 degrees, tan * 65536 for 0..89 degrees.
        out.writeByte(91);
        for (int degree = 0; degree <= 90; degree++) {
            out.writeInt((int) Math.round(Math.sin(Math.toRadians(degree)) * 256));
        }
        out.writeByte(90);
        for (int degree = 0; degree < 90; degree++) {
            out.writeInt((int) Math.round(Math.tan(Math.toRadians(degree)) * 65536));
        }
        return bytes.toByteArray();
    }

    /** strings.txt: "ID<TAB>text" lines for the ids from 1000; readStrings reads them. */
    static void strings(DataOutputStream out) throws IOException {
        // Sorted by id; a repeated id keeps its last text.
        TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
        for (String line : lines("strings.txt")) {
            // A line without a tab makes this -1, and substring throws.
            int tab = line.indexOf('\t');
            texts.put(Integer.valueOf(line.substring(0, tab).trim()), line.substring(tab + 1));
        }
        // At least 444 slots, ids 1000..1443; a highest id of 1500 gives 501. An empty file throws
        // at lastKey, and ids below 1000 are never written.
        int count = Math.max(444, texts.lastKey().intValue() - 1000 + 1);
        // This count is little-endian, unlike the big-endian shorts around it.
        writeShortLE(out, count);
        for (int id = 1000; id < 1000 + count; id++) {
            String text = texts.get(Integer.valueOf(id));
            // Missing ids become empty strings; a text over 65535 encoded bytes makes writeUTF
            // throw.
            out.writeUTF(text == null ? "" : text);
        }
    }

    /**
     * layouts.txt: "group N" lines, each followed by its records, one a line, type first. The
     * group starts go to layoutStarts and the records, as [word count][type][arguments], after the
     * group's record count, to layoutCommands.
     */
    static void layouts(DataOutputStream out) throws IOException {
        TreeMap<Integer, List<short[]>> groups = new TreeMap<Integer, List<short[]>>();
        // A record line before the first "group" line has no list here and fails with a
        // NullPointerException.
        List<short[]> current = null;
        for (String line : lines("layouts.txt")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("group")) {
                current = new ArrayList<short[]>();
                // A repeated group number replaces the records read for it before.
                groups.put(Integer.valueOf(words[1]), current);
            } else {
                short[] record = new short[words.length];
                for (int i = 0; i < words.length; i++) {
                    // Every word, the type included, must fit a short.
                    record[i] = Short.parseShort(words[i]);
                }
                current.add(record);
            }
        }
        // At least 69 groups; a group absent from the file gets a record count of 0 and nothing
        // else.
        int groupCount = Math.max(69, groups.lastKey().intValue() + 1);
        List<Short> commands = new ArrayList<Short>();
        short[] starts = new short[groupCount];
        for (int group = 0; group < groupCount; group++) {
            // Starts count shorts into commands. Example: group 0 holding the one record "3 5 6"
            // gives commands 1, 3, 3, 5, 6, so group 1 starts at 5.
            starts[group] = (short) commands.size();
            List<short[]> records = groups.get(Integer.valueOf(group));
            commands.add(Short.valueOf((short) (records == null ? 0 : records.size())));
            if (records != null) {
                for (short[] record : records) {
                    // The word count includes the type word.
                    commands.add(Short.valueOf((short) record.length));
                    for (short word : record) {
                        commands.add(Short.valueOf(word));
                    }
                }
            }
        }
        out.writeShort(groupCount);
        for (short start : starts) {
            out.writeShort(start);
        }
        out.writeShort(commands.size());
        for (Short word : commands) {
            out.writeShort(word.shortValue());
        }
    }

    /**
     * Only the low 16 bits are written, low byte first.
     */
    static void writeShortLE(DataOutputStream out, int value) throws IOException {
        out.writeByte(value & 0xFF);
        out.writeByte(value >> 8 & 0xFF);
    }

    /** /fonts: font 0 (12 px), font 1 (24 px) and the UI sprite 16, each length-prefixed. */
    static byte[] fonts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Font face = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE));
        for (int height : new int[] {12, 24}) {
            byte[] blob = font(face, height);
            out.writeInt(blob.length);
            out.write(blob);
        }
        // The pointer, anim 90, is a narrow bar so that it does not hide the letter it marks.
        byte[] ui = placeholder(new int[][] {{8, 8, 0, 0}, {3, 10, 0, 0}}, 90);
        out.writeInt(ui.length);
        out.write(ui);
        return bytes.toByteArray();
    }

    /** A font in the Sprite blob format: one alpha-mask frame per glyph, no animations. */
    static byte[] font(Font face, int height) throws IOException {
        StringBuilder glyphs = new StringBuilder();
        for (char c = '!'; c <= '~'; c++) {
            glyphs.append(c);
        }
        glyphs.append(EXTRA_GLYPHS);
        // The point size is 0.8 of the cell height and the baseline 0.78 of it: 12 px gives 9.6 pt
        // and baseline 9, 24 px gives 19.2 pt and baseline 19.
        Font font = face.deriveFont(height * 0.8f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(glyphs.length());
        for (int i = 0; i < glyphs.length(); i++) {
            String glyph = glyphs.substring(i, i + 1);
            // The 1x1 image only supplies font metrics for the width.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            // One pixel over the advance; the width is written as a byte, so it must stay below
            // 256.
            int width = probe.createGraphics().getFontMetrics(font).stringWidth(glyph) + 1;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(glyph, 0, Math.round(height * 0.78f));
            // Frame header: width, height, offsets 0 and 0, then format 1, where placeholder
            // frames write 0 and a colour.
            out.writeByte(width);
            out.writeByte(height);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(1);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The text is white, so alpha alone carries the glyph: one byte a pixel, rows
                    // top to bottom.
                    out.writeByte(image.getRGB(x, y) >>> 24);
                }
            }
        }
        // Zero animations.
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * Blank placeholder art: plain box frames {width, height, offsetX, offsetY}; every animation
     * shows frame 0, but for the one given, which shows frame 1.
     */
    static byte[] placeholder(int[][] frames, int otherAnim) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(frames.length);
        for (int[] frame : frames) {
            for (int value : frame) {
                // Each field is one byte: offsets such as -8 go out as two's complement, so values
                // must lie in -128..255.
                out.writeByte(value);
            }
            out.writeByte(0);
            // Format 0: a solid box of the colour that follows.
            out.writeInt(PLACEHOLDER);
        }
        out.writeShort(ANIMS);
        for (int anim = 0; anim < ANIMS; anim++) {
            // One frame per animation, then that frame's index.
            out.writeByte(1);
            out.writeShort(anim == otherAnim ? 1 : 0);
        }
        return bytes.toByteArray();
    }

    /**
     * /sprites: [id][length][blob] entries, -1 at the end. Every slot the level loader can select
     * gets a placeholder, except 16, 58 and 59, which /fonts holds.
     */
    static byte[] sprites() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Ids 0..57, leaving 16 to /fonts.
        for (int id = 0; id < 58; id++) {
            if (id != 16) {
                // Offsets -8, -24 put the 16x24 box's origin at its bottom centre.
                byte[] blob = placeholder(new int[][] {{16, 24, -8, -24}}, -1);
                out.writeByte(id);
                out.writeInt(blob.length);
                out.write(blob);
            }
        }
        // -1 goes out as 0xFF, the end mark, so 255 cannot be a sprite id.
        out.writeByte(-1);
        return bytes.toByteArray();
    }

    /** Reads "OP OP ... : SIZE SIZE ... / ..." into a map from op to its operand sizes. */
    static Map<Integer, int[]> operandSizes(String table) {
        Map<Integer, int[]> sizes = new HashMap<Integer, int[]>();
        for (String group : table.split("/")) {
            String[] parts = group.split(":");
            // Every op of a group shares this one array; an op named in two groups keeps the later
            // sizes.
            int[] operands = numbers(parts[1].trim().split("\\s+"), 0);
            for (String op : parts[0].trim().split("\\s+")) {
                sizes.put(Integer.valueOf(op), operands);
            }
        }
        return sizes;
    }

    static int[] numbers(String[] words, int from) {
        int[] values = new int[words.length - from];
        for (int i = 0; i < values.length; i++) {
            // Integer.decode: 0x or # means hex and a leading 0 octal, so "010" reads as 8.
            values[i] = Integer.decode(words[from + i]);
        }
        return values;
    }

    /** The words of a line, without a trailing " # comment". */
    static String[] words(String line) {
        // Only " #" after a space starts a comment; a '#' inside a word stays.
        int comment = line.indexOf(" #");
        return (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
    }

    /** value in size bytes, low byte first (1, 2 or 4). */
    static void writeLE(DataOutputStream out, int value, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            // writeByte keeps the low 8 bits, so negatives come out two's complement: 0x1234 in 2
            // bytes gives 34 12, -1 gives FF FF.
            out.writeByte(value >> 8 * i);
        }
    }

    /** One op: its number, then its operands with the sizes the table gives it. */
    static void writeOp(DataOutputStream out, String text, Map<Integer, int[]> table)
            throws IOException {
        int[] words = numbers(text.trim().split("\\s+"), 0);
        // An op absent from the table takes no operands.
        int[] sizes = table.containsKey(words[0]) ? table.get(words[0]) : new int[0];
        if (words.length - 1 != sizes.length) {
            throw new IOException("op " + words[0] + " takes " + sizes.length + " operands: "
                    + text);
        }
        out.writeByte(words[0]);
        for (int i = 0; i < sizes.length; i++) {
            writeLE(out, words[1 + i], sizes[i]);
        }
    }

    /** A big-endian length, then the bytes. */
    static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        out.writeInt(block.length);
        out.write(block);
    }

    /**
     * scripts.txt: /scripts, the event scripts (LE entry count; per entry a line count and the
     * lines, each length-prefixed) and the 13-byte page records (LE count).
     */
    static byte[] scripts() throws IOException {
        List<List<byte[]>> entries = new ArrayList<List<byte[]>>();
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        DataOutputStream pageOut = new DataOutputStream(pages);
        for (String line : lines("scripts.txt")) {
            String[] words = words(line);
            if (words[0].equals("entry")) {
                // An equal number is rejected too, so entry numbers must strictly rise.
                if (Integer.parseInt(words[1]) < entries.size()) {
                    throw new IOException("entries must be numbered in rising order: " + line);
                }
                // Entries left out in between have no lines.
                while (entries.size() <= Integer.parseInt(words[1])) {
                    entries.add(new ArrayList<byte[]>());
                }
            } else if (words[0].equals("line")) {
                // The text after "line", split on '|': header numbers first, then one op per part.
                // A "line" before any "entry" has no list to go into and throws.
                String[] parts = line.split(" #")[0].trim().substring(4).split("\\|");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Trigger mask, condition bits, condition operands and result are all bytes.
                for (int value : numbers(parts[0].trim().split("\\s+"), 0)) {
                    out.writeByte(value);
                }
                for (int i = 1; i < parts.length; i++) {
                    writeOp(out, parts[i], EVENT_OPS);
                }
                entries.get(entries.size() - 1).add(bytes.toByteArray());
            } else if (words[0].equals("page")) {
                int[] values = numbers(words, 1);
                // Five LE shorts, two zero bytes and a byte make the 13-byte record; numbers past
                // the sixth are ignored.
                for (int i = 0; i < 5; i++) {
                    writeLE(pageOut, values[i], 2);
                }
                pageOut.writeShort(0);
                pageOut.writeByte(values[5]);
            } else if (!words[0].equals("board")) {
                throw new IOException("scripts.txt: " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeLE(out, entries.size(), 2);
        for (List<byte[]> entry : entries) {
            // Lines per entry and bytes per line are one byte each, so both must stay below 256.
            out.writeByte(entry.size());
            for (byte[] line : entry) {
                out.writeByte(line.length);
                out.write(line);
            }
        }
        // pages holds only whole 13-byte records, so this is the page count.
        writeLE(out, pages.size() / 13, 2);
        pages.writeTo(out);
        return bytes.toByteArray();
    }

    /** A level of levels.txt while it is read: the parts of its record. */
    static class Level {
        // The level ids that share this definition: one record each.
        int[] ids;
        /**
         * Set by the "tilesets" line, which each level needs: writeUTF of null throws.
         */
        String tilesetA, tilesetB;
        // Map legend by character, as a String: the game's Character class is on the class path.
        Map<String, int[]> legend = new HashMap<String, int[]>();
        int width, height;
        byte[] tiles, types;
        ByteArrayOutputStream entityBytes = new ByteArrayOutputStream();
        DataOutputStream entities = new DataOutputStream(entityBytes);
        TreeMap<Integer, String> strings = new TreeMap<Integer, String>();
        List<Cutscene> cutscenes = new ArrayList<Cutscene>();
    }

    /** A cut-scene script: its id and entries. */
    static class Cutscene {
        int id;
        List<Entry> entries = new ArrayList<Entry>();
    }

    /** A cut-scene entry: its head (kind, spare byte, id) and its keyframes. */
    static class Entry {
        byte[] head;
        List<byte[]> keyframes = new ArrayList<byte[]>();
    }

    /** levels.txt: the tilesets, and /d1, /d2, /d3 with a record per level. */
    static void levels() throws IOException {
        List<Level> levels = new ArrayList<Level>();
        Level level = null;
        List<String> lines = lines("levels.txt");
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            String[] words = words(line);
            String key = words[0];
            if (key.equals("tileset")) {
                // Each tileset is packed at once as its own file, named by its second word.
                pack(words[1], tileset(words));
            } else if (key.equals("level")) {
                // Following lines belong to this level until the next "level" line; level lines
                // before the first one throw.
                level = new Level();
                level.ids = numbers(words, 1);
                levels.add(level);
            } else if (key.equals("tilesets")) {
                level.tilesetA = words[1];
                level.tilesetB = words[2];
            } else if (key.equals("tile")) {
                // Only the first character of the key counts; the values are the tile id, then its
                // type.
                level.legend.put(words[1].substring(0, 1), numbers(words, 2));
            } else if (key.equals("map")) {
                level.width = Integer.parseInt(words[1]);
                level.height = Integer.parseInt(words[2]);
                level.tiles = new byte[level.width * level.height];
                level.types = new byte[level.tiles.length];
                for (int y = 0; y < level.height; y++) {
                    // Map rows are the next lines of the filtered list: a row cannot be blank or
                    // start with '#', and surrounding spaces are trimmed.
                    String row = lines.get(++n).trim();
                    if (row.length() != level.width) {
                        throw new IOException("level " + level.ids[0] + ": map row not " + level.width
                                + " wide: " + row);
                    }
                    for (int x = 0; x < level.width; x++) {
                        int[] cell = level.legend.get(row.substring(x, x + 1));
                        if (cell == null) {
                            throw new IOException("level " + level.ids[0] + ": no tile "
                                    + row.charAt(x));
                        }
                        level.tiles[y * level.width + x] = (byte) cell[0];
                        level.types[y * level.width + x] = (byte) cell[1];
                    }
                }
            } else if (key.equals("entity")) {
                int[] values = numbers(words, 1);
                // A count byte, then every value as an LE short.
                level.entities.writeByte(values.length);
                for (int value : values) {
                    writeLE(level.entities, value, 2);
                }
            } else if (key.equals("cutscene")) {
                Cutscene cutscene = new Cutscene();
                cutscene.id = Integer.parseInt(words[1]);
                level.cutscenes.add(cutscene);
            } else if (key.equals("camera") || key.equals("actor") || key.equals("spawn")) {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(head);
                // Kind 1 camera, 2 actor, 3 spawn, then the spare byte; the camera has no id, so
                // its head is 2 bytes, the others 4.
                out.writeByte(key.equals("camera") ? 1 : key.equals("actor") ? 2 : 3);
                out.writeByte(0);
                if (!key.equals("camera")) {
                    writeLE(out, Integer.parseInt(words[1]), 2);
                }
                Entry entry = new Entry();
                entry.head = head.toByteArray();
                last(level.cutscenes).entries.add(entry);
            } else if (key.equals("at")) {
                String[] parts = line.split(" #")[0].split("\\|");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // "at TIME | op | ...": the time as an LE short, the op count as a byte, then the
                // ops.
                writeLE(out, Integer.parseInt(words[1]), 2);
                out.writeByte(parts.length - 1);
                for (int i = 1; i < parts.length; i++) {
                    writeOp(out, parts[i], CUTSCENE_OPS);
                }
                last(last(level.cutscenes).entries).keyframes.add(bytes.toByteArray());
            } else if (key.equals("string")) {
                // "string ID text": the id must be followed by a space and text, or substring
                // throws; a repeated id keeps the last text.
                String text = line.trim().substring(6).trim();
                int space = text.indexOf(' ');
                level.strings.put(Integer.valueOf(text.substring(0, space)),
                        text.substring(space + 1));
            } else {
                throw new IOException("levels.txt: " + line);
            }
        }
        String[] files = {"d1", "d2", "d3"};
        for (String file : files) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Level each : levels) {
                for (int id : each.ids) {
                    // Ids 0..5 go to /d1, 6..14 to /d2, the rest to /d3. A level with several ids
                    // gets one copy of its record per id, in levels.txt order, not id order.
                    if (file.equals(id <= 5 ? "d1" : id <= 14 ? "d2" : "d3")) {
                        out.writeByte(id);
                        writeBlock(out, record(each));
                    }
                }
            }
            // A file with no levels is not written.
            if (bytes.size() > 0) {
                pack(file, bytes.toByteArray());
            }
        }
    }

    static <T> T last(List<T> list) {
        // Throws on an empty list, so each actor or "at" line needs a cutscene or entry before it.
        return list.get(list.size() - 1);
    }

    /** The body of a level record in the order runLoadStep reads it (steps 4 to 14). */
    static byte[] record(Level level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeBlock(out, level.entityBytes.toByteArray());
        // Cut-scenes: count; per script its LE id, entry count, two spare bytes; per entry its
        // head, LE keyframe count and keyframes.
        ByteArrayOutputStream cutscenes = new ByteArrayOutputStream();
        DataOutputStream cut = new DataOutputStream(cutscenes);
        cut.writeByte(level.cutscenes.size());
        for (Cutscene cutscene : level.cutscenes) {
            writeLE(cut, cutscene.id, 2);
            cut.writeByte(cutscene.entries.size());
            cut.writeShort(0);
            for (Entry entry : cutscene.entries) {
                cut.write(entry.head);
                writeLE(cut, entry.keyframes.size(), 2);
                for (byte[] keyframe : entry.keyframes) {
                    cut.write(keyframe);
                }
            }
        }
        writeBlock(out, cutscenes.toByteArray());
        // Level strings: LE count, then readUTF texts by id from 0.
        int count = level.strings.isEmpty() ? 0 : level.strings.lastKey().intValue() + 1;
        writeLE(out, count, 2);
        for (int id = 0; id < count; id++) {
            String text = level.strings.get(Integer.valueOf(id));
            out.writeUTF(text == null ? "" : text);
        }
        // The map, inline (source 0): size, layer 0 tile ids and flips, tileset A, layer 1
        // (empty) and flips, tileset B, tile types.
        byte[] flips = new byte[(level.tiles.length + 3) / 4];
        byte[] empty = new byte[level.tiles.length];
        Arrays.fill(empty, (byte) 0xFF);
        out.writeByte(0);
        writeLE(out, level.width, 2);
        writeLE(out, level.height, 2);
        writeBlock(out, level.tiles);
        writeBlock(out, flips);
        out.writeUTF(level.tilesetA);
        writeBlock(out, empty);
        writeBlock(out, flips);
        out.writeUTF(level.tilesetB);
        writeBlock(out, level.types);
        // No parallax layer, no alternate map.
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** A tileset: "tileset NAME COLOUR..." gives one 20x20 box frame per colour, no animations. */
    static byte[] tileset(String[] words) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(words.length - 2);
        for (int i = 2; i < words.length; i++) {
            out.write(new byte[] {20, 20, 0, 0, 0});
            // Parsed as a long first so eight hex digits with the top bit set, like FF808080, fit;
            // Integer.parseInt would throw.
            out.writeInt((int) Long.parseLong(words[i], 16));
        }
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * /sound as loadSounds reads it: a count, then per id a length and its bytes (0 = none).
     * The title music, 18, is a short tune; the other ids stay silent.
     */
    static byte[] sound() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(22);
        for (int id = 0; id < 22; id++) {
            // A silent id has length 0 and no bytes.
            byte[] midi = id == 18 ? midi(60, 64, 67, 72, 67, 64) : new byte[0];
            out.writeInt(midi.length);
            out.write(midi);
        }
        return bytes.toByteArray();
    }

    static byte[] midi(int... notes) throws Exception {
        // 4 ticks a quarter note: each note starts every 4 ticks and stops after 3, leaving a
        // one-tick rest.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type 0 file: the one track as built.
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }
}
