package unnamed;

/**
 * Index entry of a stored tile image: zoom, tile x and y, the record id
 * holding it (recordId, 0 for entries of a packed file), the tile key (type plus source), and for packed
 * files the image size and its offset after the index.
 */
public final class ImageEntry {

    public int zoom;
    public int tileX;
    public int tileY;
    public int recordId;
    public byte key;
    public int size;
    public int offset;

    /**
     * size and offset are left at 0 here and only matter for entries of a packed file.
     */
    public ImageEntry(int zoom, int tileX, int tileY, int recordId, byte key) {
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        this.recordId = recordId;
        this.key = key;
    }
}
