import javax.microedition.lcdui.Graphics;

/** Base class of every map object. Positions are 8.8 fixed point (pixel << 8). */
public class Entity {
    /** Last box computed by getBounds(): left, top, right, bottom in 8.8. */
    public static int[] bounds = new int[4];

    public int id;
    public int kind;
    /** Kind copied along with kind by GameCanvas.copySprite (14:234); not in classes.md. */
    public int baseType;
    public int variant;
    public short[] params;
    public int posX, posY, posZ;
    public int flags;
    public int facing;
    public Sprite sprite;
    public int state;
    public int animation;
    public int depth;
    public int lane;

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

    /** Computes the current box into the static bounds and returns it. */
    public int[] getBounds() {
        bounds[0] = posX;
        bounds[1] = posY - posZ;
        bounds[2] = posX;
        bounds[3] = posY - posZ;
        return bounds;
    }

    public void draw(Graphics g) {
    }

    public boolean sameLane(int lane) {
        return this.lane == lane;
    }

    public void update() {
    }

    public void preUpdate() {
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

    public void release() {
    }

    public void prepare() {
    }

    public void applyParam(int p) {
    }

    /** Saves per-entity state into buf at off; returns the new offset. */
    public int writeState(byte[] buf, int off) {
        return off;
    }

    /** Loads what writeState saved; returns the new offset. */
    public int readState(byte[] buf, int off) {
        return off;
    }

    public void handleEvent(Character src, int type, int a, int b, int value) {
    }

    public void setState(int state) {
        this.state = state;
    }

    public void reset() {
        state = 0;
    }

    /** Sets the current animation and clears the animation-ended bit. */
    public void setAnimation(int animation) {
        this.animation = animation;
        flags &= ~0x10000000;
    }

    public void updatePosition() {
    }

    public void applyModeChange() {
    }
}
