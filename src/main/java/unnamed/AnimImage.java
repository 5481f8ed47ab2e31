package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image that animations cut their frames from; released when its map's animations are, and
 * loaded again by AnimationLoader.refreshImages.
 */
public final class AnimImage {
    public final String name;
    public Image image;

    /**
     * The picture stays null until refreshImages loads it by this name.
     */
    public AnimImage(String name) {
        this.name = name;
    }

    public void release() {
        image = null;
    }
}
