package unnamed;

/**
 * A saved map mark: position, the zoom it was saved at, its name and its record id in the marks
 * store (0 while not stored).
 */
public final class MapMarker {

    public double latitude;
    public double longitude;
    public int zoom;
    public String name;
    /**
     * Stays 0 until addMark succeeds, which sets the RecordStore id here. deleteMark uses this id.
     */
    public int id;

    public MapMarker(double lat, double lon, int zoom, String name, int id) {
        this.latitude = lat;
        this.longitude = lon;
        this.zoom = zoom;
        this.name = name;
        this.id = id;
    }
}
