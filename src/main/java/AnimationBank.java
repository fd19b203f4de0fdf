/** Frame-set banks of the script-spawned sprites 3 and 2 (element [0] goes to Character.frames). */
public class AnimationBank {
    /**
     * Each bank has one slot, null until assigned.
     */
    public static byte[][] sprite3Frames = new byte[1][];
    public static byte[][] sprite2Frames = new byte[1][];
}
