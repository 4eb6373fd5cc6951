/*
 * Reads a map file on a background thread and passes each tile record to the shared map memory,
 * reporting progress and honouring cancellation. The file starts with a header (latitude,
 * longitude, zoom and tile count), which also seeds the last three slots of
 * Settings.layerViewports. After the tile loop, even on error or cancel, the memory is marked
 * complete and the view is reset. Failures end in an error alert shown over the owner screen.
 */
package unnamed;

import app.MapMidlet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class MapLoader implements Runnable, ProgressCancellable {

    private StatusListener progressListener;
    private volatile boolean cancelled;
    private String path;
    private Displayable owner;

    public MapLoader(String path, Displayable owner) {
        this.path = path;
        this.owner = owner;
        // The loader thread starts as soon as the object is built.
        new Thread(this).start();
    }

    public final void run() {
        try {
            loadMap();
        } finally {
            // The listener is dropped once loading ends, whatever the outcome.
            progressListener = null;
        }
    }

    private void loadMap() {
        boolean oversize = false;
        int tilesAdded = 0;
        int minZoom = 50;
        int maxZoom = 0;
        long fileSize = 0L;

        StreamConnection conn = null;
        InputStream is = null;

        long lastProgress = System.currentTimeMillis();
        try {
            try {
                conn = (StreamConnection) Connector.open("file:///" + path, Connector.READ);

                try {
                    fileSize = ((FileConnection) conn).fileSize();
                } catch (Throwable e) {
                    // If the size cannot be read, for example when the connection is not a
                    // FileConnection, a size of 1 lets the load go ahead.
                    fileSize = 1;
                }
                // With 1,000,000 bytes free, the limit is 1,200,000, so a 1,300,000-byte file is
                // refused as oversize.
                if (fileSize > DeviceInfo.availableMemory() + 200000) {
                    oversize = true;
                    throw new Exception("Map oversize! " + fileSize);
                }
                is = conn.openInputStream();
                ScreenManager.instance.repaint();

                byte[] data = new byte[30000];

                // header: two degree/minute pairs, the zoom and the tile count
                {
                    int b1 = is.read();
                    int b2 = is.read();
                    // Degrees plus minutes over 60: bytes 55 and 45 give 55.75.
                    latitude = b1 + b2 / 60.0;
                }
                {
                    int b1 = is.read();
                    int b2 = is.read();
                    longitude = b1 + b2 / 60.0;
                }
                {
                    zoom = is.read();
                    // The last three slots of Settings.layerViewports receive latitude, longitude
                    // and zoom.
                    Settings.layerViewports[Settings.layerViewports.length - 1] = zoom;
                    Settings.layerViewports[Settings.layerViewports.length - 2] = (float) longitude;
                    Settings.layerViewports[Settings.layerViewports.length - 3] = (float) latitude;
                }
                int totalTiles;
                {
                    int b1 = is.read();
                    int b2 = is.read();
                    int b3 = is.read();
                    int b4 = is.read();
                    // Big-endian 32-bit value: bytes 0, 0, 2, 88 give 600.
                    totalTiles = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
                }
                try {
                    ScreenManager.instance.repaint();
                    ScreenManager.instance.serviceRepaints();
                } catch (Exception e) {
                }
                try {
                    ResourceStrings.get(279);
                    // A single tile object is reused for every record; only its coordinates and
                    // zoom are overwritten before each addTile call.
                    Tile dummyTile = new LayerTile(5, 5, 5, (byte) 8, false);
                    // each tile: x, y, level, one skipped byte, data length and the data
                    for (int tileIdx = 0; tileIdx < totalTiles; tileIdx++) {
                        // Cancellation is checked once per record, so a tile already being read is
                        // finished first.
                        if (cancelled) {
                            break;
                        }
                        if (progressListener != null &&
                                System.currentTimeMillis() - lastProgress > 2000) {
                            String status = ResourceStrings.get(111) + tileIdx + '/' + totalTiles;
                            // Progress is reported at most every two seconds, as a percentage:
                            // tile 150 of 600 gives 25. With zero tiles the loop never runs, so
                            // there is no division by zero.
                            progressListener.showStatus((byte) (tileIdx * 100 / totalTiles), status);
                            lastProgress = System.currentTimeMillis();
                        }
                        {
                            int b1 = is.read();
                            int b2 = is.read();
                            int b3 = is.read();
                            int b4 = is.read();
                            dummyTile.tileX = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
                        }
                        {
                            int b1 = is.read();
                            int b2 = is.read();
                            int b3 = is.read();
                            int b4 = is.read();
                            dummyTile.tileY = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
                        }
                        {
                            int tileZoom = 0;
                            int b1 = is.read();
                            int b2 = is.read();
                            int b3 = is.read();
                            int b4 = is.read();
                            tileZoom = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
                            dummyTile.zoom = tileZoom;
                            // minZoom starts at 50 and maxZoom at 0, so the reported range is clamped by
                            // those starting values.
                            if (tileZoom < minZoom) {
                                minZoom = tileZoom;
                            }
                            if (tileZoom > maxZoom) {
                                maxZoom = tileZoom;
                            }
                        }
                        {
                            is.read();
                        }
                        int dSize = 0;
                        {
                            int b1 = is.read();
                            int b2 = is.read();
                            int b3 = is.read();
                            int b4 = is.read();
                            dSize = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
                            // A negative last byte means read hit end of stream. A negative total
                            // means the top bit was set. Either ends the load.
                            if (b4 < 0 || dSize < 0) {
                                throw new IOException("Bad tile size " + dSize);
                            }
                            // The buffer only grows, starting at 30000 bytes, and it is reused for
                            // every tile. Only its first dSize bytes belong to the current record.
                            if (dSize > data.length) {
                                data = new byte[dSize];
                            }
                        }

                        int offset = 0;
                        // read may return fewer bytes than asked for, so it loops until exactly
                        // dSize bytes have arrived.
                        while (offset != dSize) {
                            int r = is.read(data, offset, dSize - offset);
                            if (r < 0) {
                                throw new EOFException();
                            }
                            offset += r;
                        }

                        ScreenManager.instance.memory.addTile(dummyTile, data, dSize);

                        tilesAdded++;
                    }
                } finally {
                    // These steps run even after a cancel or an exception in the loop, so the
                    // tiles added so far stay usable.
                    ScreenManager.instance.memory.setComplete(true);
                    ScreenManager.instance.memory.finishLoading();
                    ScreenManager.instance.resetView();
                    if (!cancelled) {
                        // The summary shows tiles added over the total and the zoom range, e.g.
                        // 598/600 and M: 3-12. An error inside the loop produces this summary and
                        // then the error alert below.
                        MapMidlet.showmsg(ResourceStrings.get(90), ResourceStrings.get(174) + ":" + String.valueOf(tilesAdded) + "/" + String.valueOf(totalTiles) +
                                " \nM: " + String.valueOf(minZoom) + '-' + String.valueOf(maxZoom),
                                AlertType.INFO, owner);
                    }
                }
            } finally {
                // The stream is closed before its connection. An exception while closing also
                // reaches the alert handler.
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
        } catch (Throwable ex) {
            Alert a;
            // An oversize file reports its size plus 100000 against the free memory. Other
            // failures show the exception text.
            if (oversize) {
                a = new Alert(ResourceStrings.get(90),
                        ResourceStrings.get(212) + ':' + String.valueOf(fileSize + 100000L) +
                        "\n" + ResourceStrings.get(211) + ':' + String.valueOf(DeviceInfo.availableMemory()), null, AlertType.ERROR);
            } else {
                a = new Alert(ResourceStrings.get(90),
                        ResourceStrings.get(182) + ' ' + ex.toString(), null, AlertType.ERROR);
            }
            a.setTimeout(5000);
            ScreenManager.showAlert(a, owner);
        }
    }
    /**
     * Header values from the last load, also copied into Settings.layerViewports.
     */
    private double latitude;
    private double longitude;
    private int zoom;

    public final void setProgressListener(StatusListener pl) {
        progressListener = pl;
    }

    public final void cancel() {
        // Only sets the flag; the loader thread notices it before the next tile.
        cancelled = true;
    }
}
