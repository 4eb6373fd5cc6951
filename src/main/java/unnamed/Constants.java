package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared constants and helpers: the spherical Mercator pixel plane of the map (256-pixel tiles,
 * zoom 1 to 20), number and coordinate formatting, string splitting, fonts and preset colours.
 * CLDC 1.1 has no logarithm, exponential or arc tangent, so small series versions live here.
 */
public final class Constants {

    public static final String EMPTY = "";
    public static final String DEFAULT_LABEL = "";
    /**
     * BtScanner puts this in Settings.savedAddress when no device has been resolved yet.
     */
    public static final String DEFAULT_ADDRESS = "";

    /** MIME multipart boundary prefix and line end. */
    public static final String dashes = "--";
    public static final String newLine = "\r\n";

    /** Compass letters, also the hemisphere letters of formatted coordinates. */
    public static final String northLabel = "N";
    public static final String southLabel = "S";
    public static final String eastLabel = "E";
    public static final String westLabel = "W";

    /** Width samples: a satellite id or SNR, and the text background. */
    public static final String satLabelSample = "00";
    public static final String sampleText = "00000";

    /** Info-text markers of the layout modes 0, 4, 12, 16, 20 and 24. */
    public static final String modeName0 = "T0 ";
    public static final String modeName4 = "T4 ";
    public static final String modeName12 = "T12 ";
    public static final String modeName16 = "T16 ";
    public static final String modeName20 = "T20 ";
    public static final String modeName24 = "T24 ";

    /** Text inside the button icons: next view, previous view, menu, rotate. */
    public static final String iconLabel4 = ">";
    public static final String iconLabel5 = "<";
    public static final String iconLabel7 = "M";
    public static final String iconLabel8 = "R";

    /** Name of a waypoint taken from the current GPS fix. */
    public static final String currentLabel = "GPS";

    public static final int[] PRESET_COLORS = {
        0x000000, 0xffffff, 0xff0000, 0x00c000, 0x0000ff, 0xffff00, 0x00ffff,
        0xff00ff, 0xff8000, 0x808080, 0x800000, 0x008000, 0x000080, 0x804000
    };

    public static Font fontSmall, fontMedium, fontLarge;
    /** Bold variants of the same sizes. */
    public static Font fontSmallBold, fontMediumBold, fontLargeBold;
    public static Font labelFont, statusFont, plainFont, boldFont, font;

    static {
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        labelFont = fontSmallBold;
        statusFont = fontSmall;
        plainFont = fontMedium;
        boldFont = fontMediumBold;
        font = fontSmall;
    }

    private static final double LN2 = 0.6931471805599453;
    private static final double SQRT3 = 1.7320508075688772;
    /** Latitude at which the Mercator plane is square. */
    private static final double MAX_LATITUDE = 85.0511287798066;

    // ------ Mercator pixel plane ---------

    /**
     * World size in pixels at a zoom: 256 at zoom 1, doubling with each level.
     */
    public static int worldSize(int zoom) {
        // Zoom 1 gives 256 and zoom 20 gives 134217728; zoom 24 or higher overflows int.
        return 256 << (zoom - 1);
    }

    /**
     * Number of tiles along one side of the world; zoom 1 is a single tile.
     */
    public static int tilesPerSide(int zoom) {
        return 1 << (zoom - 1);
    }

    /**
     * Global pixel x of a longitude; x grows east from longitude -180.
     */
    public static int projectX(double lon, int zoom) {
        // The 1e-6 stops rounding error from flooring an exact pixel edge one pixel low; at zoom 1
        // longitude 0 gives 128.
        return (int) Math.floor((lon + 180.0) / 360.0 * worldSize(zoom) + 1e-6);
    }

    /**
     * Global pixel y of a latitude; y grows south from the top of the Mercator plane.
     */
    public static int projectY(double lat, int zoom) {
        // Clamping keeps s below 1 in size, so the logarithm below stays finite; MAX_LATITUDE maps
        // to y 0.
        double s = Math.sin(toRadians(clampLatitude(lat)));
        // m is atanh(s), the Mercator ordinate in radians; at latitude 0, m is 0 and y is half the
        // world size.
        double m = 0.5 * ln((1.0 + s) / (1.0 - s));
        return (int) Math.floor((1.0 - m / Math.PI) / 2.0 * worldSize(zoom) + 1e-6);
    }

