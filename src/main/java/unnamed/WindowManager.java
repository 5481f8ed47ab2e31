package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The translucent windows of dialogs and choices, and the black bars of cut-scenes. A window grows
 * open over its first frames; ready is true once the newest window is fully open.
 */
public final class WindowManager {
    // Milliseconds since the previous frame
    public static int frameTime;
    private static long lastTick;
    public static int[] dialogWindow;
    public static int[] choiceWindow;
    public static boolean ready;
    // Cut-scene frames advance every third update while this is set
    public static boolean slowMode;
    // Height of the cut-scene bars, and the frames since they last moved
    public static int scrollOffset;
    public static int scrollTimer;
    // Fill colour of new windows, alpha in the top byte
    public static int defaultStyle = 0xA0102040;
    private static int mode = 3;
    // Each window: {x, y, w, h, frames to open, style, border, frames open so far, closing}
    private static Vector windows = new Vector();

    public static int tick() {
        long now = System.currentTimeMillis();
        // The first call returns 0 because there is no previous tick. After that it returns the
        // milliseconds between calls, narrowed to int.
        int elapsed = lastTick == 0 ? 0 : (int) (now - lastTick);
        lastTick = now;
        return elapsed;
    }

    public static int[] createWindow(int x, int y, int w, int h, int openFrames, int style, int border) {
        // Index 7 starts at 0, so the window opens from nothing. ready stays false until update
        // has grown the newest window fully open.
        int[] window = {x, y, w, h, openFrames, style, border, 0, 0};
        windows.addElement(window);
        ready = false;
        return window;
    }

    public static void closeWindow(int[] window) {
        windows.removeElement(window);
    }

    /**
     * The window shrinks away over the frames it took to open.
     */
    public static void hideWindow(int[] window) {
        if (window != null) {
            window[8] = 1;
        }
    }

    public static void reset() {
        clear();
        mode = 3;
        slowMode = false;
    }

    public static void clear() {
        windows.removeAllElements();
        dialogWindow = null;
        choiceWindow = null;
        ready = false;
    }

    /**
     * Mode 0 draws the cut-scene bars, mode 3 takes them away.
     */
    public static void setMode(int newMode) {
        mode = newMode;
        scrollTimer = 0;
    }

    public static void update() {
        // Walking backwards lets removeElementAt(i) drop a window without skipping the one after
        // it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            int[] w = (int[]) windows.elementAt(i);
            if (w[8] != 0) {
                // A closing window counts down from however far it had opened, so one closed half
                // open vanishes in half the frames. It leaves the list once the count reaches 0.
                if (--w[7] <= 0) {
                    windows.removeElementAt(i);
                }
            } else if (w[7] < w[4]) {
                w[7]++;
            }
        }
        // With no windows left, ready keeps its last value; only clear and createWindow set it
        // false.
        if (!windows.isEmpty()) {
            int[] newest = (int[]) windows.lastElement();
            ready = newest[8] == 0 && newest[7] >= newest[4];
        }
        int target = mode == 0 ? 30 : 0;
        if (scrollOffset != target) {
            // Both targets are multiples of 5, so the bars stop exactly on them: 0 to 30 takes six
            // updates. scrollTimer then counts the frames they have stood still.
            scrollOffset += scrollOffset < target ? 5 : -5;
            scrollTimer = 0;
        } else {
            scrollTimer++;
        }
    }

    public static void drawWindows(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < windows.size(); i++) {
            int[] w = (int[]) windows.elementAt(i);
            // The height grows in equal steps, and y keeps the window centred while it grows.
            // Example: h 100 with 8 frames to open is 25 after 2 frames. Frames to open is the
            // divisor here, so it must be at least 1.
            int h = w[3] * w[7] / w[4];
            int y = w[1] + (w[3] - h) / 2;
            // A window with no frames open yet, or one fully closed, draws nothing at all.
            if (h <= 0) continue;
            Util.fillAlpha(g, w[0], y, w[2], h, w[5]);
            for (int b = 0; b < w[6]; b++) {
                // Each border ring is inset one pixel on every side; the second ring is white and
                // the others blue.
                drawFrame(g, w[0] + b, y + b, w[2] - 2 * b, h - 2 * b, b == 1 ? 0xFFFFFF : 0x6080C0);
            }
        }
    }

    public static void drawOverlay(Graphics g) {
        if (scrollOffset > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, scrollOffset);
            g.fillRect(0, 320 - scrollOffset, 240, scrollOffset);
        }
    }

    /**
     * A one-pixel rectangle outline; the alpha byte of the colour is ignored.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int argb) {
        g.setColor(argb & 0xFFFFFF);
        // drawRect covers w + 1 by h + 1 pixels, so the outline is drawn one smaller to fill
        // exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
