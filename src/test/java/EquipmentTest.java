import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Equipment on level 5 (level-select row 2): the smith's shop (buy, equip now, sell, its
 * refusals and the hero's level that gates its list) and the status screen's equip list, with
 * the maxima that follow what is equipped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentTest {
    /**
     * Key codes as the host sends them; soft keys are -6 and -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The game's live array, so writes here change the running game.
     */
    static int[] flags;

    @BeforeClass
    public static void start() throws Exception {
        Host.toTitle();
        Host.levelSelect();
        Host.startFromLevelSelect(2);
        flags = (int[]) Host.get("flags");
    }

    /** Talks to the smith, just left of the hero, and answers Buy (0) or Sell (1). */
    static void shop(int choice) throws Exception {
        // Beyond x 255 px the hero first steps left to stand beside the smith.
        if (Host.field(Host.get("player"), "posX") >> 8 > 255) {
            Host.key(LEFT);
        }
        Host.key(FIRE);
        // Mode 11 is the question box; down moves its answer from Buy to Sell.
        assertEquals(11, Host.waitFor("gameMode", 11, 2000));
        if (choice == 1) {
            Host.key(DOWN);
        }
        fireUntil("screenId", 3);
        assertEquals(3, Host.getInt("subScreen"));
    }

    /** Fire until the field holds the value (a box takes keys only a few frames after it opens). */
    static void fireUntil(String field, int value) throws Exception {
        for (int i = 0; i < 4 && Host.getInt(field) != value; i++) {
            Host.key(FIRE);
        }
        assertEquals(value, Host.getInt(field));
    }

    static void leave() throws Exception {
        Host.key(RIGHT_SOFT);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
    }

    @Test
    public void a_theSmithSellsAndBuysBack() throws Exception {
        // flags[210] is the money. The 100-gold sword leaves 50, and selling it back pays 20,
        // giving 70.
        flags[210] = 150;
        shop(0);
        // The weapons first; row 0 is not sold, so the iron sword (item 71, 100 gold) is chosen.
        fireUntil("subScreen", 15);
        assertEquals(1261, Host.layout(47, 4, 1));
        fireUntil("subScreen", 19);
        assertEquals(50, flags[210]);
        // flags[71] counts the swords owned; flags[215] stays 0 while nothing is equipped.
        assertEquals(1, flags[71]);
        // "Equip it now?" No.
        Host.key(RIGHT);
        fireUntil("subScreen", 3);
        assertEquals(0, flags[215]);
        leave();
        shop(1);
        fireUntil("subScreen", 15);
        assertEquals(1311, Host.layout(47, 4, 1));
        fireUntil("subScreen", 3);
        assertEquals(70, flags[210]);
        assertEquals(0, flags[71]);
        leave();
    }

    @Test
    public void b_refusedWithoutMoneyOrWithNine() throws Exception {
        // 99 is one short of the sword's price, so the shop refuses.
        flags[210] = 99;
        shop(0);
        fireUntil("subScreen", 22);
        assertEquals(1354, Host.layout(57, 2, 1));
        Host.key(FIRE);
        assertEquals(3, Host.getInt("subScreen"));
        flags[210] = 1000;
        // Owning nine swords refuses a purchase even with 1000 gold, and the money is left
        // untouched.
        flags[71] = 9;
        fireUntil("subScreen", 22);
        assertEquals(1073, Host.layout(57, 2, 1));
        Host.key(FIRE);
        assertEquals(1000, flags[210]);
        flags[71] = 0;
        // The steel sword needs level 2: at level 1 the list has one line.
        Host.key(DOWN);
        // With one line, down does not scroll. At level 2 the steel sword adds a second line.
        assertEquals(0, Host.getInt("menuScroll"));
        Object hero = Host.get("player");
        hero.getClass().getField("level").setInt(hero, 2);
        Host.key(DOWN);
        assertEquals(1, Host.getInt("menuScroll"));
        // Level is restored to 1 so later tests see the same list.
        hero.getClass().getField("level").setInt(hero, 1);
        leave();
    }

    @Test
    public void c_theStatusScreenEquipsAnOwnedItem() throws Exception {
        // Owning the leather armour (flags[100]) makes it appear in the armour list.
        flags[100] = 1;
        assertEquals(100, flags[206]);
        Host.key(LEFT_SOFT);
        assertEquals(13, Host.waitFor("subScreen", 13, 2000));
        // The armour slot; its list holds the owned leather armour (defence 5). With nothing
        // equipped, the list's cursor starts on no line: down moves it to the first.
        Host.key(DOWN);
        Host.key(FIRE);
        assertEquals(17, Host.getInt("subScreen"));
        Host.key(DOWN);
        fireUntil("subScreen", 13);
        // The equipped armour's id goes to flags[216], and its defence 5 raises flags[206] from
        // 100 to 105.
        assertEquals(100, flags[216]);
        assertEquals(105, flags[206]);
        Host.key(LEFT_SOFT);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
    }
}
