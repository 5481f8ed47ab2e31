package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The transition of state 20: the view closes to black around the player and opens again, then
 * the script goes on.
 */
public final class Effects {
    public static Actor player;
    public static Effects current;
    // Half the size of the open square, step by step
    private int[] radii = new int[24];
    private int step;

    public Effects() {
        for (int i = 0; i < radii.length; i++) {
            // 24 steps from 240 down to 0 at step 12 and back to 220: closing, then opening.
            radii[i] = Math.abs(12 - i) * 20;
        }
    }

    public void release() {
        radii = null;
    }

    public static void update() {
        // With no effect, or after the last step, play goes on in state 16.
        if (current == null || ++current.step >= current.radii.length) {
            if (current != null) {
                current.release();
                current = null;
            }
            GameCanvas.switchState(16);
        }
    }

    public static void draw(Graphics g) {
        GameCanvas.drawGameWorld(g);
        if (current == null) {
            return;
        }
        int r = current.radii[current.step];
        int cx = (player.posX >> 8) - Camera.x;
        // The centre is 12 pixels above the feet, as the camera focus is.
        int cy = (player.posY >> 8) - 12 - Camera.y;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // Four black bands around the open square of side 2r.
        g.fillRect(0, 0, 240, cy - r);
        g.fillRect(0, cy + r, 240, 320 - cy - r);
        g.fillRect(0, cy - r, cx - r, 2 * r);
        g.fillRect(cx + r, cy - r, 240 - cx - r, 2 * r);
    }
}
