/*
 * Holds KML placemarks, loaded from a bundled resource by loadResource or from a URL by a
 * background thread, and draws them over the map. startFetching launches run, which loops: it
 * fetches the URL, hands the stream to KmlParser together with this object, then waits for both
 * time and map movement. drawPlacemarks reads the records through projections cached for
 * savedZoomLevel, and updateProjection refreshes that cache. save and the stream constructor share
 * one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KmlDownloader extends unnamed.RecordSource implements ProgressCancellable {

    public long refreshInterval;
    public String url;
    public String caption;
    public String resourcePath;
    public boolean loadFailed;
    public boolean loading;
    private boolean stopRequested;
    private volatile Thread fetcher;

    public KmlDownloader() {
        super((byte) 4);
        this.refreshInterval = 60000L;
    }

    /**
     * Reads fields in exactly the order save writes them; the kind read here replaces the one
     * passed to super.
     */
    public KmlDownloader(java.io.DataInputStream in) throws Exception {
        super((byte) 4);
        this.refreshInterval = 60000L;
        this.name = in.readUTF();
        this.id = in.readInt();
        this.kind = in.readByte();
        this.version = in.readInt();
        this.url = in.readUTF();
        this.caption = in.readUTF();
        this.refreshInterval = in.readLong();
        this.resourcePath = in.readUTF();
    }

    public KmlDownloader(String resource) {
        super((byte) 4);
        this.refreshInterval = 60000L;
        this.resourcePath = resource;
    }

    /**
     * Needs resourcePath set, as the String constructor does; it passes 1 to KmlParser where run
     * passes 2.
     */
    public final void loadResource() {
        new KmlParser(this, (byte) 1).parse(this.getClass().getResourceAsStream(this.resourcePath));
    }

    /**
     * loadFailed starts true and is cleared only by a fetch that parses without throwing.
     * Assigning a new fetcher makes any older thread fail its stop check, so that thread exits.
     */
    public final void startFetching() {
        loading = true;
        loadFailed = true;
        stopRequested = false;
        fetcher = new Thread(this);
        fetcher.start();
    }

    /**
     * Only sets flags and does not interrupt the thread, which notices stopRequested after its
     * current waits end.
     */
    public final void cancel() {
        loading = false;
        stopRequested = true;
    }

    public final void run() {
        long nextCycleDue = 0L;
        // Each cycle fetches, then waits at least 10 s, then waits until the view moves. Stopping
        // is checked only after both waits, so cancel() can take effect late even though loading
        // drops at once; a thread that a later startFetching() replaced stops there too.
        while (true) {
            long nowMillis = System.currentTimeMillis();
            // The scroll position is sampled before fetching, so map movement during a slow fetch
            // counts toward the next one.
            int previousScrollX = ScreenManager.instance.scrollX;
            int previousScrollY = ScreenManager.instance.scrollY;
            try {
                StringBuffer urlBuilder;
                char separator;
                if (url.indexOf('?') < 0) {
                    urlBuilder = new StringBuffer().append(url);
                    separator = '?';
                } else {
                    urlBuilder = new StringBuffer().append(url);
                    separator = '&';
                }
                String fullUrl = urlBuilder.append(separator).append(Constants.queryString()).toString();
                // KMZ files and wiki URLs are routed through an external unzip service, which
                // receives the whole URL, query included, URL-encoded.
                if (fullUrl.endsWith("kmz") || fullUrl.startsWith("http://wiki")) {
                    fullUrl = new StringBuffer().append("http://www.mgmaps.com/unzipkml.php?url=").append(HttpUtil.urlEncode(fullUrl)).toString();
                }
                HttpConnection conn = HttpUtil.openConnection(fullUrl);
                try {
                    InputStream stream = conn.openInputStream();
                    try {
                        new KmlParser(this, (byte) 2).parse(stream);
                        // The repaint and the clearing of loadFailed happen only when parse
                        // returns normally; the finally blocks close the stream and the connection
                        // either way.
                        ScreenManager.instance.repaint();
                        loadFailed = false;
                    } finally {
                        stream.close();
                    }
                } finally {
                    conn.close();
                }
            } catch (Throwable t) {
                // Any failure, including a null url, only marks the load failed; the loop still
                // waits and tries again.
                loadFailed = true;
            }
            try {
                // Sleeps in 2 s steps until 10 s have passed since the cycle began: after a 3 s
                // fetch it sleeps four times and leaves about 11 s after the start.
                while (nowMillis + 10000L > System.currentTimeMillis()) {
                    Thread.sleep(2000L);
                }
                // No refetch happens until scrollX or scrollY has changed by 20 or more from
                // the value at the start of the cycle.
                while (Math.abs(previousScrollX - ScreenManager.instance.scrollX) < 20 &&
                        Math.abs(previousScrollY - ScreenManager.instance.scrollY) < 20) {
                    Thread.sleep(2000L);
                }
            } catch (Throwable t) {
            }
            // An interrupt or other exception in the waits falls through to here. The thread exits
            // if cancel was called or another thread has replaced it.
            if (stopRequested || fetcher != Thread.currentThread()) {
                break;
            }
        }
        loading = false;
    }

    /**
     * With null, stores the current zoom and reprojects every record's point and box. With a
     * placemark, projects only that one at the saved zoom, so it matches the rest.
     */
    public final void updateProjection(Placemark pm) {
        if (pm == null) {
            savedZoomLevel = ScreenManager.instance.zoomLevel;
            for (int i = records.size() - 1; i >= 0; i--) {
                Placemark p = (Placemark) records.elementAt(i);
                p.projectedX = Constants.projectX(p.longitude, savedZoomLevel);
                p.projectedY = Constants.projectY(p.latitude, savedZoomLevel);
                p.screenLeft = Constants.projectX(p.west, savedZoomLevel);
                p.screenRight = Constants.projectX(p.east, savedZoomLevel);
                p.screenTop = Constants.projectY(p.north, savedZoomLevel);
                p.screenBottom = Constants.projectY(p.south, savedZoomLevel);
            }
        } else {
            pm.projectedX = Constants.projectX(pm.longitude, savedZoomLevel);
            pm.projectedY = Constants.projectY(pm.latitude, savedZoomLevel);
            pm.screenLeft = Constants.projectX(pm.west, savedZoomLevel);
            pm.screenRight = Constants.projectX(pm.east, savedZoomLevel);
            pm.screenTop = Constants.projectY(pm.north, savedZoomLevel);
            pm.screenBottom = Constants.projectY(pm.south, savedZoomLevel);
        }
    }

    /**
     * Draws nothing while the screen manager is loading. dx and dy shift projected coordinates by
     * the offset between the given origin and the scroll position.
     */
    public final void drawPlacemarks(Graphics g, int screenX, int screenY) {
        ScreenManager sm = ScreenManager.instance;
        if (sm.loading) {
            return;
        }
        // Cached projections are valid only for savedZoomLevel.
        if (sm.zoomLevel != savedZoomLevel) {
            this.updateProjection(null);
        }
        // The narrowest box containing the view point is selected; the starting width is only a
        // sentinel. Because dx cancels out, the test reduces to scrollX within [screenLeft,
        // screenRight] and scrollY within [screenTop, screenBottom]. If boxes 300 and 120 wide
        // both contain it, the 120-wide box is chosen; on equal widths the highest index stays
        // selected.
        int bestIndex = -1;
        int bestWidth = 10000000;
        int lineHeight = g.getFont().getHeight();
        int dx = screenX - sm.scrollX;
        int dy = screenY - sm.scrollY;
        for (int i = records.size() - 1; i >= 0; i--) {
            Placemark p = (Placemark) records.elementAt(i);
            if (p.hasBox()) {
                if (screenX >= p.screenLeft + dx && screenX <= p.screenRight + dx &&
                    screenY >= p.screenTop + dy && screenY <= p.screenBottom + dy &&
                    bestWidth > p.screenRight - p.screenLeft) {
                    bestIndex = i;
                    bestWidth = p.screenRight - p.screenLeft;
                }
                // Each box is drawn twice: a black copy one pixel down and right as a shadow, then
                // the light outline.
                g.setColor(0x000000);
                g.drawRect(p.screenLeft + dx + 1, p.screenTop + dy + 1,
                            p.screenRight - p.screenLeft,
                            p.screenBottom - p.screenTop);
                g.setColor(0xe0e0ff);
                g.drawRect(p.screenLeft + dx,
                            p.screenTop + dy,
                            p.screenRight - p.screenLeft,
                            p.screenBottom - p.screenTop);
            } else {
                int cx = p.projectedX + dx;
                int cy = p.projectedY + dy;
                if (labelsVisible && p.name != null) {
                    Font f = g.getFont();
                    // Text 40 wide gives halfW 21 and a label box 44 wide from cx-22, with its top
                    // lineHeight+11 above the point. A 9-pixel leader line runs up from the point,
                    // and the text's bottom sits 10 above it.
                    int halfW = f.stringWidth(p.name) / 2 + 1;
                    g.setColor(p.labelFillColor);
                    g.fillRect(cx - halfW - 1, cy - lineHeight - 1 - 10,
                                halfW * 2 + 2, lineHeight + 2);
                    g.setColor(p.labelBorderColor);
                    g.drawLine(cx, cy, cx, cy - 9);
                    g.drawString(p.name, cx, cy - 10, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawRect(cx - halfW - 1, cy - lineHeight - 1 - 10, halfW * 2 + 2, lineHeight + 2);
                }
                g.setColor(0x70ff60);
                g.drawRect(cx - 3, cy - 3, 7, 7);
                g.setColor(0x3030a0);
                g.drawRect(cx - 4, cy - 4, 9, 9);
            }
        }
        // Only the selected box gets its outline and name; its polyline is projected on every draw
        // rather than cached.
        if (bestIndex >= 0) {
            Placemark p = (Placemark) records.elementAt(bestIndex);
            if (p.polylinePoints != null) {
                int idx = 0;
                int nextIdx = 2;
                // Runs length/2 + 1 times while idx and nextIdx step over lon,lat pairs and wrap
                // to 0. For 5 points the segments are 0-1, 1-2, 2-3, 3-4, 4-0 and then 0-1 again.
                // Placemark sets the array only with at least 5 points, so every index stays in
                // range.
                for (int i = p.polylinePoints.length / 2; i >= 0; i--) {
                    int lineX1 = Constants.projectX(p.polylinePoints[idx], savedZoomLevel) + dx;
                    int lineY1 = Constants.projectY(p.polylinePoints[idx + 1], savedZoomLevel) + dy;
                    int lineX2 = Constants.projectX(p.polylinePoints[nextIdx], savedZoomLevel) + dx;
                    int lineY2 = Constants.projectY(p.polylinePoints[nextIdx + 1], savedZoomLevel) + dy;
                    g.setColor(0x000000);
                    g.drawLine(lineX1 + 1, lineY1 + 1, lineX2 + 1, lineY2 + 1);
                    g.setColor(0xa0ffa0);
                    g.drawLine(lineX1, lineY1, lineX2, lineY2);
                    idx = idx < p.polylinePoints.length - 3 ? idx + 2 : 0;
                    nextIdx = nextIdx < p.polylinePoints.length - 3 ? nextIdx + 2 : 0;
                }
            }
            // The name is anchored at the top centre of the box, 5 pixels above its top edge.
            int labelX = p.screenLeft + (p.screenRight - p.screenLeft) / 2 + dx;
            int labelY = p.screenTop + dy - 5;
            if (p.name != null) {
                Font f = g.getFont();
                int halfW = f.stringWidth(p.name) / 2 + 1;
                g.setColor(p.labelFillColor);
                g.fillRect(labelX - halfW - 1, labelY - lineHeight - 1 - 10,
                            halfW * 2 + 2, lineHeight + 2);
                g.setColor(p.labelBorderColor);
                g.drawLine(labelX, labelY, labelX, labelY - 9);
                g.drawString(p.name, labelX, labelY - 10, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawRect(labelX - halfW - 1, labelY - lineHeight - 1 - 10, halfW * 2 + 2, lineHeight + 2);
            }
        }
    }

    /**
     * Must match the stream constructor's order. writeUTF throws on null, so name, url, caption
     * and resourcePath need values.
     */
    public final void save(DataOutputStream out) throws Exception {
        out.writeUTF(this.name);
        out.writeInt(this.id);
        out.writeByte(this.kind);
        out.writeInt(this.version);
        out.writeUTF(this.url);
        out.writeUTF(this.caption);
        out.writeLong(this.refreshInterval);
        out.writeUTF(this.resourcePath);
    }

    public final void setProgressListener(StatusListener l) { }
}
