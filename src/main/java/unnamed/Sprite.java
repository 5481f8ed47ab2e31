package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays an animation's actions. An action steps every third update; one that does not loop stops
 * at endFrame and then has state 4.
 */
public final class Sprite {
    public Animation animation;
    // Screen point drawn at when the sprite has no owner
    public int x;
    public int y;
    // The action playing, or -1 while one frame is held
    public int action;
    /**
     * step indexes the action's frame list; frame is the animation frame shown
     */
    public int step;
    public int frame;
    // Step where the action stops; -1 loops
    public int endFrame;
    private int ticks;
    /**
     * Bit 4 is set once an action that does not loop has reached endFrame
     */
    private int state;

    public Sprite(Animation animation, int x, int y, int action) {
        this.animation = animation;
        this.x = x;
        this.y = y;
        setAction(action, false);
    }

    public void setAction(int newAction, boolean loop) {
        action = newAction;
        step = 0;
        ticks = 0;
        state = 0;
        frame = animation.actions[action][0];
        // endFrame is the last step: an action of 4 frames stops at step 3
        endFrame = loop ? -1 : animation.actions[action].length - 1;
    }

    public void setFrame(int newFrame) {
        action = -1;
        frame = newFrame;
    }

    public void update() {
        // A held frame never advances. Otherwise only every third call steps.
        if (action < 0 || ++ticks < 3) {
            return;
        }
        ticks = 0;
        // Stays on the last step; bit 4 stays set until the next setAction.
        if (endFrame >= 0 && step >= endFrame) {
            state |= 4;
            return;
        }
        // Wraps a looping action back to step 0
        step = (step + 1) % animation.actions[action].length;
        frame = animation.actions[action][step];
    }

    public boolean hasState(int mask) {
        return (state & mask) != 0;
    }

    public void draw(Graphics g) {
        drawAt(g, x, y);
    }

    /**
     * Draws at the owner's place in the map as the camera sees it, or at the sprite's own point.
     */
    public void drawWith(Graphics g, Actor owner) {
        if (owner == null) {
            draw(g);
        } else {
            // Owner position to pixels, then to the screen by the camera offset
            drawAt(g, (owner.posX >> 8) - Camera.x, (owner.posY >> 8) - Camera.y);
        }
    }

    private void drawAt(Graphics g, int px, int py) {
        // Nothing is drawn while the animation's image is not loaded
        AnimImage source = GameData.images[animation.image];
        Image image = source == null ? null : source.image;
        if (image == null) {
            return;
        }
        short[] f = animation.frames[frame];
        // Other drawing narrows the clip; the sprite may draw anywhere on the 240 by 320 screen
        g.setClip(0, 0, 240, 320);
        // A frame is {x, y, width, height} in the image, drawn with its bottom centre at the
        // point.
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, px, py, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void release() {
        animation = null;
    }
}
