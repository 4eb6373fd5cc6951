package unnamed;

public final class BtDevice {

    public String name;
    public double lat, lon;
    public int score;
    public double heading, speed;
    public long timestamp;
    public Waypoint target;

    /**
     * Copies the position and score into target and marks it fresh. Does nothing when there is no
     * target.
     */
    public final void applyToTarget() {
        if (target == null) {
            return;
        }
        target.latitude = this.lat;
        target.longitude = this.lon;
        target.level = this.score;
        target.projected = false;
    }
}
