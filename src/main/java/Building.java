import java.util.Random;
import javax.microedition.lcdui.Graphics;

/** A small particle drawn in backdrop windows: a box that rises and fades. */
public class Building {
    private static Random random = new Random();

    /** 0..3: the box is 2 + kind px wide. */
    public int kind;
    /** Idle and free to respawn. */
    public boolean ready = true;
    public int x, y;
    /** Drawn warm instead of grey. */
    public boolean alt;
    /** Frames left, 20 at the spawn. */
    public int life;

    public Building(int kind) {
        this.kind = kind;
    }

    /** Random int in [0,n). */
    public static int rand(int n) {
        // >>>1 clears the sign bit, so the remainder is never negative; n must be above 0.
        return (random.nextInt() >>> 1) % n;
    }

    public void spawn(int x, int y, boolean alt) {
        this.x = x;
        this.y = y;
        this.alt = alt;
        ready = false;
        life = 20;
    }

    /** Rises a pixel a frame until its life is over. */
    public void update() {
        if (!ready) {
            y--;
            // Spawned with 20, it lasts 20 updates and rises 20 px.
            if (--life <= 0) {
                ready = true;
            }
        }
    }

    /**
     * Draws into the backdrop box; the clip is already set. x (151..600) wraps onto the
     * 320 px screen, y is below the 40 px HUD strip, and the colour fades to black with life.
     */
    public void paint(Graphics g) {
        if (!ready) {
            // At most 20 * 12 = 240, within 0..255; alt gives red c, green c/2, no blue.
            int c = life * 12;
            g.setColor(c, alt ? c / 2 : c, alt ? 0 : c);
            // x % 320: x = 400 draws at 80.
            g.fillRect(x % 320, 40 + y, 2 + kind, 2 + kind);
        }
    }
}
