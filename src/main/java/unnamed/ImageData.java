package unnamed;

/**
 * Image content handed to PaletteEncoder; ArgbImage is the kind it encodes.
 */
public abstract class ImageData {
}