    public static double xToLongitude(int x, int zoom) {
        // Not clamped: an x outside 0 to worldSize gives a longitude beyond plus or minus 180.
        return x * 360.0 / worldSize(zoom) - 180.0;
    }

    public static double yToLatitude(int y, int zoom) {
        double n = Math.PI * (1.0 - 2.0 * y / worldSize(zoom));
        double e = exp(n);
        // (e - 1/e)/2 is sinh(n), and latitude is atan(sinh(n)); y 0 gives about 85.05.
        return atan(0.5 * (e - 1.0 / e)) * 180.0 / Math.PI;
    }

    public static double pixelsPerDegree(int zoom) {
        return worldSize(zoom) / 360.0;
    }

    public static double pixelsPerRadian(int zoom) {
        // At zoom 1 this is about 40.74 pixels per radian.
        return worldSize(zoom) / (2.0 * Math.PI);
    }

    /**
     * Limits a latitude to the part of the globe the Mercator plane shows.
     */
    public static double clampLatitude(double lat) {
        if (lat > MAX_LATITUDE) {
            return MAX_LATITUDE;
        }
        if (lat < -MAX_LATITUDE) {
            return -MAX_LATITUDE;
        }
        return lat;
    }

    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * Angle of the point (x, y) in radians, -PI to PI, like java.lang.Math.atan2.
     */
    public static double atan2(double y, double x) {
        if (x > 0) {
            return atan(y / x);
        }
        if (x < 0) {
            return y >= 0 ? atan(y / x) + Math.PI : atan(y / x) - Math.PI;
        }
        if (y > 0) {
            return Math.PI / 2;
        }
        if (y < 0) {
            return -Math.PI / 2;
        }
        // Both coordinates zero give 0.
        return 0;
    }

    private static double atan(double x) {
        boolean negative = x < 0;
        if (negative) {
            x = -x;
        }
        // atan(x) = PI/2 - atan(1/x) keeps the series argument at most 1.
        boolean inverted = x > 1;
        if (inverted) {
            x = 1 / x;
        }
        double base = 0;
        // Above tan(PI/12) the argument is moved down by PI/6, so the series below converges fast.
        if (x > 0.2679491924311227) {
            base = Math.PI / 6;
            // Uses atan(x) = PI/6 + atan((x*SQRT3 - 1)/(SQRT3 + x)), which leaves an argument of
            // at most about 0.268 in size.
            x = (x * SQRT3 - 1) / (SQRT3 + x);
        }
        double x2 = x * x;
        double term = x;
        double sum = 0;
        // Twenty odd terms of x - x^3/3 + x^5/5 ...
        for (int i = 1; i < 40; i += 2) {
            sum += term / i;
            term *= -x2;
        }
        double r = base + sum;
        if (inverted) {
            r = Math.PI / 2 - r;
        }
        return negative ? -r : r;
    }

    private static double ln(double x) {
        // x != x is the NaN test; zero and negative numbers also give NaN.
        if (x <= 0 || x != x) {
            return Double.NaN;
        }
        // Positive infinity is returned unchanged.
        if (x > Double.MAX_VALUE) {
            return x;
        }
        int k = 0;
        // Halving or doubling brings x into 1/sqrt2 to sqrt2, so the series argument stays under
        // about 0.172; k counts the steps and adds back k*LN2.
        while (x > 1.4142135623730951) {
            x /= 2;
            k++;
        }
        while (x < 0.7071067811865476) {
            x *= 2;
            k--;
        }
        // ln(x) = 2 atanh((x - 1) / (x + 1))
        double s = (x - 1) / (x + 1);
        double s2 = s * s;
        double term = s;
        double sum = 0;
        for (int i = 1; i < 60; i += 2) {
            sum += term / i;
            term *= s2;
        }
        return 2 * sum + k * LN2;
    }

    private static double exp(double x) {
        // x = k*LN2 + r with r at most LN2/2 in size; the Taylor sum of e^r is then scaled by 2^k.
        // For exp(1), k is 1 and r about 0.307, giving 1.359 * 2 = 2.718.
        int k = (int) Math.floor(x / LN2 + 0.5);
        double r = x - k * LN2;
        double term = 1;
        double sum = 1;
        for (int i = 1; i < 25; i++) {
            term *= r / i;
            sum += term;
        }
        for (; k > 0; k--) {
            sum *= 2;
        }
        for (; k < 0; k++) {
            sum /= 2;
        }
        return sum;
    }

