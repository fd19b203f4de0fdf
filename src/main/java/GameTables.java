/** Static config tables that GameCanvas.loadConfig fills from /config. */
public class GameTables {
    /** Allocated as short[3][cols] by loadConfig, not read from the stream. */
    public static short[][] soundOn;
    public static short[][] mainMenuItemsNoSave;
    public static short[][] layers;
    public static short[] lookupValues;
    public static short[] activeMenuItems;
}
