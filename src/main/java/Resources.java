/** One-time initializer run by the first GameCanvas constructor. */
public class Resources {
    /**
     * Empty: the first GameCanvas constructor calls it, but there is nothing to set up.
     */
    public static void init() {
    }
}
