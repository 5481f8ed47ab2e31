package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state as bits: 1 up, 2 down, 4 left, 8 right, 0x1000 left soft, 0x2000 right soft, 0x4000 fire,
 * 0x8000 clear. Presses are latched as they arrive and become visible to
 * the game at the next update, so a tap shorter than a frame is still seen once.
 */
public final class Input {
    // Keys held now, written by the canvas key handlers and by code that simulates a key
    public static int keys;
    // Keys pressed since the last update
    private static int latched;
    // Keys as they stood at the last setKeys or update
    private static int last;
    /**
     * Keys that went down this frame, as the last update worked them out
     */
    private static int pressed;
    /**
     * Keys down at the last update
     */
    private static int held;

    /**
     * Host key codes -1 to -8 and the codes 3 to 7 that pointerPressed sends for left, right, fire,
     * left soft and right soft give the same bits.
     */
    public static int mapKey(int keyCode) {
        // Unknown codes fall through to 0, so they set no bit
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                return 1;
            case -2:
            case Canvas.KEY_NUM8:
                return 2;
            case -3:
            case 3:
            case Canvas.KEY_NUM4:
                return 4;
            case -4:
            case 4:
            case Canvas.KEY_NUM6:
                return 8;
            case -5:
            case 5:
            case Canvas.KEY_NUM5:
                return 0x4000;
            case -6:
            case 6:
                return 0x1000;
            case -7:
            case 7:
                return 0x2000;
            case -8:
                return 0x8000;
        }
        return 0;
    }

    public static void setKeys(int k) {
        // Only a key that was up at the last call or update latches. A key still down across
        // repeated events counts once, and one released before the update stays latched.
        latched |= k & ~last;
        last = k;
    }

    /**
     * Once a frame: what was latched, and what was set into keys directly, becomes pressed.
     */
    public static void update() {
        // A key written straight into keys, without setKeys, counts when it was not in last. For
        // example last 0 and keys 4 give pressed 4.
        pressed = latched | (keys & ~last);
        latched = 0;
        last = keys;
        held = keys;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean anyPressed() {
        return pressed != 0;
    }

    /**
     * Drops what this frame has seen and what is held. A press latched since this frame's update is
     * kept for the next frame.
     */
    public static void clear() {
        // latched is left alone, so a press that arrives between update and clear still shows next
        // frame.
        keys = 0;
        last = 0;
        pressed = 0;
        held = 0;
    }
}
