package unnamed;

/**
 * Hexadecimal digit values, for the NMEA checksum.
 */
public final class HexUtil {

    /**
     * 0 to 15 for '0'-'9', 'A'-'F' and 'a'-'f'; 256 for any other character, so a checksum with
     * a bad digit never matches.
     */
    public static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        // 256 is above any one-byte value, so it can't pass for a digit value.
        return 256;
    }
}
