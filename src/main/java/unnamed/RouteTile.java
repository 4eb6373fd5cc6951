package unnamed;

/**
 * Tile of tile type 2, the second detail level of an online map type; it is served from the tile
 * cache or downloaded like any online tile (MapTile).
 */
public final class RouteTile extends MapTile {

    public RouteTile(int x, int y, int zoom, byte sourceType, boolean loadNow) {
        super(x, y, zoom, sourceType, false);
        this.tileType = 2;
        // Tile's constructor set key to sourceType alone; for example, tileType 2 with source type
        // 4 gives key 6.
        this.key = (byte) (this.tileType + this.sourceType);
        if (loadNow) {
            this.loadImmediately();
        }
    }
}
