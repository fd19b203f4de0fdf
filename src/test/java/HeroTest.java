import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's growth on level 1 (level-select row 0), in the one running game: a level's
 * experience levels it up, the skill key casts for energy and not without it, the level-5 skill's
 * ring hits the creature, the power tonic strengthens a blow for its time, and the next level's
 * hero keeps the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest {
    static final int FIRE = -5;
    static int[] flags;
    /**
     * The same hero and creature objects are used by every test in the order a_ to e_.
     */
    static Object player, creature;

    @BeforeClass
    public static void start() throws Exception {
        Host.toTitle();
        Host.levelSelect();
        Host.startFromLevelSelect(0);
        flags = (int[]) Host.get("flags");
        player = Host.get("player");
        // Creature id 20, found the same way as in GameTest.
        creature = GameTest.entity(20);
    }

    /** Puts the hero px pixels left of the creature, on its line, facing it. */
    static void beside(int px) throws Exception {
        // Positions are 8.8 fixed point, so px << 8 is px pixels. Angle 0 faces right, toward the
        // creature.
        Host.field(player, "posX", Host.field(creature, "posX") - (px << 8));
        Host.field(player, "posY", Host.field(creature, "posY"));
        Host.field(player, "angle", 0);
    }

    @Test
    public void a_aLevelsExperienceRaisesTheLevelTheMaximaAndTheSkill() throws Exception {
        // Debug mode (*, the cheat is on): 0 grants the hero's kind one level's experience.
        Host.key('*');
        assertEquals(7, Host.waitFor("gameMode", 7, 2000));
        Host.key('0');
        Host.key('*');
        assertEquals(20, Host.waitFor("subScreen", 20, 2000));
        // Sub-screen 20 comes before the level-up screen 10.
        assertEquals(10, Host.waitFor("subScreen", 10, 5000));
        Thread.sleep(1000);
        assertEquals(1426, Host.layout(17, 4, 1));
        Host.key(FIRE);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
        assertEquals(2, Host.field(player, "level"));
        // After the level-up, experience resets to 0, the skill (flags[212]) is 1, and the maxima
        // become 110 and 55.
        assertEquals(0, flags[208]);
        assertEquals(1, flags[212]);
        assertEquals(110, flags[206]);
        assertEquals(55, flags[207]);
        assertEquals(2, Host.layout(46, 29, 1));
    }

    @Test
    public void b_theSkillKeyCastsForItsEnergyAndNotWithout() throws Exception {
        // A cast costs 20 energy: 30 leaves 10, and 10 is too little for a second cast.
        Host.field(player, "energy", 30);
        Host.key('1');
        assertEquals(23, Host.getInt("gameMode"));
        assertEquals(258, Host.field(player, "state"));
        assertEquals(10, Host.field(player, "energy"));
        assertEquals(0, Host.waitFor("gameMode", 0, 6000));
        Host.key('1');
        assertEquals(0, Host.getInt("gameMode"));
        // At least 10, since energy may have grown back meanwhile.
        assertTrue(Host.field(player, "energy") >= 10);
    }

    @Test
    public void c_theLevel5SkillsRingHitsTheCreatureInItsLineAndGoes() throws Exception {
        // Skill level 5 with 55 energy casts the ring at the creature 80 px away.
        flags[212] = 5;
        Host.field(player, "energy", 55);
        int health = Host.field(creature, "health");
        int count = Host.getInt("entityCount");
        beside(80);
        Host.key('1');
        assertEquals(0, Host.waitFor("gameMode", 0, 6000));
        Thread.sleep(1000);
        assertEquals(health - 3, Host.field(creature, "health"));
        // The ring takes 3 health and then is removed, so the entity count returns to its start.
        assertEquals(count, Host.getInt("entityCount"));
    }

    @Test
    public void d_thePowerTonicDoublesABlowForItsTime() throws Exception {
        // One tonic is owned; '3' uses it through sub-screen 12.
        flags[234] = 1;
        Host.key('3');
        assertEquals(12, Host.waitFor("subScreen", 12, 2000));
        Host.key(FIRE);
        assertEquals(2, Host.waitFor("screenId", 2, 2000));
        int health = Host.field(creature, "health");
        beside(12);
        Host.key(FIRE);
        // With the tonic a blow takes 50; without it, 25.
        assertEquals(health - 50, Host.field(creature, "health"));
        // Its time out, a blow is 25 again.
        Class.forName("Hero", true, Host.game.getClassLoader()).getField("lastLevel").setInt(null, Host.getInt("frameTick") - 360);
        Thread.sleep(1000);
        beside(12);
        Host.key(FIRE);
        assertEquals(health - 75, Host.field(creature, "health"));
    }

    @Test
    public void e_theNextLevelsHeroKeepsTheLevel() throws Exception {
        // The exit tile (column 22, row 8) ends level 1; the next stageMap entry is level 4.
        Host.field(player, "posX", 450 << 8);
        Host.field(player, "posY", 170 << 8);
        assertEquals(4, Host.waitFor("currentLevel", 4, 5000));
        assertEquals(2, Host.waitFor("screenId", 2, 15000));
        // The hero on level 4 still has level 2 and the maximum 110.
        assertEquals(2, Host.field(Host.get("player"), "level"));
        assertEquals(110, flags[206]);
    }
}
