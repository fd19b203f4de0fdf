import javax.microedition.lcdui.Graphics;

/** Base class of every map object. Positions are 8.8 fixed point (pixel << 8). */
public class Entity {
    /** Last box computed by getBounds(): left, top, right, bottom in 8.8. */
    public static int[] bounds = new int[4];

    /** The level record's second word (1..999, the hero is 1), or entityCursor + entityCount when spawned. */
    public int id;
    public int kind;
    /** Kind copied along with kind by GameCanvas.copySprite (14:234); not in classes.md. */
    public int baseType;
    public short[] params;
    public int posX, posY, posZ;
    /**
     * 0x8 hidden, 0x80 kept active, 0x10000 active, 0x8000000 disabled, 0x10000000 animation
     * ended, 0x40000000 driven by a cut-scene, 0x80000000 spawned.
     */
    public int flags;
    /** Low 2 bits: the sprite's flip flags (1 = mirrored, facing left). */
    public int facing;
    public Sprite sprite;
    public int state;
    public int animation;
    public int depth;
    public int lane;
    /** Current frame of the animation. */
    int aframe;

    public Entity() {
    }

    /** True if the 8.8 point (x,y) lies inside box {x1,y1,x2,y2}. */
    public static boolean contains(int x, int y, int[] box) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /** Overlap test of two 8.8 rects {l,t,r,b}, right and bottom inclusive. */
    public static boolean intersects(int[] a, int[] b) {
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    /** True if this entity's box overlaps box. */
    public boolean intersects(int[] box) {
        return intersects(getBounds(), box);
    }

    /** Computes the current box, 16x12 px standing on the feet, into the static bounds and returns it. */
    public int[] getBounds() {
        int y = posY - posZ;
        bounds[0] = posX - 0x800;
        bounds[1] = y - 0xC00;
        bounds[2] = posX + 0x800;
        bounds[3] = y;
        return bounds;
    }

    /** Draws the current frame at the feet; g is already translated to the world. */
    public void draw(Graphics g) {
        if (sprite != null && (flags & 8) == 0) {
            sprite.draw(g, animation, aframe, posX >> 8, posY - posZ >> 8, facing & 3, 0, 0);
        }
    }

    public boolean sameLane(int lane) {
        return this.lane == lane;
    }

    /** One frame: the animation moves on. */
    public void update() {
        animate();
    }

    /** A cut-scene's entity is not updated, so its animation moves on here. */
    public void preUpdate() {
        if ((flags & 0x40000000) != 0) {
            animate();
        }
    }

    /** Next frame of the animation; past the last one it sets the ended bit and starts over. */
    void animate() {
        if (sprite != null && ++aframe >= sprite.getFrameCount(animation)) {
            aframe = 0;
            flags |= 0x10000000;
        }
    }

    /** Marks the entity active and puts it on GameCanvas.activeEntities. */
    public void activate() {
        flags |= 0x10000;
        if (!GameCanvas.activeEntities.contains(this)) {
            GameCanvas.activeEntities.addElement(this);
        }
    }

    /**
     * Leaves the active list: the active bit is cleared, and the sweep at the end of the
     * region refresh drops the entity from activeEntities (removing it here would skip an
     * element in the callers' loops over that Vector). kill also disables it for good.
     */
    public void deactivate(boolean kill) {
        flags &= ~0x10000;
        if (kill) {
            flags |= 0x8000000;
        }
    }

    /** Enables (clears the disabled bit 0x8000000) or disables (sets it) the entity. */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            flags &= ~0x8000000;
        } else {
            flags |= 0x8000000;
        }
    }

    /** A cut-scene is done with the entity: it leaves the map for good. */
    public void release() {
        deactivate(true);
        flags |= 8;
    }

    /**
     * Post-load init at load step 96. An entity whose record names neither day/night mode
     * (0x200 on, 0x100 off) is in both, or toggleWorldMode, which runs at load step 98,
     * would disable it.
     */
    public void prepare() {
        if ((flags & 0x300) == 0) {
            flags |= 0x300;
        }
    }

    /** Applies params[3] once the sprite is set. */
    public void applyParam(int p) {
    }

    /** Saves per-entity state into buf at off; returns the new offset. */
    public int writeState(byte[] buf, int off) {
        GameCanvas.writeInt(buf, off, posX);
        GameCanvas.writeInt(buf, off + 4, posY);
        GameCanvas.writeInt(buf, off + 8, posZ);
        GameCanvas.writeInt(buf, off + 12, flags);
        GameCanvas.writeShort(buf, off + 16, (short) state);
        buf[off + 18] = (byte) animation;
        buf[off + 19] = (byte) facing;
        return off + 20;
    }

    /** Loads what writeState saved; an entity saved active goes back on the active list. */
    public int readState(byte[] buf, int off) {
        posX = GameCanvas.bytesToInt(buf, off);
        posY = GameCanvas.bytesToInt(buf, off + 4);
        posZ = GameCanvas.bytesToInt(buf, off + 8);
        flags = GameCanvas.bytesToInt(buf, off + 12);
        state = GameCanvas.readShort(buf, off + 16);
        animation = buf[off + 18] & 255;
        facing = buf[off + 19];
        aframe = 0;
        if ((flags & 0x10000) != 0) {
            activate();
        }
        return off + 20;
    }

    /** Events every entity takes: 22 sets a property, its facing. */
    public void handleEvent(Character src, int type, int a, int b, int value) {
        if (type == 22) {
            facing = value;
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Clears the state machine. */
    public void reset() {
        state = 0;
        aframe = 0;
        flags &= ~0x10000000;
    }

    /** Sets the current animation from its first frame and clears the animation-ended bit. */
    public void setAnimation(int animation) {
        this.animation = animation;
        aframe = 0;
        flags &= ~0x10000000;
    }

    /** Called after a script moves x/y. */
    public void updatePosition() {
    }

    /** Back in the day/night mode it was active in (0x400000/0x800000): active again. */
    public void applyModeChange() {
        activate();
    }
}
