package unnamed;

/**
 * Index entry of a stored tile image: zoom (id), tile x (first) and y (second), the record id
 * holding it (n, 0 for entries of a packed file), the tile key (type plus source), and for packed
 * files the image size and its offset after the index.
 */
public final class ImageEntry {

    public int id;
    public int first;
    public int second;
    public int n;
    public byte key;
    public int size;
    public int offset;

    public ImageEntry(int zoom, int tileX, int tileY, int recordId, byte key) {
        this.id = zoom;
        this.first = tileX;
        this.second = tileY;
        this.n = recordId;
        this.key = key;
    }
}
