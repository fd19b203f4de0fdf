/** The player. */
public class Hero extends GameData {
    /** Flag index 230..237 of the selected quick item, or -1. */
    public static int selectedSlot = -1;
    /** Flag index (211, 212, 226) of a pending card, or 0. */
    public static int selectedFlag;
    /** Item id just picked up, or -1. */
    public static int pickedItem = -1;
    /** gameTime when items 4..7 were last used, or -1. */
    public static int lastLevel = -1;
    public static int itemIndex;
    public static boolean countingUp;
    public static int healthStep, energyStep;
    public static int scoreA, scoreB;
    public static boolean flipX, flipY;
    public static boolean actionQueued, actionRunning;
    public static Entity queuedAction, heldObject;
    public static int targetX = -1, targetY = -1;

    public int energy;
    public int level;
    public byte[] stats = new byte[16];
    /** Attack box {l,t,r,b} in 8.8, filled by updateHitBox(). */
    public int[] hitBox = new int[4];
    public Character menuSprite;
    public Character mount;
    public int actionId;
    /** frameTick when the current state began. */
    public int stateStart;

    public Hero() {
    }

    /** Recomputes derived stats after an equipment, item or load change. */
    public void resetStats() {
    }

    /** Teleports to the 8.8 position. */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void clearMenu() {
    }

    /** Fills hitBox with the current attack box. */
    public void updateHitBox() {
        int[] b = getBounds();
        for (int i = 0; i < 4; i++) {
            hitBox[i] = b[i];
        }
    }
}
