/*
 * Tests the map canvas against a local TileServer whose tile URL is passed through the "tile-url"
 * system property. One test checks that painted tiles match the server's own pixels after a
 * held-key pan and a zoom. Others check the Mercator projection round trip, that buildTables and
 * collectFlags invert each other, how setLayerFlags splits a byte, zoom key limits, drags and taps
 * with turned axes at the map edge, and the tile cache surviving a close. painted and settle are
 * the pixel helpers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.TileServer;

/** The map view: online tiles from the tile server stand-in, key pan and zoom, and their rules. */
public class MapViewTest {

    private static TileServer server;

    @BeforeClass
    public static void startTileServer() throws Exception {
        server = new TileServer(0, null);
        // Set before a canvas starts. The URL ends in "x=", so x, "&y=" and "&zoom=" can be
        // appended, as settle does.
        System.setProperty("tile-url", "http://127.0.0.1:" + server.port() + "/tile?x=");
    }

    @AfterClass
    public static void stopTileServer() {
        server.stop();
    }

    /** The pixel the canvas paints at the given offset from the screen centre. */
    static int painted(ScreenManager c, int dx, int dy) {
        // Paints a full frame into an off-screen image and reads one pixel at the given offset
        // from the screen centre, without alpha.
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, ScreenManager.centerX + dx, ScreenManager.centerY + dy, 1, 1);
        return px[0] & 0xffffff;
    }

    /** Waits until the map centre shows the stand-in's pixel of the current view; returns it. */
    private static int settle(ScreenManager c) throws Exception {
        // The centre pixel is found in 256-pixel tiles: tile index is scroll >> 8 and the offset
        // inside the tile is scroll & 255. The server's zoom parameter is 18 - zoomLevel. For
        // example, scrollX 70000 gives tile 273 (69888) and offset 112.
        BufferedImage tile = ImageIO.read(new URL(Settings.tileServerUrl + (c.scrollX >> 8) + "&y="
                + (c.scrollY >> 8) + "&zoom=" + (18 - c.zoomLevel)));
        int want = tile.getRGB(c.scrollX & 255, c.scrollY & 255) & 0xffffff;
        int got = -1;
        // Polls up to 10 s, so tiles still loading do not fail the check early.
        for (int i = 0; i < 100 && got != want; i++) {
            Thread.sleep(100);
            got = painted(c, 0, 0);
        }
        // Hex strings make a failure message readable as colours.
        assertEquals(Integer.toHexString(want), Integer.toHexString(got));
        return got;
    }

    @Test
    public void tilesOfTheServerAreDrawnAndFollowKeyPanAndZoom() throws Exception {
        ScreenManager c = Emulator.start();
        int start = settle(c);
        int x = c.scrollX;
        int right = c.getKeyCode(Canvas.RIGHT);
        // 30 key repeats between press and release; the step grows with each repeat, so the total
        // exceeds one tile width, 256 px.
        c.keyPressed(right);
        for (int i = 0; i < 30; i++) {
            c.keyRepeated(right);
        }
        c.keyReleased(right);
        // the step grows while the key is held
        assertTrue(c.scrollX - x > 256);
        int panned = settle(c);
        assertTrue(panned != start);
        int zoom = c.zoomLevel;
        c.keyPressed(49);
        c.keyReleased(49);
        // The zoom is applied asynchronously, so the test polls up to 5 s for it to change.
        for (int i = 0; i < 50 && c.zoomLevel == zoom; i++) {
            Thread.sleep(100);
        }
        assertEquals(zoom + 1, c.zoomLevel);
        assertTrue(settle(c) != panned);
    }

    @Test
    public void projectionRoundTrip() {
        double[][] points = {{50, 10}, {-33.9, 151.2}, {0, 0}, {84.9, -179.9}};
        int[] zooms = {1, 4, 12, 20};
        for (int z = 0; z < zooms.length; z++) {
            int zoom = zooms[z];
            // Degrees per pixel at this zoom, 360 / worldSize; the coordinates read back may
            // differ by at most one pixel's worth.
            double pixel = 360.0 / Constants.worldSize(zoom);
            for (int p = 0; p < points.length; p++) {
                int x = Constants.projectX(points[p][1], zoom);
                int y = Constants.projectY(points[p][0], zoom);
                // Inverting and projecting again must return the same integer pixel, not just one
                // nearby.
                assertEquals(x, Constants.projectX(Constants.xToLongitude(x, zoom), zoom));
                assertEquals(y, Constants.projectY(Constants.yToLatitude(y, zoom), zoom));
                assertEquals(points[p][1], Constants.xToLongitude(x, zoom), pixel);
                assertEquals(points[p][0], Constants.yToLatitude(y, zoom), pixel);
            }
            // beyond the square Mercator plane a latitude stays on its edge
            assertEquals(0, Constants.projectY(89.9, zoom));
        }
    }

    @Test
    public void buildTablesAndCollectFlagsAreInverses() throws Exception {
        ScreenManager c = Emulator.start();
        // 15 flag sets: 13 with a single flag each, one with all 13 set, and one without every
        // index where i % 3 == 1.
        boolean[][] sets = new boolean[15][13];
        for (int i = 0; i < 13; i++) {
            sets[i][i] = true;
        }
        for (int i = 0; i < 13; i++) {
            sets[13][i] = true;
            sets[14][i] = i % 3 != 1;
        }
        try {
            for (int s = 0; s < sets.length; s++) {
                c.buildTables(sets[s]);
                boolean[] back = new boolean[13];
                c.collectFlags(back);
                assertArrayEquals("set " + s, sets[s], back);
            }
            // With no flag set the layout table is empty.
            c.buildTables(new boolean[13]);
            assertEquals(0, c.layoutModeTable.length);
        } finally {
            // The configured Settings.mapTypes are restored even when an assertion fails, so other
            // tests keep the normal tables.
            c.buildTables(Settings.mapTypes);
        }
    }

    @Test
    public void setLayerFlagsAppliesOnlyAnOfferedTypeAndDetail() throws Exception {
        ScreenManager c = Emulator.start();
        // The current type and detail are combined into one byte and set back in finally.
        byte current = (byte) (c.layoutMode | c.detail);
        boolean[] flags = new boolean[13];
        flags[2] = true;
        flags[5] = true;
        try {
            c.buildTables(flags);
            // type 4 detail 2: the second slice
            c.setLayerFlags((byte) 6);
            assertEquals(4, c.mapType);
            assertEquals(2, c.mapDetail);
            assertEquals(4, c.layoutMode);
            assertEquals(2, c.detail);
            assertEquals(1, c.layoutIndex);
            assertEquals(0, c.detailIndex);
            // type 0 detail 1 is not offered: nothing changes
            c.setLayerFlags((byte) 1);
            assertEquals(4, c.mapType);
            assertEquals(2, c.mapDetail);
            // the bit above the type bits is ignored: type 0 detail 3
            c.setLayerFlags((byte) 0x83);
            assertEquals(0, c.mapType);
            assertEquals(3, c.mapDetail);
            assertEquals(0, c.layoutIndex);
        } finally {
            c.buildTables(Settings.mapTypes);
            c.setLayerFlags(current);
        }
    }

    @Test
    public void zoomKeysStayWithin1To20() throws Exception {
        ScreenManager c = Emulator.start();
        ScreenManager.screenMode = 1;
        try {
            // Traced with screenMode 1: from 19, key 55 leaves the zoom at 19, key 49 raises it to
            // 20, and a second 49 stays at 20. From 2, key 57 leaves 2, key 51 lowers it to 1, and
            // again stays at 1.
            c.requestedZoom = 19;
            int[] keys = {55, 49, 49};
            int[] steps = {19, 20, 20};
            for (int i = 0; i < keys.length; i++) {
                c.keyPressed(keys[i]);
                c.keyReleased(keys[i]);
                assertEquals(steps[i], c.requestedZoom);
            }
            c.requestedZoom = 2;
            keys = new int[] {57, 51, 51};
            steps = new int[] {2, 1, 1};
            for (int i = 0; i < keys.length; i++) {
                c.keyPressed(keys[i]);
                c.keyReleased(keys[i]);
                assertEquals(steps[i], c.requestedZoom);
            }
        } finally {
            // Cancels any pending zoom task and resets requestedZoom, so the canvas is not left at
            // a zoom the other tests don't expect.
            if (c.pollTask != null) {
                c.pollTask.cancel();
            }
            c.requestedZoom = c.zoomLevel;
        }
    }

    @Test
    public void aDragOrTapWithTurnedAxesStaysInsideTheMap() throws Exception {
        ScreenManager c = Emulator.start();
        ScreenManager.screenMode = 1;
        ScreenManager.navActive = false;
        int x = c.scrollX;
        int y = c.scrollY;
        // 10 px inside the east edge of the world at the current zoom.
        int edge = Constants.worldSize(c.zoomLevel) - 10;
        int cx = ScreenManager.centerX;
        int cy = ScreenManager.centerY;
        // With the axes turned, vertical pointer movement becomes horizontal map movement.
        c.screenRotated = true;
        try {
            // Both the drag and the tap would move east past the edge; the assertions require
            // scrollX to stay exactly at edge.
            c.scrollX = edge;
            // a short move sideways and a long one up, which turns into a move east
            c.pointerPressed(cx, cy);
            c.pointerDragged(cx + 1, cy - 50);
            assertEquals(edge, c.scrollX);
            // a tap well below the centre, which turns into a jump east
            c.pointerPressed(cx, cy);
            c.pointerReleased(cx - 1, cy + 50);
            assertEquals(edge, c.scrollX);
        } finally {
            c.screenRotated = false;
            c.scrollX = x;
            c.scrollY = y;
        }
    }

    @Test
    public void aDownloadedTileIsServedFromTheCacheNextTime() throws Exception {
        ScreenManager c = Emulator.start();
        // Tile 300,200 at zoom 11 with type byte 0; it is not in the cache before load() downloads
        // it.
        MapTile first = new MapTile(300, 200, 11, (byte) 0, false);
        first.loadFromCache();
        assertFalse(first.loaded);
        first.load();
        assertNotNull(first.image);
        // the exit closes the cache; the next start reads it again
        c.memory.close(false);
        MapTile again = new MapTile(300, 200, 11, (byte) 0, false);
        again.loadFromCache();
        assertTrue(again.loaded);
        // The cached image may appear asynchronously after loadFromCache, so the test polls up to
        // 5 s.
        for (int i = 0; i < 50 && again.image == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(again.image);
        // another map type is another tile
        MapTile other = new MapTile(300, 200, 11, (byte) 4, false);
        other.loadFromCache();
        assertFalse(other.loaded);
    }
}
