/*
 * Stand-in for the phone's location API (JSR-179), which MicroEmulator does not serve.
 */
package javax.microedition.location;

/**
 * A point in WGS84 degrees with an altitude in meters.
 */
public class Coordinates {
    private double latitude;
    private double longitude;
    private float altitude;

    /**
     * Any range is kept in this stub; JSR-179 throws IllegalArgumentException.
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
