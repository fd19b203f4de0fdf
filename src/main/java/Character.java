/**
 * A moving or acting map object (NPC, projectile, effect...). The game's own class; it
 * shadows java.lang.Character on purpose.
 */
public class Character extends Entity {
    /** Per-kind stats [kind][col]; column 10 is the HP the debug heal restores. */
    public static short[][] kindStats;

    /** Linked partner: camera target, race opponent, carried object, projectile target. */
    public Character target;
    /** Frame set (a tileData row) copied into Sprite.currentTiles when drawing. */
    public byte[] frames;
    public int timer;
    public int scriptId;
    public int resultCode;
    /** Movement direction in degrees. */
    public int angle;
    public int speed;
    public int velocityY;
    public int targetY;
    public int category;
    public int index;
    /** Behaviour or animation descriptor returned by loadGraphic. */
    public short[] graphic;
    public short[] action;
    public short[][] actions;

    public Character() {
    }

    /** Looks up a behaviour or animation descriptor by id. */
    public static short[] loadGraphic(int id) {
        return null;
    }

    /** Spawns an impact or lightning effect at an 8.8 position. */
    public static void spawnEffect(Character owner, int x, int y, int power) {
    }

    /** X position dist (8.8) ahead along angle. */
    public int offsetX(int dist) {
        return posX;
    }

    /** Y position dist (8.8) ahead along angle. */
    public int offsetY(int dist) {
        return posY;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void moveTo(int x, int y) {
    }

    public void applyMovement() {
    }

    public void checkCollision() {
    }

    public void checkLimits() {
    }

    public void setup() {
    }

    /** Camera-path step: updates the camera target while state != 0. */
    public void advance() {
    }

    /** Backdrop-owner step, run once per draw. */
    public void tick() {
    }

    /** Backdrop-owner random event r (0..11). */
    public void applyEffect(int r) {
    }
}
