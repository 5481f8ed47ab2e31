package unnamed;

/**
 * The 240x320 view into the map. x and y are its top left corner in map pixels; it centres on the
 * focus point, kept inside the map.
 */
public final class Camera {
    public static int x;
    public static int y;
    public static int focusX;
    public static int focusY;
    // The actor the camera follows instead of the hero, while a script moves it
    public static Actor target;
    public static boolean enabled = true;
    // {left, top, right, bottom} of the view in map pixels
    public static short[] viewRect = new short[4];

    /**
     * Moves toward the focus, a quarter of the way a frame when smooth (the last few pixels at
     * once), else all the way.
     */
    public static void update(boolean smooth) {
        if (!enabled) {
            return;
        }
        // The corner is the focus less half the view, kept within 0 and the map size less the
        // view; focus 300 gives 180.
        int wantX = clamp(focusX - 120, GameCanvas.mapData.data.width - 240);
        int wantY = clamp(focusY - 160, GameCanvas.mapData.data.height - 320);
        if (smooth) {
            // 100 pixels away moves 25; under 4 away the quarter is 0, so the rest is taken at
            // once.
            x += (wantX - x) / 4 != 0 ? (wantX - x) / 4 : wantX - x;
            y += (wantY - y) / 4 != 0 ? (wantY - y) / 4 : wantY - y;
        } else {
            x = wantX;
            y = wantY;
        }
        viewRect[0] = (short) x;
        viewRect[1] = (short) y;
        viewRect[2] = (short) (x + 240);
        viewRect[3] = (short) (y + 320);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /**
     * Centres the view on (cx, cy) at once, and keeps that as the focus.
     */
    public static void moveTo(int cx, int cy) {
        focusX = cx;
        focusY = cy;
        update(false);
    }
}
