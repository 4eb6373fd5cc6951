/*
 * Stand-in for the phone's location API (JSR-179), which MicroEmulator does not serve.
 */
package javax.microedition.location;

/**
 * Thrown when the location device cannot give a provider or a location.
 */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
