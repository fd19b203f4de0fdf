/** A creature or enemy: a Character with health. */
public class GameData extends Character {
    /** Drawn over mode 8 (the tap-struggle meter) when not null. */
    public static Entity dialog;
    public static Entity pendingEntry;
    public static int pendingCount;

    public int health;
    /** Frame of the last hit; -1 = none. */
    public long hitTime = -1;

    public GameData() {
    }

    public void setActive(boolean active) {
        setEnabled(active);
    }
}
