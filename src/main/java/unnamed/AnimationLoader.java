/*
 * Reads the packed animation file and keeps track of which animations each map needs. loadListFor
 * reads the whole file once and keeps only each map's list of animation indexes. load reads a file
 * again and puts the listed animations into the shared tables, creating a holder for each image
 * they use but not its picture. refreshImages then fills in the pictures, and unload drops a
 * list's animations and their image holders.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Reads /bin/animation.bin: the image names, the animations, and for each map the list of
 * animations it uses.
 */
public final class AnimationLoader {
    /**
     * For each map, the animation indexes it uses; null until the file is first read.
     */
    private static int[][] mapLists;

    public static int[] loadListFor(int mapId) {
        if (mapLists == null) {
            try {
                DataInputStream dis = ResourceLoader.getInstance().open("/bin/animation.bin");
                // The image names and animations are read and thrown away only to reach the map
                // lists that follow them.
                GameData.readStrings(dis);
                int count = dis.readShort();
                for (int i = 0; i < count; i++) {
                    readAnimation(dis);
                }
                mapLists = new int[dis.readShort()][];
                for (int m = 0; m < mapLists.length; m++) {
                    short[] list = GameData.readShorts(dis);
                    mapLists[m] = new int[list.length];
                    for (int i = 0; i < list.length; i++) {
                        mapLists[m][i] = list[i];
                    }
                }
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mapLists[mapId];
    }

    /**
     * What the map that is left had loaded.
     */
    public static int[] unloadListFor(int mapId) {
        return loadListFor(mapId);
    }

    /**
     * Loads the listed animations that are not loaded yet, and creates their images.
     */
    public static void load(String path, int[] list, Animation[] animations, AnimImage[] images) {
        try {
            DataInputStream dis = ResourceLoader.getInstance().open(path);
            String[] names = GameData.readStrings(dis);
            int count = dis.readShort();
            for (int i = 0; i < count; i++) {
                Animation animation = readAnimation(dis);
                for (int j = 0; j < list.length; j++) {
                    // Skips indexes that are not in the list and ones already loaded, so an
                    // animation already in the table keeps its existing object.
                    if (list[j] != i || animations[i] != null) continue;
                    animations[i] = animation;
                    // Animations that share an image share one holder, which gets only a name
                    // here; refreshImages loads the picture.
                    if (images[animation.image] == null) {
                        images[animation.image] = new AnimImage(names[animation.image]);
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Animation readAnimation(DataInputStream dis) throws java.io.IOException {
        Animation animation = new Animation();
        animation.image = dis.readShort();
        animation.frames = new short[dis.readShort()][4];
        for (int f = 0; f < animation.frames.length; f++) {
            for (int k = 0; k < 4; k++) {
                animation.frames[f][k] = dis.readShort();
            }
        }
        animation.actions = new byte[dis.readShort()][];
        for (int a = 0; a < animation.actions.length; a++) {
            // Each action's length is a signed byte, so an action holds at most 127 frames.
            animation.actions[a] = new byte[dis.readByte()];
            dis.readFully(animation.actions[a]);
        }
        return animation;
    }

    public static void unload(int[] list, Animation[] animations, AnimImage[] images) {
        for (int i = 0; i < list.length; i++) {
            Animation animation = animations[list[i]];
            if (animation == null) continue;
            // The image holder is cleared along with the animation, so a later load creates it
            // again.
            if (images[animation.image] != null) {
                images[animation.image].release();
                images[animation.image] = null;
            }
            animation.release();
            animations[list[i]] = null;
        }
    }

    /**
     * Loads every created image that has no picture yet.
     */
    public static void refreshImages(AnimImage[] images) {
        for (int i = 0; i < images.length; i++) {
            // Only holders without a picture are loaded, so calling this after each load reads
            // each image once.
            if (images[i] != null && images[i].image == null) {
                images[i].image = Util.loadImage(images[i].name);
            }
        }
    }
}
