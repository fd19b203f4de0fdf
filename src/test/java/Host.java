import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the README starts it, once per test JVM, in MicroEmulator's headless host. The
 * game's statics are reached through the running MIDlet's class loader, and keys go to the
 * canvas the way the host sends them.
 */
public class Host {
    /**
     * Device key codes as the host sends them to the canvas. Digit and '#' keys are passed as
     * their characters, e.g. key('3').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;
    static Class game;

    /**
     * Every test class calls this. The null check launches the game only once per JVM, and
     * synchronized keeps two callers from both launching it.
     */
    static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "320", "240", "GloftMAM2", "--propertiesjad", "GloftMAM2.jad"});
            midlet = MIDletBridge.getCurrentMIDlet();
            // Loaded through the MIDlet's class loader, so the statics read and written below are
            // those of the running game.
            game = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
            // Display.setCurrent only queues the switch on MicroEmulator's event thread.
            long end = System.currentTimeMillis() + 5000;
            // Gives up quietly after 5 s; the later waits and asserts then fail on their own.
            while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /**
     * Reads a static field of GameCanvas by name, private ones included.
     */
    static Object get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int getInt(String name) throws Exception {
        // The field must hold an int; any other type ends in a ClassCastException.
        return ((Integer) get(name)).intValue();
    }

    /**
     * A text of /config by id from 1000, as getString gives it. It is read from the array: a
     * repeated Method.invoke defines an accessor class in the MIDlet's class loader, which fails.
     */
    static String string(int id) throws Exception {
        return ((String[]) get("globalStrings"))[id - 1000];
    }

    /** Waits until the int field holds the value, at most the given time; returns the last value. */
    static int waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms. The last value is returned so callers can assert on it and see the
        // actual value when the wait timed out.
        while (getInt(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return getInt(name);
    }

    /** From the start to the title menu: sound on, the title level's cut-scene, a key. */
    static void toTitle() throws Exception {
        start();
        waitFor("screenId", 7, 15000);
        key(FIRE);
        waitFor("screenId", 8, 20000);
        key(FIRE);
        waitFor("screenId", 0, 2000);
    }

    /** A field of one of the game's objects, e.g. of the player. */
    static int field(Object object, String name) throws Exception {
        return declared(object, name).getInt(object);
    }

    /** Sets a field of one of the game's objects. */
    static void field(Object object, String name, int value) throws Exception {
        declared(object, name).setInt(object, value);
    }

    /** The field of that name in the object's class or the nearest superclass that has it. */
    static Field declared(Object object, String name) {
        // Climbs the superclass chain. A name no class declares runs past Object, where the null
        // type makes getDeclaredField throw a NullPointerException.
        for (Class type = object.getClass();; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Turns the pages of a message box with the fire key until it closes (mode 0). */
    static void closeBox() throws Exception {
        // At most 8 pages; the assert below catches a box that is still open.
        for (int i = 0; i < 8 && getInt("gameMode") != 0; i++) {
            key(FIRE);
        }
        assertEquals(0, waitFor("gameMode", 0, 2000));
        // The box's close drops the action keys for the next four frames.
        Thread.sleep(400);
    }

    /** One press and release, held for a few frames as a person would. */
    static void key(int code) throws Exception {
        // Held 200 ms and then left up 200 ms, so each key spans several frames before the next
        // one starts.
        press(code);
        Thread.sleep(200);
        release(code);
        Thread.sleep(200);
    }

    static void set(String name, Object value) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        // A primitive field takes its boxed value, e.g. an Integer for modeTimer.
        field.set(null, value);
    }

    /** From the title: a new game (overwriting the save when there is one), named with OK. */
    static void newGame() throws Exception {
        // The cursor must be on New game (1098) before confirming.
        assertEquals(1098, ((int[]) get("titleMenuItems"))[getInt("menuTop")]);
        key(FIRE);
        // Screen 24, the overwrite prompt, comes up only when a save exists.
        if (getInt("screenId") == 24) {
            // "Start a new game? The saved game will be lost." opens on No; up moves to Yes.
            key(UP);
            key(FIRE);
        }
        assertEquals(19, waitFor("screenId", 19, 2000));
        // The cursor starts on the OK cell.
        key(LEFT_SOFT);
    }

    /** In play: pause, quit (1001), yes: back to the title menu, on New game. */
    static void quitToTitle() throws Exception {
        key(RIGHT_SOFT);
        assertEquals(3, waitFor("screenId", 3, 2000));
        key(DOWN);
        // The pause menu's cursor is menuHeight, not menuTop.
        assertEquals(1001, ((int[]) get("menuItems"))[getInt("menuHeight")]);
        key(FIRE);
        // UP then FIRE answers Yes to the quit prompt.
        key(UP);
        key(FIRE);
        assertEquals(0, waitFor("screenId", 0, 3000));
        // Back on the title the cursor may sit elsewhere; at most 8 steps up to New game.
        for (int i = 0; i < 8 && ((int[]) get("titleMenuItems"))[getInt("menuTop")] != 1098; i++) {
            key(UP);
        }
    }

    /** The cheat on the title, then a new game: its name's OK opens the level select. */
    static void levelSelect() throws Exception {
        // cheatEnabled stays set in the running game, so later test classes skip the code.
        if (!((Boolean) get("cheatEnabled")).booleanValue()) {
            key('0');
            key('6');
            key('3');
            key('0');
            assertTrue(((Boolean) get("cheatEnabled")).booleanValue());
            // 6 is also "next" on the title menu.
            key(UP);
        }
        newGame();
        assertEquals(0, waitFor("screenId", 0, 2000));
        // With the cheat on, the name's OK leaves screen 0 showing sub-screen 2, the level select,
        // instead of starting a level.
        assertEquals(2, getInt("subScreen"));
        assertEquals(0, getInt("menuTop"));
    }

    /** On the level select: moves to the row and starts its level. */
    static void startFromLevelSelect(int row) throws Exception {
        while (getInt("menuTop") != row) {
            // Rows past the middle go UP from row 0, which relies on the list wrapping to its last
            // row. Otherwise this loop never ends.
            key(row > ((byte[]) get("stageMap")).length / 2 ? UP : DOWN);
        }
        key(FIRE);
        assertEquals(1, waitFor("screenId", 1, 2000));
        assertEquals(row, getInt("stageIndex"));
        assertEquals(((byte[]) get("stageMap"))[row], getInt("currentLevel"));
        // Screen 1 comes first, then play (2). Loading may take up to 15 s.
        assertEquals(2, waitFor("screenId", 2, 15000));
        assertNotNull(get("player"));
    }

    /** Holds the key while the hero's coordinate (x or y) is on the near side of the target. */
    static void walk(int key, boolean alongX, int to) throws Exception {
        press(key);
        long end = System.currentTimeMillis() + 30000;
        // Also stops when play ends or after 30 s. The key is always released.
        while (System.currentTimeMillis() < end && getInt("screenId") == 2) {
            Object player = get("player");
            // Positions keep 8 fraction bits: 0x4180 >> 8 = 65 px.
            int at = field(player, alongX ? "posX" : "posY") >> 8;
            // RIGHT and DOWN raise the coordinate. Polling every 10 ms can overshoot the target by
            // a few pixels.
            if (key == RIGHT || key == DOWN ? at >= to : at <= to) {
                break;
            }
            Thread.sleep(10);
        }
        release(key);
    }

    /** Word w of record r of layout group g, as getLayoutValue reads it. */
    static int layout(int g, int r, int w) throws Exception {
        short[] words = (short[]) get("layoutCommands");
        // Each record's length sits in the word just before its first word. layoutStarts[g] + 2 is
        // record 0's word 0.
        int index = ((short[]) get("layoutStarts"))[g] + 2;
        for (int i = 0; i < r; i++) {
            // Skips the record and the next one's length word. Start 10, words[11] = 3: record 0
            // at 12, record 1 at 12 + 3 + 1 = 16.
            index += words[index - 1] + 1;
        }
        return words[index + w];
    }
}
