package unnamed;

/**
 * Receives positions from the GPS: latitude and longitude in degrees, altitude in meters.
 */
public interface PositionListener {

    /**
     * Called for each new position; altitude comes as whole meters.
     */
    public void onPosition(double lat, double lon, int alt);

}
