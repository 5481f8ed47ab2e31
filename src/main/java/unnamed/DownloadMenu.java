package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

import game.CMIDlet;

/**
 * Links the game offers: labels at even places of links, each followed by the address the host is
 * asked to open, and texts about them. open shows one link in the message box of state 24.
 */
public final class DownloadMenu {
    /**
     * Labels at even places, each followed by its address; item points at a label.
     */
    public static String[] links = {};
    public static String[] texts = {};
    public static int defaultItem = 0;
    // How far the message box's text has scrolled
    public static int scroll;
    private static int item;
    private static boolean quitOnBack;

    /**
     * Back quits the game when quitOnBack is set, else returns to the screen it was opened from.
     */
    public static void open(int linkItem, boolean quitOnBack) {
        item = linkItem;
        DownloadMenu.quitOnBack = quitOnBack;
        GameCanvas.switchState(24);
    }

    /**
     * A box whose lower right corner is (x, y), holding the link's label and its text scrolling up.
     */
    public static void draw(Graphics g, int x, int y) {
        int left = x - 180;
        int top = y - 100;
        g.setClip(0, 0, 240, 320);
        Util.fillAlpha(g, left, top, 180, 100, 0xC0000000);
        WindowManager.drawFrame(g, left, top, 180, 100, 0xFFCC77);
        Util.drawText(g, links[item], left + 90, top + 4, 17, 0xFFFF00, -1);
        g.setClip(left + 4, top + 24, 172, 72);
        // One text per label and address pair, so item 4 shows text 2.
        String[] lines = Util.wrapText(texts[item / 2], g.getFont(), 170);
        int height = lines.length * UiStyle.lineHeight;
        for (int i = 0; i < lines.length; i++) {
            g.setColor(0xFFFFFF);
            // The text starts at the box's bottom and rises a pixel a frame; after its height plus
            // the 72-pixel clip it starts again from below.
            g.drawString(lines[i], left + 6, top + 96 - scroll % (height + 72) + i * UiStyle.lineHeight, 20);
        }
        ++scroll;
        g.setClip(0, 0, 240, 320);
        GameCanvas.drawSoftKeys(g, UiStyle.softKeyLabels[0], UiStyle.softKeyLabels[1]);
    }

    /**
     * Ok asks the host to open the link and closes the box; Back closes it.
     */
    public static void handleKey(int keyCode) {
        int bits = Input.mapKey(keyCode);
        // 0x5000 is fire or the left soft key; 0xA000 includes the right soft key.
        if ((bits & 0x5000) != 0) {
            try {
                CMIDlet.instance.platformRequest(links[item + 1]);
            } catch (ConnectionNotFoundException e) {
                Debug.log("cannot open " + links[item + 1]);
            }
            close();
        } else if ((bits & 0xA000) != 0) {
            close();
        }
    }

    private static void close() {
        // The key that closed the box is cleared so the next screen does not act on it.
        GameCanvas.lastKeyCode = 0;
        Input.clear();
        if (quitOnBack) {
            GameCanvas.quitGame();
        } else {
            GameCanvas.switchState(GameCanvas.previousState);
        }
    }
}
