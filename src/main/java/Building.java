import java.util.Random;
import javax.microedition.lcdui.Graphics;

/** A small particle or sprite object drawn in backdrop windows. */
public class Building {
    private static Random random = new Random();

    public int kind;
    /** Idle and free to respawn. */
    public boolean ready = true;
    public int x, y;
    public boolean alt;
    public int life;

    public Building(int kind) {
        this.kind = kind;
    }

    /** Random int in [0,n). */
    public static int rand(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    public void spawn(int x, int y, boolean alt) {
        this.x = x;
        this.y = y;
        this.alt = alt;
        ready = false;
        life = 20;
    }

    public void update() {
        if (!ready && --life <= 0) {
            ready = true;
        }
    }

    /** Draws into the backdrop box; the clip is already set. */
    public void paint(Graphics g) {
    }
}
