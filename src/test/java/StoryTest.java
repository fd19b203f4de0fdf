import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.tukaani.xz.LZMAInputStream;

/**
 * The story, one job after the other in the one running game, with keys as the host sends them:
 * where each level is stored, the story from level 1 through every stageMap entry to the
 * credits and back to the title, skipping a cut-scene and typed text, and the cheat's level
 * select.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Negative codes are the device key codes the host sends for arrows, fire and soft keys; digit
     * keys go as their characters, as '0' and '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The expected stageMap: level ids in play order, indexed by stageIndex. Level 1 appears
     * twice, at 0 and 8, and 24 at 25 is the last.
     */
    static final int[] STORY = {1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22,
            23, 24};

    /**
     * All tests share this one running game, and NAME_ASCENDING order matters: each test starts
     * where the previous one left it, mostly on the title.
     */
    @BeforeClass
    public static void start() throws Exception {
        Host.toTitle();
    }

    static int[] stageMap() throws Exception {
        byte[] map = (byte[]) Host.get("stageMap");
        int[] ids = new int[map.length];
        for (int i = 0; i < map.length; i++) {
            ids[i] = map[i];
        }
        return ids;
    }

    /** The level ids of one data file, in order: its records are [id][BE length][body]. */
    static List<Integer> records(String name) throws IOException {
        // The file starts with a big-endian int, the length of the packed stream that follows.
        DataInputStream file = new DataInputStream(new FileInputStream(new File("target/classes", name)));
        byte[] packed = new byte[file.readInt()];
        file.readFully(packed);
        file.close();
        InputStream lzma = new LZMAInputStream(new ByteArrayInputStream(packed));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = lzma.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        List<Integer> ids = new ArrayList<Integer>();
        // On a ByteArrayInputStream, available() is exactly the bytes left, so this stops after
        // the last record: one unsigned id byte, an int length, then that many body bytes.
        while (data.available() > 0) {
            ids.add(Integer.valueOf(data.readUnsignedByte()));
            data.skipBytes(data.readInt());
        }
        return ids;
    }

    /** Holds the key until the level ends (the screen leaves play) or the time is up. */
    static void walkOut(int key, long millis) throws Exception {
        Host.press(key);
        long end = System.currentTimeMillis() + millis;
        // Screen 2 is play; leaving it, or the time running out, ends the hold, and the key is
        // released either way.
        while (Host.getInt("screenId") == 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Host.release(key);
    }

    /** Level 1's storyteller, just left of the hero's start: talk, close his word. */
    static void hearTheStoryteller() throws Exception {
        Host.key(LEFT);
        Host.key(FIRE);
        assertEquals(6, Host.waitFor("gameMode", 6, 2000));
        Host.closeBox();
        // The prologue cut-scene: the camera's letterbox, with "Press 0 to skip" once it is full.
        assertEquals(1, Host.waitFor("cameraMode", 1, 2000));
        assertEquals(40, Host.waitFor("letterboxHeight", 40, 2000));
    }

    @Test
    public void a_eachLevelIsInTheFileTheLoaderPicksForItsId() throws Exception {
        // The story's sequence: the hero's exit moves stageIndex on by one, currentLevel follows.
        assertArrayEquals(STORY, stageMap());
        // Load step 2 opens /d1 for ids up to 5, /d2 up to 14, /d3 for the others: every level
        // the code can reach (the story's, 15 "floor N", 31 the title, 32) has its record there.
        List<Integer> d1 = records("d1"), d2 = records("d2"), d3 = records("d3");
        // Every id the code can reach: STORY's 26 entries plus 15, 31 and 32.
        int[] reached = new int[STORY.length + 3];
        System.arraycopy(STORY, 0, reached, 0, STORY.length);
        reached[STORY.length] = 15;
        reached[STORY.length + 1] = 31;
        reached[STORY.length + 2] = 32;
        for (int id : reached) {
            // The loader's split, for example 4 in d1, 8 in d2 and 25 in d3.
            List<Integer> file = id <= 5 ? d1 : id <= 14 ? d2 : d3;
            assertTrue("level " + id, file.contains(Integer.valueOf(id)));
        }
        // These loops make the ranges exclusive: a level stored in the wrong file fails too, not
        // only a missing one.
        for (int id : d1) {
            assertTrue(id <= 5);
        }
        for (int id : d2) {
            assertTrue(id > 5 && id <= 14);
        }
        for (int id : d3) {
            assertTrue(id > 14);
        }
        // 18 is one of the ids no level has (its stageTitleIds entry is -1).
        assertFalse(d3.contains(Integer.valueOf(18)));
    }

    @Test
    public void b_theStoryRunsFromLevel1ThroughEveryStageMapEntryToTheCreditsAndTheTitle() throws Exception {
        Host.newGame();
        assertEquals(1, Host.waitFor("screenId", 1, 2000));
        assertEquals(0, Host.getInt("stageIndex"));
        assertEquals(1, Host.getInt("currentLevel"));
        assertEquals(2, Host.waitFor("screenId", 2, 15000));
        // The prologue: the storyteller's cut-scene shows the story text (screen 14), 5 moves it
        // on line by line, then screen 15 and the next level.
        hearTheStoryteller();
        assertEquals(14, Host.waitFor("screenId", 14, 5000));
        // Bounded at 8 presses, so a stuck screen fails the next assert instead of looping; it
        // stops once screen 14 is left.
        for (int i = 0; i < 8 && Host.getInt("screenId") == 14; i++) {
            Host.key('5');
        }
        assertEquals(15, Host.waitFor("screenId", 15, 8000));
        for (int i = 1; i < STORY.length; i++) {
            int id = STORY[i];
            // Read before the exit and checked after it: the count at 1 + id goes from 0 to 1, and
            // from 1 to 2 on level 1's second visit.
            byte[] visits = (byte[]) Host.get("progressRecord");
            assertEquals(1, Host.waitFor("screenId", 1, 8000));
            assertEquals(i, Host.getInt("stageIndex"));
            assertEquals(id, Host.getInt("currentLevel"));
            // Screen 1 shows a chapter on the first visit of 4, 25, 8, 19 and 22, and on the
            // second of 1: the visits are counted when the hero leaves.
            if (id == 4 || id == 25 || id == 8 || id == 19 || id == 22) {
                assertEquals(0, visits[1 + id]);
            } else if (id == 1) {
                assertEquals(1, visits[1 + id]);
            }
            assertEquals(2, Host.waitFor("screenId", 2, 15000));
            assertNotNull(Host.get("player"));
            // 24 is the last entry: its cut-scene ends the story, so the hero stays in play.
            if (id == 24) {
                break;
            }
            if (id == 1) {
                // Level 1 again: above the wall, to the exit on the right.
                Host.walk(UP, false, 40);
                Host.walk(RIGHT, true, 450);
                walkOut(DOWN, 15000);
            } else {
                walkOut(RIGHT, 8000);
            }
            assertEquals("level " + id + " ends at its exit", 1, Host.waitFor("screenId", 1, 1000));
            // Level 1 was counted once when the prologue left it, so its 2 becomes 1 here.
            assertEquals(1, visits[1 + id] - (id == 1 ? 1 : 0));
        }
        // The last level's cut-scene types its last words (mode 21); 0 ends the text, and the
        // cut-scene shows the credits.
        assertEquals(21, Host.waitFor("gameMode", 21, 5000));
        Thread.sleep(1000);
        Host.key('0');
        assertEquals(0, Host.waitFor("gameMode", 0, 1000));
        assertEquals(22, Host.waitFor("screenId", 22, 2000));
        // Screen 22 also shows the About text; this flag marks the entry from the ending.
        assertTrue(((Boolean) Host.get("creditsFromEnding")).booleanValue());
        // The right soft key (or the end of the scroll) leads to the "More games" offer, whose
        // confirm opens it; back returns to the title.
        Host.key(RIGHT_SOFT);
        assertEquals(27, Host.waitFor("screenId", 27, 2000));
        Host.key(FIRE);
        assertEquals(18, Host.waitFor("screenId", 18, 2000));
        Host.key(RIGHT_SOFT);
        assertEquals(0, Host.waitFor("screenId", 0, 2000));
    }

    @Test
    public void c_zeroSkipsThePrologueToTheNextLevel() throws Exception {
        Host.newGame();
        assertEquals(2, Host.waitFor("screenId", 2, 15000));
        assertEquals(0, Host.getInt("stageIndex"));
        hearTheStoryteller();
        // "0" runs the cut-scene on without drawing; its story text (action 5) on the first
        // stageMap entry then moves on to the second.
        Host.key('0');
        assertEquals(1, Host.waitFor("screenId", 1, 2000));
        assertEquals(1, Host.getInt("stageIndex"));
        assertEquals(4, Host.getInt("currentLevel"));
        assertEquals(2, Host.waitFor("screenId", 2, 15000));
        Host.quitToTitle();
    }

    @Test
    public void d_theLevelSelectStartsTheLevelsItLists() throws Exception {
        // One level of each file: 1 (/d1), 6 (/d2), 26 (/d3); each plays and leads on.
        int[] rows = {0, 4, 13};
        // Rows index STORY: row 0 is level 1, row 4 is level 6, row 13 is level 26.
        for (int row : rows) {
            Host.levelSelect();
            // levelRecord[1] holds the saved level id; a negative value there means no save.
            Host.startFromLevelSelect(row);
            // The level select clears the save; entering the level saves it again.
            assertEquals(STORY[row], ((byte[]) Host.get("levelRecord"))[1]);
            Host.quitToTitle();
        }
    }

    @Test
    public void e_fireShowsTypedTextWholeAndTheCutSceneGoesOn() throws Exception {
        Host.levelSelect();
        Host.startFromLevelSelect(STORY.length - 1);
        // The last level's cut-scene types its last words (action 19, mode 21).
        assertEquals(21, Host.waitFor("gameMode", 21, 5000));
        int[] typed = (int[]) Host.get("hudValues");
        assertEquals(0, typed[1]);
        // Fire shows every line at once (the text has two), which ends the text on the next
        // frame; the cut-scene goes on to the credits.
        Host.key(FIRE);
        // typed is read again after the key, so the test expects the game's own array: 0 lines
        // shown before fire, both after.
        assertEquals(2, typed[1]);
        assertEquals(0, Host.waitFor("gameMode", 0, 1000));
        assertEquals(22, Host.waitFor("screenId", 22, 2000));
        Host.key(RIGHT_SOFT);
        Host.key(FIRE);
        Host.key(RIGHT_SOFT);
        assertEquals(0, Host.waitFor("screenId", 0, 2000));
    }

    @Test
    public void f_pastTheLastEntryAnExitGoesToTheTitleNotTheCredits() throws Exception {
        // The story's end must come from the last level's cut-scene (action 18): an exit taken
        // past the last stageMap entry only unloads the level and returns to the title.
        Host.levelSelect();
        // Row 24 is level 23; stageIndex is then set to 25, the last entry, so the exit moves it
        // to 26, one past STORY's end.
        Host.startFromLevelSelect(STORY.length - 2);
        Host.set("stageIndex", STORY.length - 1);
        walkOut(RIGHT, 8000);
        assertEquals(0, Host.waitFor("screenId", 0, 2000));
        assertEquals(STORY.length, Host.getInt("stageIndex"));
        assertEquals(0, Host.getInt("subScreen"));
    }

    @Test
    public void g_levels15And32LoadThoughNothingInTheCodeEntersThem() throws Exception {
        // Only screen 1 (15: "floor N") and the save rules (no save on 15, 31, 32) name them.
        for (int id : new int[] {15, 32}) {
            // Screen 1 loads currentLevel as set here, not stageMap[1] (level 4): the check below
            // finds id still there.
            Host.set("stageIndex", 1);
            Host.set("currentLevel", id);
            Host.set("screenId", 1);
            assertEquals(1, Host.waitFor("screenId", 1, 1000));
            assertEquals(2, Host.waitFor("screenId", 2, 15000));
            if (id == 15) {
                // Screen 1 named it "floor N" (1104 and flags[14] + 1) in string 1041.
                assertEquals("Floor 1", ((String[]) Host.get("globalStrings"))[41]);
            }
            assertNotNull(Host.get("player"));
            assertEquals(id, Host.getInt("currentLevel"));
            Host.quitToTitle();
        }
    }
}
