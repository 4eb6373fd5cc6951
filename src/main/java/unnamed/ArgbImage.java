package unnamed;

/**
 * An image as ARGB pixels, one int each, with the palette index of each pixel that
 * PaletteEncoder writes into indices (the same length as pixels).
 */
public final class ArgbImage extends ImageData {

    public int[] pixels;
    /**
     * indices[k] is the palette entry of pixels[k].
     */
    public byte[] indices;
}
