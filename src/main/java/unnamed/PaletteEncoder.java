/*
 * Maps ARGB pixels to palette indices of at most 256 entries, filling the image's index array in
 * place. Call encode first, then computeBitDepth, then writePalette. The bit depth decides how
 * many palette entries are written, and with the initial depth of 0 only one entry is written.
 * Colours are keyed by their RGB only, so pixels differing only in alpha share the first ARGB
 * value stored for that RGB.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PaletteEncoder {

    private int[] palette = new int[256];

    public int bitsPerIndex;
    public int transparentIndex = -1;
    private int colorCount = 0;
    private ColorMap colorMap = new ColorMap();

    public final void encode(ImageData data) throws IOException {
        if (data instanceof ArgbImage) {
            encodePixels((ArgbImage) data);
        }
    }

    public final void computeBitDepth() {
        bitsPerIndex = bitsFor(colorCount);
    }

    public final void writePalette(OutputStream out) throws IOException {

        // Writes 2^bitsPerIndex RGB triples. With five colours, the depth is 4 and 16 entries (48
        // bytes) are written; unused slots stay zero.
        int max = 1 << bitsPerIndex;
        for (int i = 0; i < max; ++i) {
            out.write((palette[i] >> 16) & 0xff);
            out.write((palette[i] >> 8) & 0xff);
            out.write(palette[i] & 0xff);
        }
    }

    private void encodePixels(ArgbImage data) throws IOException {
        if (colorMap == null) throw new IOException("reqpal");

        int[] src = data.pixels;
        byte[] dst = data.indices;
        int pixelCount = src.length;
        
        for (int i = 0; i < pixelCount; ++i) {
            int argb = src[i];
            int index;
            // mostly transparent pixels share one palette entry
            if (argb >>> 24 < 128) {
                // The first pixel with alpha below 128 fixes transparentIndex to its RGB's
                // existing index or to the next free slot. Later such pixels whose full ARGB
                // differs from that entry take that index directly.
                if (transparentIndex == -1) { int known = colorMap.get(argb & 0xffffff); transparentIndex = known == -1 ? colorCount : known; }
                else if (argb != palette[transparentIndex]) {
                    dst[i] = (byte) transparentIndex;
                    continue;
                }
            }

            index = colorMap.get(argb & 0xffffff);
            if (index == -1) {
                // A 257th distinct RGB cannot be indexed and aborts encoding.
                if (colorCount == 256) throw new IOException("canenc");
                palette[colorCount] = argb;
                colorMap.put(argb & 0xffffff, colorCount);
                index = colorCount++;
            }
            dst[i] = (byte) index;
        }
    }

    /**
     * Rounds the colour count up to a depth of 1, 2, 4 or 8 bits: 3 colours give 2, 17 give 8.
     */
    private static int bitsFor(int colors) {

        if (colors <= 2) return 1;
        else if (colors <= 4) return 2;
        else if (colors <= 16) return 4;
        else return 8;
    }
}
