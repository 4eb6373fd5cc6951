/*
 * Stand-in for the phone's location API (JSR-179), which MicroEmulator does not serve.
 */
package javax.microedition.location;

/**
 * One fix of the location device: coordinates, speed over ground in m/s and course in degrees.
 */
public class Location {
    private QualifiedCoordinates coordinates;
    private float speed;
    private float course;

    Location(QualifiedCoordinates coordinates, float speed, float course) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }
}
