/*
 * Drives the title menu of one running game through Host, sending keys and reading the game's
 * named fields to check each step. The tests run in name order and share that game, so each leaves
 * the screen where the next one expects it: a to h stay on the title, i starts play, j and k act
 * inside the level, and l ends the MIDlet, so it must stay last. item reads the shown entry as
 * titleMenuItems at index menuTop, toItem steps down to an entry, and keys types digit strings for
 * the cheat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title menu's jobs, one after the other in the one running game, with keys as the host
 * sends them: the cheat's reset, Continue skipped, sound, help, about, "More games", exit "No",
 * the cheat and its level select, debug mode, the pause list's items and, last, exit "Yes".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    /**
     * Key codes as the host sends them: negative numbers for the arrows, fire and soft keys, apart
     * from the character codes of digits and '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        Host.toTitle();
        // Every test below relies on play starting on the title, screen 0.
        assertEquals(0, Host.getInt("screenId"));
    }

    /** The title item shown: the title menu shows one item of its list at a time. */
    static int item() throws Exception {
        return ((int[]) Host.get("titleMenuItems"))[Host.getInt("menuTop")];
    }

    /**
     * Presses DOWN until the shown entry is id, at most eight times, so a missing entry cannot
     * loop forever; the assert then reports the entry it stopped on.
     */
    static void toItem(int id) throws Exception {
        for (int i = 0; i < 8 && item() != id; i++) {
            Host.key(DOWN);
        }
        assertEquals(id, item());
    }

    /**
     * Reads a named Boolean field of the game and unboxes it, so a null field throws.
     */
    static boolean flag(String name) throws Exception {
        return ((Boolean) Host.get(name)).booleanValue();
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            Host.key(digits.charAt(i));
        }
    }

    @Test
    public void a_aKeyThatBreaksTheCheatSequenceResetsIt() throws Exception {
        // The sequence is 0, 6, 3, 0 (the cheat test enters it): after 0 and 6 it stands at step
        // 2, a 1 drops it to 0, so the following 3 and 0 complete nothing.
        keys("06");
        assertEquals(2, Host.getInt("cheatStep"));
        keys("1");
        assertEquals(0, Host.getInt("cheatStep"));
        keys("30");
        assertFalse(flag("cheatEnabled"));
    }

    @Test
    public void b_continueIsSkippedWhileNoSaveExists() throws Exception {
        // A negative byte at index 1 of levelRecord means no level is saved, which is when
        // Continue (1097) must not appear.
        assertTrue(((byte[]) Host.get("levelRecord"))[1] < 0);
        toItem(1098);
        // Seven DOWN presses from 1098 must never land on 1097.
        for (int i = 0; i < 7; i++) {
            Host.key(DOWN);
            assertNotEquals(1097, item());
        }
        toItem(1099);
        // Going up from 1099 reaches 1098 in one press, so the skip holds in that direction too.
        Host.key(UP);
        assertEquals(1098, item());
    }

    @Test
    public void c_soundTurnsOffAndOn() throws Exception {
        // Fire on 1008 switches sound off, turns the entry into 1009 and stops the music
        // (currentSound -1); a second fire switches everything back.
        toItem(1008);
        Host.key(FIRE);
        assertEquals(1009, item());
        assertFalse(flag("soundEnabled"));
        assertEquals(-1, Host.getInt("currentSound"));
        Host.key(FIRE);
        assertEquals(1008, item());
        assertTrue(flag("soundEnabled"));
        // The title music plays again.
        assertEquals(18, Host.getInt("currentSound"));
    }

    @Test
    public void d_helpTurnsItsFourPagesAndGoesBack() throws Exception {
        toItem(1275);
        Host.key(FIRE);
        assertEquals(23, Host.getInt("screenId"));
        // menuCount holds the help page, 0 to 3: RIGHT moves from 0 to 1, and two LEFTs from 1
        // wrap through 0 to 3.
        assertEquals(0, Host.getInt("menuCount"));
        Host.key(RIGHT);
        assertEquals(1, Host.getInt("menuCount"));
        Host.key(LEFT);
        Host.key(LEFT);
        assertEquals(3, Host.getInt("menuCount"));
        // Back returns to the title with the help entry still shown.
        Host.key(RIGHT_SOFT);
        assertEquals(0, Host.getInt("screenId"));
        assertEquals(1275, item());
    }

    @Test
    public void e_aboutScrollsTheTextWithTheVersionAndGoesBack() throws Exception {
        assertTrue(Host.string(1389).indexOf("Version 1.0.0") >= 0);
        toItem(1101);
        Host.key(FIRE);
        assertEquals(22, Host.getInt("screenId"));
        // textScrollY falls over time: the text scrolls up by itself, checked after half a second.
        int scroll = Host.getInt("textScrollY");
        Thread.sleep(500);
        assertTrue(Host.getInt("textScrollY") < scroll);
        Host.key(RIGHT_SOFT);
        assertEquals(0, Host.getInt("screenId"));
    }

    @Test
    public void f_moreGamesShowsThePlainPageAndGoesBack() throws Exception {
        toItem(1099);
        Host.key(FIRE);
        assertEquals(18, Host.getInt("screenId"));
        // Opening the page leaves byte 0 of progressRecord at 1.
        assertEquals(1, ((byte[]) Host.get("progressRecord"))[0]);
        // The stand-in never opens a link: the confirm key stays on its page.
        Host.key(FIRE);
        assertEquals(18, Host.getInt("screenId"));
        // Read through the game's own class loader, so this is the MenuScreen the game uses; its
        // link stays null.
        assertNull(Host.game.getClassLoader().loadClass("MenuScreen").getField("platformUrl").get(null));
        Host.key(RIGHT_SOFT);
        assertEquals(0, Host.getInt("screenId"));
        // Back leaves the page with no sub-screen open.
        assertEquals(0, Host.getInt("subScreen"));
    }

    @Test
    public void g_exitOpensOnNoAndNoReturns() throws Exception {
        toItem(1003);
        Host.key(FIRE);
        // The exit dialog is screen 25; menuCount 1 is the "No" choice, so fire returns to the
        // title.
        assertEquals(25, Host.getInt("screenId"));
        assertEquals(1, Host.getInt("menuCount"));
        Host.key(FIRE);
        assertEquals(0, Host.getInt("screenId"));
    }

    @Test
    public void h_theCheatIsEnteredOnTheTitle() throws Exception {
        // 1 is no step of the sequence: it starts it again from the beginning.
        keys("10630");
        assertTrue(flag("cheatEnabled"));
    }

    @Test
    public void i_aNewGameOpensTheLevelSelectThatStartsLevel1() throws Exception {
        toItem(1098);
        Host.key(FIRE);
        // A new game first opens name entry, screen 19.
        assertEquals(19, Host.waitFor("screenId", 19, 2000));
        // The name entry's cursor starts on the OK cell.
        Host.key(LEFT_SOFT);
        assertEquals(0, Host.getInt("screenId"));
        // With the cheat on, leaving name entry shows the level select as sub-screen 2 of the
        // title.
        assertEquals(2, Host.getInt("subScreen"));
        byte[] stageMap = (byte[]) Host.get("stageMap");
        int[] titles = (int[]) Host.get("stageTitleIds");
        assertEquals(26, stageMap.length);
        for (int i = 0; i < stageMap.length; i++) {
            // stageTitleIds is indexed by level id minus 1; each stageMap row must have a
            // non-empty name.
            assertTrue(Host.string(titles[stageMap[i] - 1]).length() > 0);
        }
        // The list wraps: UP from row 0 goes to row 25, the last of 26, and DOWN goes back to 0;
        // fire on row 0 starts level 1, and screen 2 is play.
        Host.key(UP);
        assertEquals(25, Host.getInt("menuTop"));
        Host.key(DOWN);
        assertEquals(0, Host.getInt("menuTop"));
        Host.key(FIRE);
        assertEquals(1, Host.getInt("currentLevel"));
        assertEquals(2, Host.waitFor("screenId", 2, 15000));
    }

    @Test
    public void j_starTogglesDebugModeAndItsKeys() throws Exception {
        // Gives the level time to run before the keys are sent.
        Thread.sleep(500);
        // gameMode holds the play mode: 7 is debug; '3' adds money, the arrows move 15 px a frame.
        Host.key('*');
        assertEquals(7, Host.getInt("gameMode"));
        int[] flags = (int[]) Host.get("flags");
        int money = flags[210];
        Host.key('3');
        // Money is flags[210]; '3' adds 10000.
        assertEquals(money + 10000, flags[210]);
        int x = Host.field(Host.get("player"), "posX");
        Host.key(RIGHT);
        // posX is fixed point with 8 fraction bits, so 15 px is 15 << 8 = 3840 units.
        assertTrue(Host.field(Host.get("player"), "posX") >= x + (15 << 8));
        Host.key('*');
        assertEquals(0, Host.getInt("gameMode"));
    }

    @Test
    public void k_thePauseListsSoundHelpAndExit() throws Exception {
        // In play the right soft key opens the pause list, screen 3.
        Host.key(RIGHT_SOFT);
        assertEquals(3, Host.getInt("screenId"));
        int[] menuItems = (int[]) Host.get("menuItems");
        Host.key(DOWN);
        Host.key(DOWN);
        Host.key(DOWN);
        // menuHeight serves as the cursor here; three DOWNs reach sound (1008) at index 3.
        assertEquals(1008, menuItems[Host.getInt("menuHeight")]);
        Host.key(FIRE);
        assertFalse(flag("soundEnabled"));
        assertEquals(1009, menuItems[3]);
        // The pause list and the title list both show the sound entry's state: each has 1009 at
        // index 3.
        assertEquals(1009, ((int[]) Host.get("titleMenuItems"))[3]);
        Host.key(FIRE);
        assertTrue(flag("soundEnabled"));
        assertEquals(1008, ((int[]) Host.get("titleMenuItems"))[3]);
        // Help: sub-screen 28, its pages, and back to the pause list.
        Host.key(DOWN);
        Host.key(FIRE);
        assertEquals(28, Host.getInt("subScreen"));
        Host.key(RIGHT);
        assertEquals(1, Host.getInt("menuCount"));
        Host.key(RIGHT_SOFT);
        assertEquals(0, Host.getInt("subScreen"));
        assertEquals(3, Host.getInt("screenId"));
        // Exit: sub-screen 23 opens on "No", which returns to the pause list.
        Host.key(DOWN);
        // One DOWN from help reaches exit (1003).
        assertEquals(1003, menuItems[Host.getInt("menuHeight")]);
        Host.key(FIRE);
        assertEquals(23, Host.getInt("subScreen"));
        assertEquals(1, Host.getInt("menuCount"));
        Host.key(FIRE);
        assertEquals(0, Host.getInt("subScreen"));
        // Main menu, "Yes": back to the title.
        Host.key(DOWN);
        // As with exit, the confirm opens on "No"; UP moves to "Yes" before fire.
        Host.key(FIRE);
        Host.key(UP);
        Host.key(FIRE);
        assertEquals(0, Host.waitFor("screenId", 0, 3000));
    }

    @Test
    public void l_exitYesSaysGoodbyeAndTheMidletEnds() throws Exception {
        toItem(1003);
        Host.key(FIRE);
        // UP moves the choice from "No" (1) to "Yes" (0).
        Host.key(UP);
        assertEquals(0, Host.getInt("menuCount"));
        Host.press(FIRE);
        assertEquals(16, Host.waitFor("screenId", 16, 2000));
        assertEquals("Thanks for playing. Goodbye!", Host.string(1351));
        long end = System.currentTimeMillis() + 3000;
        // Polls up to three seconds for MicroEmulator's bridge to drop the MIDlet's context, which
        // it does once the MIDlet has ended.
        while (MIDletBridge.getMIDletContext(Host.midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNull(MIDletBridge.getMIDletContext(Host.midlet));
        // The game's quit flag is set as well.
        assertTrue(flag("quitRequested"));
    }
}
