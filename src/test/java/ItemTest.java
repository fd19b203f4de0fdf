import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 4 (level-select row 1): the item ring (a picked potion is used from the pick-up note's
 * key 3, a tonic from the hero's key 3) and the shopkeeper's item shop: buying, its two errors and
 * the sell price.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest {
    static final int RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    static int[] flags;

    @BeforeClass
    public static void start() throws Exception {
        Host.toTitle();
        Host.levelSelect();
        Host.startFromLevelSelect(1);
        // The game's own array, so writes to it change the game's state directly.
        flags = (int[]) Host.get("flags");
    }

    static int hero(String name) throws Exception {
        // getField sees public fields only.
        return Class.forName("Hero", true, Host.game.getClassLoader()).getField(name).getInt(null);
    }

    /** Opens the ring with key 3 and waits for it. */
    static void ring() throws Exception {
        Host.key('3');
        assertEquals(3, Host.waitFor("screenId", 3, 2000));
        assertEquals(12, Host.getInt("subScreen"));
    }

    /** Talks to the shopkeeper (id 40, at 220, 100) from the right and answers Buy (0) or Sell (1). */
    static void shop(int choice) throws Exception {
        // The hero comes from the right, so it ends up facing the shopkeeper at 220.
        GameTest.walkTo(250, 100, 2, true);
        GameTest.walkTo(240, 100, 2, false);
        Host.key(FIRE);
        assertEquals(11, Host.waitFor("gameMode", 11, 2000));
        Thread.sleep(500);
        if (choice == 1) {
            Host.key(RIGHT);
        }
        Host.key(FIRE);
        assertEquals(3, Host.waitFor("screenId", 3, 2000));
        assertEquals(1, Host.getInt("subScreen"));
        assertEquals(0, Host.getInt("menuTop"));
    }

    static int price() throws Exception {
        // Multiplied before dividing so no integer fraction is lost: 50 * 8 / 10 = 40 in
        // worldMode, 50 otherwise.
        return 50 * (((Boolean) Host.get("worldMode")).booleanValue() ? 8 : 10) / 10;
    }

    @Test
    public void a_aPickedPotionHealsFromTheRingAndATonicStartsTheBuff() throws Exception {
        Object player = Host.get("player");
        // health is declared on GameData, a superclass of the player's class, so it is looked up
        // there.
        Field health = Class.forName("GameData", true, Host.game.getClassLoader()).getDeclaredField("health");
        health.setAccessible(true);
        health.setInt(player, 40);
        // The potion (id 41, at 140, 150): its note's key 3 opens the ring; confirm uses it.
        GameTest.walkTo(260, 150, 2, true);
        GameTest.walkTo(140, 150, 14, false);
        assertEquals(13, Host.waitFor("gameMode", 13, 2000));
        ring();
        Host.key(FIRE);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
        assertEquals(90, flags[201]);
        assertEquals(0, flags[230]);
        // lastLevel -1: the potion started no buff.
        assertEquals(-1, hero("lastLevel"));
        // A tonic (row 4): key 3 in play opens the ring, RSK keeps it as the quick item, and its
        // use records the time of the buff.
        flags[234] = 1;
        ring();
        Host.key(RIGHT_SOFT);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
        assertEquals(234, hero("selectedSlot"));
        ring();
        Host.key(FIRE);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
        assertEquals(0, flags[234]);
        assertEquals(4, hero("itemIndex"));
        // The tonic's use stored a time here, which is above 0.
        assertTrue(hero("lastLevel") > 0);
        Thread.sleep(500);
        assertEquals(0, Host.field(player, "state"));
    }

    @Test
    public void b_theShopkeeperSellsAPotion() throws Exception {
        flags[210] = 100;
        shop(0);
        // The first FIRE picks the potion (sub-screen 2); the second buys it and returns to the
        // list (1).
        Host.key(FIRE);
        assertEquals(2, Host.getInt("subScreen"));
        Host.key(FIRE);
        assertEquals(1, Host.getInt("subScreen"));
        assertEquals(1, flags[230]);
        assertEquals(100 - price(), flags[210]);
        Host.key(RIGHT_SOFT);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
    }

    @Test
    public void c_withoutTheMoneyOrAtTheMaximumTheShopSays() throws Exception {
        flags[210] = 0;
        shop(0);
        Host.key(FIRE);
        assertEquals(21, Host.getInt("subScreen"));
        // Word 1 of record 2 in group 57 is the shown text's id: 1354 when money is short, 1355 at
        // 9 potions.
        assertEquals(1354, Host.layout(57, 2, 1));
        Host.key(FIRE);
        assertEquals(1, Host.getInt("subScreen"));
        // Money enough, but 9 potions already.
        flags[210] = 1000;
        flags[230] = 9;
        Host.key(FIRE);
        assertEquals(21, Host.getInt("subScreen"));
        assertEquals(1355, Host.layout(57, 2, 1));
        Host.key(FIRE);
        Host.key(RIGHT_SOFT);
        // Neither refused purchase changed the count or the money.
        assertEquals(9, flags[230]);
        assertEquals(1000, flags[210]);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
    }

    @Test
    public void d_sellingPaysAFifthOfThePrice() throws Exception {
        shop(1);
        Host.key(FIRE);
        assertEquals(2, Host.getInt("subScreen"));
        Host.key(FIRE);
        assertEquals(8, flags[230]);
        // A fifth of the buy price: 1000 + 50 / 5 = 1010, or 1000 + 40 / 5 = 1008 in worldMode.
        assertEquals(1000 + price() / 5, flags[210]);
        Host.key(RIGHT_SOFT);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
    }
}
