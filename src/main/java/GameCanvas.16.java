import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static int stage;
    public static Sprite[] fonts;
    public static Sprite[] sprites;
    public static byte[][][] animationTable;
    public static Sprite[] layers;
    public static byte[][] backLayer;
    public static Sprite[] effectSlots;
    public static byte[] activeTiles;
    public static int keyState;
    public static boolean soundOn;
    public static int pendingKey;
    public static Character bossSprite;
    public static Random random;
    public static String[] labels;
    public static String[] extraLabels;
    public static int[] cooldowns;
    public static DirectGraphics directGraphics;
    public static char[] nameChars;
    public static boolean cheatEnabled;
    public static long startTime;
    public static int counter;
    public static boolean[] loadedFlags;
    public static int frameTick;
    public static int frameCount;
    public static int gcCounter;
    public static GameCanvas instance;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean autoPlay;
    public static int[] damageTable;
    public static Entity[] entities;
    public static int cacheWindow;
    public static int entityCount;
    public static short[] decodedShortsB;
    public static byte[] scriptFlags;

    private static long[] lastPressTime = new long[22];
    private static long[] pressInterval;
    private static int pendingRelease;
    private static int delayedRelease;
    private static int heldKeys = 0, previousKeys = 0, pressedKeys = 0, releasedKeys = 0;

    private static int ignoreFrames;
    private static int ignoreMask;
    private static boolean soundOn2;
    private static byte[][] ringBuffer;
    private static Player musicPlayer;
    private static int currentSound;

    public static final int[] fontSizes = {12, 24};
    public static int activeIndex;
    public static char[] charBuffer;
    public static int[] lineBounds;
    public static int lineCount;
    public static String busyText;
    public static int currentColor;
    public static int savedColor;

    // Binary search over the entities, which are sorted by id.
    public static Entity findEntry(final int id) {
        if (id <= 0) {
            return null;
        }
        // The search only succeeds if the entry lies between index id - cacheWindow - 1 and index
        // id, capped at the last entity.
        int min = Math.min(GameCanvas.entityCount - 1, id);
        int max = Math.max(0, id - GameCanvas.cacheWindow - 1);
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
            // Only a script whose decodedShortsB value is negative is activated here.
            if ((scriptIndex = findScriptIndex(id)) >= 0 && GameCanvas.decodedShortsB[scriptIndex] < 0) {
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
            if ((scriptIndex = findScriptIndex(id)) >= 0) {
                GameCanvas.scriptFlags[scriptIndex] &= ~2;
            }
        }
        return null;
    }

    // Advances the key state by one frame; releases of keys pressed in the same frame are delayed.
    private static void updateKeys() {
        // Releases deferred last frame are applied before the edges are computed. A key pressed
        // and released between two updates therefore shows as pressed for one frame and as
        // released on the next.
        heldKeys &= ~delayedRelease;
        delayedRelease = pendingRelease;
        pendingRelease = 0;
        pressedKeys = (~previousKeys & heldKeys);
        releasedKeys = (previousKeys & ~heldKeys);
        previousKeys = heldKeys;
        GameCanvas.ignoreFrames--;
    }

    public final void keyPressed(final int keyCode) {
        final int mask = keyToMask(keyCode);
        // During the ignore window, keys in ignoreMask are dropped. ignoreFrames counts down once
        // per updateKeys and is not clamped at zero.
        if ((!(GameCanvas.ignoreFrames > 0) || (GameCanvas.ignoreMask & mask) == 0x0)) {
            heldKeys |= mask;
            // A new press cancels a release that is still waiting to be applied.
            delayedRelease &= ~mask;
            final int bitIndex = bitIndex(mask);
            // Unknown keys give mask 0, and bitIndex(0) is 0, so they record their interval in
            // slot 0 together with mask 1.
            pressInterval[bitIndex] = GameCanvas.frameTick - lastPressTime[bitIndex];
            lastPressTime[bitIndex] = GameCanvas.frameTick;
        }
    }

    public final void keyRepeated(final int keyCode) {
    }

    public final void keyReleased(final int keyCode) {
        final int mask = keyToMask(keyCode);
        if ((!(GameCanvas.ignoreFrames > 0) || (GameCanvas.ignoreMask & mask) == 0x0)) {
            // A key that updateKeys has not yet seen is released late through pendingRelease;
            // otherwise its press would never be reported.
            if ((mask & previousKeys) == 0x0) {
                pendingRelease |= mask;
            }
            else {
                heldKeys &= ~mask;
            }
        }
    }

    public static void setIgnore(final int ignoreMask, final int ignoreFrames) {
        GameCanvas.ignoreMask = ignoreMask;
        GameCanvas.ignoreFrames = ignoreFrames;
        // Clearing the bits keeps a key that was already down when the window started from later
        // reading as pressed or released.
        clearKeyBits(GameCanvas.ignoreMask);
    }

    public static boolean isHeld(final int mask) {
        return (heldKeys & mask) != 0x0;
    }

    public static boolean isPressed(final int mask) {
        return (pressedKeys & mask) != 0x0;
    }

    public static boolean isActive(final int mask) {
        return ((heldKeys | pressedKeys) & mask) != 0x0;
    }

    public static boolean isReleased(final int mask) {
        return (releasedKeys & mask) != 0x0;
    }

    private static int firstPressedBit() {
        // Only bits 0 to 9, the digit keys, are considered. With several digits down the highest
        // one wins, and no digit also gives 0.
        return bitIndex(pressedKeys & 0x3FF);
    }

    public static boolean anyPressed() {
        return pressedKeys != 0x0;
    }

    private static void clearKeys() {
        previousKeys = (pressedKeys = (heldKeys = (releasedKeys = 0)));
        delayedRelease = 0;
        pendingRelease = 0;
    }

    private static void clearKeyBits(final int mask) {
        final int keep = ~mask;
        heldKeys &= keep;
        previousKeys &= keep;
        pressedKeys &= keep;
        releasedKeys &= keep;
        delayedRelease &= keep;
        pendingRelease &= keep;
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
            GameCanvas.ringBuffer = new byte[dataInputStream.readUnsignedByte()][];
            for (int i = 0; i < GameCanvas.ringBuffer.length; ++i) {
                final int size;
                if ((size = dataInputStream.readInt()) > 0) {
                    final byte[] data = new byte[size];
                    dataInputStream.read(data);
                    GameCanvas.ringBuffer[i] = data;
                }
            }
            dataInputStream.close();
            GameCanvas.currentSound = -1;
        }
        catch (Exception ex) {}
    }

    private static void unloadSounds() {
        GameCanvas.ringBuffer = null;
        GameCanvas.musicPlayer = null;
    }

    public static void playSound(final int currentSound) {
        if (GameCanvas.soundOn2 && currentSound >= 0 && (!GameCanvas.autoPlay || currentSound == 18)) {
            // Only these ids are played, and with autoPlay only 18 is.
            if (currentSound == 18 || currentSound == 17 || currentSound == 19 || currentSound == 20 || currentSound == 14 || currentSound == 2 || currentSound == 15 || currentSound == 21) {
                try {
                    if (GameCanvas.ringBuffer[currentSound] == null) {
                        return;
                    }
                    // 400 is Player.STARTED. While one sound plays, a request for an equal or
                    // lower id is dropped, and a higher id stops the current one.
                    if (GameCanvas.currentSound >= 0 && GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.getState() == 400) {
                        if (GameCanvas.currentSound >= currentSound) {
                            return;
                        }
                        stopSound();
                    }
                    // Replaying the same id reuses the existing player instead of building a new
                    // one.
                    if (GameCanvas.currentSound != currentSound || GameCanvas.musicPlayer == null) {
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
                        final InputStream byteArrayInputStream = new ByteArrayInputStream(GameCanvas.ringBuffer[currentSound]);
                        if (currentSound == 10 || currentSound == 0) {
                            GameCanvas.musicPlayer = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                        }
                        else {
                            GameCanvas.musicPlayer = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                            // The listener is added only for these two track and counter pairs,
                            // which playerUpdate restarts at end of media.
                            if ((currentSound == 21 && GameCanvas.counter == 4) || (currentSound == 20 && GameCanvas.counter == 31)) {
                                GameCanvas.musicPlayer.addPlayerListener(GameCanvas.instance);
                            }
                        }
                        byteArrayInputStream.close();
                    }
                    GameCanvas.musicPlayer.start();
                    GameCanvas.currentSound = currentSound;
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
            if (event == "endOfMedia" && GameCanvas.soundOn2) {
                if (GameCanvas.counter == 4) {
                    player.start();
                }
                else if (GameCanvas.counter == 31 && GameCanvas.currentSound == 20) {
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

    // '`' starts a new line, "\Cd" sets color d ("\CR" restores the previous one), "\Nd" prints a digit from damageTable.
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
                    y -= GameCanvas.fontSizes[font];
                }
                final int lineStartX = x;
                GameCanvas.fonts[font].color = color;
                GameCanvas.currentColor = color;
                for (int i = start; i < end; ++i) {
                    char charAt;
                    if ((charAt = text.charAt(i)) == '`') {
                        x = lineStartX;
                        y += GameCanvas.fontSizes[font] + 2;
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
                                    newColor = GameCanvas.savedColor;
                                }
                                else {
                                    // Colour digits '0' to '9' give colours 0 to 9.
                                    newColor = argument - 48;
                                }
                                // The current colour is saved on every change, so "\CR" swaps back
                                // and a second "\CR" swaps forward again.
                                GameCanvas.savedColor = GameCanvas.currentColor;
                                GameCanvas.fonts[font].color = (GameCanvas.currentColor = newColor);
                                continue;
                            }
                            if (code == 'N' || code == 'n') {
                                charAt = (char)(GameCanvas.damageTable[argument - 48] + 48);
                            }
                        }
                        if (charAt == ' ' || charAt == '_') {
                            // '_' draws as a gap the width of a space.
                            x += charWidth(charAt, font);
                        }
                        else if (charAt >= '!' && charAt < '\u007f') {
                            GameCanvas.fonts[font].drawFrame(graphics, charAt - '!', x, y, 0);
                            x += charWidth(charAt, font);
                        }
                        else {
                            final int index;
                            if ((index = "¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜßüАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ←↑→↓♀♂".indexOf(charAt)) >= 0) {
                                // Characters 33 to 126 use frames 0 to 93; the extra characters
                                // follow from frame 94 in the order of this string.
                                GameCanvas.fonts[font].drawFrame(graphics, index + 126 - 33 + 1, x, y, 0);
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
            // charBuffer holds 16 digits, enough for any int.
            GameCanvas.charBuffer[length++] = (char)(48 + remaining % 10);
        } while ((remaining /= 10) > 0);
        int width = 0;
        try {
            if ((anchor & 0x9) != 0x0) {
                if (value < 0) {
                    width = 0 + charWidth(45, font);
                }
                for (int i = 0; i < length; ++i) {
                    width += charWidth(GameCanvas.charBuffer[i], font);
                }
                if ((anchor & 0x1) != 0x0) {
                    x -= (width + 1 >> 1);
                }
                else {
                    x -= width;
                }
            }
            if ((anchor & 0x20) != 0x0) {
                y -= GameCanvas.fontSizes[font];
            }
            final Sprite sprite;
            (sprite = GameCanvas.fonts[font]).color = color;
            if (value < 0) {
                // Frame 12 is the '-' glyph (45 - 33).
                sprite.drawFrame(graphics, 12, x, y, 0);
                x += charWidth(45, font);
            }
            for (int k = length - 1; k >= 0; --k) {
                sprite.drawFrame(graphics, GameCanvas.charBuffer[k] - '!', x, y, 0);
                x += charWidth(GameCanvas.charBuffer[k], font);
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
                // An escape and its two characters add no width.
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
                // activeIndex is added to each glyph width as spacing. It starts at -1, so glyphs
                // sit one pixel tighter than their frames.
                return GameCanvas.fonts[font].frameWidth(ch - 33) + GameCanvas.activeIndex;
            }
            final int index;
            if ((index = "¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜßüАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ←↑→↓♀♂".indexOf(ch)) >= 0) {
                return GameCanvas.fonts[font].frameWidth(index + 126 - 33 + 1) + GameCanvas.activeIndex;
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

    // Breaks the text into lines no wider than maxWidth; lineBounds receives start/end index pairs.
    private static void wrapText(final String busyText, final int maxWidth, final int font) {
        // The cache compares references, so only the same String object skips rewrapping; an equal
        // but distinct string is wrapped again.
        if (GameCanvas.busyText == busyText || busyText == null) {
            return;
        }
        GameCanvas.busyText = busyText;
        final String upperCase = busyText.toUpperCase();
        final String[] paragraphs = splitString(upperCase, 96);
        int consumed = 0;
        int boundIndex = 0;
        for (int p = 0; p < paragraphs.length; ++p) {
            if (paragraphs[p].length() == 0) {
                // An empty paragraph (two '`' in a row) is stored as the pair (-2,-2), which draws
                // nothing but still takes a line.
                GameCanvas.lineBounds[boundIndex] = -2;
                GameCanvas.lineBounds[boundIndex + 1] = -2;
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
                            GameCanvas.lineBounds[boundIndex] = consumed + p + lineStart;
                            // Bounds are offsets into the full text. consumed counts the
                            // characters of earlier paragraphs, p adds one for each '`' that the
                            // split removed, and the end index is exclusive. For "AB CD" broken
                            // after AB, the pairs are (0,2) and (3,5).
                            GameCanvas.lineBounds[boundIndex + 1] = consumed + p + chars + w;
                            lineStart = chars + w + 1;
                            boundIndex += 2;
                        }
                    }
                    else {
                        if (paragraphs[p].length() > 1 && paragraphs[p].charAt(paragraphs[p].length() - 1) == ' ') {
                            chars++;
                        }
                        GameCanvas.lineBounds[boundIndex] = consumed + p + lineStart;
                        GameCanvas.lineBounds[boundIndex + 1] = consumed + p + chars + w;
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
            // Ids from 1000 up index extraLabels; negative or out-of-range ids give null.
            final int index = i - 1000;
            if (index < GameCanvas.extraLabels.length) {
                return GameCanvas.extraLabels[index];
            }
        }
        else if (i >= 0 && i < GameCanvas.labels.length) {
            return GameCanvas.labels[i];
        }
        return null;
    }

    public static void setString(final int index, final String text) {
        if (index >= 1000) {
            // No bounds check is made here, so an out-of-range index throws.
            GameCanvas.extraLabels[index - 1000] = text;
        }
        else {
            GameCanvas.labels[index] = text;
        }
    }

    private static int runScriptStep(final int owner, final int slot, final int textId) {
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
            // VCENTER (2) lifts the text by half its height and BOTTOM by all of it; lineCount is
            // halved to count lines.
            y -= (GameCanvas.fontSizes[font] + 0) * GameCanvas.lineCount / 2 / 2;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= (GameCanvas.fontSizes[font] + 0) * GameCanvas.lineCount / 2;
        }
        // The shift applies after the subtraction, so this is the start index of the last visible
        // line: firstLine 2 and lines 3 give index 8.
        final int last = Math.min(firstLine + lines - 1 << 1, GameCanvas.lineCount - 1);
        int charLimit = GameCanvas.lineBounds[GameCanvas.lineCount - 1];
        GameCanvas.currentColor = color;
        for (int i = firstLine << 1; i <= last; i += 2) {
            // Each line uses its length plus one separator from charLimit, which starts at the
            // last line's end index. Once the remainder no longer covers a whole line, only the
            // first charLimit characters of that line are drawn and drawing stops.
            if (GameCanvas.lineBounds[i + 1] - GameCanvas.lineBounds[i] + 1 >= charLimit) {
                drawTextSegment(graphics, text, x, y, anchor, font, GameCanvas.currentColor, GameCanvas.lineBounds[i], GameCanvas.lineBounds[i] + charLimit);
                return false;
            }
            final int endX = drawTextSegment(graphics, text, x, y, anchor, font, GameCanvas.currentColor, GameCanvas.lineBounds[i], GameCanvas.lineBounds[i + 1]);
            charLimit -= GameCanvas.lineBounds[i + 1] - GameCanvas.lineBounds[i] + 1;
            if (endX != -1) {
                y += GameCanvas.fontSizes[font] + 0;
            }
        }
        return true;
    }

    static {
        GameCanvas.fonts = new Sprite[2];
        GameCanvas.sprites = new Sprite[60];
        GameCanvas.layers = new Sprite[3];
        GameCanvas.effectSlots = new Sprite[3];
        GameCanvas.random = new Random();
        GameCanvas.cooldowns = new int[16];
        GameCanvas.loadedFlags = new boolean[10];
        GameCanvas.damageTable = new int[4];
        pressInterval = new long[22];
        GameCanvas.soundOn2 = true;
        GameCanvas.currentSound = -1;
        GameCanvas.activeIndex = -1;
        GameCanvas.charBuffer = new char[16];
        // This allows up to 200 wrapped lines at two ints each.
        GameCanvas.lineBounds = new int[400];
        // Before any colour escape, "\CR" restores colour 2.
        GameCanvas.savedColor = 2;
    }
}
