// Plain stand-in for the outside "More games" promotion module (an ad service that the game
// calls as MenuScreen, AppConfig and Launcher): it shows a plain page and never sets a link.
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /** True: the module is available, so the title menu shows its entry (1099). */
    public static boolean hasSave = true;
    /** The link the game opens on exit; never set here. */
    public static String platformUrl;
    private static String text = "";

    /** Opens the module; the game passes its "Loading" text. */
    static void showMessage(String loadingText) {
        text = loadingText;
    }

    /** One step per frame; true leaves the module (back, action 26). */
    static boolean handleAction(int action) {
        return action == 26;
    }

    static void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.drawString("More games", 160, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, 160, 120, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", 316, 236, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
