package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Opens the game's data files from the jar.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Null when the jar has no such file; the miss is logged
     */
    public DataInputStream open(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            Debug.log("missing resource " + path);
            return null;
        }
        return new DataInputStream(in);
    }

    /**
     * Opens a file made of one block per map, each an int byte count and the block, at the start
     * of map mapId's block.
     */
    public DataInputStream open(String path, int mapId) throws java.io.IOException {
        DataInputStream dis = open(path);
        // Each earlier block is skipped by its own length, so reaching map n reads n lengths.
        for (int i = 0; i < mapId; i++) {
            dis.skipBytes(dis.readInt());
        }
        // The chosen block's length is read and dropped, leaving the stream at its first byte.
        dis.readInt();
        return dis;
    }
}
