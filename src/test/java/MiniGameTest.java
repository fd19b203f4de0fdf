import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The mini-games of level 6 (level-select row 4), each started by talking to its character,
 * whose script starts a cut-scene that sets the mode: won and lost where the game has both.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        Host.toTitle();
        Host.levelSelect();
        Host.startFromLevelSelect(4);
        assertEquals(6, Host.getInt("currentLevel"));
    }

    static Object target(Object character) throws Exception {
        return Host.declared(character, "target").get(character);
    }

    static int[] flags() throws Exception {
        return (int[]) Host.get("flags");
    }

    /** Stands the hero left of the character at (x, y), facing it, talks and closes its word: the game starts. */
    static void play(int x, int y, int mode) throws Exception {
        Object hero = Host.get("player");
        // The subtraction binds before the shift: x = 40 gives 24 << 8 = 6144, i.e. 16 px left of
        // the character.
        Host.field(hero, "posX", x - 16 << 8);
        Host.field(hero, "posY", y << 8);
        Host.field(hero, "angle", 0);
        // A fire key just before (the last press of a game) may have started a swing, which
        // does not listen to keys for 4 frames.
        for (int i = 0; i < 3 && Host.getInt("gameMode") != 6; i++) {
            Host.key(FIRE);
        }
        assertEquals(6, Host.waitFor("gameMode", 6, 2000));
        // Pages through the character's words (mode 6) until the game's own mode takes over, at
        // most 8 pages.
        for (int i = 0; i < 8 && Host.getInt("gameMode") == 6; i++) {
            Host.key(FIRE);
        }
        assertEquals(mode, Host.waitFor("gameMode", mode, 2000));
    }

    /** The message box the game's end opens shows the level string. */
    static void result(int text, long millis) throws Exception {
        assertEquals(6, Host.waitFor("gameMode", 6, millis));
        // modeArg holds the number of the result text.
        assertEquals(text, Host.getInt("modeArg"));
        Host.closeBox();
    }

    /** Quick presses of the fire key until the meter is full: the mash ends and play goes on. */
    @Test
    public void a_mashWon() throws Exception {
        play(40, 50, 8);
        // Press and release with no hold, about 8 per second, at most 100 times.
        for (int i = 0; i < 100 && Host.getInt("gameMode") == 8; i++) {
            Host.press(FIRE);
            Host.release(FIRE);
            Thread.sleep(120);
        }
        assertEquals(0, Host.getInt("gameMode"));
        assertEquals(2, Host.getInt("screenId"));
    }

    /** The shown key (promptKeys) in each of the 10 rounds: the score flags[21] wins entry 77's text 4. */
    @Test
    public void b_rhythmWon() throws Exception {
        play(80, 50, 10);
        int[] keys = {FIRE, UP, DOWN, RIGHT};
        int round = -1;
        while (Host.getInt("gameMode") == 10) {
            int time = Host.getInt("modeTimer");
            // A round lasts 43 timer ticks, and the key goes once per round on ticks 1 to 11. Time
            // 95 is round 2, tick 9.
            if (time / 43 != round && time % 43 > 0 && time % 43 < 12) {
                round = time / 43;
                // modeArg 1 to 4 picks FIRE, UP, DOWN or RIGHT.
                Host.press(keys[Host.getInt("modeArg") - 1]);
                Host.release(keys[Host.getInt("modeArg") - 1]);
            }
            Thread.sleep(10);
        }
        assertEquals(10, flags()[21]);
        result(4, 2000);
    }

    /** No key (the rounds skipped to the last): score 0, entry 77's text 5. */
    @Test
    public void c_rhythmLost() throws Exception {
        play(80, 50, 10);
        // 420 / 43 = 9 puts the game in the last round, and tick 420 % 43 = 33 is past the window
        // for a key.
        Host.set("modeTimer", 420);
        result(5, 3000);
        assertEquals(0, flags()[21]);
    }

    /** The served ball not returned passes the hero: flags[20] 1 runs cut-scene 143, text 9. */
    @Test
    public void d_raceLost() throws Exception {
        play(240, 160, 12);
        result(9, 8000);
        assertEquals(0, Host.getInt("gameMode"));
    }

    /**
     * After a long rally (flags[13] 16) the ball player misses: the hero's swing (state 252)
     * returns the ball past it, flags[20] 2 runs cut-scene 144, text 8.
     */
    @Test
    public void e_raceWon() throws Exception {
        play(240, 160, 12);
        Object hero = Host.get("player");
        // The ball is the target of the hero's target.
        Object ball = target(target(hero));
        // Waits for the ball to come back toward the hero (angle 180) and reach x 200 px or less.
        while (Host.field(ball, "angle") != 180 || Host.field(ball, "posX") > 200 << 8) {
            Thread.sleep(10);
        }
        flags()[13] = 16;
        // Swings once the ball is within 40 px right of the hero.
        while (Host.field(ball, "posX") - Host.field(hero, "posX") > 40 << 8) {
            Thread.sleep(5);
        }
        Host.press(FIRE);
        Host.release(FIRE);
        result(8, 8000);
    }

    /** The '#' key ends the dodge with a full bar (flags[27] 100): entry 45's text 12. */
    @Test
    public void f_dodgeWon() throws Exception {
        play(120, 50, 14);
        Host.key('#');
        result(12, 2000);
        assertEquals(100, flags()[27]);
    }

    /** No key: the obstacles get past the guards, the bar drops below 0 and ends it: text 13. */
    @Test
    public void g_dodgeLost() throws Exception {
        play(120, 50, 14);
        result(13, 20000);
        assertTrue(flags()[27] < 0);
    }

    /** The timer (5 seconds, flags[0]) runs out: entry 86's text 16. */
    @Test
    public void h_timer() throws Exception {
        play(160, 50, 15);
        assertTrue(flags()[0] > 0);
        result(16, 8000);
        assertEquals(0, flags()[0]);
    }

    /** The fire key stops the item roulette: the item it stops on (230..237) is the hero's, text 19. */
    @Test
    public void i_roulette() throws Exception {
        int[] flags = flags();
        int items = 0;
        for (int i = 230; i < 238; i++) {
            // Counts items 230 to 237 before the game; afterwards one more item makes the
            // difference -1.
            items += flags[i];
        }
        play(200, 50, 22);
        Host.key(FIRE);
        result(19, 15000);
        for (int i = 230; i < 238; i++) {
            items -= flags[i];
        }
        assertEquals(-1, items);
    }

    /** The wizard's storm (spell 8, the hero's state 258): the creature in view loses its 10 health. */
    @Test
    public void j_spell() throws Exception {
        Object creature = null;
        for (Object e : (Object[]) Host.get("entities")) {
            // The last entity with id 49 is kept.
            if (e != null && Host.field(e, "id") == 49) {
                creature = e;
            }
        }
        assertEquals(10, Host.field(creature, "health"));
        play(240, 50, 23);
        assertEquals(258, Host.field(Host.get("player"), "state"));
        assertEquals(0, Host.waitFor("gameMode", 0, 6000));
        assertEquals(0, Host.field(creature, "health"));
    }

    /** The meter left alone empties: the game-over screen 10. */
    @Test
    public void z_mashLost() throws Exception {
        play(40, 50, 8);
        assertEquals(10, Host.waitFor("screenId", 10, 8000));
    }
}
