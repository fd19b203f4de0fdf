import javax.microedition.lcdui.Graphics;

/**
 * A moving or acting map object (NPC, projectile, effect...). The game's own class; it
 * shadows java.lang.Character on purpose.
 */
public class Character extends Entity {
    /**
     * Per-kind stats [kind][col], the first table of /config (loadConfig). The hero's row (kind
     * 1): 0 and 1 health at level 1 and a level's gain, 2 and 3 the same for energy, 4 the
     * skill's energy cost, 10 the experience of one level (flags[209], the debug grant).
     */
    public static short[][] kindStats;

    /** Linked partner: camera target, race opponent, carried object, projectile target. */
    public Character target;
    /** Frame set (a tileData row) copied into Sprite.currentTiles when drawing. */
    public byte[] frames;
    /** Countdown, one a frame; the camera waits on it (updateCamera). */
    public int timer;
    /** The /scripts entry run on event 1 (talk). */
    public int scriptId;
    public int resultCode;
    /** Movement direction in degrees: 0 right, 90 down. */
    public int angle;
    /** Movement speed, 8.8 px a frame. */
    public int speed;
    public int velocityY;
    public int targetY;
    public int category;
    public int index;
    /** Behaviour or animation descriptor returned by loadGraphic. */
    public short[] graphic;
    public short[] action;
    public short[][] actions;
    /** The last step of applyMovement, taken back by checkCollision. */
    int moveX, moveY;

    public Character() {
    }

    /** Looks up a behaviour or animation descriptor by id; no data holds any, so null (callers only store it). */
    public static short[] loadGraphic(int id) {
        return null;
    }

    /** Spawns an impact or lightning effect at an 8.8 position: the strike animation its caller (mode 23) also uses. */
    public static void spawnEffect(Character owner, int x, int y, int power) {
        GameCanvas.addTask(1, -1, 30, 7, 0, x >> 8, y >> 8);
    }

    /** X position dist (8.8) ahead along angle. */
    public int offsetX(int dist) {
        return posX + (dist * GameCanvas.getSinCos(angle, false) >> 8);
    }

