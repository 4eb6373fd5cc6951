package unnamed;

/**
 * Tile of tile type 1. With source type 8 it is an offline tile, read from the chosen external
 * packed image file (the canvas's layerReader) or else from the chosen internal layer in Memory; with
 * any other source it is an online tile like the others.
 */
public final class LayerTile extends MapTile {

    public LayerTile(int x, int y, int zoom, byte sourceType, boolean loadNow) {
        // Passes false so that loading waits until tileType and key below are set.
        super(x, y, zoom, sourceType, false);
        this.tileType = 1;
        // With source type 8 this gives key 9, the LAYER_KEY under which Memory indexes layer
        // tiles.
        this.key = (byte) (this.tileType + this.sourceType);
        if (loadNow) {
            this.loadImmediately();
        }
    }

    public void loadFromCache() {
        // Offline tiles are not kept in the tile cache.
        if (sourceType != 8) {
            super.loadFromCache();
        }
    }

    public void load() {
        if (sourceType != 8) {
            super.load();
            return;
        }
        // An offline tile is tried only once. loaded is set even when the layer had no such tile,
        // so no further attempt is made.
        if (loaded) {
            return;
        }
        ScreenManager sm = ScreenManager.instance;
        GeoImageReader reader = sm.layerReader;
        if (reader != null) {
            // Blocks until the file's header has been read.
            reader.loadImage(this);
        } else {
            sm.memory.loadLayerTile(this);
        }
        loaded = true;
    }
}
