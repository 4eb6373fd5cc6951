package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stored record holding a list of points: type 1 an imported track or route, 2 a waypoint
 * route or target, 3 a recorded GPS track, 4 a KML source. It draws its points on the map, is
 * navigated point by point, exports itself and, run on a thread, saves itself to Memory.
 */
public class RecordSource implements Runnable {

    /** Mean earth radius in km. */
    private static final double EARTH_RADIUS = 6371.0;
    /** Distance in km at which a navigation point counts as reached. */
    private static final double ARRIVAL_RADIUS = 0.05;
    /** Version of the point layout written by save(). */
    private static final int FORMAT = 1;

    public String name;
    /** RecordStore id; 0 or less while not saved. */
    public int id;
    public byte kind;
    public int version;
    public Vector records = new Vector();
    public int pointCount;
    /** Set while this type 3 record is the current recording. */
    public boolean recording;
    /** Index of the navigation target in records. */
    public int targetIndex;
    /** Zoom at which the points' projectedX/Y were computed; 0 for none. */
    public int savedZoomLevel;
    public boolean labelsVisible = true;

    private Waypoint currentPoint;
    private StatusListener listener;

    public RecordSource(byte type) {
        this.kind = type;
        this.version = FORMAT;
        // An unnamed record takes a time stamp as its name.
        this.name = Constants.timeStamp();
    }

    public static RecordSource create(byte type) {
        return new RecordSource(type);
    }

    // ------ Points ---------

    public synchronized void addPoint(Waypoint wp) {
        // With points already projected for a zoom, the new one is projected for it too; otherwise
        // Integer.MIN_VALUE marks it for projection in draw().
        if (savedZoomLevel > 0) {
            wp.projectedX = Constants.projectX(wp.longitude, savedZoomLevel);
            wp.projectedY = Constants.projectY(wp.latitude, savedZoomLevel);
        } else {
            wp.projectedX = Integer.MIN_VALUE;
        }
        records.addElement(wp);
        pointCount = records.size();
        currentPoint = wp;
    }

    /**
     * Appends a map mark as a waypoint.
     */
    public void add(MapMarker mark) {
        addPoint(new Waypoint(mark.latitude, mark.longitude, 0, mark.name));
    }

    public synchronized void remove(Waypoint wp) {
        int i = records.indexOf(wp);
        if (i < 0) {
            return;
        }
        records.removeElementAt(i);
        pointCount = records.size();
        if (currentPoint == wp) {
            currentPoint = null;
        }
        // Keeps the target on the same point when an earlier one goes. Removing the target itself
        // moves it to the following point, or past the end, which target() pulls back.
        if (targetIndex > i) {
            targetIndex--;
        }
    }

    /**
     * The point being edited: the last one added, or else the last point.
     */
    public Waypoint current() {
        if (currentPoint == null && pointCount > 0) {
            return (Waypoint) records.elementAt(pointCount - 1);
        }
        return currentPoint;
    }

    /**
     * The navigation target, or null when there are no points. The target index is brought back
     * into range first.
     */
    public Waypoint target() {
        int n = records.size();
        if (n == 0) {
            return null;
        }
        if (targetIndex >= n) {
            targetIndex = n - 1;
        }
        if (targetIndex < 0) {
            targetIndex = 0;
        }
        return (Waypoint) records.elementAt(targetIndex);
    }

    public void first() {
        targetIndex = 0;
    }

    public void last() {
        // With no points the target is 0.
        targetIndex = pointCount > 0 ? pointCount - 1 : 0;
    }

    public void next() {
        // The target stops at the last point.
        if (targetIndex < pointCount - 1) {
            targetIndex++;
        }
    }

    public void previous() {
        if (targetIndex > 0) {
            targetIndex--;
        }
    }

