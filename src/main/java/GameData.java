/** A creature or enemy: a Character with health. */
public class GameData extends Character {
    /** Drawn over mode 8 (the tap-struggle meter) when not null. */
    public static Entity dialog;
    public static Entity pendingEntry;
    public static int pendingCount;

    public int health;
    /** Frame of the last hit; -1 = none. A hit within 12 frames (a second) of it is ignored (frameTick restarts on some screens). */
    public long hitTime = -1;

    public GameData() {
    }

    public void setActive(boolean active) {
        setEnabled(active);
    }

    /** params[3] is the creature's health. */
    public void applyParam(int p) {
        health = p;
    }

    /**
     * One frame of a creature: it wanders slowly, and touching the hero hurts it (10 a hit, a
     * hit a second at most). Dead (state 6), it leaves the map. The hero has its own step.
     */
    public void update() {
        super.update();
        Hero hero = GameCanvas.player;
        if (this == hero) {
            return;
        }
        if (state == 6) {
            release();
            return;
        }
        if (timer == 0) {
            timer = 24;
            angle = GameCanvas.randomRange(0, 3) * 90;
            speed = GameCanvas.randomRange(0, 1) << 7;
        }
        if (hero != null && hero.health > 0 && Math.abs(hero.posX - posX) < 0x1000 && Math.abs(hero.posY - posY) < 0xC00) {
            hero.handleEvent(this, 0, 0, 0, 10 << 8);
        }
    }

    /** Event 0: a hit of (value >> 8) & 255; at 0 health the dead state 6. */
    public void handleEvent(Character src, int type, int a, int b, int value) {
        if (type != 0) {
            super.handleEvent(src, type, a, b, value);
        } else if (health > 0 && (hitTime < 0 || GameCanvas.frameTick - hitTime >= 12 || GameCanvas.frameTick < hitTime)) {
            hitTime = GameCanvas.frameTick;
            health -= value >> 8 & 255;
            if (health <= 0) {
                health = 0;
                speed = 0;
                setState(6);
            }
        }
    }

    public int writeState(byte[] buf, int off) {
        off = super.writeState(buf, off);
        GameCanvas.writeShort(buf, off, (short) health);
        return off + 2;
    }

    public int readState(byte[] buf, int off) {
        off = super.readState(buf, off);
        health = GameCanvas.readShort(buf, off);
        return off + 2;
    }
}
