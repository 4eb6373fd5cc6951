package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64 (RFC 4648, standard alphabet) between bytes and text, so that binary bodies can be
 * carried in Strings.
 */
public final class Base64Codec {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Encodes data; with pad the text is filled up with '=' to a multiple of four characters.
     * No data (null, as HttpUtil's failed upload gives) encodes to null.
     */
    public static String encodeBytes(byte[] data, boolean pad) {
        if (data == null) {
            return null;
        }
        // Capacity example: 4 bytes give (4 + 2) / 3 * 4 = 8 characters.
        StringBuffer b = new StringBuffer((data.length + 2) / 3 * 4);
        int i = 0;
        // Each full group of three bytes makes 24 bits, written as four 6-bit digits.
        for (; i + 2 < data.length; i += 3) {
            int v = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            b.append(ALPHABET.charAt(v >> 18)).append(ALPHABET.charAt((v >> 12) & 63))
                    .append(ALPHABET.charAt((v >> 6) & 63)).append(ALPHABET.charAt(v & 63));
        }
        // One byte left gives two digits plus "==", two bytes give three digits plus "="; for
        // example "M" gives "TQ==" and "Ma" gives "TWE=".
        int rest = data.length - i;
        if (rest > 0) {
            int v = (data[i] & 0xff) << 16;
            if (rest == 2) {
                v |= (data[i + 1] & 0xff) << 8;
            }
            b.append(ALPHABET.charAt(v >> 18)).append(ALPHABET.charAt((v >> 12) & 63));
            if (rest == 2) {
                b.append(ALPHABET.charAt((v >> 6) & 63));
            }
            if (pad) {
                b.append(rest == 2 ? "=" : "==");
            }
        }
        return b.toString();
    }

    /**
     * Decodes text made by encodeBytes with the same pad argument; white space is skipped. With
     * pad the text must be a multiple of four characters. Throws IllegalArgumentException on
     * anything else.
     */
    public static byte[] decodeString(String s, boolean pad) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int v = 0;
        int n = 0;
        int chars = 0;
        boolean ended = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            }
            chars++;
            // '=' counts toward the length check, and any real digit after it throws.
            if (c == '=') {
                ended = true;
                continue;
            }
            int d = ALPHABET.indexOf(c);
            if (d < 0 || ended) {
                throw new IllegalArgumentException(s);
            }
            v = (v << 6) | d;
            n++;
            if (n == 4) {
                // write keeps only the low 8 bits, so the higher bits of v do not matter.
                out.write(v >> 16);
                out.write(v >> 8);
                out.write(v);
                v = 0;
                n = 0;
            }
        }
        // A single leftover digit holds only 6 bits, which is less than one byte.
        if (n == 1 || (pad && chars % 4 != 0)) {
            throw new IllegalArgumentException(s);
        }
        // Two digits give 12 bits, so one byte after dropping 4 bits; three digits give 18 bits,
        // so two bytes after dropping 2 bits.
        if (n == 2) {
            out.write(v >> 4);
        } else if (n == 3) {
            out.write(v >> 10);
            out.write(v >> 2);
        }
        return out.toByteArray();
    }
}
