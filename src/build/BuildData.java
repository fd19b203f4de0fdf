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
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the game's data files from the readable sources in src/main/data into the class output
 * folder: /config, /fonts, /scripts, /sprites (LZMA-packed as openCompressedResource reads them)
 * and the placeholder /logo.png and /splash.png. Run by the Maven build:
 * java BuildData.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class BuildData {
    // The extra glyphs follow '!'..'~' in the fonts, in the order drawTextSegment looks them up.
    static final String EXTRA_GLYPHS = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642";
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    // Blank placeholder art: every sprite frame is a plain box of this colour.
    static final int PLACEHOLDER = 0xFF808080;
    static final int ANIMS = 256;

    static File source;
    static File output;

    public static void main(String[] args) throws Exception {
        source = new File(args[0]);
        output = new File(args[1]);
        output.mkdirs();
        pack("config", config());
        pack("fonts", fonts());
        // No event scripts and no page records yet: two little-endian zero counts.
        pack("scripts", new byte[4]);
        pack("sprites", sprites());
        png("logo.png", 120, 60);
        png("splash.png", 320, 240);
    }

    /** The container of openCompressedResource: big-endian length, then an LZMA-alone stream. */
    static void pack(String name, byte[] data) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), data.length);
        lzma.write(data);
        lzma.close();
        DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(output, name)));
        file.writeInt(packed.size());
        packed.writeTo(file);
        file.close();
    }

    static void png(String name, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(output, name));
    }

    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8)) {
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
        // Default sprite per entity kind (-1 = none); the hero, kind 1, uses sprite 0.
        byte[] kindSprites = new byte[255];
        java.util.Arrays.fill(kindSprites, (byte) -1);
        kindSprites[1] = 0;
        out.writeByte(kindSprites.length);
        out.write(kindSprites);
        // Frame-set tables of sprites 0 and 28: 26 and 4 rows of one frame each.
        int[] frameSetRows = {26, 4};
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
        // The three tables of the entity code, empty.
        for (int i = 0; i < 3; i++) {
            out.writeShort(0);
            out.writeShort(0);
        }
        // Five equipment tables with one empty row of 18 columns.
        for (int i = 0; i < 5; i++) {
            out.writeShort(1);
            out.writeShort(18);
            out.write(new byte[2 * 18]);
        }
        // One stage table of one row, five columns.
        out.writeByte(1);
        out.writeShort(1);
        out.writeShort(5);
        out.write(new byte[2 * 5]);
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
        TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
        for (String line : lines("strings.txt")) {
            int tab = line.indexOf('\t');
            texts.put(Integer.valueOf(line.substring(0, tab).trim()), line.substring(tab + 1));
        }
        int count = Math.max(444, texts.lastKey().intValue() - 1000 + 1);
        writeShortLE(out, count);
        for (int id = 1000; id < 1000 + count; id++) {
            String text = texts.get(Integer.valueOf(id));
            out.writeUTF(text == null ? "" : text);
        }
    }

    /**
     * layouts.txt: "group N" lines, each followed by its records, one a line, type first. The
     * group starts go to attackData and the records, as [word count][type][arguments], after the
     * group's record count, to commandData.
     */
    static void layouts(DataOutputStream out) throws IOException {
        TreeMap<Integer, List<short[]>> groups = new TreeMap<Integer, List<short[]>>();
        List<short[]> current = null;
        for (String line : lines("layouts.txt")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("group")) {
                current = new ArrayList<short[]>();
                groups.put(Integer.valueOf(words[1]), current);
            } else {
                short[] record = new short[words.length];
                for (int i = 0; i < words.length; i++) {
                    record[i] = Short.parseShort(words[i]);
                }
                current.add(record);
            }
        }
        int groupCount = Math.max(69, groups.lastKey().intValue() + 1);
        List<Short> commands = new ArrayList<Short>();
        short[] starts = new short[groupCount];
        for (int group = 0; group < groupCount; group++) {
            starts[group] = (short) commands.size();
            List<short[]> records = groups.get(Integer.valueOf(group));
            commands.add(Short.valueOf((short) (records == null ? 0 : records.size())));
            if (records != null) {
                for (short[] record : records) {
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
        Font font = face.deriveFont(height * 0.8f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(glyphs.length());
        for (int i = 0; i < glyphs.length(); i++) {
            String glyph = glyphs.substring(i, i + 1);
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            int width = probe.createGraphics().getFontMetrics(font).stringWidth(glyph) + 1;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(glyph, 0, Math.round(height * 0.78f));
            out.writeByte(width);
            out.writeByte(height);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(1);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    out.writeByte(image.getRGB(x, y) >>> 24);
                }
            }
        }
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
                out.writeByte(value);
            }
            out.writeByte(0);
            out.writeInt(PLACEHOLDER);
        }
        out.writeShort(ANIMS);
        for (int anim = 0; anim < ANIMS; anim++) {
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
        for (int id = 0; id < 58; id++) {
            if (id != 16) {
                byte[] blob = placeholder(new int[][] {{16, 24, -8, -24}}, -1);
                out.writeByte(id);
                out.writeInt(blob.length);
                out.write(blob);
            }
        }
        out.writeByte(-1);
        return bytes.toByteArray();
    }
}
