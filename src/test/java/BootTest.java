import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet as the README does, in MicroEmulator's headless host, and watches its loop. */
public class BootTest {
    static MIDlet midlet;
    static Class game;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "320", "240", "GloftMAM2"});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
    }

    static Object get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void waitFor(String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!value.equals(get(name)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void theCanvasIsCurrentAndRunsFrames() throws Exception {
        assertEquals("GloftMAM2", midlet.getClass().getName());
        assertSame(get("instance"), Display.getDisplay(midlet).getCurrent());
        assertSame(midlet, get("midlet"));
        int frames = ((Integer) get("gcCounter")).intValue();
        Thread.sleep(500);
        assertTrue(((Integer) get("gcCounter")).intValue() > frames);
        // The loop starts on the boot screen 17 and leaves it once the start-up data is read.
        waitFor("selectedMenu", Integer.valueOf(5), 5000);
        assertEquals(Integer.valueOf(5), get("selectedMenu"));
    }
}