    /** Y position dist (8.8) ahead along angle. */
    public int offsetY(int dist) {
        return posY + (dist * GameCanvas.getSinCos(angle, true) >> 8);
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /** Turns toward the 8.8 point; applyMovement then moves at speed. */
    public void moveTo(int x, int y) {
        int dx = x - posX >> 8;
        int dy = y - posY >> 8;
        if (dx != 0 || dy != 0) {
            angle = GameCanvas.getAngle(dx, dy);
        }
    }

    /** Moves speed along angle (getSinCos(a, true) is the sine). */
    public void applyMovement() {
        moveX = speed * GameCanvas.getSinCos(angle, false) >> 8;
        moveY = speed * GameCanvas.getSinCos(angle, true) >> 8;
        posX += moveX;
        posY += moveY;
    }

    /**
     * A step onto a solid tile is taken back, along one axis if the other one is free; the skill's
     * falling sprites (state 106) come down over everything.
     */
    public void checkCollision() {
        if ((moveX != 0 || moveY != 0) && state != 106 && blocked(posX, posY)) {
            if (moveX != 0 && !blocked(posX - moveX, posY)) {
                posX -= moveX;
            } else if (moveY != 0 && !blocked(posX, posY - moveY)) {
                posY -= moveY;
            } else {
                posX -= moveX;
                posY -= moveY;
            }
        }
        moveX = moveY = 0;
    }

    /** True if the feet (12x6 px) at (x,y) touch a wall (1), an object (20) or the outside (30, 31). */
    static boolean blocked(int x, int y) {
        return solid(x - 0x600, y - 0x600) || solid(x + 0x600, y - 0x600) || solid(x - 0x600, y) || solid(x + 0x600, y);
    }

    static boolean solid(int x, int y) {
        int t = GameCanvas.tileTypeAt(x, y);
        return t == 1 || t == 20 || t == 30 || t == 31;
    }

    /** Keeps the position inside the map (mapWidth x mapHeight tiles of 20 px). */
    public void checkLimits() {
        posX = GameCanvas.clamp(posX, GameCanvas.mapOriginX << 8, (GameCanvas.mapOriginX + GameCanvas.mapWidth * 20 << 8) - 1);
        posY = GameCanvas.clamp(posY, GameCanvas.mapOriginY << 8, (GameCanvas.mapOriginY + GameCanvas.mapHeight * 20 << 8) - 1);
    }

    /** A sprite spawned by GameCanvas.spawnSprite joins the active list (it is kept active, 0x80). */
    public void setup() {
        activate();
    }

    /**
     * The race's ball (kind 84) struck (state 4) flies at 6 px a frame; the race adds to it. A
     * talking character (kind 8) set to state 22 (script op 47) runs the item roulette (mode 22)
     * as its host. The skill's sprites (mode 23) move along their angle: the ring's (state 556)
     * at 3 px a frame for half a second, the falling ones (106) at 12 px for two seconds at most.
     */
    public void setState(int state) {
        super.setState(state);
        if (kind == 84 && state == 4) {
            speed = 0x600;
        } else if (state == 556 || state == 106) {
            speed = state == 556 ? 0x300 : 0xC00;
            timer = state == 556 ? 6 : 24;
        } else if (kind == 8 && state == 22) {
            GameCanvas.setMode((byte) 22, id);
        }
    }

    /** Camera-path step: the camera centres on this object while its state is not 0. */
    public void advance() {
        GameCanvas.cameraTargetX = (posX >> 8) - 160;
        GameCanvas.cameraTargetY = (posY - posZ >> 8) - 100;
    }

    /** Backdrop-owner step, run once per draw. */
    public void tick() {
    }

    /** Backdrop-owner random event r (0..11). */
    public void applyEffect(int r) {
    }

    /** params[3] is the talking character's script entry. */
    public void applyParam(int p) {
        scriptId = p;
    }

    /**
     * One frame: the animation and the timer. A cut-scene trigger (kind 77) starts its
     * cut-scene (params[3]) once and leaves for good. Kind 92 plays the dodge (mode 14). A
     * skill's sprite (state 556 or 106) casts it.
     */
    public void update() {
        super.update();
        if (timer > 0) {
            timer--;
        }
        if (kind == 92) {
            dodge();
        }
        if (state == 556 || state == 106) {
            cast();
        }
        if (kind == 77) {
            int script = GameCanvas.findScript(params[3]);
            if (script >= 0) {
                GameCanvas.activateScript(script);
            }
            deactivate(true);
        }
    }

    /**
     * The dodge (mode 14, its bar flags[27]): a guard (category 12, lane index 0..2 at the left)
     * knocks out an obstacle in its lane up to 32 px ahead when its key is pressed (up, 5,
     * down), +5 up to 100; an obstacle that gets past the guards' line (35 px into the view)
     * costs 10.
     */
    void dodge() {
        int[] f = GameCanvas.flags;
        if (category == 12) {
            if (GameCanvas.isPressed(index == 0 ? 1028 : index == 1 ? 16416 : 2304)) {
                for (int i = 0; i < GameCanvas.activeEntities.size(); i++) {
                    Entity e = (Entity) GameCanvas.activeEntities.elementAt(i);
                    if (e.kind == 92 && ((Character) e).category != 12 && (e.flags & 0x10000) != 0
                            && Math.abs(e.posY - posY) < 0x900 && e.posX >= posX && e.posX - posX <= 0x2000) {
                        e.deactivate(true);
                        f[27] = Math.min(f[27] + 5, 100);
                        return;
                    }
                }
            }
        } else if ((flags & 0x10000) != 0 && posX < GameCanvas.cameraX + 35 << 8) {
            deactivate(true);
            f[27] -= 10;
        }
    }

    /**
     * A sprite of the skill (mode 23): the ring's (state 556) hits the first creature it touches
     * other than its target, the caster, for 3 and goes; a falling one (106) goes once it is down
     * at targetY. Either goes when its timer runs out, and leaves the entity list.
     */
    void cast() {
        boolean done = timer == 0 || state == 106 && posY >= targetY;
        if (state == 556) {
            int[] box = new int[4];
            System.arraycopy(getBounds(), 0, box, 0, 4);
            for (int i = 0; i < GameCanvas.activeEntities.size() && !done; i++) {
                Entity e = (Entity) GameCanvas.activeEntities.elementAt(i);
                if (e instanceof GameData && e != target && ((GameData) e).health > 0 && e.intersects(box)) {
                    e.handleEvent(target, 0, 0, 0, 3 << 8);
                    done = true;
                }
            }
        }
        if (done) {
            release();
            GameCanvas.removeSprite(this);
        }
    }

    public void draw(Graphics g) {
        if (frames != null) {
            Sprite.currentTiles = frames;
        }
        super.draw(g);
    }

    public void reset() {
        super.reset();
        speed = 0;
        timer = 0;
    }

    /**
     * Event 1 (talk, or resume after a box) runs its script; it speaks until the script ends. Its
     * value, from the item roulette's end, is the item flag (230..237) won: the hero has one more.
     */
    public void handleEvent(Character src, int type, int a, int b, int value) {
        if (type == 1) {
            if (value >= 230 && value <= 237) {
                GameCanvas.flags[value]++;
            }
            GameCanvas.activeSpeaker = this;
            if (!GameCanvas.runScript(scriptId, 1, this) && GameCanvas.activeSpeaker == this) {
                GameCanvas.activeSpeaker = null;
            }
        } else {
            super.handleEvent(src, type, a, b, value);
        }
    }

    public int writeState(byte[] buf, int off) {
        off = super.writeState(buf, off);
        GameCanvas.writeShort(buf, off, (short) angle);
        GameCanvas.writeShort(buf, off + 2, (short) speed);
        return off + 4;
    }

    public int readState(byte[] buf, int off) {
        off = super.readState(buf, off);
        angle = GameCanvas.readShort(buf, off);
        speed = GameCanvas.readShort(buf, off + 2);
        return off + 4;
    }
}
