package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One map tile: its grid position and zoom, source type and tile type, and the image once loaded.
 * By default a tile is served from the tile cache, or else loaded on its loader thread by its
 * subclass.
 */
public abstract class Tile implements Runnable {

    /** Keeps a larger tile cache when set. */
    public static boolean largeCache;

    public int tileX;
    public int tileY;
    public int zoom;
    /** Map source (map type) code: 0, 4, 8, ... 24; 8 is the offline layers. */
    public byte sourceType;
    /** Tile type (detail level) 1, 2 or 3. */
    public byte tileType;
    /** tileType plus sourceType, the cache key of the tile's kind. */
    public byte key;
    public boolean loaded;
    public String status;
    public byte progress;
    public Image image;
    public Thread loaderThread;
    public Thread decoderThread;

    public Tile(int x, int y, int zoom, byte sourceType) {
        this.tileX = x;
        this.tileY = y;
        this.zoom = zoom;
        this.sourceType = sourceType;
        // key is sourceType alone until a subclass adds its tileType.
        this.key = sourceType;
    }

    public static void setLargeCache(boolean large) {
        largeCache = large;
    }

    /**
     * Asks the cache first; a tile not served from there is loaded on its own loader thread.
     */
    public void loadImmediately() {
        // The cache is asked on the calling thread, so a cached tile needs no thread of its own.
        loadFromCache();
        // loadFromCache() must set loaded on a hit, or a loader thread starts anyway.
        if (!loaded) {
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    /**
     * Serves the tile from the tile cache when it is stored there.
     */
    public abstract void loadFromCache();

    public void run() {
        load();
        // Cleared after the load, so a non-null loaderThread means a load is still running.
        loaderThread = null;
        // A failing repaint must not leave an exception on the loader thread.
        try {
            ScreenManager.instance.repaint();
        } catch (Throwable e) {
        }
    }

    /**
     * Loads the tile's image; blocks until done.
     */
    public abstract void load();
}
