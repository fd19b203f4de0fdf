/*
 * Unit tests that run the entity rules directly on the game classes: a class-level setup fills
 * GameCanvas's statics with a 3x3 tile map and a sine table, which each test then relies on. The
 * tests check wall collision during movement, a writeState/readState round trip, and hit,
 * hit-cooldown and death handling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The objects' rules, on the game classes in the test JVM (its own copy of GameCanvas's statics). */
public class EntityTest {
    /** A 3x3 map of 20 px tiles, all floor but a wall right of the centre; and the sine table. */
    @BeforeClass
    public static void map() {
        GameCanvas.mapWidth = 3;
        GameCanvas.mapHeight = 3;
        // The map is row-major, so index 5 is column 2, row 1; with 20 px tiles the wall covers x
        // 40..60, y 20..40.
        GameCanvas.activeTiles = new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0};
        GameCanvas.sineTable = new int[91];
        for (int degree = 0; degree <= 90; degree++) {
            // Sines are scaled by 256, matching the 8.8 fixed-point positions used below (pixels
            // << 8).
            GameCanvas.sineTable[degree] = (int) Math.round(Math.sin(Math.toRadians(degree)) * 256);
        }
    }

    @Test
    public void aWallStopsAMoveAndFloorDoesNot() {
        Character c = new Character();
        c.posX = 30 << 8;
        c.posY = 35 << 8;
        c.speed = 10 << 8;
        // From x 30 a 10 px move reaches x 40, the wall tile's left edge, so checkCollision puts
        // the character back at 30.
        c.applyMovement();
        c.checkCollision();
        assertEquals(30 << 8, c.posX);
        // Angle 180 points left onto floor: 30 - 4 gives 26, and y stays 35.
        c.angle = 180;
        c.speed = 4 << 8;
        c.applyMovement();
        c.checkCollision();
        assertEquals(26 << 8, c.posX);
        assertEquals(35 << 8, c.posY);
    }

    @Test
    public void aSavedObjectLoadsBackTheSame() {
        Hero a = new Hero();
        a.posX = 1234567;
        a.posY = -5000;
        a.posZ = 300;
        // The top flag bit makes this int negative, and posY is negative too, so the round trip
        // also checks that sign survives.
        a.flags = 0x80000308;
        a.state = 131;
        a.animation = 200;
        a.facing = 1;
        a.angle = 270;
        a.speed = 512;
        a.health = 42;
        a.energy = 17;
        a.level = 3;
        byte[] buf = new byte[64];
        // The write starts at offset 5 and returns its end offset; readState must report the same
        // end, so both sides use the same byte count.
        int end = a.writeState(buf, 5);
        Hero b = new Hero();
        assertEquals(end, b.readState(buf, 5));
        int[] was = {a.posX, a.posY, a.posZ, a.flags, a.state, a.animation, a.facing, a.angle, a.speed, a.health, a.energy, a.level};
        int[] is = {b.posX, b.posY, b.posZ, b.flags, b.state, b.animation, b.facing, b.angle, b.speed, b.health, b.energy, b.level};
        for (int i = 0; i < was.length; i++) {
            assertEquals("field " + i, was[i], is[i]);
        }
    }

    @Test
    public void aHitLowersHealthAndZeroHealthIsDeath() {
        GameData g = new GameData();
        g.applyParam(30);
        // A 25 px hit (25 << 8) takes 30 health down to 5.
        g.handleEvent(null, 0, 0, 0, 25 << 8);
        assertEquals(5, g.health);
        assertEquals(0, g.state);
        // within a second of the last hit, hits are ignored
        g.handleEvent(null, 0, 0, 0, 25 << 8);
        assertEquals(5, g.health);
        // Advancing frameTick by 12 leaves the window in which repeat hits are ignored, so the
        // next hit lands and takes health to 0.
        GameCanvas.frameTick += 12;
        g.handleEvent(null, 0, 0, 0, 25 << 8);
        assertEquals(0, g.health);
        assertEquals(6, g.state);
        g.update();
        assertTrue((g.flags & 0x8000008) == 0x8000008);
    }
}
