package unnamed;

/**
 * Frames cut from one image, each {x, y, w, h} and drawn with its bottom centre at the sprite's
 * point, and actions, each a sequence of frame numbers.
 */
public final class Animation {
    /**
     * Index into GameData.images.
     */
    public int image;
    /**
     * Each frame {x, y, w, h}.
     */
    public short[][] frames;
    public byte[][] actions;

    public void release() {
        frames = null;
        actions = null;
    }
}
