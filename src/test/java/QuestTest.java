import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quests on level 25 (level-select row 3), in the one running game: the elder (left of the
 * hero) offers a quest, the guard (above) pays for it, the merchant (below) offers one of the
 * same slot, the courier (right) a timed one, and the quest board is further left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        Host.toTitle();
        Host.levelSelect();
        Host.startFromLevelSelect(3);
        assertEquals(25, Host.getInt("currentLevel"));
    }

    static int at(boolean alongX) throws Exception {
        return Host.field(Host.get("player"), alongX ? "posX" : "posY") >> 8;
    }

    /** From the hero's start (260, 100), give or take 2 px, a short step toward the character, and act. */
    static void talk(int key) throws Exception {
        // A walk happens only when the hero is more than 2 px off the start, which avoids a step
        // that would overshoot.
        if (Math.abs(at(true) - 260) > 2) {
            Host.walk(at(true) < 260 ? RIGHT : LEFT, true, 260);
        }
        if (Math.abs(at(false) - 100) > 2) {
            Host.walk(at(false) < 100 ? DOWN : UP, false, 100);
        }
        // The direction key turns the hero toward the character, and FIRE talks.
        Host.key(key);
        Host.key(FIRE);
    }

    static int[] flags() throws Exception {
        return (int[]) Host.get("flags");
    }

    /** Waits for screen 3 with the sub-id, and until its keys count (screenFrames > 4). */
    static void screen(int subId) throws Exception {
        assertEquals(3, Host.waitFor("screenId", 3, 2000));
        assertEquals(subId, Host.waitFor("subScreen", subId, 2000));
        long end = System.currentTimeMillis() + 2000;
        // screenFrames is a Long. Keys pressed before frame 5 of the screen do not count.
        while (((Long) Host.get("screenFrames")).longValue() <= 4 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static void play() throws Exception {
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
    }

    @Test
    public void a_withoutItsPageTheGuardGreetsAndADeclinedOfferRecordsNothing() throws Exception {
        // The guard's page-held lines (condition 0x20) do not match: his first line greets.
        talk(UP);
        assertEquals(6, Host.waitFor("gameMode", 6, 2000));
        Host.closeBox();
        talk(LEFT);
        screen(5);
        assertEquals("The letter", Host.string(1054));
        assertEquals("EXP + 20__Gold + 50", Host.string(1041));
        Host.key(RIGHT_SOFT);
        play();
        // -1 in both means no quest and no banner.
        assertEquals(-1, Host.getInt("questPage"));
        assertEquals(-1, Host.getInt("questBanner"));
    }

    @Test
    public void b_acceptingRecordsThePageAndShowsItsBanner() throws Exception {
        talk(LEFT);
        screen(5);
        Host.key(FIRE);
        play();
        assertEquals(0, Host.getInt("questPage"));
        assertEquals(15, Host.getInt("questBanner"));
        assertEquals("Bring the elder's letter to the guard.", Host.string(1211));
        // While the page is held, the elder's page-held line runs: a reminder, no new offer.
        talk(LEFT);
        assertEquals(6, Host.waitFor("gameMode", 6, 2000));
        Host.closeBox();
    }

    @Test
    public void c_aSecondQuestOfTheSameSlotAsksToReplaceAndNoKeepsTheFirst() throws Exception {
        talk(DOWN);
        screen(5);
        Host.key(FIRE);
        screen(6);
        // The replace prompt opens with its cursor on row 1.
        assertEquals(1, Host.getInt("menuTop"));
        // RSK moves to No, which confirm then takes.
        Host.key(RIGHT_SOFT);
        Host.key(FIRE);
        play();
        assertEquals(0, Host.getInt("questPage"));
    }

    @Test
    public void d_theTimedQuestTakesTheOtherSlotAndFailsAtZero() throws Exception {
        // Info only (sub-id 11): any key gives it; its script sets the timer, 30 s.
        talk(RIGHT);
        screen(11);
        Host.key(FIRE);
        play();
        // The timed quest goes to the special slot (page 2, banner 14); the first quest keeps page
        // 0 and banner 15.
        assertEquals(2, Host.getInt("specialQuestPage"));
        assertEquals(0, Host.getInt("questPage"));
        assertEquals(14, Host.getInt("specialQuestBanner"));
        assertEquals(15, Host.getInt("questBanner"));
        assertTrue(flags()[0] > 25);
        // The last seconds only.
        flags()[0] = 2;
        // At zero the failure screen, sub-id 9, opens.
        screen(9);
        Host.key(FIRE);
        play();
        assertEquals(-1, Host.getInt("specialQuestPage"));
        assertEquals(-1, Host.getInt("specialQuestBanner"));
        assertEquals(0, Host.getInt("questPage"));
    }

    @Test
    public void e_completingPaysAfterAKeyAndTheGameSavesItself() throws Exception {
        int money = flags()[210], experience = flags()[208];
        talk(UP);
        screen(7);
        // Nothing is paid before the key.
        assertEquals(money, flags()[210]);
        Host.key(FIRE);
        assertEquals(money + 50, flags()[210]);
        assertEquals(experience + 20, flags()[208]);
        assertEquals(-1, Host.getInt("questPage"));
        assertEquals(-1, Host.getInt("questBanner"));
        assertEquals(1, flags()[125]);
        // The entry is matched again: the guard greets; once his box is closed, the save.
        assertTrue(((Boolean) Host.get("savePending")).booleanValue());
        Host.closeBox();
        long end = System.currentTimeMillis() + 2000;
        while (((Boolean) Host.get("savePending")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(((Boolean) Host.get("savePending")).booleanValue());
        // With false, openRecordStore fails if the store "MM2" does not exist. Records 1 and 2
        // must equal the game's two arrays byte for byte.
        RecordStore store = RecordStore.openRecordStore("MM2", false);
        assertArrayEquals((byte[]) Host.get("progressRecord"), store.getRecord(1));
        assertArrayEquals((byte[]) Host.get("levelRecord"), store.getRecord(2));
        store.closeRecordStore();
        // Done: the elder thanks, he offers nothing.
        talk(LEFT);
        assertEquals(6, Host.waitFor("gameMode", 6, 2000));
        Host.closeBox();
        assertEquals(-1, Host.getInt("questPage"));
    }

    @Test
    public void f_theBoardGivesItsQuestsButNotTooHighOrDoneOnes() throws Exception {
        // The board stands left of the hero at x 214.
        Host.walk(LEFT, true, 214);
        Host.key(FIRE);
        screen(18);
        for (int i = 0; i < 3; i++) {
            Host.key(DOWN);
        }
        // The board lists three rows. The row reached after three DOWNs is refused with sub-id 26,
        // and three UPs bring back row 0, which gives its offer.
        assertEquals(3, Host.getInt("menuCount"));
        Host.key(FIRE);
        screen(26);
        Host.key(FIRE);
        screen(18);
        for (int i = 0; i < 3; i++) {
            Host.key(UP);
        }
        Host.key(FIRE);
        screen(5);
        assertEquals("Wolves", Host.string(1054));
        Host.key(FIRE);
        play();
        assertEquals(3, Host.getInt("questPage"));
        assertEquals(0, Host.getInt("boardQuestRow"));
        // The guard ends it; the board's row 0 is done.
        talk(UP);
        screen(7);
        Host.key(FIRE);
        Host.closeBox();
        // Bit 1 of progressRecord[45] marks board row 0 done.
        assertEquals(2, ((byte[]) Host.get("progressRecord"))[45] & 2);
        assertEquals(-1, Host.getInt("boardQuestRow"));
        Host.walk(LEFT, true, 214);
        Host.key(FIRE);
        screen(18);
        Host.key(FIRE);
        // Row 0 is done now, so it answers with sub-id 27 instead of an offer.
        screen(27);
        Host.key(FIRE);
        screen(18);
        Host.key(RIGHT_SOFT);
        play();
    }
}
