package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * One map of 16-pixel tiles and its scene actors, read from its block of /bin/map.bin: columns and
 * rows, a byte a tile (the tile's cell in the tile set image), then the actor records. Tiles 8 and
 * up stop walkers.
 */
public final class MapLoader {
    /**
     * Pixels per tile side
     */
    public static final int TILE = 16;
    private static MapLoader instance;
    // The tile set image, kept across maps
    public static Image cache;
    // Size in pixels
    public int width;
    public int height;
    public int columns;
    public int rows;
    // One layer of tiles
    public byte[][] layers;

    public static MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    /**
     * Reads the map and its actor records into GameData, and sizes the canvas's tables for them.
     */
    public void load(int mapId, String path) {
        try {
            // The stream starts at this map's block: a short column count, then a short row count
            DataInputStream dis = ResourceLoader.getInstance().open(path, mapId);
            columns = dis.readShort();
            rows = dis.readShort();
            width = columns * TILE;
            height = rows * TILE;
            // Row-major: tile (c, r) sits at r * columns + c, which setTile and getTile rely on
            layers = new byte[1][columns * rows];
            dis.readFully(layers[0]);
            // Every record is read before copying, so the flat array can be sized once
            int count = dis.readShort();
            short[][] records = new short[count][];
            int total = 0;
            for (int i = 0; i < count; i++) {
                records[i] = GameData.readShorts(dis);
                total += records[i].length;
            }
            dis.close();
            GameData.actorCount = count;
            GameData.actorData = new short[total];
            GameData.actorOffsets = new int[count];
            // actorOffsets[i] is where record i starts in actorData: records of 3 and 5 shorts
            // start at 0 and 3.
            for (int i = 0, at = 0; i < count; at += records[i].length, i++) {
                GameData.actorOffsets[i] = at;
                System.arraycopy(records[i], 0, GameData.actorData, at, records[i].length);
            }
            // One slot and one mask for each actor record of this map
            GameCanvas.actorSlots = new short[count];
            GameCanvas.actorCellMasks = new long[count];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tile set is loaded once and kept across maps; only release(true) makes the next load
        // read it again.
        if (cache == null) {
            cache = Util.loadImage("tiles");
        }
    }

    /**
     * Drops the tiles. aggressive also drops the tile set image.
     */
    public void release(boolean aggressive) {
        layers = null;
        if (aggressive) {
            cache = null;
        }
    }

    public void setTile(int layer, int column, int row, int tile) {
        // Stored as a signed byte, so getTile gives back -128..127 and only tiles 8..127 read as
        // solid.
        layers[layer][row * columns + column] = (byte) tile;
    }

    public int getTile(int column, int row) {
        return layers[0][row * columns + column];
    }

    /**
     * Outside the map counts as solid.
     */
    public boolean isSolid(int x, int y) {
        // Bounds are in pixels, not tiles
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return true;
        }
        // Pixel (40, 20) is tile (2, 1)
        return getTile(x / TILE, y / TILE) >= 8;
    }
}
