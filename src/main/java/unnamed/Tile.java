package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * One map tile: its grid position and zoom, source type and tile type, and the image once loaded.
 * By default a tile is served from the tile cache or else downloaded over HTTP on its loader
 * thread; subclasses fix the tile type and may load from elsewhere.
 */
public class Tile implements Runnable {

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
        this.key = sourceType;
    }

    public static void setLargeCache(boolean large) {
        largeCache = large;
    }

    /**
     * Asks the cache first; a tile not served from there is loaded on its own loader thread.
     */
    public void loadImmediately() {
        enqueue();
        if (!loaded) {
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    /**
     * Serves the tile from the tile cache when it is stored there.
     */
    public void enqueue() {
        if (!loaded) {
            loaded = ScreenManager.instance.memory.request(this);
        }
    }

    public void run() {
        load();
        loaderThread = null;
        try {
            ScreenManager.instance.repaint();
        } catch (Throwable e) {
        }
    }

    /**
     * Downloads the tile image over HTTP and stores it into the tile cache. Blocks until done.
     */
    public void load() {
        if (loaded || !ScreenManager.instance.alphaEnabled) {
            return;
        }
        HttpConnection request = null;
        InputStream in = null;
        try {
            try {
                String imageURL = sourceType == 16
                                  ? Constants.tileUrl(tileX, tileY, zoom, tileType)
                                  : Settings.tileServerUrl + String.valueOf(tileX) + "&y=" + String.valueOf(tileY) + "&zoom=" + String.valueOf(18 - zoom);
                request = HttpUtil.openConnection(imageURL);
                in = request.openInputStream();
                status = ResourceStrings.get(42);
                if ("image/png".equals(request.getType())) {
                    int length = (int) request.getLength();
                    ByteArrayOutputStream received = new ByteArrayOutputStream(length > 0 ? length : 4096);
                    byte[] chunk = new byte[4096];
                    int readBytes = 0;
                    int count;
                    while ((count = in.read(chunk, 0, chunk.length)) >= 0) {
                        received.write(chunk, 0, count);
                        readBytes += count;
                        if (length > 0) {
                            progress = (byte) ((long) readBytes * 100 / length);
                        }
                    }
                    byte[] buffer = received.toByteArray();
                    ScreenManager.frameCounter += buffer.length;
                    image = Image.createImage(buffer, 0, buffer.length);
                    ScreenManager.instance.memory.store(this, buffer);
                } else {
                    status = String.valueOf(request.getResponseCode());
                }
                loaded = true;
            } finally {
                progress = 0;
                if (in != null) {
                    in.close();
                }
                if (request != null) {
                    request.close();
                }
            }
        } catch (Throwable e) {
            status = ResourceStrings.get(41);
        }
    }
}