    /**
     * Nearest whole number, halves rounded up, like java.lang.Math.round.
     */
    public static long round(double d) {
        // Halves go up, so -2.5 gives -2.
        return (long) Math.floor(d + 0.5);
    }

    public static int round(float f) {
        return (int) Math.floor(f + 0.5f);
    }

    // ------ Text ---------

    public static String twoDigits(int v) {
        // Only 0 to 9 get a leading zero; negatives and numbers of three or more digits are
        // returned unchanged.
        if (v >= 0 && v < 10) {
            return "0" + v;
        }
        return String.valueOf(v);
    }

    public static String intToString(int v) {
        return String.valueOf(v);
    }

    /**
     * Time left of the reconnect countdown, in seconds, as minutes and seconds.
     */
    public static String formatCountdown(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Negative input shows as 0:00; 125 gives "2:05".
        return intToString(seconds / 60) + ':' + twoDigits(seconds % 60);
    }

    /**
     * Current local date and time as YYYY-MM-DD HH:MM.
     */
    public static String timeStamp() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Calendar.MONTH counts from 0, hence the +1.
        return new StringBuffer().append(c.get(Calendar.YEAR)).append('-')
                .append(twoDigits(c.get(Calendar.MONTH) + 1)).append('-')
                .append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append(' ')
                .append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(twoDigits(c.get(Calendar.MINUTE))).toString();
    }

    /**
     * Fixed-point text of a value, e.g. fixed(-1.5, 2) gives "-1.50".
     */
    static String fixed(double v, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            // More than 18 decimals would overflow the long scale.
            scale *= 10;
        }
        // The size is rounded before the sign is added, so -0.001 with 2 decimals gives "0.00",
        // without a minus sign.
        long n = round(Math.abs(v) * scale);
        StringBuffer b = new StringBuffer();
        if (v < 0 && n != 0) {
            b.append('-');
        }
        b.append(n / scale);
        if (decimals > 0) {
            // Adding scale pads the fraction with leading zeros: 5 with scale 100 becomes "105",
            // shown as "05".
            b.append('.').append(String.valueOf(n % scale + scale).substring(1));
        }
        return b.toString();
    }

    /**
     * Query for an overlay server describing the current view of the map: its bounding box
     * (west, south, east, north), its centre (longitude, latitude) and zoom, without a leading
     * separator.
     */
    public static String queryString() {
        ScreenManager sm = ScreenManager.instance;
        int zoom = sm.zoomLevel;
        int halfWidth = sm.screenWidth / 2;
        int halfHeight = sm.screenHeight / 2;
        // scrollX and scrollY are taken as the global pixel at the screen centre.
        double west = xToLongitude(sm.scrollX - halfWidth, zoom);
        double east = xToLongitude(sm.scrollX + halfWidth, zoom);
        // Views wider than the world are clipped to the date line.
        if (west < -180.0) {
            west = -180.0;
        }
        if (east > 180.0) {
            east = 180.0;
        }
        // y grows south, so the top edge gives the northern bound.
        double north = yToLatitude(sm.scrollY - halfHeight, zoom);
        double south = yToLatitude(sm.scrollY + halfHeight, zoom);
        return new StringBuffer().append("BBOX=").append(fixed(west, 6)).append(',')
                .append(fixed(south, 6)).append(',').append(fixed(east, 6)).append(',')
                .append(fixed(north, 6)).append("&CENTER=")
                .append(fixed(xToLongitude(sm.scrollX, zoom), 6)).append(',')
                .append(fixed(yToLatitude(sm.scrollY, zoom), 6)).append("&ZOOM=")
                .append(zoom).toString();
    }

    /**
     * Tile URL of map source 16, on the tile server of the settings; kind is the tile's type.
     */
    public static String tileUrl(int x, int y, int zoom, int kind) {
        // x is appended right after the configured URL, so the setting must end where the x value
        // goes; the zoom sent is 18 - zoom, so zoom 18 sends 0.
        return new StringBuffer().append(Settings.tileServerUrl).append(x).append("&y=").append(y)
                .append("&zoom=").append(18 - zoom).append("&type=").append(kind).toString();
    }

    // ------ Coordinates ---------

    private static String hemisphere(double v, byte axis) {
        // Axis 1 is latitude; any other value is treated as longitude, and zero counts as N or E.
        if (axis == 1) {
            return v < 0 ? southLabel : northLabel;
        }
        return v < 0 ? westLabel : eastLabel;
    }

    private static String decimal(double v, byte axis, int decimals) {
        return hemisphere(v, axis) + fixed(Math.abs(v), decimals);
    }

    /**
     * Degrees, minutes and seconds with 0 to 3 decimals of seconds, e.g. "N60 23 41.3".
     */
    private static String dms(double v, byte axis, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        // Rounding the whole value to units of 1/scale second lets a carry reach minutes and
        // degrees instead of showing 60 seconds; 1.5 with 1 decimal gives "N1 30 00.0".
        long total = round(Math.abs(v) * 3600 * scale);
        long seconds = total % (60 * scale);
        long minutes = (total / (60 * scale)) % 60;
        long degrees = total / (3600 * scale);
        StringBuffer b = new StringBuffer().append(hemisphere(v, axis)).append(degrees)
                .append(' ').append(twoDigits((int) minutes)).append(' ')
                .append(twoDigits((int) (seconds / scale)));
        if (decimals > 0) {
            b.append('.').append(String.valueOf(seconds % scale + scale).substring(1));
        }
        return b.toString();
    }

    /**
     * Degrees and minutes with three decimals of minutes, e.g. "N60 23.683".
     */
    private static String dm(double v, byte axis) {
        // Thousandths of a minute: 1.5 gives 90000, shown as "N1 30.000".
        long total = round(Math.abs(v) * 60000);
        long thousandths = total % 60000;
        return new StringBuffer().append(hemisphere(v, axis)).append(total / 60000).append(' ')
                .append(twoDigits((int) (thousandths / 1000))).append('.')
                .append(String.valueOf(thousandths % 1000 + 1000).substring(1)).toString();
    }

    /**
     * A coordinate as text: axis 1 is a latitude (N/S), 2 a longitude (E/W); format 1 is
     * D MM SS.S, 2 is D MM.MMM, any other D.DDDDD. The text is at most 12 characters and
     * parseCoord reads it back.
     */
    public static String formatCoord(double v, byte axis, int format) {
        if (format == 1) {
            return dms(v, axis, 1);
        }
        if (format == 2) {
            return dm(v, axis);
        }
        return decimal(v, axis, 5);
    }

    /**
     * A coordinate typed in format 1 (D M S), 2 (D M.MMM) or another (D.DDDDD). A sign or a
     * hemisphere letter (N, S, E, W) may lead, or the letter may trail; S, W and '-' make the
     * value negative. Throws NumberFormatException on anything else.
     */
    public static double parseCoord(String s, int format) {
        String t = s.trim();
        boolean negative = false;
        if (t.length() > 0) {
            char first = Character.toUpperCase(t.charAt(0));
            char last = Character.toUpperCase(t.charAt(t.length() - 1));
            // A leading letter or sign takes precedence over a trailing one; a trailing '+' or '-'
            // is not accepted.
            if ("NSEW+-".indexOf(first) >= 0) {
                negative = first == 'S' || first == 'W' || first == '-';
                t = t.substring(1).trim();
            } else if ("NSEW".indexOf(last) >= 0) {
                negative = last == 'S' || last == 'W';
                t = t.substring(0, t.length() - 1).trim();
            }
        }
        // Field count per format: 3 for D M S, 2 for D M.MMM, 1 for D.DDDDD.
        int parts = format == 1 ? 3 : format == 2 ? 2 : 1;
        String[] fields = new String[parts];
        int count = 0;
        int start = -1;
        for (int i = 0; i <= t.length(); i++) {
            // A space is added past the end so the last field is closed; runs of separators count
            // as one.
            char c = i < t.length() ? t.charAt(i) : ' ';
            boolean gap = c == ' ' || c == ':' || c == '\u00b0' || c == '\'' || c == '"';
            if (!gap && start < 0) {
                start = i;
            } else if (gap && start >= 0) {
                if (count == parts) {
                    throw new NumberFormatException(s);
                }
                fields[count++] = t.substring(start, i);
                start = -1;
            }
        }
        if (count != parts) {
            throw new NumberFormatException(s);
        }
        double value = 0;
        double unit = 1;
        for (int i = 0; i < parts; i++) {
            // Only the last field may have a fraction, so "60 23.5 10" is rejected.
            double part = number(fields[i], i == parts - 1);
            // Minutes and seconds must be under 60.
            if (i > 0 && part >= 60) {
                throw new NumberFormatException(s);
            }
            // "60 30 36" gives 60 + 30/60 + 36/3600 = 60.51.
            value += part / unit;
            unit *= 60;
        }
        // The same 180 bound applies whatever the axis, since the axis isn't known here.
        if (value > 180) {
            throw new NumberFormatException(s);
        }
        return negative ? -value : value;
    }

    /**
     * Digits, with one decimal point where a fraction is allowed.
     */
    private static double number(String field, boolean fraction) {
        int digits = 0;
        int points = 0;
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (c == '.' && fraction) {
                points++;
            } else {
                throw new NumberFormatException(field);
            }
        }
        // Rejects a lone "." and a second point, so parseDouble only sees forms like "12", "12."
        // or ".5"; signs and exponents never reach it.
        if (digits == 0 || points > 1) {
            throw new NumberFormatException(field);
        }
        return Double.parseDouble(field);
    }

    /**
     * Mean position in decimal degrees; an accuracy under 1 m gives one more decimal.
     */
    public static String formatDecimal(double lat, double lon, double acc) {
        // An accuracy of 0 or less counts as unknown and keeps 5 decimals.
        int decimals = acc > 0 && acc < 1 ? 6 : 5;
        return decimal(lat, (byte) 1, decimals) + ' ' + decimal(lon, (byte) 2, decimals);
    }

    /**
     * Mean position in degrees, minutes and seconds; an accuracy under 3 m gives one more decimal
     * of seconds.
     */
    public static String formatDms(double lat, double lon, double acc) {
        int decimals = acc > 0 && acc < 3 ? 2 : 1;
        return dms(lat, (byte) 1, decimals) + ' ' + dms(lon, (byte) 2, decimals);
    }

    // ------ Splitting ---------

    /**
     * Splits text at a separator. The first character of the text is a lead-in and belongs to no
     * piece (callers put one in front), and a last character that is not a digit ends the text
     * (SmsReceiver appends one); empty pieces are left out. The array has one slot per separator
     * plus one, so it may end in nulls.
     */
    public static String[] split(String s, char sep) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                count++;
            }
        }
        String[] out = new String[count];
        splitInto(s, sep, out);
        return out;
    }

    /**
     * Splits like split() into the caller's array; pieces beyond its length are dropped and
     * unused slots set to null.
     */
    public static void splitInto(String s, char sep, String[] out) {
        int end = s.length();
        // Strips the trailing terminator only when the text is longer than one character.
        if (end > 1 && !Character.isDigit(s.charAt(end - 1))) {
            end--;
        }
        int k = 0;
        // Index 0 is the lead-in, so e.g. ",a,,b;" split at ',' gives {"a", "b", null, null}.
        int start = 1;
        for (int i = 1; i <= end && k < out.length; i++) {
            if (i == end || s.charAt(i) == sep) {
                if (i > start) {
                    out[k++] = s.substring(start, i);
                }
                start = i + 1;
            }
        }
        while (k < out.length) {
            out[k++] = null;
        }
    }

    // ------ Images and colours ---------

    /**
     * Tileable background drawn behind map text, in the shadow colour.
     */
    public static Image createTextBackground(int width, int height) {
        // Sizes are raised to at least 1, because createImage rejects zero or negative dimensions.
        Image image = Image.createImage(width > 0 ? width : 1, height > 0 ? height : 1);
        Graphics g = image.getGraphics();
        g.setColor(Settings.shadowColor);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return image;
    }

    /**
     * Index of a colour in PRESET_COLORS, or -1.
     */
    public static int colorIndex(int rgb) {
        for (int i = 0; i < PRESET_COLORS.length; i++) {
            // Compares the whole int, so a colour with alpha bits set never matches.
            if (PRESET_COLORS[i] == rgb) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends a 14x14 swatch of each preset colour, in order, with an empty label.
     */
    public static void fillColorChoice(ChoiceGroup choice) {
        for (int i = 0; i < PRESET_COLORS.length; i++) {
            Image swatch = Image.createImage(14, 14);
            Graphics g = swatch.getGraphics();
            g.setColor(PRESET_COLORS[i]);
            g.fillRect(0, 0, 14, 14);
            // Choice index i matches PRESET_COLORS index i, so colorIndex can select a choice.
            choice.append(EMPTY, swatch);
        }
    }
}
