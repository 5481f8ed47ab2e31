package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the tiles of the loaded map that the camera sees.
 */
public final class GameMap {
    // First and last visible column and row, and the camera they were worked out for
    private static int[] view;
    public MapLoader data;

    public static void initStatics() {
        view = new int[6];
    }

    public GameMap(MapLoader data) {
        this.data = data;
    }

    /**
     * Works out the visible tiles when the camera has moved, or always when forced.
     */
    public void update(int camX, int camY, boolean force) {
        // view[4] and view[5] keep the camera, so the tiles are only worked out again when it
        // moves.
        if (!force && view[4] == camX && view[5] == camY) {
            return;
        }
        view[4] = camX;
        view[5] = camY;
        view[0] = camX / MapLoader.TILE;
        view[1] = camY / MapLoader.TILE;
        // 239 and 319 are the view's last pixel, so a tile the view touches by one pixel is still
        // drawn.
        view[2] = Math.min(data.columns - 1, (camX + 239) / MapLoader.TILE);
        view[3] = Math.min(data.rows - 1, (camY + 319) / MapLoader.TILE);
    }

    public void draw(Graphics g, int camX, int camY) {
        g.setClip(0, 0, 240, 320);
        // Nothing is drawn until the layers and the tile image exist.
        if (data.layers == null || MapLoader.cache == null) {
            return;
        }
        // Rows and columns before 0 are skipped.
        for (int row = Math.max(0, view[1]); row <= view[3]; row++) {
            for (int column = Math.max(0, view[0]); column <= view[2]; column++) {
                int tile = data.getTile(column, row);
                // Tile n is cut at x n*TILE of the one-row tile image.
                g.drawRegion(MapLoader.cache, tile * MapLoader.TILE, 0, MapLoader.TILE, MapLoader.TILE, 0,
                        column * MapLoader.TILE - camX, row * MapLoader.TILE - camY, 20);
            }
        }
    }
}
