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
    static MIDlet midlet;
    static Class game;

    static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "320", "240", "GloftMAM2", "--propertiesjad", "GloftMAM2.jad"});
            midlet = MIDletBridge.getCurrentMIDlet();
            game = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
            // Display.setCurrent only queues the switch on MicroEmulator's event thread.
            long end = System.currentTimeMillis() + 5000;
            while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    static Object get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    /**
     * A text of /config by id from 1000, as getString gives it. It is read from the array: a
     * repeated Method.invoke defines an accessor class in the MIDlet's class loader, which fails.
     */
    static String string(int id) throws Exception {
        return ((String[]) get("itemDescriptions"))[id - 1000];
    }

    /** Waits until the int field holds the value, at most the given time; returns the last value. */
    static int waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return getInt(name);
    }

    /** From the start to the title menu: sound on, the title level's cut-scene, a key. */
    static void toTitle() throws Exception {
        start();
        waitFor("selectedMenu", 7, 15000);
        key(-5);
        waitFor("selectedMenu", 8, 20000);
        key(-5);
        waitFor("selectedMenu", 0, 2000);
    }

    /** A field of one of the game's objects, e.g. of the player. */
    static int field(Object object, String name) throws Exception {
        Class type = object.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.getInt(object);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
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
        for (int i = 0; i < 8 && getInt("swayX") != 0; i++) {
            key(-5);
        }
        org.junit.Assert.assertEquals(0, waitFor("swayX", 0, 2000));
    }

    /** One press and release, held for a few frames as a person would. */
    static void key(int code) throws Exception {
        press(code);
        Thread.sleep(200);
        release(code);
        Thread.sleep(200);
    }
}
