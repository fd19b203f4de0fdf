import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs, one after the other in the one running game, with keys as the host sends them:
 * the start, the title, a new game, level 1, pause, quit, continue, game over and reload.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes as the host sends them; soft keys are -6 and -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * The hero object is fetched afresh each time, since reloading can replace it.
     */
    static Object player() throws Exception {
        return Host.get("player");
    }

    /**
     * posX is 8.8 fixed point; shifting right by 8 gives whole pixels.
     */
    static int x() throws Exception {
        return Host.field(player(), "posX") >> 8;
    }

    static int y() throws Exception {
        return Host.field(player(), "posY") >> 8;
    }

    static Object entity(int id) throws Exception {
        Object[] entities = (Object[]) Host.get("entities");
        for (int i = 0; i < Host.getInt("entityCount"); i++) {
            if (Host.field(entities[i], "id") == id) {
                return entities[i];
            }
        }
        return null;
    }

    /** Walks with the arrow keys, across then along, until within tolerance of (x, y). */
    static void walkTo(int toX, int toY, int tolerance, boolean alongFirst) throws Exception {
        walkTo(toX, toY, tolerance, alongFirst, 20000);
    }

    /**
     * One arrow key is held at a time. It is released before the next is pressed, and released
     * again on return or timeout, so no key stays down between steps.
     */
    static void walkTo(int toX, int toY, int tolerance, boolean alongFirst, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        while (System.currentTimeMillis() < end) {
            int dx = toX - x(), dy = toY - y();
            boolean across = Math.abs(dx) > tolerance, along = Math.abs(dy) > tolerance;
            int key = 0;
            // Vertical first when alongFirst is set, or when the horizontal axis is already in
            // tolerance.
            if (along && (alongFirst || !across)) {
                key = dy > 0 ? DOWN : UP;
            } else if (across) {
                key = dx > 0 ? RIGHT : LEFT;
            }
            if (key != held) {
                if (held != 0) {
                    Host.release(held);
                }
                if (key == 0) {
                    return;
                }
                Host.press(key);
                held = key;
            }
            // Polls every 20 ms so the key changes close to the target.
            Thread.sleep(20);
        }
        Host.release(held);
    }

    @Test
    public void a_theCanvasIsCurrentAndRunsFrames() throws Exception {
        assertEquals("GloftMAM2", Host.midlet.getClass().getName());
        assertSame(Host.get("instance"), Display.getDisplay(Host.midlet).getCurrent());
        assertSame(Host.midlet, Host.get("midlet"));
        int frames = Host.getInt("loopCount");
        // loopCount must grow while the thread sleeps, which proves the game loop runs.
        Thread.sleep(500);
        assertTrue(Host.getInt("loopCount") > frames);
        // The loop starts on the boot screen 17 and leaves it for the logo once the data is read.
        assertEquals(5, Host.waitFor("screenId", 5, 5000));
    }

    @Test
    public void b_theSoundAnswerIsKeptAndTheTitleLevelLoads() throws Exception {
        assertEquals(7, Host.waitFor("screenId", 7, 5000));
        // Down moves to "No"; the confirm key answers and opens the loading screen.
        Host.key(DOWN);
        // menuCount holds the cursor's row: 1 is "No".
        assertEquals(1, Host.getInt("menuCount"));
        Host.key(FIRE);
        assertEquals(4, Host.getInt("screenId"));
        assertEquals(1009, ((int[]) Host.get("titleMenuItems"))[3]);
    }

    @Test
    public void c_theTitleLevelsCutSceneLeadsToTheTitleMenu() throws Exception {
        // Level 31 is the title level whose cut scene plays behind the menu.
        assertEquals(31, Host.getInt("currentLevel"));
        assertEquals(8, Host.waitFor("screenId", 8, 15000));
        Host.key(FIRE);
        assertEquals(0, Host.waitFor("screenId", 0, 2000));
        // The title menu shows one item of its list at a time.
        assertEquals(1098, ((int[]) Host.get("titleMenuItems"))[Host.getInt("menuTop")]);
    }

    @Test
    public void d_aNewGameNamesTheHeroAndStartsLevel1() throws Exception {
        Host.key(FIRE);
        assertEquals(19, Host.waitFor("screenId", 19, 2000));
        // The cursor starts on the OK cell; down wraps to the first row's last letter, J.
        Host.key(DOWN);
        Host.key(FIRE);
        // The name is padded with spaces to eight characters.
        assertEquals("JOUIS   ", Host.get("playerName"));
        // The left soft key first jumps to the OK cell, then confirms.
        Host.key(LEFT_SOFT);
        Host.key(LEFT_SOFT);
        assertEquals(1, Host.getInt("currentLevel"));
        assertEquals(2, Host.waitFor("screenId", 2, 15000));
        assertEquals("JOUIS   ", new String((char[]) Host.get("nameChars")));
    }

    @Test
    public void e_level1IsPlayed() throws Exception {
        int[] flags = (int[]) Host.get("flags");
        Thread.sleep(1000);
        // flags[201] is 100 on level 1, and both maxima flags[206] and flags[207] are above 0.
        assertEquals(100, flags[201]);
        assertTrue(flags[206] > 0 && flags[207] > 0);
        // The level's gradient band varies in alpha only.
        int[] band = new int[26 * 26];
        ((Image[]) Host.get("gradientImages"))[4].getRGB(band, 0, 26, 0, 0, 26, 26);
        for (int pixel : band) {
            assertTrue(pixel >>> 24 == 0 || (pixel & 0xFFFFFF) == 0xDBDAB2);
        }
        // A key pressed, released and pressed again between two frames is held.
        int startX = x();
        Host.press(RIGHT);
        Host.release(RIGHT);
        Host.press(RIGHT);
        Thread.sleep(600);
        Host.release(RIGHT);
        assertTrue(x() > startX + 8);
        // The wall at x 160..180 stops the hero.
        walkTo(300, y(), 2, false);
        // Walking right toward x 300 stops between 100 and 160, short of the wall.
        assertTrue(x() > 100 && x() < 160);
        // Talking to the old man (id 10, at 90, 60) from below opens his question (mode 11).
        walkTo(90, 80, 2, false);
        // The last step is vertical, so the hero ends up facing up toward the man.
        walkTo(90, 78, 1, true);
        byte[] entryBytes = (byte[]) Host.get("eventCounters");
        // Answers No (choice 1) first, then Yes (choice 0), in the same visit.
        for (int choice = 1; choice >= 0; choice--) {
            Host.key(FIRE);
            assertEquals(11, Host.waitFor("gameMode", 11, 2000));
            assertSame(entity(10), Host.get("activeSpeaker"));
            Thread.sleep(500);
            if (choice == 1) {
                Host.key(RIGHT);
            }
            assertEquals(choice, Host.getInt("menuCount"));
            Host.key(FIRE);
            // No: level string 9, and he asks again next time; yes: the explanation (string 2),
            // and his entry's byte remembers it.
            assertEquals(6, Host.waitFor("gameMode", 6, 2000));
            assertEquals(choice == 1 ? 9 : 2, Host.getInt("modeArg"));
            Host.closeBox();
            // His entry byte is 0 after No and 1 after Yes.
            assertEquals(1 - choice, entryBytes[0]);
        }
        // Asked once, he only wishes luck.
        Host.key(FIRE);
        assertEquals(6, Host.waitFor("gameMode", 6, 2000));
        assertEquals(10, Host.getInt("modeArg"));
        Host.closeBox();
        // The potion (id 30, at 250, 100) is picked up: the note opens and the count rises.
        walkTo(130, 250, 2, true);
        walkTo(250, 100, 4, false);
        assertEquals(13, Host.waitFor("gameMode", 13, 2000));
        assertEquals(1, flags[230]);
        Host.closeBox();
        // The creature (id 20) is hit until it dies: experience and money rise.
        Object creature = entity(20);
        // Capped at 30 seconds. Each round re-reads the moving creature's position and gets 1
        // second to come within 14 px before striking.
        long end = System.currentTimeMillis() + 30000;
        while (Host.field(creature, "health") > 0 && System.currentTimeMillis() < end) {
            walkTo(Host.field(creature, "posX") >> 8, Host.field(creature, "posY") >> 8, 14, true, 1000);
            Host.key(FIRE);
        }
        assertEquals(0, Host.field(creature, "health"));
        // The kill gives 10 experience (flags[208]) and 5 money (flags[210]).
        assertEquals(10, flags[208]);
        assertEquals(5, flags[210]);
    }

    @Test
    public void f_pauseAndResume() throws Exception {
        Host.key(RIGHT_SOFT);
        assertEquals(3, Host.getInt("screenId"));
        // menuHeight indexes the pause list's selected item.
        assertEquals(1007, ((int[]) Host.get("menuItems"))[Host.getInt("menuHeight")]);
        Host.key(FIRE);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
        // An interruption hides the canvas; showing it again opens the pause list.
        Display display = Display.getDisplay(Host.midlet);
        Object canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        assertEquals(3, Host.waitFor("screenId", 3, 3000));
        Host.key(FIRE);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
    }

    @Test
    public void g_quitToTheTitleMenu() throws Exception {
        Host.key(RIGHT_SOFT);
        Host.key(DOWN);
        assertEquals(1001, ((int[]) Host.get("menuItems"))[Host.getInt("menuHeight")]);
        Host.key(FIRE);
        // The question opens on "No"; up moves to "Yes".
        Host.key(UP);
        Host.key(FIRE);
        assertEquals(0, Host.waitFor("screenId", 0, 3000));
    }

    @Test
    public void h_continueLoadsTheSaveMadeOnEnteringLevel1() throws Exception {
        // levelRecord[1] being 1 marks the save made on entering level 1.
        assertEquals(1, ((byte[]) Host.get("levelRecord"))[1]);
        assertEquals(1097, ((int[]) Host.get("titleMenuItems"))[Host.getInt("menuTop")]);
        Host.key(FIRE);
        assertEquals(2, Host.waitFor("screenId", 2, 15000));
        // The level is as it was saved: the creature lives again at its start, the money is gone.
        Object creature = entity(20);
        assertEquals(100, Host.field(creature, "health"));
        // Money is back to 0 and the hero is back at (50, 110), as in the save.
        assertEquals(0, ((int[]) Host.get("flags"))[210]);
        assertEquals(50, x());
        assertEquals(110, y());
    }

    @Test
    public void i_theHeroDiesAndTheGameIsOver() throws Exception {
        // Below the wall, then after the creature, without fighting back.
        walkTo(130, 250, 2, true);
        Object creature = entity(20);
        long end = System.currentTimeMillis() + 60000;
        // Loops while the game screen (2) is showing. Screen 10 is game over, with a 60-second
        // cap.
        while (Host.getInt("screenId") == 2 && System.currentTimeMillis() < end) {
            walkTo(Host.field(creature, "posX") >> 8, Host.field(creature, "posY") >> 8, 4, true, 1000);
        }
        assertEquals(10, Host.getInt("screenId"));
        assertEquals(0, Host.field(player(), "health"));
    }

    @Test
    public void j_theGameOverScreenReloadsTheSave() throws Exception {
        // The save made on entering level 1 holds no quest texts, so none stays after the reload.
        Host.set("specialQuestText", "a quest");
        Host.key(LEFT_SOFT);
        assertEquals(2, Host.waitFor("screenId", 2, 5000));
        assertEquals(100, Host.field(player(), "health"));
        assertEquals(50, x());
        assertEquals(null, Host.get("specialQuestText"));
    }
}