    /**
     * Reverses the point order; the target stays on the same point.
     */
    public synchronized void reverse() {
        int n = records.size();
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            Object o = records.elementAt(i);
            records.setElementAt(records.elementAt(j), i);
            records.setElementAt(o, j);
        }
        if (n > 0) {
            // Mirrors the index so the same point stays the target: with 5 points, index 1 becomes
            // 3.
            targetIndex = n - 1 - targetIndex;
        }
    }

    /**
     * A copy as a new, unsaved waypoint route (type 2) with copies of the points.
     */
    public synchronized RecordSource duplicate() {
        // The copy is always type 2, whatever this record's kind.
        RecordSource copy = new RecordSource((byte) 2);
        copy.name = name;
        copy.labelsVisible = labelsVisible;
        for (int i = 0; i < records.size(); i++) {
            Waypoint p = (Waypoint) records.elementAt(i);
            Waypoint c = new Waypoint(p.latitude, p.longitude, p.level, p.time);
            c.name = p.name;
            c.speed = p.speed;
            c.symbol = p.symbol;
            c.labelFillColor = p.labelFillColor;
            c.labelBorderColor = p.labelBorderColor;
            copy.addPoint(c);
        }
        // addPoint set the last copied point as current; clearing it lets current() fall back to
        // the last point.
        copy.currentPoint = null;
        return copy;
    }

    /**
     * Drops the points before the record is let go.
     */
    public void release() {
        records.removeAllElements();
        pointCount = 0;
        currentPoint = null;
        // Zoom 0 means the next draw reprojects every point.
        savedZoomLevel = 0;
    }

    // ------ Drawing ---------

    /**
     * Draws the points on the map around the canvas centre.
     * @param mode 1 lines, 2 points, 3 lines and points, 4 lines, points and names
     * @param markEnds marks the first point green and the last red
     * @param screenMode the screen mode drawn on: 1 the map, others a dark screen needing light colours
     */
    public void draw(Graphics g, byte mode, boolean markEnds, int screenMode) {
        ScreenManager sm = ScreenManager.instance;
        int zoom = sm.zoomLevel;
        int n = records.size();
        // Reprojects all points when the map zoom changed since the last projection.
        if (savedZoomLevel != zoom) {
            for (int i = 0; i < n; i++) {
                Waypoint p = (Waypoint) records.elementAt(i);
                p.projectedX = Constants.projectX(p.longitude, zoom);
                p.projectedY = Constants.projectY(p.latitude, zoom);
            }
            savedZoomLevel = zoom;
        }
        // Adds this offset to a projected coordinate to get the screen position: the canvas centre
        // less the scroll.
        int dx = ScreenManager.centerX - sm.scrollX;
        int dy = ScreenManager.centerY - sm.scrollY;
        // a recorded track in red, routes in blue
        int color = kind == 3 ? (screenMode == 1 ? 0xd00000 : 0xff6060) : (screenMode == 1 ? 0x0000d0 : 0x80c0ff);
        boolean lines = mode != 2;
        boolean points = mode != 1;
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < n; i++) {
            Waypoint p = (Waypoint) records.elementAt(i);
            // Points added while nothing was projected, or not yet marked projected, are projected
            // here one at a time.
            if (p.projectedX == Integer.MIN_VALUE || !p.projected) {
                p.projectedX = Constants.projectX(p.longitude, zoom);
                p.projectedY = Constants.projectY(p.latitude, zoom);
                p.projected = true;
            }
            int x = p.projectedX + dx;
            int y = p.projectedY + dy;
            g.setColor(color);
            if (lines && i > 0) {
                g.drawLine(lastX, lastY, x, y);
                // A second line one pixel right makes the line two pixels wide.
                g.drawLine(lastX + 1, lastY, x + 1, y);
            }
            if (points) {
                // A 4 by 4 square from x-1 to x+2, around the point.
                g.fillRect(x - 1, y - 1, 4, 4);
            }
            if (mode == 4 && p.name != null) {
                g.drawString(p.name, x, y - 3, Graphics.HCENTER | Graphics.BOTTOM);
            }
            lastX = x;
            lastY = y;
        }
        // With no points there are no ends or target to mark.
        if (n == 0) {
            return;
        }
        if (markEnds) {
            Waypoint p = (Waypoint) records.elementAt(0);
            g.setColor(0x00c000);
            g.drawRect(p.projectedX + dx - 3, p.projectedY + dy - 3, 7, 7);
            p = (Waypoint) records.elementAt(n - 1);
            g.setColor(0xff0000);
            g.drawRect(p.projectedX + dx - 3, p.projectedY + dy - 3, 7, 7);
        }
        // the navigation target of a route
        if (kind != 3) {
            Waypoint t = target();
            if (t != null && t.projectedX != Integer.MIN_VALUE) {
                g.setColor(0x000000);
                // A black ring under the yellow one keeps it visible on any map.
                g.drawArc(t.projectedX + dx - 6, t.projectedY + dy - 6, 12, 12, 0, 360);
                g.setColor(0xffff00);
                g.drawArc(t.projectedX + dx - 5, t.projectedY + dy - 5, 10, 10, 0, 360);
            }
        }
    }

    // ------ Navigation ---------

    /**
     * Checks the current GPS position against the target; on arrival the next point becomes the
     * target and the next-waypoint sound plays. The last point has no next one: its arrival is
     * announced by the tracker's TrackWorker, from the remaining distance.
     */
    public void update() {
        Waypoint t = target();
        if (t == null) {
            return;
        }
        // The last point never advances; other points count as reached within ARRIVAL_RADIUS, 0.05
        // km, i.e. 50 m.
        if (targetIndex < pointCount - 1 &&
                distance(NmeaTracker.latitude, NmeaTracker.longitude, t.latitude, t.longitude) < ARRIVAL_RADIUS) {
            targetIndex++;
            if (Settings.soundEnabled) {
                new SoundPlayer(SoundPlayer.SOUND_NEXT_WPT);
            }
        }
    }

    /**
     * Remaining distance in km from the position via the target and the points after it.
     */
    public double distanceTo(double lat, double lon) {
        Waypoint t = target();
        if (t == null) {
            return 0;
        }
        double d = distance(lat, lon, t.latitude, t.longitude);
        int n = records.size();
        Waypoint prev = t;
        // Adds each leg after the target: 1 km to the target, then legs of 2 and 3 km, gives 6 km.
        for (int i = targetIndex + 1; i < n; i++) {
            Waypoint p = (Waypoint) records.elementAt(i);
            d += distance(prev.latitude, prev.longitude, p.latitude, p.longitude);
            prev = p;
        }
        return d;
    }

    /**
     * Great-circle distance in km.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Constants.toRadians(lat1);
        double p2 = Constants.toRadians(lat2);
        double sinLat = Math.sin((p2 - p1) / 2.0);
        double sinLon = Math.sin(Constants.toRadians(lon2 - lon1) / 2.0);
        double a = sinLat * sinLat + Math.cos(p1) * Math.cos(p2) * sinLon * sinLon;
        // Rounding can push a just past 1, which would make sqrt(1 - a) NaN.
        if (a > 1.0) {
            a = 1.0;
        }
        return 2.0 * EARTH_RADIUS * Constants.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }

    /**
     * Initial bearing from the first to the second position, in degrees 0..360.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Constants.toRadians(lat1);
        double p2 = Constants.toRadians(lat2);
        double dl = Constants.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        double b = Constants.atan2(y, x) * 180.0 / Math.PI;
        // Brings atan2's -180..180 into 0..360: -90 becomes 270; the last line catches a result of
        // exactly 360.
        if (b < 0) {
            b += 360.0;
        }
        return b >= 360.0 ? b - 360.0 : b;
    }

    // ------ Storage ---------

    /**
     * Saves this record in the background.
     */
    public void run() {
        // Runs on the caller's thread; the listener hears 100 only after saveRecord returns.
        ScreenManager.instance.memory.saveRecord(this);
        if (listener != null) {
            listener.showStatus((byte) 100, name);
        }
    }

    public void setProgressListener(StatusListener l) {
        listener = l;
    }

    /**
     * A plain record has nothing to stop; only the listener is dropped.
     */
    public void cancel() {
        listener = null;
    }

    /**
     * Writes the header (name, id, kind, version) and the points.
     */
    public synchronized void save(DataOutputStream out) throws Exception {
        // A null name is written as Constants.EMPTY; load() keeps it as read and does not turn it
        // back into null.
        out.writeUTF(name == null ? Constants.EMPTY : name);
        out.writeInt(id);
        out.writeByte(kind);
        // Writes the record's own version field, which a loaded record takes from its stream.
        out.writeInt(version);
        int n = records.size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            Waypoint p = (Waypoint) records.elementAt(i);
            out.writeDouble(p.latitude);
            out.writeDouble(p.longitude);
            out.writeInt(p.level);
            out.writeLong(p.time);
            out.writeUTF(p.name == null ? Constants.EMPTY : p.name);
            out.writeFloat(p.speed);
            out.writeByte(p.symbol);
            out.writeInt(p.labelFillColor);
            out.writeInt(p.labelBorderColor);
        }
        // The target index comes after the points; load() reads in this same order.
        out.writeInt(targetIndex);
    }

    /**
     * Reads what save() wrote.
     */
    public synchronized void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        id = in.readInt();
        kind = in.readByte();
        version = in.readInt();
        int n = in.readInt();
        records = new Vector();
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so these reads follow save()'s order:
            // latitude, longitude, level, time.
            Waypoint p = new Waypoint(in.readDouble(), in.readDouble(), in.readInt(), in.readLong());
            String s = in.readUTF();
            // An empty point name, as save() writes for null, becomes null again.
            p.name = s.length() == 0 ? null : s;
            p.speed = in.readFloat();
            p.symbol = in.readByte();
            p.labelFillColor = in.readInt();
            p.labelBorderColor = in.readInt();
            records.addElement(p);
        }
        pointCount = n;
        targetIndex = in.readInt();
        // Loaded points have no projection for any zoom yet.
        savedZoomLevel = 0;
        currentPoint = null;
    }

    // ------ Export ---------

    /**
     * The record in its stored binary form.
     */
    public void writeBinary(DataOutputStream out) throws Exception {
        save(out);
    }

    /**
     * One line per point: latitude, longitude, altitude, time (ms), speed, name.
     */
    public void writeCsv(DataOutputStream out) throws IOException {
        // CSV uses CRLF line ends, one header line, then one line per point.
        text(out, "lat,lon,alt,time,speed,name\r\n");
        int n = records.size();
        for (int i = 0; i < n; i++) {
            Waypoint p = (Waypoint) records.elementAt(i);
            StringBuffer b = new StringBuffer();
            b.append(Constants.fixed(p.latitude, 6)).append(',').append(Constants.fixed(p.longitude, 6)).append(',')
                    .append(p.level).append(',').append(p.time).append(',')
                    .append(Constants.fixed(p.speed, 1)).append(',');
            if (p.name != null) {
                // The name is quoted with inner quotes doubled: a"b becomes "a""b". A point
                // without a name leaves the last field empty.
                b.append('"').append(replace(p.name, "\"", "\"\"")).append('"');
            }
            b.append("\r\n");
            text(out, b.toString());
        }
    }

    /**
     * GPX 1.1: a recorded or imported track as a track, a waypoint route as a route, a KML source
     * as waypoints.
     */
    public void writeGpx(DataOutputStream out) throws IOException {
        // Types 1 and 3 become track points, type 2 route points, type 4 plain waypoints.
        String element = kind == 2 ? "rtept" : (kind == 4 ? "wpt" : "trkpt");
        text(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<gpx version=\"1.1\" creator=\"MapMidlet\" xmlns=\"http://www.topografix.com/GPX/1/1\">\r\n");
        String nameTag = "<name>" + escape(name == null ? Constants.EMPTY : name) + "</name>\r\n";
        if (kind == 2) {
            text(out, "<rte>\r\n" + nameTag);
        } else if (kind != 4) {
            text(out, "<trk>\r\n" + nameTag + "<trkseg>\r\n");
        }
        int n = records.size();
        for (int i = 0; i < n; i++) {
            Waypoint p = (Waypoint) records.elementAt(i);
            StringBuffer b = new StringBuffer();
            b.append('<').append(element).append(" lat=\"").append(Constants.fixed(p.latitude, 6))
                    .append("\" lon=\"").append(Constants.fixed(p.longitude, 6)).append("\">");
            b.append("<ele>").append(p.level).append("</ele>");
            // A time of 0 or less is left out.
            if (p.time > 0) {
                b.append("<time>").append(isoTime(p.time)).append("</time>");
            }
            if (p.name != null) {
                b.append("<name>").append(escape(p.name)).append("</name>");
            }
            b.append("</").append(element).append(">\r\n");
            text(out, b.toString());
        }
        if (kind == 2) {
            text(out, "</rte>\r\n");
        } else if (kind != 4) {
            text(out, "</trkseg>\r\n</trk>\r\n");
        }
        text(out, "</gpx>\r\n");
    }

    /**
     * File name for the export: the record's name made safe for a file name, plus the extension
     * of Settings.format (0 binary, 1 CSV, 2 GPX).
     */
    public static String exportFileName(RecordSource r) {
        String base = r.name == null ? Constants.EMPTY : r.name.trim();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // Path separators, wildcard characters, quotes and spaces become '_': "Trip 1/2" gives
            // Trip_1_2.
            b.append("\\/:*?\"<>| ".indexOf(c) >= 0 ? '_' : c);
        }
        // A name left empty after trimming falls back to the record id.
        if (b.length() == 0) {
            b.append(r.id);
        }
        if (Settings.format == 1) {
            b.append(".csv");
        } else if (Settings.format == 2) {
            b.append(".gpx");
        } else {
            b.append(".bin");
        }
        return b.toString();
    }

    private static void text(DataOutputStream out, String s) throws IOException {
        byte[] bytes;
        try {
            // Falls back to the platform encoding if UTF-8 is not available.
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        out.write(bytes, 0, bytes.length);
    }

    private static String replace(String s, String what, String with) {
        StringBuffer b = new StringBuffer();
        int from = 0;
        int i;
        while ((i = s.indexOf(what, from)) >= 0) {
            b.append(s.substring(from, i)).append(with);
            // The search resumes after each match, so text inserted by with is never scanned
            // again. Every caller passes a non-empty what.
            from = i + what.length();
        }
        return b.append(s.substring(from)).toString();
    }

    private static String escape(String s) {
        // & is replaced first so the & of the entities added afterwards is not escaped again.
        return replace(replace(replace(replace(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;");
    }

    /**
     * UTC time as YYYY-MM-DDTHH:MM:SSZ.
     */
    private static String isoTime(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(millis));
        // Calendar months start at 0, hence the + 1.
        return new StringBuffer().append(c.get(Calendar.YEAR)).append('-')
                .append(Constants.twoDigits(c.get(Calendar.MONTH) + 1)).append('-')
                .append(Constants.twoDigits(c.get(Calendar.DAY_OF_MONTH))).append('T')
                .append(Constants.twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(Constants.twoDigits(c.get(Calendar.MINUTE))).append(':')
                .append(Constants.twoDigits(c.get(Calendar.SECOND))).append('Z').toString();
    }
}
