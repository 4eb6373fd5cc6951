package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One point of a record: position, level (altitude), time, name, speed, symbol and the two label
 * colours, plus its map-pixel position cached by the owning record.
 */
public class Waypoint {

    /** Mean earth radius in metres, used by project(). */
    private static final double EARTH_RADIUS = 6371000.0;

    /** Colours of the 71 symbols: symbol i uses colour i / 7 and shape i % 7. */
    private static final int[] SYMBOL_COLORS = {
        0xd00000, 0x00a000, 0x0000d0, 0xe08000, 0x8000c0, 0x008080,
        0x000000, 0xc0c000, 0xff40a0, 0x804000, 0x606060
    };

    public double latitude;
    public double longitude;
    public int level;
    public long time;
    public String name;
    /** Cleared when the position is moved; the owner's next draw projects the point again and sets it. */
    public boolean projected;
    public float speed;
    public byte symbol;
    /** Label fill colour. */
    public int labelFillColor = 0xffffe0;
    /** Label border and text colour. */
    public int labelBorderColor = 0x000080;
    /** Map-pixel position at the owner's savedZoomLevel; Integer.MIN_VALUE when not projected. */
    public int projectedX = Integer.MIN_VALUE;
    public int projectedY;

    public Waypoint(double lat, double lon, int level, long time) {
        this.latitude = lat;
        this.longitude = lon;
        this.level = level;
        this.time = time;
    }

    public Waypoint(double lat, double lon, int level, String name) {
        this(lat, lon, level, System.currentTimeMillis());
        this.name = name;
    }

    /**
     * Moves the point by the given distance along a great circle with the given initial bearing.
     * @param metres distance in metres
     * @param bearingDeg bearing in degrees clockwise from north
     */
    public final void project(double metres, double bearingDeg) {
        // Angular distance in radians; for example, 6371 m gives 0.001.
        double d = metres / EARTH_RADIUS;
        double b = Constants.toRadians(bearingDeg);
        double lat1 = Constants.toRadians(latitude);
        double lon1 = Constants.toRadians(longitude);
        double sinLat2 = Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b);
        // Rounding can push the value just past ±1, and the square root below would then give NaN.
        if (sinLat2 > 1.0) {
            sinLat2 = 1.0;
        } else if (sinLat2 < -1.0) {
            sinLat2 = -1.0;
        }
        // asin through atan2, since CLDC has neither
        double lat2 = Constants.atan2(sinLat2, Math.sqrt(1.0 - sinLat2 * sinLat2));
        // At bearing 0 or 180, sin(b) is 0, so the longitude does not change.
        double lon2 = lon1 + Constants.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1),
                                             Math.cos(d) - Math.sin(lat1) * sinLat2);
        latitude = lat2 * 180.0 / Math.PI;
        longitude = lon2 * 180.0 / Math.PI;
        // normalise to -180..180
        while (longitude > 180.0) {
            // For example, 181.5 becomes -178.5.
            longitude -= 360.0;
        }
        while (longitude < -180.0) {
            longitude += 360.0;
        }
        // Integer.MIN_VALUE marks the cached pixel position as stale, so the owner projects the
        // point again.
        projectedX = Integer.MIN_VALUE;
    }

    /**
     * The icon of this point for list rows: its symbol on the label fill colour, framed in the
     * border colour.
     */
    public final Image icon() {
        Image img = Image.createImage(16, 16);
        Graphics g = img.getGraphics();
        g.setColor(labelFillColor);
        g.fillRect(0, 0, 16, 16);
        // The 12-pixel symbol, centred at 8,8, leaves a 2-pixel margin inside the frame.
        g.drawImage(symbolImage(symbol), 8, 8, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(labelBorderColor);
        // A width of 15 covers 16 pixels, so the frame lies on the outermost row and column.
        g.drawRect(0, 0, 15, 15);
        return snapshot(img);
    }

    /**
     * Icon of symbol i (0..70): one of seven shapes in one of eleven colours.
     */
    public static Image symbolImage(int i) {
        // Negative symbols draw as symbol 0; numbers above 70 wrap through the modulo below, so no
        // index error.
        if (i < 0) {
            i = 0;
        }
        Image img = Image.createImage(12, 12);
        Graphics g = img.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 12, 12);
        // For example, symbol 23 is colour 3 and shape 2, a triangle; symbol 77 wraps to colour 0.
        g.setColor(SYMBOL_COLORS[(i / 7) % SYMBOL_COLORS.length]);
        switch (i % 7) {
            case 0:
                g.fillArc(1, 1, 10, 10, 0, 360);
                break;
            case 1:
                g.fillRect(2, 2, 8, 8);
                break;
            case 2:
                g.fillTriangle(6, 1, 1, 10, 11, 10);
                break;
            case 3:
                g.fillTriangle(6, 0, 1, 6, 11, 6);
                g.fillTriangle(6, 11, 1, 6, 11, 6);
                break;
            case 4:
                g.fillRect(5, 1, 3, 10);
                g.fillRect(1, 5, 10, 3);
                break;
            case 5:
                // Two circles one pixel apart draw a ring two pixels thick.
                g.drawArc(1, 1, 9, 9, 0, 360);
                g.drawArc(2, 2, 7, 7, 0, 360);
                break;
            // Shape 6 is an X made of two doubled diagonals.
            default:
                g.drawLine(1, 1, 10, 10);
                g.drawLine(2, 1, 10, 9);
                g.drawLine(10, 1, 1, 10);
                g.drawLine(9, 1, 1, 9);
                break;
        }
        return snapshot(img);
    }

    /**
     * An immutable copy of a drawn image, as list and choice rows need.
     */
    private static Image snapshot(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        // false: no alpha is kept, so the copy is fully opaque.
        return Image.createRGBImage(rgb, w, h, false);
    }
}
