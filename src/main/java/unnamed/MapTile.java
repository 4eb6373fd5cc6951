package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Map tile image loaded over HTTP;
 * loaded tiles are stored into the tile cache.
 */
public class MapTile extends Tile {

    public MapTile(int x, int y, int zoom, byte sourceType, boolean loadNow) {
        super(x, y, zoom, sourceType);

        this.tileType = 3;
        // The key combines the tile type with the source type.
        this.key = (byte) (this.tileType + this.sourceType);

        if (loadNow) {
            this.loadImmediately();
        }
    }

    /**
     * Serves the tile from the tile cache when it is stored there.
     */
    public void loadFromCache() {
        if (!loaded) {
            // loaded holds whatever request() returns, which may be true before any download has
            // happened.
            loaded = ScreenManager.instance.memory.request(this);
        }
    }

    /**
     * Downloads the tile image and stores it into the tile cache.
     * This method blocks the caller until loading is complete.
     */
    public void load() {
        if (loaded) {
            // Already loaded; can make an immediate return.
            return;
        }

        if (!ScreenManager.instance.onlineMode) {
            // No connection currently available, return.
            return;
        }

        try {
            ScreenManager.instance.repaintIfDue();
            InputStream in = null;
            HttpConnection request = null;
            try {
                String imageURL = sourceType == 16
                                  ? Constants.tileUrl(tileX, tileY, zoom, tileType)
                                  : Settings.tileServerUrl + String.valueOf(tileX) + "&y=" + String.valueOf(tileY) + "&zoom=" + String.valueOf(18 - zoom);
                request = HttpUtil.openConnection(imageURL);
                in = request.openInputStream();

                status = ResourceStrings.get(42);
                ScreenManager.instance.repaintIfDue();
                String contentType = request.getType();
                int length = (int) request.getLength();

                // A missing Content-Length is -1 and adds nothing to the byte count.
                if (length > 0) {
                    ScreenManager.bytesReceived += length;
                }

                if (contentType.equals("image/png")) {
                    // PNG tiles need a known length, because reading stops at exactly length
                    // bytes.
                    if (length < 0) {
                        throw new IOException();
                    }
                    ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 4096));
                    byte[] chunk = new byte[4096];
                    int readBytes = 0;
                    while (readBytes != length) {
                        int count = in.read(chunk, 0, Math.min(chunk.length, length - readBytes));
                        if (count < 0) {
                            throw new EOFException();
                        }
                        received.write(chunk, 0, count);
                        readBytes += count;

                        // Uses a long so readBytes * 100 cannot overflow on large tiles.
                        this.progress = (byte) ((long) readBytes * 100 / length);
                    }
                    byte[] buffer = received.toByteArray();
                    // Save the tile into the tile cache
                    ScreenManager.instance.memory.store(this, buffer); 
                    
                    this.image = Image.createImage(buffer, 0, length);
                } else {
                    status = String.valueOf(request.getResponseCode());
                }
                // A non-PNG reply is also marked loaded, with the response code as its status, so
                // the tile is not asked for again.
                loaded = true;
                ScreenManager.downloadCompleted = true;
            } finally {
                try {
                    // If the connection failed to open, request is null; the resulting exception
                    // is caught below and sets the failure status.
                    request.close();
                } finally {
                    progress = 0;
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } catch (Throwable e) {
            status = ResourceStrings.get(41);
        }
    }
}
