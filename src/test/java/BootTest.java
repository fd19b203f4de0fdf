import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: the MIDlet, its frame loop, the logo, the sound question and the loading screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void a_theCanvasIsCurrentAndRunsFrames() throws Exception {
        assertEquals("GloftMAM2", Host.midlet.getClass().getName());
        assertSame(Host.get("instance"), Display.getDisplay(Host.midlet).getCurrent());
        assertSame(Host.midlet, Host.get("midlet"));
        int frames = Host.getInt("gcCounter");
        Thread.sleep(500);
        assertTrue(Host.getInt("gcCounter") > frames);
        // The loop starts on the boot screen 17 and leaves it for the logo once the data is read.
        assertEquals(5, Host.waitFor("selectedMenu", 5, 5000));
    }

    @Test
    public void b_theSoundAnswerIsKeptAndTheTitleLevelLoads() throws Exception {
        assertEquals(7, Host.waitFor("selectedMenu", 7, 5000));
        // Down moves to "No"; the confirm key answers and opens the loading screen.
        Host.key(-2);
        assertEquals(1, Host.getInt("menuCount"));
        Host.key(-5);
        assertEquals(4, Host.getInt("selectedMenu"));
        assertEquals(1009, ((int[]) Host.get("pauseMenuItems"))[3]);
    }
}
